package kd.fi.ar.vo;

import kd.fi.ar.enums.FiBotpReplayEnum;

/**
 * Reply of an invoicing write-back: its status and, for a failure, the reason. Sent and read back
 * as JSON, so it keeps a no-argument constructor and setters.
 */
public class FiBotpCallBackReplayVo {
    private String errorMsg;
    private FiBotpReplayEnum replayStatus;

    public FiBotpCallBackReplayVo() {
    }

    public FiBotpCallBackReplayVo(String errorMsg, FiBotpReplayEnum replayStatus) {
        this.errorMsg = errorMsg;
        this.replayStatus = replayStatus;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public FiBotpReplayEnum getReplayStatus() {
        return replayStatus;
    }

    public void setReplayStatus(FiBotpReplayEnum replayStatus) {
        this.replayStatus = replayStatus;
    }
}
