/*
 * Sends an invoice void request to the invoice cloud service and returns its reply. The
 * constructor records the tax number and the request parameters. execute then turns the parameters
 * into JSON and encrypts it with the key from the client configuration for that tax number. It
 * posts the result to the configured domain, using the inherited access token, and returns
 * doPost's response unchanged. The constructor must run before execute, because execute reads both
 * stored fields.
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

/**
 * 发票作废接口
 */
public class AbandonInvoiceAction extends AbstractAction {

    private static Log logger = LogFactory.getLog(AbandonInvoiceAction.class);
    private AbandonParam abandonParam;


    /**
     * 构造方法
     *
     * @param taxNo 税号
     */
    public AbandonInvoiceAction(String taxNo, AbandonParam abandonParam) {
        // The tax number selects the client configuration that supplies the encryption key in
        // execute.
        taxRegNum = taxNo;
        this.abandonParam = abandonParam;
    }


    @Override
    public String execute() {
        //请求地址
        String domain = KingdeeInvoiceCloudConfig.getDomain();
        // The query string carries encry_type=GCM together with the inherited token.
        String url = domain + "/m17/bill/encrypt/openinvoice/red/or/invalid?encry_type=GCM&access_token=" + token;
        // Logs the address without the access token.
        logger.info("abandon-url:" + domain + "/m17/bill/encrypt/openinvoice/red/or/invalid?encry_type=GCM");
        //请求参数
        String jsonStr = JsonUtils.objToJson(abandonParam);
        logger.info("abandon-data:" + jsonStr);

        final DynamicObject clientConfig = KingdeeInvoiceCloudConfig.getClientConfig(taxRegNum);
        String encrypt_key = clientConfig.getString("encrypt_key");

        String jsonEncrypt = "";
        try {
            // The payload is encrypted with the per-client key before posting. An empty result is
            // reported as a key length problem.
            jsonEncrypt = AES128.encrypt(jsonStr, encrypt_key);
            if (StringUtils.isEmpty(jsonEncrypt)) {
                throw new KDBizException("The length of the Key is not 16!");
            }
        } catch (KDBizException e) {
            // Rethrowing KDBizException first keeps the key length message from being replaced by
            // the generic encryption error in the next catch.
            throw e;
        } catch (Exception e) {
            throw new KDBizException("AES128 Encryption message error!");
        }

        try {
            final String response = doPost(url, jsonEncrypt);
            return response;
        } catch (Exception e) {
            // Any failure from doPost becomes one localized message telling the user to check the
            // configuration.
            throw new KDBizException(ResManager.loadKDString("发票作废接口交互失败，请检查相关配置。",
                    "AbandonInvoiceAction_0", "fi-ar-business", new Object[0]));
        }
    }

    @Override
    public String desc() {
        // Returns a fixed label equal to the class name.
        return "AbandonInvoiceAction";
    }


}
