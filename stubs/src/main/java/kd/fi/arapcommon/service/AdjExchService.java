/* Replacement for the shared AR/AP module's exchange-adjustment service: whether orgs take part in
 * exchange adjustment, as their init object of the app (e.g. ar_init, field isadjexch) says. */
package kd.fi.arapcommon.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AdjExchService {
    private final String appId;

    public AdjExchService(String appId) {
        this.appId = appId;
    }

    /** Each org with its flag; an org without an init object takes no part. */
    public Map<Long, Boolean> getIsParticipateInAdjExchMap(List<Long> orgIds) {
        Map<Long, Boolean> map = new HashMap<>();
        orgIds.forEach(org -> map.put(org, Boolean.FALSE));
        for (DynamicObject init : QueryServiceHelper.query(appId + "_init", "org,isadjexch",
                new QFilter[]{new QFilter("org", "in", orgIds)})) {
            map.put(init.getLong("org"), init.getBoolean("isadjexch"));
        }
        return map;
    }
}
