/* Host stand-in: permission checks. Grants are kept in the store as entity "permgrant": user, dimtype,
 * dim (the org id for "DIM_ORG"), app, entity, permitem; a check finds a grant (1) or not (0). */
package kd.bos.servicehelper.permission;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {
    public static final String ENTITY = "permgrant";

    public static int checkPermission(long userId, String dimType, long dimId, String appId, String entityId, String permItemId) {
        boolean granted = QueryServiceHelper.exists(ENTITY, new QFilter[]{new QFilter("user", "=", userId),
                new QFilter("dimtype", "=", dimType), new QFilter("dim", "=", dimId), new QFilter("app", "=", appId),
                new QFilter("entity", "=", entityId), new QFilter("permitem", "=", permItemId)});
        return granted ? 1 : 0;
    }
}
