/* Replacement for the shared AR/AP module's settle template: one settlement run (the main and the
 * assistant bills' rows matched, the settle records saved under the subclass's relation, both sides'
 * bills written back) from the bills or from their rows. How each side's rows are made, matched and
 * written back is left to the subclass where it differs. The settle locks this thread took are let
 * go when the run ends. */
package kd.fi.arapcommon.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public abstract class AbstractSettleTemplate {
    protected SettleSchemeVO scheme;

    /** Settles the bills against each other automatically. */
    public void autoSettle(DynamicObject[] mains, DynamicObject[] assts) {
        SettleSchemeVO autoScheme = new SettleSchemeVO();
        autoScheme.setSettle(true);
        settle(mains, assts, autoScheme, SettleTypeEnum.AUTO.getValue());
    }

    public void settle(DynamicObject[] mains, DynamicObject[] assts, SettleSchemeVO scheme, String settleType) {
        this.scheme = scheme;
        settleByVO(getMainListVO(mains), getAsstListVO(assts), scheme, settleType);
    }

    public void settleByVO(List<BillSettleVO> mainList, List<BillSettleVO> asstList, SettleSchemeVO scheme, String settleType) {
        this.scheme = scheme;
        try {
            if (mainList.isEmpty() || asstList.isEmpty()) {
                return;
            }
            List<SettleRecordVO> records = doSettle(mainList, asstList, scheme, settleType);
            if (records.isEmpty()) {
                return;
            }
            List<SettleRecordEntryVO> entries = new ArrayList<>();
            for (SettleRecordVO record : records) {
                record.setSettleRela(getSettleRelation());
                entries.addAll(record.getEntrys());
            }
            scheme.setSettle(true);
            scheme.setRecordPks(CommonSettleServiceHelper.saveSettleRecord(CommonSettleServiceHelper.converVO2Dyn(records, true), true));
            batchDisposeMainBill(records, scheme);
            disposeAsstBill(entries, scheme);
        } finally {
            CommonSettleServiceHelper.settleReleaseMutexCtrl();
        }
    }

    protected abstract List<BillSettleVO> getMainListVO(DynamicObject[] mains);

    protected abstract List<BillSettleVO> getAsstListVO(DynamicObject[] assts);

    /** Matches the rows: by local amounts when the scheme settles across currencies. */
    protected List<SettleRecordVO> doSettle(List<BillSettleVO> mainList, List<BillSettleVO> asstList, SettleSchemeVO scheme, String settleType) {
        return scheme.isDiffCurrencySettle() ? CommonSettleServiceHelper.diffCurrencySettle(mainList, asstList, scheme, settleType)
                : CommonSettleServiceHelper.settle(mainList, asstList, scheme, settleType);
    }

    protected void batchDisposeMainBill(List<SettleRecordVO> voList, SettleSchemeVO scheme) {
        for (SettleRecordVO result : voList) {
            disposeMainBill(result, scheme);
        }
    }

    public void disposeMainBill(SettleRecordVO result, SettleSchemeVO scheme) {
        CommonSettleServiceHelper.disposeByMainBill(result, scheme);
    }

    public abstract void disposeAsstBill(List<SettleRecordEntryVO> entryList, SettleSchemeVO scheme);

    protected abstract String getSettleRelation();
}
