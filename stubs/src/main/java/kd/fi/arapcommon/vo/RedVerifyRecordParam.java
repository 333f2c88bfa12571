/* Replacement for the shared AR/AP module's parameters of a red (reversing) verify: the source bill, the
 * red bill made from it, and the dates and remark of the reversal. */
package kd.fi.arapcommon.vo;

import java.util.Date;

public class RedVerifyRecordParam {
    private Long sourcebillId;
    private Long billId;
    private Date bookDate;
    private Date bizDate;
    private String remark;

    public Long getSourcebillId() {
        return sourcebillId;
    }

    public void setSourcebillId(Long sourcebillId) {
        this.sourcebillId = sourcebillId;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public Date getBookDate() {
        return bookDate;
    }

    public void setBookDate(Date bookDate) {
        this.bookDate = bookDate;
    }

    public Date getBizDate() {
        return bizDate;
    }

    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
