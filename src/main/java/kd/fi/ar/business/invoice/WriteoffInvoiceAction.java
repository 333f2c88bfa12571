/*
 * Sends a red-letter or invalidation request for an issued invoice and returns the raw response.
 * execute serializes WriteoffParam to JSON and encrypts it with the encrypt_key from the client
 * config found by tax registration number. It then posts the ciphertext through the inherited
 * doPost, to a URL carrying encry_type=GCM and the inherited access token.
 */
package kd.fi.ar.business.invoice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.arapcommon.business.piaozone.kingdee.action.AbstractAction;
import kd.fi.arapcommon.util.AES128;
import kd.fi.arapcommon.util.JsonUtils;
import kd.fi.arapcommon.util.StringUtils;

public class WriteoffInvoiceAction extends AbstractAction {

    private static Log logger = LogFactory.getLog(WriteoffInvoiceAction.class);
    private WriteoffParam writeoffParam;

    public WriteoffInvoiceAction(String taxNo, WriteoffParam writeoffParam) {
        this.taxRegNum = taxNo;
        this.writeoffParam = writeoffParam;
    }

    public String execute() {
        String domain = KingdeeInvoiceCloudConfig.getDomain();
        String url = domain + "/m17/bill/encrypt/openinvoice/red/or/invalid?encry_type=GCM&access_token=" + token;
        String jsonStr = JsonUtils.objToJson(writeoffParam);
        logger.info("writeoff-data:" + jsonStr);
        // The client config is looked up by the tax number given to the constructor, so that
        // number must belong to a configured client.
        DynamicObject clientConfig = KingdeeInvoiceCloudConfig.getClientConfig(taxRegNum);
        String encrypt_key = clientConfig.getString("encrypt_key");
        String jsonEncrypt = "";
        try {
            jsonEncrypt = AES128.encrypt(jsonStr, encrypt_key);
            // An empty ciphertext is treated as a wrong key length.
            if (StringUtils.isEmpty(jsonEncrypt)) {
                throw new KDBizException("The length of the Key is not 16!");
            }
        } catch (KDBizException e) {
            throw e;
        } catch (Exception e) {
            throw new KDBizException("AES128 Encryption message error!");
        }

        try {
            // Any posting failure becomes a localized KDBizException with a fixed message.
            String response = doPost(url, jsonEncrypt);
            return response;
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("开票红冲接口交互失败，请检查相关配置。",
                    "WriteoffInvoiceAction_0", "fi-ar-business", new Object[0]));
        }
    }

    public String desc() {
        return "WriteoffInvoiceAction";
    }

}
