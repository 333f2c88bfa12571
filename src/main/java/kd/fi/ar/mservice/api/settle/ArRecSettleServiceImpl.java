package kd.fi.ar.mservice.api.settle;

import kd.fi.ar.mservice.ArReceiveSettleService;
import kd.fi.arapcommon.service.AbstractSettleTemplate;

/**
 * @Description 应收收款结算接口实现：AR finance bills against receipts (or the advance receipts the parameter names).
 */
public class ArRecSettleServiceImpl extends AbstractBillSettleServiceImpl {

    @Override
    protected String getMainEntity() {
        return "ar_finarbill";
    }

    @Override
    protected String getAsstEntity() {
        return "cas_recbill";
    }

    @Override
    protected AbstractSettleTemplate getService() {
        return new ArReceiveSettleService();
    }
}
