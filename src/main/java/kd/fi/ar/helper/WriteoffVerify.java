/*
 * Checks whether a batch of receivable bills may be written off, returning a CheckResult that
 * carries the first failure found. check first loads batch-wide data once: ids held by unfinished
 * distributed transactions (from getAllUnFinishedIds), direct downstream bills, debt-transfer
 * bills and premium bills that reference these ids. It then loads each bill and applies its rules
 * in a fixed order, stopping at the first bill that breaks one. After every bill passes, it also
 * requires that revenue confirmation bills linked through verify records are audited. A per-call
 * map caches the ar_003 parameter per organisation across loop iterations.
 */
package kd.fi.ar.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ar.vo.CheckResult;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.enums.BillStatusEnum;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 冲销校验
 */
public class WriteoffVerify {
    /**
     * Every field the loop in check reads from a bill, including the entry and planentity line
     * amounts, comes from this list, so a new rule that reads another bill field needs that field
     * added here.
     */
    private static final String WRITE_OFF_PROS = "org,id,billno,sourcebilltype,billstatus, settlestatus, iswrittenoff, verifystatus, entry, e_lockedamt, e_settledamt, hadwrittenoff, planentity, planlockedamt, plansettledamt,ispremium,billsrctype";


    /**
     * Returns as soon as one bill fails a rule, so the message names only that bill. When
     * everything passes, setMessage and setIspass are never called, and the result keeps whatever
     * state CheckResult starts with. isCheckInv only switches on the rule for bills generated from
     * invoice applications.
     */
    public static CheckResult check(Object[] pks, boolean isCheckInv) {
        CheckResult result = new CheckResult();

        // An empty id array stops here before any query is run.
        if (ObjectUtils.isEmpty(pks)) {
            result.setMessage(ResManager.loadKDString("传入的单据id不能为空。", "WriteoffVerify_11", "fi-ar-common", new Object[0]));
            result.setIspass(false);
            return result;
        }

        // 校验未完成的分布式事务
        Set<String> unFinishedIds = getAllUnFinishedIds(pks);
        //组织id+参数值
        Map<Long, Integer> settleModelParam = new HashMap<>(2);
        // 获取直接下游单据
        Set<Long> pkSet = Stream.of(pks).map(pk->(Long)pk).collect(Collectors.toSet());
        // Each pk is cast to Long, so ids of any other type throw here. The map is keyed by bill
        // id, then by target entity name.
        Map<Long, Map<String, Set<Long>>> dirtTargetBillMap = BOTPHelper.findDirtTargetBillMap("ar_finarbill", pkSet.toArray(new Long[0]));
        //获取是否有生成的过债权转移的单据
        QFilter qf = new QFilter("istransfer", "=", Boolean.TRUE);
        qf.and("sourcebilltype", "=", "ar_finarbill");
        List<String> pkList = Stream.of(pks).map(String::valueOf).collect(Collectors.toList());
        qf.and("sourcebillid", "in", pkList);
        // Transfer bills are receivable bills flagged istransfer whose sourcebillid is one of the
        // given ids; those source ids mark bills that already had their debt transferred.
        DynamicObjectCollection transferBills = QueryServiceHelper.query("ar_finarbill", "sourcebillid", new QFilter[]{qf});
        Set<Long> isTransferPks = transferBills.stream().map(transferBill -> transferBill.getLong("sourcebillid")).collect(Collectors.toSet());
        //过滤是否关联下游质保金单
        String[] pksStr = Arrays.stream(pks).map(Object::toString).toArray(String[]::new);

        QFilter sourceBillFilter = new QFilter("sourcebilltype", "=", "ar_finarbill");
        sourceBillFilter.and("sourcebillid", "in", pksStr);
        QFilter premiumFilter = new QFilter("ispremium", "=", Boolean.TRUE);
        // Premium bills sourced from these ids are loaded with only their line settlement amounts,
        // then grouped by sourcebillid for the per-bill check further down.
        DynamicObject[] premiumBills = BusinessDataServiceHelper.load("ar_finarbill", "sourcebillid,entry.e_settledamt,entry.e_lockedamt", new QFilter[]{sourceBillFilter,premiumFilter});
        Map<Long, List<DynamicObject>> premiumBillsMap = Stream.of(premiumBills).collect(Collectors.groupingBy(premiumBill -> premiumBill.getLong("sourcebillid")));

        QFilter qFilter = new QFilter("id", "in", pks);
        // Ids that match no bill are skipped without error, because the loop runs only over the
        // bills that were loaded.
        DynamicObject[] finArBills = BusinessDataServiceHelper.load("ar_finarbill", WRITE_OFF_PROS, new QFilter[]{qFilter});

        for (DynamicObject finArBill : finArBills) {
            Long id = finArBill.getLong("id");
            String billno = finArBill.getString("billno");

            //当单据来源类型为EAS集成时不允许冲销
            if (BillSrcTypeEnum.FROMEAS.getValue().equals(finArBill.getString("billsrctype"))){
                result.setMessage(String.format(ResManager.loadKDString("财务应收单（编号：%s）为EAS集成方案同步的单据，为保证数据一致性，不允许冲销。", "WriteoffVerify_14", "fi-ar-common", new Object[0]),billno));
                result.setIspass(false);
                return result;
            }
            // Both key forms are tested, matching the plain and the entity-prefixed ids that
            // getAllUnFinishedIds collects.
            if (unFinishedIds.contains(String.valueOf(id)) || unFinishedIds.contains("ar_finarbill#" + id)) {
                result.setMessage(ResManager.loadKDString("%s存在未完成的核销分布式事务，不能冲销，请通过“联查>联查事务日志”功能查看对应的信息或在“配置工具>分布式事务>事务查询”菜单查看相关信息。", "WriteoffVerify_10", "fi-ar-common", billno));
                result.setIspass(false);
                return result;
            }
            if (!BillStatusEnum.AUDIT.getValue().equals(finArBill.getString("billstatus"))) {
                result.setMessage(ResManager.loadKDString("%s冲销失败，请审核后重试。", "WriteoffVerify_0", "fi-ar-common", billno));
                result.setIspass(false);
                return result;
            }

            if (finArBill.getBoolean("ispremium")) {
                result.setMessage(ResManager.loadKDString("“%s”质保金单据不能冲销。", "WriteoffVerify_12", "fi-ar-common", billno));
                result.setIspass(false);
                return result;
            }
            // The invoice-application source rule is applied only when the caller passes
            // isCheckInv as true.
            if (isCheckInv && "sim_original_bill".equals(finArBill.get("sourcebilltype"))) {
                result.setMessage(ResManager.loadKDString("财务应收单%s根据开票申请单生成，请在发票云进行红冲或作废冲销财务应收单。", "WriteoffVerify_1", "fi-ar-common", billno));
                result.setIspass(false);
                return result;
            }
            // The organisation id is the cache key for the ar_003 lookup below.
            long orgId = finArBill.getDynamicObject("org").getLong("id");

            //不允许重复冲销
            if (finArBill.getBoolean("iswrittenoff")) {
                result.setMessage(ResManager.loadKDString("%s冲销单据无法再次冲销。", "WriteoffVerify_2", "fi-ar-common", billno));
                result.setIspass(false);
                return result;
            }
            if (finArBill.getBoolean("hadwrittenoff")) {
                result.setMessage(ResManager.loadKDString("单据（编号：%s）已经被冲销，不允许再次冲销。", "WriteoffVerify_3", "fi-ar-common", billno));
                result.setIspass(false);
                return result;
            }

            //参数ar_003为1时校验明细，为2时校验收款计划：锁定金额需等于已结算金额
            Integer settleModel = settleModelParam.get(orgId);
            // Fetches the parameter once per organisation per call. For example, bills from
            // organisations 10, 10 and 20 cause two fetches.
            if (EmptyUtils.isEmpty(settleModel)) {
                settleModel = SystemParameterHelper.getParameterInteger(orgId, "ar_003");
                settleModelParam.put(orgId, settleModel);
            }
            //下游单据金额状态
            if (settleModel == 1) {
                DynamicObjectCollection entries = finArBill.getDynamicObjectCollection("entry");
                for (DynamicObject entry : entries) {
                    BigDecimal lockedAmt = entry.getBigDecimal("e_lockedamt");
                    BigDecimal settledAmt = entry.getBigDecimal("e_settledamt");
                    //金额相等或存在空值时允许冲销
                    if (null != lockedAmt && null != settledAmt) {
                        if (lockedAmt.compareTo(settledAmt) != 0) {
                            result.setMessage(ResManager.loadKDString("单据（编号：%s）的下游单据处于在途状态，不允许冲销。", "WriteoffVerify_4", "fi-ar-common", billno));
                            result.setIspass(false);
                            return result;
                        }
                    }
                }
            } else if (settleModel == 2) {
                DynamicObjectCollection entries = finArBill.getDynamicObjectCollection("planentity");
                for (DynamicObject entry : entries) {
                    BigDecimal lockedAmt = entry.getBigDecimal("planlockedamt");
                    BigDecimal settledAmt = entry.getBigDecimal("plansettledamt");
                    //金额相等或存在空值时允许冲销
                    if (null != lockedAmt && null != settledAmt) {
                        if (lockedAmt.compareTo(settledAmt) != 0) {
                            result.setMessage(ResManager.loadKDString("单据（编号：%s）的下游单据处于在途状态，不允许冲销。", "WriteoffVerify_4", "fi-ar-common", billno));
                            result.setIspass(false);
                            return result;

                        }
                    }
                }
            }

            //是否已经清理
            //是否已经债权转移
            long finPK = finArBill.getLong("id");
            // The clearing, bad-debt, transfer and premium checks all sit inside this block, so a
            // bill with no direct downstream bills skips every one of them, including the transfer
            // check.
            Map<String, Set<Long>> targetBills = dirtTargetBillMap.get(finPK);
            if (targetBills != null) {
                Set<String> keySet = targetBills.keySet();
                if (keySet.contains("ar_liquidation")) {
                    result.setMessage(ResManager.loadKDString("单据（编号：%s）已进行过清理，不允许冲销。", "WriteoffVerify_5", "fi-ar-common", billno));
                    result.setIspass(false);
                    return result;
                }
                // 是否已经过坏账损失
                if (keySet.contains("ar_baddebtlossbill")) {
                    result.setMessage(ResManager.loadKDString("单据（编号：%s）已进行过坏账损失，不允许冲销。","WriteoffVerify_6", "fi-ar-common", billno));
                    result.setIspass(false);
                    return result;
                }
                if (isTransferPks.contains(finArBill.getLong("id"))) {
                    result.setMessage(ResManager.loadKDString("单据（编号：%s）已进行过债权转移，不允许冲销。", "WriteoffVerify_7", "fi-ar-common", billno));
                    result.setIspass(false);
                    return result;
                }

                //校验直接下游质保金单是否有结清信息
                List<DynamicObject> finprems = premiumBillsMap.get(finPK);
                // When no premium bill points to this bill, there is no premium bill to check.
                if (EmptyUtils.isEmpty(finprems)) {
                    // An empty list lets the loop below run zero times instead of failing on a
                    // missing map entry.
                    finprems = new ArrayList<>();
                }

                // Every line of each premium bill must have equal locked and settled amounts,
                // using the same null-skipping rule as the bill's own lines.
                for (DynamicObject finprem : finprems){
                    DynamicObjectCollection prmentries = finprem.getDynamicObjectCollection("entry");
                    for (DynamicObject entry : prmentries) {
                        BigDecimal lockedAmt = entry.getBigDecimal("e_lockedamt");
                        BigDecimal settledAmt = entry.getBigDecimal("e_settledamt");
                        //金额相等或存在空值时允许冲销
                        if (null != lockedAmt && null != settledAmt) {
                            if (lockedAmt.compareTo(settledAmt) != 0) {
                                result.setMessage(ResManager.loadKDString("%s下游质保金单据的下游单据处于在途状态，不允许冲销。", "WriteoffVerify_13", "fi-ar-common", billno));
                                result.setIspass(false);
                                return result;
                            }
                        }
                    }

                }
            }

            // The last per-bill rule is delegated to FinArBillHelper. Any non-empty message it
            // returns fails the check with that text.
            String message = FinArBillHelper.getWriteOffCheckMessage(finArBill);
            if (EmptyUtils.isNotEmpty(message)) {
                result.setMessage(message);
                result.setIspass(false);
                return result;
            }
        }
        //收入核销生成的收入确认单需为已审核状态才能冲销
        DynamicObject[] records = BusinessDataServiceHelper.load("ar_revcrm_verifyrecord", "entry.revbillid", new QFilter[]{new QFilter("entry.billid", "in", pks)});
        Set<Long> revAdjustBillIds = Arrays.stream(records).map(record -> record.getDynamicObjectCollection("entry")).flatMap(Collection::stream).map(revEntry -> revEntry.getLong("revbillid")).collect(Collectors.toSet());
        DynamicObject[] revAdjustBills = BusinessDataServiceHelper.load("ar_revcfmbill", "fbillno,billstatus", new QFilter[]{new QFilter("id", "in", revAdjustBillIds)});
        for (DynamicObject revAdjustBill : revAdjustBills) {
            // Only status C is accepted here, and the message names no bill because it is raised
            // for the batch as a whole.
            if (!"C".equals(revAdjustBill.getString("billstatus"))) {
                result.setMessage(ResManager.loadKDString("通过应收收入核销生成的调整类型的收入确认单不是已审核状态，无法冲销。", "WriteoffVerify_9", "fi-ar-common", new Object[0]));
                result.setIspass(false);
                return result;
            }
        }
        return result;
    }


    /**
     * Collects the ids that unfinished transactions hold in two forms: plain bill ids and
     * entity-prefixed ids used in the multi-main case. Returning both lets check match a bill
     * under either key.
     */
    private static Set<String> getAllUnFinishedIds(Object[] pks) {
        Set<String> unFinishedIds = new HashSet<>(32);

        List<String> billIds4Msmod = new ArrayList<>(pks.length);// 多主场景，格式为 ar_finarbill#单据id
        List<String> billIds = new ArrayList<>(pks.length);

        for (Object pk : pks) {
            billIds.add(pk.toString());
            billIds4Msmod.add("ar_finarbill#" + pk.toString());
        }

        // 校验未完成的分布式事务
        Map<String, List<String>> unfinishedTxBusinessInfo = TxCheckUtil.loadUnfinishedTxBusinessInfo(billIds);
        // Only the lists in the map are merged. The keys are not used.
        if (!ObjectUtils.isEmpty(unfinishedTxBusinessInfo)) {
            for (Map.Entry<String, List<String>> entry : unfinishedTxBusinessInfo.entrySet()) {
                unFinishedIds.addAll(entry.getValue());
            }
        }
        // The prefixed ids are checked with a separate lock lookup, and any ids it returns are
        // added to the same set.
        List<String> unFinishedIds4Msmod = TxCheckUtil.getLocked(billIds4Msmod);
        if (!ObjectUtils.isEmpty(unFinishedIds4Msmod)) {
            unFinishedIds.addAll(unFinishedIds4Msmod);
        }

        return unFinishedIds;

    }


}
