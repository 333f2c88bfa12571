/* Replacement for the shared AR/AP module's base-data helper: a permission check of the current user
 * on an org (the host's grants, PermissionServiceHelper), and the exchange rate from a currency to the
 * base currency in a rate table on a day (the host's rates, BaseDataServiceHelper): the rate stored
 * that way (quoteType false: amounts are multiplied by it), else the one stored the other way round
 * (quoteType true: amounts are divided by it); null when there is none. */
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class BaseDataHelper {

    public static boolean checkCurrentUserPermission(Long orgId, String appId, String entity, String permItemId) {
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "DIM_ORG", orgId, appId,
                entity, permItemId) == 1;
    }

    public static Map<String, Object> getExchangeRateMap(long exRateTableId, long currencyId, long baseCurrencyId, Date date) {
        boolean quoteType = false;
        BigDecimal rate = BaseDataServiceHelper.getExchangeRate(exRateTableId, currencyId, baseCurrencyId, date);
        if (rate == null) {
            quoteType = true;
            rate = BaseDataServiceHelper.getExchangeRate(exRateTableId, baseCurrencyId, currencyId, date);
        }
        if (rate == null) {
            return null;
        }
        Map<String, Object> map = new HashMap<>(2);
        map.put("quoteType", quoteType);
        map.put("exchangeRate", rate);
        return map;
    }
}
