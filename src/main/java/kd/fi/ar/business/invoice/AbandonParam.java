/*
 * Collects the invoices given to the constructor, in order; getInvoiceData hands out the list
 * itself, so changes made through it change the request.
 */
package kd.fi.ar.business.invoice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 发票作废参数：作废的发票（代码、号码）。与红冲共用发票云接口，以 type 区分。
 */
public class AbandonParam {

    private List<InvoiceData> invoiceData = new ArrayList<>();

    public AbandonParam(InvoiceData... invoiceData) {
        this.invoiceData.addAll(Arrays.asList(invoiceData));
    }

    public String getType() {
        return "invalid";
    }

    public List<InvoiceData> getInvoiceData() {
        return invoiceData;
    }
}
