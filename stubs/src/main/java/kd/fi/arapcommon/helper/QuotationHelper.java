/* Replacement for the shared AR/AP module's exchange-rate arithmetic: quotation "1" is indirect (local
 * amount = amount / rate), any other direct (amount * rate), rounded half up to the local precision. */
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class QuotationHelper {

    public static BigDecimal getLocamtByQuotation(String quotation, BigDecimal amt, BigDecimal rate, int precision) {
        if ("1".equals(quotation)) {
            return amt.divide(rate, precision, RoundingMode.HALF_UP);
        }
        return amt.multiply(rate).setScale(precision, RoundingMode.HALF_UP);
    }
}
