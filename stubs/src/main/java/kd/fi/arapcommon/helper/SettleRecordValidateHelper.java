/* Replacement for the shared AR/AP module's check of the settlement records of bills before an
 * operation on them: a settlement record of the app ("ar" reads ar_settlerecord) that has a voucher
 * and holds the bill as its main bill (mainbillid) or on a row (entry.billid) stops the bill. */
package kd.fi.arapcommon.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SettleRecordValidateHelper {

    /** One message per bill stopped, by bill id; bills that may go on are left out. */
    public static Map<Long, String> validate4Bill(List<Long> billIds, Set<Long> orgIds, String appId, String operateKey) {
        Map<Long, String> messages = new HashMap<>();
        if (billIds.isEmpty()) {
            return messages;
        }
        String entity = appId + "_settlerecord";
        String message = "unaudit".equals(operateKey)
                ? ResManager.loadKDString("单据对应的结算记录已生成凭证，无法反审核。", "SettleRecordValidateHelper_0", "fi-arapcommon")
                : ResManager.loadKDString("单据对应的结算记录已生成凭证，无法执行操作%s。", "SettleRecordValidateHelper_1", "fi-arapcommon", operateKey);
        QFilter vouchered = new QFilter("isvoucher", "=", Boolean.TRUE).and("org", "in", orgIds);
        for (DynamicObject row : QueryServiceHelper.query(entity, "mainbillid", new QFilter[]{vouchered, new QFilter("mainbillid", "in", billIds)})) {
            messages.put(row.getLong("mainbillid"), message);
        }
        for (DynamicObject row : QueryServiceHelper.query(entity, "entry.billid", new QFilter[]{vouchered, new QFilter("entry.billid", "in", billIds)})) {
            messages.put(row.getLong("entry.billid"), message);
        }
        return messages;
    }
}
