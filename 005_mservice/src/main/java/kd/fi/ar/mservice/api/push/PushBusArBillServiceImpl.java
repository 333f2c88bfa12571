package kd.fi.ar.mservice.api.push;

import kd.fi.arapcommon.api.param.ServiceNameEnum;

/**
 * Pushes source bills, or chosen entry rows of them, into business receivables (ar_busbill) the way
 * PushFinArBillServiceImpl pushes into financial receivables.
 */
public class PushBusArBillServiceImpl extends PushFinArBillServiceImpl {

    @Override
    protected String getTargetEntity() {
        return "ar_busbill";
    }

    @Override
    public String getServiceName() {
        return ServiceNameEnum.BUSARPUSH.getValue();
    }
}
