/*
 * Checks settlement records before they are unsettled, and rejects records that this operation
 * must not touch. validate first collects the main and assist bill ids of every record, grouped by
 * bill entity through setIdMapInfo. It then runs batch lookups up front: which bills still exist
 * (getExistIds), which pay bills have an upstream ap_finapbill, which receipt bills have
 * refund-notice records (getRefundRecordMap), and which bills have unfinished distributed
 * transactions. A per-record pass applies rules by settle relation, auto-settle type and
 * written-off flags, either flagging one record with addErrorMessage or addMessage, or throwing
 * KDBizException to stop the whole validation. For red-flush records it also rechecks bill
 * statuses and, through getEntryEntityKey, getEntryAmountField and isOverQuota, checks that
 * unsettling would not flip a bill entry's open amount against its payable amount.
 */
package kd.fi.ar.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.enums.SettleBillTypeEnum;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.kdtx.ec.ECServiceHelper;
import kd.fi.arapcommon.util.StdConfig;

/**
 * 结算记录反结算校验
 */
public class UnSettleValidator extends AbstractValidator {

    /**
     * Runs all checks for the records in this operation. The batch-wide queries are done once,
     * before the per-record loop, so most rules only do map or set lookups; red-flush records are
     * the exception and query bill status and amounts per record. A thrown KDBizException ends
     * validation for every record, while addErrorMessage and addMessage only flag the record they
     * are given.
     */
    @Override
    public void validate() {

        ExtendedDataEntity[] entities = getDataEntities();
        // 批量操作
        if (entities.length > 1) {
            // This check runs only when more than one record is submitted. The first red-flush
            // record found throws and stops the whole batch before any other check runs. A single
            // red-flush record goes on to the later, stricter red-flush checks instead.
            for (ExtendedDataEntity entity : entities) {
                DynamicObject settleRecord = entity.getDataEntity();
                // 红冲生成的结算记录不允许批量反结算
                if (settleRecord.getBoolean("iswrittenoff")) {
                    throw new KDBizException(
                            ResManager.loadKDString("红冲生成的结算记录不允许批量反结算。", "UnSettleValidator_0", "fi-ar-opplugin", new Object[0]));
                }
            }
        }

        // 待校验的单据ID(key-单据标识，value-待校验的ID数组)
        Map<String, Set<Long>> billIdInfoMap = new HashMap<>(3);
        // 所有单据ID集合
        List<String> billIds = new ArrayList<>(64);

        // Each record contributes its main bill id and the bill id of every assist row. The ids
        // are kept twice: grouped by entity for the existence query, and as strings in billIds,
        // which is the form the distributed-transaction lookup and the later getString-based
        // contains checks use.
        for (ExtendedDataEntity entity : entities) {
            DynamicObject settleRecord = entity.getDataEntity();
            // 主方单据ID
            setIdMapInfo(billIdInfoMap, settleRecord.getString("billentity"), settleRecord.getLong("mainbillid"));
            billIds.add(settleRecord.getString("mainbillid"));

            for (DynamicObject row : settleRecord.getDynamicObjectCollection("entry")) {
                // 辅方单据ID
                setIdMapInfo(billIdInfoMap, row.getString("e_billentity"), row.getLong("billid"));
                billIds.add(row.getString("billid"));
            }
        }
        // 存在的单据
        Set<Long> existIds = getExistIds(billIdInfoMap);
        // 单据已被删除
        if (ObjectUtils.isEmpty(existIds)) {
            // This is thrown only when no queried id exists at all. If some bills remain, the
            // deleted ones are reported record by record in the next loop.
            throw new KDBizException(
                    ResManager.loadKDString("所选结算记录的主辅方单据均被删除，不允许反结算。", "UnSettleValidator_1", "fi-ar-opplugin", new Object[0]));
        }

        // Every missing main or assist bill adds its own error, so one record can collect several
        // messages. A missing main bill is named by the record's billno, and a missing assist bill
        // by the row's billnum.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject settleRecord = dataEntity.getDataEntity();
            // 检查主方单据是否被删除
            if (!existIds.contains(settleRecord.getLong("mainbillid"))) {
                String billNo = settleRecord.getString("billno");
                String message = String.format(
                        ResManager.loadKDString("单据编号为%s的单据已删除，无法反结算相关结算记录。", "UnSettleValidator_2", "fi-ar-opplugin", new Object[0]),
                        billNo);
                addErrorMessage(dataEntity, message);
            }
            // 检查辅方单据是否被删除
            DynamicObjectCollection entry = settleRecord.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                if (!existIds.contains(row.getLong("billid"))) {
                    String billNo = row.getString("billnum");
                    String message =
                            String.format(ResManager.loadKDString("单据编号为%s的单据已删除，无法反结算相关结算记录。", "UnSettleValidator_2",
                                    "fi-ar-opplugin", new Object[0]), billNo);
                    addErrorMessage(dataEntity, message);
                }
            }
        }

        // Collects main pay-bill ids and main entry ids, but only for pay-against-receipt records
        // whose main bill is cas_paybill. These ids feed the upstream ap_finapbill lookup.
        Set<Long> billIdSet = new HashSet<>(8);
        // 分录ID
        Set<Long> billEntryIdSet = new HashSet<>(8);
        for (ExtendedDataEntity entity : entities) {
            DynamicObject settleRecord = entity.getDataEntity();
            if (SettleRelationEnum.PAYRECSETTLE.getValue().equals(settleRecord.getString("settlerelation"))
                    && "cas_paybill".equals(settleRecord.getString("billentity"))) {
                billIdSet.add(settleRecord.getLong("mainbillid"));
                billEntryIdSet.add(settleRecord.getLong("mainbillentryid"));
            }
        }

        // 获取上游单据为应付单的单据
        Map<Long, List<Long>> payBillFinApMap = new HashMap<>(8);
        // 不为空，再去取上游单据
        if (billIdSet.size() > 0) {
            // The lookup is skipped when no such record exists, which leaves the map empty. The
            // result is read below by main bill id. A non-empty list means the pay bill traces
            // back to an ap_finapbill: that blocks unsettling, and it also removes the record from
            // the refund-notice lookup.
            payBillFinApMap = BOTPHelper.loadNearUpBillIds("cas_paybill", "entry",
                    billIdSet.toArray(new Long[] {}), billEntryIdSet.toArray(new Long[] {}),
                    "ap_finapbill");

        }
        // 获取除应付单转收款单外的退款通知单记录
        Map<Long, DynamicObject> refundRecordMap = getRefundRecordMap(payBillFinApMap);
        // 查询所有未完成的单据id
        Set<String> unfinishedTxBillIds = ECServiceHelper.loadAllUnfinishedTxBillId(billIds);
        // Each record takes one branch. EAS-sourced records, and records whose main bill has an
        // unfinished transaction, get a message and nothing else. All other records go through the
        // relation rules, where several rules use continue to skip the remaining rules once they
        // have flagged the record.
        for (ExtendedDataEntity entity : entities) {
            DynamicObject object = entity.getDataEntity();
            DynamicObjectCollection entry = object.getDynamicObjectCollection("entry");

            // 判断是否是EAS集成的结算记录
            if ("fromeas".equals(object.getString("settletype"))) {
                addMessage(entity, ResManager.loadKDString("结算记录为EAS集成的数据，为保证数据一致性，不允许反结算。", "UnSettleValidator_23",
                        "fi-ar-opplugin", new Object[0]));

            } else if (unfinishedTxBillIds.contains(object.getString("mainbillid"))) {
                // 校验主方单据分布式事务完整性
                addMessage(entity,
                        ResManager.loadKDString(
                                "结算记录的主方单据存在未完成的分布式事务，不能反结算，请通过“联查>联查事务日志”功能查看对应的信息或在“分布式管理>分布式事务>事务查询”菜单查看相关信息。",
                                "UnSettleValidator_24", "fi-ar-opplugin", new Object[0]));
            } else {
                // 判断此结算记录结算关系和单据是否自动产生
                String settlerelation = object.getString("settlerelation");
                // Setting allowBotpUsettle to the exact string "true" lifts this restriction. With
                // it off and autosettletype "1", receipt-settle and AR-refund records are flagged
                // and skipped. Records with other relations go on to the checks below.
                String autoSettleType = object.getString("autosettletype");
                // 关联生成的结算记录（autosettletype=1），未开启配置时不允许在此反结算
                if (!"true".equals(StdConfig.get("allowBotpUsettle")) && "1".equals(autoSettleType)) {
                    // 应收收款的结算记录只能通过收款单取消收款反结算
                    if (SettleRelationEnum.RECSETTLE.getValue().equals(settlerelation)) {
                        addErrorMessage(entity, ResManager.loadKDString("结算关系为“应收收款”并且主方单据存在关联关系的结算记录，只能通过对收款单取消收款进行反结算。",
                                "UnSettleValidator_16", "fi-ar-opplugin", new Object[0]));
                        continue;
                    } else if (SettleRelationEnum.ARPAYSETTLE.getValue().equals(settlerelation)) {
                        addErrorMessage(entity, ResManager.loadKDString("结算关系为“应收退款”并且主方单据存在关联关系的结算记录，只能通过对付款单取消付款进行反结算。",
                                "UnSettleValidator_17", "fi-ar-opplugin", new Object[0]));
                        continue;
                    }
                }

                // Type "5" only adds this error. The else branch, which holds every remaining
                // rule, does not run for such records.
                if ("5".equals(autoSettleType)) {
                    // 收款认领按核心单据自动结算生成的结算记录，只能通过收款单取消收款反结算
                    addErrorMessage(entity, ResManager.loadKDString("结算关系为“应收收款”且辅方单据经收款认领按核心单据自动结算的结算记录，只能通过对收款单取消收款进行反结算。",
                            "UnSettleValidator_20", "fi-ar-opplugin", new Object[0]));

                } else {
                    // 付款冲收款：付款单上游存在财务应付单，或收款单存在退款通知记录时，不允许反结算
                    if (SettleRelationEnum.PAYRECSETTLE.getValue().equals(settlerelation)) {

                        // A pay bill with an upstream ap_finapbill blocks the record before the
                        // refund-notice check is reached, so the two errors never appear together.
                        Long mainBillId = object.getLong("mainbillid");
                        List<Long> finApBillIds = payBillFinApMap.get(mainBillId);
                        if (finApBillIds != null && finApBillIds.size() > 0) {
                            addErrorMessage(entity,
                                    ResManager.loadKDString("结算关系为“付款冲收款”，并且付款单上游存在财务应付单的退款退票业务，无法反结算。", "UnSettleValidator_19",
                                            "fi-ar-opplugin", new Object[0]));
                            continue;
                        }
                        // The record is blocked if any assist receipt bill has a refund-notice
                        // record in refundRecordMap. It is also blocked if its settletype is
                        // "auto", even with no refund record. For example, in a manual record
                        // whose second assist row's billid is in the map, the loop stops at that
                        // row and the record is flagged.
                        boolean hasRefundRecord = false;
                        // 判断收款单是否生成了退款通知单
                        for (DynamicObject asstEntry : entry) {
                            if (!ObjectUtils.isEmpty(refundRecordMap.get(asstEntry.getLong("billid")))) {
                                hasRefundRecord = true;
                                break;
                            }
                        }
                        String settleType = object.getString("settletype");
                        if (hasRefundRecord || "auto".equals(settleType)) {
                            addErrorMessage(entity, ResManager.loadKDString("结算关系为“付款冲收款”并且结算记录为退款退票业务生成的，不允许反结算。",
                                    "UnSettleValidator_22", "fi-ap-opplugin", new Object[0]));
                            continue;
                        }
                    }
                    // The write-off, bad-debt-loss and transfer checks are independent ifs without
                    // continue. A record flagged by one of them still runs the liquidation,
                    // red-flush and written-off checks below and may collect more messages.
                    if (!ObjectUtils.isEmpty(object) && Objects.equals(object.getString("settlerelation"),
                            SettleRelationEnum.ARWRITEOFF.getValue())) {
                        // 应收红蓝冲销的结算记录，只能通过反审核辅方单据进行反结算
                        addErrorMessage(entity, ResManager.loadKDString("结算关系为“应收红蓝冲销”的结算记录，只能通过反审核辅方单据反结算。",
                                "UnSettleValidator_6", "fi-ar-opplugin", new Object[0]));
                    }
                    if (Objects.equals(object.getString("settlerelation"),
                            SettleRelationEnum.BADDEBTLOSS.getValue())) {
                        // 坏账损失的结算记录，只能通过反审核辅方单据进行反结算。
                        addErrorMessage(entity, ResManager.loadKDString("结算关系为“坏账损失”的结算记录，只能通过反审核辅方单据反结算。",
                                "UnSettleValidator_7", "fi-ar-opplugin", new Object[0]));
                    }
                    if (!ObjectUtils.isEmpty(object) && Objects.equals(object.getString("settlerelation"),
                            SettleRelationEnum.ARTRANSFER.getValue())) {
                        // 应收的债权转移的结算记录，只能通过反审核辅方单据进行反结算。
                        addErrorMessage(entity, ResManager.loadKDString("结算关系为“债权转移”的结算记录，只能通过反审核辅方单据反结算。",
                                "UnSettleValidator_8", "fi-ar-opplugin", new Object[0]));
                    }
                    // Retention-money records (ARPREMSETTLE) skip every check below and receive
                    // only the error in the final else branch.
                    if (!Objects.equals(object.getString("settlerelation"),
                            SettleRelationEnum.ARPREMSETTLE.getValue())) {
                        // The loop stops at the first row that is a liquidation bill or has an
                        // unfinished transaction, so at most one of these two messages is added
                        // per record. On each row, the liquidation test is made first.
                        for (DynamicObject row : entry) {
                            // 未清项清理单生成的结算记录只能通过反审核反结算
                            String billType = row.getString("billtype");
                            if (SettleBillTypeEnum.LIQUIDATION.getValue().equals(billType)) {
                                addErrorMessage(entity, ResManager.loadKDString("“未清项清理单”生成的结算记录只能通过“反审核”来反结算。", "UnSettleValidator_15",
                                        "fi-ar-opplugin", new Object[0]));
                                break;
                            } else if (unfinishedTxBillIds.contains(row.getString("billid"))) {
                                addMessage(entity,
                                        ResManager.loadKDString(
                                                "结算记录的辅方单据存在未完成的分布式事务，不能反结算，请通过“联查>联查事务日志”功能查看对应的信息或在“分布式管理>分布式事务>事务查询”菜单查看相关信息。",
                                                "UnSettleValidator_25", "fi-ar-opplugin", new Object[0]));
                                break;
                            }
                        }

                        // Red-flush records get strict checks that throw instead of flagging, so
                        // one failing record rejects the whole operation. Bills of most entities
                        // must be in status "C", while cas_recbill and cas_paybill must be in
                        // status "D". For example, a cas_recbill main bill in status "C" passes
                        // the first test because of its entity but fails the second one.
                        if (object.getBoolean("iswrittenoff")) {
                            // 代表是红冲后生成的结算记录
                            // 校验主方单据状态
                            long mainBillId = object.getLong("mainbillid");
                            String mainBillEntity = object.getString("billentity");
                            QFilter mainIdFilter = new QFilter("id", "=", mainBillId);
                            DynamicObject mainBillStatus = QueryServiceHelper.queryOne(mainBillEntity,
                                    "billstatus", new QFilter[] {mainIdFilter});
                            // If the main bill returns no row, the rest of this record's checks
                            // are skipped, including the hadwrittenoff checks further down.
                            if (ObjectUtils.isEmpty(mainBillStatus)) {
                                continue;
                            }
                            if (!"C".equals(mainBillStatus.getString("billstatus")) &&
                                    !"cas_paybill".equals(mainBillEntity) &&
                                    !"cas_recbill".equals(mainBillEntity)) {
                                throw new KDBizException(
                                        ResManager.loadKDString("主方单据状态不等于已审核，无法反结算。", "UnSettleValidator_3",
                                                "fi-ar-opplugin", new Object[0]));
                            }
                            if (!"D".equals(mainBillStatus.getString("billstatus")) &&
                                    "cas_recbill".equals(mainBillEntity)) {
                                throw new KDBizException(
                                        ResManager.loadKDString("主方单据状态不等于已收款，不允许反结算。", "UnSettleValidator_13",
                                                "fi-ar-opplugin", new Object[0]));
                            }
                            if (!"D".equals(mainBillStatus.getString("billstatus")) &&
                                    "cas_paybill".equals(mainBillEntity)) {
                                throw new KDBizException(
                                        ResManager.loadKDString("主方单据状态为“已付款”，才允许反结算。", "UnSettleValidator_14",
                                                "fi-ar-opplugin", new Object[0]));
                            }
                            // 校验辅方单据状态
                            Map<String, Set<Long>> entryIdMap = new HashMap<>(entry.size());
                            // Assist ids are grouped by entity so that each entity's statuses come
                            // from one query. Every returned row must meet the same status rule as
                            // the main bill.
                            for (DynamicObject row : entry) {
                                String billEntity = row.getString("e_billentity");
                                long billId = row.getLong("billid");
                                setIdMapInfo(entryIdMap, billEntity, billId);
                            }
                            Set<Map.Entry<String, Set<Long>>> entryIdEntries = entryIdMap.entrySet();
                            for (Map.Entry<String, Set<Long>> entryIdEntry : entryIdEntries) {
                                String key = entryIdEntry.getKey();
                                Set<Long> value = entryIdEntry.getValue();

                                QFilter idFilter = new QFilter("id", "in", value);
                                DynamicObjectCollection billStatusList = getBillFields(key, "billstatus", idFilter);
                                for (DynamicObject billStatus : billStatusList) {
                                    if (!"C".equals(billStatus.getString("billstatus")) &&
                                            !"cas_paybill".equals(key) &&
                                            !"cas_recbill".equals(key)) {
                                        throw new KDBizException(
                                                ResManager.loadKDString("辅方单据状态不等于已审核，不允许反结算。", "UnSettleValidator_4",
                                                        "fi-ar-opplugin", new Object[0]));
                                    }
                                    if (!"D".equals(billStatus.getString("billstatus")) &&
                                            "cas_recbill".equals(key)) {
                                        throw new KDBizException(
                                                ResManager.loadKDString("辅方单据状态不等于已收款，不允许反结算。", "UnSettleValidator_9",
                                                        "fi-ar-opplugin", new Object[0]));
                                    }
                                    if (!"D".equals(billStatus.getString("billstatus")) &&
                                            "cas_paybill".equals(key)) {
                                        throw new KDBizException(
                                                ResManager.loadKDString("辅方单据状态不等于已付款，不允许反结算。", "UnSettleValidator_10",
                                                        "fi-ar-opplugin", new Object[0]));
                                    }
                                }
                            }
                            // 校验反结算后，主辅方单据金额是否超出
                            String mainSettleEntry = object.getString("settleentry"); // 结算分录类型：1 为明细分录，否则为计划行
                            long mainBillEntryId = object.getLong("mainbillentryid"); // 代表主方单据分录ID
                            // The entry key and amount field depend on both the entity and the
                            // settle-entry type. For example, ap_finapbill with "1" gives
                            // detailentry.unlockamt, and with any other value gives
                            // planentity.unplanlockamt. Combinations that are not listed give an
                            // empty string.
                            String mainEntryEntityKey = getEntryEntityKey(mainBillEntity, mainSettleEntry);
                            String mainEntryAmountField = getEntryAmountField(mainBillEntity, mainSettleEntry);
                            QFilter mainEntryFilter =
                                    new QFilter(mainEntryEntityKey + ".id", "=", mainBillEntryId);
                            DynamicObject mainBill = QueryServiceHelper.queryOne(mainBillEntity,
                                    mainEntryEntityKey + "." + mainEntryAmountField, new QFilter[] {mainEntryFilter});
                            // If the main entry is not found, this record skips the assist amount
                            // check and the hadwrittenoff checks.
                            if (ObjectUtils.isEmpty(mainBill)) {
                                continue;
                            }
                            // totalsettleamt is negated before the comparison. As a result,
                            // isOverQuota tests the sign of the open amount plus the settled
                            // amount against the payable amount.
                            BigDecimal mainAmount = object.getBigDecimal("mainpayableamt");
                            BigDecimal mainBillUnamount =
                                    mainBill.getBigDecimal(mainEntryEntityKey + "." + mainEntryAmountField);
                            BigDecimal mainTotalSettleaAmt = object.getBigDecimal("totalsettleamt").negate();
                            if (isOverQuota(mainAmount, mainBillUnamount, mainTotalSettleaAmt))
                                throw new KDBizException(
                                        ResManager.loadKDString("主方单据已结算金额需 ≤ 单据应收金额，请检查数据后操作。", "UnSettleValidator_11",
                                                "fi-ap-opplugin", new Object[0]));
                            // 校验辅方单据分录金额
                            Map<String, Set<Long>> billEntryIdMap = new HashMap<>(entry.size());
                            // settleMap keeps only one settle-entry type per entity. If rows of
                            // the same entity differ, the last row read decides which entry key
                            // and amount field are queried for all ids of that entity.
                            Map<String, String> settleMap = new HashMap<>(2);
                            for (DynamicObject row : entry) {
                                String billEntity = row.getString("e_billentity");
                                long billId = row.getLong("billentryid"); // 辅方单据分录id
                                setIdMapInfo(billEntryIdMap, billEntity, billId);
                                settleMap.put(billEntity, row.getString("e_settleentry"));

                            }
                            Set<Map.Entry<String, Set<Long>>> billEntryIdEntries = billEntryIdMap.entrySet();

                            for (Map.Entry<String, Set<Long>> billEntryIdEntry : billEntryIdEntries) {
                                String key = billEntryIdEntry.getKey();
                                // 代表辅方单据分录ID
                                Set<Long> value = billEntryIdEntry.getValue();
                                String sellteEntry = settleMap.get(key);
                                String entryEntityKey = getEntryEntityKey(key, sellteEntry);
                                String entryAmountField = getEntryAmountField(key, sellteEntry);
                                QFilter entryFilter = new QFilter(entryEntityKey + ".id", "in", value);
                                DynamicObjectCollection bills =
                                        getBillFields(key, entryEntityKey + ".id," + entryEntityKey + "."
                                                + entryAmountField, entryFilter);
                                // Each returned entry is matched to the settlement rows by
                                // billentryid, and only matched pairs are compared. An assist row
                                // whose entry was not returned by the query is not checked.
                                for (DynamicObject bill : bills) {
                                    for (DynamicObject row : entry) {
                                        BigDecimal amount = row.getBigDecimal("payableamt");
                                        BigDecimal billUnamount = bill
                                                .getBigDecimal(entryEntityKey + "." + entryAmountField);
                                        BigDecimal totalSettleaAmt = row.getBigDecimal("settleamt").negate();
                                        if (bill.getLong(entryEntityKey + ".id") == row.getLong("billentryid")) {
                                            if (isOverQuota(amount, billUnamount, totalSettleaAmt))
                                                throw new KDBizException(ResManager.loadKDString(
                                                        "辅方单据已结算金额需 ≤ 单据应收金额，请检查数据后操作。", "UnSettleValidator_12",
                                                        "fi-ar-opplugin", new Object[0]));
                                        }
                                    }
                                }
                            }

                        }

                        // Runs for every non-retention record that was not skipped above, whether
                        // or not it is a red-flush record.
                        if (object.getBoolean("hadwrittenoff")) {
                            // 已经被红冲的结算记录，不允许反结算
                            addErrorMessage(entity,
                                    ResManager.loadKDString("结算记录已被红冲，无法反结算。", "UnSettleValidator_5", "fi-ar-opplugin", new Object[0]));
                        } else {
                            // 多行辅方中存在已被红冲的行时，不允许整单反结算
                            boolean result = false;
                            // The row-level written-off check applies only when there is more than
                            // one assist row. A single-row record is judged by the record-level
                            // hadwrittenoff flag alone.
                            if (entry.size() > 1) {
                                for (DynamicObject entry0 : entry) {
                                    boolean hadWriteOff = entry0.getBoolean("e_hadwrittenoff");
                                    if (hadWriteOff) {
                                        result = true;
                                        break;
                                    }
                                }
                                if (result) {
                                    addErrorMessage(entity, ResManager.loadKDString(
                                            "结算记录的辅方存在被红冲和需要反结算的数据，不允许结算记录反结算，请反操作需要反结算的辅方单据。", "UnSettleValidator_18",
                                            "fi-ar-opplugin", new Object[0]));
                                }
                            }
                        }
                    } else {
                        // 转出质保金的结算记录，只能通过反审核辅方单据进行反结算
                        addErrorMessage(entity, ResManager.loadKDString("结算关系为“转出质保金”的结算记录，只能通过反审核辅方单据反结算。",
                                "UnSettleValidator_21", "fi-ap-opplugin", new Object[0]));
                    }
                }
            }
        }

    }

    // 反结算后的金额与原金额方向相反时视为超额
    private boolean isOverQuota(BigDecimal priceandTaxTotal, BigDecimal billUnamount, BigDecimal totalSettleaAmt) {
        // Multiplies the payable amount by (open amount minus the given settled amount) and fails
        // only when the product is negative, that is, when the two have opposite signs. Example:
        // payable 100, open 30, totalsettleamt -50. The caller passes 50, and 100 × (30 − 50) =
        // −2000, so the check fails. With totalsettleamt 70 the product is 100 × 100 = 10000,
        // which passes. A zero product, for instance with a zero payable amount, also passes.
        return priceandTaxTotal.multiply(billUnamount.subtract(totalSettleaAmt)).compareTo(BigDecimal.ZERO) < 0;
    }

    // 获取付款冲收款中辅方收款单对应的退款通知记录
    private Map<Long, DynamicObject> getRefundRecordMap(Map<Long, List<Long>> payBillFinApMap) {
        // 辅方收款单ID
        Set<Long> recBillIds = new HashSet<>(8);
        // Only pay-against-receipt records whose main bill has no upstream ap_finapbill are
        // considered, because records with one are already blocked earlier. The assist bill ids of
        // these records are taken as receipt bill ids.
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject bill = entity.getDataEntity();
            Long mainBillId = bill.getLong("mainbillid");
            String settlerelation = bill.getString("settlerelation");
            // 不是应付单转收款单业务
            if (SettleRelationEnum.PAYRECSETTLE.getValue().equals(settlerelation)
                    && ObjectUtils.isEmpty(payBillFinApMap.get(mainBillId))) {
                DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
                for (DynamicObject asstEntry : entry) {
                    recBillIds.add(asstEntry.getLong("billid"));
                }
            }
        }
        // 按收款单ID索引退款通知记录
        Map<Long, DynamicObject> refundRecordMap = new HashMap<>(8);
        // No query runs when no ids were collected, and an empty map is returned. When several
        // refund records share a recbillid, the last one loaded is kept; that is enough here
        // because callers only test whether an entry is present.
        if (!recBillIds.isEmpty()) {
            DynamicObject[] refundRecords = BusinessDataServiceHelper.load(
                    "ap_refundrenote_record",
                    "id,recbillid",
                    new QFilter[] {
                            new QFilter("recbillid", "in", recBillIds)
                    });
            for (DynamicObject refundRecord : refundRecords) {
                refundRecordMap.put(refundRecord.getLong("recbillid"), refundRecord);
            }
        }
        return refundRecordMap;
    }

    /**
     * 获取已经存在的单据ID
     * 
     * @param map 包含主辅方单据ID的map
     * @return 已经存在的单据ID
     */
    private Set<Long> getExistIds(Map<String, Set<Long>> map) {
        // 已经存在的单据ID
        Set<Long> existIds = new HashSet<>(10);
        // Each entity is queried once with an in filter on its ids. The returned ids from all
        // entities go into one flat set, so callers test existence by id alone, without the
        // entity.
        Set<Map.Entry<String, Set<Long>>> entries = map.entrySet();
        for (Map.Entry<String, Set<Long>> entry : entries) {
            String key = entry.getKey();
            Set<Long> value = entry.getValue();

            QFilter idFilter = new QFilter("id", "in", value);
            DynamicObjectCollection bills = QueryServiceHelper.query(key, "id", new QFilter[] {idFilter});
            if (bills.isEmpty()) {
                continue;
            }
            for (DynamicObject bill : bills) {
                existIds.add(bill.getLong("id"));
            }
        }
        return existIds;
    }

    /**
     * 将单据ID放入map中
     * 
     * @param map 装载单据ID的map
     * @param entity 表标识
     * @param id 单据ID
     */
    private void setIdMapInfo(Map<String, Set<Long>> map, String entity, long id) {
        // Creates the set the first time an entity is seen. Repeated ids collapse in the HashSet,
        // so a bill settled on several rows is queried only once.
        Set<Long> ids = map.get(entity);
        if (ids != null) {
            ids.add(id);
        } else {
            Set<Long> idSet = new HashSet<>(10);
            idSet.add(id);
            map.put(entity, idSet);
        }
    }

    /**
     * 封装获取分录实体key
     * 
     * @param entity 实体
     * @param settleEntry 结算分录类型
     * @return 分录key
     */
    private String getEntryEntityKey(String entity, String settleEntry) {
        // Settle-entry type "1" selects the detail entry; any other value, including null, selects
        // the plan entry. Entities that are not listed for a type get an empty string, and the
        // callers build field paths from it as it is.
        if ("1".equals(settleEntry)) {
            if ("ar_finarbill".equals(entity)) {
                return "entry";
            } else if ("ap_finapbill".equals(entity)) {
                return "detailentry";
            } else if ("cas_recbill".equals(entity) || "cas_paybill".equals(entity)
                    || "ar_receivedbill".equals(entity) || "ap_paidbill".equals(entity)) {
                return "entry";
            } else if ("ar_baddebtlossbill".equals(entity)) {
                return "planentry";
            } else if ("ar_liquidation".equals(entity)) {
                return "entryentity";
            }
        } else {
            if ("ap_finapbill".equals(entity) || "ar_finarbill".equals(entity)
                    || "ar_baddebtlossbill".equals(entity)) {
                return "planentity";
            }
        }
        return "";
    }

    /**
     * 封装获取分录金额字段key
     *
     * @param entity 实体
     * @param settleEntry 结算分录类型
     * @return 金额字段key
     */
    private String getEntryAmountField(String entity, String settleEntry) {
        // Mirrors getEntryEntityKey case for case, so the two methods must change together. For
        // example, ar_baddebtlossbill gives planentry.e_unlockamt for type "1" and
        // planentity.p_unlockamt for any other type.
        if ("1".equals(settleEntry)) {
            if ("ar_finarbill".equals(entity)) {
                return "e_unlockamt";
            } else if ("ap_finapbill".equals(entity)) {
                return "unlockamt";
            } else if ("cas_recbill".equals(entity) || "cas_paybill".equals(entity)
                    || "ar_receivedbill".equals(entity) || "ap_paidbill".equals(entity)) {
                return "e_unsettledamt";
            } else if ("ar_baddebtlossbill".equals(entity)) {
                return "e_unlockamt";
            } else if ("ar_liquidation".equals(entity)) {
                return "unsettleamt";
            }
        } else {
            if ("ap_finapbill".equals(entity) || "ar_finarbill".equals(entity)) {
                return "unplanlockamt";
            } else if ("ar_baddebtlossbill".equals(entity)) {
                return "p_unlockamt";
            }
        }
        return "";
    }

    /**
     * Wraps a single filter in an array for QueryServiceHelper.query. selectedFields is a
     * comma-separated field list, as built for the assist entry query.
     */
    private DynamicObjectCollection getBillFields(String entity, String selectedFields,
            QFilter filter) {

        return QueryServiceHelper.query(entity, selectedFields, new QFilter[] {filter});
    }



}
