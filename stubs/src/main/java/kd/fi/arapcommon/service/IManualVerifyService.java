/* Replacement for the shared AR/AP module's manual verify service type; the project only names it
 * (VerifyServiceFactory.getManualService), so it declares nothing. */
package kd.fi.arapcommon.service;

public interface IManualVerifyService {
}
