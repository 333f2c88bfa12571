/*
 * Describes one row of a sales-order match request. It names the source row (type, id, entry id,
 * number and sequence), the target bill and entry it is matched to, and the local-currency amount
 * matched. SalOrderMatchParam carries a list of these in its details field. Every field may be
 * null, and no setter validates or normalises its input.
 */
package kd.fi.ar.vo;

import java.math.BigDecimal;

public class SalOrderMatchDetailParam {
    /**
     *  源单类型，第一版可为空
     */
    private String sourceBillType;

    /**
     *  源单主键（财务云单据id）
     */
    private Long sourceBillId;

    /**
     * 订单行id
     */
    private Long sourceBillEntryId;

    /**
     * 源单编号，第一版可为空
     */
    private String sourceBillNo;

    /**
     * 源单分录序号，第一版可为空
     */
    private Long sourceBillEntrySeq;

    /**
     * 目标单据主键
     */
    private Long billId;

    /**
     *  目标分录主键
     */
    private Long billEntryId;

    /**
     * 匹配单据的本币金额，通常为正数，多退则为负数
     */
    private BigDecimal matchAmt;


    public String getSourceBillType() {
        return sourceBillType;
    }

    public void setSourceBillType(String sourceBillType) {
        this.sourceBillType = sourceBillType;
    }

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public Long getSourceBillEntryId() {
        return sourceBillEntryId;
    }

    public void setSourceBillEntryId(Long sourceBillEntryId) {
        this.sourceBillEntryId = sourceBillEntryId;
    }

    public String getSourceBillNo() {
        return sourceBillNo;
    }

    public void setSourceBillNo(String sourceBillNo) {
        this.sourceBillNo = sourceBillNo;
    }

    public Long getSourceBillEntrySeq() {
        return sourceBillEntrySeq;
    }

    public void setSourceBillEntrySeq(Long sourceBillEntrySeq) {
        this.sourceBillEntrySeq = sourceBillEntrySeq;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public Long getBillEntryId() {
        return billEntryId;
    }

    public void setBillEntryId(Long billEntryId) {
        this.billEntryId = billEntryId;
    }

    public BigDecimal getMatchAmt() {
        return matchAmt;
    }

    /**
     * No rounding or scale is applied here, so the caller's scale is kept. For example, 100.5 and
     * 100.50 are different under BigDecimal.equals but equal under compareTo, which matters when
     * comparing amounts.
     */
    public void setMatchAmt(BigDecimal matchAmt) {
        this.matchAmt = matchAmt;
    }

    @Override
    public String toString() {
        // The two String fields are wrapped in single quotes, so a null value prints as 'null'
        // while null Long fields print as bare null.
        return "SalOrderMatchDetailParam{" +
                "sourceBillType='" + sourceBillType + '\'' +
                ", sourceBillId=" + sourceBillId +
                ", sourceBillEntryId=" + sourceBillEntryId +
                ", sourceBillNo='" + sourceBillNo + '\'' +
                ", sourceBillEntrySeq=" + sourceBillEntrySeq +
                ", billId=" + billId +
                ", billEntryId=" + billEntryId +
                ", matchAmt=" + matchAmt +
                '}';
    }
}
