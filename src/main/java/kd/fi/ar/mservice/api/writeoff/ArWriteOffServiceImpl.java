/*
 * Writes off financial receivables through the finarwriteoff rule. The parent checks the request
 * and WriteoffVerify checks the sources. The pushed bills are flagged iswrittenoff, saved by the
 * parent, then submitted and audited. Last, their source bills are flagged hadwrittenoff. The
 * order matters: submit and audit need the saved ids, and the sources are found through the
 * targets' sourcebillid.
 */
package kd.fi.ar.mservice.api.writeoff;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ar.helper.WriteoffVerify;
import kd.fi.ar.mservice.api.push.PushFinArBillServiceImpl;
import kd.fi.ar.vo.CheckResult;
import kd.fi.arapcommon.api.param.AssignBillPushParam;
import kd.fi.arapcommon.helper.OperationHelper;

/**
 * Writes off (冲销) financial receivables: each receivable that passes the module's write-off checks
 * (WriteoffVerify) is pushed by the write-off rule into a receivable of the negated amounts
 * (iswrittenoff) that names it as its source; the write-off bills are saved, submitted and audited,
 * and their sources are marked written off (hadwrittenoff).
 */
public class ArWriteOffServiceImpl extends PushFinArBillServiceImpl {

    @Override
    protected String getRuleId() {
        return "finarwriteoff";
    }

    @Override
    protected void checkParam(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList, boolean assignEntry) {
        super.checkParam(sourEntity, sourEntryEntity, paramList, assignEntry);
        // Duplicate source ids from several entry params collapse so each bill is checked once; a
        // failing check throws its message before anything is pushed.
        Object[] billIds = paramList.stream().map(AssignBillPushParam::getSourBillId).distinct().toArray();
        CheckResult result = WriteoffVerify.check(billIds, true);
        if (!result.isIspass()) {
            throw new KDBizException(result.getMessage());
        }
    }

    @Override
    protected List<Object> saveTargetBills(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList, String ruleId, List<DynamicObject> targetBills) {
        for (DynamicObject targetBill : targetBills) {
            // Set before the parent's save so the flag is stored with the new bill.
            targetBill.set("iswrittenoff", Boolean.TRUE);
        }
        List<Object> ids = super.saveTargetBills(sourEntity, sourEntryEntity, paramList, ruleId, targetBills);
        // Submit, then audit, on all saved ids; each result passes through
        // OperationHelper.assertResult before any source bill is touched.
        for (String operation : new String[]{"submit", "audit"}) {
            OperationHelper.assertResult(OperationServiceHelper.executeOperate(operation, getTargetEntity(), ids.toArray(), OperateOption.create()));
        }
        Set<Long> sourceIds = targetBills.stream().map(bill -> bill.getLong("sourcebillid")).collect(Collectors.toSet());
        // Loads only the flag field of the distinct source bills named by the targets.
        DynamicObject[] sourceBills = BusinessDataServiceHelper.load(sourEntity, "hadwrittenoff", new QFilter[]{new QFilter("id", "in", sourceIds)});
        for (DynamicObject sourceBill : sourceBills) {
            sourceBill.set("hadwrittenoff", Boolean.TRUE);
        }
        SaveServiceHelper.save(sourceBills);
        return ids;
    }
}
