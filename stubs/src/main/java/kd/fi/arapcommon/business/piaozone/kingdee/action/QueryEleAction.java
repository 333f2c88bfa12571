/* Replacement for the shared AR/AP module's QueryEleAction: reads an issued invoice back from the
 * invoice cloud by its serial number (encrypted with the seller's client key). */
package kd.fi.arapcommon.business.piaozone.kingdee.action;

import java.util.Collections;

import kd.bos.exception.KDBizException;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.arapcommon.util.AES128;
import kd.fi.arapcommon.util.JsonUtils;

public class QueryEleAction extends AbstractAction {
    private final String serialNo;

    public QueryEleAction(String taxRegNum, String serialNo) {
        this.taxRegNum = taxRegNum;
        this.serialNo = serialNo;
    }

    @Override
    public String execute() {
        String url = KingdeeInvoiceCloudConfig.getDomain() + "/m7/bill/invoice/serialno/query?encry_type=GCM&access_token=" + token;
        String key = KingdeeInvoiceCloudConfig.getClientConfig(taxRegNum).getString("encrypt_key");
        String body;
        try {
            body = AES128.encrypt(JsonUtils.objToJson(Collections.singletonMap("serialNo", serialNo)), key);
        } catch (Exception e) {
            throw new KDBizException("AES128 Encryption message error!");
        }
        if (body == null) {
            throw new KDBizException("The length of the Key is not 16!");
        }
        return doPost(url, body);
    }

    @Override
    public String desc() {
        return "QueryEleAction{SerialNo:" + serialNo + "}";
    }
}
