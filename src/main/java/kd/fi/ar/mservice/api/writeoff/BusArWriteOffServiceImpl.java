/*
 * Writes off business receivables, whole or by entry rows, through the busarwriteoff rule. Running
 * the source entity's woff operation on the source bills serves as the check. The parent then
 * pushes and saves the negated bills. The source rows those bills link back to are flagged
 * e_iswriteoff, which relies on the targets' entry_lk rows and so must follow the push.
 */
package kd.fi.ar.mservice.api.writeoff;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ar.mservice.api.push.PushBusArBillServiceImpl;
import kd.fi.arapcommon.api.param.AssignBillPushParam;
import kd.fi.arapcommon.helper.OperationHelper;

/**
 * Writes off (冲回) business receivables, whole or by entry rows: the sources must pass the checks of
 * the woff operation of ar_busbill; they are pushed by the write-off rule into business receivables of
 * the negated amounts, which are saved, and the source rows pushed are marked written off
 * (e_iswriteoff).
 */
public class BusArWriteOffServiceImpl extends PushBusArBillServiceImpl {

    @Override
    protected String getRuleId() {
        return "busarwriteoff";
    }

    @Override
    public List<Object> assignBillEntryPush(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList) {
        // Passes this class's rule id into the four-argument push so entry-level calls use the
        // write-off rule.
        return assignBillEntryPush(sourEntity, sourEntryEntity, paramList, getRuleId());
    }

    @Override
    protected void checkParam(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList, boolean assignEntry) {
        super.checkParam(sourEntity, sourEntryEntity, paramList, assignEntry);
        Object[] billIds = paramList.stream().map(AssignBillPushParam::getSourBillId).distinct().toArray();
        // Source ids are made distinct so a bill named by several entry params runs the operation
        // once; the result is passed to OperationHelper.assertResult before any push.
        OperationHelper.assertResult(OperationServiceHelper.executeOperate("woff", sourEntity, billIds, OperateOption.create()));
    }

    @Override
    protected List<Object> saveTargetBills(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList, String ruleId, List<DynamicObject> targetBills) {
        List<Object> ids = super.saveTargetBills(sourEntity, sourEntryEntity, paramList, ruleId, targetBills);
        Set<Long> sourceRowIds = new HashSet<>();
        Set<Long> sourceIds = new HashSet<>();
        for (DynamicObject targetBill : targetBills) {
            sourceIds.add(targetBill.getLong("sourcebillid"));
            for (DynamicObject row : targetBill.getDynamicObjectCollection("entry")) {
                // Collects every linked source row id, so a target row linked to several source
                // rows marks all of them.
                row.getDynamicObjectCollection("entry_lk").forEach(link -> sourceRowIds.add(link.getLong("entry_lk_sid")));
            }
        }
        DynamicObject[] sourceBills = BusinessDataServiceHelper.load(sourEntity, "e_iswriteoff", new QFilter[]{new QFilter("id", "in", sourceIds)});
        for (DynamicObject sourceBill : sourceBills) {
            for (DynamicObject row : sourceBill.getDynamicObjectCollection("entry")) {
                // Only pushed rows are flagged and other rows of the same bill keep their value;
                // for example, pushing row 2 of a three-row bill flags just row 2.
                if (sourceRowIds.contains(row.getLong("id"))) {
                    row.set("e_iswriteoff", Boolean.TRUE);
                }
            }
        }
        SaveServiceHelper.save(sourceBills);
        return ids;
    }
}
