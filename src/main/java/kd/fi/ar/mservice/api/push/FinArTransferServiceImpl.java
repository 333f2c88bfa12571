/*
 * Turns receivable finance bills (ar_finarbill) into credit-transfer bills. Public push calls
 * first run checkParam on the caller's parameters. transferLogic then builds an
 * ar_transferofcredit package from the loaded source bills and the caller's field values, and
 * RecTransferService turns that package into target bills, either one summed bill or one per
 * source. The bills get extra head and entry fields, a head due date and a precision check.
 * Saving, optional submitting, the source-amount check and the write-back to the source bills all
 * run in one transaction that rolls back on any failure. Field names come from the inherited
 * finArBillModel.
 */
package kd.fi.ar.mservice.api.push;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.script.annotations.KSObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ar.mservice.RecTransferService;
import kd.fi.arapcommon.api.param.AssignBillPushParam;
import kd.fi.arapcommon.api.param.ServiceNameEnum;
import kd.fi.arapcommon.dev.BeanFactory;
import kd.fi.arapcommon.excecontrol.ExecCtrlHelper;
import kd.fi.arapcommon.helper.ArApTransferHelper;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.service.helper.FinArBillHandleHelper;
import kd.fi.arapcommon.service.writeback.helper.ArTransferWBFinBillServiceHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StdConfig;
import kd.fi.arapcommon.util.StringUtils;
import kd.fi.arapcommon.validator.DecimalScopeValidator;

/**
 * Push service for credit transfer, exposed to scripts by the annotation. It reuses the parent's
 * parameter checks and field setters, and overrides the save step, the source selectors and the
 * list of editable fields.
 */
@KSObject
public class FinArTransferServiceImpl extends PushFinArBillServiceImpl {

    /**
     * Passes a null rule id. transferLogic sets a rule on the transfer service only when one is
     * given, so the service keeps its own default rule.
     */
    public List<Object> assignBillPush(String sourEntity, List<AssignBillPushParam> paramList) {
        return assignBillPush(sourEntity, paramList, null);
    }

    @Override
    public List<Object> assignBillPush(String sourEntity, List<AssignBillPushParam> paramList, String ruleId) {
        // Whole-bill mode uses an empty entry entity and assignEntry false, so every entry of each
        // named source bill is transferred.
        checkParam(sourEntity, "", paramList, false);
        return transferLogic(sourEntity, "", paramList, ruleId, false);
    }

    public List<Object> assignBillEntryPush(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList) {
        return assignBillEntryPush(sourEntity,sourEntryEntity,paramList,null);
    }

    /**
     * Entry mode: each parameter names one source entry through getSourBillEntryId, and only those
     * entries are copied into the package.
     */
    public List<Object> assignBillEntryPush(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList,String ruleId) {
        checkParam(sourEntity, sourEntryEntity, paramList, true);
        return transferLogic(sourEntity, sourEntryEntity, paramList,ruleId,true);
    }

    /**
     * 应收转移主逻辑：
     * 构建转移数据包，调用转移服务生成转移单；
     * 设置单据其它字段并校验精度；
     * 在事务中保存（及提交）转移单，锁定并回写源单
     */
    private List<Object> transferLogic(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList, String ruleId,boolean assignEntry) {
        // The package is built and validated here, before anything is generated or saved, so a
        // rate or amount error stops the call with no side effects.
        DynamicObject transInfo = paramCovertDynamicObject(paramList, assignEntry);// 转移对象数据包
        String transferType = transInfo.getString("transfertype");
        RecTransferService recTransfer = BeanFactory.getBean(RecTransferService.class);
        // A blank or null ruleId leaves the service's rule as it is.
        if (EmptyUtils.isNotEmpty(ruleId)) {
            recTransfer.setRuleId(ruleId);
        }
        List<DynamicObject> finBills;
        // 创建转移单
        if ("sum".equals(transferType)) {
            DynamicObject finBill = recTransfer.transferSummly(transInfo);
            finBills = Collections.singletonList(finBill);
        } else {
            finBills = recTransfer.transferDispersedly(transInfo);
        }
        // Order matters: parameter-driven head fields first, then the billsrctype adjustment, then
        // entry fields. The due date runs last because setHeadDueDate reads the plan rows of the
        // generated bill.
        setHeadFieldByParam(finBills, paramList); // 设置单据头字段
        setHeadField(finBills); // 设置单据头字段
        setEntryFieldByParam(finBills, paramList); // 设置单据体字段
        for (DynamicObject transferBill:finBills){
            setHeadDueDate(transferBill);
        }
        // 校验精度
        DecimalScopeValidator decimalScopeValidator = new DecimalScopeValidator();
        for (DynamicObject bill : finBills) {
            decimalScopeValidator.validate(bill);
        }

        // 保存
        try(TXHandle txHandle = TX.required()){
            try {
                List<Object> successIds = saveTargetBills(sourEntity, sourEntryEntity, paramList, ruleId, finBills);
                // 锁定及回写
                dispose(transInfo, finBills);
                // These are the submitted ids, or the saved ids when submitting is skipped; see
                // saveTargetBills.
                return successIds;
            }catch (Exception ex){
                txHandle.markRollback();
                throw new KDBizException(ex.getMessage());
            }
        }

    }

    /**
     * Adds transfer-specific rules to the parent's checks. Every parameter needs a transfer type
     * of "sum" or "bijection", and all parameters must share one type. In whole-bill mode source
     * ids must not repeat. The source bills must then pass the "transfer" operation and a custom
     * control point. For example, types sum, sum, bijection give a set of size 2 and are rejected.
     */
    @Override
    protected void checkParam(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList, boolean assignEntry) {
        super.checkParam(sourEntity, sourEntryEntity, paramList, assignEntry);
        // Sized for the two allowed values.
        Set<String> transferTypes = new HashSet<>(2);
        Set<Long> srcFinArBillIds = new HashSet<>(paramList.size());
        for (AssignBillPushParam assignBillPushParam : paramList) {
            String transferType = assignBillPushParam.getTransferType();
            if (StringUtils.isEmpty(transferType)) {
                throw new KDBizException(ResManager.loadKDString("请输入债权转移方式。", "FinArTransferServiceImpl_0", "fi-ar-mservice"));
            }
            if (!"sum".equals(transferType) && !"bijection".equals(transferType)) {
                throw new KDBizException(ResManager.loadKDString("当前债权转移方式不支持，请重新输入。", "FinArTransferServiceImpl_1", "fi-ar-mservice"));
            }
            transferTypes.add(transferType);
            srcFinArBillIds.add(assignBillPushParam.getSourBillId());
        }
        // An empty parameter list also leaves the set at size 0 and fails here.
        if (transferTypes.size() != 1) {
            throw new KDBizException(ResManager.loadKDString("债权转移调用时只支持汇总转入/分散转入，不支持混合调入。", "FinArTransferServiceImpl_2", "fi-ar-mservice"));
        }
        // Only whole-bill mode forbids repeats, since in entry mode several parameters may point
        // at different entries of one bill. For example, source ids 5 and 5 make a set of 1
        // against a list of 2, which throws.
        if (!assignEntry) {
            if (srcFinArBillIds.size() != paramList.size()) {
                throw new KDBizException(ResManager.loadKDString("整单全部债权转移时，输入的源单id不可重复。", "FinArTransferServiceImpl_4", "fi-ar-mservice"));
            }
        }
        // These variables suppress warnings and interactive confirmations, so the operation can
        // run without a user.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ignorewarn", "true");
        operateOption.setVariableValue("ignoreinteraction", "true");
        // 源单操作权限校验及逻辑校验
        OperationResult result = OperationServiceHelper.executeOperate("transfer", sourEntity, srcFinArBillIds.toArray(new Long[0]), operateOption);
        OperationHelper.assertResult(result);
        // 债权转移自定义控制点
        ExecCtrlHelper.execCustomizeCtrlService("SZJK-PRE-0017", null, new Object[]{srcFinArBillIds});
    }

    /**
     * 将参数对象DTO转为动态对象，转换后会对健全性进行检查
     *
     * @param paramList   推送参数
     * @param assignEntry 是否按指定分录转移
     * @return 转移单数据包
     */
    private DynamicObject paramCovertDynamicObject(List<AssignBillPushParam> paramList,boolean assignEntry) {
        // Head values such as transfer type, counterparty, bill type and rate are read from the
        // first parameter only. Head values in the other parameters are ignored.
        AssignBillPushParam assignBillPushParam = paramList.get(0);
        // 获取源单原始数据包并构建分录信息映射
        Set<Long> srcFinBillIds = paramList.stream().map(AssignBillPushParam::getSourBillId).collect(Collectors.toSet());
        String sourceBillSelectors = String.join(",", getSourceBillSelectors());
        QFilter[] sourceBillFilters = {new QFilter("id", "in", srcFinBillIds)};
        DynamicObject[] finBills = BusinessDataServiceHelper.load("ar_finarbill", sourceBillSelectors, sourceBillFilters);
        // The call fails only when nothing is found. Parameters whose bill was not loaded are
        // skipped later when rows are built.
        if (EmptyUtils.isEmpty(finBills)) {
            throw new KDBizException("Query source bill data is empty.");
        }
        // Entry id to entry row and bill id to bill, across all loaded bills. Entry ids are looked
        // up without checking which bill they belong to.
        Map<Long, DynamicObject> finEntryMap = new HashMap<>(64);
        Map<Long, DynamicObject> finBillMap = new HashMap<>(64);
        for (DynamicObject finArBill : finBills) {
            DynamicObjectCollection entry = finArBill.getDynamicObjectCollection(finArBillModel.ENTRY);
            for (DynamicObject detailRow : entry) {
                finEntryMap.put(detailRow.getLong("id"), detailRow);
            }
            finBillMap.put(finArBill.getLong("id"), finArBill);
        }
        // Head defaults come from the first bill in the loaded array.
        DynamicObject finBill = finBills[0];
        // 还原转移单数据包
        DynamicObject transferInfo = BusinessDataServiceHelper.newDynamicObject("ar_transferofcredit");
        transferInfo.set("transfertype", assignBillPushParam.getTransferType()); // 债权转移方式
        Map<String, Object> tarFieldValueMap = assignBillPushParam.getTarFieldValueMap();
        // The same pattern recurs: a non-null caller value wins, otherwise the first source bill's
        // value is used.
        transferInfo.set("asstacttype", tarFieldValueMap.get(finArBillModel.HEAD_ASSTACTTYPE) == null ? finBill.getString(finArBillModel.HEAD_ASSTACTTYPE) : tarFieldValueMap.get(finArBillModel.HEAD_ASSTACTTYPE)); // 往来类型
        transferInfo.set("asstact", tarFieldValueMap.get(finArBillModel.HEAD_ASSTACT) == null ? finBill.getDynamicObject(finArBillModel.HEAD_ASSTACT) : tarFieldValueMap.get(finArBillModel.HEAD_ASSTACT)); // 客户
        transferInfo.set("payproperty", tarFieldValueMap.get(finArBillModel.HEAD_PAYPROPERTY) == null ? finBill.getDynamicObject(finArBillModel.HEAD_PAYPROPERTY) : tarFieldValueMap.get(finArBillModel.HEAD_PAYPROPERTY)); // 款项属性
        // Remark, payment condition, settlement type and due date come only from the caller and
        // stay null when absent.
        transferInfo.set("remark", tarFieldValueMap.get(finArBillModel.HEAD_REMARK)); // 备注
        transferInfo.set("org", finBill.getDynamicObject(finArBillModel.HEAD_ORG)); // 业务组织
        // The receiving organization is taken from the source bill's receiving organization.
        transferInfo.set("recorg", finBill.getDynamicObject(finArBillModel.HEAD_RECORG)); // 往来贸易组织
        transferInfo.set("paycond", tarFieldValueMap.get(finArBillModel.HEAD_PAYCOND)); // 收款条件
        transferInfo.set("settlementtype", tarFieldValueMap.get(finArBillModel.HEAD_SETTLEMENTTYPE)); // 结算方式
        DynamicObject currency = finBill.getDynamicObject(finArBillModel.HEAD_CURRENCY); // 交易币别
        DynamicObject baseCurrency = finBill.getDynamicObject(finArBillModel.HEAD_BASECURRENCY); // 本位币
        transferInfo.set("currency", currency);
        transferInfo.set("basecurrency", baseCurrency);
        // 处理汇率相关字段
        InitHelper init = new InitHelper(finBill.getDynamicObject(finArBillModel.HEAD_ORG).getLong("id"), "ar_init");
        // 汇率日期、汇率表：源单一致时取源单，否则取当前日期及初始化汇率表
        Set<Date> dates = new HashSet<>(2);
        // The loop stops once two distinct rate dates are seen; a null date counts as one value.
        // Dates D1 and D1 keep D1, while D1 and D2 fall back to now.
        for (DynamicObject fin : finBills) {
            dates.add(fin.getDate("exratedate"));
            if (dates.size() > 1) {
                break;
            }
        }
        if (dates.size() == 1) {
            transferInfo.set("exratedate", finBill.getDate("exratedate")); // 汇率日期
        } else {
            transferInfo.set("exratedate", new Date());
        }
        Set<Long> exratetableIds = new HashSet<>(2);
        // Same rule for rate tables by id: one shared table is kept, otherwise the org's
        // initialization table is used.
        for (DynamicObject fin : finBills) {
            DynamicObject exratetable = fin.getDynamicObject("exratetable");
            exratetableIds.add(exratetable.getLong("id"));
            if (exratetableIds.size() > 1) {
                break;
            }
        }
        if (exratetableIds.size() == 1) {
            transferInfo.set("exratetable", finBill.get("exratetable")); // 汇率表
        } else {
            transferInfo.set("exratetable", init.getExrateTable());
        }
        transferInfo.set("billtype", tarFieldValueMap.get(finArBillModel.HEAD_BILLTYPE) == null ? finBill.getDynamicObject(finArBillModel.HEAD_BILLTYPE) : tarFieldValueMap.get(finArBillModel.HEAD_BILLTYPE)); // 单据类型
        transferInfo.set("quotation", finBill.getString(finArBillModel.HEAD_QUOTATION)); // 汇率报价类型
        Object exchangeRate = tarFieldValueMap.get(finArBillModel.HEAD_EXCHANGERATE);
        // When the transaction and base currencies match, the rate is forced to 1 with quotation
        // "0", whatever the caller passed.
        if (currency.getLong("id") == baseCurrency.getLong("id")) {
            transferInfo.set("head_exchangerate", 1);
            transferInfo.set("quotation", "0");
        } else {
            // Otherwise the rate is looked up from the chosen table and date, and a true quoteType
            // sets quotation "1". A caller-supplied rate wins over the looked-up one. If the
            // lookup returns null, the rate is left unset here and checkTranInfo rejects an empty
            // rate.
            long exrateTableId = transferInfo.getLong("exratetable.id");
            Date exrateDate = transferInfo.getDate("exratedate");
            Map<String, Object> exrateMap = BaseDataHelper.getExchangeRateMap(exrateTableId, currency.getLong("id"), baseCurrency.getLong("id"), exrateDate);
            if (exrateMap != null) {
                boolean quoteType = (boolean) exrateMap.get("quoteType");
                String quotation = quoteType ? "1" : "0";
                transferInfo.set("quotation", quotation);
                if (EmptyUtils.isNotEmpty(exchangeRate)) {
                    transferInfo.set("head_exchangerate", exchangeRate);
                } else {
                    exchangeRate = exrateMap.get("exchangeRate");
                    if (EmptyUtils.isNotEmpty(exchangeRate)) {
                        transferInfo.set("head_exchangerate", exchangeRate);
                    }
                }
            }
        }
        // 取当前会计期间日期
        Date currentDate = init.getCurrentDate();
        if (currentDate == null) {
            currentDate = init.getStartDate();
        }
        // The business date starts as today's formatted date and is raised to the period date when
        // that is later. A caller value, when present, replaces both: with today before the period
        // date, the period date is kept unless the caller overrides it.
        Date bizDate = new Date();
        transferInfo.set("bizdate", DateUtils.getDataFormat(new Date(), true));
        // 业务日期取当前日期与当前会计期间日期中的较大者
        if (currentDate.after(bizDate)) {
            transferInfo.set("bizdate", currentDate);
        }
        transferInfo.set("bizdate", tarFieldValueMap.get(finArBillModel.HEAD_BIZDATE) == null ? transferInfo.getDate("bizdate") : tarFieldValueMap.get(finArBillModel.HEAD_BIZDATE)); // 业务日期
        transferInfo.set("duedate", tarFieldValueMap.get(finArBillModel.HEAD_DUEDATE));//到期日
        // 构建转移单分录数据包
        Map<String, Set<String>> extendFieldMap = ArApTransferHelper.getTransferExtendFields("ar_transferofcredit");
        Set<String> headExtendFields = extendFieldMap.get("head");
        Set<String> materialExtendFields = extendFieldMap.get("entry");
        Set<String> planExtendFields = extendFieldMap.get("planentity");

        // 表头扩展字段赋值
        for (String headExtendField : headExtendFields) {
            transferInfo.set(headExtendField, tarFieldValueMap.get(headExtendField));
        }

        DynamicObjectCollection entryEntity = transferInfo.getDynamicObjectCollection("entryentity");
        // seq starts at the parameter index and is incremented before use. In entry mode each
        // row's seq is its parameter position plus one.
        for (int i = 0; i < paramList.size(); i++) {
            int seq = i;
            AssignBillPushParam pushParam = paramList.get(i);
            Map<String, Object> fieldValueMap = pushParam.getTarFieldValueMap();
            DynamicObject detailRow = finEntryMap.get(pushParam.getSourBillEntryId());
            DynamicObject finArBill = finBillMap.get(pushParam.getSourBillId());
            // Parameters whose source bill was not loaded add no rows.
            if (finArBill == null) {
                continue;
            }
            // In entry mode a parameter adds a row only when its entry id was found among the
            // loaded entries.
            if (assignEntry && null != detailRow) {
                DynamicObject aNew = entryEntity.addNew();
                aNew.set("seq", ++seq);
                aNew.set("e_srcfinbillid", pushParam.getSourBillId());
                aNew.set("e_srcentryid", detailRow.getLong("id"));
                aNew.set("e_billno", finArBill.getString("billno"));
                aNew.set("taxrateid", fieldValueMap.get(finArBillModel.E_TAXRATEID) == null ? detailRow.getDynamicObject(finArBillModel.E_TAXRATEID) : fieldValueMap.get(finArBillModel.E_TAXRATEID)); // 税率
                aNew.set("e_quantity", fieldValueMap.get(finArBillModel.E_QUANTITY) == null ? detailRow.getBigDecimal(finArBillModel.E_QUANTITY) : fieldValueMap.get(finArBillModel.E_QUANTITY)); // 数量
                aNew.set("e_transamount", fieldValueMap.get(finArBillModel.E_AMOUNT) == null ? detailRow.getBigDecimal(finArBillModel.E_AMOUNT) : fieldValueMap.get(finArBillModel.E_AMOUNT)); // 转移金额
                aNew.set("e_transtax", fieldValueMap.get(finArBillModel.E_TAX) == null ? detailRow.getBigDecimal(finArBillModel.E_TAX) : fieldValueMap.get(finArBillModel.E_TAX)); // 转移税额
                // The receivable amount is the untaxed amount plus tax, for example 100 + 13 =
                // 113.
                aNew.set("e_transrecamount", aNew.getBigDecimal("e_transamount").add(aNew.getBigDecimal("e_transtax"))); // 转移应收金额
                // The split dimension is copied only in entry mode.
                aNew.set("e_splitdimensionid", fieldValueMap.get("e_splitdimensionid") == null ? detailRow.getInt("e_splitdimensionid") : fieldValueMap.get("e_splitdimensionid")); // 拆分维度
                // 扩展字段赋值
                for (String materialExtendField : materialExtendFields) {
                    // Entry extension fields are filled from this row's own parameter value map.
                    aNew.set(materialExtendField, fieldValueMap.get(materialExtendField));
                }
            }
            // Whole-bill mode copies every entry of the source bill with its own tax, quantity and
            // amounts. The caller's row map is used only for extension fields.
            if (!assignEntry) {
                DynamicObjectCollection detailEntry = finArBill.getDynamicObjectCollection(finArBillModel.ENTRY);
                for (DynamicObject detail : detailEntry) {
                    DynamicObject aNew = entryEntity.addNew();
                    aNew.set("seq", ++seq);
                    aNew.set("e_srcfinbillid", pushParam.getSourBillId());
                    aNew.set("e_srcentryid", detail.getLong("id"));
                    aNew.set("e_billno", finArBill.getString("billno"));
                    aNew.set("taxrateid", detail.getDynamicObject(finArBillModel.E_TAXRATEID)); // 税率
                    aNew.set("e_quantity", detail.getBigDecimal(finArBillModel.E_QUANTITY)); // 数量
                    aNew.set("e_transamount", detail.getBigDecimal(finArBillModel.E_AMOUNT)); // 转移金额
                    aNew.set("e_transtax", detail.getBigDecimal(finArBillModel.E_TAX)); // 转移税额
                    aNew.set("e_transrecamount", aNew.getBigDecimal("e_transamount").add(aNew.getBigDecimal("e_transtax"))); // 转移应收金额
                    // 扩展字段赋值
                    for (String materialExtendField : extendFieldMap.get("entry")) {
                        aNew.set(materialExtendField, fieldValueMap.get(materialExtendField));
                    }
                }
            }
        }
        // 构建计划分录
        List<AssignBillPushParam> containsPlanParams = paramList.stream().filter(param -> !ObjectUtils.isEmpty(param.getTarInvEntrys())).collect(Collectors.toList());
        if (!ObjectUtils.isEmpty(containsPlanParams)) {
            DynamicObjectCollection transferPlanEntry = transferInfo.getDynamicObjectCollection("planentity");
            for (AssignBillPushParam containsPlanParam : containsPlanParams) {
                List<Map<String, Object>> transPlanRows = containsPlanParam.getTarInvEntrys();
                for (Map<String, Object> transPlanRowMap : transPlanRows) {
                    DynamicObject newPlanRow = transferPlanEntry.addNew();
                    newPlanRow.set("p_billno", transPlanRowMap.get("p_billno"));
                    newPlanRow.set("p_billid", transPlanRowMap.get("p_billid"));
                    newPlanRow.set("p_transpricetaxtotal", transPlanRowMap.get("p_transpricetaxtotal"));
                    newPlanRow.set("p_entryid", transPlanRowMap.get("p_entryid"));
                    newPlanRow.set("p_splitdimensionid", transPlanRowMap.get("p_splitdimensionid"));
                    newPlanRow.set("p_recrate", transPlanRowMap.get("p_recrate"));
                    for (String fieldName : planExtendFields) {
                        newPlanRow.set(fieldName, transPlanRowMap.get(fieldName));
                    }
                }
            }
        }
        // The package is returned only after the rate and amount checks pass.
        return checkTranInfo(transferInfo, finEntryMap, finBillMap);
    }

    /**
     * 到期日取转移单到期日与计划分录到期日中的最大值
     * @param finArBill 转移单
     */
    private void setHeadDueDate(DynamicObject finArBill) {
        Date planMaxDuedate = finArBill.getDate("duedate");
        DynamicObjectCollection planEntries = finArBill.getDynamicObjectCollection("planentity");
        for (DynamicObject planEntry : planEntries) {
            Date planEntryDueDate = planEntry.getDate("planduedate");
            if (planMaxDuedate == null) {
                planMaxDuedate = planEntryDueDate;
                continue;
            }
            if (planEntryDueDate != null) {
                planMaxDuedate = planEntryDueDate.after(planMaxDuedate) ? planEntryDueDate : planMaxDuedate;
            }
        }
        finArBill.set("duedate", planMaxDuedate);
    }

    /**
     * The rate is required, and each row whose source bill and entry are known must satisfy
     * receivable = amount + tax. compareTo ignores scale, so 113.00 matches 113. The whole package
     * then goes through precision validation.
     */
    private DynamicObject checkTranInfo(DynamicObject transferInfo, Map<Long, DynamicObject> finEntryMap, Map<Long, DynamicObject> finBillMap) {
        // 汇率必录校验
        if (EmptyUtils.isEmpty(transferInfo.get("head_exchangerate"))) {
            throw new KDBizException(ResManager.loadKDString("请补充该结算币的“汇率”。", "FinArTransferServiceImpl_5", "fi-ar-mservice"));
        }

        // 转移应收金额 = 转移不含税金额（e_transamount） + 转移税额（e_transtax）
        DynamicObjectCollection entryEntity = transferInfo.getDynamicObjectCollection("entryentity");
        for (DynamicObject transRow : entryEntity) {
            DynamicObject finArBill = finBillMap.get(transRow.getLong("e_srcfinbillid"));
            DynamicObject detailRow = finEntryMap.get(transRow.getLong("e_srcentryid"));
            // Rows that cannot be matched to a loaded source are not checked.
            if (detailRow == null || finArBill == null) {
                continue;
            }
            BigDecimal eTransAmt = transRow.getBigDecimal("e_transamount");
            BigDecimal eTransTax = transRow.getBigDecimal("e_transtax");
            BigDecimal eTransRecAmt = transRow.getBigDecimal("e_transrecamount");
            if (eTransRecAmt.compareTo(eTransAmt.add(eTransTax)) != 0) {
                throw new KDBizException(ResManager.loadKDString("转移应收金额应等于转移金额与转移税额之和。", "FinArTransferServiceImpl_12", "fi-ar-mservice"));
            }
        }
        // 校验精度
        DecimalScopeValidator decimalScopeValidator = new DecimalScopeValidator();
        decimalScopeValidator.validate(transferInfo);
        return transferInfo;
    }


    /**
     * 锁定源单金额并回写源单
     *
     * @param transferInfo  转移单数据包
     * @param transferBills 生成的转移单
     */
    private  void dispose(DynamicObject transferInfo, List<DynamicObject> transferBills) {

        DynamicObjectCollection entry = transferInfo.getDynamicObjectCollection("entryentity");
        // Source ids are de-duplicated from the package rows, so a bill that supplied several
        // entries is handled once.
        Set<Long> sourceBillIds = entry.stream().map(row -> row.getLong("e_srcfinbillid")).collect(Collectors.toSet());
        // The in-transaction settle mutex helper is applied to the source bills before they are
        // reloaded.
        CommonSettleServiceHelper.settleAddMutexCtrlInTX(sourceBillIds, "ar_finarbill", false);

        QFilter[] filters = {new QFilter("id", "in", sourceBillIds)};
        // The bills are reloaded with the lock and write-back selectors, so the amount check and
        // write-back see the current source state.
        String selectors = String.join(",", FinArBillHandleHelper.getLockWBSelector());
        DynamicObject[] sourceBills = BusinessDataServiceHelper.load("ar_finarbill", selectors, filters);

        // The check runs before the write-back, so an over-lock throws before any source bill
        // changes.
        validateSrcLockedAmtOver(sourceBills, transferBills);

        // 回写至源单
        ArTransferWBFinBillServiceHelper.directWriteBack(sourceBills, transferBills);
    }

    /**
     * Sums the receivable amounts of the generated bill entries for each source entry and compares
     * the absolute value against that entry's unlocked amount. For example, unlocked 100 with two
     * transfer rows of 60 and 50 totals 110, which is more than 100 and throws. Negative amounts
     * compare the same way by absolute value.
     */
    private void validateSrcLockedAmtOver(DynamicObject[] sourceBills, List<DynamicObject> transferBills) {
        // 源分录id -> 源单未锁定金额
        Map<Long, BigDecimal> srcEntryIdToUnLockAmt = new HashMap<>(sourceBills.length);
        for (DynamicObject sourceBill : sourceBills) {
            DynamicObjectCollection detailEntries = sourceBill.getDynamicObjectCollection("entry");
            for (DynamicObject detailEntry : detailEntries) {
                srcEntryIdToUnLockAmt.put(detailEntry.getLong("id"), detailEntry.getBigDecimal("e_unlockamt"));
            }
        }
        // 源分录id-> 需要回写到源单的锁定的金额（累加）
        Map<Long, BigDecimal> transferSrcEntryIdToNeedWBAmt = new HashMap<>(transferBills.size());
        for (DynamicObject transferBill : transferBills) {
            DynamicObjectCollection detailEntries = transferBill.getDynamicObjectCollection("entry");
            for (DynamicObject detailEntry : detailEntries) {
                long srcEntryId = detailEntry.getLong("e_srcentryid");
                BigDecimal detailEntryPriceTaxTotal = detailEntry.getBigDecimal("e_recamount");
                // merge accumulates, so several generated rows from one source entry are checked
                // as a total.
                transferSrcEntryIdToNeedWBAmt.merge(srcEntryId, detailEntryPriceTaxTotal, BigDecimal::add);
            }
        }
        // 应收锁定金额（需要回写）不可超过源单未锁定金额
        for (Map.Entry<Long, BigDecimal> entrySet : transferSrcEntryIdToNeedWBAmt.entrySet()) {
            Long srcEntryId = entrySet.getKey();
            BigDecimal needWBAmt = entrySet.getValue();
            BigDecimal unLockAmt = srcEntryIdToUnLockAmt.get(srcEntryId);
            // Source entries with no unlocked amount in the map are skipped.
            if (null != unLockAmt && needWBAmt.abs().compareTo(unLockAmt.abs()) > 0) {
                throw new KDBizException(ResManager.loadKDString("转移单的“应收金额”超过了源单的“未锁定金额”，请检查。","FinArTransferServiceImpl_13", "fi-ar-mservice"));
            }
        }
    }

    /**
     * Entity used for both save and submit of the generated bills.
     */
    protected String getTargetEntity() {
        return "ar_finarbill";
    }

    /**
     * Saves with warnings and interaction suppressed and asserts the result. Unless the standard
     * config isTransferasSaved is "true", the saved ids are then submitted and the submit result's
     * ids are returned. An empty saved list skips submitting and returns the save result's ids.
     */
    protected List<Object> saveTargetBills(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList, String ruleId, List<DynamicObject> targetBills) {
        // 保存转移单
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ignorewarn", "true");
        operateOption.setVariableValue("ignoreinteraction", "true");
        OperationResult saveResult = OperationServiceHelper.executeOperate("save", getTargetEntity(), targetBills.toArray(new DynamicObject[0]), operateOption);
        OperationHelper.assertResult(saveResult);

        List<Object> successPkIds = saveResult.getSuccessPkIds();
        if (!"true".equals(StdConfig.get("isTransferasSaved"))){
            if (!ObjectUtils.isEmpty(successPkIds)) {
                // 提交
                OperationResult submitResult = OperationServiceHelper.executeOperate("submit", getTargetEntity(), successPkIds.toArray(), operateOption);
                OperationHelper.assertResult(submitResult);
                return submitResult.getSuccessPkIds();
            }
        }

        return saveResult.getSuccessPkIds();
    }

    /**
     * Extends the parent's editable-field list with the payment, settlement, sales and
     * counterparty-type fields and the head and entry extension fields. Plan extension fields are
     * not added. The parent's list is changed in place.
     */
    @Override
    protected List<String> canModifyFields() {
        List<String> fields = super.canModifyFields();
        fields.add("fhgk_orgfield");
        fields.add("fhgk_userfield");
        fields.add(finArBillModel.HEAD_REMARK);
        fields.add(finArBillModel.E_TAXRATEID);
        fields.add(finArBillModel.E_PRICETAXTOTAL);
        fields.add(finArBillModel.HEAD_PAYCOND);
        fields.add(finArBillModel.HEAD_SETTLEMENTTYPE);
        fields.add(finArBillModel.HEAD_SALESORG);
        fields.add(finArBillModel.HEAD_SALESMAN);
        fields.add(finArBillModel.HEAD_SALESGROUP);
        fields.add(finArBillModel.HEAD_ASSTACTTYPE);

        Map<String, Set<String>> extendFieldMap = ArApTransferHelper.getTransferExtendFields("ar_transferofcredit");
        fields.addAll(extendFieldMap.get("head"));
        fields.addAll(extendFieldMap.get("entry"));
        return fields;
    }

    /**
     * Fields loaded for the source bills at the start of package building. They cover the head
     * defaults, the rate inputs, entry amounts and tax, the lock amounts and the split dimensions
     * that the package and checks read.
     */
    protected List<String> getSourceBillSelectors() {
        ArrayList<String> selectors = new ArrayList<>(32);
        selectors.add(finArBillModel.HEAD_ORG); // 业务组织
        selectors.add(finArBillModel.HEAD_RECORG); // 往来贸易组织
        selectors.add(finArBillModel.HEAD_BILLTYPE); // 单据类型
        selectors.add(finArBillModel.HEAD_BIZTYPE); // 业务类型
        selectors.add(finArBillModel.HEAD_CURRENCY); // 交易币别
        selectors.add(finArBillModel.HEAD_BASECURRENCY); // 本位币
        selectors.add(finArBillModel.HEAD_QUOTATION); // 汇率报价方式
        selectors.add(finArBillModel.HEAD_PAYPROPERTY); // 款项属性
        selectors.add(finArBillModel.HEAD_EXCHANGERATE); // 汇率
        selectors.add(finArBillModel.HEAD_BILLNO); // 单据编号
        selectors.add(finArBillModel.HEAD_EXRATEDATE); // 汇率日期
        selectors.add(finArBillModel.HEAD_BIZDATE); // 业务日期
        selectors.add(finArBillModel.HEAD_DUEDATE); // 到期日
        selectors.add(finArBillModel.HEAD_ASSTACTTYPE); // 往来类型
        selectors.add(finArBillModel.HEAD_ASSTACT); // 往来户
        selectors.add(finArBillModel.HEAD_EXRATETABLE); // 汇率表
        selectors.add(finArBillModel.E_MATERIAL); // 物料
        selectors.add(finArBillModel.E_ASSISTANTATTR); // 辅助属性
        selectors.add(finArBillModel.E_SPECTYPE); // 物料规格
        selectors.add(finArBillModel.E_EXPENSEITEM); // 费用项目
        selectors.add(finArBillModel.E_MEASUREUNIT); // 计量单位
        selectors.add(finArBillModel.E_QUANTITY); // 数量
        selectors.add(finArBillModel.E_TAXRATE); // 税率%
        selectors.add(finArBillModel.E_TAX); // 税额
        selectors.add(finArBillModel.E_AMOUNT); // 不含税金额
        selectors.add(finArBillModel.E_TAXRATEID); // 税率
        selectors.add(finArBillModel.E_PRICETAXTOTAL); // 价税合计
        selectors.add(finArBillModel.E_UNLOCKAMT); // 未锁定金额
        selectors.add(finArBillModel.E_LOCKEDAMT);// 已锁定金额
        selectors.add(finArBillModel.P_UNPLANLOCKAMT); // 未计划收款金额
        selectors.add(finArBillModel.P_PLANLOCKEDAMT); // 已计划收款金额
        selectors.add(finArBillModel.HEAD_PRICETAXTOTAL); // 价税合计-单据头
        selectors.add(finArBillModel.E_SPLITDIMENSION_ID); // 单据体拆分维度
        selectors.add(finArBillModel.P_SPLITDIMENSION_ID); // 计划分录拆分维度
        return selectors;
    }

    /**
     * Identifies this service by the enum's FINARTRANSFER value.
     */
    public String getServiceName() {
        return ServiceNameEnum.FINARTRANSFER.getValue();
    }

    /**
     * 单据头赋值属性
     *
     * @param finBills 转移单
     */
    private void setHeadField(List<DynamicObject> finBills) {
        for (DynamicObject finBill : finBills) {
            String billSrcType = finBill.getString("billsrctype");
            if ("1".equals(billSrcType)) {
                finBill.set("billsrctype", "2");
            }
        }
    }
}
