/*
 * Settles receipts on the main side against payments on the assistant side through
 * RecPaySettleService; payment rows are built by the payment helper in the parent's default
 * branch.
 */
package kd.fi.ar.mservice.api.settle;

import kd.fi.ar.mservice.RecPaySettleService;
import kd.fi.arapcommon.service.AbstractSettleTemplate;

/**
 * @Description 收付结算接口实现：receipts against payments.
 */
public class RecPaySettleServiceImpl extends AbstractBillSettleServiceImpl {

    @Override
    protected String getMainEntity() {
        return "cas_recbill";
    }

    @Override
    protected String getAsstEntity() {
        return "cas_paybill";
    }

    @Override
    protected AbstractSettleTemplate getService() {
        return new RecPaySettleService();
    }
}
