package kd.fi.ar.mservice.api.push;

/**
 * Pushes source bills, or chosen entry rows of them, into business receivables (ar_busbill) the way
 * PushFinArBillServiceImpl pushes into financial receivables.
 */
public class PushBusArBillServiceImpl extends PushFinArBillServiceImpl {

    @Override
    protected String getTargetEntity() {
        return "ar_busbill";
    }
}
