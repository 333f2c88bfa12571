/*
 * Checks revenue confirmation bills before their inventory cost is checked. Bills flagged
 * iswrittenoff or hadwrittenoff, or whose verifystatus is not verified, get an error and are
 * dropped. The rest are compared row by row against actual costs. getActualCost loads the verify
 * records that point at the surviving bills, asks VerifyServiceHelper for each record's actual
 * cost in one batch call, and totals those costs per bill entry id. validate then flags each row
 * whose stored inventory cost differs from that total, with a different message when the bill
 * already has a voucher.
 */
package kd.fi.ar.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ar.mservice.helper.VerifyServiceHelper;
import kd.fi.arapcommon.helper.ArApXDBHelper;

public class RevInventoryCostCheckValidator extends AbstractValidator {

    @Override
    public void validate() {

        ExtendedDataEntity[] dataEntities = this.dataEntities;
        // Holds only the bills that pass all three status checks; it is presized to the input
        // count because at most every entity survives.
        List<ExtendedDataEntity> checkCostEntities = new ArrayList<ExtendedDataEntity>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject entity = dataEntity.getDataEntity();
            boolean hadWrittenOff = entity.getBoolean("hadwrittenoff");
            boolean isWrittenOff = entity.getBoolean("iswrittenoff");
            String verifyStatus = entity.getString("verifystatus");
            // The checks are exclusive and ordered, so a bill flagged both iswrittenoff and
            // hadwrittenoff gets only the first message, and continue keeps any rejected bill out
            // of the cost comparison.
            if (isWrittenOff) {
                this.addErrorMessage(dataEntity,ResManager.loadKDString("冲销的收入确认单无需检查存货成本。", "RevInventoryCostCheckValidator_0", "fi-ar-opplugin"));
                continue;
            } else if (hadWrittenOff) {
                this.addErrorMessage(dataEntity,ResManager.loadKDString("已被冲销的收入确认单无需检查存货成本。", "RevInventoryCostCheckValidator_1", "fi-ar-opplugin"));
                continue;
            } else if (!"verified".equals(verifyStatus)) {
                this.addErrorMessage(dataEntity,ResManager.loadKDString("未全部核销的收入确认单无需检查存货成本。", "RevInventoryCostCheckValidator_2", "fi-ar-opplugin"));
                continue;
            }
            checkCostEntities.add(dataEntity);
        }
        // When every bill was rejected there is nothing to look up, so no verify records are
        // loaded.
        if (ObjectUtils.isEmpty(checkCostEntities)) {
            return;
        }
        List<Long> revCfmIds = checkCostEntities.stream().map(ExtendedDataEntity::getDataEntity).map(entity -> entity.getLong("id")).collect(Collectors.toList());
        Map<Long, BigDecimal> actualCostforRow = getActualCost(revCfmIds);
        // An empty map means no verify record yielded an actual cost, so no row can be compared
        // and no cost error is raised.
        if (ObjectUtils.isEmpty(actualCostforRow)) {
            return;
        }
        for (ExtendedDataEntity checkCostEntity : checkCostEntities) {
            DynamicObject entity = checkCostEntity.getDataEntity();
            boolean voucher = entity.getBoolean("isvoucher");
            DynamicObjectCollection entry = entity.getDynamicObjectCollection("entry");
            // Each row is looked up by its own entry id, which is the key getActualCost builds
            // from the verify records' e_billentryid values.
            for (DynamicObject row : entry) {
                int seq = row.getInt("seq");
                if (!sameInventoryCost(row, actualCostforRow)) {
                    // Both branches report the same mismatch; the voucher flag only picks the
                    // message, which for a vouchered bill tells the user to delete the voucher
                    // before fetching the cost again or to ignore the difference.
                    if(!voucher) {
                        this.addErrorMessage(checkCostEntity, ResManager.loadKDString("明细第%s行，“存货成本”与存货核算的实际成本不等，请重新获取成本。", "RevInventoryCostCheckValidator_3", "fi-ar-opplugin", seq));
                    }else {
                        this.addErrorMessage(checkCostEntity, ResManager.loadKDString("明细第%s行，“存货成本”与存货核算的实际成本不等，且单据已生成凭证。" +
                        "1.如需重新获取，请删除凭证。" +
                        "2.若无需重新获取，请忽略。", "RevInventoryCostCheckValidator_4", "fi-ar-opplugin", seq));
                    }

                }
            }
        }
    }

    /**
     * 比较明细存货成本与实际成本是否相同
     *
     * @param row               明细行
     * @param actualCostforRow  实际成本
     * @return boolean true：相同或实际成本为 null；false：不相同
     */
    private boolean sameInventoryCost(DynamicObject row, Map<Long, BigDecimal> actualCostforRow) {
        boolean same = true;
        long id = row.getLong("id");
        BigDecimal rowInventoryCost = row.getBigDecimal("e_inventorycost");

        BigDecimal actualCost = actualCostforRow.get(id);
        if (actualCost == null) {
            return same;
        }
        // compareTo ignores scale, so an actual cost of 12.5 and a stored cost of 12.50 count as
        // equal, where equals would call them different.
        if (actualCost.compareTo(rowInventoryCost) != 0) {
            same = false;
        }
        return same;
    }

    /**
     * Returns a map from bill entry id to summed actual cost; entries with no costed verify record
     * are absent rather than zero.
     */
    private Map<Long, BigDecimal> getActualCost(List<Long> revCfmIds) {
        // 根据收入确认单id，获取核销记录
        QFilter revCfmIdFilter = new QFilter("entry.e_billid", "in", revCfmIds);
        QFilter billTypeFilter = new QFilter("entry.e_billtype", "=", "ar_revcfmbill");
        // The three filters are combined, so a record must reference one of the ids, carry the
        // ar_revcfmbill bill type, and also satisfy the helper's extra filter built for the same
        // ids.
        QFilter commonFilter = ArApXDBHelper.getVerifyRecordXDBFilter("ar_revcfmbill", revCfmIds.toArray(new Long[0]), true);
        DynamicObject[] verifyRecords = BusinessDataServiceHelper.load("ar_verifyrecord",
                "id,billid,billdate,entry.e_billentryid",
                new QFilter[]{revCfmIdFilter,billTypeFilter,commonFilter});
        // 获取实际成本
        List<Long> verifyRecordIds = new ArrayList<>(10);
        // key：核销记录id，value：收入确认单分录id
        Map<Long, List<Long>> revCfmEntryMap = new HashMap<>(8);
        // Groups verify record ids by main bill id (billid), the shape the batch cost call takes;
        // mainBizDateMap keeps one billdate per main bill, and the last record read for that bill
        // wins.
        Map<Long, List<Long>> mainId2VrIdMap = new HashMap<>(16);
        Map<Long, Date> mainBizDateMap = new HashMap<>(16);
        for (DynamicObject verifyRecord : verifyRecords) {
            Long verifyRecordId = verifyRecord.getLong("id");
            verifyRecordIds.add(verifyRecordId);

            Long mainBillId = verifyRecord.getLong("billid");
            mainBizDateMap.put(mainBillId, verifyRecord.getDate("billdate"));
            List<Long> verifyRds = mainId2VrIdMap.get(mainBillId);
            if (verifyRds == null) {
                verifyRds = new ArrayList<>(16);
                verifyRds.add(verifyRecordId);
                mainId2VrIdMap.put(mainBillId, verifyRds);
            } else {
                verifyRds.add(verifyRecordId);
            }
            // 核销记录id：收入确认单分录id
            for (DynamicObject row : verifyRecord.getDynamicObjectCollection("entry")) {
                // A record's entry id list grows across its rows, so a record with rows for
                // entries 5 and 6 maps to [5, 6].
                List<Long> entryIds = revCfmEntryMap.get(verifyRecordId);
                if (entryIds == null) {
                    entryIds = new ArrayList<>(2);
                }
                entryIds.add(row.getLong("e_billentryid"));
                revCfmEntryMap.put(verifyRecordId, entryIds);
            }
        }
        // The result is keyed by verify record id, and only the actualCost key of each inner map
        // is read below.
        Map<Long, Map<String, BigDecimal>> verifyRecordActualCost = VerifyServiceHelper.
                getCostRecordActualCostByBatch(mainId2VrIdMap, mainBizDateMap);
        // key：收入确认单分录id，value：实际成本
        Map<Long, BigDecimal> revCfmEntryCostMap = new HashMap<>(8);
        for (Long verifyRecordId : verifyRecordIds) {
            Map<String, BigDecimal> costMap = verifyRecordActualCost.get(verifyRecordId);
            // Records the service returned no cost for are skipped, leaving their entries out of
            // the result unless another record covers them.
            if (costMap == null) {
                continue;
            }
            BigDecimal actualCost = costMap.get("actualCost");
            List<Long> entryIds = revCfmEntryMap.get(verifyRecordId);
            // Each entry of the record receives the record's whole actual cost, and costs from
            // several records add up: records costing 10 and 4 that both list entry 5 give entry 5
            // a total of 14.
            for (Long entryId : entryIds) {
                BigDecimal actualCostTemp = revCfmEntryCostMap.get(entryId);
                if (actualCostTemp == null) {
                    actualCostTemp = BigDecimal.ZERO;
                }
                revCfmEntryCostMap.put(entryId, actualCost.add(actualCostTemp));
            }
        }
        return revCfmEntryCostMap;
    }

}
