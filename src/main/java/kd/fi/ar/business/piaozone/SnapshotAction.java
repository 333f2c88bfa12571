/*
 * Asks the invoice cloud for an invoice PDF by serial number. The constructor stores the taxpayer
 * number and serial number. execute wraps the serial number in a one-field JSON body, encrypts it
 * with the client config key for that taxpayer, and posts it using the inherited token and doPost,
 * turning each failure into a business exception. desc labels the call with the same serial
 * number.
 */
package kd.fi.ar.business.piaozone;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.arapcommon.business.piaozone.kingdee.action.AbstractAction;
import kd.fi.arapcommon.util.AES128;
import kd.fi.arapcommon.util.StringUtils;

public class SnapshotAction extends AbstractAction {

    private String serialNo;

    /**
     * 获取发票云快照
     * @param taxRegNum  对应启用的纳税人识别码
     * @param serialno   流水号
     */
    public SnapshotAction(String taxRegNum, String serialno) {
        this.taxRegNum = taxRegNum;
        this.serialNo = serialno;
    }

    @Override
    public String execute() {
        String domain = KingdeeInvoiceCloudConfig.getDomain();
        String url    = domain + "/m7/bill/invoice/serialno/pdf/query?encry_type=GCM&access_token=" + token;

        DynamicObject clientConfig = KingdeeInvoiceCloudConfig.getClientConfig(taxRegNum);
        String encrypt_key = clientConfig.getString("encrypt_key");

        // 转义流水号中的反斜杠和引号，保证报文为合法JSON
        String safeSerialNo = serialNo == null ? null : serialNo.replace("\\", "\\\\").replace("\"", "\\\"");
        String jsonStr  = "{\"serialNo\":\"" + safeSerialNo + "\"}";

        String jsonEncrypt = "";
        // An empty result is reported as a wrong key length; any other failure here as the
        // general encryption error.
        try {
            jsonEncrypt = AES128.encrypt(jsonStr, encrypt_key);
            if (StringUtils.isEmpty(jsonEncrypt)) {
                throw new KDBizException(ResManager.loadKDString("Key长度不是16位","SnapshotAction_0","fi-ar-business", new Object[0]) );
            }
        } catch (KDBizException e) {
            // Rethrown unchanged so the key-length message is not replaced by the catch-all below.
            throw e;
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("AES128加密报文出现错误。","SnapshotAction_1","fi-ar-business", new Object[0]) );
        }

        String response = null;
        try {
            response = doPost(url, jsonEncrypt);
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("调用发票云接口时获取快照地址失败，请检查相关配置。","SnapshotAction_3","fi-ar-business", new Object[0]) );
        }

        return response;
    }

    @Override
    public String desc() {
        String fmt = ResManager.loadKDString("下载pdf接口（根据流水号）：{SerialNo:%s}","SnapshotAction_2","fi-ar-business", new Object[0]);
        return String.format(fmt, serialNo);
    }

}
