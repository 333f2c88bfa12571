/*
 * Adapts the shared AR settle flow to receipt bills. RecBillHandlerHelper builds the receipt-side
 * settle VOs and writes results back to them, and the relation key is the RECSETTLE value.
 * ArReceiveAutoSettleService sends its settle calls through an instance of this class.
 */
package kd.fi.ar.mservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.service.helper.RecBillHandlerHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @description 应收收款核销adapter
 */
@SdkDeprecated
public class ArReceiveSettleService extends AbstractArSettleService {

    @Override
    protected List<BillSettleVO> getAsstListVO(DynamicObject[] assts) {
        return RecBillHandlerHelper.getAsstListVO(assts);
    }

    @Override
    public void disposeAsstBill(List<SettleRecordEntryVO> resultEntryList, SettleSchemeVO scheme) {
        // Settlement results are written back to the receipt bills through the receipt helper.
        RecBillHandlerHelper.disposeByAsstBill(resultEntryList,scheme);
    }

    @Override
    protected String getSettleRelation() {
        return SettleRelationEnum.RECSETTLE.getValue();
    }
}
