/* Replacement for the shared AR/AP module's database routes: the AR route. */
package kd.fi.arapcommon.consts;

import kd.bos.db.DBRoute;

public class DBRouteConst {
    public static final DBRoute AR = new DBRoute("ar");
}
