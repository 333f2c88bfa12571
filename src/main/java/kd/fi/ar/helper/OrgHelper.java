package kd.fi.ar.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

public class OrgHelper {

    /**
     * ORGTYPE_SETTLEMENT and ORGTYPE_ACCOUNT hold the same value, so either one selects the same
     * org type.
     */
    public static final String ORGTYPE_SETTLEMENT = "fisaccounting";
    public static final String ORGTYPE_BANKROLL = "fisbankroll";
    public static final String ORGTYPE_SALE = "fissale";
    public static final String ORGTYPE_ACCOUNT = "fisaccounting";

    /**
     * <p>
     * 获取用户有权限并且组织关系是财务结算的业务单元对象的集合
     * </p>
     *
     * @param userID         用户ID
     * @param entityID       实体标识
     * @param permissionItem 权限项标识
     *
     * @return 业务单元对象的集合
     */
    @Deprecated
    public static DynamicObjectCollection getAuthorizedBankOrg(Long userID, String entityID, String permissionItem) {
        // The app is fixed to "ar" and the org type to settlement.
        return kd.fi.arapcommon.helper.OrgHelper.getAuthorizedBankOrgByAppId(userID, "ar", entityID, permissionItem, ORGTYPE_SETTLEMENT);
    }
    /**
     * <p>
     * 获取用户有权限并且组织关系是财务结算的业务单元对象的集合
     * </p>
     *
     * @param userID         用户ID
     * @param appId          应用标识
     * @param entityID       实体标识
     * @param permissionItem 权限项标识
     *
     * @return 业务单元对象的集合
     */
    @Deprecated
    public static DynamicObjectCollection getAuthorizedBankOrgApp(Long userID, String entityID, String permissionItem, String appId) {
        // appId comes last here but is passed second to the common helper, so the argument order
        // differs between the two.
        return kd.fi.arapcommon.helper.OrgHelper.getAuthorizedBankOrgByAppId(userID, appId, entityID, permissionItem, ORGTYPE_SETTLEMENT);
    }
    /**
     * <p>
     * 获取用户有权限并且组织关系是财务结算的业务单元对象的集合
     * </p>
     *
     * @param userID         用户ID
     * @param entityID       实体标识
     * @param permissionItem 权限项标识
     *
     * @return 业务单元对象的ID集合
     */
    public static List<Long> getAuthorizedBankOrgId(Long userID, String entityID, String permissionItem) {
        return kd.fi.arapcommon.helper.OrgHelper.getAuthorizedBankOrgIds(userID, "ar", entityID, permissionItem, ORGTYPE_SETTLEMENT);
    }
    /**
     * <p>
     * 获取用户有权限并且组织关系是财务结算的业务单元对象的集合
     * </p>
     *
     * @param userID         用户ID
     * @param appId          应用标识
     * @param entityID       实体标识
     * @param permissionItem 权限项标识
     *
     * @return 业务单元对象的ID集合
     */
    public static List<Long> getAuthorizedBankOrgIdApp(Long userID, String entityID, String permissionItem, String appId) {
        return kd.fi.arapcommon.helper.OrgHelper.getAuthorizedBankOrgIds(userID, appId, entityID, permissionItem, ORGTYPE_SETTLEMENT);
    }
    /**
     * <p>
     * 获取有权限的业务单元
     * </p>
     *
     * @param userID         用户ID
     * @param entityID       实体标识
     * @param permissionItem 权限项标识
     * @param attributes     所属组织类型
     *
     * @return 业务单元的集合对象
     */
    @Deprecated
    @SdkDeprecated
    public static DynamicObjectCollection getAuthorizedBankOrg(Long userID, String entityID, String permissionItem, String attributes) {
        // attributes is passed as the org-type filter, and the app is fixed to "ar".
        return kd.fi.arapcommon.helper.OrgHelper.getAuthorizedBankOrgByAppId(userID, "ar", entityID, permissionItem, attributes);
    }

    /**
     * <p>
     * 获取有权限的业务单元
     * </p>
     *
     * @param userID         用户ID
     * @param appId          应用标识
     * @param entityID       实体标识
     * @param permissionItem 权限项标识
     * @param attributes     所属组织类型
     *
     * @return 业务单元的集合对象
     */
    @Deprecated
    public static DynamicObjectCollection getAuthorizedBankOrgApp(Long userID, String entityID, String permissionItem, String attributes, String appId) {
        return kd.fi.arapcommon.helper.OrgHelper.getAuthorizedBankOrgByAppId(userID, appId, entityID, permissionItem, attributes);
    }
    /**
     * 获取当前用户有权限的结算组织
     */
    @Deprecated
    @SdkDeprecated
    public static DynamicObjectCollection getAuthorizedBankOrg(String entityID, String permissionItem) {
        Long userId = RequestContext.get().getCurrUserId();
        // Uses the current request's user and the settlement org type.
        return getAuthorizedBankOrg(userId, entityID, permissionItem, ORGTYPE_SETTLEMENT);
    }
    /**
     * <p>
     * 获取用户有权限且模式对应至少一个已启用的组织
     * </p>
     *
     * @param entityID       实体标识
     * @param permissionItem 权限项
     *
     * @return 组织的动态数据对象的集合
     */
    public static List<DynamicObject> getAuthorizedInitializedOrgs(String entityID, String permissionItem) {
        return kd.fi.arapcommon.helper.OrgHelper.getAuthorizedInitializedOrgs(entityID, permissionItem, true);
    }
    /**
     * List<DynamicObject> 转换 List<Long>
     *
     * @param orgList DynamicObject
     *
     * @return List<Long>
     */
    public static List<Long> getIdList(List<DynamicObject> orgList) {
        // Ids keep the input order; an empty input gives an empty list.
        List<Long> idList = new ArrayList(orgList.size());
        for (DynamicObject org : orgList) {
            idList.add(org.getLong("id"));
        }
        return idList;
    }
    /**
     * 得到组织模式
     *
     * @return patternList
     */
    @SdkDeprecated
    public static List<Object> getOrgPattern() {
        // Only patterns whose patterntype is "1" or "2" are returned.
        DynamicObjectCollection typeColl = QueryServiceHelper.query("bos_org_pattern", "id", new QFilter[]{new QFilter("patterntype", "in", new String[]{"1", "2"})});
        List<Object> patternList = new ArrayList(8);
        for (DynamicObject d : typeColl) {
            patternList.add(d.get("id"));
        }
        return patternList;
    }
    /**
     * 从表单参数获取组织ID；表单参数为空则在有权限的结算组织中优先取登录组织，否则取第一个；都没有则返回-1
     *
     * @param param    表单参数
     * @param fromCode 实体标识
     *
     * @return 组织ID
     */
    @SdkDeprecated
    public static long getOrgID(FormShowParameter param, String fromCode) {
        // -1 is returned when no org can be chosen.
        long orgId = -1;
        Map<String, Object> paramCustom = param.getCustomParams();
        long loginOrgID = RequestContext.get().getOrgId();
        Long userID = RequestContext.get().getCurrUserId();
        if (paramCustom != null) {
            Object oid = paramCustom.get("SELECT_ORG_ID");
            // SELECT_ORG_ID is returned without any permission check and must parse as a long; for
            // example, "1001" gives 1001.
            if (!ObjectUtils.isEmpty(oid)) {
                return Long.parseLong(oid.toString());
            }
        }
        // Authorization always uses the "ar" app and this fixed permission item; fromCode only
        // selects the entity.
        List<Long> orgIdList = getAuthorizedBankOrgIdApp(userID, fromCode, "47156aff000000ac", "ar");
        if (!orgIdList.isEmpty()) {
            // The login org is chosen only if it is in the authorized list; otherwise the first id
            // is taken, so the helper's list order decides.
            orgId = orgIdList.contains(loginOrgID) ? loginOrgID : orgIdList.get(0);
        }
        return orgId;
    }
    /**
     * 判断用户登录组织的财务组织和应收业务是否启用
     *
     * @return true:启用
     */
    public static boolean checkloginOrg() {
        return kd.fi.arapcommon.helper.OrgHelper.checkloginOrg(true);
    }


}
