/*
 * Supplies the shared plumbing for handlers that gather source bills for a bad-debt accrual run
 * and match them to the previous period's accrual ("ar_baddebtpreparebill") bills. Subclasses give
 * the entity key, the base select fields and the bill queries. The constructor loads, once, the
 * field mappings from that entity to the accrual bill. getSelector,
 * getBadDebtProviosionBillSelector, extendFieldVoluation and getLastBadDebtPrepareBill all read
 * those mappings, so the column names they build line up on both sides. The previous-period
 * lookups run in two steps: getLastBadDebtPrepareBillIds builds a source-bill-id to
 * accrual-bill-id map, and getLastBadDebtPrepareBill then loads those accrual bills as entry VOs.
 */
package kd.fi.ar.business.service.baddebtnew;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ar.vo.baddebtnew.BadDebtCalculateVO;
import kd.fi.ar.vo.baddebtnew.BadDebtCommonVO;
import kd.fi.ar.vo.baddebtnew.BadDebtPrepareBillEntryVO;
import kd.fi.arapcommon.service.adjustexch.AdjustExchHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.vo.adjexch.BillFieldMappingVO;

import org.apache.commons.lang.StringUtils;

/**
 * @DESCRIPTION 抽象业务类
 **/
public abstract class AbstractBadDebtBillHandler {
    protected final static Log logger = LogFactory.getLog(AbstractBadDebtBillHandler.class);
    protected final static String AR_BADDEBTACCRUAL = "ar_baddebtpreparebill";

    /**
     * Run settings such as organization, previous period, the opening-run flag and the
     * material-settlement flag; supplied once through the constructor.
     */
    protected BadDebtContext badDebtContext = null;
    /**
     * Holds bill ids exposed through the getter and setter; the setter swaps in the caller's set
     * instance rather than merging into this one.
     */
    protected Set<Object> inverseBillIdSet =new HashSet<Object>(8);
    /**
     * Maps an entity key to its field mappings into the accrual bill; only this handler's own
     * entity key is filled in, by initBillFieldMappingVOMap.
     */
    protected Map<String, Set<BillFieldMappingVO>> billFieldMappingVOMap = new HashMap<>(16);

    /**
     * 构造函数
     * @param badDebtContext 上下文
     */
    public AbstractBadDebtBillHandler(BadDebtContext badDebtContext) {
        // The context must be assigned before the mapping load, because initBillFieldMappingVOMap
        // reads its material-settlement flag.
        this.badDebtContext = badDebtContext;
        initBillFieldMappingVOMap();
    }

    /**
     * 获取当前帐期之前未转过计提表的单据及单据状态信息(前台传入的组织、帐期、计提方案)
     * @return List<BadDebtCommonVO>
     */
    public abstract List<BadDebtCommonVO> getBillIds(Set<Long> billIds);

    /**
     * 获取组织下选择的应收客户下所有单据
     * @param denominatorCustomers 选择客户
     * @param billIds billIds
     */
    public abstract List<BadDebtCommonVO> getBillIds(Set<Long> denominatorCustomers, Set<Long> billIds);

    /**
     * 获取当前帐期账龄及个别认定金额(前台传入的组织、帐期、计提方案)
     * @param billIds 需要获取数据的单据
     * @return LinkedHashMap<Object, BadDebtCalculateVO>
     */
    public abstract LinkedHashMap<Object, BadDebtCalculateVO> getBills(List<BadDebtCommonVO> billIds);

    /**
     * 需要计提处理的单据体(前台传入的组织、帐期、计提方案)
     * @return Map<Object,BadDebtCalculateVO>
     */
    public abstract Map<Object, BadDebtCalculateVO> getProcessBills();

    /**
     * 需要冲减的单据体
     * @return Map<Object,BadDebtCalculateVO>
     */
    public abstract Map<Object, BadDebtCalculateVO> getOffsetBill();

    /**
     * 坏账核销的单据
     * @return Map<Object, BadDebtCalculateVO>
     */
    public abstract Map<Object, BadDebtCalculateVO> getBadDebtLossBill();

    /**
     * 获取单据实体标识
     * @return entityKey
     */
    public abstract String getEntityKey();

    /**
     * 获取单据select字段
     * @return selector
     */
    public abstract Set<String> getOriginSelector();

    /**
     * 拼接业务字段
     * @return selector
     */
    public Set<String> getSelector(){
        // Mapped source fields are added into the set that getOriginSelector returns, so that set
        // is changed and also returned.
        Set<String> selector = getOriginSelector();
        String entityKey = getEntityKey();
        Set<BillFieldMappingVO> billFieldMappingVOS = billFieldMappingVOMap.get(entityKey);
        for(BillFieldMappingVO billFieldMappingVO: billFieldMappingVOS){
            // A field on the bill head is selected bare, and any other site is prefixed. For
            // example, a mapping with site "entry" and field "e_x" becomes "entry.e_x". This is
            // the same key form that extendFieldVoluation uses to read the row back.
            if(entityKey.equals(billFieldMappingVO.getSrcFieldSite())){
                selector.add(billFieldMappingVO.getSrcField());
            }else {
                selector.add(billFieldMappingVO.getSrcFieldSite()+"."+billFieldMappingVO.getSrcField());
            }
        }
        return selector;
    }

    /**
     * 共用的单据字段
     * @return selector
     */
    protected static Set<String> getBaseBillSelector() {
        // A new set is built on each call, so subclasses can add fields without affecting other
        // callers.
        Set<String> selector = new HashSet<>(16);
        selector.add("id");
        selector.add("billno");
        selector.add("exratetable");
        selector.add("exratedate");
        selector.add("exchangerate");
        selector.add("currency");
        selector.add("asstacttype");
        selector.add("asstact");
        selector.add("remark");
        selector.add("quotation");
        return selector;
    }

    /**
     * 获取坏账计提相关字段SelectorSet
     *
     * @return 坏账计提相关字段SelectorSet
     */
    protected List<String> getBadDebtProviosionBillSelector() {
        // A list is used so the fixed fields keep their order. The distinct() at the end drops
        // mapped target fields that repeat a fixed one, and keeps the first position of each.
        List<String> selector = new ArrayList<>(16);
        selector.add("id");
        selector.add("asstact");
        selector.add("asstacttype");
        selector.add("billno");
        selector.add("isoffset");
        selector.add("remark");
        // 单据币别
        selector.add("currency");
        selector.add("exratetable");
        selector.add("exratedate");
        selector.add("quotation");
        selector.add("exchangerate");
        selector.add("accrualscheme");
        selector.add("accrualmethod");
        selector.add("individualreason");
        selector.add("accrualobj");
        selector.add("accrualfrequency");

        selector.add("agingrange");
        selector.add("accrualpercent");
        selector.add("sourcebilltype");
        selector.add("sourcebillid");
        selector.add("sourcebilldate");
        selector.add("billsrctype");
        selector.add("entry.id");
        selector.add("entry.e_material");
        selector.add("entry.e_expenseitem");

        selector.add("entry.e_agingrange");
        selector.add("entry.e_accrualpercent");
        selector.add("entry.e_srcbillid");
        selector.add("entry.e_srcentryid");
        selector.add("entry.e_curaccruedamt");
        selector.add("entry.e_curaccruedlocalamt");
        selector.add("entry.e_recamount");
        selector.add("entry.e_reclocalamt");

        String entityKey = getEntityKey();
        for(BillFieldMappingVO billFieldMappingVO : billFieldMappingVOMap.get(entityKey)){
            // Target fields on the accrual bill head are selected bare, and entry-level targets as
            // "site.field". getLastBadDebtPrepareBill reads the row with these same keys.
            if(AR_BADDEBTACCRUAL.equals(billFieldMappingVO.getTargetFieldSite())){
                selector.add(billFieldMappingVO.getTargetField());
            }else {
                selector.add(billFieldMappingVO.getTargetFieldSite() +"." + billFieldMappingVO.getTargetField());
            }
        }
        return selector.stream().distinct().collect(Collectors.toList());
    }

    /**
     * 初始化赋值关系VO
     */
    public final void initBillFieldMappingVOMap(){
        String entityKey = getEntityKey();
        // The mappings for this entity are stored first. For any entity other than "ar_finarbill"
        // they are kept unfiltered.
        billFieldMappingVOMap.put(entityKey, AdjustExchHelper.getBillFieldMapping(entityKey, AR_BADDEBTACCRUAL));
        boolean materialSettle = badDebtContext.isMaterialSettle();
        // 非结算分录的赋值关系和提单据结算取的字段需要过滤
        if("ar_finarbill".equals(entityKey)) {
            Set<BillFieldMappingVO> billFieldMappingVOS = billFieldMappingVOMap.get(entityKey);
            // If there are no mappings, nothing is filtered and the map keeps the null or empty
            // value as stored.
            if(billFieldMappingVOS==null || billFieldMappingVOS.isEmpty()){
                return;
            }
            Iterator<BillFieldMappingVO> iterator = billFieldMappingVOS.iterator();
            while(iterator.hasNext()){
                BillFieldMappingVO next = iterator.next();
                String srcFieldSite = next.getSrcFieldSite();
                // Only one set of source sites is kept for each settlement mode. With material
                // settlement on, mappings sourced from "planentity" are removed, so "entry" ones
                // stay. With it off, "entry" ones are removed and "planentity" ones stay.
                if((materialSettle && "planentity".equals(srcFieldSite))
                        || (!materialSettle && "entry".equals(srcFieldSite))){
                    iterator.remove();
                }
            }
        }
    }

    /**
     * 根据表头字段映射关系，对坏账计提扩展字段赋值
     * @param calculateVO 基础信息
     * @param row 数据行
     */
    public void extendFieldVoluation(BadDebtCalculateVO calculateVO, Row row){
        for(BillFieldMappingVO billFieldMappingVO: billFieldMappingVOMap.get(getEntityKey())){
            // The source key is built the same way getSelector builds its select names, so row.get
            // finds the column that was queried.
            String srcKey = getEntityKey().equals(billFieldMappingVO.getSrcFieldSite())
                    ? billFieldMappingVO.getSrcField()
                    : billFieldMappingVO.getSrcFieldSite() + "." + billFieldMappingVO.getSrcField();
            // Values for accrual-bill head fields go into the bill map, and all other targets go
            // into the entry map. Both maps are keyed by the bare target field name.
            if (AR_BADDEBTACCRUAL.equals(billFieldMappingVO.getTargetFieldSite())) {
                calculateVO.getBillMap().put(billFieldMappingVO.getTargetField(),
                        row.get(srcKey));
            } else {
                calculateVO.getEntryMap().put(billFieldMappingVO.getTargetField(),
                        row.get(srcKey));
            }
        }
    }

    /**
     * 获取上期本次计提原始单据和坏账的单据ID的相关单据
     *
     * @return Map<上期来源单据,上期坏账的单据id>
     */
    public Map<Long, Long > getLastBadDebtPrepareBillIds() {
        Map<Long, Long> lastBillsSrcAndIdMap = new HashMap<>(64);
        // An empty map is returned when there is no previous period, or when this is the opening
        // run (isPeriod). In both cases there are no earlier accrual bills to match.
        if (badDebtContext.getLastPeriodId() == null || badDebtContext.isPeriod()) {
            return lastBillsSrcAndIdMap;
        }

        QFilter filter = new QFilter("org.id", "=", badDebtContext.getOrgId());
        filter.and(new QFilter("period.id", "=", badDebtContext.getLastPeriodId()));
        filter.and(new QFilter("sourcebilltype", "=", getEntityKey()));
        // Accrual bills whose billsrctype is "fromeas" are left out here;
        // getLastBadDebtPrepareBillForEas loads those by id instead.
        filter.and(new QFilter("billsrctype", "!=", "fromeas"));
        DataSet dataSet = QueryServiceHelper.queryDataSet("baddebtaccrual",
                AR_BADDEBTACCRUAL, "id,entry.e_srcbillid", filter.toArray(), "accrualdate");
        try {
            // Each row is one accrual-bill entry, and rows are sorted by accrualdate, so when two
            // bills cite the same source bill the later one wins. For example, rows (id 100, src
            // 5) then (id 101, src 5) leave {5: 101}.
            for(Row row : dataSet){
                Long id = row.getLong("id");
                Long srcBillId = row.getLong("entry.e_srcbillid");
                lastBillsSrcAndIdMap.put(srcBillId, id);
            }
        } finally {
            dataSet.close();
        }
        return lastBillsSrcAndIdMap;
    }

    /**
     * 获取上期本次计提的原始表单
     *
     * @param lastBillsSrcAndIdMap map
     * @param subBillIds           subBillIds
     * @return Map<Object, BadDebtPrepareBillEntryVO>
     */
    public Map<Object, BadDebtPrepareBillEntryVO> getLastBadDebtPrepareBill(Map<Long, Long> lastBillsSrcAndIdMap,
                                                                            List<BadDebtCommonVO> subBillIds,
                                                                            boolean onlyLastPrepareBill,
                                                                            Map<String, List<Long>> mappingMap) {
        Map<Object, BadDebtPrepareBillEntryVO> lastBadDebtPrepareMap = new HashMap<>(32);
        // Nothing is loaded when there are no previous bills, or when there are no source bills
        // and onlyLastPrepareBill is false.
        if (lastBillsSrcAndIdMap.isEmpty() || !(subBillIds.size() > 0 || onlyLastPrepareBill)) {
            return lastBadDebtPrepareMap;
        }

        Set<Long> lastBadDebtPrepareBillIds = new HashSet<>(32);
        if(onlyLastPrepareBill){
            // In onlyLastPrepareBill mode, every previous accrual bill is loaded, whatever the
            // current source bills are.
            lastBadDebtPrepareBillIds.addAll(lastBillsSrcAndIdMap.values());
        }else {
            Set<Long> srcIds = subBillIds.stream().map(BadDebtCommonVO::getId).collect(Collectors.toSet());
            for(Long srcId: srcIds){
                Long badDebtBillId = lastBillsSrcAndIdMap.get(srcId);
                if(badDebtBillId!=null) {
                    lastBadDebtPrepareBillIds.add(badDebtBillId);
                    // Matched source ids are removed from the caller's map. After this call it
                    // holds only previous-period sources that are not among subBillIds, so callers
                    // see those leftovers.
                    lastBillsSrcAndIdMap.remove(srcId);
                }
            }
        }
        QFilter filter = new QFilter("id", "in", lastBadDebtPrepareBillIds);
        DataSet dataSet = QueryServiceHelper.queryDataSet("baddebtaccrual",
                AR_BADDEBTACCRUAL, StringUtils.join(getBadDebtProviosionBillSelector().toArray(), ","), filter.toArray(), "accrualdate");
        BadDebtPrepareBillEntryVO lastBadDebtPrepareBillVO;
        List<Long> entryIdList;
        try {
            for(Row row: dataSet) {
                lastBadDebtPrepareBillVO = lastPrePareBillFieldAssignment(row);
                Long srcBillId = row.getLong("entry.e_srcbillid");
                Long srcEntryId = row.getLong("entry.e_srcentryid");
                String srcbillidStr = srcBillId.toString();
                // The caller's mappingMap is keyed by the source bill id as a string, and each
                // accrual entry's source entry id is appended to it. For example, {"5": [11]} plus
                // a row with source bill 5 and source entry 12 gives {"5": [11, 12]}. A missing or
                // empty list is replaced by a new one.
                entryIdList = mappingMap.get(srcbillidStr);
                if (EmptyUtils.isNotEmpty(entryIdList)) {
                    entryIdList.add(srcEntryId);
                } else {
                    entryIdList = new ArrayList<>(1);
                    entryIdList.add(srcEntryId);
                    mappingMap.put(srcbillidStr, entryIdList);
                }
                // The mapped extension fields are copied with the same keys that
                // getBadDebtProviosionBillSelector selected: bare names for head fields, and
                // "site.field" for entry fields.
                for(BillFieldMappingVO billFieldMappingVO: billFieldMappingVOMap.get(getEntityKey())){
                    if (AR_BADDEBTACCRUAL.equals(billFieldMappingVO.getTargetFieldSite())) {
                        lastBadDebtPrepareBillVO.getBillMap().put(billFieldMappingVO.getTargetField(),
                                row.get(billFieldMappingVO.getTargetField()));
                    } else {
                        lastBadDebtPrepareBillVO.getEntryMap().put(billFieldMappingVO.getTargetField(),
                                row.get(billFieldMappingVO.getTargetFieldSite() +"." + billFieldMappingVO.getTargetField()));
                    }
                }
                // The result is keyed by source entry id, so a later row with the same source
                // entry replaces an earlier one.
                lastBadDebtPrepareMap.put(srcEntryId, lastBadDebtPrepareBillVO);
            }
        } finally {
            dataSet.close();
        }
        return lastBadDebtPrepareMap;
    }


    /**
     * 获取上期本次计提的原始表单
     * @return List<BadDebtPrepareBillEntryVO>
     */
    public List<BadDebtPrepareBillEntryVO> getLastBadDebtPrepareBillForEas(List<Long> billIds) {
        List<BadDebtPrepareBillEntryVO> result = new ArrayList<>(32);
        // Loads the given accrual bills by id only. No organization, period or billsrctype filter
        // is applied, and each entry row becomes one list element.
        QFilter filter = new QFilter("id", "in", billIds);
        DataSet dataSet = QueryServiceHelper.queryDataSet("baddebtaccrual",
                AR_BADDEBTACCRUAL, StringUtils.join(getBadDebtProviosionBillSelector().toArray(), ","), filter.toArray(), "accrualdate");
        BadDebtPrepareBillEntryVO lastBadDebtPrepareBillVO;
        try {
            for(Row row: dataSet) {
                lastBadDebtPrepareBillVO = lastPrePareBillFieldAssignment(row);
                // Overwrites the source bill id that lastPrePareBillFieldAssignment set from
                // "sourcebillid" with the accrual bill's own id.
                lastBadDebtPrepareBillVO.setSourceBillId(row.getString("id"));
                lastBadDebtPrepareBillVO.setBillSrcType(row.getString("billsrctype"));
                result.add(lastBadDebtPrepareBillVO);
            }
        } finally {
            dataSet.close();
        }
        return result;
    }

    /**
     * 上期计提表字段内容回写
     * @param row row
     * @return 上期坏账准备计提表
     */
    protected BadDebtPrepareBillEntryVO lastPrePareBillFieldAssignment(Row row) {
        // Reads the columns chosen by getBadDebtProviosionBillSelector, so the row must come from
        // a query that uses that selector. The mapped extension fields are not read here; callers
        // copy them separately.
        BadDebtPrepareBillEntryVO lastBadDebtPrepareBillVO = new BadDebtPrepareBillEntryVO();
        lastBadDebtPrepareBillVO.setAsstactId(row.getLong("asstact"));
        lastBadDebtPrepareBillVO.setAsstactType(row.getString("asstacttype"));
        lastBadDebtPrepareBillVO.setBillNo(row.getString("billno"));
        lastBadDebtPrepareBillVO.setOffset(row.getBoolean("isoffset"));
        lastBadDebtPrepareBillVO.setRemark(row.getString("remark"));
        lastBadDebtPrepareBillVO.setCurrencyId(row.getLong("currency"));
        lastBadDebtPrepareBillVO.setExrateTableId(row.getLong("exratetable"));
        lastBadDebtPrepareBillVO.setExrateDate(row.getDate("exratedate"));
        lastBadDebtPrepareBillVO.setQuotation(row.getString("quotation"));
        lastBadDebtPrepareBillVO.setExchangeRate(row.getBigDecimal("exchangerate"));
        lastBadDebtPrepareBillVO.setAccrualScheme(row.getLong("accrualscheme"));
        lastBadDebtPrepareBillVO.setAccrualObj(row.getLong("accrualobj"));
        lastBadDebtPrepareBillVO.setIndividualReason(row.getString("individualreason"));
        lastBadDebtPrepareBillVO.setAccrualMethod(row.getString("accrualmethod"));
        lastBadDebtPrepareBillVO.setAccrualFrequency(row.getString("accrualfrequency"));

        lastBadDebtPrepareBillVO.setSourceBillType(row.getString("sourcebilltype"));
        lastBadDebtPrepareBillVO.setSourceBillId(row.getString("sourcebillid"));
        lastBadDebtPrepareBillVO.setSourceBillDate(row.getDate("sourcebilldate"));

        lastBadDebtPrepareBillVO.setMaterialId(row.getLong("entry.e_material"));
        lastBadDebtPrepareBillVO.setExpenseItemId(row.getLong("entry.e_expenseitem"));
        lastBadDebtPrepareBillVO.setCurAccruedAmt(row.getBigDecimal("entry.e_curaccruedamt"));
        lastBadDebtPrepareBillVO.setCurAccruedAmtLocal(row.getBigDecimal("entry.e_curaccruedlocalamt"));
        lastBadDebtPrepareBillVO.setRecAmount(row.getBigDecimal("entry.e_recamount"));
        lastBadDebtPrepareBillVO.setRecLocalAmt(row.getBigDecimal("entry.e_reclocalamt"));
        lastBadDebtPrepareBillVO.setAgingRange(row.getString("entry.e_agingrange"));
        lastBadDebtPrepareBillVO.setAccrualPercent(row.getBigDecimal("entry.e_accrualpercent"));
        lastBadDebtPrepareBillVO.setSrcBillId(row.getLong("entry.e_srcbillid"));
        lastBadDebtPrepareBillVO.setSrcEntryId(row.getLong("entry.e_srcentryid"));

        return lastBadDebtPrepareBillVO;
    }

    public Set<Object> getInverseBillIdSet() {
        return inverseBillIdSet;
    }

    public void setInverseBillIdSet(Set<Object> inverseBillIdSet) {
        this.inverseBillIdSet = inverseBillIdSet;
    }

}
