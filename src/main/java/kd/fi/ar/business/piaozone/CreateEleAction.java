/*
 * Issues an electronic invoice through the invoice cloud. The constructor stores the taxpayer
 * number and the Invoice model. execute turns that model into JSON, encrypts it with the key from
 * that taxpayer's client config, and posts it to the create endpoint. The inherited taxRegNum and
 * token fields feed the config lookup and the URL, and the inherited doPost sends the request.
 * Invoices without eleFlag raise a business exception before any request is made.
 */
package kd.fi.ar.business.piaozone;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.business.piaozone.Invoice;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.arapcommon.business.piaozone.kingdee.action.AbstractAction;
import kd.fi.arapcommon.util.AES128;
import kd.fi.arapcommon.util.JsonUtils;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 开数电发票。
 */
public class CreateEleAction extends AbstractAction {

    private static Log logger = LogFactory.getLog(CreateEleAction.class);

    private Invoice invoice;

    /**
     * 开票
     * @param taxRegNum  对应启用的纳税人识别码
     * @param invoice    发票
     */
    public CreateEleAction(String taxRegNum, Invoice invoice) {
        this.taxRegNum = taxRegNum;
        this.invoice = invoice;
    }

    @Override
    public String execute() {
        String domain = KingdeeInvoiceCloudConfig.getDomain();
        String url    = null;

        // The branch is decided by eleFlag, which InvoiceConvertUtil.convertDyn2Model sets to true
        // for invoice type ELE.
        if (invoice.isEleFlag()) {  //数电发票
            // 一键开票
            url = domain + "/m5/bill/invoice/create?encry_type=GCM&access_token=" + token;
            // The key is looked up by taxpayer number, so the taxRegNum given to the constructor
            // decides which client's key encrypts the body.
            DynamicObject clientConfig = KingdeeInvoiceCloudConfig.getClientConfig(taxRegNum);
            String encrypt_key = clientConfig.getString("encrypt_key");

            String jsonStr  = JsonUtils.objToJson(invoice);
            logger.info("一键开票传入json：" + jsonStr);

            String jsonEncrypt = "";
            // An empty ciphertext is reported as a wrong key length; any other failure in this
            // block as the general encryption error below.
            try {
                jsonEncrypt = AES128.encrypt(jsonStr, encrypt_key);
                if (StringUtils.isEmpty(jsonEncrypt)) {
                    throw new KDBizException(ResManager.loadKDString("Key长度不是16位","CreateEleAction_1","fi-ar-business", new Object[0]) );
                }
            } catch (KDBizException e) {
                // Rethrown unchanged so that the key-length message is not replaced by the general
                // encryption message in the next catch.
                throw e;
            } catch (Exception e) {
                throw new KDBizException(ResManager.loadKDString("AES128加密报文出现错误。","CreateEleAction_2","fi-ar-business", new Object[0]) );
            }
            String response = null;
            try {
                // Any failure in the post is replaced by a single configuration message, and the
                // original exception is not attached.
                response = doPost(url, jsonEncrypt);
            } catch (Exception e) {
                throw new KDBizException(ResManager.loadKDString("电子发票接口交互失败，请检查相关配置。","CreateEleAction_4","fi-ar-business", new Object[0]) );
            }
            return response;
        } else {    //纸质发票
            throw new KDBizException(ResManager.loadKDString("纸质发票相关后续支持，敬请期待。","CreateEleAction_0","fi-ar-business", new Object[0]) );
        }
    }

    @Override
    public String desc() {
        String fmt = ResManager.loadKDString("开具单据关联发票：{SerialNo:%s}","CreateEleAction_3","fi-ar-business", new Object[0]);
        return String.format(fmt, invoice.getSerialNo());
    }

}
