package kd.fi.ar.validator.validatorService;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Checks shared by the AR validators.
 */
public class ArValidatorService {

    /**
     * 结账校验: a bill whose date field lies before the close date of its org (ar_closeaccount
     * currentdate) belongs to a closed period and may not be changed. Returns the message, or ""
     * when the period is open or the org has not closed.
     */
    public String closeAccountValidate(ExtendedDataEntity data, String entity, String dateField) {
        DynamicObject bill = data.getDataEntity();
        Date billDate = bill.getDate(dateField);
        DynamicObject closeAccount = QueryServiceHelper.queryOne("ar_closeaccount", "currentdate",
                new QFilter[]{new QFilter("org", "=", bill.getLong("org.id"))});
        Date closeDate = closeAccount == null ? null : closeAccount.getDate("currentdate");
        if (billDate == null || closeDate == null || closeDate.compareTo(billDate) <= 0) {
            return "";
        }
        return ResManager.loadKDString("单据%s所在期间已结账，不能操作。", "ArValidatorService_0", "fi-ar-opplugin",
                bill.getString("billno"));
    }
}
