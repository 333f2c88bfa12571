/*
 * Runs a period-close check that compares the inventory cost stored on each qualifying revenue
 * confirmation bill with the actual cost reported by inventory accounting. execute collects bills
 * of the context's org that are booked inside the period, have bill status C, are verified and are
 * not written off. It then passes their ids to getActualCost. getActualCost follows verify records
 * from each bill to the sales outbound bills it was matched with, asks VerifyServiceHelper for
 * each record's actual cost, and sums those costs per bill. The check fails only when at least one
 * bill has an actual cost that differs from its stored cost.
 */
package kd.fi.ar.opplugin.checkitem;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.ext.fi.fcm.CheckContext;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.ext.fi.fcm.IClosePeriodCheckPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ar.mservice.helper.VerifyServiceHelper;
import kd.fi.arapcommon.helper.ArApXDBHelper;
import kd.fi.arapcommon.util.DateUtils;

public class InventoryCostCheckPlugin implements IClosePeriodCheckPlugin {
    private static Log logger = LogFactory.getLog(InventoryCostCheckPlugin.class);

    /**
     * Returns a pass in three cases: no bill qualifies, no actual cost comes back, or every bill
     * that has an actual cost matches it. A bill with no actual-cost entry is skipped, not failed.
     */
    public CheckResult execute(CheckContext checkContext) throws Throwable {
        logger.info("应收自定义结账检查项：收入确认单存货成本检查开始");
        // 1.收入确认单过滤条件
        Long orgId = checkContext.getOrgId();
        Date periodStartDate = checkContext.getPeriodStartDate();
        Date periodEndDate = checkContext.getPeriodEndDate();
        QFilter orgFilter = new QFilter("org","=",orgId);
        QFilter startDateFilter = new QFilter("bookdate", ">=", DateUtils.getDataFormat(periodStartDate, true));
        QFilter endDateFilter = new QFilter("bookdate", "<=", DateUtils.getDataFormat(periodEndDate, false));
        QFilter billStatusFilter = new QFilter("billstatus","=","C");
        QFilter verifyStatusFilter = new QFilter("verifystatus","=","verified");
        QFilter isWrittenOffFilter = new QFilter("iswrittenoff","=",Boolean.FALSE);
        QFilter hadWrittenOffFilter = new QFilter("hadwrittenoff","=",Boolean.FALSE);
        // 2.查询符合条件的已核销收入确认单
        DataSet revCfmBills = QueryServiceHelper.queryDataSet(
                "InventoryCostCheckPlugin.queryRevCfmBill",
                "ar_revcfmbill",
                "id,billno,inventorycost",
                new QFilter[]{orgFilter, startDateFilter,endDateFilter,billStatusFilter,verifyStatusFilter,isWrittenOffFilter,hadWrittenOffFilter},
                null);
        // Maps bill id to stored inventory cost, and its key set drives the cost lookup below.
        Map<Long,BigDecimal> billInventoryCostMap = new HashMap<>(8);
        for (Row revCfmBill : revCfmBills) {
            billInventoryCostMap.put(revCfmBill.getLong("id"),revCfmBill.getBigDecimal("inventorycost"));
        }
        // Closed as soon as it is drained so the query's resources are released before the
        // verify-record query runs.
        revCfmBills.close();
        CheckResult checkResult = new CheckResult();
        // Starts as a pass and is switched to a failure only by the mismatch branch below.
        checkResult.setIsSuccess(true);
        // 3.无收入确认单时检查通过
        if (ObjectUtils.isEmpty(billInventoryCostMap)){
            logger.info("应收自定义结账检查项：收入确认单存货成本检查-无收入确认单，检查通过");
            return checkResult;
        }
        // 4.符合检查条件的收入确认单
        Set<Long> revCfmBillIds = billInventoryCostMap.keySet();
        logger.info("应收自定义结账检查项：收入确认单存货成本检查-符合检查条件的收入确认单ids==>{}",revCfmBillIds);
        // 5.获取存货核算实际成本
        Map<Long, BigDecimal> actualCost = getActualCost(new ArrayList<>(revCfmBillIds));
        // 6.无存货核算实际成本时检查通过
        if (ObjectUtils.isEmpty(actualCost)){
            logger.info("应收自定义结账检查项：收入确认单存货成本检查-无存货核算实际成本，检查通过");
            return checkResult;
        }
        List<Long> mismatchingBillIds = new ArrayList<>(10);

        // 7.对比收入确认单存货成本与存货核算实际成本，记录不一致的收入确认单
        for (Map.Entry<Long, BigDecimal> billInventoryEntry : billInventoryCostMap.entrySet()) {
            Long billId = billInventoryEntry.getKey();
            BigDecimal billInventoryCost = billInventoryEntry.getValue();
            BigDecimal actualInventoryCost = actualCost.get(billId);
            if (actualInventoryCost!=null){
                // compareTo ignores scale where equals would not, so a stored cost of 10.0 and an
                // actual cost of 10.00 give 0 and count as matching.
                int result = billInventoryCost.compareTo(actualInventoryCost);
                if(result!=0){
                    mismatchingBillIds.add(billId);
                }
            }
        }
        if (!ObjectUtils.isEmpty(mismatchingBillIds)){
            logger.info("应收自定义结账检查项：收入确认单存货成本检查-收入确认单的存货成本与存货核算的实际成本不一致，检查失败，收入确认单ids==>{}",mismatchingBillIds);
            checkResult.setIsSuccess(false);
            checkResult.setOnlineViewId("ar_revcfmbill");
            // Serializes the mismatching ids into an id filter, so the ar_revcfmbill online view
            // opens on exactly those bills.
            QFilter idFilter = new QFilter("id", "in", mismatchingBillIds);
            checkResult.setOnlineQueryParams(idFilter.toSerializedString());
        }
        return checkResult;
    }

    /**
     * Returns each revenue confirmation bill id mapped to the summed actual cost of its verify
     * records against sales outbound bills. An empty id list returns an empty map without
     * querying, and bills with no cost found are absent from the result.
     */
    private Map<Long, BigDecimal> getActualCost(List<Long> revCfmIds){
        //1.收入确认单 --> 销售出库实际成本
        Map<Long, BigDecimal> revCfmCostMap = new HashMap<>(8);
        if (ObjectUtils.isEmpty(revCfmIds)){
            return revCfmCostMap;
        }
        //过滤条件
        QFilter revCfmIdFilter = new QFilter("entry.e_billid","in",revCfmIds);
        QFilter asstBillTypeFilter = new QFilter("entry.e_billtype","=","ar_revcfmbill");
        QFilter billTypeFilter = new QFilter("billtype","=","im_saloutbill");
        QFilter commonFilter = ArApXDBHelper.getVerifyRecordXDBFilter("ar_revcfmbill", revCfmIds.toArray(new Long[0]), true);
        DataSet verifyRecords = QueryServiceHelper.queryDataSet(
                "InventoryCostCheckPlugin.queryVerifyRecord",
                "ar_verifyrecord",
                "id,billid,billdate,entry.e_billid",
                new QFilter[]{revCfmIdFilter, asstBillTypeFilter,billTypeFilter,commonFilter},
                null);
        // Key is the verify record id and value is the revenue confirmation bill id from the
        // record's entry; it is used after the cost lookup to route each record's cost to its
        // bill.
        Map<Long, Long> revCfmMap = new HashMap<>(8);
        //key-销售出库单ID，value-核销记录ID列表
        Map<Long,List<Long>> mainId2VrIdMap = new HashMap<>(16);
        // key-销售出库单ID , 出库时间
        Map<Long, Date> mainBizDateMap = new HashMap<>(16);
        for (Row verifyRecord : verifyRecords) {
            Long verifyRecordId = verifyRecord.getLong("id");
            Long mainBillId = verifyRecord.getLong("billid");
            // When several rows share an outbound bill, the last date read is the one kept.
            mainBizDateMap.put(mainBillId, verifyRecord.getDate("billdate"));
            List<Long> verifyRds = mainId2VrIdMap.get(mainBillId);
            if (verifyRds==null){
                verifyRds = new ArrayList<>(16);
                verifyRds.add(verifyRecordId);
                mainId2VrIdMap.put(mainBillId,verifyRds);
            }else {
                verifyRds.add(verifyRecordId);
            }
            revCfmMap.put(verifyRecord.getLong("id"),verifyRecord.getLong("entry.e_billid"));
        }
        verifyRecords.close();
        // The result is keyed by verify record id, and each inner map carries the cost under
        // "actualCost", which is how the loop below reads it.
        Map<Long, Map<String, BigDecimal>> verifyRecordActualCost = VerifyServiceHelper.getCostRecordActualCostByBatch(mainId2VrIdMap, mainBizDateMap);
        // key:收入确认单与出库成本核算相关联的核销记录Id
        // value:收入确认单Id
        for (Map.Entry<Long, Long> entry : revCfmMap.entrySet()) {
            Long key = entry.getKey();
            Long value = entry.getValue();
            // 按核销记录Id取存货核算实际成本
            Map<String, BigDecimal> costMap = verifyRecordActualCost.get(key);
            // Records the service returned no cost for add nothing to their bill.
            if (costMap == null) {
                continue;
            }
            BigDecimal actualCost = costMap.get("actualCost");
            BigDecimal totalcost = revCfmCostMap.get(value);
            // 为空时置为0
            if (totalcost==null){
                totalcost = BigDecimal.ZERO;
            }
            // Costs of several records for the same bill accumulate: records costing 30 and 45 for
            // bill 7 give 7 -> 75.
            revCfmCostMap.put(value,totalcost.add(actualCost));
        }
        // key:收入确认单Id，value:销售出库实际成本合计
        return revCfmCostMap;
    }
}
