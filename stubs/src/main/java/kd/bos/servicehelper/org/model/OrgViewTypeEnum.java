/* Host stand-in: the views in which an org is seen; only the accounting view is named by the code. */
package kd.bos.servicehelper.org.model;

public enum OrgViewTypeEnum {
    IS_ACCOUNTING("accounting");

    private final String viewType;

    OrgViewTypeEnum(String viewType) {
        this.viewType = viewType;
    }

    public String getViewType() {
        return viewType;
    }
}
