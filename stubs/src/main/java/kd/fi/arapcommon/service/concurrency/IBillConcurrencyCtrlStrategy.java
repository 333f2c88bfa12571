/* Replacement for the shared AR/AP module's concurrency control of bills: a control taken, to release. */
package kd.fi.arapcommon.service.concurrency;

public interface IBillConcurrencyCtrlStrategy {

    void releaseCtrl();
}
