/*
 * Sets up receivable initialization for a list of organizations through a POST web API, with the
 * whole batch in one new transaction. executeArInit passes the list to executeArInitSetting. That
 * method checks each entry's required codes, resolves them to base data records by number and
 * calls the DynamicObject overload of initSet. initSet validates the records, period, settlement
 * model, policy type, bad-debt policy, user permission and the absence of existing bills. It then
 * clears an unfinished init record with the org's policies and saves a new ar_policy through
 * doInitSet. Methods pass outcomes as JSONObjects keyed by issuccess plus errorMsg or successMsg,
 * and any failure marks the outer transaction for rollback.
 */
package kd.fi.ar.mservice.api;

import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.ct.api.ApiErrorCode;
import kd.fi.arapcommon.ct.param.ArApInitVoParam;
import kd.fi.arapcommon.enums.BillStatusEnum;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.util.StringUtils;

@ApiController(value = "ArInitSettingApi", desc = "")
public class ArInitSettingApi implements IBillWebApiPlugin {
    private static final String PERMISSION_FINISH_INIT = "4730fc9f000005ae";
    @ApiPostMapping("/arInitSetting")
    public CustomApiResult<@ApiResponseBody OperationResult> executeArInit(@ApiParam(
            value = "params",
            required = true) List<ArApInitVoParam> params) {
        // This fresh success object is the only payload returned on success; the per-organization
        // success messages never reach the caller.
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        // requiresNew gives every call its own transaction, independent of any caller's. Rollback
        // is marked when an exception escapes or a failure is reported through issuccess.
        try(TXHandle tx = TX.requiresNew("arInitSetting")) {
            try {
                JSONObject opResult = executeArInitSetting(params);
                // Holds the first failing entry's outcome, else the last entry's, or the empty-list
                // failure. A null params list throws here and reaches the catch below.
                boolean success = (Boolean) opResult.get("issuccess");
                // Example: with two entries where the second names an unknown org code, the first
                // entry's saved policy is undone by this rollback and the caller gets
                // AR_ARINITSETTING_001 with the org-not-found text.
                if (!success) {
                    tx.markRollback();
                    StringBuilder message = new StringBuilder();
                    message.append(opResult.get("errorMsg"));
                    return CustomApiResult.fail(ApiErrorCode.AR_ARINITSETTING_001.getCode(),message.toString());
                }
            } catch (Exception e) {
                // Any exception escaping the batch is reported with the error code's default
                // message followed by the exception's own message.
                tx.markRollback();
                return CustomApiResult.fail(ApiErrorCode.AR_ARINITSETTING_001.getCode(), ApiErrorCode.AR_ARINITSETTING_001.getErrorMsg()+e.getMessage());
            }
        }
        return CustomApiResult.success(result);
    }

    /**
     * For a non-null list the returned object always carries issuccess, because each path either
     * sets it directly or takes initSet's result, which sets it on every path.
     */
    private JSONObject executeArInitSetting(List<ArApInitVoParam> params) throws ParseException {
        JSONObject result = new JSONObject();
        // An empty list records a failure but does not return here; the loop then does nothing and
        // this failure is returned at the end.
        if(params.isEmpty()) {
            result.put("issuccess", Boolean.FALSE);
            result.put("errorMsg", ResManager.loadKDString("params: 不能为空", "ArInitSettingApi_0", "fi-ar-mservice", new Object[0]));
        }
        // Entries run in list order. The first entry that fails stops the batch; entries before it
        // were set up in the same outer transaction, which is then rolled back.
        for(ArApInitVoParam arApInitVoParam : params) {
            String orgNumber = arApInitVoParam.getOrgNumber();
            String currencyNumber = arApInitVoParam.getCurrencyNumber();
            String exratetableNumber = arApInitVoParam.getExratetableNumber();
            String periodtypeNumber = arApInitVoParam.getPeriodtypeNumber();
            String startPeriodNumber = arApInitVoParam.getStartPeriodNumber();
            String settleModel = arApInitVoParam.getSettleModel();
            // Policy type number and bad-debt policy are not required at this stage; initSet
            // checks the resolved policy type and the bad-debt value only when the init entity is
            // ar_init.
            String PolicytypeNumber = arApInitVoParam.getPolicytypeNumber();
            String BadDebtPolicy = arApInitVoParam.getBadDebtPolicy();
            if (StringUtils.isEmpty(orgNumber)) {
                result.put("errorMsg", ResManager.loadKDString("结算组织编码不能为空。", "InitService_0", "fi-arapcommon", new Object[0]));
                result.put("issuccess", Boolean.FALSE);
                return result;
            }
            else if (StringUtils.isEmpty(currencyNumber)) {
                result.put("errorMsg", ResManager.loadKDString("结算币别编码不能为空。", "InitService_1", "fi-arapcommon", new Object[0]));
                result.put("issuccess", Boolean.FALSE);
                return result;
            }
            else if (StringUtils.isEmpty(exratetableNumber)) {
                result.put("errorMsg", ResManager.loadKDString("汇率表编码不能为空。", "InitService_2", "fi-arapcommon", new Object[0]));
                result.put("issuccess", Boolean.FALSE);
                return result;
            }
            else if (StringUtils.isEmpty(periodtypeNumber)) {
                result.put("errorMsg", ResManager.loadKDString("期间类型编码不能为空。", "InitService_3", "fi-arapcommon", new Object[0]));
                result.put("issuccess", Boolean.FALSE);
                return result;
            }
            else if (StringUtils.isEmpty(startPeriodNumber)) {
                result.put("errorMsg", ResManager.loadKDString("会计期间编码不能为空。", "InitService_4", "fi-arapcommon", new Object[0]));
                result.put("issuccess", Boolean.FALSE);
                return result;
            }
            else if (StringUtils.isEmpty(settleModel)) {
                result.put("errorMsg", ResManager.loadKDString("结算模型参数不能为空。", "InitService_4", "fi-arapcommon", new Object[0]));
                result.put("issuccess", Boolean.FALSE);
                return result;
            }
            // Each code is matched against the number field; a code with no match yields null,
            // which initSet reports as the matching not-found error.
            DynamicObject orgDym = BusinessDataServiceHelper.loadSingleFromCache("bos_org", new QFilter[]{new QFilter("number", "=", orgNumber)});
            DynamicObject currencyDym = BusinessDataServiceHelper.loadSingleFromCache("bd_currency", new QFilter[]{new QFilter("number", "=", currencyNumber)});
            DynamicObject exratetableDym = BusinessDataServiceHelper.loadSingleFromCache("bd_exratetable", new QFilter[]{new QFilter("number", "=", exratetableNumber)});
            DynamicObject periodtypeDym = BusinessDataServiceHelper.loadSingleFromCache("bd_period_type", new QFilter[]{new QFilter("number", "=", periodtypeNumber)});
            DynamicObject startPeriodDym = null;
            // The start period is searched only within the resolved period type, so a period
            // number of another type, or any period when the type is unknown, comes back null and
            // is reported as a missing period rather than a type mismatch.
            if (periodtypeDym != null) {
                // Only isadjustperiod, periodtype and begindate are loaded, which covers the
                // adjustment check, the type comparison and the periodtype read in doInitSet.
                startPeriodDym = BusinessDataServiceHelper.loadSingleFromCache("bd_period", "isadjustperiod,periodtype,begindate", new QFilter[]{new QFilter("number", "=", startPeriodNumber).and("periodtype.id", "=", periodtypeDym.getLong("id"))});
            }
            DynamicObject policyTypeDym = BusinessDataServiceHelper.loadSingleFromCache("ar_policytype", new QFilter[]{new QFilter("number", "=", PolicytypeNumber)});
            // A failure reported by initSet stops the loop and is returned.
            result = initSet(orgDym,currencyDym,exratetableDym,periodtypeDym,startPeriodDym, settleModel, policyTypeDym,
                    BadDebtPolicy);
            if (!(Boolean) result.get("issuccess")) {
                return result;
            }
        }
        return result;
    }

    /**
     * Takes primary keys as decimal strings. They are parsed with Long.parseLong before any try
     * block, so a null or non-numeric key throws NumberFormatException to the caller instead of
     * producing a failure result. The policy type key is parsed only for ar_init, otherwise id 0
     * is looked up. All validation happens in the overload called at the end.
     */
    public JSONObject initSet(String orgPK, String currencyPK, String exratetablePK, String periodtypePK, String startPeriodPK, String settleModel, String policytypePK,String baddebtpolicy) {
        String initEntity = this.getInitEntity();
        long orgId = Long.parseLong(orgPK);
        long currencyId = Long.parseLong(currencyPK);
        long exratetableId = Long.parseLong(exratetablePK);
        long periodtypeId = Long.parseLong(periodtypePK);
        long startPeriodId = Long.parseLong(startPeriodPK);
        long policytypeId = 0L;
        if ("ar_init".equals(initEntity)) {
            policytypeId = Long.parseLong(policytypePK);
        }
        DynamicObject orgDym = BusinessDataServiceHelper.loadSingleFromCache("bos_org", new QFilter[]{new QFilter("id", "=", orgId)});
        DynamicObject currencyDym = BusinessDataServiceHelper.loadSingleFromCache("bd_currency", new QFilter[]{new QFilter("id", "=", currencyId)});
        DynamicObject exratetableDym = BusinessDataServiceHelper.loadSingleFromCache("bd_exratetable", new QFilter[]{new QFilter("id", "=", exratetableId)});
        DynamicObject periodtypeDym = BusinessDataServiceHelper.loadSingleFromCache("bd_period_type", new QFilter[]{new QFilter("id", "=", periodtypeId)});
        DynamicObject startPeriodDym = BusinessDataServiceHelper.loadSingleFromCache("bd_period", "isadjustperiod,periodtype,begindate", new QFilter[]{new QFilter("id", "=", startPeriodId)});
        DynamicObject policyTypeDym = BusinessDataServiceHelper.loadSingleFromCache("ar_policytype", new QFilter[]{new QFilter("id", "=", policytypeId)});
        return this.initSet(orgDym, currencyDym, exratetableDym, periodtypeDym, startPeriodDym, settleModel, policyTypeDym,
                baddebtpolicy);
    }

    /**
     * Checks run in a fixed order and stop at the first problem, returning issuccess false with
     * errorMsg; success returns issuccess true with successMsg. Any Throwable, including one from
     * the save, is caught at the end and turned into a failure result instead of being rethrown.
     */
    protected JSONObject initSet(DynamicObject orgDym, DynamicObject currencyDym, DynamicObject exratetableDym, DynamicObject periodtypeDym, DynamicObject startPeriodDym,String settleModel,DynamicObject policyTypeDym,String baddebtpolicy) {
        JSONObject result = new JSONObject();

        try {
            String initEntity = this.getInitEntity();
            if (orgDym == null) {
                result.put("errorMsg", ResManager.loadKDString("结算组织不存在。", "InitService_0", "fi-arapcommon", new Object[0]));
                result.put("issuccess", Boolean.FALSE);
                return result;
            } else if (currencyDym == null) {
                result.put("errorMsg", ResManager.loadKDString("结算币别不存在。", "InitService_1", "fi-arapcommon", new Object[0]));
                result.put("issuccess", Boolean.FALSE);
                return result;
            } else if (exratetableDym == null) {
                result.put("errorMsg", ResManager.loadKDString("汇率表不存在。", "InitService_2", "fi-arapcommon", new Object[0]));
                result.put("issuccess", Boolean.FALSE);
                return result;
            } else if (periodtypeDym == null) {
                result.put("errorMsg", ResManager.loadKDString("期间类型不存在。", "InitService_3", "fi-arapcommon", new Object[0]));
                result.put("issuccess", Boolean.FALSE);
                return result;
            } else if (startPeriodDym == null) {
                result.put("errorMsg", ResManager.loadKDString("会计期间不存在。", "InitService_4", "fi-arapcommon", new Object[0]));
                result.put("issuccess", Boolean.FALSE);
                return result;
            } else {
                // A period flagged as an adjustment period cannot start initialization.
                boolean isAdjustPeriod = startPeriodDym.getBoolean("isadjustperiod");
                if (isAdjustPeriod) {
                    result.put("errorMsg", ResManager.loadKDString("请传入非调整期的期间。", "InitService_5", "fi-arapcommon", new Object[0]));
                    result.put("issuccess", Boolean.FALSE);
                    return result;
                } else {
                    // A mismatch can reach this branch only when period and type were loaded
                    // independently, as in the string-key overload; executeArInitSetting already
                    // filters the period by its type.
                    long typeId = startPeriodDym.getLong("periodtype.id");
                    if (typeId != periodtypeDym.getLong("id")) {
                        result.put("errorMsg", ResManager.loadKDString("期间与期间类型不匹配。", "InitService_6", "fi-arapcommon", new Object[0]));
                        result.put("issuccess", Boolean.FALSE);
                        return result;
                    }else if(kd.bos.dataentity.utils.StringUtils.isEmpty(settleModel) || (!"1".equals(settleModel) && !"2".equals(settleModel))){
                        result.put("errorMsg", ResManager.loadKDString("结算模型参数传入值不符合规范，物料行结算传'1'，计划行结算传'2'。", "InitService_7", "fi-arapcommon", new Object[0]));
                        result.put("issuccess", Boolean.FALSE);
                        return result;
                    }else if("ar_init".equals(initEntity)){
                        if(policyTypeDym == null){
                            result.put("errorMsg", ResManager.loadKDString("应收政策类型不存在。", "InitService_8", "fi-arapcommon", new Object[0]));
                            result.put("issuccess", Boolean.FALSE);
                            return result;
                        }else if(kd.bos.dataentity.utils.StringUtils.isEmpty(baddebtpolicy) || (!"allowance".equals(baddebtpolicy) && !"directWriteoff".equals(baddebtpolicy))){
                            result.put("errorMsg", ResManager.loadKDString("坏账类型参数传入值不符合规范，'allowance'代表备抵法，'directWriteoff'代表直接转销法。", "InitService_9", "fi-arapcommon", new Object[0]));
                            result.put("issuccess", Boolean.FALSE);
                            return result;
                        }
                    }

                    // With getInitEntity returning ar_init in this class, appId is ar; only
                    // ap_init maps to ap.
                    String appId = "ap_init".equals(initEntity) ? "ap" : "ar";
                    Long orgId = orgDym.getLong("id");
                    // Permission is checked for the org being set up, together with the app and
                    // the init entity.
                    if (!BaseDataHelper.checkCurrentUserPermission(orgId, appId, initEntity, "4730fc9f000005ae")) {
                        result.put("errorMsg", ResManager.loadKDString("您没有“结束初始化”操作的功能权限。", "InitService_10", "fi-arapcommon", new Object[0]));
                        result.put("issuccess", Boolean.FALSE);
                        return result;
                    } else if (this.existBizBill(orgId, true)) {
                        result.put("errorMsg", ResManager.loadKDString("该组织存在期初单据，不能重新设置！", "InitService_12", "fi-arapcommon", new Object[0]));
                        result.put("issuccess", Boolean.FALSE);
                        return result;
                    } else if (this.existBizBill(orgId, false)) {
                        result.put("errorMsg", ResManager.loadKDString("该组织存在业务单据，不能重新设置！", "InitService_13", "fi-arapcommon", new Object[0]));
                        result.put("issuccess", Boolean.FALSE);
                        return result;
                    } else {
                        // TX.required joins a surrounding transaction when one is active, so when
                        // called from executeArInit a rollback marked here also affects the whole
                        // batch.
                        try(TXHandle tx = TX.required("doInitSet")) {
                            try {
                                DynamicObject initDym = BusinessDataServiceHelper.loadSingleFromCache(this.getInitEntity(), new QFilter[]{new QFilter("org", "=", orgId)});
                                // An unfinished init record is removed together with every
                                // ar_policy row of the org, so rerunning setup replaces earlier
                                // settings; a finished record is left as is, and the new policy is
                                // still saved.
                                if (initDym != null && !initDym.getBoolean("isfinishinit")) {
                                    DeleteServiceHelper.delete(this.getInitEntity(), new QFilter[]{new QFilter("org", "=", orgId)});
                                    DeleteServiceHelper.delete("ar_policy", new QFilter[]{new QFilter("org", "=", orgId)});
                                }

                                this.doInitSet(orgDym, currencyDym, exratetableDym, startPeriodDym,settleModel,policyTypeDym,baddebtpolicy);
                                result.put("successMsg", ResManager.loadKDString("组织初始设置成功。", "InitService_14", "fi-arapcommon", new Object[0]));
                                result.put("issuccess", Boolean.TRUE);
                            } catch (Throwable e) {
                                // Marking rollback before rethrowing undoes the deletes above when
                                // the save fails; the outer catch then converts the error into a
                                // failure result.
                                tx.markRollback();
                                throw e;
                            }
                        }
                    }

                }
            }
        } catch (Throwable e) {
            // e.toString() fills the %s placeholder, so the message shows the exception class as
            // well as its text.
            result.put("errorMsg", ResManager.loadKDString("初始设置失败：%s", "InitService_15", "fi-arapcommon", new Object[]{e.toString()}));
            result.put("issuccess", Boolean.FALSE);
        }
        return result;
    }

    /**
     * Returns true when the org has an ar_finarbill or ar_busbill whose isperiod equals isPeriod,
     * or any ar_receivedbill regardless of isperiod. Example: an org with one ar_busbill marked
     * isperiod false gives false for isPeriod true and true for isPeriod false.
     */
    protected boolean existBizBill(long orgPk, boolean isPeriod) {
        boolean exist = false;
        QFilter qFilter = new QFilter("org", "=", orgPk);
        QFilter pFilter = new QFilter("isperiod", "=", isPeriod);
        if (!QueryServiceHelper.exists("ar_finarbill", new QFilter[]{qFilter, pFilter}) && !QueryServiceHelper.exists("ar_busbill", new QFilter[]{qFilter, pFilter}) && !QueryServiceHelper.exists("ar_receivedbill", new QFilter[]{qFilter})) {
            exist = false;
        } else {
            exist = true;
        }

        return exist;
    }

    /**
     * Builds one new ar_policy record for the org, stamped with the current user and time, and
     * saves it through the save operation.
     */
    protected void doInitSet(DynamicObject org, DynamicObject currency, DynamicObject exratetable, DynamicObject startPeriodDym,String settleModel,DynamicObject policyType,String baddebtpolicy) {
        DynamicObject policy = BusinessDataServiceHelper.newDynamicObject("ar_policy");
        long userId = RequestContext.get().getCurrUserId();
        Date currentDate = new Date();
        policy.set("useorg", org);
        policy.set("org", org);
        policy.set("createorg", org);
        policy.set("creator", userId);
        policy.set("modifier", userId);
        policy.set("enable", 1);
        policy.set("createtime", currentDate);
        policy.set("modifytime", currentDate);
        policy.set("currency", currency);
        policy.set("exratetable", exratetable);
        // The period type is taken from the start period's own reference; initSet has already
        // confirmed that its id equals the validated period type's id.
        policy.set("periodtype", startPeriodDym.getDynamicObject("periodtype"));
        policy.set("baddebtpolicy", baddebtpolicy);
        policy.set("startperiod", startPeriodDym);
        policy.set("policytype", policyType);
        // The policy is created directly in the audited status, and the settlement model travels
        // as the operation variable settlemodel rather than as a field.
        policy.set("status", BillStatusEnum.AUDIT.getValue());
        OperateOption operate = OperateOption.create();
        operate.setVariableValue("settlemodel", settleModel);
        OperationResult saveOpResult = OperationServiceHelper.executeOperate("save", "ar_policy", new DynamicObject[]{policy}, operate);
        // The save result is checked by OperationHelper.assertResult, and anything thrown here
        // reaches the rollback in initSet.
        OperationHelper.assertResult(saveOpResult);
    }

    /**
     * This value decides which init entity is looked up and cleared, which app and entity the
     * permission check uses, and whether the policy-type and bad-debt checks run. Being protected,
     * it can be overridden by a subclass.
     */
    protected String getInitEntity() {
        return "ar_init";
    }
}
