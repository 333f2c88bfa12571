package kd.fi.ar.vo;

/**
 * Outcome of a pre-check such as the write-off checks: a new result passes; the first failing
 * check sets ispass false and the message telling why.
 */
public class CheckResult {
    /**
     * 是否通过
     */
    private boolean ispass = true;

    /**
     * 不通过的原因
     */
    private String message;

    public boolean isIspass() {
        return ispass;
    }

    public void setIspass(boolean ispass) {
        this.ispass = ispass;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "CheckResult{" +
                "ispass=" + ispass +
                ", message='" + message + '\'' +
                '}';
    }
}
