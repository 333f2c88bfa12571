/*
 * Gathers static lookups used by receivable code: a currency exchange rate, the default settlement
 * type, and permission checks. The rate lookup reads the rate table from the organisation's
 * ar_init setup. The view and new checks each pass a fixed permission item to
 * checkCurrentUserPermission, which takes the current user from the request context. That call
 * then goes to checkPermission against the organisation dimension of the "ar" app.
 */
package kd.fi.ar.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.sdk.annotation.SdkDeprecated;

public class BaseDataHelper {
    /**
     * Returns 1 without any lookup when either currency id is 0 or both ids are equal. Both ids
     * must be non-null, because they are unboxed. A null date is replaced by the current time
     * before the lookup.
     */
    @SdkDeprecated
    public static BigDecimal getExchangeRate(Long sourceCurrencyId, Long targetCurrencyId, Long orgId, Date date) {

        BigDecimal exchangeRate = BigDecimal.ONE;

        if (date == null) {
            date = new Date();
        }

        if (sourceCurrencyId.longValue() == 0 || targetCurrencyId.longValue() == 0 || sourceCurrencyId.equals(targetCurrencyId)) {
            return exchangeRate;
        }

        // The rate table comes from the organisation's ar_init setup, so each organisation can use
        // its own table.
        InitHelper init = new InitHelper(orgId, "ar_init");
        Long exchangeRateTableId = init.getExrateTable().getLong("id");
        exchangeRate = BaseDataServiceHelper.getExchangeRate(exchangeRateTableId, sourceCurrencyId, targetCurrencyId, date);

        return exchangeRate;
    }


    public static DynamicObject getDefaultSettlementType() {
        // Both filters must hold, so only an enabled settlement type flagged as default is
        // returned.
        QFilter[] settlementFilters = {new QFilter("isdefault", "=", Boolean.TRUE), new QFilter("enable", "=", '1')};
        return BusinessDataServiceHelper.loadSingleFromCache("bd_settlementtype", settlementFilters);
    }


    public static boolean hasViewPermission(long orgID, String entityID) {
        String permissionItemID = "47150e89000000ac";
        return checkCurrentUserPermission(orgID, entityID, permissionItemID);
    }

    public static boolean hasNewPermission(long orgID, String entityID) {
        String permissionItemID = "47156aff000000ac";
        return checkCurrentUserPermission(orgID, entityID, permissionItemID);
    }

    public static boolean checkCurrentUserPermission(long orgID, String entityID, String permissionItemID) {
        long currUserId = RequestContext.get().getCurrUserId();
        return checkPermission(currUserId, orgID, entityID, permissionItemID);
    }

    public static boolean checkPermission(long userID, long orgID, String entityID, String permissionItemID) {
        String formID = "ar";
        // The service returns an int, and only a result of 1 counts as permitted. Any other value
        // gives false.
        int res = PermissionServiceHelper.checkPermission(userID, "DIM_ORG", orgID, formID, entityID, permissionItemID);
        return res == 1;
    }

}
