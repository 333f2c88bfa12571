package kd.fi.ar.mservice.api.settle;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * The self settlement of one kind of bill: positive rows against negative ones. The main side keeps the
 * positive rows and the assistant side the negative ones, so that the same bills may be named on both sides.
 */
public abstract class AbstractSelfSettleServiceImpl extends AbstractBillSettleServiceImpl {

    @Override
    protected String getAsstEntity() {
        return getMainEntity();
    }

    @Override
    protected List<BillSettleVO> getMainSettleVOList(DynamicObject[] bills, SettleSchemeVO scheme) {
        return super.getMainSettleVOList(bills, scheme).stream().filter(vo -> vo.getEntryUnSettleAmt().signum() > 0).collect(Collectors.toList());
    }

    @Override
    protected List<BillSettleVO> getAsstSettleVOList(DynamicObject[] bills, SettleSchemeVO scheme) {
        return super.getAsstSettleVOList(bills, scheme).stream().filter(vo -> vo.getEntryUnSettleAmt().signum() < 0).collect(Collectors.toList());
    }
}
