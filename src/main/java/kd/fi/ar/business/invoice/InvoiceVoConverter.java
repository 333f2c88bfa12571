/*
 * Builds one Invoice request per bill, at the same index, reading the seller, buyer, red-invoice
 * and amount fields straight from the bill; an empty array gives an empty array.
 */
package kd.fi.ar.business.invoice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.invoice.vo.Invoice;

/**
 * 将应收发票单据转为发票云开票请求的 {@link Invoice}。
 */
public class InvoiceVoConverter {

    /**
     * @param invoices  应收发票单据
     * @param autoIssue true 立即开票；false 只提交开票申请，由发票云暂存
     */
    public Invoice[] convertInvoiceVo(DynamicObject[] invoices, boolean autoIssue) {
        Invoice[] invoiceVos = new Invoice[invoices.length];
        for (int i = 0; i < invoices.length; i++) {
            DynamicObject inv = invoices[i];
            Invoice vo = new Invoice();
            vo.setBillNo(inv.getString("billno"));
            vo.setSellerTaxNo(inv.getString("sellertin"));
            vo.setSellerName(inv.getString("sellername"));
            // 购方名称，未填时取购方客户的名称
            String buyerName = inv.getString("buyername");
            DynamicObject buyer = inv.getDynamicObject("buyer");
            // Only an empty name is replaced: with buyername "" and a buyer customer, the
            // customer's name is sent; with no buyer, "" is sent.
            vo.setBuyerName(buyerName.isEmpty() && buyer != null ? buyer.getString("name") : buyerName);
            vo.setBuyerTaxNo(inv.getString("buyertin"));
            vo.setBuyerEmail(inv.getString("email"));
            vo.setInvoiceType(inv.getString("invoicetype"));
            // 红字信息
            vo.setRed(inv.getBoolean("redinvoice"));
            vo.setOriginalInvoiceCode(inv.getString("blueinvoicecode"));
            vo.setOriginalInvoiceNo(inv.getString("blueinvoiceno"));
            // The amount, tax and receivable amount fill the invoice amount, total tax and total;
            // they are copied as they are, not recomputed.
            vo.setInvoiceAmount(inv.getBigDecimal("amount"));
            vo.setTotalTaxAmount(inv.getBigDecimal("tax"));
            vo.setTotalAmount(inv.getBigDecimal("recamount"));
            vo.setRemark(inv.getString("remark"));
            // Every invoice of the call gets the same autoIssue flag.
            vo.setAutoIssue(autoIssue);
            invoiceVos[i] = vo;
        }
        return invoiceVos;
    }
}
