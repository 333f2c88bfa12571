/*
 * Covers premium bills pushed from a receivable. isPushPremiumBill tells whether a bill has a
 * premium bill downstream, gettargetFinPrem returns those premium bills, and writeOff changes the
 * status of the write-off bills that point at them. Bills are seeded with status C and linked
 * through Links.
 */
package kd.fi.ar.helper;

import static kd.fi.ar.Fixtures.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Links;
import kd.bos.host.Store;

public class FinarPremHelperTest {

    static DynamicObject bill(long id, String more) {
        return save("ar_finarbill", "{id:" + id + ",billstatus:'C'" + more + "}");
    }

    @Test
    public void retentionBillsAndTheirWriteOffs() {
        Store.reset();
        // 1001 is the source. 1002 is a premium bill pushed from it and 1004 an ordinary bill
        // pushed from it; 1003 and 1005 are write-off bills pointing at 1002 and 1004.
        DynamicObject source = bill(1001, "");
        bill(1002, ",ispremium:true,sourcebilltype:'ar_finarbill',sourcebillid:'1001'");
        bill(1004, ",sourcebilltype:'ar_finarbill',sourcebillid:'1001'");
        bill(1003, ",iswrittenoff:true,sourcebillid:'1002'");
        bill(1005, ",iswrittenoff:true,sourcebillid:'1004'");
        // Both downstream bills are linked to 1001, so only the ispremium flag tells them apart.
        Links.add("ar_finarbill", 1001, 0, "ar_finarbill", 1002, 0);
        Links.add("ar_finarbill", 1001, 0, "ar_finarbill", 1004, 0);

        // 1001 has premium 1002 downstream; 1004 has no premium bill of its own.
        assertTrue(FinarPremHelper.isPushPremiumBill(new Object[]{1001L}));
        assertFalse(FinarPremHelper.isPushPremiumBill(new Object[]{1004L}));
        // Although 1004 is linked too, only the premium bill 1002 is returned.
        List<DynamicObject> prems = FinarPremHelper.gettargetFinPrem(source);
        assertEquals(1, prems.size());
        assertEquals(1002L, prems.get(0).getPkValue());

        // Only the write-off of the premium bill (1003) moves to status A; 1005, which points at a
        // non-premium bill, stays C.
        FinarPremHelper.writeOff(List.of(1001L));
        assertEquals("A", Store.get("ar_finarbill", 1003L).getString("billstatus"));
        assertEquals("C", Store.get("ar_finarbill", 1005L).getString("billstatus"));
    }
}
