/* Replacement for the shared AR/AP module's check of a liquidation bill (未清项清理单): the bill
 * each row clears (entryentity.sourcebillid, of the entity the bill's sourcebilltype names, such as
 * a receipt cas_recbill; without one a receivable or, on the AP side, a payable) must exist and be
 * audited (a receipt or payment received or paid, status D), and must not be cleared by another
 * liquidation bill of the entity that is not void (status D). */
package kd.fi.arapcommon.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public abstract class AbsVerifyLiquidationValidator extends AbstractValidator {

    /** The entity key of the liquidation bill. */
    protected abstract String getBillEntity();

    /** Whether the bill clears payables (ap_finapbill) rather than receivables (ar_finarbill). */
    protected abstract boolean isAp();

    @Override
    public void validate() {
        Set<Long> srcIds = new HashSet<>();
        Map<String, Set<Long>> srcIdsOf = new HashMap<>();
        for (ExtendedDataEntity data : dataEntities) {
            for (DynamicObject row : data.getDataEntity().getDynamicObjectCollection("entryentity")) {
                srcIds.add(row.getLong("sourcebillid"));
                srcIdsOf.computeIfAbsent(srcEntity(data.getDataEntity()), k -> new HashSet<>()).add(row.getLong("sourcebillid"));
            }
        }
        Map<String, DynamicObject> srcBills = new HashMap<>();
        srcIdsOf.forEach((entity, ids) -> {
            for (DynamicObject src : QueryServiceHelper.query(entity, "id,billno,billstatus", new QFilter[]{new QFilter("id", "in", ids)})) {
                srcBills.put(entity + src.getLong("id"), src);
            }
        });
        Map<Long, Set<Long>> clearedBy = new HashMap<>();
        for (DynamicObject other : QueryServiceHelper.query(getBillEntity(), "id,entryentity.sourcebillid", new QFilter[]{
                new QFilter("entryentity.sourcebillid", "in", srcIds), new QFilter("billstatus", "!=", "D")})) {
            clearedBy.computeIfAbsent(other.getLong("entryentity.sourcebillid"), k -> new HashSet<>()).add(other.getLong("id"));
        }
        for (ExtendedDataEntity data : dataEntities) {
            long id = data.getDataEntity().getLong("id");
            for (DynamicObject row : data.getDataEntity().getDynamicObjectCollection("entryentity")) {
                DynamicObject src = srcBills.get(srcEntity(data.getDataEntity()) + row.getLong("sourcebillid"));
                Set<Long> others = new HashSet<>(clearedBy.getOrDefault(row.getLong("sourcebillid"), new HashSet<>()));
                others.remove(id);
                if (src == null || !readyStatus(data.getDataEntity()).equals(src.getString("billstatus"))) {
                    addErrorMessage(data, ResManager.loadKDString("第%s行的源单不存在或未审核，不能清理。",
                            "AbsVerifyLiquidationValidator_0", "fi-arapcommon", row.getString("seq")));
                } else if (!others.isEmpty()) {
                    addErrorMessage(data, ResManager.loadKDString("单据（编号：%s）已经生成未清项清理单，不能重复清理。",
                            "AbsVerifyLiquidationValidator_1", "fi-arapcommon", src.getString("billno")));
                }
            }
        }
    }

    /** The status in which a source can be cleared: D for a receipt or payment, else C. */
    private String readyStatus(DynamicObject bill) {
        String type = bill.getString("sourcebilltype");
        return "cas_recbill".equals(type) || "cas_paybill".equals(type) ? "D" : "C";
    }

    /** The entity of the bills the liquidation bill clears. */
    private String srcEntity(DynamicObject bill) {
        String type = bill.getString("sourcebilltype");
        return type.isEmpty() ? (isAp() ? "ap_finapbill" : "ar_finarbill") : type;
    }
}
