/* Replacement for the shared AR/AP module's line-type helper: the default business type of a bill type
 * (its stored bos_billtype's biztype) and the default line type of a business type (its stored
 * bd_biztype's linetype); null when there is none. */
package kd.fi.arapcommon.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class LineTypeHelper {

    public static DynamicObject getDefaultBizType(Long billTypeId) {
        DynamicObject billType = BusinessDataServiceHelper.loadSingleFromCache(billTypeId, "bos_billtype", "biztype");
        return billType == null ? null : billType.getDynamicObject("biztype");
    }

    public static DynamicObject getDefaultLineType(long bizTypeId) {
        DynamicObject bizType = BusinessDataServiceHelper.loadSingleFromCache(bizTypeId, "bd_biztype", "linetype");
        return bizType == null ? null : bizType.getDynamicObject("linetype");
    }
}
