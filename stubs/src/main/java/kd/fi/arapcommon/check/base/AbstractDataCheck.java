/* Replacement for the shared AR/AP module's data-check base. check(ids) is the check tool's run:
 * its base filter takes the bills with those ids; it loads the bills of getEntityName() with the
 * check's selector and filter, checks them in one batch or one by one as isBatch() says, and gives
 * the failed results (each single result with its bill's id). */
package kd.fi.arapcommon.check.base;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public abstract class AbstractDataCheck {
    private QFilter baseFilter;

    public abstract String getEntityName();

    public abstract List<String> listSelector();

    public abstract QFilter getExtendQFilter();

    public abstract boolean isBatch();

    public abstract List<DataCheckResult> dataCheck(List<DynamicObject> bills);

    public abstract DataCheckResult dataCheck(DynamicObject bill);

    public QFilter getBaseFilter() {
        return baseFilter;
    }

    public List<DataCheckResult> check(Object[] ids) {
        baseFilter = new QFilter("id", "in", ids);
        DynamicObject[] bills = BusinessDataServiceHelper.load(getEntityName(), String.join(",", listSelector()),
                new QFilter[]{getExtendQFilter()});
        List<DataCheckResult> failed = new ArrayList<>();
        if (isBatch()) {
            dataCheck(Arrays.asList(bills)).stream().filter(r -> !r.isSuccess()).forEach(failed::add);
            return failed;
        }
        for (DynamicObject bill : bills) {
            DataCheckResult result = dataCheck(bill);
            if (!result.isSuccess()) {
                result.setBillId(bill.getPkValue());
                failed.add(result);
            }
        }
        return failed;
    }
}
