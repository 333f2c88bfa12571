/* Replacement for the shared AR/AP module's unit conversion. Conversion rates stand in the store as
 * entity "bd_measureunitconv" (material, srcunit, desunit, numerator, denominator; a row without a
 * material serves every material); quantities are rounded to the unit's "precision" when the unit has one. */
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class UnitConvertHelper {

    /** How many base units one unit is for the material: 1 for the same unit, null when no rate is known. */
    public static BigDecimal getUnitRateConv(long materialId, long unitId, long baseUnitId) {
        if (unitId == baseUnitId) {
            return BigDecimal.ONE;
        }
        QFilter units = new QFilter("srcunit", "=", unitId).and("desunit", "=", baseUnitId);
        for (Object material : new Object[]{materialId, 0L}) {
            DynamicObject conv = QueryServiceHelper.queryOne("bd_measureunitconv", "numerator,denominator",
                    new QFilter[]{units, new QFilter("material", "=", material)});
            if (conv != null) {
                return conv.getBigDecimal("numerator").divide(conv.getBigDecimal("denominator"), 10, RoundingMode.HALF_UP);
            }
        }
        return null;
    }

    /** The quantity in base units: qty times the rate (1 when null), at the base unit's precision. */
    public static BigDecimal getBaseunitqty(BigDecimal qty, BigDecimal rate, DynamicObject baseUnit) {
        return round(qty.multiply(rate == null ? BigDecimal.ONE : rate), baseUnit);
    }

    /** The quantity in the unit: the base quantity divided by the rate (1 when null or 0), at the unit's precision. */
    public static BigDecimal getUnitQty(BigDecimal baseQty, BigDecimal rate, DynamicObject unit) {
        BigDecimal by = rate == null || rate.signum() == 0 ? BigDecimal.ONE : rate;
        return round(baseQty.divide(by, 10, RoundingMode.HALF_UP), unit);
    }

    private static BigDecimal round(BigDecimal qty, DynamicObject unit) {
        return unit == null || !unit.containsProperty("precision") ? qty : qty.setScale(unit.getInt("precision"), RoundingMode.HALF_UP);
    }
}
