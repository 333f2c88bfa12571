/* Host stand-in: look-ups of unfinished distributed transactions. The host keeps them in the store as
 * entity "kdtx_unfinished", one object per transaction and business key: txid, businesskey (a bill id,
 * or a lock key such as "ar_finarbill#1001"). A key an unfinished transaction holds counts as locked. */
package kd.bos.kdtx.sdk.check;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TxCheckUtil {
    public static final String ENTITY = "kdtx_unfinished";

    /** The given business keys that unfinished transactions hold, by transaction id. */
    public static Map<String, List<String>> loadUnfinishedTxBusinessInfo(List<String> keys) {
        Map<String, List<String>> info = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "txid,businesskey", new QFilter("businesskey", "in", keys).toArray())) {
            info.computeIfAbsent(row.getString("txid"), k -> new ArrayList<>()).add(row.getString("businesskey"));
        }
        return info;
    }

    /** The given keys that an unfinished transaction holds locked. */
    public static List<String> getLocked(List<String> keys) {
        List<String> locked = new ArrayList<>();
        loadUnfinishedTxBusinessInfo(keys).values().forEach(locked::addAll);
        return locked;
    }
}
