package kd.fi.ar.mservice.api.push;

import java.util.ArrayList;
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
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.api.param.AssignBillPushParam;
import kd.fi.arapcommon.api.push.IPushService;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.model.FinArBillModel;

/**
 * Pushes source bills, or chosen entry rows of them, into financial receivables by a conversion rule
 * (none: the default rule between the two entities). Each parameter names one source bill (and row);
 * its field values, limited to canModifyFields, are set on the target bills made from it, and the
 * target bills are saved. Subclasses change the target entity, the rule, the checks and the save.
 */
public class PushFinArBillServiceImpl implements IPushService {

    private static final Log logger = LogFactory.getLog(PushFinArBillServiceImpl.class);

    protected FinArBillModel finArBillModel = new FinArBillModel();

    @Override
    public List<Object> assignBillPush(String sourEntity, List<AssignBillPushParam> paramList) {
        return assignBillPush(sourEntity, paramList, getRuleId());
    }

    public List<Object> assignBillPush(String sourEntity, List<AssignBillPushParam> paramList, String ruleId) {
        checkParam(sourEntity, "", paramList, false);
        return push(sourEntity, "", paramList, ruleId, false);
    }

    @Override
    public List<Object> assignBillEntryPush(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList) {
        return assignBillEntryPush(sourEntity, sourEntryEntity, paramList, null);
    }

    public List<Object> assignBillEntryPush(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList, String ruleId) {
        checkParam(sourEntity, sourEntryEntity, paramList, true);
        return push(sourEntity, sourEntryEntity, paramList, ruleId, true);
    }

    private List<Object> push(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList, String ruleId, boolean assignEntry) {
        List<ListSelectedRow> selectedRows = new ArrayList<>(paramList.size());
        for (AssignBillPushParam param : paramList) {
            ListSelectedRow row = new ListSelectedRow();
            row.setPrimaryKeyValue(param.getSourBillId());
            if (assignEntry) {
                row.setEntryPrimaryKeyValue(param.getSourBillEntryId());
            }
            selectedRows.add(row);
        }
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(sourEntity);
        pushArgs.setTargetEntityNumber(getTargetEntity());
        pushArgs.setRuleId(ruleId);
        pushArgs.setSelectedRows(selectedRows);
        pushArgs.addCustomParam("bos_max_push_rows", ArApHelper.getMaxPushRows());
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
        if (!pushResult.isSuccess()) {
            throw new KDBizException(pushResult.getMessage());
        }
        List<DynamicObject> targetBills = pushResult.loadTargetDataObjects(BusinessDataServiceHelper::loadRefence,
                EntityMetadataCache.getDataEntityType(getTargetEntity()));
        logger.info("PushFinArBillServiceImpl.push " + sourEntity + " -> " + targetBills.size() + " bills");
        // The push arguments are values of the target bills' head.
        for (DynamicObject targetBill : targetBills) {
            getPushArgsMap(targetBill).forEach(targetBill::set);
        }
        setHeadFieldByParam(targetBills, paramList);
        setEntryFieldByParam(targetBills, paramList);
        try (TXHandle txHandle = TX.required()) {
            try {
                return saveTargetBills(sourEntity, sourEntryEntity, paramList, ruleId, targetBills);
            } catch (RuntimeException ex) {
                txHandle.markRollback();
                throw ex;
            }
        }
    }

    /**
     * Every parameter needs its source bill id (and entry id for an entry push), may only set the
     * fields of canModifyFields, and its source bill must exist. A parameter without field values
     * gets an empty map.
     */
    protected void checkParam(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList, boolean assignEntry) {
        if (paramList == null || paramList.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("下推参数不能为空。", "PushFinArBillServiceImpl_0", "fi-ar-mservice"));
        }
        List<String> fields = canModifyFields();
        Set<Long> billIds = new HashSet<>(paramList.size());
        for (AssignBillPushParam param : paramList) {
            if (param.getSourBillId() == null || (assignEntry && param.getSourBillEntryId() == null)) {
                throw new KDBizException(ResManager.loadKDString("源单id和源单分录id不能为空。", "PushFinArBillServiceImpl_1", "fi-ar-mservice"));
            }
            billIds.add(param.getSourBillId());
            if (param.getTarFieldValueMap() == null) {
                param.setTarFieldValueMap(new HashMap<>(2));
            }
            for (String field : param.getTarFieldValueMap().keySet()) {
                if (!fields.contains(field)) {
                    throw new KDBizException(ResManager.loadKDString("字段“%s”不允许修改。", "PushFinArBillServiceImpl_2", "fi-ar-mservice", field));
                }
            }
        }
        DynamicObjectCollection found = QueryServiceHelper.query(sourEntity, "id", new QFilter[]{new QFilter("id", "in", billIds)});
        billIds.removeAll(found.stream().map(bill -> bill.getLong("id")).collect(Collectors.toSet()));
        if (!billIds.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("源单id为%s的单据不存在。", "PushFinArBillServiceImpl_3", "fi-ar-mservice", billIds));
        }
    }

    /** The fields whose values a caller may give for the target bills. */
    protected List<String> canModifyFields() {
        List<String> fields = new ArrayList<>(16);
        fields.add(finArBillModel.HEAD_BIZDATE);
        fields.add(finArBillModel.HEAD_DUEDATE);
        fields.add(finArBillModel.HEAD_ASSTACT);
        fields.add(finArBillModel.HEAD_PAYPROPERTY);
        fields.add(finArBillModel.HEAD_BILLTYPE);
        fields.add(finArBillModel.HEAD_EXCHANGERATE);
        fields.add(finArBillModel.E_QUANTITY);
        fields.add(finArBillModel.E_AMOUNT);
        fields.add(finArBillModel.E_TAX);
        fields.add(finArBillModel.E_SPLITDIMENSION_ID);
        return fields;
    }

    /** Each parameter's values of fields the entry rows do not hold go to the bills made from its source bill. */
    protected void setHeadFieldByParam(List<DynamicObject> targetBills, List<AssignBillPushParam> paramList) {
        for (DynamicObject bill : targetBills) {
            DynamicObjectCollection rows = bill.getDynamicObjectCollection(finArBillModel.ENTRY);
            for (AssignBillPushParam param : paramList) {
                if (rows.stream().anyMatch(row -> sourceId(row, "sbillid", "e_srcid") == param.getSourBillId())) {
                    param.getTarFieldValueMap().forEach((field, value) -> {
                        if (rows.isEmpty() || !rows.get(0).containsProperty(field)) {
                            bill.set(field, value);
                        }
                    });
                }
            }
        }
    }

    /** Each parameter's values of fields the entry rows hold go to the rows made from its source row (or bill). */
    protected void setEntryFieldByParam(List<DynamicObject> targetBills, List<AssignBillPushParam> paramList) {
        for (DynamicObject bill : targetBills) {
            for (DynamicObject row : bill.getDynamicObjectCollection(finArBillModel.ENTRY)) {
                for (AssignBillPushParam param : paramList) {
                    boolean fromParam = param.getSourBillEntryId() == null
                            ? sourceId(row, "sbillid", "e_srcid") == param.getSourBillId()
                            : sourceId(row, "sid", "e_srcentryid") == param.getSourBillEntryId();
                    if (fromParam) {
                        param.getTarFieldValueMap().forEach((field, value) -> {
                            if (row.containsProperty(field)) {
                                row.set(field, value);
                            }
                        });
                    }
                }
            }
        }
    }

    /** The source bill (or row) id of a row: of its conversion link, else of its source field. */
    private long sourceId(DynamicObject row, String link, String field) {
        DynamicObjectCollection links = row.getDynamicObjectCollection(finArBillModel.ENTRY + "_lk");
        return links.isEmpty() ? row.getLong(field) : links.get(0).getLong(finArBillModel.ENTRY + "_lk_" + link);
    }

    protected String getTargetEntity() {
        return "ar_finarbill";
    }

    /** The conversion rule of a whole-bill push that names none; none here: the default rule. */
    protected String getRuleId() {
        return null;
    }

    /** Saves the target bills and gives their ids. */
    protected List<Object> saveTargetBills(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList, String ruleId, List<DynamicObject> targetBills) {
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ignorewarn", "true");
        operateOption.setVariableValue("ignoreinteraction", "true");
        OperationResult saveResult = OperationServiceHelper.executeOperate("save", getTargetEntity(), targetBills.toArray(new DynamicObject[0]), operateOption);
        OperationHelper.assertResult(saveResult);
        return saveResult.getSuccessPkIds();
    }

    /** Values for the head of a target bill; none here. */
    protected Map<String, String> getPushArgsMap(DynamicObject targetBill) {
        return new HashMap<>(1);
    }
}
