/* Replacement for the shared AR/AP module's invoice-cloud invoice: the request model of a digital
 * invoice (header, red-letter data, amounts and detail lines) and what the cloud gives back for it
 * (code, number, date, PDF address). */
package kd.fi.arapcommon.business.piaozone;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Invoice {
    private boolean eleFlag;
    private String type;
    private String serialNo;
    private String originalInvoiceCode;
    private String originalInvoiceNo;
    private String inventoryFlag;
    private String inventoryProjectName;
    private String buyerName;
    private String buyerTaxNo;
    private String buyerAccount;
    private String buyerAddress;
    private String buyerFixedTelephone;
    private String buyerEmail;
    private String payee;
    private String drawer;
    private String reviewer;
    private String remark;
    private String taxFlag;
    private BigDecimal invoiceAmount;
    private BigDecimal totalTaxAmount;
    private BigDecimal totalAmount;
    private String invoiceCode;
    private String invoiceNo;
    private Date invoiceDate;
    private String pdfUrl;
    private List<InvoiceItem> items = new ArrayList<>();

    public boolean isEleFlag() {
        return eleFlag;
    }

    public void setEleFlag(boolean eleFlag) {
        this.eleFlag = eleFlag;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getOriginalInvoiceCode() {
        return originalInvoiceCode;
    }

    public void setOriginalInvoiceCode(String originalInvoiceCode) {
        this.originalInvoiceCode = originalInvoiceCode;
    }

    public String getOriginalInvoiceNo() {
        return originalInvoiceNo;
    }

    public void setOriginalInvoiceNo(String originalInvoiceNo) {
        this.originalInvoiceNo = originalInvoiceNo;
    }

    public String getInventoryFlag() {
        return inventoryFlag;
    }

    public void setInventoryFlag(String inventoryFlag) {
        this.inventoryFlag = inventoryFlag;
    }

    public String getInventoryProjectName() {
        return inventoryProjectName;
    }

    public void setInventoryProjectName(String inventoryProjectName) {
        this.inventoryProjectName = inventoryProjectName;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    public String getBuyerAccount() {
        return buyerAccount;
    }

    public void setBuyerAccount(String buyerAccount) {
        this.buyerAccount = buyerAccount;
    }

    public String getBuyerAddress() {
        return buyerAddress;
    }

    public void setBuyerAddress(String buyerAddress) {
        this.buyerAddress = buyerAddress;
    }

    public String getBuyerFixedTelephone() {
        return buyerFixedTelephone;
    }

    public void setBuyerFixedTelephone(String buyerFixedTelephone) {
        this.buyerFixedTelephone = buyerFixedTelephone;
    }

    public String getBuyerEmail() {
        return buyerEmail;
    }

    public void setBuyerEmail(String buyerEmail) {
        this.buyerEmail = buyerEmail;
    }

    public String getPayee() {
        return payee;
    }

    public void setPayee(String payee) {
        this.payee = payee;
    }

    public String getDrawer() {
        return drawer;
    }

    public void setDrawer(String drawer) {
        this.drawer = drawer;
    }

    public String getReviewer() {
        return reviewer;
    }

    public void setReviewer(String reviewer) {
        this.reviewer = reviewer;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getTaxFlag() {
        return taxFlag;
    }

    public void setTaxFlag(String taxFlag) {
        this.taxFlag = taxFlag;
    }

    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

    public void setInvoiceAmount(BigDecimal invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    public BigDecimal getTotalTaxAmount() {
        return totalTaxAmount;
    }

    public void setTotalTaxAmount(BigDecimal totalTaxAmount) {
        this.totalTaxAmount = totalTaxAmount;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public Date getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public String getPdfUrl() {
        return pdfUrl;
    }

    public void setPdfUrl(String pdfUrl) {
        this.pdfUrl = pdfUrl;
    }

    public List<InvoiceItem> getItems() {
        return items;
    }

    public void addItem(InvoiceItem item) {
        items.add(item);
    }

    @Override
    public String toString() {
        return "Invoice{serialNo=" + serialNo + ", invoiceCode=" + invoiceCode + ", invoiceNo=" + invoiceNo
                + ", invoiceDate=" + invoiceDate + ", pdfUrl=" + pdfUrl + ", totalAmount=" + totalAmount + "}";
    }
}
