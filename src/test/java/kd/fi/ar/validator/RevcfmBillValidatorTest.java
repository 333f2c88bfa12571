/*
 * Checks the revenue-confirmation bill validators through Fixtures.save and run, one bill per
 * case. The result gives the passing ids, then "id: message" for each failure. Every test starts
 * from Store.reset().
 */
package kd.fi.ar.validator;

import static kd.fi.ar.Fixtures.run;
import static kd.fi.ar.Fixtures.save;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.Store;
import kd.fi.ar.helper.SystemParameterHelper;

public class RevcfmBillValidatorTest {

    @Before
    public void reset() {
        Store.reset();
    }

    @Test
    public void submitNeedsConfirmedAmountInDirection() {
        // Bill 1's confirmed −60 has the same sign as its amount of −100 and passes. Bill 2's +60
        // does not, and it gets two messages: one for the rows and one for the header. Bill 3 has
        // bill 2's numbers but the billtype number ar_revcfmbill_borrowar_BT_S, and it passes.
        save("ar_revcfmbill", "{id:1,entry:[{e_amount:-100,e_confirmamt:-60}]}");
        save("ar_revcfmbill", "{id:2,entry:[{e_amount:-100,e_confirmamt:60}]}");
        save("ar_revcfmbill", "{id:3,billtype:{number:'ar_revcfmbill_borrowar_BT_S'},entry:[{e_amount:-100,e_confirmamt:60}]}");
        assertEquals("[1, 3] [2: 确认金额与金额方向不一致，请检查。, 2: 表头“确认金额”与表头“金额”方向不一致，请检查。]",
                run("submit", "ar_revcfmbill", 1L, 2L, 3L));
    }

    @Test
    public void reversalNeedsAuditedSource() {
        save("ar_revcfmbill", "{id:1,billno:'R1',billstatus:'C'}");
        save("ar_revcfmbill", "{id:10,billno:'R0',billstatus:'B'}");
        // Reversal 2 reverses bill 1, which is in status C, and is saved. Reversal 3 reverses bill
        // 10, in status B, and is refused with a message naming the source's billno R0.
        save("ar_revcfmbill", "{id:2,iswrittenoff:true,sourcebillid:1}");
        save("ar_revcfmbill", "{id:3,iswrittenoff:true,sourcebillid:10}");
        assertEquals("[2] [3: 被冲销的单据“R0”未审核，不能冲销。]", run("save", "ar_revcfmbill", 2L, 3L));
    }

    @Test
    public void unauditLeftToReceivableWhenConfirmedWithIt() {
        // With ar_005 set for org 9, bill 1, whose source type is ar_finarbill, is refused
        // unaudit. Bill 2, with no source type, passes.
        save("appparam", "{appid:'" + SystemParameterHelper.APPID + "',org:9,ar_005:true}");
        save("ar_revcfmbill", "{id:1,org:{id:9},sourcebilltype:'ar_finarbill'}");
        save("ar_revcfmbill", "{id:2,org:{id:9}}");
        assertEquals("[2] [1: 参数为应收收入同时确认，不能反审核收入确认单。若需取消收入确认，请将上游应收单反审核。]",
                run("unaudit", "ar_revcfmbill", 1L, 2L));
    }

    @Test
    public void rowCostMustMatchActualCost() {
        // Each verify record points through writeoffid at one cost-record row with an actual cost
        // of 50. The cost record matches the records' billid 100 and date and is on the main
        // account. Bill 1's row cost of 50 matches, but bill 2's 40 does not, so bill 2's row 1 is
        // reported.
        save("ar_revcfmbill", "{id:1,org:{id:9},verifystatus:'verified',entry:[{id:11,seq:1,e_inventorycost:50}]}");
        save("ar_revcfmbill", "{id:2,org:{id:9},verifystatus:'verified',entry:[{id:21,seq:1,e_inventorycost:40}]}");
        save("ar_verifyrecord", "{id:31,org:{id:9},billid:100,billdate:'2024-01-05',entry:[{e_billid:1,e_billtype:'ar_revcfmbill',e_billentryid:11}]}");
        save("ar_verifyrecord", "{id:32,org:{id:9},billid:100,billdate:'2024-01-05',entry:[{e_billid:2,e_billtype:'ar_revcfmbill',e_billentryid:21}]}");
        save("cal_costrecord", "{bizbillid:100,bookdate:'2024-01-05',costaccount:{ismainaccount:true},"
                + "entry:[{writeoffid:31,unitactualcost:5,actualcost:50},{writeoffid:32,unitactualcost:5,actualcost:50}]}");
        assertEquals("[1] [2: 明细第1行，“存货成本”与存货核算的实际成本不等，请重新获取成本。]", run("checkinventorycost", "ar_revcfmbill", 1L, 2L));
    }
}
