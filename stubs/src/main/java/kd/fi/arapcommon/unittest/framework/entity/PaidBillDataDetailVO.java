/* Replacement for the shared AR/AP module's scene-test row of a paid bill to build: amount, seq. */
package kd.fi.arapcommon.unittest.framework.entity;

import java.math.BigDecimal;

public class PaidBillDataDetailVO {
    private BigDecimal priceTaxTotal = BigDecimal.ZERO;
    private int seq;

    public static PaidBillDataDetailVO New() {
        return new PaidBillDataDetailVO();
    }

    public BigDecimal getPriceTaxTotal() {
        return priceTaxTotal;
    }

    public PaidBillDataDetailVO setPriceTaxTotal(BigDecimal priceTaxTotal) {
        this.priceTaxTotal = priceTaxTotal;
        return this;
    }

    public int getSeq() {
        return seq;
    }
}
