/* Replacement for the platform extension's query helper: the conversion rate of a material's unit to
 * its base unit (see kd.fi.arapcommon.helper.UnitConvertHelper; null when unknown). */
package kd.bos.ext.fi.util;

import java.math.BigDecimal;

import kd.fi.arapcommon.helper.UnitConvertHelper;

public class QueryUtil {

    public BigDecimal getConvertRate(long materialId, long unitId, long baseUnitId) {
        return UnitConvertHelper.getUnitRateConv(materialId, unitId, baseUnitId);
    }
}
