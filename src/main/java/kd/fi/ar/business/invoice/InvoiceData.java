/*
 * The code and number are set once in the constructor and have no setters; neither is checked, so
 * a null or blank value is stored as given.
 */
package kd.fi.ar.business.invoice;

/**
 * 发票代码与发票号码，标识发票云中的一张发票。
 */
public class InvoiceData {

    private String invoiceCode;
    private String invoiceNo;

    public InvoiceData(String invoiceCode, String invoiceNo) {
        this.invoiceCode = invoiceCode;
        this.invoiceNo = invoiceNo;
    }

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }
}
