/* Replacement for the shared AR/AP module's scene-test row of a receivable to build: price, quantity, seq. */
package kd.fi.arapcommon.unittest.framework.entity;

import java.math.BigDecimal;

public class FinArBillDataDetailVO {
    private BigDecimal price = BigDecimal.ZERO;
    private BigDecimal quantity = BigDecimal.ONE;
    private int seq;

    public static FinArBillDataDetailVO New() {
        return new FinArBillDataDetailVO();
    }

    public BigDecimal getPrice() {
        return price;
    }

    public FinArBillDataDetailVO setPrice(BigDecimal price) {
        this.price = price;
        return this;
    }

    public BigDecimal getQuantity() {
        return quantity;
    }

    public FinArBillDataDetailVO setQuantity(BigDecimal quantity) {
        this.quantity = quantity;
        return this;
    }

    public int getSeq() {
        return seq;
    }

    public FinArBillDataDetailVO setSeq(int seq) {
        this.seq = seq;
        return this;
    }
}
