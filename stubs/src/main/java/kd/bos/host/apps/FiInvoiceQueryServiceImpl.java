/* Stand-in of the invoice app's (imc, sim) invoice query service: the invoices of a bill number as
 * the invoice cloud holds them (kd.bos.host.InvoiceCloud), in the cloud's JSON reply. */
package kd.bos.host.apps;

import com.alibaba.fastjson.JSON;

import kd.bos.host.InvoiceCloud;

public class FiInvoiceQueryServiceImpl {

    /** The request is JSON {"billNo": ...}. */
    public String doBusiness(String request) {
        return InvoiceCloud.queryByBillNo(JSON.parseObject(request).getString("billNo")).toJSONString();
    }
}
