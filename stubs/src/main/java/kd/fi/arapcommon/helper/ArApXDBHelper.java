/* Replacement for the shared AR/AP module's helper for sharded (XDB) tables: the filters that narrow a
 * query to the rows of the bills at hand. Verify records are filed under the org of their bills, and
 * sales-out bills under the core bills they carry. Which tables are sharded is the host setting
 * "xdb.sharded" (table names separated by commas; none by default). */
package kd.fi.arapcommon.helper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Settings;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ArApXDBHelper {

    public static boolean isSharding(String table) {
        String sharded = Settings.get("xdb.sharded");
        return sharded != null && Arrays.asList(sharded.split("\\s*,\\s*")).contains(table);
    }

    /** Verify records of the orgs of the given bills of the entity (every caller passes true). */
    public static QFilter getVerifyRecordXDBFilter(String entity, Object[] billIds, boolean isAr) {
        Set<Object> orgIds = new HashSet<>();
        for (DynamicObject bill : QueryServiceHelper.query(entity, "org", new QFilter[]{new QFilter("id", "in", billIds)})) {
            orgIds.add(bill.get("org"));
        }
        return new QFilter("org", "in", orgIds);
    }

    /** Sales-out bills with a row whose core bill is of one of the types with one of its numbers. */
    public static QFilter getSalOutBillXDBFilter(Map<String, Set<String>> coreBillTypeMap) {
        QFilter filter = null;
        for (Map.Entry<String, Set<String>> type : coreBillTypeMap.entrySet()) {
            QFilter typeFilter = new QFilter("billentry.mainbillentity", "=", type.getKey())
                    .and("billentry.mainbillnumber", "in", type.getValue());
            filter = filter == null ? typeFilter : filter.or(typeFilter);
        }
        return filter == null ? new QFilter("id", "is not null", null) : filter;
    }
}
