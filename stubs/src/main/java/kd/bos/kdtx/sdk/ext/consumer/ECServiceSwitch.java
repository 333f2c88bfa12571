/* Host stand-in: whether eventual-consistency (EC) transactions are switched on, from host setting
 * "kdtx.ec.opened" (off when unset). */
package kd.bos.kdtx.sdk.ext.consumer;

import kd.bos.host.Settings;

public class ECServiceSwitch {

    public static boolean isOpened() {
        return Boolean.parseBoolean(Settings.get("kdtx.ec.opened"));
    }
}
