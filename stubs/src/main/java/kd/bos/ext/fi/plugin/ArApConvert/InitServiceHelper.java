/* Replacement for the platform extension's initialisation helper of AR/AP conversions: the
 * initialisation settings of orgs (their stored ar_init, or ap_init for payables), the check that an
 * org has them, and what a converted bill takes from them: its business date (today unless the rule
 * fills it, and not before the org's current date) and its base currency (standardcurrency),
 * exchange-rate table and date, and, unless the rule fills it, its exchange rate and quotation. */
package kd.bos.ext.fi.plugin.ArApConvert;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.ConvertRule;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.util.DateUtils;

public class InitServiceHelper {

    /** Each org's initialisation settings; an org without them is left out. */
    public static Map<Long, DynamicObject> loadInitInfos(Set<Long> orgIds, boolean isAr) {
        Map<Long, DynamicObject> infos = new HashMap<>();
        for (DynamicObject init : BusinessDataServiceHelper.load(isAr ? "ar_init" : "ap_init",
                "org,standardcurrency,exratetable,currentdate", new QFilter[]{new QFilter("org", "in", orgIds)})) {
            infos.put(init.getLong("org.id"), init);
        }
        return infos;
    }

    public static void checkOrgInit(DynamicObject org, Map<Long, DynamicObject> orgInitMap, boolean isAr) {
        if (!orgInitMap.containsKey(org.getLong("id"))) {
            throw new KDBizException(ResManager.loadKDString("组织“%1$s”未进行%2$s初始化设置，请先完成初始化设置。",
                    "InitServiceHelper_0", "fi-arapcommon", org.getString("name"), isAr ? "应收" : "应付"));
        }
    }

    public static void setBizDate(DynamicObject bill, DynamicObject initInfo, ConvertRule rule) {
        Date bizDate = bill.getDate("bizdate");
        if (bizDate == null || !rule.isSetting(false, "bizdate")) {
            bizDate = DateUtils.getDataFormat(new Date(), true);
        }
        Date currentDate = initInfo.getDate("currentdate");
        bill.set("bizdate", currentDate != null && currentDate.after(bizDate) ? currentDate : bizDate);
    }

    public static void setInitValue(DynamicObject bill, DynamicObject initInfo, boolean isSettingForExchange) {
        if (bill.getDynamicObject("basecurrency") == null) {
            bill.set("basecurrency", initInfo.get("standardcurrency"));
        }
        if (bill.getDynamicObject("exratetable") == null) {
            bill.set("exratetable", initInfo.get("exratetable"));
        }
        if (bill.getDate("exratedate") == null) {
            bill.set("exratedate", bill.getDate("bizdate"));
        }
        if (isSettingForExchange) {
            return;
        }
        if (bill.getLong("currency.id") == bill.getLong("basecurrency.id")) {
            bill.set("exchangerate", BigDecimal.ONE);
            bill.set("quotation", "0");
            return;
        }
        Map<String, Object> rate = BaseDataHelper.getExchangeRateMap(bill.getLong("exratetable.id"),
                bill.getLong("currency.id"), bill.getLong("basecurrency.id"), bill.getDate("exratedate"));
        if (rate != null) {
            bill.set("exchangerate", rate.get("exchangeRate"));
            bill.set("quotation", (Boolean) rate.get("quoteType") ? "1" : "0");
        }
    }
}
