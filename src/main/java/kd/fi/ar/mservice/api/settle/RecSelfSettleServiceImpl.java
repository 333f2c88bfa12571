/*
 * Self-settles receipts through RecSelfSettleService; positive receipt rows form the main side and
 * negative rows the assistant side, as the parent class filters them.
 */
package kd.fi.ar.mservice.api.settle;

import kd.fi.ar.mservice.RecSelfSettleService;
import kd.fi.arapcommon.service.AbstractSettleTemplate;

/**
 * @Description 收款自身结算接口实现：receipts settled against themselves.
 */
public class RecSelfSettleServiceImpl extends AbstractSelfSettleServiceImpl {

    @Override
    protected String getMainEntity() {
        return "cas_recbill";
    }

    @Override
    protected AbstractSettleTemplate getService() {
        return new RecSelfSettleService();
    }
}
