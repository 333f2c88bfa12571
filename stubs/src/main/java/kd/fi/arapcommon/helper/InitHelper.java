/* Replacement for the shared AR/AP module's initialisation helper: the initialisation settings of an org
 * (the stored object of the init entity, e.g. ar_init, whose org is the given one). */
package kd.fi.arapcommon.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class InitHelper {
    private final DynamicObject init;

    public InitHelper(Long orgId, String entity) {
        init = BusinessDataServiceHelper.loadSingle(entity, "exratetable", new QFilter("org", "=", orgId).toArray());
    }

    /** The exchange-rate table the org's initialisation names, or null when the org has none. */
    public DynamicObject getExrateTable() {
        return init == null ? null : init.getDynamicObject("exratetable");
    }
}
