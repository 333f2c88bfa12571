/* Replacement for the shared AR/AP module's conversion helper: the quantity in base units (see
 * UnitConvertHelper). */
package kd.fi.arapcommon.convert;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.helper.UnitConvertHelper;

public class InitConvertHelper {

    public static BigDecimal getBaseunitqty(BigDecimal qty, BigDecimal convertRate, DynamicObject baseUnit) {
        return UnitConvertHelper.getBaseunitqty(qty, convertRate, baseUnit);
    }
}
