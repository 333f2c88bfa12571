/* Stand-in for the platform's period-close extension: a check item's result; on failure, the list
 * (entity and serialized filter) that shows the bills at fault. */
package kd.bos.ext.fi.fcm;

public class CheckResult {
    private boolean isSuccess;
    private String onlineViewId;
    private String onlineQueryParams;

    public boolean isSuccess() {
        return isSuccess;
    }

    public void setIsSuccess(boolean isSuccess) {
        this.isSuccess = isSuccess;
    }

    public String getOnlineViewId() {
        return onlineViewId;
    }

    public void setOnlineViewId(String onlineViewId) {
        this.onlineViewId = onlineViewId;
    }

    public String getOnlineQueryParams() {
        return onlineQueryParams;
    }

    public void setOnlineQueryParams(String onlineQueryParams) {
        this.onlineQueryParams = onlineQueryParams;
    }
}
