/* Host stand-in: exchange rates. They are kept in the store as entity "bd_exrate": exratetable,
 * sourcecurrency, targetcurrency, excval (the rate), effectdate; the rate of a day is the one that took
 * effect last on or before it. */
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {

    /** The rate from the source to the target currency in the table on the date, or null when none is in effect. */
    public static BigDecimal getExchangeRate(Long exRateTableId, Long sourceCurrencyId, Long targetCurrencyId, Date date) {
        DynamicObjectCollection rates = QueryServiceHelper.query("bd_exrate", "excval,effectdate", new QFilter[]{
                new QFilter("exratetable", "=", exRateTableId), new QFilter("sourcecurrency", "=", sourceCurrencyId),
                new QFilter("targetcurrency", "=", targetCurrencyId), new QFilter("effectdate", "<=", date)},
                "effectdate desc", 1);
        return rates.isEmpty() ? null : rates.get(0).getBigDecimal("excval");
    }
}
