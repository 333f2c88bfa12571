/* Replacement for the shared AR/AP module's operation helper: turns a failed operation result into
 * a business error. */
package kd.fi.arapcommon.helper;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;

public class OperationHelper {

    /** Throws a KDBizException with the result's message when the operation did not succeed. */
    public static void assertResult(OperationResult result) {
        if (!result.isSuccess()) {
            throw new KDBizException(result.getMessage());
        }
    }
}
