/*
 * Holds one bill number and any number of invoices to red-flush. addInvoiceData appends, so
 * duplicates are kept, and billNo stays null until setBillNo is called.
 */
package kd.fi.ar.business.invoice;

import java.util.ArrayList;
import java.util.List;

/**
 * 发票红冲参数：单据编号与要红冲的发票（代码、号码）；红字发票归在该单据编号下。与作废共用发票云接口，以 type 区分。
 */
public class WriteoffParam {

    private String billNo;
    private List<InvoiceData> invoiceData = new ArrayList<>();

    public String getType() {
        return "red";
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public List<InvoiceData> getInvoiceData() {
        return invoiceData;
    }

    public void addInvoiceData(String invoiceCode, String invoiceNo) {
        invoiceData.add(new InvoiceData(invoiceCode, invoiceNo));
    }
}
