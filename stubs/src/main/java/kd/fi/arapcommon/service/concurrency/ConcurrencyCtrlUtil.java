/* Replacement for the shared AR/AP module's concurrency control of bills: mutex locks per bill under a
 * control key (see MutexLockHelper), released by the caller, or when the current transaction ends for
 * a control taken in it. */
package kd.fi.arapcommon.service.concurrency;

import java.util.Set;

import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.fi.arapcommon.helper.MutexLockHelper;

public class ConcurrencyCtrlUtil {

    public static IBillConcurrencyCtrlStrategy addCtrl(String entity, String ctrlKey, Set<Long> ids, boolean inTX) {
        TXHandle tx = TXHandle.current();
        if (inTX && tx == null) {
            throw new KDBizException("No transaction is open for the control " + ctrlKey + ".");
        }
        MutexLockHelper.requireMutex(entity, ids, ctrlKey, "The bills " + ids + " are being processed (" + ctrlKey + "), try again later.");
        IBillConcurrencyCtrlStrategy ctrl = () -> MutexLockHelper.batchRelease(entity, ids, ctrlKey);
        if (inTX) {
            tx.whenDone(ctrl::releaseCtrl);
        }
        return ctrl;
    }

    public static void addCtrlInTX(String entity, String ctrlKey, Set<Long> ids) {
        addCtrl(entity, ctrlKey, ids, true);
    }
}
