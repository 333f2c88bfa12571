/*
 * Settles AR finance bills on the main side against AP finance bills on the assistant side through
 * ArApSettleService; loading, cutting and row building come from the parent class.
 */
package kd.fi.ar.mservice.api.settle;

import kd.fi.ar.mservice.ArApSettleService;
import kd.fi.arapcommon.service.AbstractSettleTemplate;

/**
 * @Description 应收应付结算接口实现：AR finance bills against AP finance bills.
 */
public class ArApSettleServiceImpl extends AbstractBillSettleServiceImpl {

    @Override
    protected String getMainEntity() {
        return "ar_finarbill";
    }

    @Override
    protected String getAsstEntity() {
        return "ap_finapbill";
    }

    @Override
    protected AbstractSettleTemplate getService() {
        return new ArApSettleService();
    }
}
