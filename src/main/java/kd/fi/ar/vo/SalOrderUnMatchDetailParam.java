package kd.fi.ar.vo;

/**
 * One line of a cancel-match request: the advance-receipt bill and entry whose match is undone.
 */
public class SalOrderUnMatchDetailParam {
    /**
     * 目标单据主键
     */
    private Long billId;

    /**
     *  目标分录主键
     */
    private Long billEntryId;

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

    @Override
    public String toString() {
        return "SalOrderUnMatchDetailParam{" +
                "billId=" + billId +
                ", billEntryId=" + billEntryId +
                '}';
    }
}
