/* Replacement for the shared AR/AP module's org helper: the orgs (bos_org, with a true flag per org
 * type such as fisaccounting) on which a user holds a permission item, and whether AR or AP is started
 * for an org (it has an ar_init or ap_init object). */
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class OrgHelper {

    public static DynamicObjectCollection getAuthorizedBankOrgByAppId(Long userId, String appId, String entityId, String permItem, String orgType) {
        DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org", "id,number,name",
                new QFilter[]{new QFilter(orgType, "=", Boolean.TRUE)}, "number");
        orgs.removeIf(org -> PermissionServiceHelper.checkPermission(userId, "DIM_ORG", org.getLong("id"), appId, entityId, permItem) != 1);
        return orgs;
    }

    public static List<Long> getAuthorizedBankOrgIds(Long userId, String appId, String entityId, String permItem, String orgType) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject org : getAuthorizedBankOrgByAppId(userId, appId, entityId, permItem, orgType)) {
            ids.add(org.getLong("id"));
        }
        return ids;
    }

    /** The accounting orgs the current user holds the item on and for which AR (or AP) is started. */
    public static List<DynamicObject> getAuthorizedInitializedOrgs(String entityId, String permItem, boolean isAr) {
        List<DynamicObject> orgs = new ArrayList<>(getAuthorizedBankOrgByAppId(RequestContext.get().getCurrUserId(),
                isAr ? "ar" : "ap", entityId, permItem, "fisaccounting"));
        orgs.removeIf(org -> !isStarted(org.getLong("id"), isAr));
        return orgs;
    }

    /** Whether the login org is an accounting org for which AR (or AP) is started. */
    public static boolean checkloginOrg(boolean isAr) {
        long orgId = RequestContext.get().getOrgId();
        return QueryServiceHelper.exists("bos_org", new QFilter[]{new QFilter("id", "=", orgId),
                new QFilter("fisaccounting", "=", Boolean.TRUE)}) && isStarted(orgId, isAr);
    }

    private static boolean isStarted(long orgId, boolean isAr) {
        return QueryServiceHelper.exists(isAr ? "ar_init" : "ap_init", new QFilter[]{new QFilter("org", "=", orgId)});
    }
}
