/*
 * Holds one receivable bill entry's share of an invoice callback: an entry key, signed changes to
 * quantity, amount, tax and tax-inclusive total, a close flag, and three "From" amounts. It is a
 * plain mutable bean. Each getter returns exactly what its setter stored, with no checks or
 * defaults, so the BigDecimal fields stay null until set and isClosed starts as false.
 * FiBotpCallBackArBillVo collects these objects in its arItems list.
 */
package kd.fi.ar.vo;

import java.math.BigDecimal;

import kd.sdk.annotation.SdkDeprecated;

public class FiBotpCallBackArBillItemVo {
    private Long entryPk;

    //发票影响数量，一般取负值，并非最终数量，解决多对一的问题，如果是红字，数量传正数
    private BigDecimal influenceNum;

    //发票影响金额，一般取负值，并非最终影响金额，解决多对一的问题，如果是红字，金额传正数
    private BigDecimal influenceAmount;

    //发票影响税额，一般取负值，并非最终影响税额，解决多对一的问题，如果是红字，金额传正数
    private BigDecimal influencetax;

    //发票影响价税合计金额，一般取负值，并非最终影响价税合计金额，解决多对一的问题，如果是红字，金额传正数
    private BigDecimal influenceAmountIncludeTax;

    //是否关闭应收单,如果剩余未开票数量和未开票金额都为0，则直接关闭应收单，否则不关闭
    private boolean isClosed;

    /*
    发票影响金额（无税单价），一般取负值，并非最终影响金额，解决多对一的问题，如果是红字，金额传正数
    无税金额契约：所有​无税金额都是以执行汇率等于1为前提的（有调整的都是调整后的金额，无调整的都是源头的金额）。
     */
    private BigDecimal influenceFromAmount;
    /*
    发票影响税额（无税单价），一般取负值，并非最终影响税额，解决多对一的问题，如果是红字，税额传正数
    无税金额契约：所有无税金额都是以执行汇率等于1为前提的（调整的都是调整后的金额，无调整的都是源头的金额）。
     */
    private BigDecimal influenceFromTax;
    /*
    发票影响价税合计金额（无税单价），一般取负值，并非最终影响无税金额，解决多对一的问题，如果是红字，无税金额传正数
    无税金额契约：所有无税金额都是以执行汇率等于1为前提的（调整的都是调整后的金额，无调整的都是源头的金额），偶尔查询出来的金额可能存在一些尾差。
     */
    private BigDecimal influenceFromTaxAmount;

    @SdkDeprecated
    public Long getEntryPk() {
        return entryPk;
    }

    public void setEntryPk(Long entryPk) {
        this.entryPk = entryPk;
    }

    public BigDecimal getInfluenceNum() {
        return influenceNum;
    }

    public void setInfluenceNum(BigDecimal influenceNum) {
        this.influenceNum = influenceNum;
    }

    public BigDecimal getInfluenceAmount() {
        return influenceAmount;
    }

    public void setInfluenceAmount(BigDecimal influenceAmount) {
        this.influenceAmount = influenceAmount;
    }

    /**
     * The lower-case "tax" in this accessor name fixes the bean property name as "influencetax",
     * so renaming the accessor changes the property it exposes.
     */
    public BigDecimal getInfluencetax() {
        return influencetax;
    }

    public void setInfluencetax(BigDecimal influencetax) {
        this.influencetax = influencetax;
    }

    public BigDecimal getInfluenceAmountIncludeTax() {
        return influenceAmountIncludeTax;
    }

    public void setInfluenceAmountIncludeTax(BigDecimal influenceAmountIncludeTax) {
        this.influenceAmountIncludeTax = influenceAmountIncludeTax;
    }

    /**
     * The boolean accessor pair isClosed/setClosed follows the JavaBeans convention, so the
     * property is exposed as "closed" even though the field is named isClosed.
     */
    public boolean isClosed() {
        return isClosed;
    }

    public void setClosed(boolean closed) {
        isClosed = closed;
    }

    public BigDecimal getInfluenceFromAmount() {
        return influenceFromAmount;
    }

    public void setInfluenceFromAmount(BigDecimal influenceFromAmount) {
        this.influenceFromAmount = influenceFromAmount;
    }

    public BigDecimal getInfluenceFromTax() {
        return influenceFromTax;
    }

    public void setInfluenceFromTax(BigDecimal influenceFromTax) {
        this.influenceFromTax = influenceFromTax;
    }

    public BigDecimal getInfluenceFromTaxAmount() {
        return influenceFromTaxAmount;
    }

    public void setInfluenceFromTaxAmount(BigDecimal influenceFromTaxAmount) {
        this.influenceFromTaxAmount = influenceFromTaxAmount;
    }

    @Override
    public String toString() {
        // String concatenation turns null fields into the text "null" instead of throwing.
        // BigDecimal values appear in their toString form, which can use exponent notation for
        // some scales.
        return "FiBotpCallBackArBillItemVo{" +
                "entryPk=" + entryPk +
                ", influenceNum=" + influenceNum +
                ", influenceAmount=" + influenceAmount +
                ", influencetax=" + influencetax +
                ", influenceAmountIncludeTax=" + influenceAmountIncludeTax +
                ", isClosed=" + isClosed +
                ", influenceFromAmount=" + influenceFromAmount +
                ", influenceFromTax=" + influenceFromTax +
                ", influenceFromTaxAmount=" + influenceFromTaxAmount +
                '}';
    }
}
