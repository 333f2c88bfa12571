/*
 * Supplies the payment-specific steps of the shared settle flow. It converts and post-processes
 * asst bills through PayBillHandleHelper and tags results with the ARPAYSETTLE relation.
 */
package kd.fi.ar.mservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.service.helper.PayBillHandleHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 付款核销结算BOS
 */
@SdkDeprecated
public class ArPaySettleService extends AbstractArSettleService {

    /**
     * Uses the same conversion that ArPayManualSettleService applies before calling settleByVO.
     */
    @Override
    protected List<BillSettleVO> getAsstListVO(DynamicObject[] assts) {
        return PayBillHandleHelper.getAsstListVO(assts);
    }

    @Override
    public void disposeAsstBill(List<SettleRecordEntryVO> resultEntryList, SettleSchemeVO scheme) {
        PayBillHandleHelper.disposeByAsstBill(resultEntryList, scheme);
    }

    @Override
    protected String getSettleRelation() {
        return SettleRelationEnum.ARPAYSETTLE.getValue();
    }

}
