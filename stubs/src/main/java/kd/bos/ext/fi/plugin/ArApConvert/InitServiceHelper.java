/* Platform-extension stand-in: the AR/AP initialisation settings of orgs (the stored ar_init or
 * ap_init objects, isfinishinit telling whether the org has finished initialising). */
package kd.bos.ext.fi.plugin.ArApConvert;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class InitServiceHelper {

    /** The init object of each org that has one, by org id. */
    public static Map<Long, DynamicObject> loadInitInfos(Set<Long> orgIds, boolean isAr) {
        Map<Long, DynamicObject> initInfos = new HashMap<>(orgIds.size());
        for (DynamicObject init : BusinessDataServiceHelper.load(isAr ? "ar_init" : "ap_init",
                "org,isfinishinit,startperiod,standardcurrency", new QFilter[]{new QFilter("org", "in", orgIds)})) {
            initInfos.put(init.getLong("org.id"), init);
        }
        return initInfos;
    }
}
