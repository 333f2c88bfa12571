/*
 * Parses a JSON request listing receipt bill entries and either only checks them or checks them
 * and then clears their core-bill match fields, all inside a new transaction. execute locks the
 * listed bill ids through the settle mutex, picks the path from the operate value, and turns
 * success or any thrown error into a Result returned as JSON. unMatch always runs unMatchValidate
 * first, so a failed check throws KDBizException before any entry is changed. Both methods load
 * bills with the field list from getSelector, and any failure marks the transaction for rollback
 * instead of leaving the method.
 */
package kd.fi.ar.mservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ar.vo.SalOrderUnMatchDetailParam;
import kd.fi.ar.vo.SalOrderUnMatchParam;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.util.StringUtils;
import kd.fi.arapcommon.vo.Result;

/**
 * @Description 解除期初预收单销售订单匹配
 */
public class SalOrderUnMatchArReceiveService {

    /**
     * One logger for the class, used for the request, the final result and any caught error.
     */
    private static final Log logger = LogFactory.getLog(SalOrderUnMatchArReceiveService.class);

    /**
     * 解除期初预收单销售订单匹配接口
     *
     * @param inputParam json格式
     * @return 结果json
     */
    public String execute(String inputParam) {
        logger.info("SalOrderUnMatchArReceiveService.inputParam:" + inputParam);
        // The handle opens its own transaction apart from any caller's; the catch marks it for
        // rollback and the finally block always closes it, so the lock and the save share one unit
        // of work.
        final TXHandle requiresNew = TX.requiresNew("SalOrderUnMatchArReceive");
        Result result;
        try {
            // A malformed input or a request without details throws here, and the Throwable catch
            // below turns it into an error Result.
            SalOrderUnMatchParam param = JSON.parseObject(inputParam, SalOrderUnMatchParam.class);
            String operate = param.getOperate();
            // 进行互斥校验
            List<SalOrderUnMatchDetailParam> details = param.getDetails();
            // The set collapses duplicate bill ids, so a bill whose several entries are listed is
            // locked once.
            Set<Long> arReceiveIds = details.stream().map(SalOrderUnMatchDetailParam::getBillId).collect(Collectors.toSet());
            // The mutex is taken on "ar_receivedbill" before anything is loaded, so both
            // validation and saving read the bills only while the lock is held.
            CommonSettleServiceHelper.settleAddMutexCtrlInTX(arReceiveIds, "ar_receivedbill", false);
            // Only the exact value "unmatchvalidate" runs the checks alone; any other operate
            // value, null included, goes on to clear the match.
            if ("unmatchvalidate".equals(operate)) {
                this.unMatchValidate(param);
            } else {
                this.unMatch(param);
            }
            // Catching Throwable means execute never throws; callers must read the outcome from
            // the returned JSON Result.
            result = Result.success();
        } catch (Throwable e) {
            logger.error(e);
            requiresNew.markRollback();
            result = Result.ex(e);
        } finally {
            if (requiresNew != null) {
                requiresNew.close();
            }
        }
        logger.info("SalOrderUnMatchArReceiveService.execute end. result :" + result);
        return JSONObject.toJSONString(result);
    }

    /**
     * 反配校验，不通过时抛出异常
     * @param param
     */
    private void unMatchValidate(SalOrderUnMatchParam param) {
        // Entry ids go into a map keyed and valued by the same id, which only serves as a
        // membership test; entries of loaded bills that are not in details are not checked.
        List<SalOrderUnMatchDetailParam> details = param.getDetails();
        // 期初预收单主单ids
        Set<Long> arReceivedIds = new HashSet<>(8);
        // 期初预收单分录ids
        Map<Long, Long> arReceivedEntryIdMap = new HashMap<>(details.size());
        for (SalOrderUnMatchDetailParam detail : details) {
            Long billId = detail.getBillId();
            Long billEntryId = detail.getBillEntryId();
            arReceivedIds.add(billId);
            arReceivedEntryIdMap.put(billEntryId, billEntryId);
        }
        // 加载期初预收单
        DynamicObject[] arReceivedBills = BusinessDataServiceHelper.load("ar_receivedbill",
                String.join(",", getSelector()), new QFilter[]{new QFilter("id", "in", arReceivedIds)});
        // 错误信息集合
        Set<String> errorInfoSet = new LinkedHashSet<>(4);
        // Each failing rule adds its message to a linked set, so a rule broken on several bills or
        // entries is reported once, in the order first met.
        for (DynamicObject arReceivedBill : arReceivedBills) {
            String billStatus = arReceivedBill.getString("billstatus");
            // A bill passes this rule only when its status equals "C"; any other status adds the
            // message.
            if (!"C".equals(billStatus)) {
                errorInfoSet.add(ResManager.loadKDString("单据状态为已收款。", "SalOrderUnMatchArReceiveService_0", "fi-ar-mservice", new Object[]{}));
            }
            DynamicObjectCollection entries = arReceivedBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                long entryId = entry.getLong("id");
                // Only entries named in the request are checked against the three entry rules
                // below.
                if (arReceivedEntryIdMap.get(entryId) != null) {
                    String coreBillNo = entry.getString("e_corebillno");
                    if (StringUtils.isEmpty(coreBillNo)) {
                        errorInfoSet.add(ResManager.loadKDString("明细核心单据号不为空。", "SalOrderUnMatchArReceiveService_1", "fi-ar-mservice", new Object[]{}));
                    }
                    // The entry must carry the match flag; an entry whose flag is false adds the
                    // message.
                    boolean isMatched = entry.getBoolean("ismatchcorebill");
                    if (!isMatched) {
                        errorInfoSet.add(ResManager.loadKDString("明细已匹配销售订单。", "SalOrderUnMatchArReceiveService_2", "fi-ar-mservice", new Object[]{}));
                    }
                    BigDecimal settleAmt = entry.getBigDecimal("e_settledamt");
                    // compareTo ignores scale, so a settled amount of 0.00 counts as zero and
                    // passes, while 0.01 adds the message.
                    if (settleAmt.compareTo(BigDecimal.ZERO) != 0) {
                        errorInfoSet.add(ResManager.loadKDString("明细未结算。", "SalOrderUnMatchArReceiveService_3", "fi-ar-mservice", new Object[]{}));
                    }
                }
            }
        }
        // All collected messages are thrown together, each on its own line after the header, so
        // one call reports every broken rule.
        if (errorInfoSet.size() > 0) {
            StringBuilder sB = new StringBuilder();
            sB.append(ResManager.loadKDString("反匹配失败，期初预收单需满足以下条件才允许反匹配，请检查：\n",
                    "SalOrderUnMatchArReceiveService_4", "fi-ar-mservice", new Object[]{}));
            for (String errorInfo : errorInfoSet) {
                sB.append(errorInfo).append("\n");
            }
            throw new KDBizException(sB.toString());
        }
    }

    /**
     * 执行反匹配
     *
     * @param param
     */
    private void unMatch(SalOrderUnMatchParam param) {
        // Validation reloads the bills itself, so a failure throws before this method loads or
        // changes anything.
        this.unMatchValidate(param);
        List<SalOrderUnMatchDetailParam> details = param.getDetails();
        // 期初预收单主单ids
        Set<Long> arReceivedIds = new HashSet<>(8);
        // 期初预收单分录ids
        Map<Long, Long> arReceivedEntryIdMap = new HashMap<>(details.size());
        for (SalOrderUnMatchDetailParam detail : details) {
            Long billId = detail.getBillId();
            Long billEntryId = detail.getBillEntryId();
            arReceivedIds.add(billId);
            arReceivedEntryIdMap.put(billEntryId, billEntryId);
        }
        // 加载期初预收单
        DynamicObject[] arReceivedBills = BusinessDataServiceHelper.load("ar_receivedbill",
                String.join(",", getSelector()), new QFilter[]{new QFilter("id", "in", arReceivedIds)});
        // 清空期初预收单匹配信息
        for (DynamicObject arReceivedBill : arReceivedBills) {
            DynamicObjectCollection entries = arReceivedBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                long entryId = entry.getLong("id");
                // Only requested entries are cleared: type, number and entry sequence become empty
                // strings and the match flag becomes "0".
                if (arReceivedEntryIdMap.get(entryId) != null) {
                    entry.set("e_corebilltype", "");
                    entry.set("e_corebillno", "");
                    entry.set("ismatchcorebill", "0");
                    entry.set("e_corebillentryseq", "");
                }
            }
        }
        // All loaded bills are saved in one call, inside the transaction opened by execute, so a
        // save failure is rolled back with the rest.
        SaveServiceHelper.save(arReceivedBills);
    }

    /**
     * 期初预收单查询字段集合
     *
     * @return 查询字段
     */
    private List<String> getSelector() {
        // Loaded bills hold only these fields, so any field that the check or clear steps read or
        // write must be in this list.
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
