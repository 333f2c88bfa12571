/* Replacement for the shared AR/AP module's distributed-transaction helper: which bills unfinished
 * transactions still hold, through the host's transaction check (TxCheckUtil). */
package kd.fi.arapcommon.kdtx.ec;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.kdtx.sdk.check.TxCheckUtil;

public class ECServiceHelper {

    /** The given bill ids, as plain ids or "entity#id" keys, that unfinished transactions hold. */
    public static Set<String> loadAllUnfinishedTxAndVerifyBillId(String entity, List<String> billIds) {
        List<String> keys = new ArrayList<>(billIds);
        billIds.forEach(id -> keys.add(entity + "#" + id));
        return new HashSet<>(TxCheckUtil.getLocked(keys));
    }

    /** The given bill ids that unfinished transactions hold. */
    public static Set<String> loadAllUnfinishedTxBillId(List<String> billIds) {
        return new HashSet<>(TxCheckUtil.getLocked(billIds));
    }
}
