package kd.fi.ar.mservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.ar.mservice.helper.BaddebtLossSettleHelper;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.helper.RecBillHandlerHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 坏账收回结算：bad-debt loss bills (main) recovered by receipt bills (assistant). The loss bills'
 * rows and their write-back (settled, locked and plan amounts, settle status) come from
 * BaddebtLossSettleHelper; the receipts' from RecBillHandlerHelper.
 */
public class BaddebtRecoverySettleService extends AbstractSettleTemplate {

    @Override
    protected List<BillSettleVO> getMainListVO(DynamicObject[] mains) {
        return BaddebtLossSettleHelper.getMainListVO(mains, scheme);
    }

    @Override
    protected List<BillSettleVO> getAsstListVO(DynamicObject[] assts) {
        return RecBillHandlerHelper.getAsstListVO(assts);
    }

    @Override
    protected void batchDisposeMainBill(List<SettleRecordVO> voList, SettleSchemeVO scheme) {
        BaddebtLossSettleHelper.batchDisposeByMainBill(voList, scheme);
    }

    @Override
    public void disposeAsstBill(List<SettleRecordEntryVO> entryList, SettleSchemeVO scheme) {
        RecBillHandlerHelper.disposeByAsstBill(entryList, scheme);
    }

    @Override
    protected String getSettleRelation() {
        return SettleRelationEnum.BADDEBTRECOVERY.getValue();
    }
}
