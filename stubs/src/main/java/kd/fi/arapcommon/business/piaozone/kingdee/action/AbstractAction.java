/* Replacement for the shared AR/AP module's invoice-cloud action: one call of the cloud for a
 * seller tax number, with the access token of the cloud configuration. */
package kd.fi.arapcommon.business.piaozone.kingdee.action;

import kd.fi.arapcommon.business.piaozone.kingdee.HttpServiceHelper;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.arapcommon.dev.BeanFactory;

public abstract class AbstractAction {
    protected String taxRegNum;
    protected String token = KingdeeInvoiceCloudConfig.getToken();

    /** Calls the cloud and gives its raw reply. */
    public abstract String execute();

    /** What the call does, for the log. */
    public abstract String desc();

    protected String doPost(String url, String body) {
        return BeanFactory.getBean(HttpServiceHelper.class).doPost(url, body);
    }
}
