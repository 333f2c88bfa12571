/* Host stand-in: the links that bill conversion (BOTP) leaves between the rows of a source bill and the
 * rows of the target bills pushed from it. They are kept in the store as entity "botp_link": sentity,
 * sbillid, sentryid, tentity, tbillid, tentryid (an entry id of 0 links whole bills). */
package kd.bos.host;

import kd.bos.dataentity.entity.DynamicObject;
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
}
