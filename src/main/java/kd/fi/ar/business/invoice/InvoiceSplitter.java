package kd.fi.ar.business.invoice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 开票回调结果处理：回写发票号码，处理部分开具异常，以及发票云把一张开票单拆成多张发票时拆分开票单
 */
public class InvoiceSplitter {

    private static final Log logger = LogFactory.getLog(InvoiceSplitter.class);

    private List<Map<String, Object>> issueResults;

    public InvoiceSplitter() {
    }

    public InvoiceSplitter(List<Map<String, Object>> issueResults) {
        this.issueResults = issueResults;
    }

    /**
     * A callback without an invoice number issued nothing (an application withdrawn or refused).
     */
    public boolean isErrData(Map<String, Object> issueResult) {
        Object invoiceNo = issueResult.get("invoiceNo");
        return invoiceNo == null || invoiceNo.toString().trim().isEmpty();
    }

    /**
     * Less than the bill was issued: the invoice is marked "9" (partly issued), after which only a
     * withdrawal moves it again.
     */
    public void handlePartErr(DynamicObject invoice) {
        logger.info("InvoiceSplitter part issued: " + invoice.getPkValue());
        invoice.set("invoicestatus", "9");
        SaveServiceHelper.save(new DynamicObject[]{invoice});
    }

    /**
     * Copies the issued invoice's code, number, PDF address and date onto the bill, and the
     * difference between the issued total and the bill's amount into varianceamount.
     */
    public void writeBackInvoice(DynamicObject invoice, Map<String, Object> issueResult) {
        JSONObject result = new JSONObject(issueResult);
        invoice.set("invoicecode", result.getString("invoiceCode"));
        invoice.set("invoiceno", result.getString("invoiceNo"));
        invoice.set("pdfurl", result.getString("pdfUrl"));
        String invoiceDate = result.getString("invoiceDate");
        if (invoiceDate != null && !invoiceDate.trim().isEmpty()) {
            try {
                invoice.set("bizdate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(invoiceDate));
            } catch (ParseException e) {
                logger.warn("InvoiceSplitter invoiceDate " + invoiceDate + " is not a date");
            }
        }
        BigDecimal totalAmount = result.getBigDecimal("totalAmount");
        if (totalAmount != null) {
            invoice.set("varianceamount", totalAmount.subtract(invoice.getBigDecimal("recamount")));
        }
    }

    /**
     * The cloud issued several invoices for one bill: the bill takes the first, and a copy of it
     * (billno with "-n") each further one, its amounts and rows scaled to that invoice's total.
     * All take the bill's number as srcbillno, become issued ("1") and are saved. The bill itself
     * comes last, since its source links lead to the source bill. Null when the bill is unknown.
     */
    public List<DynamicObject> split() {
        String billNo = (String) issueResults.get(0).get("billNo");
        QFilter filter = new QFilter("billno", "=", billNo);
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle("ar_invoice", "id,recamount", filter.toArray());
        if (invoice == null) {
            return null;
        }
        BigDecimal recAmount = invoice.getBigDecimal("recamount");
        List<DynamicObject> invoices = new ArrayList<>(issueResults.size());
        for (int i = issueResults.size() - 1; i >= 0; i--) {
            DynamicObject piece = BusinessDataServiceHelper.loadSingle(invoice.getPkValue(), "ar_invoice");
            if (i > 0) {
                piece.set("id", 0L);
                piece.set("billno", billNo + "-" + i);
                piece.getDynamicObjectCollection("entry").forEach(row -> row.set("id", 0L));
            }
            Map<String, Object> issueResult = issueResults.get(i);
            BigDecimal total = new JSONObject(issueResult).getBigDecimal("totalAmount");
            if (total != null && recAmount.signum() != 0) {
                scale(piece, total.divide(recAmount, 10, RoundingMode.HALF_UP));
            }
            piece.set("srcbillno", billNo);
            piece.set("invoicestatus", "1");
            writeBackInvoice(piece, issueResult);
            invoices.add(piece);
        }
        SaveServiceHelper.save(invoices.toArray(new DynamicObject[0]));
        return invoices;
    }

    private void scale(DynamicObject piece, BigDecimal share) {
        for (String field : new String[]{"recamount", "amount", "tax"}) {
            piece.set(field, piece.getBigDecimal(field).multiply(share).setScale(2, RoundingMode.HALF_UP));
        }
        for (DynamicObject row : piece.getDynamicObjectCollection("entry")) {
            for (String field : new String[]{"e_recamount", "e_amount", "e_tax"}) {
                row.set(field, row.getBigDecimal(field).multiply(share).setScale(2, RoundingMode.HALF_UP));
            }
        }
    }
}
