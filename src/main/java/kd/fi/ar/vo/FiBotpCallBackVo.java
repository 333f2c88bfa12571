/*
 * Carries one invoice's callback data: code, number and status, the original invoice's code,
 * number and status, a merge label, an issue date, and the affected receivable bills. Together
 * with the two classes above it forms a three-level tree: invoice, then FiBotpCallBackArBillVo
 * bills, then FiBotpCallBackArBillItemVo entries. Every getter except getMergeLable is marked
 * @SdkDeprecated. The class defines no toString, so printing it shows only Object's default
 * identity text, not the field values.
 */
package kd.fi.ar.vo;

import java.util.List;

import kd.sdk.annotation.SdkDeprecated;

public class FiBotpCallBackVo {
    /*
    发票代码，格式为10或12长度，无校验信息
     */
    private String invoiceCode;

    /*
    蓝票或者红票的回填值，最高位为0元素视为标识回填，否则为普通号码回填,发票号码请尽量保证唯一,发票代码+发票号码 组成唯一索引
     */
    private String invoiceNo;

    /*
    发票状态 1为发票作废，2正常发票，3为发票失控，4停用发票
    */
    private String invoiceStatus;

    /*
    原蓝票代码，格式为10或12长度，红字发票回填时使用
     */
    private String oriInvoiceCode;

    /*
    原蓝票代码号码，最高位为0元素视为标识回填，否则为普通号码回填,红字发票回填时使用
     */
    private String oriInvoiceNo;

    /*
    发票状态 1为发票作废，2正常发票，3为发票失控，4停用发票
    */
    private String oriInvoiceStatus;

    /*
    合开标签
     */
    private String mergeLable;

    /*
    发票日期
     */
    private Long issueDate;

    /*
    应收单信息
     */
    private List<FiBotpCallBackArBillVo> Ars;

    @SdkDeprecated
    public String getInvoiceCode() {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    @SdkDeprecated
    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    /**
     * The status is stored as a String, so its codes must be compared as text, for example "2"
     * rather than the number 2.
     */
    @SdkDeprecated
    public String getInvoiceStatus() {
        return invoiceStatus;
    }

    public void setInvoiceStatus(String invoiceStatus) {
        this.invoiceStatus = invoiceStatus;
    }

    @SdkDeprecated
    public List<FiBotpCallBackArBillVo> getArs() {
        return Ars;
    }

    /**
     * Keeps the caller's list by reference, so adding bills to it afterwards also changes this
     * object. The field's capitalised name Ars does not affect the bean property, which is "ars"
     * through getArs/setArs.
     */
    public void setArs(List<FiBotpCallBackArBillVo> ars) {
        Ars = ars;
    }

    @SdkDeprecated
    public String getOriInvoiceCode() {
        return oriInvoiceCode;
    }

    public void setOriInvoiceCode(String oriInvoiceCode) {
        this.oriInvoiceCode = oriInvoiceCode;
    }

    @SdkDeprecated
    public String getOriInvoiceNo() {
        return oriInvoiceNo;
    }

    public void setOriInvoiceNo(String oriInvoiceNo) {
        this.oriInvoiceNo = oriInvoiceNo;
    }

    @SdkDeprecated
    public String getOriInvoiceStatus() {
        return oriInvoiceStatus;
    }

    public void setOriInvoiceStatus(String oriInvoiceStatus) {
        this.oriInvoiceStatus = oriInvoiceStatus;
    }

    public String getMergeLable() {
        return mergeLable;
    }

    public void setMergeLable(String mergeLable) {
        this.mergeLable = mergeLable;
    }

    /**
     * The issue date is held as a Long, and nothing in this class converts or checks its value.
     */
    @SdkDeprecated
    public Long getIssueDate() {
        return issueDate;
    }

    public void setIssueDate(Long issueDate) {
        this.issueDate = issueDate;
    }
}
