/*
 * Feeds receivables to WriteoffVerify.check, each built to trip one rule, and compares the first
 * failure message. Every bill has one entry row with 60 settled, and each bill differs by status,
 * locked amount or downstream links. Bill 5 shows that an invoice sourced from the bill itself is
 * not a designation, so it passes.
 */
package kd.fi.ar.helper;

import static kd.fi.ar.Fixtures.save;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.host.Links;
import kd.bos.host.Store;
import kd.fi.ar.vo.CheckResult;

public class WriteoffVerifyTest {

    /**
     * The second argument is fixed at true for every case; null means the check passed.
     */
    static String fails(Object... pks) {
        CheckResult result = WriteoffVerify.check(pks, true);
        return result.isIspass() ? null : result.getMessage();
    }

    /**
     * Builds a bill in org 1 numbered AR-<id> whose single row has the given locked amount and
     * 60.00 settled.
     */
    static void bill(long id, String status, long locked) {
        save("ar_finarbill", "{id:" + id + ",billno:'AR-" + id + "',billstatus:'" + status + "',org:{id:1},"
                + "entry:[{e_lockedamt:" + locked + ",e_settledamt:60.00}]}");
    }

    @Test
    public void firstReasonNotToWriteOff() {
        Store.reset();
        save("appparam", "{appid:'" + SystemParameterHelper.APPID + "',org:1,ar_003:1}");
        // Bill 1 has status B, so it fails on audit first.
        bill(1, "B", 60);
        // Bill 2 is locked at 100 against 60 settled, and the check reports its downstream bills
        // as in transit.
        bill(2, "C", 100);
        bill(3, "C", 60);
        bill(4, "C", 60);
        bill(5, "C", 60);
        // Bill 3 has a liquidation bill downstream, so it counts as already cleared.
        Links.add("ar_finarbill", 3, 0, "ar_liquidation", 30, 0);
        // Invoice 40 has empty source fields, so linking bill 4 to it is a designation.
        save("ar_invoice", "{id:40,sourcebillid:'',sourcebilltype:''}");
        Links.add("ar_finarbill", 4, 0, "ar_invoice", 40, 0);
        // Invoice 50 names bill 5 as its source, so the link is not treated as a designation.
        save("ar_invoice", "{id:50,sourcebillid:'5',sourcebilltype:'ar_finarbill'}");
        Links.add("ar_finarbill", 5, 0, "ar_invoice", 50, 0);

        assertEquals("AR-1冲销失败，请审核后重试。", fails(1L));
        assertEquals("单据（编号：AR-2）的下游单据处于在途状态，不允许冲销。", fails(2L));
        assertEquals("单据（编号：AR-3）已进行过清理，不允许冲销。", fails(3L));
        // designated by an invoice, with no premium bill pushed from it
        assertEquals("AR-4已被开票单指定，请先取消指定再冲销。", fails(4L));
        assertEquals(null, fails(5L));
    }
}
