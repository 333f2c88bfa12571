/*
 * Tests VerifyServiceHelper against the in-memory store. It covers reporting verify records to
 * cost accounting and reading costs back, and charging off write-off records when a confirmation
 * is reversed. It also covers running the inventory-cost operation on verified confirmations, plus
 * verify status, core-bill lookup and the preset write-off configuration check. Tests seed
 * entities by name and read results through QueryServiceHelper or return values.
 * InventoryCostProbe is an operation plug-in that records which bills the inventory-cost operation
 * ran on.
 */
package kd.fi.ar.mservice.helper;

import static kd.fi.ar.Fixtures.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.host.Json;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.vo.RedVerifyRecordParam;

public class VerifyServiceHelperTest {

    @Test
    public void costAccountingIsToldOfRecordsAndCostsAreReadBack() {
        Store.reset();
        save("ar_verifyrecord", "{id:11,billid:3,billtype:'im_saloutbill',entry:[{e_billid:901,e_billtype:'ar_revcfmbill'}]}");
        // An empty id list writes no service log at all.
        VerifyServiceHelper.verifyInvokeCal(new ArrayList<>());
        assertFalse(QueryServiceHelper.exists("arap_mservicelog", null));
        // Record 11 produces a log with status success and a cal_salwfrecord whose e_billid 901
        // comes from the record's entry.
        VerifyServiceHelper.verifyInvokeCal(List.of(11L));
        assertEquals("success", QueryServiceHelper.queryOne("arap_mservicelog", "status", null).getString("status"));
        assertEquals(901L, QueryServiceHelper.queryOne("cal_salwfrecord", "id,entry.e_billid", null).get("entry.e_billid"));

        // writeoffid fills %d, and ischargeoff is appended: record 11 is not charged off, record
        // 12 is.
        String cost = "{bizbillid:3,costaccount:{ismainaccount:true},entry:[{writeoffid:%d,unitactualcost:5.2,actualcost:52}],ischargeoff:";
        save("cal_costrecord", String.format(cost, 11) + "false}");
        save("cal_costrecord", String.format(cost, 12) + "true}");
        // Only 11 is returned, since the cost row for 12 is charged off.
        Map<Long, Map<String, BigDecimal>> costs = VerifyServiceHelper.getCostRecordActualCost(List.of(11L, 12L), List.of(3L));
        assertEquals(Set.of(11L), costs.keySet());
        assertEquals("5.2 52", costs.get(11L).get("baseUnitActualCost") + " " + costs.get(11L).get("actualCost"));
        // False here: the id set holds 12, but the cost map has only 11.
        assertFalse(VerifyServiceHelper.containsVerifyCost(Set.of(11L, 12L), Map.of(11L, BigDecimal.ONE)));
    }

    @Test
    public void writeOffRecordsOfAReversedConfirmationAreChargedOff() {
        Store.reset();
        save("cal_salwfrecord", "{id:7,entry:[{e_billid:1001,e_inventorycost:5}]}");
        save("cal_salwfrecord", "{id:8,entry:[{e_billid:1001,e_inventorycost:6}]}");
        RedVerifyRecordParam param = new RedVerifyRecordParam();
        param.setSourcebillId(1001L);
        param.setBillId(2001L);
        // Each charged-off record gets a red copy whose srcrecordid is the original, e_billid is
        // 2001 and cost is negated: 5 becomes -5, 6 becomes -6.
        VerifyServiceHelper.writtenOffVs(param, List.of(7L, 8L), 2001L);
        StringBuilder red = new StringBuilder();
        QueryServiceHelper.query("cal_salwfrecord", "srcrecordid,entry.e_billid,entry.e_inventorycost",
            new QFilter("srcrecordid", "is not null", null).toArray()).forEach(r -> red.append(r.getValues().values()));
        assertEquals("[7, 2001, -5][8, 2001, -6]", red.toString());
    }

    /** Bound to getinventorycost of ar_revcfmbill in the test resources: keeps the bills it ran on. */
    public static class InventoryCostProbe extends AbstractOperationServicePlugIn {
        /**
         * Shared between runs, so the test clears it before use.
         */
        static final List<Object> RAN = new ArrayList<>();

        @Override
        public void beginOperationTransaction(BeginOperationTransactionArgs e) {
            // Records the primary key of each bill in the operation's data entities.
            for (DynamicObject bill : e.getDataEntities()) {
                RAN.add(bill.getPkValue());
            }
        }
    }

    @Test
    public void inventoryAccountingEventGetsCostOfTheVerifiedConfirmations() {
        Store.reset();
        InventoryCostProbe.RAN.clear();
        save("ar_revcfmbill", "{id:901}");
        save("ar_revcfmbill", "{id:902}");
        // billid is the sales-out bill and the entry's e_billid the confirmation it verified.
        String record = "{org:1,billtype:'im_saloutbill',billid:%d,entry:[{e_billtype:'ar_revcfmbill',e_billid:%d}]}";
        save("ar_verifyrecord", String.format(record, 501, 901));
        save("ar_verifyrecord", String.format(record, 502, 902));
        // A null id list and org 2 (the records belong to org 1) both run nothing; org 1 with
        // record 501 runs only on its confirmation 901.
        VerifyServiceHelper.autoGetInventoryCost("E1", 1L, null);
        VerifyServiceHelper.autoGetInventoryCost("E1", 2L, List.of(501L));
        assertTrue(InventoryCostProbe.RAN.isEmpty());
        VerifyServiceHelper.autoGetInventoryCost("E1", 1L, List.of(501L));
        assertEquals(List.of(901L), InventoryCostProbe.RAN);
    }

    static String status(String entries) {
        // Builds an unsaved confirmation from entry JSON alone.
        return VerifyServiceHelper.getBillVerifyStatus(Json.toObject("ar_revcfmbill", JSON.parseObject("{entry:[" + entries + "]}")));
    }

    @Test
    public void verifyStatusSalesOutOfACoreRowAndPresetWriteOffConfig() {
        String none = "{e_unverifyqty:2,e_verifiedqty:0}", all = "{e_unverifyqty:0,e_verifiedqty:5}";
        // All rows verified gives verified, none gives unverify, and a mix gives partverify.
        assertEquals("verified unverify partverify", status(all + "," + all) + " " + status(none + "," + none) + " " + status(all + "," + none));
        assertNull(VerifyServiceHelper.getBillVerifyStatus(null));

        Store.reset();
        // Sales-out 77 is audited and has a row pointing at core bill SO-9, entry seq 1, with
        // quantity still unverified.
        save("im_saloutbill", "{id:77,billstatus:'C',billentry:[{mainbillentity:'sm_salorder',mainbillnumber:'SO-9',mainbillentryseq:1,unverifyqty:5}]}");
        String ar = "{entry:[{e_corebilltype:'sm_salorder',e_corebillno:'SO-9',e_corebillentryseq:%d}]}";
        // Core seq 1 matches bill 77; seq 0 matches nothing and gives an empty set.
        assertEquals(Set.of(77L), VerifyServiceHelper.getSalBillIdsByCoreBill(new DynamicObject[] {save("ar_finarbill", String.format(ar, 1))}));
        assertEquals(Set.of(), VerifyServiceHelper.getSalBillIdsByCoreBill(new DynamicObject[] {save("ar_finarbill", String.format(ar, 0))}));

        String[] presets = {"msmod_writeofftype_sort enable 1389236194302264320", "msmod_writeofftype enable 1679120508043735040",
            "msmod_matchrule enable 1680362254467615744", "msmod_scheme enable 1680378656117245952",
            "msmod_rewriterule enable 1680462935044148224", "msmod_schemeset enable 1680467798893283328",
            "sbs_billfieldmapping isenable 1678291984298756096"};
        for (String preset : presets) {
            // Each preset reads entity, enable field and id, and is saved with that field set to
            // '1'.
            String[] p = preset.split(" ");
            save(p[0], "{id:" + p[2] + "," + p[1] + ":'1'}");
        }
        // With every preset enabled the check is true; disabling the scheme preset turns it false.
        assertTrue(VerifyServiceHelper.enablePreOriginalWfConfig(false));
        save("msmod_scheme", "{id:1680378656117245952,enable:'0'}");
        assertFalse(VerifyServiceHelper.enablePreOriginalWfConfig(false));
    }
}
