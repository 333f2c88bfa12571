/*
 * Runs ar operations through the run fixture, which lists the ids that passed and each refusal as
 * "id: message". The tests check what each validator lets through and what the operations write
 * back, and every test starts from an empty store.
 */
package kd.fi.ar.opplugin;

import static kd.fi.ar.Fixtures.run;
import static kd.fi.ar.Fixtures.save;
import static kd.fi.ar.Fixtures.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.Links;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ArOpTest {

    @Before
    public void reset() {
        Store.reset();
    }

    @Test
    public void busBillReversalIsAllOrNothing() {
        save("ar_busbill", "{id:1,entry:[{e_iswriteoff:false},{e_iswriteoff:true}]}");
        save("ar_busbill", "{id:2,entry:[{e_iswriteoff:true}]}");
        save("ar_finarbill", "{id:9,billstatus:'C'}");
        Links.add("ar_busbill", 1L, 0L, "ar_finarbill", 9L, 0L);
        assertEquals("[1] []", run("woff", "ar_busbill", 1L));
        // Bill 2's refusal also stops bill 1, which has no error of its own: nothing is processed
        // when any selected bill fails.
        assertEquals("[] [2: 已经被冲回的明细分录不需要再次冲回。]", run("woff", "ar_busbill", 1L, 2L));
        save("ar_finarbill", "{id:9,billstatus:'B'}");
        assertEquals("[] [1: 存在在途的财务应收单，无法冲回。]", run("woff", "ar_busbill", 1L));
        // every downstream receivable is checked, not only one of them
        save("ar_finarbill", "{id:9,billstatus:'C'}");
        save("ar_finarbill", "{id:10,billstatus:'B'}");
        Links.add("ar_busbill", 1L, 0L, "ar_finarbill", 10L, 0L);
        assertEquals("[] [1: 存在在途的财务应收单，无法冲回。]", run("woff", "ar_busbill", 1L));
    }

    @Test
    public void originalUnverifyRefusesRecordsMatchedByRelation() {
        save("ar_originalwfrecord", "{id:1,writeofftypeid:{id:1693748335779055616}}");
        save("ar_originalwfrecord", "{id:2,writeofftypeid:{id:7}}");
        // Only record 1's write-off type is refused; record 2, type 7, still passes in the same
        // call, so here refusals are per record.
        assertEquals("[2] [1: 按关联关系核销的核销记录不允许手工反核销。]", run("unverify", "ar_originalwfrecord", 1L, 2L));
    }

    @Test
    public void saloutUnverifyGivesEachReason() {
        save("ar_saloutwfrecord", "{id:1,isvoucher:true,entry:[{e_iswrittenoff:false},{e_iswrittenoff:true}]}");
        save("ar_saloutwfrecord", "{id:2,entry:[{e_hadwrittenoff:false}]}");
        // Record 1 breaks two rules, its voucher and a written-off entry, and gets both messages
        // in that order.
        assertEquals("[2] [1: 核销记录已生成凭证，无法反核销。, 1: 红冲或被红冲的应收开票核销记录无法反核销。]",
                run("unverify", "ar_saloutwfrecord", 1L, 2L));
    }

    @Test
    public void revcfmUnauditResetsCostAndUndoesReversal() {
        save("ar_revcfmbill", "{id:1,org:{id:9},billstatus:'C',verifystatus:'verified',inventorycost:100,entry:[{e_inventorycost:100}]}");
        assertEquals("[1] []", run("unaudit", "ar_revcfmbill", 1L));
        DynamicObject r1 = Store.get("ar_revcfmbill", 1L);
        // Unaudit returns the bill to status A and zeroes the inventory cost on header and entry.
        assertEquals("A00", r1.getString("billstatus") + r1.get("inventorycost") + r1.getDynamicObjectCollection("entry").get(0).get("e_inventorycost"));
        // Bill 1 becomes a verified source with 5 and 100 verified on entry 11, and bill 2 becomes
        // its written-off reversal through sourcebillid. Record 5 ties them with the arfinself
        // relation.
        save("ar_revcfmbill", "{id:1,org:{id:9},hadwrittenoff:true,verifystatus:'verified',entry:[{id:11,e_verifiedqty:5,e_verifiedamt:100}]}");
        save("ar_revcfmbill", "{id:2,org:{id:9},verifystatus:'unverify',iswrittenoff:true,sourcebillid:1}");
        String record = "{id:5,isvoucher:%s,verifyrelation:'arfinself',billid:1,billentryid:11,verifyqty:5,verifyamount:100,entry:[{e_billid:2}]}";
        save("ar_verifyrecord", String.format(record, true));
        OperateOption nochk = OperateOption.create();
        nochk.setVariableValue("nochk", "true");
        // With the nochk variable set, the vouchered record makes the unaudit throw a
        // KDBizException rather than report a failed result.
        assertEquals("单据对应的核销记录已生成凭证，无法反审核。", assertThrows(KDBizException.class,
                () -> OperationServiceHelper.executeOperate("unaudit", "ar_revcfmbill", new Object[]{2L}, nochk)).getMessage());
        save("ar_verifyrecord", String.format(record, false));
        assertEquals("[2] []", run("unaudit", "ar_revcfmbill", 2L));
        DynamicObject src = Store.get("ar_revcfmbill", 1L);
        // Unauditing the reversal moves the source's verified 5 and 100 back to unverified and
        // deletes both the verify record and bill 2.
        assertEquals("false unverify 5 100 null null", values(src, "hadwrittenoff verifystatus") + " "
                + values(src.getDynamicObjectCollection("entry").get(0), "e_unverifyqty e_unverifyamt") + " "
                + Store.get("ar_verifyrecord", 5L) + " " + Store.get("ar_revcfmbill", 2L));
    }

    @Test
    public void inventoryCostComesFromCostRecords() {
        String cost = "{bizbillid:8,bookdate:'2024-01-15',ischargeoff:false,costaccount:{ismainaccount:true},entry:[{writeoffid:%s,unitactualcost:%s,actualcost:%s}]}";
        save("cal_costrecord", String.format(cost, 1, "12.34567", "123.456"));
        save("cal_costrecord", String.format(cost, 30, 9, 50));
        String record = "{id:%s,billid:8,billdate:'2024-01-15',basecurrency:{amtprecision:2,priceprecision:4},%s,entry:[{},{}]}";
        save("ar_verifyrecord", String.format(record, 1, "isvoucher:false"));
        save("ar_verifyrecord", String.format(record, 2, "isvoucher:true"));
        save("ar_verifyrecord", String.format(record, 3, "writeofftypeid:{id:4},producttype:'kitparent',pid:7,verifyseq:1,verifybaseqty:4"));
        save("cal_salwfrecord", "{id:30,pid:7,producttype:'kitchild',verifyseq:1}");
        // Record 2 is vouchered and no cost row has writeoffid 2, so it gets both refusals. Record
        // 3 is a kit parent costed through the cal_salwfrecord child with its pid and verifyseq,
        // whose id 30 matches the second cost row.
        assertEquals("[1, 3] [2: 核销记录已生成凭证，无法获取成本。, 2: 请进行出库核算后再尝试获取成本。]", run("getinventorycost", "ar_verifyrecord", 1L, 2L, 3L));
        List<Object> costs = new ArrayList<>();
        for (long id : new long[]{1, 3}) {
            DynamicObject rec = Store.get("ar_verifyrecord", id), row = rec.getDynamicObjectCollection("entry").get(1);
            costs.addAll(Arrays.asList(rec.get("inventorycost"), rec.get("baseactualcost"), row.get("e_inventorycost"), row.get("e_baseactualcost")));
        }
        // Record 1 rounds 123.456 to amount precision 2 and 12.34567 to price precision 4. Record
        // 3 takes the child's 50 and divides it by its base quantity 4, giving 12.5000 rather than
        // the row's unit cost of 9. Entry rows repeat the header values.
        assertEquals("[123.46, 12.3457, 123.46, 12.3457, 50.00, 12.5000, 50.00, 12.5000]", costs.toString());
    }
}
