/* Replacement for the shared AR/AP module's scene-test row of a payment to build: amount, seq. */
package kd.fi.arapcommon.unittest.framework.entity;

import java.math.BigDecimal;

public class CasPayBillDataDetailVO {
    private BigDecimal priceTaxTotal = BigDecimal.ZERO;
    private int seq;

    public static CasPayBillDataDetailVO New() {
        return new CasPayBillDataDetailVO();
    }

    public BigDecimal getPriceTaxTotal() {
        return priceTaxTotal;
    }

    public CasPayBillDataDetailVO setPriceTaxTotal(BigDecimal priceTaxTotal) {
        this.priceTaxTotal = priceTaxTotal;
        return this;
    }

    public int getSeq() {
        return seq;
    }

    public CasPayBillDataDetailVO setSeq(int seq) {
        this.seq = seq;
        return this;
    }
}
