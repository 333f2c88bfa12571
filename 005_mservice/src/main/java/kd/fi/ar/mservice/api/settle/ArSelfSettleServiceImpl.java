package kd.fi.ar.mservice.api.settle;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.ar.mservice.ArSelfSettleService;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * @Description 应收自身结算接口实现：positive AR finance bill rows against negative ones. The main side keeps the positive
 * rows and the assistant side the negative ones, so that the same bills may be named on both sides.
 */
public class ArSelfSettleServiceImpl extends AbstractBillSettleServiceImpl {

    @Override
    protected String getMainEntity() {
        return "ar_finarbill";
    }

    @Override
    protected String getAsstEntity() {
        return "ar_finarbill";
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
        return new ArSelfSettleService();
    }
}
