/* Replacement for the shared AR/AP module's amount rules: how a source amount must stand to a
 * target amount. */
package kd.fi.arapcommon.validator.amount;

import java.math.BigDecimal;

public enum AmountValidator {
    /** The source equals the target. */
    AMOUNT_EQUALS,
    /** The source and the target have the same sign, or either is zero. */
    AMOUNT_SAME_DIRECTION,
    /** The source is no larger than the target in absolute value. */
    AMOUNT_ABS_LESS_THAN_EQUALS;

    public boolean test(BigDecimal src, BigDecimal tar) {
        switch (this) {
            case AMOUNT_SAME_DIRECTION:
                return src.signum() * tar.signum() >= 0;
            case AMOUNT_ABS_LESS_THAN_EQUALS:
                return src.abs().compareTo(tar.abs()) <= 0;
            default:
                return src.compareTo(tar) == 0;
        }
    }
}
