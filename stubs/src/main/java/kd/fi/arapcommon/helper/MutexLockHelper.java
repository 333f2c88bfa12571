/* Replacement for the shared AR/AP module's mutex helper: per bill, entity and operation key, a lock
 * held in this process until released; a second request for a held lock is refused, whoever holds it. */
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;

public class MutexLockHelper {
    private static final Set<String> held = ConcurrentHashMap.newKeySet();

    /** Takes the locks of all the bills, or none: a held one gives the message as a business error. */
    public static void requireMutex(String entity, Set<Long> ids, String opKey, String message) {
        List<String> taken = new ArrayList<>();
        for (Long id : ids) {
            String key = entity + "/" + opKey + "/" + id;
            if (!held.add(key)) {
                held.removeAll(taken);
                throw new KDBizException(message);
            }
            taken.add(key);
        }
    }

    public static void batchRelease(String entity, Set<Long> ids, String opKey) {
        for (Long id : ids) {
            held.remove(entity + "/" + opKey + "/" + id);
        }
    }
}
