/*
 * Checks RevCfmBillSerivceHelper generating revenue confirmation bills from receivable bills in
 * batches, run as one transaction record. It also checks the helper's two delete calls, for plain
 * bills and for written-off bills. Each test starts from an empty store with ar_005 on for org 9
 * only.
 */
package kd.fi.ar.business.servicehelper;

import static kd.fi.ar.Fixtures.save;
import static kd.fi.ar.Fixtures.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.Store;
import kd.fi.ar.helper.SystemParameterHelper;

public class RevCfmBillSerivceHelperTest {
    static final RevCfmBillSerivceHelper HELPER = RevCfmBillSerivceHelper.getInstance();

    static String status(long id) {
        DynamicObject bill = Store.get("ar_revcfmbill", id);
        return bill == null ? "-" : bill.getString("billstatus");
    }

    @Before
    public void reset() {
        Store.reset();
        save("appparam", "{appid:'" + SystemParameterHelper.APPID + "',org:9,ar_005:true}");
    }

    @Test
    public void genBatchesUnderMaxRowsAndRunsThem() {
        // Caps a batch at 100 entry rows; the cap is cleared again below so other tests see the
        // default.
        System.setProperty("bos_max_push_rows", "100");
        DynamicObject[] bills = new DynamicObject[6];
        for (int i = 0; i < 6; i++) {
            // Bills 1–6: bill 6 is in org 8, bill 4 is premium, bill 3 has 30 entries and the rest
            // have 40. The last entry of each holds quantity 2 and amount 100.
            bills[i] = save("ar_finarbill", "{id:" + (i + 1) + ",org:{id:" + (i == 5 ? 8 : 9) + "},ispremium:" + (i == 3)
                    + ",entry:[" + "{},".repeat(i == 2 ? 29 : 39) + "{e_quantity:2,e_amount:100}]}");
        }
        // Bill 5 already has a confirmation, so no new one is generated for it.
        save("ar_revcfmbill", "{sourcebillid:5}");
        HELPER.genRevCfmBill(bills);
        HELPER.genRevCfmBill(bills);
        System.clearProperty("bos_max_push_rows");
        List<DynamicObject> txs = Store.all("kdtx_tx");
        DynamicObject made = Store.all("ar_revcfmbill").get(3), row = made.getDynamicObjectCollection("entry").get(29);
        // Bills 1 and 2 make 80 rows; adding bill 3's 30 would pass 100, so bill 3 starts a second
        // batch. The second genRevCfmBill call adds no transaction, and none is left unfinished.
        assertEquals("1 ar_autorevcfm AutoRevcfm [[1,2],[3]] 0", txs.size() + " " + txs.get(0).getString("txname") + " "
                + txs.get(0).getString("service") + " " + JSON.parseObject(txs.get(0).getString("param")).get("srcPksList")
                + " " + Store.all("kdtx_unfinished").size());
        // The new bill for source 3 has billsrctype param. Its row 29, the 30th and last, confirms
        // quantity 2 with 100 unverified.
        assertEquals("[5, 1, 2, 3] param 2 100", Store.all("ar_revcfmbill").stream().map(b -> b.get("sourcebillid"))
                .collect(Collectors.toList()) + " " + values(made, "billsrctype") + " " + values(row, "e_confirmqty e_unverifyamt"));
    }

    @Test
    public void delUndoesConfirmationsWithoutVoucher() {
        String bill = "{id:%s,sourcebillid:1,org:{id:9},billstatus:'C',isvoucher:%s,verifystatus:'%s'}";
        save("ar_revcfmbill", String.format(bill, 11, false, "unverify"));
        save("ar_revcfmbill", String.format(bill, 12, true, "unverify"));
        save("ar_revcfmbill", String.format(bill, 13, false, "verified"));
        HELPER.delRevCfmBill(new DynamicObject[]{save("ar_finarbill", "{id:1}")});
        // Bill 11, unverified and without voucher, is deleted; bill 12, with a voucher, stays
        // audited; bill 13, verified, is kept but set back to status A.
        assertEquals("- C A", status(11) + " " + status(12) + " " + status(13));
    }

    @Test
    public void delLeavesSalesOrderOfKeptBills() {
        save("sm_salorder", "{id:7,billentry:[{id:71,arconfirmqty:5}]}");
        String bill = "{id:%s,sourcebillid:1,org:{id:9},billstatus:'C',isvoucher:%s,verifystatus:'unverify',entry:[{e_corebilltype:"
                + "'sm_salorder',e_corebillid:7,e_corebillentryid:71,e_confirmqty:2,e_confirmamt:200}]}";
        save("ar_revcfmbill", String.format(bill, 11, false));
        save("ar_revcfmbill", String.format(bill, 12, true));
        HELPER.delRevCfmBill(new DynamicObject[]{save("ar_finarbill", "{id:1}")});
        // Only the deleted bill's 2 is taken off the sales order (5 − 2 = 3); the kept bill with a
        // voucher keeps its 2.
        assertEquals("3", values(Store.get("sm_salorder", 7L).getDynamicObjectCollection("billentry").get(0), "arconfirmqty"));
    }

    @Test
    public void delRedRemovesRedBillsWithoutVoucher() {
        DynamicObject[] written = {save("ar_finarbill", "{id:2,iswrittenoff:true,org:{id:9},sourcebillid:1}")};
        save("ar_revcfmbill", "{id:10,sourcebillid:1,org:{id:9},hadwrittenoff:true}");
        save("ar_revcfmbill", "{id:11,sourcebillid:10,org:{id:9},billsrctype:'11',isvoucher:true}");
        // Red bill 11 of confirmation 10 has a voucher, so the call throws.
        assertEquals("下游收入确认单的冲销单据已经生成凭证，无法反审核。",
                assertThrows(KDBizException.class, () -> HELPER.delRedRevcfmBill(written)).getMessage());
        // Saving id 11 again without isvoucher lets the second call delete it and clear
        // hadwrittenoff on bill 10.
        save("ar_revcfmbill", "{id:11,sourcebillid:10,org:{id:9},billsrctype:'11'}");
        HELPER.delRedRevcfmBill(written);
        assertEquals("false -", Store.get("ar_revcfmbill", 10L).getBoolean("hadwrittenoff") + " " + status(11));
    }
}
