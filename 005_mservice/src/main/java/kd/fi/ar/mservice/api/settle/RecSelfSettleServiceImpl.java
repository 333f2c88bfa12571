package kd.fi.ar.mservice.api.settle;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.ar.mservice.RecSelfSettleService;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * @Description 收款自身结算接口实现：positive receipt rows against negative ones. The main side keeps the positive
 * rows and the assistant side the negative ones, so that the same bills may be named on both sides.
 */
public class RecSelfSettleServiceImpl extends AbstractBillSettleServiceImpl {

    @Override
    protected String getMainEntity() {
        return "cas_recbill";
    }

    @Override
    protected String getAsstEntity() {
        return "cas_recbill";
    }

    @Override
    protected List<BillSettleVO> getMainSettleVOList(DynamicObject[] bills, SettleSchemeVO scheme) {
        return super.getMainSettleVOList(bills, scheme).stream().filter(vo -> vo.getEntryUnSettleAmt().signum() > 0).collect(Collectors.toList());
    }

    @Override
    protected List<BillSettleVO> getAsstSettleVOList(DynamicObject[] bills, SettleSchemeVO scheme) {
        return super.getAsstSettleVOList(bills, scheme).stream().filter(vo -> vo.getEntryUnSettleAmt().signum() < 0).collect(Collectors.toList());
    }

    @Override
    protected AbstractSettleTemplate getService() {
        return new RecSelfSettleService();
    }
}
