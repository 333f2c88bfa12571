package kd.fi.ar.mservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 应收应付结算：AR finance bills against AP finance bills of the same party, what is owed to it
 * offsetting what it owes.
 */
public class ArApSettleService extends AbstractArSettleService {

    @Override
    protected List<BillSettleVO> getAsstListVO(DynamicObject[] assts) {
        return CommonSettleServiceHelper.getListVO(assts, -1);
    }

    @Override
    public void disposeAsstBill(List<SettleRecordEntryVO> entryList, SettleSchemeVO scheme) {
        CommonSettleServiceHelper.disposeByAsstBill(entryList, scheme);
    }

    @Override
    protected String getSettleRelation() {
        return SettleRelationEnum.ARAPSETTLE.getValue();
    }
}
