/* Stand-in for the platform's period-close extension: a check item that the period close runs for an
 * org and period. */
package kd.bos.ext.fi.fcm;

public interface IClosePeriodCheckPlugin {
    CheckResult execute(CheckContext checkContext) throws Throwable;
}
