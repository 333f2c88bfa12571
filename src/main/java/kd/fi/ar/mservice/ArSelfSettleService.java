/*
 * Settles receivable bills against each other. Entries with a positive unsettled amount form the
 * main side, and entries with a negative amount form the asst side, both built from receivable
 * bills. Every settle and main-bill write-back step sets the scheme's settleSelf flag before
 * delegating. Settling picks the different-currency helper or the self-settle helper based on the
 * scheme.
 */
package kd.fi.ar.mservice;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.service.helper.FinArBillHandleHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @description 应收单自核销adapter
 */
@SdkDeprecated
public class ArSelfSettleService extends AbstractArSettleService {

    @Override
    protected List<BillSettleVO> getMainListVO(DynamicObject[] mains) {
        // Example: entries with unsettled amounts 100, 0 and -30 keep only 100 here, and only -30
        // on the asst side. A zero-amount entry lands on neither side.
        List<BillSettleVO> mainList = super.getMainListVO(mains);
        // The loop runs backwards so removing an element does not shift indices still to be
        // visited.
        for (int i = mainList.size() - 1; i >= 0; i--) {
            BillSettleVO mainVO = mainList.get(i);
            //应收单以未核销金额大于0的作为被核销的单据
            if (mainVO.getEntryUnSettleAmt().compareTo(BigDecimal.ZERO) <= 0) {
                mainList.remove(mainVO);
            }
        }
        return mainList;
    }

    @Override
    protected List<BillSettleVO> getAsstListVO(DynamicObject[] assts) {
        // Asst VOs come from the receivable helper, not the receipt helper, because both sides are
        // receivables.
        List<BillSettleVO> asstList = FinArBillHandleHelper.getAsstListVO(assts, scheme);
        for (int i = asstList.size() - 1; i >= 0; i--) {
            BillSettleVO asstVO = asstList.get(i);
            //应收单以未核销金额小于0的作为核销单据
            if (asstVO.getEntryUnSettleAmt().compareTo(BigDecimal.ZERO) >= 0) {
                asstList.remove(asstVO);
            }
        }
        return asstList;
    }

    @Override
    protected List<SettleRecordVO> doSettle(List<BillSettleVO> mainList,
                                            List<BillSettleVO> asstList,
                                            SettleSchemeVO scheme,
                                            String settleType) {
        // The flag is set before the helper runs, so either settle path sees it.
        scheme.setSettleSelf(true);
        if (scheme.isDiffCurrencySettle()) {
            return SettleServiceHelper.diffCurrencySettle(mainList, asstList, scheme, settleType);
        } else {
            return SettleServiceHelper.settleSelf(mainList, asstList, scheme, settleType);
        }
    }

    @Override
    public void disposeMainBill(SettleRecordVO result, SettleSchemeVO scheme) {
        // The flag is set before delegating so the inherited write-back runs in self-settle mode,
        // and again in the batch variant below.
        scheme.setSettleSelf(true);
        super.disposeMainBill(result, scheme);
    }

    @Override
    protected void batchDisposeMainBill(List<SettleRecordVO> voList, SettleSchemeVO scheme) {
        scheme.setSettleSelf(true);
        super.batchDisposeMainBill(voList, scheme);
    }

    @Override
    public void disposeAsstBill(List<SettleRecordEntryVO> entryList, SettleSchemeVO scheme) {
        // The asst side is also written back through the receivable helper.
        FinArBillHandleHelper.disposeByAsstBill(entryList, scheme);
    }

    @Override
    protected String getSettleRelation() {
        return SettleRelationEnum.ARSELF.getValue();
    }
}
