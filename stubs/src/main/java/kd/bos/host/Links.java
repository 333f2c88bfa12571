/* Host stand-in: the links that bill conversion (BOTP) leaves between the rows of a source bill and the
 * rows of the target bills pushed from it. They are kept in the store as entity "botp_link": sentity,
 * sbillid, sentryid, tentity, tbillid, tentryid (an entry id of 0 links whole bills). A row's links
 * are recorded when it is first stored, from the link rows (<entry>_lk) that the push put on it. */
package kd.bos.host;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class Links {
    public static final String ENTITY = "botp_link";

    /** Records that the target row was made from the source row. */
    public static void add(String sEntity, long sBillId, long sEntryId, String tEntity, long tBillId, long tEntryId) {
        DynamicObject link = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        link.set("sentity", sEntity);
        link.set("sbillid", sBillId);
        link.set("sentryid", sEntryId);
        link.set("tentity", tEntity);
        link.set("tbillid", tBillId);
        link.set("tentryid", tEntryId);
        Store.save(link);
    }

    /** Records the links of the bill's rows that the stored bill before (or null) did not hold. */
    static void addOfNewRows(DynamicObject bill, DynamicObject before) {
        for (Map.Entry<String, Object> entry : bill.getValues().entrySet()) {
            if (!(entry.getValue() instanceof DynamicObjectCollection)) {
                continue;
            }
            String lk = entry.getKey() + "_lk";
            Set<Long> stored = new HashSet<>();
            Object storedRows = before == null ? null : before.getValues().get(entry.getKey());
            if (storedRows instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) storedRows).forEach(row -> stored.add(row.getLong("id")));
            }
            for (DynamicObject row : (DynamicObjectCollection) entry.getValue()) {
                if (stored.contains(row.getLong("id")) || !(row.getValues().get(lk) instanceof DynamicObjectCollection)) {
                    continue;
                }
                for (DynamicObject link : row.getDynamicObjectCollection(lk)) {
                    add(TableDefine.entityOf(link.getLong(lk + "_stableid")), link.getLong(lk + "_sbillid"), link.getLong(lk + "_sid"),
                            bill.getDataEntityType().getName(), bill.getLong("id"), row.getLong("id"));
                }
            }
        }
    }
}
