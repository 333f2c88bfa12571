/*
 * Fills in the assistant side of a receipt-bill settlement with payment bills: their rows and
 * write-back come from PayBillHandleHelper, while the main rows come from the parent class.
 */
package kd.fi.ar.mservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.service.helper.PayBillHandleHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 收付结算：receipt bills against payment bills, a refund paid to the customer offsetting what was
 * received from it.
 */
public class RecPaySettleService extends AbstractRecSettleService {

    @Override
    protected List<BillSettleVO> getAsstListVO(DynamicObject[] assts) {
        return PayBillHandleHelper.getAsstListVO(assts);
    }

    @Override
    public void disposeAsstBill(List<SettleRecordEntryVO> entryList, SettleSchemeVO scheme) {
        PayBillHandleHelper.disposeByAsstBill(entryList, scheme);
    }

    /**
     * This relation value and the helper used are what separate this service from the other
     * receipt-side settlement, which uses CommonSettleServiceHelper instead.
     */
    @Override
    protected String getSettleRelation() {
        return SettleRelationEnum.RECPAYSETTLE.getValue();
    }
}
