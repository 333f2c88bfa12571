/* Replacement for the shared AR/AP module's invoice-cloud action: one call of the cloud for a
 * seller tax number, with the access token of the cloud configuration. */
package kd.fi.arapcommon.business.piaozone.kingdee.action;

import kd.bos.exception.KDBizException;
import kd.fi.arapcommon.business.piaozone.kingdee.HttpServiceHelper;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.arapcommon.dev.BeanFactory;
import kd.fi.arapcommon.util.AES128;
import kd.fi.arapcommon.util.JsonUtils;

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

    /** Posts the payload as JSON encrypted with the client key of the seller's tax number. */
    protected String postEncrypted(String url, Object payload) {
        String key = KingdeeInvoiceCloudConfig.getClientConfig(taxRegNum).getString("encrypt_key");
        String body;
        try {
            body = AES128.encrypt(JsonUtils.objToJson(payload), key);
        } catch (Exception e) {
            throw new KDBizException("AES128 Encryption message error!");
        }
        if (body == null) {
            throw new KDBizException("The length of the Key is not 16!");
        }
        return doPost(url, body);
    }
}
