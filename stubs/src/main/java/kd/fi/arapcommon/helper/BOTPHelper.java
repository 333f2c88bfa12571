/* Replacement for the shared AR/AP module's BOTP helper: the look-ups of bills pushed from a bill, handed
 * on to the host's link tracker (BFTrackerServiceHelper). */
package kd.fi.arapcommon.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

public class BOTPHelper {

    /** For each bill, the bills pushed directly from it, by entity; a bill with none is left out. */
    public static Map<Long, Map<String, Set<Long>>> findDirtTargetBillMap(String entity, Long[] billIds) {
        Map<Long, Map<String, Set<Long>>> targets = new HashMap<>();
        for (Long billId : billIds) {
            Map<String, HashSet<Long>> bills = BFTrackerServiceHelper.findTargetBills(entity, new Long[]{billId});
            if (!bills.isEmpty()) {
                targets.put(billId, new HashMap<>(bills));
            }
        }
        return targets;
    }

    /** The bills pushed directly from the bill, by entity. */
    public static Map<String, HashSet<Long>> findTargetBills(String entity, long billId) {
        return BFTrackerServiceHelper.findTargetBills(entity, new Long[]{billId});
    }

    /** The bills of the target entity pushed directly from the bill. */
    public static Set<Long> findTarBillIds(String entity, Long billId, String targetEntity) {
        Set<Long> bills = BFTrackerServiceHelper.findTargetBills(entity, new Long[]{billId}).get(targetEntity);
        return bills == null ? new HashSet<>() : bills;
    }
}
