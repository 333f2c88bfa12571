/*
 * Static AR settlement facade: most methods pass straight through to CommonSettleServiceHelper,
 * with the save and VO-to-dynamic conversions passing true as their flag. getEntityByRelation
 * gives the main and assistant entity names for four settle relations. Two pairs of lookups find
 * open receipt bills whose entries share a core bill number with the given AR bills. The
 * list-based lookups group the found bill ids by each org's "ar_003" parameter, defaulting to "1";
 * the array-based variants call them with an empty parameter map and merge every group into one
 * set.
 */
package kd.fi.ar.mservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.util.StringUtils;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 应收核销服务类
 *
 */
@SdkDeprecated
public class SettleServiceHelper {

    /**
     * 保存核销记录
     *
     * @return
     */
    public static List<Object> saveSettleRecord(DynamicObject[] results) {
        // The true flag is passed on to the common helper together with the records.
        return CommonSettleServiceHelper.saveSettleRecord(results, true);
    }

    /**
     * 自动核销(同币种)
     *
     * @param mainList   待核销主单
     * @param asstList   待核销辅单
     * @param scheme     核销方案
     * @param settleType 核销类型
     * @return
     */
    public static List<SettleRecordVO> settle(List<BillSettleVO> mainList, List<BillSettleVO> asstList, SettleSchemeVO scheme, String settleType) {
        return CommonSettleServiceHelper.settle(mainList, asstList, scheme, settleType);
    }

    /**
     * 自结算(同币种)
     *
     * @param mainList
     * @param asstList
     * @param scheme
     * @param settleType
     * @return
     */
    public static List<SettleRecordVO> settleSelf(List<BillSettleVO> mainList, List<BillSettleVO> asstList, SettleSchemeVO scheme, String settleType) {
        return CommonSettleServiceHelper.settleSelf(mainList, asstList, scheme, settleType);
    }

    /**
     * 自动核销(不同币种)
     *
     * @param mainList   待核销主单
     * @param asstList   待核销辅单
     * @param scheme     核销方案
     * @param settleType 核销类型
     * @return
     */
    public static List<SettleRecordVO> diffCurrencySettle(List<BillSettleVO> mainList, List<BillSettleVO> asstList, SettleSchemeVO scheme, String settleType) {
        return CommonSettleServiceHelper.diffCurrencySettle(mainList, asstList, scheme, settleType);
    }

    /**
     * VO转DYN
     *
     * @param resultList
     * @return
     */
    @SdkDeprecated
    public static DynamicObject[] converVO2Dyn(List<SettleRecordVO> resultList) {
        // Converts with the flag set to true, matching saveSettleRecord above.
        return CommonSettleServiceHelper.converVO2Dyn(resultList, true);
    }

    /**
     * 动态化对象转SettleRecordVO
     *
     * @param result
     * @return
     */
    public static SettleRecordVO converDyn2VO(DynamicObject result) {
        return CommonSettleServiceHelper.converDyn2VO(result);
    }

    /**
     * Returns the main entity then the assistant entity; the self relations repeat one entity
     * twice, and any other relation, null included, returns an empty list.
     */
    public static List<String> getEntityByRelation(String settleRelation) {
        List<String> list = new ArrayList<>();
        if (SettleRelationEnum.RECSETTLE.getValue().equals(settleRelation)) {
            list.add("ar_finarbill");//主表单据
            list.add("cas_recbill");// 收款单
        } else if (SettleRelationEnum.ARSELF.getValue().equals(settleRelation)) {
            list.add("ar_finarbill");//主表单据
            list.add("ar_finarbill");//从表单据
        } else if (SettleRelationEnum.RECSELF.getValue().equals(settleRelation)) {
            list.add("cas_recbill");//主表单据
            list.add("cas_recbill");//从表单据
        } else if (SettleRelationEnum.ARAPSETTLE.getValue().equals(settleRelation)) {
            list.add("ar_finarbill");// 应收单
            list.add("ap_finapbill");// 应付单
        }
        return list;
    }

    /**
     * 根据AR单获取未结算的期初预收单
     * @param arBills 应收单
     * @return "核心单据编码"匹配的预收单
     */
    @Deprecated
    public static Set<Long> getRecedBillIdsByCoreBill(DynamicObject[] arBills) {
        Set<Long> recedBillIds = new HashSet<>(8);
        // A null or empty array returns an empty set without querying.
        if (arBills == null || arBills.length == 0) {
            return recedBillIds;
        }
        // 无组织参数，按默认核销模式
        Map<String, Set<Long>> asstBillIdByModelMap = getRecedBillIdsByCoreBill(Arrays.asList(arBills), new HashMap(2));
        for(Map.Entry<String,Set<Long>> entry : asstBillIdByModelMap.entrySet()){
            recedBillIds.addAll(entry.getValue());
        }
        return recedBillIds;
    }

    /**
     * 根据AR单获取未结算的期初预收单
     * @param arBills 应收单
     * @return 按核销模式分组的"核心单据编码"匹配的预收单
     */
    public static Map<String,Set<Long>> getRecedBillIdsByCoreBill(List<DynamicObject> arBills, Map<Long,Map<String, Object>> appParametersMap) {
        Map<String,Set<Long>> result = new HashMap<>(8);
        if(ObjectUtils.isEmpty(arBills)){
            return result;
        }
        // 核心单据编码
        Set<String> coreBillNos = new HashSet<>(8);
        // 核心单据分录序号
        Set<String> coreBillSeqs = new HashSet<>(8);
        // 组织ids
        Set<Long> orgIds = new HashSet<>(8);
        // Each bill adds its org id; an entry adds its core bill number and sequence only when
        // both are non-empty, so an entry with a number but no sequence is ignored.
        for (DynamicObject main : arBills) {
            orgIds.add(main.getLong("org.id"));
            DynamicObjectCollection mainEntrys = main.getDynamicObjectCollection("entry");
            for (DynamicObject mainEntry : mainEntrys) {
                String coreBillNo = mainEntry.getString("e_corebillno");
                String coreBillseq = mainEntry.getString("e_corebillentryseq");
                if (!StringUtils.isEmpty(coreBillNo) && !StringUtils.isEmpty(coreBillseq)) {
                    coreBillNos.add(coreBillNo);
                    coreBillSeqs.add(coreBillseq);
                }
            }
        }
        // The query runs only if at least one entry had both values; the sequences gate the query
        // here, while the filter below uses the numbers and orgs.
        if (coreBillNos.size() > 0 && coreBillSeqs.size() > 0) {
            // A bill matches when its status is "C", its org is one of the AR bills' orgs, an
            // entry core bill number is in the collected set, and an entry unsettled amount is not
            // zero.
            QFilter[] recedFilter = new QFilter[]{new QFilter("billstatus", "=", "C"),
                    new QFilter("entry.e_corebillno", "in", coreBillNos),
                    new QFilter("org", "in", orgIds),
                    new QFilter("entry.e_unsettledamt", "<>", 0)};
            // try-with-resources closes the DataSet even if a row throws; rows come sorted by
            // bizdate.
            try (DataSet receivedDataSet = QueryServiceHelper.queryDataSet("query_received_bill", "ar_receivedbill", "id,org", recedFilter, "bizdate")) {
                for (Row received : receivedDataSet) {
                    Long billId = received.getLong("id");
                    // Example: if org 100 maps to {"ar_003": "2"}, its bill joins group "2"; if
                    // org 200 has no entry or an empty map, its bill stays in group "1"; a present
                    // map without "ar_003" gives a null group key.
                    Map<String, Object> orgParametersMap = appParametersMap.get(received.getLong("org"));
                    String settleModel = "1";
                    if(!ObjectUtils.isEmpty(orgParametersMap)){
                        settleModel = (String) orgParametersMap.get("ar_003");
                    }
                    // getOrDefault plus put creates a group on first use; the set then drops
                    // repeated bill ids within a group.
                    Set<Long> asstBillIds = result.getOrDefault(settleModel, new HashSet<>(64));
                    asstBillIds.add(billId);
                    result.put(settleModel, asstBillIds);
                }
            }
        }
        return result;
    }

    /**
     * 获取"核心单据编码"匹配的收款单
     * @param arBills 应收单
     * @return 收款单
     */
    @Deprecated
    public static Set<Long> getRecBillIdsByCoreBill(DynamicObject[] arBills) {
        Set<Long> recBillIds = new HashSet<>(8);
        // A null or empty array returns an empty set without querying.
        if (arBills == null || arBills.length == 0) {
            return recBillIds;
        }
        // 无组织参数，按默认核销模式
        Map<String, Set<Long>> asstBillIdByModelMap = getRecBillIdsByCoreBill(Arrays.asList(arBills), new HashMap(2));
        for(Map.Entry<String,Set<Long>> entry : asstBillIdByModelMap.entrySet()){
            recBillIds.addAll(entry.getValue());
        }
        return recBillIds;
    }


    /**
     * 获取"核心单据编码"匹配的收款单
     * @param arBills 应收单
     * @return 按核销模式分组的收款单
     */
    public static Map<String, Set<Long>> getRecBillIdsByCoreBill(List<DynamicObject> arBills, Map<Long,Map<String, Object>> appParametersMap) {
        Map<String,Set<Long>> result = new HashMap<>(8);
        if(ObjectUtils.isEmpty(arBills)){
            return result;
        }
        // 核心单据编码
        Set<String> coreBillNos = new HashSet<>(8);
        // 核心单据分录序号
        Set<String> coreBillSeqs = new HashSet<>(8);
        // 组织ids
        Set<Long> orgIds = new HashSet<>(8);
        // Collects org ids and complete core bill number and sequence pairs exactly as the
        // received-bill lookup does.
        for (DynamicObject main : arBills) {
            orgIds.add(main.getLong("org.id"));
            DynamicObjectCollection mainEntrys = main.getDynamicObjectCollection("entry");
            for (DynamicObject mainEntry : mainEntrys) {
                String coreBillNo = mainEntry.getString("e_corebillno");
                String coreBillseq = mainEntry.getString("e_corebillentryseq");
                if (!StringUtils.isEmpty(coreBillNo) && !StringUtils.isEmpty(coreBillseq)) {
                    coreBillNos.add(coreBillNo);
                    coreBillSeqs.add(coreBillseq);
                }
            }
        }
        if (coreBillNos.size() > 0 && coreBillSeqs.size() > 0) {
            // Receipt bills match on status "D", a core bill number in the set, an entry settle
            // org among the AR bills' orgs, and a non-zero unsettled amount.
            QFilter[] recFilter = new QFilter[]{new QFilter("billstatus", "=", "D"),
                    new QFilter("entry.e_corebillno", "in", coreBillNos),
                    new QFilter("entry.e_settleorg", "in", orgIds),
                    new QFilter("entry.e_unsettledamt", "<>", 0)};
            QueryServiceHelper.queryPrimaryKeys("cas_recbill", recFilter, "bizdate", -1);
            // Each row carries the entry settle org, and that org, not the bill header, picks
            // which org parameters set the group.
            try (DataSet recBillDataSet = QueryServiceHelper.queryDataSet("query_rec_bill", "cas_recbill", "id,entry.e_settleorg", recFilter, "bizdate")) {
                for (Row recBill : recBillDataSet) {
                    Long billId = recBill.getLong("id");
                    Map<String, Object> orgParametersMap = appParametersMap.get(recBill.getLong("entry.e_settleorg"));
                    String settleModel = "1";
                    if(!ObjectUtils.isEmpty(orgParametersMap)){
                        settleModel = (String) orgParametersMap.get("ar_003");
                    }
                    // The same bill id can be added again here; the set keeps it once per group.
                    Set<Long> asstBillIds = result.getOrDefault(settleModel, new HashSet<>(64));
                    asstBillIds.add(billId);
                    result.put(settleModel, asstBillIds);
                }
            }
        }
        return result;
    }

}
