/* Replacement for the shared AR/AP module's data-repair helper: whether bills are historical data
 * waiting for repair. Such bills are listed in the store as entity "arap_datarepair", one object a
 * bill: billentity (its entity key) and billid. */
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ArApDataRepairHelper {

    /** True when any of the bills is listed for repair. */
    public static boolean isInBaseData(DynamicObject[] bills) {
        if (bills.length == 0) {
            return false;
        }
        List<Object> ids = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            ids.add(bill.getPkValue());
        }
        return QueryServiceHelper.exists("arap_datarepair", new QFilter[]{
                new QFilter("billentity", "=", bills[0].getDataEntityType().getName()), new QFilter("billid", "in", ids)});
    }
}
