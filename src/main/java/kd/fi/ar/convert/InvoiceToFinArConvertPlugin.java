/*
 * Fills in receivable bills produced by a conversion rule, after the framework has mapped fields
 * from source bills such as invoices. afterConvert gathers the target bills. prepareData then
 * batch-loads into instance fields the per-organization init data, the line-type parameter,
 * customers, upstream business receivable ids, split schemes and default business and line types.
 * Each bill with an organization then gets header defaults and recalculated entry amounts and
 * quantities. A second pass totals entry amounts into the header, builds the payment plan and sets
 * the header due date. When the rule's push-and-save check is true, entries are accumulated per
 * bill id in detailEntriesCache, so totals and the plan cover every entry gathered for that id.
 */
package kd.fi.ar.convert;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;
import kd.bos.ext.fi.plugin.ArApConvert.InitServiceHelper;
import kd.bos.ext.fi.plugin.ArApConvert.Plan.ArPlanSplitAndBuilder;
import kd.bos.ext.fi.util.QueryUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.convert.InitConvertHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.LineTypeHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitSchemeServiceHelper;

/**
 * 应收发票开票至财务应收
 */
public class InvoiceToFinArConvertPlugin extends AbstractConvertPlugIn {

    private static final Log logger = LogFactory.getLog(InvoiceToFinArConvertPlugin.class);

    /**
     * 业务组织初始化信息
     * key：业务组织id；value：初始化信息的动态对象
     */
    private Map<Long, DynamicObject> orgInitMap;

    /**
     * 客户集合
     * key:客户id；value:客户动态对象
     */
    private Map<Object, DynamicObject> customerMap;

    /**
     * 按发票id分组的上游业务应收单id集合
     * key：发票id；value：上游业务应收单id集合
     */
    private Map<Long, List<Long>> invoiceIdToBusIdsMap;

    /**
     * 启用了分录行类型的组织集合
     */
    private Map<Long, Object> orgIsEnableLineTypeMap;

    //按单据类型记录默认的业务类型和行类型关系
    private final Map<Long, Map<DynamicObject, DynamicObject>> billTypeToBizTypeMap = new HashMap<>(1);

    /**
     * 缓存所有匹配到的分摊方案
     */
    private DynamicObject[] needMatchSplitSchemes;

    /**
     * Shared lookup used by calculateDetailEntry to fetch a unit conversion rate when an entry has
     * a material but no coefficient.
     */
    private final QueryUtil queryUtil = new QueryUtil();
    /**
     * 缓存推单且保存时生成的应收单分录
     * key:应收单id value:应收单分录
     */
    private final Map<Long, List<DynamicObject>> detailEntriesCache = new HashMap<>(1);

    /**
     * Left empty; all lookup state is built in prepareData from the converted bills instead.
     */
    @Override
    public void initVariable(InitVariableEventArgs e) {
    }

    /**
     * prepareData must run before the per-bill steps, because setHeadValue, setDetailEntryValue
     * and the later steps only read the maps it fills.
     */
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        logger.info("InvoiceToFinArConvertPlugin.afterConvert start");
        //获取目标应收单动态对象集合
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        //拿到的是目标主扩展实体编码，起的是别名
        ExtendedDataEntity[] extendEntites = entitySet.FindByEntityKey(this.getTgtMainType().getExtendName());
        // Unwraps the extended entities to the plain bill objects that every later step edits in
        // place.
        List<DynamicObject> entities = new ArrayList<>(extendEntites.length);
        for (ExtendedDataEntity extendEntity : extendEntites) {
            entities.add(extendEntity.getDataEntity());
        }
        // One batch of loads for all bills, instead of one query per bill inside the loops below.
        this.prepareData(entities);
        for (DynamicObject finArBill : entities) {
            //获取应收单中的业务组织
            DynamicObject org = (DynamicObject) finArBill.get("org");
            //为空则跳过该单据，不做操作
            if (ObjectUtils.isEmpty(org)) {
                // Bills without an organization are left exactly as mapped, and the second loop
                // skips them too.
                continue;
            }
            InitServiceHelper.checkOrgInit(org, orgInitMap, true);
            this.setHeadValue(finArBill);
            this.setDetailEntryValue(finArBill);
        }
        // Header totals are computed in a separate pass after every bill's entries are processed.
        // With push-and-save, bills sharing one id append to the same cached entry list, so
        // summing inside the first loop would miss entries of bills processed later.
        for (DynamicObject finArBill : entities) {
            if (ObjectUtils.isEmpty(finArBill.get("org"))) {
                continue;
            }
            // 单据体先行计算后再汇总表头金额
            this.setHeadAmtValue(finArBill);
            // Runs after setHeadAmtValue, so the header amounts are final when the plan is built,
            // and the due date is then taken from the built plan.
            this.setPlanEntryValue(finArBill);
        }
        logger.info("InvoiceToFinArConvertPlugin.afterConvert end");
    }

    /**
     * Collects ids from all bills in one scan and loads each lookup in batch, so the per-bill
     * steps only read from the instance maps. An org id of 0 is skipped, but customer and bill
     * type ids are collected for every bill.
     */
    private void prepareData(List<DynamicObject> entities) {
        logger.info("InvoiceToFinArConvertPlugin.prepareData start");
        //业务组织
        Set<Long> orgIds = new HashSet<>(1);
        //客户
        Set<Long> customers = new HashSet<>(1);
        Set<Long> srcInvSet = new HashSet<>(1);
        Set<Long> srcInvEntrySet = new HashSet<>(1);
        Set<Long> billTypeIds = new HashSet<>(1);

        for (DynamicObject entity : entities) {
            //组织
            long orgId = entity.getLong("org.id");
            if (orgId != 0) {
                orgIds.add(orgId);
            }

            //客户
            customers.add(entity.getLong("asstact.id"));

            // Only invoice-sourced bills contribute source invoice and entry ids to the upstream
            // lookup, so other bills never find an entry in invoiceIdToBusIdsMap.
            if ("ar_invoice".equals(entity.getString("sourcebilltype"))) {
                srcInvSet.add(entity.getLong("sourcebillid"));
                DynamicObjectCollection entryColl = entity.getDynamicObjectCollection("entry");
                for (DynamicObject entry : entryColl) {
                    // Entry-level source ids are gathered alongside the invoice ids for the
                    // entry-level upstream lookup.
                    srcInvEntrySet.add(entry.getLong("e_srcentryid"));
                }
            }

            billTypeIds.add(entity.getLong("billtype.id"));
        }
        //查询组织下的初始化信息
        orgInitMap = InitServiceHelper.loadInitInfos(orgIds, true);
        //KEY：业务组织id；value：参数值
        //根据业务组织，获取是否启用配置的业务类型
        orgIsEnableLineTypeMap = SystemParameterHelper.batchGetAppParameter(Boolean.TRUE, new ArrayList(orgIds), "ar_025");
        //获取需要的客户字段,key为客户id，value：客户对象
        customerMap = BusinessDataServiceHelper.loadFromCache("bd_customer", "delivercustomerid,invoicecustomerid,paymentcustomerid", new QFilter[]{new QFilter("id", "in", customers)});
        //按发票id分类的上游业务应收单id集合
        invoiceIdToBusIdsMap = BOTPHelper.loadNearUpBillIds("ar_invoice", "entry", srcInvSet.toArray(new Long[0]), srcInvEntrySet.toArray(new Long[0]), "ar_busbill");
        // split schemes
        needMatchSplitSchemes = PlanSplitSchemeServiceHelper.getMatchSchemes("ar_finarbill");
        // Each bill type maps to a one-entry map whose key is its default business type and whose
        // value is that type's default line type.
        for (Long billTypeId : billTypeIds) {
            Map<DynamicObject, DynamicObject> paramMap = new HashMap<>(1);
            DynamicObject bizType = LineTypeHelper.getDefaultBizType(billTypeId);
            // When no default business type exists, the key stored is null and the line type is
            // looked up with id 0.
            long bizTypeId = (bizType == null ? 0L : bizType.getLong("id"));
            DynamicObject lineType = LineTypeHelper.getDefaultLineType(bizTypeId);
            paramMap.put(bizType, lineType);
            billTypeToBizTypeMap.put(billTypeId, paramMap);
        }
        logger.info("InvoiceToFinArConvertPlugin.prepareData end");
    }

    /**
     * 设置应收单主单据头的值
     *
     * @param finArBill 应收单
     */
    private void setHeadValue(DynamicObject finArBill) {
        logger.info("InvoiceToFinArConvertPlugin.setHeadValue start");
        DynamicObject org = (DynamicObject) finArBill.get("org");
        InitServiceHelper.setBizDate(finArBill, orgInitMap.get(org.getLong("id")), this.getRule());
        //是否规则中的参数
        boolean isSettingForExchange = BOTPHelper.ruleIsSetting(this.getRule(), false, "exchangerate");
        InitServiceHelper.setInitValue(finArBill, orgInitMap.get(org.getLong("id")), isSettingForExchange);

        // Trace: recorg keeps its mapped value when it has fisbankroll set. Otherwise it falls
        // back to org, and is then cleared to null if org also lacks fisbankroll. Example: a
        // recorg without the flag and an org with it leaves recorg equal to org.
        DynamicObject recorg = (DynamicObject) finArBill.get("recorg");
        if (ObjectUtils.isEmpty(recorg) || recorg.getBoolean("fisbankroll") == false) {
            finArBill.set("recorg", org);
            recorg = org;
        }

        if (!ObjectUtils.isEmpty(recorg) && recorg.getBoolean("fisbankroll") == false) {
            finArBill.set("recorg", null);
        }

        //源单的客户
        Long asstactId = finArBill.getLong("asstact.id");
        DynamicObject customer = customerMap.get(asstactId);
        Long invId = finArBill.getLong("sourcebillid");
        //是否只从发票生成的单据
        List<Long> busIds = invoiceIdToBusIdsMap.get(invId);
        // A bill counts as only-from-invoice when it came from ar_invoice and the upstream lookup
        // found no business receivable for its source invoice. Only then is the customer's payment
        // customer copied to the header.
        boolean isOnlyFromInv = busIds == null && "ar_invoice".equals(finArBill.getString("sourcebilltype"));
        if (customer != null && isOnlyFromInv) {
            //获取付款客户
            DynamicObject payCusId = customer.getDynamicObject("paymentcustomerid");
            //收款客户值回写入后
            finArBill.set("paymentcustomerid", payCusId);
        }

        // The bill type's default business type is written to the header only when the org's
        // ar_025 parameter is true. The one-entry map makes the loop set biztype exactly once.
        Boolean isEnableLineType = (Boolean) orgIsEnableLineTypeMap.get(org.getLong("id"));
        if (isEnableLineType) {
            long billTypeId = finArBill.getLong("billtype.id");
            Map<DynamicObject, DynamicObject> bizTypeToLineType = billTypeToBizTypeMap.get(billTypeId);
            if (bizTypeToLineType != null) {
                for (Map.Entry<DynamicObject, DynamicObject> entry : bizTypeToLineType.entrySet()) {
                    finArBill.set("biztype", entry.getKey());
                }
            }
        }
        logger.info("InvoiceToFinArConvertPlugin.setHeadValue end");
    }

    /**
     * 设置应收单的分录值
     *
     * @param finArBill 应收单
     */
    private void setDetailEntryValue(DynamicObject finArBill) {
        // Entries are recalculated first and then given default customers and line types. With
        // push-and-save, the processed entries are then appended to detailEntriesCache under the
        // bill id.
        logger.info("InvoiceToFinArConvertPlugin.setDetailEntryValue start");
        //处理分录数据
        this.calculateDetailEntry(finArBill);
        //补充其他分录字段
        this.setDetailEntryOtherValue(finArBill);

        if (isPushAndSave(finArBill)) {
            List<DynamicObject> detailEntries = detailEntriesCache.get(finArBill.getLong("id"));
            // The first bill for an id stores a new list holding its entries, and later bills with
            // the same id append theirs. The list therefore grows across bills for the life of
            // this plugin instance.
            if (detailEntries == null) {
                List<DynamicObject> finArDetailEntries = new ArrayList<>(8);
                DynamicObjectCollection finArDetailEntriesCol = finArBill.getDynamicObjectCollection("entry");
                finArDetailEntries.addAll(finArDetailEntriesCol);
                detailEntriesCache.put(finArBill.getLong("id"), finArDetailEntries);
            } else {
                DynamicObjectCollection finArDetailEntriesCol = finArBill.getDynamicObjectCollection("entry");
                detailEntries.addAll(finArDetailEntriesCol);
            }
        }

        logger.info("InvoiceToFinArConvertPlugin.setDetailEntryValue end");
    }

    /**
     * 设置应收单的分录汇总值
     *
     * @param finArBill 应收单
     */
    private void setHeadAmtValue(DynamicObject finArBill) {
        // Sums eight entry amount fields into header totals and seeds the header's open amounts
        // from them. unverifyamount takes the tax-exclusive total, while the unsettled and
        // invoiced amounts take the tax-inclusive totals. Example: entries with e_recamount 113
        // and 226 and e_amount 100 and 200 give recamount 339, unsettleamount 339, amount 300 and
        // unverifyamount 300.
        logger.info("InvoiceToFinArConvertPlugin.setHeadAmtValue start");
        //原币含税金额
        BigDecimal priceTaxTotal = BigDecimal.ZERO;
        //本币价税合计
        BigDecimal priceTaxTotalBase = BigDecimal.ZERO;
        //原币不含税金额 合计
        BigDecimal amount = BigDecimal.ZERO;
        //本币不含税金额
        BigDecimal amountBase = BigDecimal.ZERO;
        //原币税额合计
        BigDecimal tax = BigDecimal.ZERO;
        //本币税额合计
        BigDecimal taxLocAmt = BigDecimal.ZERO;
        //原币调整金额合计
        BigDecimal adjustamt = BigDecimal.ZERO;
        //本币调整金额合计
        BigDecimal adjustamtlocal = BigDecimal.ZERO;
        Collection<DynamicObject> entries;
        // With push-and-save, totals come from the cached list, which can hold entries of several
        // bills sharing this id rather than only this bill's own entry collection.
        if (isPushAndSave(finArBill)) {
            entries = detailEntriesCache.get(finArBill.getLong("id"));
        } else {
            DynamicObjectCollection finArDetailEntriesCol = finArBill.getDynamicObjectCollection("entry");
            entries = finArDetailEntriesCol;
        }
        //明细带出应收单主表金额
        for (DynamicObject detailEntry : entries) {
            priceTaxTotal = priceTaxTotal.add(detailEntry.getBigDecimal("e_recamount"));
            priceTaxTotalBase = priceTaxTotalBase.add(detailEntry.getBigDecimal("e_reclocalamt"));
            amount = amount.add(detailEntry.getBigDecimal("e_amount"));
            amountBase = amountBase.add(detailEntry.getBigDecimal("e_localamt"));
            tax = tax.add(detailEntry.getBigDecimal("e_tax"));
            taxLocAmt = taxLocAmt.add(detailEntry.getBigDecimal("e_taxlocalamt"));
            adjustamt = adjustamt.add(detailEntry.getBigDecimal("e_adjustamount"));
            adjustamtlocal = adjustamtlocal.add(detailEntry.getBigDecimal("e_adjustlocalamt"));
        }
        finArBill.set("recamount", priceTaxTotal);
        finArBill.set("reclocalamt", priceTaxTotalBase);
        finArBill.set("amount", amount);
        finArBill.set("localamt", amountBase);
        finArBill.set("tax", tax);
        finArBill.set("taxlocamt", taxLocAmt);
        //未核销金额
        finArBill.set("unverifyamount", amount);
        //未清金额
        finArBill.set("unsettleamount", priceTaxTotal);
        //未清本币金额
        finArBill.set("unsettlelocalamt", priceTaxTotalBase);
        finArBill.set("adjustamount", adjustamt);
        finArBill.set("adjustlocalamt", adjustamtlocal);
        // 已开票金额/本位币金额
        finArBill.set("invoicedamt", priceTaxTotal);
        finArBill.set("invoicedlocalamt", priceTaxTotalBase);
        logger.info("InvoiceToFinArConvertPlugin.setHeadAmtValue end");
    }

    /**
     * Matches one split scheme from those loaded in prepareData and stores it on the header. It
     * then builds plan entries either from this bill alone or together with the saved bill, and
     * finally derives the header due date from the plan.
     */
    private void setPlanEntryValue(DynamicObject finArBill) {
        logger.info("InvoiceToFinArConvertPlugin.setPlanEntryValue start");
        //匹配方案
        DynamicObject matchSplitScheme = PlanSplitSchemeServiceHelper.matchSingleScheme(finArBill, needMatchSplitSchemes);
        finArBill.set("splitscheme", matchSplitScheme);
        //应收单拆分规则和具体到期日
        //推单且保存时，结合已保存的单据计算收款计划
        if (this.isPushAndSave(finArBill)) {
            this.calculatePlanEntryByPushAndSave(finArBill, matchSplitScheme);
        } else {
            // Without push-and-save, the plan is built only from this bill's own entries.
            ArPlanSplitAndBuilder.splitAndBuild(finArBill, matchSplitScheme);
        }
        setHeadDueDate(finArBill);
        logger.info("InvoiceToFinArConvertPlugin.setPlanEntryValue end");
    }

    /**
     * Combines the saved bill with the cached entries. splitAndBuildByPushAndSave returns a map
     * from entry position to split dimension id, in which saved entries take positions 0 to n-1
     * and current entries follow. Example: with 2 saved and 3 current entries, current entry 0
     * reads key 2 and current entry 2 reads key 4. When no saved bill exists for the id, the plan
     * is built from the current bill alone.
     */
    private void calculatePlanEntryByPushAndSave(DynamicObject finArBill, DynamicObject matchSplitScheme) {
        DynamicObject[] dbFinArBills = BusinessDataServiceHelper.load("ar_finarbill", "e_splitdimensionid,planentity.id", new QFilter[]{new QFilter("id", "=", Long.valueOf(finArBill.getLong("id")))});
        if (dbFinArBills != null && dbFinArBills.length != 0) {
            DynamicObject dbFinArBill = dbFinArBills[0];
            List<DynamicObject> detailEntries = detailEntriesCache.get(finArBill.getLong("id"));
            Map<Integer, Integer> detailEntryIndexToSplitDimensionId = ArPlanSplitAndBuilder.splitAndBuildByPushAndSave(finArBill, detailEntries, matchSplitScheme);
            DynamicObjectCollection dbDetailEntries = dbFinArBill.getDynamicObjectCollection("entry");
            DynamicObjectCollection curDetailEntries = finArBill.getDynamicObjectCollection("entry");
            int dbDetailEntrySize = dbDetailEntries.size();
            for (int i = 0; i < dbDetailEntrySize; i++) {
                DynamicObject dbDetailEntry = (DynamicObject) dbDetailEntries.get(i);
                dbDetailEntry.set("e_splitdimensionid", detailEntryIndexToSplitDimensionId.get(i));
            }

            int curDetailEntrySize = curDetailEntries.size();
            for (int i = 0; i < curDetailEntrySize; i++) {
                DynamicObject curDetailEntry = (DynamicObject) curDetailEntries.get(i);
                curDetailEntry.set("e_splitdimensionid", detailEntryIndexToSplitDimensionId.get(i + dbDetailEntrySize));
            }

            DynamicObjectCollection dbPlanEntries = dbFinArBill.getDynamicObjectCollection("planentity");
            // The saved bill's own plan rows are emptied before it is written back with its new
            // split dimension ids.
            dbPlanEntries.clear();
            SaveServiceHelper.save(new DynamicObject[]{dbFinArBill});
        } else {
            ArPlanSplitAndBuilder.splitAndBuild(finArBill, matchSplitScheme);
        }
    }

    /**
     *  最晚到期日
     * @param finArBill 应收单对象
     */
    private void setHeadDueDate(DynamicObject finArBill) {
        // Takes the latest of the header's current due date and every plan entry's planduedate.
        // Null plan dates are skipped, and a null header date is replaced by the first plan date,
        // which may itself be null and is then filled by the next entry. With no plan entries, the
        // header date stays as it was.
        Date planMaxDuedate = finArBill.getDate("duedate");
        DynamicObjectCollection planEntries = finArBill.getDynamicObjectCollection("planentity");
        for (DynamicObject planEntry : planEntries) {
            Date planEntryDueDate = planEntry.getDate("planduedate");
            if (planMaxDuedate == null) {
                planMaxDuedate = planEntryDueDate;
            } else {
                if (planEntryDueDate != null) {
                    planMaxDuedate = planEntryDueDate.after(planMaxDuedate) ? planEntryDueDate : planMaxDuedate;
                }
            }
        }
        finArBill.set("duedate", planMaxDuedate);
    }

    /**
     * For each entry, sets the invoice and delivery customers from the customer master when the
     * bill came only from an invoice and the customer was loaded. It fills linetype with the bill
     * type's default only when the entry has none, so line types mapped by the rule are kept.
     */
    private void setDetailEntryOtherValue(DynamicObject finArBill) {
        long billTypeId = finArBill.getLong("billtype.id");
        Map<DynamicObject, DynamicObject> bizTypeToLineType = billTypeToBizTypeMap.get(billTypeId);
        //源单的客户
        Long asstactId = finArBill.getLong("asstact.id");
        DynamicObject customer = customerMap.get(asstactId);
        Long invId = finArBill.getLong("sourcebillid");
        List<Long> busIds = invoiceIdToBusIdsMap.get(invId);
        boolean isOnlyFromInv = busIds == null && "ar_invoice".equals(finArBill.getString("sourcebilltype"));
        DynamicObjectCollection detailEntries = finArBill.getDynamicObjectCollection("entry");
        for (DynamicObject detailEntry : detailEntries) {
            if (customer != null && isOnlyFromInv) {
                DynamicObject invCusId = customer.getDynamicObject("invoicecustomerid");
                DynamicObject delCusId = customer.getDynamicObject("delivercustomerid");
                detailEntry.set("e_invoicecustomerid", invCusId);
                detailEntry.set("e_delivercustomerid", delCusId);
            }
            if (bizTypeToLineType != null) {
                for (Map.Entry<DynamicObject, DynamicObject> bizTypeToLineTypeEntrySet : bizTypeToLineType.entrySet()) {
                    DynamicObject lineType = (DynamicObject) detailEntry.get("linetype");
                    if (ObjectUtils.isEmpty(lineType)) {
                        detailEntry.set("linetype", bizTypeToLineTypeEntrySet.getValue());
                    }
                }
            }
        }
    }

    /**
     * Normalises each entry's amounts, quantities and unit coefficient. Quotation is forced to "0"
     * when the exchange rate is zero, so the later tax conversion multiplies instead of dividing
     * by zero.
     */
    private void calculateDetailEntry(DynamicObject finArBill) {
        BigDecimal exchangerate = finArBill.getBigDecimal("exchangerate");
        // 应收单 报价方式
        String quotation = finArBill.getString("quotation");
        if (exchangerate.compareTo(BigDecimal.ZERO) == 0) {
            quotation = "0";
        }
        // 应收单 本位币 精度
        int baseprecision = finArBill.getInt("basecurrency.amtprecision");
        DynamicObjectCollection detailEntries = finArBill.getDynamicObjectCollection("entry");
        for (DynamicObject detailEntry : detailEntries) {
            // Gift branch: applies when price-tax total is on, the entry is marked present and
            // either unit price is nonzero. Only the unit coefficient, the base quantity and the
            // quantity-based fields are filled, and continue skips all amount handling, leaving
            // the mapped amounts untouched.
            boolean isPresent = detailEntry.getBoolean("e_ispresent");
            BigDecimal price = detailEntry.getBigDecimal("e_unitprice");
            BigDecimal priceTax = detailEntry.getBigDecimal("e_taxunitprice");
            boolean ispricetotal = finArBill.getBoolean("ispricetotal");
            //价税合计，赠品，并且有单价，则只同步数量相关字段
            if (ispricetotal && isPresent
                    && (BigDecimal.ZERO.compareTo(price) != 0 || BigDecimal.ZERO.compareTo(priceTax) != 0)) {
                BigDecimal quantity = detailEntry.getBigDecimal("e_quantity");
                if (quantity == null) {
                    quantity = BigDecimal.ZERO;
                }
                // Coefficient order: a nonzero existing value is kept. Otherwise, with a material,
                // the rate from the measure unit (defaulting to the base unit) to the base unit is
                // queried, taking the base unit from the material when the entry lacks one.
                // Without a material, the rate is 1. It is written back only when it was empty.
                BigDecimal covertRate = detailEntry.getBigDecimal("e_unitcoefficient");
                boolean covertRateIsEmpty = (covertRate == null || covertRate.compareTo(BigDecimal.ZERO) == 0);
                DynamicObject material = detailEntry.getDynamicObject("e_material");
                DynamicObject measureUnit = detailEntry.getDynamicObject("e_measureunit");
                DynamicObject baseUnit = detailEntry.getDynamicObject("e_baseunit");
                if (!ObjectUtils.isEmpty(material)) {
                    if (ObjectUtils.isEmpty(baseUnit)) {
                        baseUnit = material.getDynamicObject("baseunit");
                        detailEntry.set("e_baseunit", baseUnit);
                    }
                    if (measureUnit == null) {
                        //销售单位默认为基本单位
                        measureUnit = baseUnit;
                    }
                    if (covertRateIsEmpty) {
                        covertRate = queryUtil.getConvertRate(material.getLong("id"), measureUnit.getLong("id"), baseUnit.getLong("id"));
                    }
                } else {
                    if (covertRateIsEmpty) {
                        covertRate = BigDecimal.ONE;
                    }
                }
                if (covertRateIsEmpty) {
                    detailEntry.set("e_unitcoefficient", covertRate);
                }
                BigDecimal e_baseunitqty = detailEntry.getBigDecimal("e_baseunitqty");
                // Base quantity is derived from quantity, coefficient and base unit only when it
                // is missing or zero, so a mapped base quantity is kept.
                if (e_baseunitqty == null || e_baseunitqty.compareTo(BigDecimal.ZERO) == 0) {
                    detailEntry.set("e_baseunitqty", InitConvertHelper.getBaseunitqty(quantity, covertRate, baseUnit));
                }
                // Open and invoiced quantities start at the full quantity, and uninvoiced quantity
                // is zero, so the whole quantity counts as invoiced.
                detailEntry.set("e_unverifyqty", quantity);
                detailEntry.set("e_unconfirmqty", quantity);
                detailEntry.set("e_invoicedqty", quantity);
                detailEntry.set("e_uninvoicedqty", BigDecimal.ZERO);
                continue;
            }
            // 价税合计
            BigDecimal e_recAmount = detailEntry.getBigDecimal("e_recamount");
            // 本位币价税合计
            BigDecimal e_reclocalamt = detailEntry.getBigDecimal("e_reclocalamt");
            // 不含税金额
            BigDecimal e_amount = detailEntry.getBigDecimal("e_amount");
            // 税额
            BigDecimal e_tax = detailEntry.getBigDecimal("e_tax");
            //原币调整金额合计
            BigDecimal e_adjustamount = detailEntry.getBigDecimal("e_adjustamount");
            //本币调整金额合计
            BigDecimal e_adjustlocalamt = detailEntry.getBigDecimal("e_adjustlocalamt");
            // 单价或含税单价为0时标记为赠品
            if (detailEntry.getBigDecimal("e_unitprice").compareTo(BigDecimal.ZERO) == 0
                    || detailEntry.getBigDecimal("e_taxunitprice").compareTo(BigDecimal.ZERO) == 0) {
                // An entry reaching this point is flagged as a gift when either unit price is
                // zero; this method only ever sets the flag and never clears it.
                detailEntry.set("e_ispresent", Boolean.TRUE);
            }
            // Open, unlocked, unconfirmed and invoiced amounts all start from the entry's own
            // amounts. Unverified and unconfirmed take the tax-exclusive e_amount, the other
            // original-currency fields take e_recamount, and the local fields take e_reclocalamt.
            detailEntry.set("e_reclocalamt", e_reclocalamt);
            detailEntry.set("e_unverifyamt", e_amount);
            detailEntry.set("e_unlockamt", e_recAmount);
            detailEntry.set("e_unsettleamt", e_recAmount);
            detailEntry.set("e_unsettlelocalamt", e_reclocalamt);
            detailEntry.set("e_unconfirmamt", e_amount);
            detailEntry.set("e_invoicedamt", e_recAmount);
            // 回写分录已开票本位币金额
            detailEntry.set("e_invoicedlocalamt", e_reclocalamt);

            detailEntry.set("e_adjustamount", e_adjustamount);
            detailEntry.set("e_adjustlocalamt", e_adjustlocalamt);

            BigDecimal quantity = detailEntry.getBigDecimal("e_quantity");
            if (quantity == null) {
                quantity = BigDecimal.ZERO;
            }

            //按报价方式由原币税额折算本位币税额
            BigDecimal e_taxlocal;
            // Local tax: quotation "1" divides by the rate and any other quotation multiplies,
            // rounding half-up to the base currency's amount precision. Example at precision 2
            // with tax 13.00 and rate 7: dividing gives 13/7 ≈ 1.857 → 1.86, and multiplying gives
            // 91.00.
            if ("1".equals(quotation)) {
                e_taxlocal = e_tax.divide(exchangerate, baseprecision, RoundingMode.HALF_UP);
            } else {
                e_taxlocal = e_tax.multiply(exchangerate).setScale(baseprecision, RoundingMode.HALF_UP);
            }
            detailEntry.set("e_taxlocalamt", e_taxlocal);
            detailEntry.set("e_invoicedqty", quantity);
            detailEntry.set("e_uninvoicedqty", BigDecimal.ZERO);

            // Same coefficient and base quantity derivation as in the gift branch above.
            BigDecimal covertRate = detailEntry.getBigDecimal("e_unitcoefficient");
            boolean covertRateIsEmpty = (covertRate == null || covertRate.compareTo(BigDecimal.ZERO) == 0);
            DynamicObject material = detailEntry.getDynamicObject("e_material");
            DynamicObject measureUnit = detailEntry.getDynamicObject("e_measureunit");
            DynamicObject baseUnit = detailEntry.getDynamicObject("e_baseunit");
            if (!ObjectUtils.isEmpty(material)) {
                if (ObjectUtils.isEmpty(baseUnit)) {
                    baseUnit = material.getDynamicObject("baseunit");
                    detailEntry.set("e_baseunit", baseUnit);
                }
                if (measureUnit == null) {
                    //销售单位默认为基本单位
                    measureUnit = baseUnit;
                }
                if (covertRateIsEmpty) {
                    covertRate = queryUtil.getConvertRate(material.getLong("id"), measureUnit.getLong("id"), baseUnit.getLong("id"));
                }
            } else {
                if (covertRateIsEmpty) {
                    covertRate = BigDecimal.ONE;
                }
            }
            if (covertRateIsEmpty) {
                detailEntry.set("e_unitcoefficient", covertRate);
            }
            BigDecimal e_baseunitqty = detailEntry.getBigDecimal("e_baseunitqty");
            if (e_baseunitqty == null || e_baseunitqty.compareTo(BigDecimal.ZERO) == 0) {
                detailEntry.set("e_baseunitqty", InitConvertHelper.getBaseunitqty(quantity, covertRate, baseUnit));
            }
            detailEntry.set("e_unverifyqty", quantity);
            detailEntry.set("e_unconfirmqty", quantity);
        }
    }

    /**
     * Delegates to BOTPHelper with the current rule and bill. The result selects the cached-entry
     * path in setDetailEntryValue, setHeadAmtValue and setPlanEntryValue.
     */
    private boolean isPushAndSave(DynamicObject finArBill) {
        return BOTPHelper.isPushAndSave(getRule(), finArBill); //自动保存
    }
}
