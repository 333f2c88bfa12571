package kd.fi.ar.mservice;

import static kd.fi.ar.Fixtures.save;
import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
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

public class InvoiceWriteBackTest {
    static final String AR = "{org:{_entity:'bos_org',id:100},basecurrency:{_entity:'bd_currency',number:'CNY',amtprecision:2},"
            + "payproperty:{_entity:'ar_payproperty',isbasedonamt:true},";
    static final String OK = "{\"errorMsg\":\"\",\"replayStatus\":\"Success\"}";

    @Before
    public void reset() {
        Store.reset();
        save("appparam", "{appid:'/BBRH+122=39',org:100,ar_026:true,ar026_type:'0'}");
        save("appparam", "{appid:'/BBRH+122=39',org:300,ar_026:true,ar026_type:'1'}");
    }

    /** Invoice C1/N1 issued: 50 (44.25 + 5.75) on the first entry of each bill, the entry given as [bill, entry]. */
    static String callback(long[]... bills) {
        return "{invoiceStatus:'0',invoiceCode:'C1',invoiceNo:'N1',ars:[" + java.util.Arrays.stream(bills).map(b -> "{arBillPk:" + b[0]
                + ",arItems:[{entryPk:" + b[1] + ",closed:true,influenceAmountIncludeTax:50,influenceFromTaxAmount:50,influenceAmount:44.25,"
                + "influencetax:5.75,influenceFromAmount:44.25,influenceFromTax:5.75,influenceNum:0}]}").collect(Collectors.joining(",")) + "]}";
    }

    static long[] ids(DynamicObject bill) {
        return new long[]{bill.getLong("id"), bill.getDynamicObjectCollection("entry").get(0).getLong("id")};
    }

    static Object call(String service, String method, Object arg) {
        return DispatchServiceHelper.invokeBizService("fi", "ar", service, method, arg);
    }

    /** Stored values, of the first entry row for fields starting with e_ or a dot. */
    static String get(DynamicObject bill, String... fields) {
        DynamicObject stored = Store.get(bill.getDataEntityType().getName(), bill.getPkValue());
        return java.util.Arrays.stream(fields).map(f -> f.matches("e_.*|\\..*") ? stored.getDynamicObjectCollection("entry").get(0)
                .get(f.replace(".", "")) : stored.get(f)).map(v -> v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString()
                : String.valueOf(v)).collect(Collectors.joining(" "));
    }

    @Test
    public void issueResultsWrittenBackToEstimatedReceivables() {
        String pay = "{payproperty:{_entity:'ar_payproperty',isbasedonamt:true},";
        DynamicObject b1 = save("ar_busbill", pay + "entry:[{e_recamount:100,e_reclocalamt:100,e_relateinvamt:30,e_relateinvlocamt:30,e_quantity:2}]}");
        DynamicObject b2 = save("ar_busbill", pay + "entry:[{e_recamount:50,e_reclocalamt:50,e_quantity:1}]}");
        assertEquals("{\"errorMsg\":\"9,entryid No match\",\"replayStatus\":\"fail\"}",
                call("updateBusArBill", "updateBusArBill", callback(ids(b1), new long[]{ids(b2)[0], 9})));
        assertEquals("30", get(b1, "e_relateinvamt"));
        assertEquals(OK, call("updateBusArBill", "updateBusArBill", callback(ids(b1), ids(b2))));
        assertEquals("80 20 0 50 N1 50 N1|50 0 1 50", get(b1, "e_relateinvamt", "e_unrelateinvamt", "e_relateinvqty", "e_invamt", ".invoiceno", "invamt",
                "headinvoiceno") + "|" + get(b2, "e_relateinvamt", "e_unrelateinvamt", "e_relateinvqty", "e_invamt"));
    }

    @Test
    public void issueResultsWrittenBackToFinancialReceivablesAndTailDifferenceRepaired() {
        String tail = "recamount:113,reclocalamt:113,amount:100,localamt:100,tax:13,taxlocamt:13,unsettleamount:113,entry:[{e_amount:100,"
                + "e_localamt:100,e_tax:13,e_taxlocalamt:13,e_recamount:113,e_reclocalamt:113,e_invoicedamt:63,e_invoicedlocalamt:63}],"
                + "planentity:[{planpricetax:113,planpricetaxloc:113}]}";
        DynamicObject f1 = save("ar_finarbill", AR + tail), f3 = save("ar_finarbill", AR.replace("100", "300") + tail);
        DynamicObject f2 = save("ar_finarbill", AR + "entry:[{e_recamount:100,e_reclocalamt:100,e_invoicedamt:30,e_invoicedlocalamt:30}]}");
        for (DynamicObject f : new DynamicObject[]{f1, f3}) {
            DynamicObject sim = save("sim_original_bill", "{exrate:1,sim_original_bill_item:[{issuedamount:100.01,issuedtax:13,"
                    + "issuedtotaltaxamount:113.01,amount:100.01}]}");
            Links.add("ar_finarbill", ids(f)[0], ids(f)[1], "sim_original_bill", sim.getLong("id"),
                    sim.getDynamicObjectCollection("sim_original_bill_item").get(0).getLong("id"));
        }
        assertEquals("{\"errorMsg\":\"9,entryid No match\",\"replayStatus\":\"fail\"}",
                call("updateFinArBill", "updateFinArBill", callback(ids(f1), new long[]{ids(f2)[0], 9})));
        assertEquals(OK, call("updateFinArBill", "updateFinArBill", callback(ids(f1), ids(f2), ids(f3))));
        assertEquals("80 20 50 N1 80 50 N1", get(f2, "e_invoicedamt", "e_uninvoicedamt", "e_issueinvrecamt", "e_invoiceno", "invoicedamt",
                "issueinvrecamt", "invoiceno"));
        assertEquals("100.01 113.01 100.01 113.01 113.01 113.01", get(f1, "e_amount", "e_recamount", "amount", "recamount", "unsettleamount")
                + " " + Store.get("ar_finarbill", f1.getPkValue()).getDynamicObjectCollection("planentity").get(0).getBigDecimal("planpricetax"));
        DynamicObject adj = Store.all("ar_finarbill").get(3);
        assertEquals("100 113 0.01 0.01 0.01 coordinateadjust adjustinv C " + f3.getPkValue(), get(f3, "e_amount", "recamount") + " "
                + get(adj, "e_amount", "e_recamount", "unsettleamount", "billsrctype", "adjusttype", "billstatus", "sourcebillid"));
    }

    @Test
    public void redFlushOrVoidRefusedWhileAnAdjustmentBillIsOpen() {
        DynamicObject f = save("ar_finarbill", "{entry:[{}]}"), g = save("ar_finarbill", "{entry:[{}]}");
        DynamicObject adj = save("ar_finarbill", "{billsrctype:'coordinateadjust',billtype:{_entity:'bos_billtype',number:'arfin_borrowar_BT_S'},"
                + "adjusttype:'adjustinv',entry:[{e_srcid:" + ids(f)[0] + ",e_srcentryid:" + ids(f)[1] + "}]}");
        List<Map<String, Object>> params = new ArrayList<>();
        for (DynamicObject bill : new DynamicObject[]{f, g}) {
            params.add(new HashMap<>(Map.of("invoicecode", "C", "invoiceno", "N", "finarbillids", List.of(ids(bill)[0]),
                    "finarentryids", List.of(ids(bill)[1]))));
        }
        assertEquals("[false, true] 关联的财务应收单不满足以下条件", canExecute(params, "message").substring(0, 29));
        adj.set("hadwrittenoff", true);
        Store.save(adj);
        assertEquals("[true, true]", canExecute(params, null));
    }

    @SuppressWarnings("unchecked")
    static String canExecute(List<Map<String, Object>> params, String message) {
        List<Map<String, Object>> results = (List<Map<String, Object>>) call("updateFinArBill", "batchValidateCanRedOrInvalid", params);
        return results.stream().map(m -> m.get("canexecute")).collect(Collectors.toList()) + (message == null ? "" : " " + results.get(0).get(message));
    }

    @Test
    public void tellsWhichReceivablesCannotBeAdjustedToTheirInvoices() {
        DynamicObject f1 = save("ar_finarbill", AR + "recamount:113,invoicedamt:63,uninvoicedamt:50,entry:[{}]}");
        DynamicObject f2 = save("ar_finarbill", "{org:{_entity:'bos_org',id:200},entry:[{}]}");
        Map<Long, String> reasons = new FinArBillIssueCallbackService().filterNeedRepairFinAr(new DynamicObject[]{f1, f2}, null, null);
        assertEquals("财务应收单未完全开票，不能调差。|结算组织未启用“是否根据发票调差”的参数，不能调差。", reasons.get(ids(f1)[0]) + "|" + reasons.get(ids(f2)[0]));
    }

    @Test
    public void preInvoicingPushesSalesOrdersToInvoiceApplications() {
        save("ar_payproperty", "{id:503272215320499200,enable:'1',isbasedonamt:true}");
        DynamicObject order = save("sm_salorder", "{org:{_entity:'bos_org',id:100},billentry:[{qty:2,amountandtax:226}]}");
        Map<?, ?> result = (Map<?, ?>) DispatchServiceHelper.invokeBizService("fi", "ar", "AutoGenerateOriginalService", "getOriginalIds",
                List.of(order.getLong("id"), 9L), "sm_salorder");
        assertEquals("{errMsg=销售订单下推暂估应收单失败，失败原因：sm_salorder 9 does not exist., success=false}", result.toString());
        result = (Map<?, ?>) DispatchServiceHelper.invokeBizService("fi", "ar", "AutoGenerateOriginalService", "getOriginalIds",
                List.of(order.getLong("id")), "sm_salorder");
        DynamicObject bus = Store.all("ar_busbill").get(0);
        assertEquals("true C 503272215320499200 226 " + result.get("originalIds"), result.get("success") + " " + get(bus, "billstatus",
                "payproperty_id", "e_recamount") + " " + kd.fi.arapcommon.helper.BOTPHelper.findTarBillIds("ar_busbill", bus.getLong("id"), "sim_original_bill"));
    }
}
