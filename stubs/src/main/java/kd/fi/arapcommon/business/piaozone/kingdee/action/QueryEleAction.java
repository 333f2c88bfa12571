/* Replacement for the shared AR/AP module's QueryEleAction: reads an issued invoice back from the
 * invoice cloud by its serial number (encrypted with the seller's client key). */
package kd.fi.arapcommon.business.piaozone.kingdee.action;

import java.util.Collections;

import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;

public class QueryEleAction extends AbstractAction {
    private final String serialNo;

    public QueryEleAction(String taxRegNum, String serialNo) {
        this.taxRegNum = taxRegNum;
        this.serialNo = serialNo;
    }

    @Override
    public String execute() {
        String url = KingdeeInvoiceCloudConfig.getDomain() + "/m7/bill/invoice/serialno/query?encry_type=GCM&access_token=" + token;
        return postEncrypted(url, Collections.singletonMap("serialNo", serialNo));
    }

    @Override
    public String desc() {
        return "QueryEleAction{SerialNo:" + serialNo + "}";
    }
}
