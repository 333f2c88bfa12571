/* Replacement for the shared AR/AP module's initialisation helper: the initialisation settings of an org
 * (the stored object of the init entity, e.g. ar_init, whose org is the given one); the volume of
 * opening bills of orgs, and the run of an initialisation operation. */
package kd.fi.arapcommon.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.host.Settings;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class InitHelper {
    private final DynamicObject init;

    public InitHelper(Long orgId, String entity) {
        init = BusinessDataServiceHelper.loadSingle(entity, "exratetable,currentdate,startdate,startperiod,standardcurrency", new QFilter("org", "=", orgId).toArray());
    }

    /** The exchange-rate table the org's initialisation names, or null when the org has none. */
    public DynamicObject getExrateTable() {
        return init == null ? null : init.getDynamicObject("exratetable");
    }

    /** The org's opening period (bd_period), or null when the org has none. */
    public DynamicObject getStartPeriod() {
        return init == null ? null : init.getDynamicObject("startperiod");
    }

    /** The org's standard currency (bd_currency), or null when the org has none. */
    public DynamicObject getStandardCurrency() {
        return init == null ? null : init.getDynamicObject("standardcurrency");
    }

    /** The org's current AR date (after its opening period), or null when the org has none. */
    public Date getCurrentDate() {
        return init == null ? null : init.getDate("currentdate");
    }

    /** The org's AR start date, or null when the org has none. */
    public Date getStartDate() {
        return init == null ? null : init.getDate("startdate");
    }

    /**
     * The number of opening bills (isperiod) of the orgs per entity, and whether their total is over
     * the host setting init.volume.limit (key isOver). The AR entities are counted.
     */
    public static Map<String, Object> checkDataVolume(boolean isAr, boolean isFinish, List<Long> orgIds) {
        Map<String, Object> result = new HashMap<>();
        long total = 0;
        for (String entity : new String[]{"ar_finarbill", "ar_busbill", "ar_receivedbill"}) {
            long count = QueryServiceHelper.query(entity, "id", new QFilter[]{new QFilter("org", "in", orgIds),
                    new QFilter("isperiod", "=", true)}).size();
            result.put(entity, count);
            total += count;
        }
        result.put("isOver", total > Long.parseLong(Settings.get("init.volume.limit")));
        return result;
    }

    /**
     * Runs the initialisation operation on the init objects of the pks, its option naming them
     * (variable pks) and whether to finish (isFinish): at once through the view (whose plug-ins
     * then get afterDoOperation), or, for a large volume, in the background, with the form formId
     * showing the operation key and its result message.
     */
    public static void invokeInitializeOp(Set<Long> pks, String entity, String formId, String operateKey,
            boolean isFinish, IFormView view, boolean isOver) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("isFinish", String.valueOf(isFinish));
        option.setVariableValue("pks", pks.stream().map(String::valueOf).collect(Collectors.joining(",")));
        if (!isOver) {
            view.invokeOperation(operateKey, option);
            return;
        }
        OperationResult result = OperationServiceHelper.executeOperate(operateKey, entity, pks.toArray(), option);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParam("operateKey", operateKey);
        parameter.setCustomParam("message", result.getMessage());
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(parameter);
    }
}
