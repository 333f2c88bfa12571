/* Host stand-in: names the parameters of an app for an org, as SystemParamServiceHelper reads them.
 * The stand-in keeps one view of each org, so the view type is carried but does not narrow a look-up. */
package kd.bos.entity.param;

public class AppParam {
    private final String appId;
    private final long orgId;
    private String viewType;

    public AppParam(String appId, long orgId) {
        this.appId = appId;
        this.orgId = orgId;
    }

    public String getAppId() {
        return appId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }
}
