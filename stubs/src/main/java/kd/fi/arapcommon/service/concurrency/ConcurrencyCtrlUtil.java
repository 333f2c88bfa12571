/* Replacement for the shared AR/AP module's concurrency control of bills: mutex locks per bill under a
 * control key (see MutexLockHelper), released by the caller or when the current transaction ends. */
package kd.fi.arapcommon.service.concurrency;

import java.util.Set;

import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.fi.arapcommon.helper.MutexLockHelper;

public class ConcurrencyCtrlUtil {

    public static IBillConcurrencyCtrlStrategy addCtrl(String entity, String ctrlKey, Set<Long> ids, boolean inTX) {
        MutexLockHelper.requireMutex(entity, ids, ctrlKey, "The bills " + ids + " are being processed (" + ctrlKey + "), try again later.");
        return () -> MutexLockHelper.batchRelease(entity, ids, ctrlKey);
    }

    /** A control that lasts until the thread's open transaction ends. */
    public static void addCtrlInTX(String entity, String ctrlKey, Set<Long> ids) {
        TXHandle tx = TXHandle.current();
        if (tx == null) {
            throw new KDBizException("No transaction is open for the control " + ctrlKey + ".");
        }
        tx.whenDone(addCtrl(entity, ctrlKey, ids, true)::releaseCtrl);
    }
}
