/*
 * Builds new receivable bills of type ar_finarbill from a transfer form by pushing the source
 * bills through a BOTP rule and then overwriting the head, detail and plan rows with the amounts
 * entered on the form. The two script entry points either merge every source bill into one target
 * bill or build one target bill per source bill id. Both call initTransferArgs first, which reads
 * the org's plan-settle parameter and, when it is on, replaces ruleId and caches source detail
 * rows and each source bill's settle version in fields that persist on the instance. Under plan
 * settle, detail rows are built from the cached source rows and plan rows come from the form,
 * after which split ids are renumbered and plan local amounts rebalanced; otherwise BOTP rows are
 * reused and a splitter builds the plan. dispose separately moves transferred amounts from
 * unlocked to locked on the source rows.
 */
package kd.fi.ar.mservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ar.consts.ArFinBillModel;
import kd.fi.ar.enums.DiscountModeEnum;
import kd.fi.ar.helper.FinArBillHelper;
import kd.fi.ar.writeback.PlanEntryDisposer;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.ArApTransferHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.helper.UnitConvertHelper;
import kd.fi.arapcommon.service.plan.split.PlanSplitAndBuilder;
import kd.fi.arapcommon.service.settle.SettleVersionServiceHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 应收转应收（转入）服务类，供脚本调用
 */
@KSObject
public class RecTransferService {
    
    /**
     * 规则id
     */
    private String ruleId = "930297555022016512";
    
    /**
     * 是否是计划内核销
     */
    private boolean isPlanSettle;
    
    /**
     * 单据明细id与对象 Map
     */
    private Map<Long, DynamicObject> finArEntryMap = new HashMap<>(32);
    
    /**
     * 计划内核销参数，对应需要核销单据的结算版本
     */
    private final Map<Long, Boolean> srcBillIdToSettleVersion = new HashMap<>(8);
    
    /**
     * 根据转入的单据信息进行聚合转入操作
     *
     * @param transferInfo 界面用户录入单据
     * @return 聚合后的单据
     */
    @KSMethod
    public DynamicObject transferSummly(DynamicObject transferInfo) {
        //初始化数据
        initTransferArgs(transferInfo);
        //获取表单的明细 Collection
        DynamicObjectCollection transferDetailEntry = transferInfo.getDynamicObjectCollection("entryentity");
        //获取表单的计划明细 Collection
        DynamicObjectCollection transferPlanEntry = transferInfo.getDynamicObjectCollection("planentity");
        //转换单据数据
        DynamicObject finArBill = transfer(transferInfo, transferDetailEntry, transferPlanEntry, Boolean.TRUE);
        // 计划内核销，重新赋值核销计划分期ID，以及重新计算本位币结算金额
        if (isPlanSettle) {
            // Renumbering must run before reSetPlanEntryLocalAmt, because that method groups
            // detail and plan rows by the renumbered e_splitdimensionid and p_splitdimensionid.
            reSetSplitDimensionId(finArBill);
            reSetPlanEntryLocalAmt(finArBill);
        }
        return finArBill;
    }
    
    /**
     * 根据转入的单据信息进行分散转入操作
     *
     * @param transferInfo 界面用户录入单据
     * @return 拆分后的单据集合
     */
    @KSMethod
    public List<DynamicObject> transferDispersedly(DynamicObject transferInfo) {
        //初始化数据
        initTransferArgs(transferInfo);
        //获取表单的明细 Collection
        DynamicObjectCollection entry = transferInfo.getDynamicObjectCollection("entryentity");
        //获取表单的计划明细 Collection
        DynamicObjectCollection planEntry = transferInfo.getDynamicObjectCollection("planentity");
        
        //将明细按照源单据ID进行分组
        Map<Long, List<DynamicObject>> groupByDetailEntry =
                entry.stream().collect(Collectors.groupingBy(row -> row.getLong("e_srcfinbillid")));
        //将计划明细按照源单据ID进行分组
        Map<Long, List<DynamicObject>> groupByPlanEntry =
            planEntry.stream().collect(Collectors.groupingBy(row -> row.getLong("p_billid")));
        //根据源单据ID生成对应的新的应收单
        List<DynamicObject> finBills = new ArrayList<>(64);
        // One target bill is built for each distinct e_srcfinbillid among the detail rows, so a
        // source bill that has plan rows but no detail rows yields no bill. The groups come from a
        // HashMap, so the returned list need not follow form order.
        for (Map.Entry<Long, List<DynamicObject>> entrySet : groupByDetailEntry.entrySet()) {
            Long srcBillId = entrySet.getKey();
            // groupByPlanEntry.get returns null for a source bill with no plan rows; transfer only
            // reads that list on the plan-settle path.
            DynamicObject finArBill = transfer(transferInfo,
                entrySet.getValue(), groupByPlanEntry.get(srcBillId), Boolean.FALSE);
            // 计划内核销，重新赋值核销计划分期ID，以及重新计算本位币结算金额
            if (isPlanSettle) {
                reSetSplitDimensionId(finArBill);
                reSetPlanEntryLocalAmt(finArBill);
            }
            finBills.add(finArBill);
        }
        return finBills;
    }
    
    /**
     * Pushes the selected source bill ids through BOTP with ruleId and keeps only the first bill
     * produced. It copies head fields, rebuilds the detail entry from the form rows and recomputes
     * totals. It then builds the plan entry, from the form's plan rows under plan settle or by the
     * splitter otherwise, and finally raises the head due date and caps the source info. In merged
     * mode all source ids are pushed together so that one bill covers them.
     */
    private DynamicObject transfer(DynamicObject transferInfo,
                                   List<DynamicObject> transferDetailEntry,
                                   List<DynamicObject> transferPlanEntry,
                                   Boolean isSummly) {
        DynamicObject finBill = null;
        Set<Long> srcIds = new HashSet<>();
        //根据是否聚合取出对应的源单据ID
        if (Boolean.TRUE.equals(isSummly)) {
            // Merged mode reads the ids from the full form entry. transferSummly passes that same
            // collection as transferDetailEntry.
            DynamicObjectCollection transferEntry = transferInfo.getDynamicObjectCollection("entryentity");
            for (DynamicObject transferRow : transferEntry) {
                long srcbillId = transferRow.getLong("e_srcfinbillid");
                srcIds.add(srcbillId);
            }
        } else {
            if (isPlanSettle) {
                // In per-bill plan-settle mode the source id comes from the first plan row, so the
                // group needs at least one plan row; otherwise it comes from the first detail row.
                srcIds.add(transferPlanEntry.get(0).getLong("p_billid"));
            } else {
                srcIds.add(transferDetailEntry.get(0).getLong("e_srcfinbillid"));
            }
        }
        //使用BOTP转冲规则自动生成目标单据
        List<DynamicObject> tarBills =
                BOTPHelper.push("ar_finarbill", "ar_finarbill", ruleId, new ArrayList<>(srcIds));
        // The map's "head", "entry" and "planentity" sets drive which extra fields are copied in
        // createFinBill, addDetailNewEntryRow and addPlanNewEntryRow.
        Map<String, Set<String>> extendFieldMap = 
            ArApTransferHelper.getTransferExtendFields("ar_transferofcredit");
        finBill = tarBills.get(0);
        //将转入表单上的信息赋值给目标单据
        createFinBill(finBill, transferInfo, extendFieldMap);
        // The entry is rebuilt in a fresh collection, so only rows that received form amounts stay
        // on the bill. BOTP rows with no matching form row are dropped when the entry is replaced.
        DynamicObjectCollection detailCollection = new DynamicObjectCollection();
        //将转入表单上的金额赋值给目标单据
        for (DynamicObject transferDetailRow : transferDetailEntry) {
            addDetailNewEntryRow(finBill, transferDetailRow, detailCollection, extendFieldMap);
        }
        // calculate reads this replaced entry, so the replacement must come first.
        finBill.set("entry", detailCollection);
        //计算单据金额
        calculate(finBill);
        if (isPlanSettle) {
            // addPlanNewEntryRow scans the BOTP-generated planentity for matches, so the
            // replacement collection is only set after every form plan row has been processed.
            DynamicObjectCollection planCollection = new DynamicObjectCollection();
            for (DynamicObject transferPlan : transferPlanEntry) {
                addPlanNewEntryRow(finBill, transferPlan, planCollection, extendFieldMap);
            }
            finBill.set("planentity", planCollection);
        } else {
            //添加收款计划
            addPlanEntry(finBill);
        }
        
        //设置单据头到期日
        setHeadDueDate(finBill);
        //来源信息字段分别最大为255
        cutSourceInfoLength(finBill);
        return finBill;
    }
    
    /**
     * 设置单据头到期日为计划最大日期
     *
     * @param finArBill 目标单据
     */
    private void setHeadDueDate(DynamicObject finArBill) {
        // Starts from the head due date copied from the form and raises it to the latest non-null
        // planduedate; it is never lowered. Example: head date March 10 with plan dates March 1
        // and March 20 gives March 20. If the head date is null, the first plan date is taken.
        Date planMaxDuedate = finArBill.getDate("duedate");
        DynamicObjectCollection planEntries = finArBill.getDynamicObjectCollection("planentity");
        for (DynamicObject planEntry : planEntries) {
            //计划到期日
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
     * 计算明细本位币金额及单据头汇总金额
     *
     * @param finBill 目标单据
     */
    private void calculate(DynamicObject finBill) {
        //设置客户冗余相关字段客户
        FinArBillHelper.setCustomersToBill(finBill);
        // exchangerate was written from the form's head_exchangerate in createFinBill.
        BigDecimal exchangeRate = finBill.getBigDecimal("exchangerate");
        //获取汇率类型
        String quotation = finBill.getString("quotation");
        //如果汇率为0，则转换
        if (exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
            // A zero rate forces the multiply branch, so the division below never divides by zero
            // and every non-zero amount gets a local value of zero.
            quotation = "0";
        }
        //币别精度
        DynamicObject basecurrency = finBill.getDynamicObject("basecurrency");
        // The base currency's amtprecision sets the scale of each local amount, rounded half up.
        // Example with precision 2 and rate 7.1 on amount 100: quotation "0" multiplies to 710.00,
        // and any other quotation divides to 14.08.
        int localprecision = basecurrency.getInt("amtprecision");
        BigDecimal sumRecAmount = BigDecimal.ZERO;
        BigDecimal sumTax = BigDecimal.ZERO;
        BigDecimal sumUninvoicedamt = BigDecimal.ZERO;
        DynamicObjectCollection entry = finBill.getDynamicObjectCollection("entry");
        //计算明细
        for (DynamicObject row : entry) {
            BigDecimal rowRecAmount = row.getBigDecimal("e_recamount");
            sumRecAmount = sumRecAmount.add(rowRecAmount);
            sumTax = sumTax.add(row.getBigDecimal("e_tax"));
            sumUninvoicedamt = sumUninvoicedamt.add(row.getBigDecimal("e_uninvoicedamt"));
            //计算本位币金额
            for (int i = 0; i < ArFinBillModel.getAllEntryAmt().length; i++) {
                // The amount and local field arrays from ArFinBillModel are paired by index. A
                // zero amount is skipped, so its local field keeps whatever value it already held.
                BigDecimal amount = row.getBigDecimal(ArFinBillModel.getAllEntryAmt()[i]);
                //若金额不为0
                if (amount.compareTo(BigDecimal.ZERO) != 0) {
                    //相乘
                    if ("0".equals(quotation)) {
                        row.set(ArFinBillModel.getAllEntryLocalAmt()[i],
                                amount.multiply(exchangeRate).setScale(localprecision, RoundingMode.HALF_UP));
                    } else {
                        //相除
                        row.set(ArFinBillModel.getAllEntryLocalAmt()[i],
                                amount.divide(exchangeRate, localprecision, RoundingMode.HALF_UP));
                    }
                }
            }

            //本位币结算税额
            BigDecimal e_taxlocalamt = row.getBigDecimal("e_reclocalamt").subtract(row.getBigDecimal("e_localamt"));
            // Local tax is taken as the difference of the two local amounts, so local net plus
            // local tax equals the local total exactly. Example: 710.00 minus 628.32 gives 81.68.
            row.set("e_taxlocalamt", e_taxlocalamt);
        }
        // Head totals are plain sums over the rebuilt rows.
        finBill.set("uninvoicedamt", sumUninvoicedamt);
        //结算
        finBill.set("recamount", sumRecAmount);
        // Net head amount is the total with tax minus tax, for example 113 minus 13 gives 100.
        // Nothing is verified yet, so the whole total is left unsettled.
        finBill.set("amount", sumRecAmount.subtract(sumTax));
        finBill.set("tax", sumTax);
        finBill.set("unverifyamount", BigDecimal.ZERO);
        finBill.set("unsettleamount", sumRecAmount);
        //计算本位币
        Map<String, String> map = new HashMap<>(4);
        //明细本位币字段与单据头本位币字段的对应关系
        for (int i = 0; i < ArFinBillModel.getAllHeadAmt().length; i++) {
            // Keys come from getHeadFormEntryLocAmt and values from getAllHeadLocalAmt, but the
            // loop bound is the length of getAllHeadAmt, so the three arrays are read as parallel.
            // Duplicate keys collapse into one map entry.
            map.put(ArFinBillModel.getHeadFormEntryLocAmt()[i], ArFinBillModel.getAllHeadLocalAmt()[i]);
        }
        Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator();
        int count = entry.size();
        //取出数据汇总数据
        while (iterator.hasNext()) {
            Map.Entry<String, String> mapping = iterator.next();
            BigDecimal amount = BigDecimal.ZERO;
            for (int i = 0; i < count; i++) {
                //相加
                amount = amount.add(entry.get(i).getBigDecimal(mapping.getKey()));
            }
            // Each head local field receives the sum of its detail local field over all rows.
            finBill.set(mapping.getValue(), amount);
        }
    }
    
    /**
     * 转冲来源单据信息最大为255
     *
     * @param finBill 目标单据
     */
    private void cutSourceInfoLength(DynamicObject finBill) {
        // A value longer than 255 characters is cut to 252 characters plus "...", giving exactly
        // 255. This runs after the detail rows have appended their source ids and numbers.
        String sourcebillid = finBill.getString("sourcebillid");
        if (sourcebillid.length() > 255) {
            sourcebillid = sourcebillid.substring(0, 252) + "...";
            finBill.set("sourcebillid", sourcebillid);
        }
        String sourcebillno = finBill.getString("sourcebillno");
        if (sourcebillno.length() > 255) {
            sourcebillno = sourcebillno.substring(0, 252) + "...";
            finBill.set("sourcebillno", sourcebillno);
        }
    }
    
    /**
     * Copies the form's head fields onto the target bill and stamps transfer flags and audit
     * fields; amounts are not touched here.
     */
    private void createFinBill(DynamicObject newFinBill, DynamicObject otherconinfo,
                               Map<String, Set<String>> extendFieldMap) {
        newFinBill.set("billtype", otherconinfo.getDynamicObject("billtype"));
        newFinBill.set("asstacttype", otherconinfo.getString("asstacttype"));
        newFinBill.set("asstact", otherconinfo.getDynamicObject("asstact"));
        newFinBill.set("bizdate", otherconinfo.getDate("bizdate"));
        newFinBill.set("duedate", otherconinfo.getDate("duedate"));
        newFinBill.set("remark", otherconinfo.getString("remark"));
        // paycond and settlementtype are only overwritten when the form has a value, so otherwise
        // the BOTP-mapped values remain.
        if (!ObjectUtils.isEmpty(otherconinfo.get("paycond"))) {
            newFinBill.set("paycond", otherconinfo.get("paycond"));
        }
        if (!ObjectUtils.isEmpty(otherconinfo.get("settlementtype"))) {
            newFinBill.set("settlementtype", otherconinfo.get("settlementtype"));
        }
        newFinBill.set("exratetable", otherconinfo.get("exratetable"));
        newFinBill.set("exratedate", otherconinfo.get("exratedate"));
        newFinBill.set("quotation", otherconinfo.getString("quotation"));
        // The rate is written from the string value of head_exchangerate, and calculate reads it
        // back as a BigDecimal.
        newFinBill.set("exchangerate", otherconinfo.getString("head_exchangerate"));
        otherconinfo.getDynamicObject("org");
        // The bill is marked as a transfer and not a periodic bill.
        newFinBill.set("isperiod", Boolean.FALSE);
        newFinBill.set("istransfer", Boolean.TRUE);
        // Creator and modifier are both the current request user, and both times are now.
        newFinBill.set("creator", RequestContext.get().getCurrUserId());
        newFinBill.set("createtime", new Date());
        newFinBill.set("modifier", RequestContext.get().getCurrUserId());
        newFinBill.set("modifytime", new Date());
        // Account ageing is calculated from the form's business date.
        newFinBill.set("acctagecalcdate", otherconinfo.getDate("bizdate"));
        
        // The same 255-character cap is applied here to the BOTP values before the detail rows
        // append more ids.
        String sourcebillid = newFinBill.getString("sourcebillid");
        if (sourcebillid.length() > 255) {
            sourcebillid = sourcebillid.substring(0, 252) + "...";
            newFinBill.set("sourcebillid", sourcebillid);
        }
        String sourcebillno = newFinBill.getString("sourcebillno");
        if (sourcebillno.length() > 255) {
            sourcebillno = sourcebillno.substring(0, 252) + "...";
            newFinBill.set("sourcebillno", sourcebillno);
        }
        //业务字段扩展
        for (String headExtendField : extendFieldMap.get("head")) {
            Object headExtendFieldValue = otherconinfo.get(headExtendField);
            if (headExtendFieldValue != null) {
                newFinBill.set(headExtendField, headExtendFieldValue);
            }
        }
    }
    
    /**
     * Turns one form detail row into a target row and adds it to the collection that later
     * replaces the entry. Without plan settle, it reuses the BOTP row whose first link row's
     * entry_lk_sid equals the form's e_srcentryid; with no match the form row is ignored. Under
     * plan settle, it creates a row and fills it from the cached source detail. Either way it then
     * writes the form's quantities and amounts, derives unit conversion and prices, and resets the
     * verification fields.
     */
    private void addDetailNewEntryRow(DynamicObject newFinBill, DynamicObject transferEntryRow,
                                      DynamicObjectCollection dynamicObjectCollection, Map<String, Set<String>> extendFieldMap) {
        DynamicObject transferBillNewEntryRow = null;
        DynamicObjectCollection newFinBillEntry = newFinBill.getDynamicObjectCollection("entry");
        if (!isPlanSettle) {
            // 非计划内，按关联的来源分录匹配
            for (DynamicObject transferDetailRow : newFinBillEntry) {
                DynamicObjectCollection entryLk = transferDetailRow.getDynamicObjectCollection("entry_lk");
                if (!entryLk.isEmpty()) {
                    long sBillEntryId = entryLk.get(0).getLong("entry_lk_sid");
                    if (sBillEntryId == transferEntryRow.getLong("e_srcentryid")) {
                        transferBillNewEntryRow = transferDetailRow;
                        break;
                    }
                }
            }
        } else {
            // 计划内核销，根据转入关联信息，带出来源明细字段
            transferBillNewEntryRow = newFinBillEntry.addNew();
            Long srcEntryId = transferEntryRow.getLong("e_srcentryid");
            // 获取来源实体
            DynamicObject srcDetail = finArEntryMap.get(srcEntryId);
            if (srcDetail == null) {
                return;
            }
            Set<String> carryFieldByPlan = getCarryFieldByPlan();
            for (String fieldName : carryFieldByPlan) {
                transferBillNewEntryRow.set(fieldName, srcDetail.get(fieldName));
            }
            // Base quantity is the source quantity times the source coefficient, for example 5
            // times 12 gives 60.
            transferBillNewEntryRow.set("e_baseunitqty",
                srcDetail.getBigDecimal("e_quantity").multiply(srcDetail.getBigDecimal("e_unitcoefficient")));
            // 增加来源单据关联信息
            transferBillNewEntryRow.set("e_srcid", transferEntryRow.getLong("e_srcfinbillid"));
            transferBillNewEntryRow.set("e_srcentryid", srcEntryId);
            // The form's split id is kept here so that reSetSplitDimensionId can map it to the
            // renumbered plan ids.
            transferBillNewEntryRow.set("e_splitdimensionid", transferEntryRow.getInt("e_splitdimensionid"));
        }
        // Without plan settle, a form row with no linked BOTP row is skipped.
        if (transferBillNewEntryRow == null) {
            return;
        }
        //原转入数量
        BigDecimal quantity = transferEntryRow.getBigDecimal("e_quantity");
        //原转入结算原币
        BigDecimal transferAmount = transferEntryRow.getBigDecimal("e_transrecamount");
        //转入来源单据ID
        String srcId = newFinBill.getString("sourcebillid");
        String rowSrcId = transferEntryRow.getString("e_srcfinbillid");
        //转入来源编码
        String srcNo = newFinBill.getString("sourcebillno");
        String rowsrcNo = transferEntryRow.getString("e_billno");
        // Example: existing "101,102" with row id 102 stays unchanged, while row id 103 gives
        // "101,102,103". Matching is on whole comma-separated tokens.
        if (StringUtils.isEmpty(srcId)) {
            srcId = rowSrcId;
        } else {
            // Each source id and number is appended comma-separated only when it is not already
            // one of the listed values.
            if (!Arrays.asList(srcId.split(",")).contains(rowSrcId)) {
                srcId = srcId + "," + rowSrcId;
            }
        }
        if (StringUtils.isEmpty(srcNo)) {
            srcNo = rowsrcNo;
        } else {
            if (!Arrays.asList(srcNo.split(",")).contains(rowsrcNo)) {
                srcNo = srcNo + "," + rowsrcNo;
            }
        }
        // 设置 head 的来源单据信息
        ArApHelper.setFieldValue(newFinBill, "sourcebillid", srcId);
        ArApHelper.setFieldValue(newFinBill, "sourcebillno", srcNo);
        
        ArApHelper.setFieldValue(transferBillNewEntryRow, "e_srcid", rowSrcId);
        //来源单据
        ArApHelper.setFieldValue(transferBillNewEntryRow, "e_srcentryid", transferEntryRow.getLong("e_srcentryid"));
        ArApHelper.setFieldValue(transferBillNewEntryRow, "e_quantity", quantity);
        ArApHelper.setFieldValue(transferBillNewEntryRow, "e_uninvoicedqty", quantity);
        ArApHelper.setFieldValue(transferBillNewEntryRow, "e_unconfirmqty", quantity);
        // A null quantity is written as-is to the three quantity fields above, then treated as
        // zero for the base quantity and the price step.
        if (quantity == null) {
            quantity = BigDecimal.ZERO;
        }
        // 取出转冲单据的税率
        DynamicObject taxrate = transferEntryRow.getDynamicObject("taxrateid");
        // The tax rate is reloaded from cache by primary key and type name with only the taxrate
        // field, and e_taxrate takes that value.
        if (!ObjectUtils.isEmpty(taxrate)) {
            taxrate = BusinessDataServiceHelper.loadSingleFromCache(taxrate.getPkValue(),
                    taxrate.getDynamicObjectType().getName(), "taxrate");
            // 设置税率值 e_taxrate
            ArApHelper.setFieldValue(transferBillNewEntryRow, "e_taxrate", taxrate.get("taxrate"));
            transferBillNewEntryRow.set("taxrateid", taxrate);
        }
        // The starting coefficient is whatever the row already holds, from BOTP or carried from
        // the source. A null or zero coefficient is derived below.
        BigDecimal covertRate = transferBillNewEntryRow.getBigDecimal("e_unitcoefficient");
        
        DynamicObject material = transferBillNewEntryRow.getDynamicObject("e_material");
        DynamicObject measureUnit = transferBillNewEntryRow.getDynamicObject("e_measureunit");
        DynamicObject baseUnit = null;
        // With a material, the base unit comes from the material and the measure unit defaults to
        // it. A missing coefficient is looked up from material, measure unit and base unit,
        // falling back to 1. Without a material, the fallback is 1.
        if (!ObjectUtils.isEmpty(material)) {
            baseUnit = material.getDynamicObject("baseunit");
            transferBillNewEntryRow.set("e_baseunit", baseUnit);
            if (measureUnit == null) {
                measureUnit = baseUnit;
            }
            if (covertRate == null || covertRate.compareTo(BigDecimal.ZERO) == 0) {
                covertRate = UnitConvertHelper.getUnitRateConv(material.getLong("id"),
                        measureUnit.getLong("id"), baseUnit.getLong("id"));
                covertRate =  covertRate == null ? BigDecimal.ONE : covertRate;
            }
        } else {
            if (covertRate == null || covertRate.compareTo(BigDecimal.ZERO) == 0) {
                covertRate = BigDecimal.ONE;
            }
        }
        
        // The coefficient is written only when the row's field is empty, so an existing value is
        // kept.
        if (EmptyUtils.isEmpty(transferBillNewEntryRow.getBigDecimal("e_unitcoefficient"))) {
            ArApHelper.setFieldValue(transferBillNewEntryRow,"e_unitcoefficient", covertRate);
        }
        // Base quantity and unconfirmed base quantity come from the quantity and coefficient; the
        // base unit is passed along with them.
        ArApHelper.setFieldValue(transferBillNewEntryRow, "e_baseunitqty",
                UnitConvertHelper.getBaseunitqty(quantity, covertRate, baseUnit));
        ArApHelper.setFieldValue(transferBillNewEntryRow, "e_unconfirmbaseqty",
                UnitConvertHelper.getBaseunitqty(quantity, covertRate, baseUnit));
        // e_amount takes the net transfer amount, e_recamount the amount with tax and e_tax the
        // transfer tax. Discounts are cleared.
        BigDecimal transamount = transferEntryRow.getBigDecimal("e_transamount");
        ArApHelper.setFieldValue(transferBillNewEntryRow, "e_amount", transamount);
        ArApHelper.setFieldValue(transferBillNewEntryRow, "e_recamount", transferAmount);
        ArApHelper.setFieldValue(transferBillNewEntryRow, "e_tax", transferEntryRow.get("e_transtax"));
        ArApHelper.setFieldValue(transferBillNewEntryRow, "e_discountmode", DiscountModeEnum.NULL.getValue());
        ArApHelper.setFieldValue(transferBillNewEntryRow, "e_discountrate", BigDecimal.ZERO);
        
        //保留10位精度，算单价
        if (quantity.compareTo(BigDecimal.ZERO) != 0) {
            BigDecimal unitprice = transamount.divide(quantity, 10, RoundingMode.HALF_UP);
            BigDecimal taxUnitPrice = transferAmount.divide(quantity, 10, RoundingMode.HALF_UP);
            //原币字段
            ArApHelper.setFieldValue(transferBillNewEntryRow, "e_unitprice", unitprice);
            ArApHelper.setFieldValue(transferBillNewEntryRow, "e_taxunitprice", taxUnitPrice);
            ArApHelper.setFieldValue(transferBillNewEntryRow, "e_actunitprice", unitprice);
            ArApHelper.setFieldValue(transferBillNewEntryRow, "e_acttaxunitprice", taxUnitPrice);
        }
        //核销数量
        ArApHelper.setFieldValue(transferBillNewEntryRow, "e_verifiedqty", BigDecimal.ZERO);
        //可核销数量
        ArApHelper.setFieldValue(transferBillNewEntryRow, "e_unverifyqty", BigDecimal.ZERO);
        //已核销金额
        ArApHelper.setFieldValue(transferBillNewEntryRow, "e_verifiedamt", BigDecimal.ZERO);
        //可核销金额
        ArApHelper.setFieldValue(transferBillNewEntryRow, "e_unverifyamt", BigDecimal.ZERO);
        //未锁定金额
        ArApHelper.setFieldValue(transferBillNewEntryRow, "e_unlockamt", transferAmount);
        //未结算金额
        ArApHelper.setFieldValue(transferBillNewEntryRow, "e_unsettleamt", transferAmount);
        // 设置税率ID字段
        ArApHelper.setFieldValue(transferBillNewEntryRow, "taxrateid",transferEntryRow.get("taxrateid"));
        ArApHelper.setFieldValue(transferBillNewEntryRow, "e_uninvoicedamt", transferAmount);
        ArApHelper.setFieldValue(transferBillNewEntryRow, "e_unconfirmamt", transamount);
        //业务字段参与转冲的扩展
        for (String materialExtendField : extendFieldMap.get("entry")) {
            Object materialExtendValue = transferEntryRow.get(materialExtendField);
            if ( materialExtendValue != null) {
                ArApHelper.setFieldValue(transferBillNewEntryRow, materialExtendField, materialExtendValue);
            }
        }
        dynamicObjectCollection.add(transferBillNewEntryRow);
    }
    
    /**
     * For one form plan row, updates every BOTP plan row whose p_sourcebillentryid equals the
     * form's p_entryid. Each match gets the form amount, a local amount, the split id, the rate
     * and extension fields, and is added to planCollection. Several matches all receive the same
     * amount.
     */
    private void addPlanNewEntryRow(DynamicObject finArBill, DynamicObject transferPlan,
                                    DynamicObjectCollection planCollection, Map<String, Set<String>> extendFieldMap) {
        DynamicObjectCollection newPlanEntity = finArBill.getDynamicObjectCollection("planentity");
        // The form head is reached through the plan row's parent, so the rate, quotation and due
        // date come from the form and not from the target bill.
        DynamicObject transferInfo = (DynamicObject) transferPlan.getParent();
    
        // 计算本位币金额
        // 币别精度
        int precision = 2;
        DynamicObject currency = finArBill.getDynamicObject("basecurrency");
        if (currency != null) {
            precision = currency.getInt("amtprecision");
        }
        BigDecimal exchangeRate = transferInfo.getBigDecimal("head_exchangerate");
        String quotation = transferInfo.getString("quotation");

        // 获取到期日
        Date dueDate = transferInfo.getDate("duedate");

        // 如果汇率为 0 ，则转化
        if (exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
            // A zero rate steers the branch below to multiplication, giving a local amount of
            // zero.
            quotation = "0";
        }
        // 动态字段
        Set<String> planExtendFields = extendFieldMap.get("planentity");
        
        for (DynamicObject transPlanNewRow : newPlanEntity) {
            //任意的来源单据分录id
            long pSrcBillPlanId = transPlanNewRow.getLong("p_sourcebillentryid");
            if (transferPlan.getLong("p_entryid") != pSrcBillPlanId) {
                continue;
            }
            // 价税合计
            BigDecimal pPriceTaxTotal = transferPlan.getBigDecimal("p_transpricetaxtotal");
            // 本位币
            BigDecimal pPriceTaxTotalBase = BigDecimal.ZERO;
            // Here only quotation "1" divides, and every other value multiplies. Example: 113 at
            // rate 7.1 multiplied gives 802.30. reSetPlanEntryLocalAmt later recomputes the local
            // amount.
            if ("1".equals(quotation)) {
                pPriceTaxTotalBase = pPriceTaxTotal.divide(exchangeRate, precision, RoundingMode.HALF_UP);
            } else {
                pPriceTaxTotalBase = pPriceTaxTotal.multiply(exchangeRate).setScale(precision, RoundingMode.HALF_UP);
            }

            //任意的计划分录分期金额
            transPlanNewRow.set("planpricetax", pPriceTaxTotal);
            transPlanNewRow.set("planpricetaxloc", pPriceTaxTotalBase);
            transPlanNewRow.set("unplanlockamt", pPriceTaxTotal);
            transPlanNewRow.set("unplansettleamt", pPriceTaxTotal);
            transPlanNewRow.set("unplansettlelocamt", pPriceTaxTotalBase);

            // 计划分录的关联信息以及核销计划分期 ID
            transPlanNewRow.set("p_splitdimensionid", transferPlan.getInt("p_splitdimensionid"));
            transPlanNewRow.set("p_recrate", transferPlan.get("p_recrate"));
            // 按照应收单扩展字段，携带计划分录上的字段
            for (String planExtendField : planExtendFields) {
                // These two fields are skipped so that the form's transfer amounts set above are
                // not replaced by extension values.
                if ("planpricetax".equals(planExtendField) || "unplanlockamt".equals(planExtendField)) {
                    // 转冲的金额字段做特殊处理，不加载扩展字段的金额
                    continue;
                } 
                Object planExtendValue = transferPlan.get(planExtendField);
                // The plan due date takes the form's head due date and falls back to the plan
                // row's own value when that is null.
                if ("planduedate".equals(planExtendField)) {
                    // 计划分录到期日，取表单的到期日
                    transPlanNewRow.set("planduedate", dueDate == null ? planExtendValue : dueDate);
                    continue;
                }
                // Other extension fields are copied only when non-empty.
                if (!ObjectUtils.isEmpty(planExtendValue)) {
                    transPlanNewRow.set(planExtendField, planExtendValue);
                }
            }
            // 追加计划分录
            planCollection.add(transPlanNewRow);
        }
    }
    
    /**
     * 转入模式下，添加收款计划
     *
     * @param transferBill 生成的目标单据
     */
    public void addPlanEntry(DynamicObject transferBill) {
        // Used only when plan settle is off; the splitter builds the plan entry from the rebuilt
        // bill.
        PlanSplitAndBuilder.splitAndBuild(transferBill);
    }
    
    /**
     * 重新设置核销计划分期ID
     *
     * @param transferBill 转入生成的单据
     */
    private void reSetSplitDimensionId(DynamicObject transferBill) {
        // Renumbers split ids 0, 1, 2 and so on in the order plan rows are first seen. For an
        // old-version source bill the key is the bill id alone, so all its plan rows share one id.
        // Otherwise the key is the bill id plus the old split id. Example: plan rows (A,0), (A,1),
        // (B,0) become 0, 1, 2; if A is old version, they become 0, 0, 1. Detail rows then look up
        // the same kind of key.
        DynamicObjectCollection detailEntries = transferBill.getDynamicObjectCollection("entry");
        DynamicObjectCollection planEntries = transferBill.getDynamicObjectCollection("planentity");
        // 用于存储计划分期与分期ID的对照关系，计划分期以 源单ID + "_" + 源分期ID 的方式存储
        int splitDimensionIdIndex = 0;
        Map<String, Integer> planSrcIdToSplitDimensionId = new HashMap<>(8);
        // 首先将计划分录的分期ID都赋值为新的，如果该分期已有值，仅赋值
        for (DynamicObject planEntry : planEntries) {
            long srcBillId = planEntry.getLong("p_sourcebillid");
            // The version map is filled per source bill in initTransferArgs.
            Boolean isOldVersion = srcBillIdToSettleVersion.get(srcBillId);
            String key;
            if (isOldVersion) {
                key = String.valueOf(srcBillId);
            } else {
                int planSplitDimensionId = planEntry.getInt("p_splitdimensionid");
                key = srcBillId + "_" + planSplitDimensionId;
            }
            Integer newSplitDimensionId = planSrcIdToSplitDimensionId.get(key);
            if (newSplitDimensionId == null) {
                planSrcIdToSplitDimensionId.put(key, splitDimensionIdIndex);
                planEntry.set("p_splitdimensionid", splitDimensionIdIndex);
                splitDimensionIdIndex++;
            } else {
                planEntry.set("p_splitdimensionid", newSplitDimensionId);
            }
        }
        // 遍历明细，赋值分期ID
        for (DynamicObject detailEntry : detailEntries) {
            long srcBillId = detailEntry.getLong("e_srcid");
            Boolean isOldVersion = srcBillIdToSettleVersion.get(srcBillId);
            String key;
            if (isOldVersion) {
                key = String.valueOf(srcBillId);
            } else {
                int detailOldSplitDimensionId = detailEntry.getInt("e_splitdimensionid");
                key = srcBillId + "_" + detailOldSplitDimensionId;
            }
            // The detail key uses e_srcid and the split id carried from the form, so detail and
            // plan split ids on the form must share one numbering. A key with no plan row sets
            // null.
            detailEntry.set("e_splitdimensionid", planSrcIdToSplitDimensionId.get(key));
        }
    }
    
    /**
     * 重新计算计划分录本位币结算金额：按分期汇总明细本位币金额，
     * 每个分期的最后一条计划分录取汇总金额扣减其余计划分录本位币金额后的值
     * @param transferBill 本次转入生成的单据
     */
    private void reSetPlanEntryLocalAmt(DynamicObject transferBill) {
        // Sums e_reclocalamt per split id. Within each split, every plan row but the last keeps
        // its local amount, and the last takes the remainder, so plan local amounts add up exactly
        // to the detail total. Example: detail total 100.00 with plans at 33.33 and 33.33 makes
        // the last plan 33.34.
        DynamicObjectCollection detailEntries = transferBill.getDynamicObjectCollection("entry");
        // 计划内核销，计划逻辑以本位币为基准做调整
        Map<Integer, BigDecimal> detailEntrySplitDimensionIdToLocalAmt = new HashMap<>(8);
        for (DynamicObject detailEntry : detailEntries) {
            int splitdimensionId = detailEntry.getInt("e_splitdimensionid");
            BigDecimal localAmt = detailEntry.getBigDecimal("e_reclocalamt");
            // merge adds the amounts of rows that share a split id.
            detailEntrySplitDimensionIdToLocalAmt.merge(splitdimensionId, localAmt, BigDecimal::add);
        }
        DynamicObjectCollection planEntries = transferBill.getDynamicObjectCollection("planentity");
        Map<Integer, List<DynamicObject>> planEntrySplitDimensionIdToEntries = new HashMap<>(8);
        // Each split's list keeps planentity order, which decides which row counts as last.
        for (DynamicObject planEntry : planEntries) {
            int planSplitDimensionId = planEntry.getInt("p_splitdimensionid");
            List<DynamicObject> remainPlanEntries = planEntrySplitDimensionIdToEntries.get(planSplitDimensionId);
            if (remainPlanEntries == null) {
                remainPlanEntries = new ArrayList<>(1);
                remainPlanEntries.add(planEntry);
                planEntrySplitDimensionIdToEntries.put(planSplitDimensionId, remainPlanEntries);
            } else {
                remainPlanEntries.add(planEntry);
            }
        }
        for (Map.Entry<Integer, BigDecimal> entrySet : detailEntrySplitDimensionIdToLocalAmt.entrySet()) {
            Integer key = entrySet.getKey();
            BigDecimal value = entrySet.getValue();
            List<DynamicObject> remainPlanEntries = planEntrySplitDimensionIdToEntries.get(key);
            // 用于记录当前可用计划结算金额总和
            BigDecimal remainPlanEntryLocalAmtTotal = BigDecimal.ZERO;
            int count = 0;
            for (DynamicObject remainPlanEntry : remainPlanEntries) {
                count++;
                // Only the last row in the split is rewritten; earlier rows only add to the
                // running total.
                if (count == remainPlanEntries.size()) {
                    // 最后一个直接计算之后赋值
                    BigDecimal localAmt = value.subtract(remainPlanEntryLocalAmtTotal);
                    remainPlanEntry.set("planpricetaxloc", localAmt);
                    remainPlanEntry.set("unplansettlelocamt", localAmt);
                } else {
                    remainPlanEntryLocalAmtTotal = remainPlanEntryLocalAmtTotal.add(remainPlanEntry.getBigDecimal("planpricetaxloc"));
                }
            }
        }
    }
    
    /**
     * 锁定来源单据
     *
     * @param transferInfo   转入表单信息
     * @param sourceFinBills 源单
     */
    @KSMethod
    public void dispose(DynamicObject transferInfo, DynamicObject[] sourceFinBills) {
        // Groups the form's detail rows by source bill and finds each bill in sourceFinBills by
        // id, skipping bills not found. Each form row's e_transrecamount is added to e_lockedamt
        // and subtracted from e_unlockamt on the source row with the same id. Example: unlocked
        // 500 and locked 0 with a transfer of 200 gives 300 and 200. The passed source objects are
        // changed, and the per-bill total goes to PlanEntryDisposer.
        DynamicObjectCollection entry = transferInfo.getDynamicObjectCollection("entryentity");
    
        Map<Long, List<DynamicObject>> billGroupedEntry =
                entry.stream().collect(Collectors.groupingBy(row -> row.getLong("e_srcfinbillid")));
        // 应收单和应收计划分录共用计划写回类
        PlanEntryDisposer planEntryDisposer = new PlanEntryDisposer();
        for (Map.Entry<Long, List<DynamicObject>> groupedTransferEntry : billGroupedEntry.entrySet()) {
            Long billId = groupedTransferEntry.getKey();
            DynamicObject sourceFinBill = matchSourceFinBill(billId, sourceFinBills);
            if (sourceFinBill == null) {
                continue;
            }
            // The total includes only form rows that matched a source row.
            BigDecimal totalDisposeAmount = BigDecimal.ZERO;
            //来源单据明细
            DynamicObjectCollection sourceEntry = sourceFinBill.getDynamicObjectCollection("entry");
            //转入的当前源单记录明细列表
            List<DynamicObject> transferEntry = groupedTransferEntry.getValue();
            for (DynamicObject transferRow : transferEntry) {
                //转入源单明细id
                long sourceEntryId = transferRow.getLong("e_srcentryid");
                //开始一行一行地匹配来源单据和本次转入的单源分录
                DynamicObject sourceEntryRow = matchSourceEntryRow(sourceEntryId, sourceEntry);
                if (sourceEntryRow != null) {
                    BigDecimal rowDisposeAmount = transferRow.getBigDecimal("e_transrecamount");
                    //更新单据锁定金额，解锁金额
                    increaseAmount(sourceEntryRow, "e_lockedamt", rowDisposeAmount);
                    reduceAmount(sourceEntryRow, "e_unlockamt", rowDisposeAmount);
                    totalDisposeAmount = totalDisposeAmount.add(rowDisposeAmount);
                }
            }
            // 按源单转入总金额进行计划分期金额计算
            planEntryDisposer.saveDispose(sourceFinBill, totalDisposeAmount);
        }
    }
    
    /**
     * Linear scan that returns the first bill with the given id, or null.
     */
    private DynamicObject matchSourceFinBill(Long billId, DynamicObject[] sourceFinBills) {
        List<DynamicObject> matchedBills = Arrays.stream(sourceFinBills).filter(finBill ->
                finBill.getLong("id") == billId.longValue()).collect(Collectors.toList());
        if (matchedBills.isEmpty()) {
            return null;
        }
        return matchedBills.get(0);
    }
    
    /**
     * The collection passed in is the source bill's entry, matched on each row's id; returns null
     * when no row matches.
     */
    private DynamicObject matchSourceEntryRow(Long entryId, DynamicObjectCollection transferEntry) {
        for (DynamicObject row : transferEntry) {
            if (row.getLong("id") == entryId.longValue()) {
                return row;
            }
        }
        return null;
    }
    
    private void increaseAmount(DynamicObject row, String amountKey, BigDecimal amount) {
        BigDecimal originalAmount = row.getBigDecimal(amountKey);
        BigDecimal result = originalAmount.add(amount);
        row.set(amountKey, result);
    }
    
    private void reduceAmount(DynamicObject row, String amountKey, BigDecimal amount) {
        BigDecimal originalAmount = row.getBigDecimal(amountKey);
        BigDecimal result = originalAmount.subtract(amount);
        row.set(amountKey, result);
    }
    
    /**
     * 初始化处理参数，主要是来源单据的一些参数
     *
     * @param transferInfo 转入 form 页面的 bill 信息
     */
    private void initTransferArgs(DynamicObject transferInfo) {
        
        // The parameter is read per call from the form's org, and the fields it drives persist on
        // the instance.
        isPlanSettle = SystemParameterHelper.isPlanSettle(transferInfo.getLong("org.id"), true);
        // Under plan settle, ruleId is replaced and stays replaced for later calls on this
        // instance.
        if (isPlanSettle) {
            // 重新赋值规则ID
            ruleId = "1636885873645910016";
            // 构造过滤条件，加载来源单据的对应分录
            DynamicObjectCollection entry = transferInfo.getDynamicObjectCollection("entryentity");
            Set<Long> billIds = new HashSet<>(32);
            Set<Long> billEntryIds = new HashSet<>(32);
            for (DynamicObject row : entry) {
                // Ids are read as strings and parsed with Long.valueOf.
                billIds.add(Long.valueOf(row.getString("e_srcfinbillid")));
                billEntryIds.add(Long.valueOf(row.getString("e_srcentryid")));
            }
            // The filter combines the source bill ids with the source entry ids.
            QFilter filter = new QFilter("id", "in", billIds);
            filter.and(new QFilter("entry.id", "in", billEntryIds));
            // getCarryFieldByPlan returns a new set on every call, so adding org and settleversion
            // here does not change the fields copied onto the rows.
            Set<String> selectors = getCarryFieldByPlan();
            selectors.add("org");
            // 加载来源单据的结算版本
            selectors.add("settleversion");
            DynamicObject[] finApBills = BusinessDataServiceHelper.load("ar_finarbill",
                    String.join(",", selectors), new QFilter[]{filter});
            for (DynamicObject finApBill : finApBills) {
                DynamicObjectCollection detailEntry = finApBill.getDynamicObjectCollection("entry");
                for (DynamicObject detail : detailEntry) {
                    // Source detail rows are keyed by entry id for addDetailNewEntryRow.
                    finArEntryMap.put(detail.getLong("id"), detail);
                }
                // 赋值源单据是否是采用旧版结算
                srcBillIdToSettleVersion.put(finApBill.getLong("id"), 
                    SettleVersionServiceHelper.isOldVersion(finApBill));
            }
        }
    }
    
    /**
     * 获取计划内核销需要携带的字段
     * @return 携带字段列表
     */
    private Set<String> getCarryFieldByPlan() {
        // Returns a new mutable set on every call, so callers may add to it.
        Set<String> materialFields = new HashSet<>(32);
        // 主字段携带
        materialFields.add("e_material");
        materialFields.add("e_measureunit");
        materialFields.add("e_ispresent");
        materialFields.add("e_unitprice");
        materialFields.add("e_taxrate");
        materialFields.add("e_taxunitprice");
        materialFields.add("e_actunitprice");
        materialFields.add("e_acttaxunitprice");
        materialFields.add("e_corebilltype");
        materialFields.add("e_corebillno");
        materialFields.add("corebillid");
        materialFields.add("corebillentryid");
        materialFields.add("e_remark");
        materialFields.add("e_baseunit");
        materialFields.add("e_expenseitem");
        materialFields.add("e_quantity");
        materialFields.add("e_unitcoefficient");
        materialFields.add("e_corebillentryseq");
        materialFields.add("e_spectype");
        materialFields.add("taxrateid");
        materialFields.add("e_assistantattr");
        materialFields.add("project");
        materialFields.add("linetype");
        materialFields.add("materialname");
        materialFields.add("configuredcode");
        materialFields.add("tracknumber");
        materialFields.add("e_productline");
        return materialFields;
    }
    
    /**
     * Scripts can read or override the rule, but initTransferArgs replaces it under plan settle.
     */
    public String getRuleId() {
        return ruleId;
    }
    
    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }
}
