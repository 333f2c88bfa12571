/* Replacement for the shared AR/AP module's submit check of a bill's amounts. Per bill it runs the
 * subclass's rules: the row rules of each entry (entryKeys) on every row, the header-to-entry-sum
 * rules, then the header rules, each after its post-process hook. A failing rule adds its message
 * once a bill; a failing rule with the correct flag sets the source to the target value instead.
 * isInDataBase tells the rules whether the batch is data waiting for repair (ArApDataRepairHelper). */
package kd.fi.arapcommon.validator.amount;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.helper.ArApDataRepairHelper;

public abstract class AbstractBillSubmitAmountValidator extends AbstractValidator {
    private static final Log logger = LogFactory.getLog(AbstractBillSubmitAmountValidator.class);
    protected boolean isInDataBase;

    protected abstract List<String> entryKeys();

    protected abstract Map<String, List<ValidateAndCorrectParam>> buildEntryValidateParam();

    protected abstract Map<String, List<ValidateAndCorrectParam>> buildEntrySumValidateParam();

    protected abstract List<ValidateAndCorrectParam> buildTotalValidateParam();

    protected void ValidateAndCorrectParamPostProcess(List<ValidateAndCorrectParam> entryParams, ExtendedDataEntity data) {
    }

    protected void ValidateAndCorrectParamPostTotalProcess(List<ValidateAndCorrectParam> totalParams, ExtendedDataEntity data) {
    }

    @Override
    public void validate() {
        DynamicObject[] bills = new DynamicObject[dataEntities.length];
        for (int i = 0; i < bills.length; i++) {
            bills[i] = dataEntities[i].getDataEntity();
        }
        isInDataBase = ArApDataRepairHelper.isInBaseData(bills);
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject bill = data.getDataEntity();
            Map<String, List<ValidateAndCorrectParam>> rowParams = buildEntryValidateParam();
            Map<String, List<ValidateAndCorrectParam>> sumParams = buildEntrySumValidateParam();
            for (String entryKey : entryKeys()) {
                List<DynamicObject> rows = bill.getDynamicObjectCollection(entryKey);
                List<ValidateAndCorrectParam> params = rowParams.getOrDefault(entryKey, new ArrayList<>());
                ValidateAndCorrectParamPostProcess(params, data);
                for (ValidateAndCorrectParam param : params) {
                    for (DynamicObject row : rows) {
                        if (!check(data, row, Collections.singletonList(row), param)) {
                            break;
                        }
                    }
                }
                for (ValidateAndCorrectParam param : sumParams.getOrDefault(entryKey, Collections.emptyList())) {
                    check(data, bill, rows, param);
                }
            }
            List<ValidateAndCorrectParam> totalParams = buildTotalValidateParam();
            ValidateAndCorrectParamPostTotalProcess(totalParams, data);
            for (ValidateAndCorrectParam param : totalParams) {
                check(data, bill, Collections.singletonList(bill), param);
            }
        }
    }

    /** Whether the source field of src stands to the targets summed over the rows as the rule asks. */
    private boolean check(ExtendedDataEntity data, DynamicObject src, List<DynamicObject> rows, ValidateAndCorrectParam param) {
        BigDecimal target = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            for (String tarKey : param.tarKeys) {
                target = target.add(row.getBigDecimal(tarKey.trim()));
            }
        }
        if (param.validator.test(src.getBigDecimal(param.srcKey), target)) {
            return true;
        }
        if (param.correctFlag) {
            logger.info(data.getBillNo() + ": " + param.getValidateInfo() + " " + param.srcKey + " := " + target);
            src.set(param.srcKey, target);
        } else {
            addErrorMessage(data, param.getValidateInfo());
        }
        return false;
    }
}
