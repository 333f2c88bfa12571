package kd.fi.ar.mservice.verify;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.enums.VerifyRelationEnum;
import kd.fi.arapcommon.vo.BillVerifyVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;
import kd.fi.arapcommon.vo.VerifyRecordEntryVO;
import kd.fi.arapcommon.vo.VerifyRecordVO;

/**
 * Verify template of the ARFINSELF relation: a revenue confirmation bill verified against its
 * reversal (红冲) bill, so both sides are revenue confirmation rows. VerifyServiceFactory maps that
 * relation to this class.
 */
public class ArSelfVerifyService extends AbstractArVerifyService {

    @Override
    protected List<BillVerifyVO> getMainListVO(DynamicObject[] mains) {
        return getAsstListVO(mains);
    }

    /**
     * 主单据也是收入确认单：按核销记录表头的单据、分录、核销数量与金额，如往来单据一样回写。
     */
    @Override
    protected void disposeMainBill(List<VerifyRecordVO> voList, SettleSchemeVO scheme) {
        List<VerifyRecordVO> mainRows = new ArrayList<>(voList.size());
        for (VerifyRecordVO vo : voList) {
            VerifyRecordEntryVO mainRow = new VerifyRecordEntryVO();
            mainRow.setRevcfmBillId(vo.getMainBillId());
            mainRow.setRevcfmBillEntryId(vo.getMainBillEntryId());
            mainRow.setVerifyQty(vo.getVerifyQty());
            mainRow.setSettleAmt(vo.getTotalSettleAmt());
            VerifyRecordVO mainVO = new VerifyRecordVO();
            mainVO.getVrEntrys().add(mainRow);
            mainRows.add(mainVO);
        }
        disposeAsstBill(mainRows, scheme);
    }

    @Override
    protected String getSettleRelation() {
        return VerifyRelationEnum.ARFINSELF.getValue();
    }
}
