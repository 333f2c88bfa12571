/*
 * Pushes the given source records into ar_busbill records, fills in their payment property, then
 * saves, submits and audits them, and finally pushes the audited bills into sim_original_bill
 * records and saves those. Each stage runs only if the one before it fully succeeded. At the first
 * failure it returns a map with success false and a localized errMsg naming which bill numbers
 * passed and which failed. getBillNumber turns each operation's success pk ids into those number
 * lists. getBusIdOriginalId and busToOriginalNumber link downstream bills back to their bus bills
 * through billsourceid. No state is shared between calls apart from the static logger.
 */
package kd.fi.ar.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;

/**
 * @Description: 下推暂估应收单并生成sim_original_bill
 */
public class AutoGenerateOriginalService {

    private static final Log logger = LogFactory.getLog(AutoGenerateOriginalService.class);

    /**
     * Runs the whole chain for the given source ids and reports through the returned map. Key
     * success is set on every path, errMsg on every failure, and originalIds only on full success.
     * Both arguments must be non-empty, otherwise nothing is pushed.
     */
    public Map<String, Object> getOriginalIds(List<Long> idList, String entityName) {
        logger.info("AutoGenerateOriginalService.getOriginalIds.idList：" + idList);
        logger.info("AutoGenerateOriginalService.getOriginalIds.entityName：" + entityName);
        Map<String, Object> resultMap = new HashMap<>(8);
        //入参校验
        if (!ObjectUtils.isEmpty(idList) && !ObjectUtils.isEmpty(entityName)) {

            // 下推得到ar_busbill
            List<DynamicObject> busBillList;
            try {
                // Only sm_salorder passes the extra fixed argument to BOTPHelper.push; every other
                // entity uses the overload without it.
                if ("sm_salorder".equals(entityName)) {
                    busBillList = BOTPHelper.push(entityName, "ar_busbill",
                            "1683401792949442560", idList, false, "ar");
                } else {
                    busBillList = BOTPHelper.push(entityName, "ar_busbill", idList, false, "ar");
                }

            } catch (Exception e) {
                // A push exception ends the call before anything is saved. The message names the
                // source as a sales order for sm_salorder and as a sales contract for every other
                // entity.
                logger.info("AutoGenerateOriginalService push busarbill error is " + e.getMessage());
                resultMap.put("success", Boolean.FALSE);
                //错误提示
                String tipMessage = "sm_salorder".equals(entityName) ? ResManager.loadKDString("销售订单",
                        "AutoGenerateOriginalService_13", "fi-ar-mservice", new Object[0]) : ResManager.loadKDString("销售合同",
                        "AutoGenerateOriginalService_14", "fi-ar-mservice", new Object[0]);
                resultMap.put("errMsg", String.format(ResManager.loadKDString("%1$s下推暂估应收单失败，失败原因：%2$s",
                        "AutoGenerateOriginalService_0", "fi-ar-mservice", new Object[0]), tipMessage, e.getMessage()));
                return resultMap;
            }


            //payproperty设置
            Map<Long, DynamicObject> idPayproperty = getPayproperties(busBillList);

            for (DynamicObject busBill : busBillList) {
                DynamicObject payproperty = busBill.getDynamicObject("payproperty");
                if (payproperty != null && payproperty.getLong("id") != 0) {
                    continue;
                }
                payproperty = idPayproperty.get(busBill.getLong("id"));
                // A bill with no computed entry keeps its empty payproperty.
                if (!ObjectUtils.isEmpty(payproperty)) {
                    busBill.set("payproperty", payproperty);
                }
            }

            // ar_busbill单据保存
            OperationResult saveResult = OperationServiceHelper.executeOperate("save",
                    "ar_busbill",
                    busBillList.toArray(new DynamicObject[0]),
                    OperateOption.create());

            //保存成功和失败的billno
            Map<Long, String> busIdNumberMap = busBillList.stream()
                    .collect(Collectors.toMap(a -> a.getLong("id"), a -> a.getString("billno")));
            // busIdNumberMap, built just above, maps each pushed bill id to its billno and is
            // reused by every later stage. Collectors.toMap rejects duplicate keys, so pushed ids
            // must be distinct. Only the save success ids are handed on to submit.
            List<Object> saveSuccessIdList = saveResult.getSuccessPkIds();
            Map<String, List<String>> saveBillNumberMap = getBillNumber(saveSuccessIdList, busIdNumberMap);

            // A save failure stops the chain before submit, so bills saved in this call stay saved
            // but unsubmitted.
            if (!saveResult.isSuccess()) {
                resultMap.put("success", Boolean.FALSE);

                // errMsg is stored as the StringBuffer itself, so readers of the map receive a
                // CharSequence rather than a String.
                StringBuffer errMsg = new StringBuffer();
                List<String> successList = saveBillNumberMap.get("success");
                // failNum counts every pushed bill missing from the save success ids, e.g. 3
                // pushed and 2 saved gives 1.
                int failNum = saveBillNumberMap.get("noSuccess").size();
                String assertMsg = assertResult(saveResult);
                logger.info("------AutoGenerateOriginalService.busSave.fail.num------" + failNum);
                logger.info("------AutoGenerateOriginalService.busSave.fail.failMsg------" + assertMsg);

                // Saved bill numbers are mentioned only when at least one bill saved.
                if (!ObjectUtils.isEmpty(successList)) {
                    //预开票失败：暂估应收单【%1】保存成功。
                    errMsg.append(String.format(ResManager.loadKDString("预开票失败：暂估应收单“%1$s”保存成功。",
                            "AutoGenerateOriginalService_1", "fi-ar-mservice", new Object[0]), successList.toString()));

                }

                errMsg.append(String.format(ResManager
                        .loadKDString("存在%1$s张暂估应收单保存失败，失败原因：%2$s",
                                "AutoGenerateOriginalService_2", "fi-ar-mservice", new Object[0]),
                        failNum, assertMsg));
                resultMap.put("errMsg", errMsg);

                return resultMap;
            }

            // ar_busbill单据提交
            OperationResult submitResult = OperationServiceHelper
                    .executeOperate("submit", "ar_busbill", saveSuccessIdList.toArray(),
                            OperateOption.create());
            // The success/noSuccess split is taken against all pushed bills, not only those that
            // were submitted.
            List<Object> submitSuccessIdList = submitResult.getSuccessPkIds();
            Map<String, List<String>> submitBillNumberMap = getBillNumber(submitSuccessIdList, busIdNumberMap);

            // A submit failure leaves the bills saved; the message lists the failed numbers first
            // and then the ones that did submit.
            if (!submitResult.isSuccess()) {
                resultMap.put("success", Boolean.FALSE);

                String failBillNo = submitBillNumberMap.get("noSuccess").toString();
                String assertMsg = assertResult(submitResult);
                logger.info("------AutoGenerateOriginalService.busSubmit.fail.billno------" + failBillNo);
                logger.info("------AutoGenerateOriginalService.busSubmit.fail.failMsg------" + assertMsg);

                StringBuffer errMsg = new StringBuffer(String
                        .format(ResManager.loadKDString("预开票失败：暂估应收单%1$s提交失败，失败原因：%2$s",
                                "AutoGenerateOriginalService_3", "fi-ar-mservice", new Object[0]), failBillNo, assertMsg));

                List<String> successList = submitBillNumberMap.get("success");
                if (!ObjectUtils.isEmpty(successList)) {
                    errMsg.append(String.format(ResManager.loadKDString("暂估应收单：%s提交成功。",
                            "AutoGenerateOriginalService_4", "fi-ar-mservice", new Object[0]), successList.toString()));
                }
                resultMap.put("errMsg", errMsg);
                return resultMap;
            }

            // ar_busbill单据审核
            OperationResult auditResult = OperationServiceHelper
                    .executeOperate("audit", "ar_busbill", submitSuccessIdList.toArray(),
                            OperateOption.create());
            // Audit ran only on the submit success ids; as before, the split is taken against all
            // pushed bills.
            List<Object> auditSuccessIdList = auditResult.getSuccessPkIds();
            Map<String, List<String>> auditBillNumberMap = getBillNumber(auditSuccessIdList, busIdNumberMap);

            // An audit failure leaves the bills submitted but unaudited, and the message follows
            // the same failed-then-succeeded layout.
            if (!auditResult.isSuccess()) {
                resultMap.put("success", Boolean.FALSE);

                String failBillNo = auditBillNumberMap.get("noSuccess").toString();
                String assertMsg = assertResult(auditResult);
                logger.info("------AutoGenerateOriginalService.busAudit.fail.billno------" + failBillNo);
                logger.info("------AutoGenerateOriginalService.busAudit.fail.failMsg------" + assertMsg);

                StringBuffer errMsg = new StringBuffer(String
                        .format(ResManager.loadKDString("预开票失败：暂估应收单%1$s审核失败，失败原因：%2$s",
                                "AutoGenerateOriginalService_6", "fi-ar-mservice", new Object[0]), failBillNo, assertMsg));
                List<String> successList = auditBillNumberMap.get("success");
                if (!ObjectUtils.isEmpty(successList)) {
                    errMsg.append(String.format(ResManager.loadKDString("暂估应收单：%s审核成功。",
                            "AutoGenerateOriginalService_7", "fi-ar-mservice", new Object[0]), successList.toString()));
                }
                resultMap.put("errMsg", errMsg);
                return resultMap;
            }

            // sim_original_bill下推开票申请单
            List<Long> busBillIdList = busBillList.stream().map(bill -> bill.getLong("id")).collect(Collectors.toList());

            // The push takes the ids of all pushed bills, which have all passed save, submit and
            // audit if control reaches here.
            List<DynamicObject> originalBillList;
            try {
                originalBillList = BOTPHelper
                        .push("ar_busbill", "sim_original_bill", busBillIdList,
                                false, "sim");
            } catch (Exception e) {
                // No sim_original_bill exists on this path. getBillNumber with an empty success
                // list puts every bill number into noSuccess, so the message asks the user to
                // check all of them.
                logger.info("AutoGenerateOriginalService push original error is " + e.getMessage());
                resultMap.put("success", Boolean.FALSE);
                resultMap.put("errMsg", String.format(
                        ResManager.loadKDString("预开票失败：暂估应收单下推开票申请单失败，请去查看单据编号为：%1$s的暂估应收单，失败原因：%2$s",
                                "AutoGenerateOriginalService_9", "fi-ar-mservice", new Object[0]),
                        getBillNumber(new ArrayList<>(8), busIdNumberMap).get("noSuccess").toString(),
                        e.getMessage()));
                return resultMap;
            }

            //开票申请单id
            Set<Long> originalIdSet = originalBillList.stream().map(bill -> bill.getLong("id")).collect(Collectors.toSet());

            // sim_original_bill保存
            OperationResult saveOriginalBillResult = OperationServiceHelper.executeOperate("save",
                    "sim_original_bill", originalBillList.toArray(new DynamicObject[0]),
                    OperateOption.create());

            //单据编号
            Map<Long, String> originalIdNumberMap = originalBillList.stream()
                    .collect(Collectors.toMap(a -> a.getLong("id"), a -> a.getString("billno")));
            // originalIdNumberMap, built just above, plays the same role for downstream bills that
            // busIdNumberMap plays for bus bills.
            List<Object> saveOriginalSuccessIdList = saveOriginalBillResult.getSuccessPkIds();
            Map<String, List<String>> saveOriginalBillNumberMap = getBillNumber(saveOriginalSuccessIdList,
                    originalIdNumberMap);

            // On failure the message first pairs each bus bill with its saved downstream bill. It
            // then lists the bus bills whose downstream bill did not save and asks for a manual
            // re-push.
            if (!saveOriginalBillResult.isSuccess()) {
                resultMap.put("success", Boolean.FALSE);

                StringBuffer errMsg = new StringBuffer(
                        ResManager.loadKDString("预开票失败：", "AutoGenerateOriginalService_10", "fi-ar-mservice", new Object[0]));

                List<String> successList = saveOriginalBillNumberMap.get("success");

                // Keyed by bus bill number, with the number of the saved downstream bill as value;
                // only originals in the save success ids take part.
                Map<String, String> busNumOriginalNumMap = busToOriginalNumber(originalBillList, originalIdNumberMap,
                        busIdNumberMap, saveOriginalSuccessIdList);

                if (!ObjectUtils.isEmpty(successList)) {
                    for (Map.Entry<String, String> entry : busNumOriginalNumMap.entrySet()) {
                        String key = entry.getKey();
                        errMsg.append(String.format(ResManager
                                        .loadKDString("暂估应收单“%1$s”下游开票申请单（编号：%2$s）保存成功。",
                                                "AutoGenerateOriginalService_11", "fi-ar-mservice", new Object[0]), key,
                                busNumOriginalNumMap.get(key)));
                    }

                }
                // Despite its name, this map is keyed by original id with the source bus bill id
                // as value. Its values, used as the success list, split bus bills into those with
                // a saved downstream bill and the rest.
                Map<Long, Long> busIdOriginalIdMap = getBusIdOriginalId(originalBillList, saveOriginalSuccessIdList);

                Map<String, List<String>> billNumberMap = getBillNumber(new ArrayList<>(busIdOriginalIdMap.values()),
                        busIdNumberMap);
                String failBillNo = billNumberMap.get("noSuccess").toString();
                String assertMsg = assertResult(saveOriginalBillResult);
                logger.info("------AutoGenerateOriginalService.originalSave.fail.billno------" + failBillNo);
                logger.info("------AutoGenerateOriginalService.originalSave.fail.failMsg------" + assertMsg);

                errMsg.append(String.format(
                        ResManager.loadKDString("暂估应收单%1$s下游开票申请单保存失败，失败原因：%2$s请手工重新下推。",
                                "AutoGenerateOriginalService_12", "fi-ar-mservice", new Object[0]), failBillNo, assertMsg));

                resultMap.put("errMsg", errMsg);
                return resultMap;
            }

            //结束后续流程
            resultMap.put("success", Boolean.TRUE);
            // originalIdSet was collected right after the push, so it holds the ids of every
            // pushed sim_original_bill, and on this path all of them saved.
            resultMap.put("originalIds", originalIdSet);
            logger.info("AutoGenerateOriginalService.getOriginalIds.end");
            return resultMap;
        }

        // Reached only when idList or entityName is empty.
        resultMap.put("success", Boolean.FALSE);
        resultMap.put("errMsg", "received data is null");
        return resultMap;

    }


    /**
     * Picks a payment property per bus bill id from the enabled ar_payproperty records loaded from
     * cache. When parameter ar_025 of the bill's org is off, the bill gets the enabled record with
     * the fixed id, if one exists. Otherwise the first entry's line type decides. Control
     * criterion "0" takes the fixed-id record, falling back to the first record not based on
     * amount. Any other criterion takes the first amount-based record. A null line type or no
     * matching record leaves the bill out of the map.
     */
    private Map<Long, DynamicObject> getPayproperties(List<DynamicObject> busBillList) {
        // One org id per bill, duplicates kept, so the parameter is fetched in a single batch call
        // for all bills.
        List<Long> orgIdList = busBillList.stream().map(busbill -> busbill.getLong("org.id")).collect(Collectors.toList());
        Map<Long, Object> lineTypeParamMap = SystemParameterHelper
                .batchGetAppParameter(Boolean.TRUE, orgIdList, "ar_025");

        //获取启用的付款属性
        Map<Object, DynamicObject> payproperMap = BusinessDataServiceHelper
                .loadFromCache("ar_payproperty", "id,isbasedonamt", new QFilter[]{new QFilter("enable", "=", "1")});
        // Order follows the cached map's values(), so "first" below means first in that order.
        List<DynamicObject> payproperties = new ArrayList<>(payproperMap.values());

        Map<Long, DynamicObject> idPaypropertyMap = new HashMap<>(8);

        for (DynamicObject busBill : busBillList) {
            //系统参数ar_025为是，则按首行行类型的控制标准设置付款属性；否则付款属性走默认值
            long orgId = busBill.getLong("org.id");
            long billId = busBill.getLong("id");
            Object lineTypeParam = lineTypeParamMap.get(orgId);
            // A missing parameter for the org counts the same as false.
            if (lineTypeParam == null || !(Boolean) lineTypeParam) {
                //默认值，付款属性走默认值。
                List<DynamicObject> paypropertyList = payproperties.stream().filter(a -> a.getLong("id") == 503272215320499200L)
                        .collect(Collectors.toList());
                if (!ObjectUtils.isEmpty(paypropertyList)) {
                    idPaypropertyMap.put(billId, paypropertyList.get(0));
                }
                continue;
            }
            //按数量控制取数量；否则取金额
            DynamicObjectCollection busBillEntrys = busBill.getDynamicObjectCollection("entry");
            // Only the first entry line is consulted; later lines do not affect the choice.
            DynamicObject linetype = busBillEntrys.get(0).getDynamicObject("linetype");
            if (linetype != null) {
                String controlcriterion = linetype.getString("controlcriterion");
                if ("0".equals(controlcriterion)) {
                    //把默认值设为数量
                    List<DynamicObject> paypropertyList = payproperties.stream().filter(a -> a.getLong("id") == 503272215320499200L)
                            .collect(Collectors.toList());
                    // The fixed-id record wins even under quantity control; the non-amount search
                    // runs only when that record is not among the enabled ones.
                    if (!ObjectUtils.isEmpty(paypropertyList)) {
                        idPaypropertyMap.put(billId, paypropertyList.get(0));
                    } else {
                        List<DynamicObject> qtyPaypropertyList = payproperties.stream().filter(a -> !a.getBoolean("isbasedonamt"))
                                .collect(Collectors.toList());
                        if (!ObjectUtils.isEmpty(qtyPaypropertyList)) {
                            idPaypropertyMap.put(billId, qtyPaypropertyList.get(0));
                        }
                    }
                } else {
                    //把默认值设为金额
                    List<DynamicObject> paypropertyList = payproperties.stream().filter(a -> a.getBoolean("isbasedonamt"))
                            .collect(Collectors.toList());
                    if (!ObjectUtils.isEmpty(paypropertyList)) {
                        idPaypropertyMap.put(billId, paypropertyList.get(0));
                    }
                }

            }

        }

        return idPaypropertyMap;
    }


    /**
     * Splits the numbers in busIdNumberMap by whether each id appears in successIdList; ids in
     * successIdList that are not keys of the map are ignored. Example: map {1:A, 2:B, 3:C} and
     * success [1, 3] give success [A, C] and noSuccess [B], in the map's iteration order. An empty
     * success list puts every number into noSuccess.
     */
    private Map<String, List<String>> getBillNumber(List<Object> successIdList, Map<Long, String> busIdNumberMap) {
        List<String> successNumerList = new ArrayList<>(successIdList.size());
        List<String> nosuccessNumerList = new ArrayList<>(busIdNumberMap.size() - successIdList.size());

        for (Map.Entry<Long, String> entry : busIdNumberMap.entrySet()) {
            Long key = entry.getKey();
            String billNumber = busIdNumberMap.get(key);
            if (successIdList.contains(key)) {
                successNumerList.add(billNumber);
            } else {
                nosuccessNumerList.add(billNumber);
            }
        }

        Map<String, List<String>> resultMap = new HashMap<>(2);
        resultMap.put("success", successNumerList);
        resultMap.put("noSuccess", nosuccessNumerList);
        return resultMap;
    }

    /**
     * Builds the failure text. With no error or validation infos it returns the result's own
     * message. Otherwise it joins each non-empty info message followed by a newline, e.g. messages
     * "a", "" and "b" give "a\nb\n". If every info message is empty, it also falls back to the
     * result's message.
     */
    private String assertResult(OperationResult result) {
        List<IOperateInfo> validateInfos = result.getAllErrorOrValidateInfo();
        if (validateInfos == null || validateInfos.isEmpty()) {
            return result.getMessage();
        }
        logger.info("------AutoGenerateOriginalService.asserResult.validateInfos------" + validateInfos);
        StringBuilder sb = new StringBuilder();
        for (IOperateInfo err : validateInfos) {
            String errMsg = err.getMessage();
            if ("".equals(errMsg)) {
                continue;
            }
            sb.append(errMsg).append('\n');
        }
        String returnStr = sb.toString();
        if ("".equals(returnStr)) {
            returnStr = result.getMessage();
        }
        return returnStr;
    }

    /**
     * Maps each bus bill number to the number of its downstream sim_original_bill, limited to
     * original ids in filterIdList. When two originals come from the same bus bill, the one met
     * later in iteration overwrites the earlier.
     */
    private Map<String, String> busToOriginalNumber(List<DynamicObject> originalBillList,
                                                    Map<Long, String> originalIdNumberMap, Map<Long, String> busIdNumberMap,
                                                    List<Object> filterIdList) {
        Map<String, String> busNumOriginalNumMap = new HashMap<>(originalBillList.size());

        //获取成功的对应关系
        Map<Long, Long> busIdOriginalIdMap = getBusIdOriginalId(originalBillList, filterIdList);

        for (Map.Entry<Long, Long> entry : busIdOriginalIdMap.entrySet()) {
            Long originalId = entry.getKey();
            // The entry value already holds this id; the lookup returns the same bus id.
            Long busId = busIdOriginalIdMap.get(originalId);
            busNumOriginalNumMap.put(busIdNumberMap.get(busId), originalIdNumberMap.get(originalId));
        }

        return busNumOriginalNumMap;
    }

    /**
     * Maps each original id to the billsourceid of its first sim_original_bill_item line. A null
     * filterIdList keeps every original, otherwise only the ids it contains. An original with no
     * item lines gets no entry.
     */
    private Map<Long, Long> getBusIdOriginalId(List<DynamicObject> originalBillList, List<Object> filterIdList) {
        Map<Long, Long> busIdOriginalIdMap = new HashMap<>(originalBillList.size());

        for (DynamicObject original : originalBillList) {
            long originalId = original.getLong("id");
            if (filterIdList == null) {
                //获取暂估应收单的id
                DynamicObjectCollection orginalItems = original.getDynamicObjectCollection("sim_original_bill_item");
                for (DynamicObject orginalItem : orginalItems) {
                    // The containsKey check keeps the first line's source id; later lines of the
                    // same original are skipped.
                    if (!busIdOriginalIdMap.containsKey(originalId)) {
                        busIdOriginalIdMap.put(originalId, orginalItem.getLong("billsourceid"));
                    }
                }
                continue;
            }

            // Same per-item lookup as the null-filter branch, applied only to originals whose id
            // is in the filter list.
            if (filterIdList.contains(originalId)) {
                //获取暂估应收单的id
                DynamicObjectCollection orginalItems = original.getDynamicObjectCollection("sim_original_bill_item");
                for (DynamicObject orginalItem : orginalItems) {
                    if (!busIdOriginalIdMap.containsKey(originalId)) {
                        busIdOriginalIdMap.put(originalId, orginalItem.getLong("billsourceid"));
                    }
                }

            }
        }

        return busIdOriginalIdMap;
    }
}
