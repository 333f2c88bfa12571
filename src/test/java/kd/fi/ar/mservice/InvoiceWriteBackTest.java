/*
 * Calls AR microservices through DispatchServiceHelper and checks what they write to the in-memory
 * Store. Invoice-issue callbacks, built by callback, are written back to estimated receivables
 * (ar_busbill) and financial receivables (ar_finarbill). A tail difference between issued and
 * billed amounts is repaired either in place or by a new adjustment bill. A cancellation removes
 * numbers, and adjustment and red-flush checks are tested too. The last test pushes sales orders
 * to invoice applications. Before each test, the Store is reset and parameter ar_026 is turned on
 * for org 100 with type '0' and for org 300 with type '1'; that type decides how the tail is
 * repaired.
 */
package kd.fi.ar.mservice;

import static kd.fi.ar.Fixtures.save;
import static kd.fi.ar.Fixtures.values;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Links;
import kd.bos.host.Store;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.ar.mservice.invoice.FinArBillIssueCallbackService;
import kd.fi.arapcommon.helper.BOTPHelper;

public class InvoiceWriteBackTest {
    /**
     * The opening of a receivable's JSON in org 100 with CNY base currency, left open so callers
     * append fields and the closing brace; replacing "100" with "300" moves it to org 300.
     */
    static final String AR = "{org:{_entity:'bos_org',id:100},basecurrency:{_entity:'bd_currency',number:'CNY'},";
    /**
     * Expected service replies; FAIL names entry 9, which the tests use as an entry id that no
     * bill has.
     */
    static final String OK = "{\"errorMsg\":\"\",\"replayStatus\":\"Success\"}", FAIL = "{\"errorMsg\":\"9,entryid No match\",\"replayStatus\":\"fail\"}";

    @Before
    public void reset() {
        Store.reset();
        save("appparam", "{appid:'/BBRH+122=39',org:100,ar_026:true,ar026_type:'0'}");
        save("appparam", "{appid:'/BBRH+122=39',org:300,ar_026:true,ar026_type:'1'}");
    }

    /**
     * Builds an issue callback (status '0') for invoice C1/N1 with one closed item per bill: 50
     * including tax, split as 44.25 plus 5.75 tax.
     */
    static String callback(long[]... bills) {
        return "{invoiceStatus:'0',invoiceCode:'C1',invoiceNo:'N1',ars:[" + Arrays.stream(bills).map(b -> "{arBillPk:" + b[0]
                + ",arItems:[{entryPk:" + b[1] + ",closed:true,influenceAmountIncludeTax:50,influenceFromTaxAmount:50,influenceAmount:44.25,"
                + "influencetax:5.75,influenceFromAmount:44.25,influenceFromTax:5.75,influenceNum:0}]}").collect(Collectors.joining(",")) + "]}";
    }

    /**
     * The bill's primary key and the id of its first entry row.
     */
    static long[] ids(DynamicObject bill) {
        return new long[]{bill.getLong("id"), row(bill, "entry").getLong("id")};
    }

    static DynamicObject row(DynamicObject bill, String entry) {
        return bill.getDynamicObjectCollection(entry).get(0);
    }

    /**
     * Reloads the bill from the Store by entity name and key, so assertions read what the service
     * saved rather than the test's own object.
     */
    static DynamicObject stored(DynamicObject bill) {
        return Store.get(bill.getDataEntityType().getName(), bill.getPkValue());
    }

    static Object call(String service, String method, Object... args) {
        return DispatchServiceHelper.invokeBizService("fi", "ar", service, method, args);
    }

    @Test
    public void issueResultsWrittenBackToEstimatedReceivables() {
        // b1 is 100 with 30 already related to invoices, and b2 is 50 with none.
        DynamicObject b1 = save("ar_busbill", "{entry:[{e_recamount:100,e_reclocalamt:100,e_relateinvamt:30,e_relateinvlocamt:30}]}");
        DynamicObject b2 = save("ar_busbill", "{entry:[{e_recamount:50,e_reclocalamt:50}]}");
        // The second bill points at entry 9, so the whole callback fails; b1 later shows 80, not
        // 130, so this failed call wrote nothing to it.
        assertEquals(FAIL, call("updateBusArBill", "updateBusArBill", callback(ids(b1), new long[]{ids(b2)[0], 9})));
        assertEquals(OK, call("updateBusArBill", "updateBusArBill", callback(ids(b1), ids(b2))));
        // b1's row: 30 + 50 = 80 related, 100 - 80 = 20 unrelated, 50 invoiced with number N1, and
        // its header shows the same; b2's row: 50 related, 0 left.
        assertEquals("80 20 50 N1 50 N1 50 0", values(row(stored(b1), "entry"), "e_relateinvamt e_unrelateinvamt e_invamt invoiceno")
                + " " + values(stored(b1), "invamt headinvoiceno") + " " + values(row(stored(b2), "entry"), "e_relateinvamt e_unrelateinvamt"));
    }

    @Test
    public void issueResultsWrittenBackToFinancialReceivablesAndTailDifferenceRepaired() {
        // A 113 receivable (100 plus 13 tax) with 63 already invoiced, so the 50 in the callback
        // makes it fully invoiced.
        String tail = "recamount:113,reclocalamt:113,amount:100,localamt:100,tax:13,taxlocamt:13,unsettleamount:113,entry:[{e_amount:100,"
                + "e_localamt:100,e_tax:13,e_taxlocalamt:13,e_recamount:113,e_reclocalamt:113,e_invoicedamt:63,e_invoicedlocalamt:63}],"
                + "planentity:[{planpricetax:113,planpricetaxloc:113}]}";
        // f1 is in org 100 (type '0') and f3 in org 300 (type '1'), with otherwise identical
        // amounts.
        DynamicObject f1 = save("ar_finarbill", AR + tail), f3 = save("ar_finarbill", AR.replace("100", "300") + tail);
        // f2 has 100 receivable with 30 invoiced and no issued original bill.
        DynamicObject f2 = save("ar_finarbill", AR + "entry:[{e_recamount:100,e_reclocalamt:100,e_invoicedamt:30,e_invoicedlocalamt:30}]}");
        for (DynamicObject f : new DynamicObject[]{f1, f3}) {
            // Each original bill issues 100.01 plus 13 tax, 113.01 in all: 0.01 more than the
            // receivable.
            DynamicObject sim = save("sim_original_bill", "{exrate:1,sim_original_bill_item:[{issuedamount:100.01,issuedtax:13,"
                    + "issuedtotaltaxamount:113.01,amount:100.01}]}");
            Links.add("ar_finarbill", ids(f)[0], ids(f)[1], "sim_original_bill", sim.getLong("id"), row(sim, "sim_original_bill_item").getLong("id"));
        }
        assertEquals(FAIL, call("updateFinArBill", "updateFinArBill", callback(ids(f1), new long[]{ids(f2)[0], 9})));
        assertEquals(OK, call("updateFinArBill", "updateFinArBill", callback(ids(f1), ids(f2), ids(f3))));
        // f2: 30 + 50 = 80 invoiced, 20 uninvoiced, 50 recorded for this issue, number N1,
        // mirrored on the header.
        assertEquals("80 20 50 N1 80 50 N1", values(row(stored(f2), "entry"), "e_invoicedamt e_uninvoicedamt e_issueinvrecamt e_invoiceno")
                + " " + values(stored(f2), "invoicedamt issueinvrecamt invoiceno"));
        // In org 100 the tail is absorbed into f1 itself: row, header, unsettled amount and plan
        // row all become 100.01 or 113.01.
        assertEquals("100.01 113.01 100.01 113.01 113.01 113.01", values(row(stored(f1), "entry"), "e_amount e_recamount") + " "
                + values(stored(f1), "amount recamount unsettleamount") + " " + values(row(stored(f1), "planentity"), "planpricetax"));
        // After a second callback for f3 there are still only four bills: f1, f2, f3 and one
        // adjustment bill.
        assertEquals(OK, call("updateFinArBill", "updateFinArBill", callback(ids(f3))));
        assertEquals(4, Store.all("ar_finarbill").size());
        // The adjustment bill is the fourth one saved.
        DynamicObject adj = Store.all("ar_finarbill").get(3);
        // In org 300, f3 keeps 100 and 113, while the adjustment carries the 0.01 difference,
        // points back to f3 on its row and header, and is saved audited (status C) as a coordinate
        // invoice adjustment.
        assertEquals("100 113 0.01 0.01 " + f3.getPkValue() + " 0.01 coordinateadjust adjustinv C arfin_borrowar_BT_S " + f3.getPkValue(),
                values(row(stored(f3), "entry"), "e_amount") + " " + values(stored(f3), "recamount") + " " + values(row(adj, "entry"),
                "e_amount e_recamount e_srcid") + " " + values(adj, "unsettleamount billsrctype adjusttype billstatus billtype.number sourcebillid"));
    }

    @Test
    public void closedFinancialRowKeepsOtherBusRowsInHeaderTotals() {
        // Row 1 (100) will be linked to the financial receivable; row 2 (60) is unlinked and fully
        // unrelated.
        DynamicObject bus = save("ar_busbill", "{entry:[{e_recamount:100,e_reclocalamt:100},{e_recamount:60,e_reclocalamt:60,e_unrelateinvamt:60}]}");
        DynamicObject fin = save("ar_finarbill", AR + "entry:[{e_recamount:100,e_reclocalamt:100}]}");
        Links.add("ar_busbill", ids(bus)[0], ids(bus)[1], "ar_finarbill", ids(fin)[0], ids(fin)[1]);
        assertEquals(OK, call("updateFinArBill", "updateFinArBill", callback(ids(fin))));
        // Header totals: 50 related from the linked row, and 110 unrelated = 100 - 50 left on row
        // 1 + 60 from row 2.
        assertEquals("50 110", values(stored(bus), "relateinvamt unrelateinvamt"));
    }

    @Test
    public void cancelRemovesTheCodeOfTheCancelledNumber() {
        // Code C1 appears twice, so the removal has to follow the position of the cancelled
        // number.
        String nos = "invoiceno:'N1, N2, N3',invoicecode:'C1, C2, C1'";
        // The replace turns ",invoicecode" into ",headinvoicecode", and "{head" prefixes the first
        // key, so the header holds the same two lists.
        DynamicObject b = save("ar_busbill", "{head" + nos.replace(",i", ",headi") + ",entry:[{e_recamount:100,e_reclocalamt:100," + nos + "}]}");
        // Status '6' in place of '0' makes this a cancellation of C1/N1.
        assertEquals(OK, call("updateBusArBill", "updateBusArBill", callback(ids(b)).replace("'0'", "'6'")));
        // N1 and the first C1 are removed, while the third C1, which belongs to N3, stays on both
        // header and row.
        assertEquals("N2, N3 C2, C1 N2, N3 C2, C1", values(stored(b), "headinvoiceno headinvoicecode") + " "
                + values(row(stored(b), "entry"), "invoiceno invoicecode"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void tellsWhichReceivablesCannotBeAdjustedOrRedFlushed() {
        // f1 has 113 receivable but 50 still uninvoiced; f2 is in org 200, which has no ar_026
        // parameter.
        DynamicObject f1 = save("ar_finarbill", AR + "recamount:113,invoicedamt:63,uninvoicedamt:50,entry:[{}]}");
        DynamicObject f2 = save("ar_finarbill", "{org:{_entity:'bos_org',id:200},entry:[{}]}");
        // Reasons are keyed by bill id; bills that may be adjusted would have no entry.
        Map<Long, String> reasons = new FinArBillIssueCallbackService().filterNeedRepairFinAr(new DynamicObject[]{f1, f2}, null, null);
        assertEquals("财务应收单未完全开票，不能调差。|结算组织未启用“是否根据发票调差”的参数，不能调差。", reasons.get(ids(f1)[0]) + "|" + reasons.get(ids(f2)[0]));
        // An adjustment bill whose row points at f1's entry, so f1 now has an adjustment
        // downstream.
        save("ar_finarbill", "{billsrctype:'coordinateadjust',billtype:{_entity:'bos_billtype',number:'arfin_borrowar_BT_S'},"
                + "adjusttype:'adjustinv',entry:[{e_srcid:" + ids(f1)[0] + ",e_srcentryid:" + ids(f1)[1] + "}]}");
        // The first request gives f1's bill and entry ids, the second only f2's bill id.
        List<Map<String, Object>> result = (List<Map<String, Object>>) call("updateFinArBill", "batchValidateCanRedOrInvalid",
                List.of(Map.of("finarbillids", List.of(ids(f1)[0]), "finarentryids", List.of(ids(f1)[1])), Map.of("finarbillids", List.of(ids(f2)[0]))));
        // f1 cannot be red-flushed or voided, and only the message's fixed opening is compared; f2
        // may be.
        assertEquals("false 关联的财务应收单不满足以下条件 true", result.get(0).get("canexecute") + " "
                + result.get(0).get("message").toString().substring(0, 15) + " " + result.get(1).get("canexecute"));
        // an AP adjustment bill not written off refuses red-flushing, whichever of its adjustment bills comes last
        save("ap_invoice", "{id:41,invoicecode:'C1',invoiceno:'N1',org:{id:100}}");
        // AP bill 42 carries invoice 41 with the same code and number queried below, and a
        // receivable is sourced from bill 42.
        save("ap_finapbill", "{id:42,org:{id:100},inventry:[{i_srctype:'6',invid:41,i_invoicecode:'C1',i_invoiceno:'N1'}]}");
        save("ar_finarbill", "{sourcebilltype:'ap_finapbill',sourcebillid:42}");
        save("ap_finapbill", "{org:{id:100},billsrctype:'coordinateadjust',sourcebillid:42,hadwrittenoff:false}");
        save("ap_finapbill", "{org:{id:100},billsrctype:'coordinateadjust',sourcebillid:42,hadwrittenoff:true}");
        assertEquals(false, call("updateFinArBill", "canRedrockOrCancel", Map.of("invoicecode", "C1", "invoiceno", "N1")));
    }

    @Test
    public void preInvoicingPushesSalesOrdersToInvoiceApplications() {
        // An enabled payment property; the sales order push sets it on the estimated receivable.
        save("ar_payproperty", "{id:503272215320499200,enable:'1'}");
        // One row: 2 at 100 gives 200 plus 26 tax, 226 in all.
        long order = save("sm_salorder", "{org:{_entity:'bos_org',id:100},billentry:[{qty:2,price:100,taxrate:13,amount:200,tax:26,"
                + "amountandtax:226}]}").getLong("id");
        // Order 9 does not exist, so the request fails naming it, and no link rows are stored: the
        // valid order is not pushed either.
        assertEquals("销售订单下推暂估应收单失败，失败原因：sm_salorder 9 does not exist. 0",
                ((Map<?, ?>) call("AutoGenerateOriginalService", "getOriginalIds", List.of(order, 9L), "sm_salorder")).get("errMsg")
                + " " + Store.all(Links.ENTITY).size());
        // With only the valid order, the push succeeds and creates one estimated receivable and
        // one original bill.
        Map<?, ?> result = (Map<?, ?>) call("AutoGenerateOriginalService", "getOriginalIds", List.of(order), "sm_salorder");
        DynamicObject bus = Store.all("ar_busbill").get(0);
        DynamicObject sim = Store.all("sim_original_bill").get(0);
        // The receivable is audited with 226 receivable, the link lookup from it matches the
        // returned ids, and the original bill's item keeps 200, 26, 226 and rate 13.
        assertEquals("true C 503272215320499200 226 " + result.get("originalIds") + " 200 26 226 13", result.get("success") + " "
                + values(bus, "billstatus payproperty.id") + " " + values(row(bus, "entry"), "e_recamount") + " "
                + BOTPHelper.findTarBillIds("ar_busbill", bus.getLong("id"), "sim_original_bill") + " "
                + values(row(sim, "sim_original_bill_item"), "amount tax taxamount taxrate"));
    }
}
