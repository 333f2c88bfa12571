/* Replacement for the shared AR/AP module's amount rule of a bill: the source field, the target
 * fields (comma-separated; their sum, or zero when there are none), the rule between them (equality
 * unless given), the message when it fails, and whether a failing source is corrected to the
 * target instead (see AbstractBillSubmitAmountValidator). */
package kd.fi.arapcommon.validator.amount;

public class ValidateAndCorrectParam {
    final AmountValidator validator;
    String srcKey;
    String[] tarKeys = new String[0];
    boolean correctFlag;
    private String validateInfo;

    private ValidateAndCorrectParam(AmountValidator validator) {
        this.validator = validator;
    }

    public static ValidateAndCorrectParam New() {
        return new ValidateAndCorrectParam(AmountValidator.AMOUNT_EQUALS);
    }

    public static ValidateAndCorrectParam New(AmountValidator validator) {
        return new ValidateAndCorrectParam(validator);
    }

    public ValidateAndCorrectParam setSrcKey(String srcKey) {
        this.srcKey = srcKey;
        return this;
    }

    public ValidateAndCorrectParam setTarKeys(String tarKeys) {
        this.tarKeys = tarKeys.split(",");
        return this;
    }

    public ValidateAndCorrectParam setCorrectFlag(boolean correctFlag) {
        this.correctFlag = correctFlag;
        return this;
    }

    public ValidateAndCorrectParam setValidateInfo(String validateInfo) {
        this.validateInfo = validateInfo;
        return this;
    }

    public String getValidateInfo() {
        return validateInfo;
    }
}
