/* Replacement for the shared AR/AP module's automatic verify service: verifies bills with their
 * counterparts without a user choosing the rows, and undoes it. */
package kd.fi.arapcommon.service;

import java.util.List;

public interface IAutoVerifyService {

    /** Verifies the bills (main-side bills when isMainBill, else assistant-side); gives the saved record ids. */
    List<Object> autoVerify(Object[] pks, boolean isMainBill);

    /** Undoes the verify records of the bills (main-side bills when isMainBill, else assistant-side). */
    void unAutoVerify(Object[] pks, boolean isMainBill);
}
