package kd.fi.ar.mservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 收款单未清项清理结算：receipt or advance-receipt bills against the open-item clearing bills made
 * from them. A clearing row clears the amount of its source receipt, so it is the offsetting side.
 */
public class RecClearingSettleService extends AbstractRecSettleService {

    @Override
    protected List<BillSettleVO> getAsstListVO(DynamicObject[] assts) {
        return CommonSettleServiceHelper.getListVO(assts, 1);
    }

    @Override
    public void disposeAsstBill(List<SettleRecordEntryVO> entryList, SettleSchemeVO scheme) {
        CommonSettleServiceHelper.disposeByAsstBill(entryList, scheme);
    }

    @Override
    protected String getSettleRelation() {
        return SettleRelationEnum.RECCLEARING.getValue();
    }
}
