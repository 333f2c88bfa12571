/*
 * Runs the inventory-cost period check for org 9 over one month and checks that it flags an
 * audited, verified confirmation whose stored inventory cost differs from the sum of its costing
 * rows.
 */
package kd.fi.ar.opplugin.checkitem;

import static kd.fi.ar.Fixtures.save;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.fcm.CheckContext;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.host.Store;

public class InventoryCostCheckPluginTest {

    static String check() throws Throwable {
        CheckResult result = new InventoryCostCheckPlugin().execute(new CheckContext(9L,
                DynamicObject.toDate("2024-01-01"), DynamicObject.toDate("2024-01-31")));
        return result.isSuccess() + " " + result.getOnlineViewId() + " " + result.getOnlineQueryParams();
    }

    @Test
    public void periodCostMustMatchCosting() throws Throwable {
        Store.reset();
        String bill = "{id:%s,org:{id:9},bookdate:'%s',billstatus:'C',verifystatus:'verified',inventorycost:%s}";
        save("ar_revcfmbill", String.format(bill, 1, "2024-01-31", 90));
        save("ar_revcfmbill", String.format(bill, 2, "2024-02-01", 90));
        // Records 5 and 6 point at bill 1 with costs 30 and 70, totalling 100 against its stored
        // 90. Record 7 costs 70 for bill 2, which is booked after the period and is not flagged.
        for (long v = 5; v <= 7; v++) {
            save("ar_verifyrecord", "{id:" + v + ",org:{id:9},billid:8,billtype:'im_saloutbill',billdate:'2024-01-10',"
                    + "entry:[{e_billid:" + (v == 7 ? 2 : 1) + ",e_billtype:'ar_revcfmbill'}]}");
            save("cal_costrecord", "{bizbillid:8,bookdate:'2024-01-10',ischargeoff:false,costaccount:{ismainaccount:true},"
                    + "entry:[{writeoffid:" + v + ",unitactualcost:1,actualcost:" + (v == 5 ? 30 : 70) + "}]}");
        }
        assertEquals("false ar_revcfmbill (id in [1])", check());
        // Stored as 100.00, bill 1 now matches 30 plus 70 and the check passes despite the
        // differing scale.
        save("ar_revcfmbill", String.format(bill, 1, "2024-01-31", "100.00"));
        assertEquals("true null null", check());
    }
}
