/* Host stand-in: transactions of raw SQL (see TXHandle). "required" joins the thread's open
 * transaction or opens one; "requiresNew" always opens one of its own. */
package kd.bos.db.tx;

public class TX {

    public static TXHandle required() {
        return new TXHandle(true);
    }

    public static TXHandle required(String txName) {
        return new TXHandle(true);
    }

    public static TXHandle requiresNew() {
        return new TXHandle(false);
    }

    public static TXHandle requiresNew(String txName) {
        return new TXHandle(false);
    }
}
