/* Replacement for the shared AR/AP module's customized-control hook: a customer's own rule, found by its
 * control number, may decide instead of the standard answer. The host has no customized controls, so the
 * standard answer given by the caller stands. */
package kd.fi.arapcommon.excecontrol;

public class ExecCtrlHelper {

    public static Object execCustomizeCtrlService(String ctrlNo, Object defaultResult, Object[] args) {
        return defaultResult;
    }
}
