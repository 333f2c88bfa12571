/* Replacement for the shared AR/AP module's newer BOTP helper: the bills pushed from given rows of
 * bills, read from the host's links (kd.bos.host.Links; a link of whole bills counts for every row). */
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Links;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BOTPNewHelper {

    /** For each source bill with targets, its target bill ids by target entity. */
    public static Map<Long, Map<String, List<Long>>> loadAllTargetBillIds(String entity, String entryKey, Long[] billIds, Long[] entryIds) {
        Map<Long, Map<String, List<Long>>> targets = new HashMap<>();
        QFilter rows = new QFilter("sentryid", "in", entryIds).or(new QFilter("sentryid", "=", 0L));
        for (DynamicObject link : QueryServiceHelper.query(Links.ENTITY, "sbillid,tentity,tbillid", new QFilter[]{
                new QFilter("sentity", "=", entity), new QFilter("sbillid", "in", billIds), rows})) {
            List<Long> ids = targets.computeIfAbsent(link.getLong("sbillid"), k -> new HashMap<>())
                    .computeIfAbsent(link.getString("tentity"), k -> new ArrayList<>());
            if (!ids.contains(link.getLong("tbillid"))) {
                ids.add(link.getLong("tbillid"));
            }
        }
        return targets;
    }
}
