/*
 * Handles a JSON request that either validates proposed matches between receipt bill entries and
 * sales order lines, or applies them. The request is parsed, and the receipt bills are locked
 * inside a new transaction. Then one of two paths runs. The validate path checks the bills and
 * entries, then stages the requested amounts in a detail table keyed by the request's unique id.
 * The match path returns a stored result if that unique id was already processed. Otherwise it
 * re-validates, tags or splits entries, saves the bills and the result record, and deletes the
 * staged rows.
 */
package kd.fi.ar.mservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.plugin.ArApConvert.InitServiceHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ar.vo.SalOrderMatchDetailParam;
import kd.fi.ar.vo.SalOrderMatchDetailResult;
import kd.fi.ar.vo.SalOrderMatchParam;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.util.StringUtils;
import kd.fi.arapcommon.vo.Result;

/**
 * Holds no instance state; every call works only from its JSON argument and the database, all
 * inside the transaction opened by execute.
 */
public class SalOrderMatchArReceiveService {

    private static final Log logger = LogFactory.getLog(SalOrderMatchArReceiveService.class);

    /**
     * 销售订单匹配明细
     * @param inputParam - SalOrderMatchParam 的 JSON 串
     * @return Result 的 JSON 串
     * @see Result
     */
    public String execute(String inputParam){
        logger.info("SalOrderMatchArReceiveService.inputParam:"+inputParam);
        Result result;
        // Everything below, including staging, bill updates and result saving, commits or rolls
        // back together in this new transaction.
        try(TXHandle tx = TX.requiresNew("SalOrderMatchArReceive")) {
            try{
                SalOrderMatchParam param = JSON.parseObject(inputParam, SalOrderMatchParam.class);
                String operate = param.getOperate();
                List<SalOrderMatchDetailParam> details = param.getDetails();
                // Duplicate bill ids across details collapse to one, so each receipt bill is
                // locked once.
                Set<Long> arReceiveIds = details.stream().map(SalOrderMatchDetailParam::getBillId)
                        .collect(Collectors.toSet());
                // 锁定收款单
                CommonSettleServiceHelper.settleAddMutexCtrlInTX(arReceiveIds, "ar_receivedbill", false);
                // 1、函数入口
                if ("matchvalidate".equals(operate)) {
                    /*===================匹配查询========================*/
                    // 验证
                    matchValidate(param);
                    // 成功
                    result = Result.success();
                } else {
                    /*=====================匹配=====================*/
                    List<SalOrderMatchDetailResult> data = match(param);
                    // 成功
                    result = Result.success(data);
                }
            } catch (Throwable e) {
                // Any failure, including a validation KDBizException, is logged and turned into an
                // error Result rather than thrown to the caller.
                logger.error(e);
                // Rolls back the lock and any staged or updated rows written before the failure.
                tx.markRollback();
                // 失败
                result = Result.ex(e);
            }
        }
        logger.info("SalOrderMatchArReceiveService.execute end. result :"+result);
        // Both success and failure reach this return, so callers always receive a Result JSON
        // string.
        return JSONObject.toJSONString(result);
    }

    /**
     * Collects every rule violation before failing, so one call reports all problems at once. It
     * then saves one staging row per entry with its summed amount. It is also called by match,
     * where the operate value is not "matchvalidate", so the staged-amount check below is skipped
     * there.
     */
    private void matchValidate(SalOrderMatchParam param) {
        /*
        验证
                验证期初预收单是否已结束初始化；
                验证期初预收单的单据状态是否为“已收款”；
                验证明细核心单据号为空；
                验证明细未匹配销售订单；
                验证明细未结算金额≥匹配金额>0；
                数据保存：
                保存表“销售订单匹配明细中间表”；
                数据返回：
                无；
                */
        // 1、预提数据和参数数据
        List<SalOrderMatchDetailParam> details = param.getDetails();
        Set<Long> arReceivedIds = new HashSet<>(8);
        Map<Long, BigDecimal> arReceivedEntryIdToMatchAmt = new HashMap<>(details.size());
        for (SalOrderMatchDetailParam detail : details) {
            Long billId = detail.getBillId();
            Long billEntryId = detail.getBillEntryId();
            BigDecimal matchAmt = detail.getMatchAmt();
            arReceivedIds.add(billId);
            // Details naming the same entry are summed. Example: entry 7 with 40 and 60 is checked
            // and staged as 100.
            arReceivedEntryIdToMatchAmt.merge(billEntryId, matchAmt, BigDecimal::add);
        }
        Map<Long, BigDecimal> billEntryIdToDBMatchAmt = new HashMap<>(details.size());
        // Only the validate operation counts amounts already staged by earlier requests.
        boolean isMatchValidateOperate = "matchvalidate".equals(param.getOperate());
        if (isMatchValidateOperate) {
            // Staged rows are looked up by entry id only, not by unique key, so amounts staged by
            // any request for the same entry are included.
            DynamicObject[] arMatchDetailDBs = BusinessDataServiceHelper.load("ar_matchreceived_details", "uniquekey,billentryid,matchamt",
                    new QFilter[]{new QFilter("billentryid", "in", arReceivedEntryIdToMatchAmt.keySet())});
            for (DynamicObject arMatchDetailDB : arMatchDetailDBs) {
                // Sums the staged amounts per entry id across all staged rows.
                billEntryIdToDBMatchAmt.merge(arMatchDetailDB.getLong("billentryid"), arMatchDetailDB.getBigDecimal("matchamt"), BigDecimal::add);
            }
        }
        // 3、1.3、加载收款单信息
        DynamicObject[] arReceivedBills = BusinessDataServiceHelper.load("ar_receivedbill", String.join(",", getSelector()),
                new QFilter[]{new QFilter("id", "in", arReceivedIds)});
        // Organization ids come from the loaded bills, so bill ids that match no record contribute
        // nothing and are not validated.
        Set<Long> orgIds = Arrays.stream(arReceivedBills).map(bill -> bill.getLong("org.id")).collect(Collectors.toSet());
        // 4、1.4、加载是否初始化
        Map<Long, DynamicObject> orgIdToInitInfos = InitServiceHelper.loadInitInfos(orgIds, true);
        // 6、========================1、验证=================================
        // 7、初始化错误信息
        Set<String> errorInfoSet = new LinkedHashSet<>(5);
        // Messages go into a LinkedHashSet, so a rule broken by several bills or entries is
        // reported once, in first-seen order.
        for (DynamicObject arReceivedBill : arReceivedBills) {
            long orgId = arReceivedBill.getLong("org.id");
            DynamicObject initInfo = orgIdToInitInfos.get(orgId);
            // 11、验证期初预收单是否已结束初始化；
            if (initInfo == null ||
                    !initInfo.getBoolean("isfinishinit")) {
                errorInfoSet.add(ResManager.loadKDString("结算组织已结束初始化。", "SalOrderMatchArReceiveService_0",
                        "fi-ar-mservice", new Object[0]));
            }
            // 12、验证期初预收单的单据状态是否为“已收款”；
            String billStatus = arReceivedBill.getString("billstatus");
            if (!"C".equals(billStatus)) {
                errorInfoSet.add(ResManager.loadKDString("单据状态为已收款。", "SalOrderMatchArReceiveService_1",
                        "fi-ar-mservice", new Object[0]));
            }
            DynamicObjectCollection entries = arReceivedBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                long entryId = entry.getLong("id");
                // Entries the request does not mention are skipped; only requested entries get the
                // per-entry checks.
                BigDecimal matchAmt = arReceivedEntryIdToMatchAmt.get(entryId);
                if (matchAmt == null) {
                    continue;
                }
                String coreBillNo = entry.getString("e_corebillno");
                // 13、验证明细核心单据号为空；
                if (StringUtils.isNotEmpty(coreBillNo)) {
                    errorInfoSet.add(ResManager.loadKDString("明细核心单据号为空。", "SalOrderMatchArReceiveService_2",
                            "fi-ar-mservice", new Object[0]));
                }
                // 14、验证明细未匹配销售订单；
                boolean isMatched = entry.getBoolean("ismatchcorebill");
                if (isMatched) {
                    errorInfoSet.add(ResManager.loadKDString("明细未匹配销售订单。", "SalOrderMatchArReceiveService_3",
                            "fi-ar-mservice", new Object[0]));
                }
                // 15、验证明细未结算金额≥匹配金额>0；
                BigDecimal unSettleAmt = entry.getBigDecimal("e_unsettledamt");
                // A zero or negative amount is rejected before comparing with the unsettled
                // amount.
                if (matchAmt.compareTo(BigDecimal.ZERO) <= 0) {
                    errorInfoSet.add(ResManager.loadKDString("明细未结算金额≥匹配金额>0。", "SalOrderMatchArReceiveService_4",
                            "fi-ar-mservice", new Object[0]));
                } else if (unSettleAmt.compareTo(matchAmt) < 0) {
                    errorInfoSet.add(ResManager.loadKDString("明细未结算金额≥匹配金额>0。", "SalOrderMatchArReceiveService_4",
                            "fi-ar-mservice", new Object[0]));
                } else if (isMatchValidateOperate) {
                    BigDecimal dbMatchAmt = billEntryIdToDBMatchAmt.get(entryId);
                    // With no staged rows for the entry this check passes. Example: unsettled 100,
                    // staged 70 and new 40 gives 110 > 100, so it fails.
                    if (dbMatchAmt != null && unSettleAmt.compareTo(matchAmt.add(dbMatchAmt)) < 0) {
                        errorInfoSet.add(ResManager.loadKDString("明细未结算金额≥匹配金额>0。", "SalOrderMatchArReceiveService_4",
                                "fi-ar-mservice", new Object[0]));
                    }
                }
            }
        }
        if (errorInfoSet.size() > 0) {
            StringBuilder sB = new StringBuilder();
            sB.append(ResManager.loadKDString("匹配失败，期初预收单需满足以下条件才允许匹配，请检查：\n", "SalOrderMatchArReceiveService_5",
                    "fi-ar-mservice", new Object[0]));
            for (String errorInfo : errorInfoSet) {
                sB.append(errorInfo).append("\n");
            }
            // The message is the header line followed by each distinct error on its own line.
            throw new KDBizException(sB.toString());
        }
        // 8、========================2、保存ar_matchreceived_details=================================
        String uniqueId = param.getUniqueId();
        List<DynamicObject> arMatchDetails = new ArrayList<>(8);
        // One staging row per distinct entry id, carrying the summed amount and the request's
        // unique id.
        for (Map.Entry<Long, BigDecimal> entrySet : arReceivedEntryIdToMatchAmt.entrySet()) {
            Long arReceivedEntryId = entrySet.getKey();
            BigDecimal matchAmt = entrySet.getValue();
            DynamicObject arMatchDetail = new DynamicObject(MetadataServiceHelper.getDataEntityType("ar_matchreceived_details"));
            arMatchDetail.set("uniquekey", uniqueId);
            arMatchDetail.set("billentryid", arReceivedEntryId);
            arMatchDetail.set("matchamt", matchAmt);
            arMatchDetails.add(arMatchDetail);
        }
        // An empty request produces no save call.
        if (arMatchDetails.size() > 0) {
            SaveServiceHelper.save(arMatchDetails.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Returns one result per request detail, pointing to either the original entry or a newly
     * split entry. A repeat call with the same unique id returns the stored result without
     * touching any bill.
     */
    private List<SalOrderMatchDetailResult> match(SalOrderMatchParam param){
        /*
        匹配：
                先校验，再按匹配明细更新收款单分录的核心单据信息；
                匹配金额等于分录未结算金额时直接更新该分录，
                否则拆分出新分录承接匹配金额，并扣减原分录的金额、本位币金额和未结算金额；
                保存收款单和匹配结果，删除销售订单匹配明细中间表数据；
                同一 uniqueId 已有匹配结果时直接返回该结果。
        */
        // 匹配
        //查缓存
        DynamicObject[] salOrderDetailRecord = loadSalOrderDetailRecord(param.getUniqueId());
        // The stored full JSON in result_tag is the cached answer; only the first record found is
        // read.
        if (salOrderDetailRecord != null && salOrderDetailRecord.length > 0) {
            String resultTag = salOrderDetailRecord[0].getString("result_tag");
            return SerializationUtils.fromJsonStringToList(resultTag, SalOrderMatchDetailResult.class);
        }
        //1、 验证
        matchValidate(param);
        // 2、预提数据和参数数据
        List<SalOrderMatchDetailParam> details = param.getDetails();
        Set<Long> arReceivedIds = new HashSet<>(8);
        // Unlike matchValidate, details for the same entry stay separate here, because each may
        // point to a different sales order line and yields its own result.
        Map<Long, List<SalOrderMatchDetailParam>> arReceivedEntryIdToMatchInfo = new HashMap<>(details.size());
        for (SalOrderMatchDetailParam detail : details) {
            Long billId = detail.getBillId();
            Long billEntryId = detail.getBillEntryId();
            arReceivedIds.add(billId);
            List<SalOrderMatchDetailParam> salOrderMatchDetailParams = arReceivedEntryIdToMatchInfo.get(billEntryId);
            if (salOrderMatchDetailParams == null) {
                salOrderMatchDetailParams = new ArrayList<>(1);
                salOrderMatchDetailParams.add(detail);
                arReceivedEntryIdToMatchInfo.put(billEntryId, salOrderMatchDetailParams);
            } else {
                salOrderMatchDetailParams.add(detail);
            }
        }
        // 3、直接加载成DynamicObject
        DynamicObject[] arReceivedBills = BusinessDataServiceHelper.load(arReceivedIds.toArray(),
                BusinessDataServiceHelper.newDynamicObject("ar_receivedbill").getDynamicObjectType());
        // 5、 开始处理数据
        List<SalOrderMatchDetailResult> detailResults = new ArrayList<>(details.size());
        // A single clone helper is reused for every split in this call.
        CloneUtils cloneUtil = new CloneUtils(true, true);
        for (DynamicObject arReceivedBill : arReceivedBills) {
            // 5.1、本位币精度和汇率
            int basePrecision = getBasePrecision(arReceivedBill);
            String quotation = arReceivedBill.getString("quotation");
            BigDecimal exchange = arReceivedBill.getBigDecimal("exchangerate");
            // A missing or zero rate becomes 1, so getLocalAmt never divides by zero.
            if (exchange == null || exchange.compareTo(BigDecimal.ZERO) == 0) {
                exchange = new BigDecimal(1);
            }
            DynamicObjectCollection entries = arReceivedBill.getDynamicObjectCollection("entry");
            // Running count used to give split entries sequence numbers after the existing ones.
            // Example: 3 entries and two splits give seq 4 and 5.
            int entrySize = entries.size();
            List<DynamicObject> newEntries = new ArrayList<>(8);
            for (DynamicObject entry : entries) {
                long entryId = entry.getLong("id");
                List<SalOrderMatchDetailParam> detailParams = arReceivedEntryIdToMatchInfo.get(entryId);
                // 5.1.1、当前明细行没有和销售订单匹配，跳过
                if (detailParams == null) {
                    continue;
                }
                for (SalOrderMatchDetailParam detailParam : detailParams) {
                    // 5.1.2、添加到结果集中
                    SalOrderMatchDetailResult detailResult = new SalOrderMatchDetailResult();
                    // 5.1.2.1.1、如果匹配金额等于预收单明细的未结算金额
                    BigDecimal unSettleAmt = entry.getBigDecimal("e_unsettledamt");
                    BigDecimal matchAmt = detailParam.getMatchAmt();
                    Long sourceBillId = detailParam.getSourceBillId();
                    Long sourceBillEntryId = detailParam.getSourceBillEntryId();
                    String sourceBillNo = detailParam.getSourceBillNo();
                    Long sourceBillEntrySeq = detailParam.getSourceBillEntrySeq();
                    // 1、填充核心单据信息 2、给detailResult
                    detailResult.setOldBillId(detailParam.getBillId());
                    detailResult.setOldBillEntryId(detailParam.getBillEntryId());
                    detailResult.setSourceBillId(sourceBillId);
                    detailResult.setSourceBillEntryId(sourceBillEntryId);
                    // The unsettled amount is re-read for each detail, so earlier splits count.
                    // Example: unsettled 300 with details 100 then 200: the first splits and
                    // leaves 200, and the second equals 200, so the original entry is tagged in
                    // place. compareTo means 100 and 100.00 are equal.
                    if (unSettleAmt.compareTo(matchAmt) == 0) {
                        entry.set("e_corebilltype", "sm_salorder");
                        entry.set("e_corebillno", sourceBillNo);
                        entry.set("e_corebillentryseq", sourceBillEntrySeq);
                        entry.set("ismatchcorebill", "1");
                        detailResult.setNewBillEntryId(detailParam.getBillEntryId());
                    } else {
                        // 5.1.2.1.2.1、克隆当前行
                        entrySize++;
                        // The clone starts from the original entry's current values, then gets a
                        // fresh id and the match-specific amounts below.
                        DynamicObject newEntry = (DynamicObject) cloneUtil.clone(entry);
                        newEntry.set("seq", entrySize);
                        newEntry.set("id", DB.genLongId("t_ar_receivedbillentry"));
                        // 5.1.2.1.2.2、调整根据匹配金额对新增的克隆明细进行调整
                        newEntry.set("e_amount", matchAmt);
                        // The split's local amount is computed once and subtracted from the
                        // original entry, so the two local amounts still add up to the original
                        // total.
                        BigDecimal localAmt = getLocalAmt(matchAmt, quotation, exchange, basePrecision);
                        newEntry.set("e_localamount", localAmt);
                        newEntry.set("e_corebilltype", "sm_salorder");
                        newEntry.set("e_corebillno", sourceBillNo);
                        // 5.1.2.1.2.3、调整新增行的核心单据信息源头信息
                        newEntry.set("e_corebillentryseq", sourceBillEntrySeq);
                        newEntry.set("ismatchcorebill", "1");
                        newEntry.set("e_unsettledamt", matchAmt);
                        newEntry.set("e_settledamt", BigDecimal.ZERO);
                        newEntries.add(newEntry);
                        // 5.1.2.1.2.4、调整原明细对新增明细拆分金额
                        entry.set("e_amount", entry.getBigDecimal("e_amount").subtract(matchAmt));
                        entry.set("e_localamount", entry.getBigDecimal("e_localamount").subtract(localAmt));
                        entry.set("e_unsettledamt", entry.getBigDecimal("e_unsettledamt").subtract(matchAmt));
                        detailResult.setNewBillEntryId(newEntry.getLong("id"));
                    }
                    detailResults.add(detailResult);
                }
            }
            // Split entries are appended only after the loop, so the collection being iterated is
            // not changed while it is iterated.
            if (newEntries.size() > 0) {
                entries.addAll(newEntries);
            }
        }
        // 5.2、保存更新后的数据
        SaveServiceHelper.save(arReceivedBills);
        // Storing the result under the unique id is what lets a retried match call return early
        // instead of splitting again.
        saveSalOrderDetail(param.getUniqueId(), detailResults);
        // 5.3、删除销售订单匹配明细数据
        DeleteServiceHelper.delete("ar_matchreceived_details",
                new QFilter[]{new QFilter("uniquekey", "=", param.getUniqueId())});
        // The staging rows just written by matchValidate under this unique key were deleted above.
        // Only staged rows from other keys remain.
        return detailResults;
    }

    /**
     * An empty array means this unique key has not been matched yet.
     */
    private DynamicObject[] loadSalOrderDetailRecord(String uniqueKey) {
        return BusinessDataServiceHelper.load("ar_salorderdetail",
                "uniquekey,result,result_tag",
                new QFilter[]{new QFilter("uniquekey", "=", uniqueKey)});
    }

    /**
     * Saves one cache record per unique key, holding the serialized result list.
     */
    private void saveSalOrderDetail(String uniqueKey, List<SalOrderMatchDetailResult> detailResults) {
        //缓存
        DynamicObject sallResult = new DynamicObject(MetadataServiceHelper.getDataEntityType("ar_salorderdetail"));
        sallResult.set("uniquekey", uniqueKey);
        String paramJson = JSON.toJSONString(detailResults);
        // Only a display copy capped at 255 characters; lookups never parse this field.
        sallResult.set("result", paramJson != null && paramJson.length() > 255 ? paramJson.substring(0, 255) : paramJson);//最多255字符
        // match reads back this untruncated field when the unique key is repeated.
        sallResult.set("result_tag", paramJson);//存储全量结果
        SaveServiceHelper.save(new DynamicObject[]{sallResult});
    }

    /**
     * Falls back to 2 decimal places when the bill has no base currency.
     */
    private int getBasePrecision(DynamicObject bill) {
        int basePrecision = 2;
        DynamicObject basecurrency = bill.getDynamicObject("basecurrency");
        if (!ObjectUtils.isEmpty(basecurrency)) {
            basePrecision = basecurrency.getInt("amtprecision");
        }
        return basePrecision;
    }

    /**
     * A quotation of "1" divides by the rate; any other value multiplies. Example: 100 with rate
     * 0.5 gives 200.00 when dividing and 50.00 when multiplying, at precision 2, rounding half up.
     */
    private BigDecimal getLocalAmt(BigDecimal amount, String quotation, BigDecimal exchange, int precision) {
        if ("1".equals(quotation)) {
            return amount.divide(exchange, precision, RoundingMode.HALF_UP);
        } else {
            return amount.multiply(exchange).setScale(precision, RoundingMode.HALF_UP);
        }
    }

    /**
     * These fields are joined with commas as the load selector in matchValidate, so any new field
     * that validation reads must be added here.
     */
    private List<String> getSelector() {
        List<String> selectors = new ArrayList<>(8);
        selectors.add("id");
        selectors.add("org");
        selectors.add("billno");
        selectors.add("billstatus");
        selectors.add("e_corebilltype");
        selectors.add("e_corebillno");
        selectors.add("e_corebillentryseq");
        selectors.add("e_unsettledamt");
        selectors.add("e_settledamt");
        selectors.add("ismatchcorebill");
        return selectors;
    }

}
