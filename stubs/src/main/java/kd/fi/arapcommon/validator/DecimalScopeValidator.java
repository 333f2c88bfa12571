/* Replacement for the shared AR/AP module's precision check of a bill before it is saved: every
 * decimal of the bill and of its entry rows must fit the decimal fields, 23 digits with 10 after
 * the point, so at most 13 before it. */
package kd.fi.arapcommon.validator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public class DecimalScopeValidator {
    private static final int INTEGER_DIGITS = 13;

    public void validate(DynamicObject bill) {
        for (Map.Entry<String, Object> value : bill.getValues().entrySet()) {
            if (value.getValue() instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value.getValue()) {
                    validate(row);
                }
            } else if (value.getValue() instanceof BigDecimal
                    && ((BigDecimal) value.getValue()).abs().setScale(0, RoundingMode.DOWN).precision() > INTEGER_DIGITS) {
                throw new KDBizException(ResManager.loadKDString("字段“%1$s”的值%2$s超出了数值范围。", "DecimalScopeValidator_0",
                        "fi-arapcommon", value.getKey(), value.getValue()));
            }
        }
    }
}
