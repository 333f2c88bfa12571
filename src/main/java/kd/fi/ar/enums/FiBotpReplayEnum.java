package kd.fi.ar.enums;

/**
 * Outcome of an invoicing write-back, as carried in the reply to the invoicing side.
 */
public enum FiBotpReplayEnum {

    Success("success"),
    fail("fail");

    private String status;

    FiBotpReplayEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
