/*
 * Gathers the settings for one bad-debt accrual run and shares them with the bill handlers. The
 * constructor rejects a missing accrual scheme. It then takes the date range from the opening
 * period of the receivables init data (opening run) or from the chosen accounting period. It also
 * loads the standard currency and its amount precision, the material-settlement parameter and an
 * optional batch size. Finally, it checks whether this period's accrual record predates an
 * upgrade, to set the history-data flag. The offset selectors, exchange-rate settings and
 * quotation map start empty or null, and are filled only through their setters.
 */
package kd.fi.ar.business.service.baddebtnew;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ar.vo.baddebtnew.AccrualScheme;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.SettingMapperHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.helper.UpgradeConfigHelper;
import kd.fi.arapcommon.util.DateUtils;

/**
 * @DESCRIPTION 坏账核销计提上下文类
 **/
public class BadDebtContext {
    private Long orgId;
    private Long periodId;
    private Date startDate;
    private Date endDate;
    private Long lastPeriodId;
    private AccrualScheme accrualScheme;
    private Long standardCurrencyId;
    /**
     * The amount precision of the standard currency, read from its amtprecision field.
     */
    private int precision;
    /**
     * The number of bills handled per batch. It stays 1000 unless the batchcount setting gives a
     * valid number.
     */
    private int billCount = 1000;
    /**
     * True for the opening-balance run. In that case startDate stays null and the previous-period
     * lookups in the handlers return nothing.
     */
    private boolean isPeriod = false;
    private boolean isMaterialSettle;
    private Set<String> offsetFieldSelectorForRec = new HashSet<>(32);
    private Set<String> offsetFieldSelectorForReceived = new HashSet<>(32);
    private Long exrateTableId;
    private Date exrateDate;
    private Map<String, BigDecimal> exchangeRateMap = new HashMap<>(16);
    private Map<String, String> quotationMap = new HashMap<>(16);
    /**
     * Set to true by the constructor only when material settlement is off and this period's
     * accrual record was created before the recorded upgrade time.
     */
    private boolean handleHistoryDataForPlans = false;

    public BadDebtContext(Long orgId, Long periodId, Long preperiodId, AccrualScheme accrualScheme,boolean isPeriod) {
        // Fails before any lookup, and reports the organization id in the message.
        if(accrualScheme == null){
            throw new KDBizException(ResManager.loadKDString("计提方案为空，组织id“%s”。",
                                                             "BadDebtContext_0", "fi-ar-business",
                                                             new Object[]{orgId}));
        }
        // The receivables init data for the organization provides both the opening period and the
        // standard currency.
        InitHelper init = new InitHelper(orgId, "ar_init");
        //期初会计期间
        DynamicObject startPeriod = init.getStartPeriod();
        this.orgId = orgId;
        this.periodId = periodId;
        this.accrualScheme = accrualScheme;
        //判断是否执行坏账计提的期初
        this.isPeriod = isPeriod;
        if(isPeriod){
            //期初清空 时间判断不根据会计期间
            Date startPeriodFirstDate = startPeriod.getDate("begindate");
            this.endDate=DateUtils.getLastDay(startPeriodFirstDate,1);//取前一天
        }else {
            // For a normal run the range is the chosen period's own begin and end dates, read from
            // the cached bd_period record.
            DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period");
            this.startDate = period.getDate("begindate");
            this.endDate = period.getDate("enddate");
        }
        this.lastPeriodId = preperiodId;
        this.standardCurrencyId = init.getStandardCurrency().getLong("id");
        this.precision = BusinessDataServiceHelper.loadSingleFromCache(this.standardCurrencyId, "bd_currency").getInt("amtprecision");
        // Material settlement is on only when parameter ar_003 is exactly "1"; any other value,
        // including null, leaves it off.
        this.isMaterialSettle = "1".equals(SystemParameterHelper.getARAppParameter(orgId, "ar_003"));
        //每次处理的单据数
        String batchCount = SettingMapperHelper.getValueFromCache("badDebtContext",  "batchcount");
        // The setting is used only when it is non-empty and made only of digits after trimming.
        // For example, " 500 " gives 500, while "50a" or "-5" keep the default of 1000.
        if (!ObjectUtils.isEmpty(batchCount) && batchCount.trim().matches("^[0-9]+$")) {
            this.billCount = Integer.parseInt(batchCount.trim());
        }
        // Loads the accrual record for this organization and period, which supplies the creation
        // time compared below.
        DynamicObject badDebtAccrue = BusinessDataServiceHelper.loadSingle("ar_baddebtaccrue", "createtime", new QFilter[]{new QFilter("org", "=", orgId), new QFilter("period", "=", periodId)});
        Date upgradeTime = UpgradeConfigHelper.getUpgradeTime("BIZ_V6.0.4_DataUpgrade");
        Date recordCreateDate = badDebtAccrue.getDate("createtime");
        // All three conditions must hold to set the flag. If the upgrade time or the record's
        // createtime is null, the flag stays false.
        if(!isMaterialSettle && upgradeTime !=null
                && recordCreateDate!=null && recordCreateDate.before(upgradeTime)){
            this.handleHistoryDataForPlans = true;
        }
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Long getLastPeriodId() {
        return lastPeriodId;
    }

    public void setLastPeriodId(Long lastPeriodId) {
        this.lastPeriodId = lastPeriodId;
    }

    public AccrualScheme getAccrualScheme() {
        return accrualScheme;
    }

    public void setAccrualScheme(AccrualScheme accrualScheme) {
        this.accrualScheme = accrualScheme;
    }

    public Long getStandardCurrencyId() {
        return standardCurrencyId;
    }

    public void setStandardCurrencyId(Long standardCurrencyId) {
        this.standardCurrencyId = standardCurrencyId;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public int getBillCount() {
        return billCount;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }

    public boolean isPeriod() {
        return isPeriod;
    }

    public void setPeriod(boolean period) {
        isPeriod = period;
    }

    public boolean isMaterialSettle() {
        return isMaterialSettle;
    }

    public void setMaterialSettle(boolean materialSettle) {
        isMaterialSettle = materialSettle;
    }

    public Set<String> getOffsetFieldSelectorForRec() {
        return offsetFieldSelectorForRec;
    }

    public void setOffsetFieldSelectorForRec(Set<String> offsetFieldSelectorForRec) {
        this.offsetFieldSelectorForRec = offsetFieldSelectorForRec;
    }

    public Set<String> getOffsetFieldSelectorForReceived() {
        return offsetFieldSelectorForReceived;
    }

    public void setOffsetFieldSelectorForReceived(Set<String> offsetFieldSelectorForReceived) {
        this.offsetFieldSelectorForReceived = offsetFieldSelectorForReceived;
    }

    public Long getExrateTableId() {
        return exrateTableId;
    }

    public void setExrateTableId(Long exrateTableId) {
        this.exrateTableId = exrateTableId;
    }

    public Date getExrateDate() {
        return exrateDate;
    }

    public void setExrateDate(Date exrateDate) {
        this.exrateDate = exrateDate;
    }

    public Map<String, BigDecimal> getExchangeRateMap() {
        return exchangeRateMap;
    }

    public void setExchangeRateMap(Map<String, BigDecimal> exchangeRateMap) {
        this.exchangeRateMap = exchangeRateMap;
    }

    public Map<String, String> getQuotationMap() {
        return quotationMap;
    }

    public void setQuotationMap(Map<String, String> quotationMap) {
        this.quotationMap = quotationMap;
    }

    public boolean isHandleHistoryDataForPlans() {
        return handleHistoryDataForPlans;
    }

    public void setHandleHistoryDataForPlans(boolean handleHistoryDataForPlans) {
        this.handleHistoryDataForPlans = handleHistoryDataForPlans;
    }
}
