package kd.fi.ar.mservice;

import static kd.fi.ar.Fixtures.save;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.servicehelper.DispatchServiceHelper;

public class InvoiceWriteBackTest {

    @Before
    public void reset() {
        Store.reset();
    }

    /** A callback of invoice C1/N1 in the status, 50 (44.25 + 5.75) issued on each entry, closed or not. */
    static String callback(String status, boolean closed, long[]... billAndEntries) {
        StringBuilder ars = new StringBuilder();
        for (long[] ids : billAndEntries) {
            ars.append(ars.length() == 0 ? "" : ",").append("{arBillPk:").append(ids[0]).append(",arItems:[");
            for (int i = 1; i < ids.length; i++) {
                ars.append(i == 1 ? "" : ",").append("{entryPk:").append(ids[i]).append(",closed:").append(closed)
                        .append(",influenceAmountIncludeTax:50,influenceFromTaxAmount:50,influenceAmount:44.25,influencetax:5.75,"
                                + "influenceFromAmount:44.25,influenceFromTax:5.75,influenceNum:0}");
            }
            ars.append("]}");
        }
        return "{invoiceStatus:'" + status + "',invoiceCode:'C1',invoiceNo:'N1',ars:[" + ars + "]}";
    }

    static long[] ids(DynamicObject bill) {
        return new long[]{bill.getLong("id"), bill.getDynamicObjectCollection("entry").get(0).getLong("id")};
    }

    static Object call(String service, String json) {
        return DispatchServiceHelper.invokeBizService("fi", "ar", service, service, json);
    }

    static String entry(String entity, DynamicObject bill, String... fields) {
        DynamicObject stored = Store.get(entity, bill.getPkValue());
        StringBuilder text = new StringBuilder();
        for (String field : fields) {
            Object value = field.startsWith("e_") || field.startsWith("invoice")
                    ? stored.getDynamicObjectCollection("entry").get(0).get(field) : stored.get(field);
            text.append(value instanceof java.math.BigDecimal ? ((java.math.BigDecimal) value).stripTrailingZeros().toPlainString() : value).append(' ');
        }
        return text.toString().trim();
    }

    @Test
    public void issueResultsWrittenBackToEstimatedReceivables() {
        String pay = "payproperty:{_entity:'ar_payproperty',isbasedonamt:true},";
        DynamicObject b1 = save("ar_busbill", "{" + pay + "entry:[{e_recamount:100,e_reclocalamt:100,e_relateinvamt:30,e_relateinvlocamt:30,e_quantity:2}]}");
        DynamicObject b2 = save("ar_busbill", "{" + pay + "entry:[{e_recamount:50,e_reclocalamt:50,e_quantity:1}]}");
        String wrong = callback("0", true, ids(b1), new long[]{b2.getLong("id"), 999});
        assertEquals("{\"errorMsg\":\"999,entryid No match\",\"replayStatus\":\"fail\"}", call("updateBusArBill", wrong));
        assertEquals("30", entry("ar_busbill", b1, "e_relateinvamt"));
        assertEquals("{\"errorMsg\":\"\",\"replayStatus\":\"Success\"}", call("updateBusArBill", callback("0", true, ids(b1), ids(b2))));
        assertEquals("80 20 0 50 N1 50 N1", entry("ar_busbill", b1, "e_relateinvamt", "e_unrelateinvamt", "e_relateinvqty",
                "e_invamt", "invoiceno", "invamt", "headinvoiceno"));
        assertEquals("50 0 1 50", entry("ar_busbill", b2, "e_relateinvamt", "e_unrelateinvamt", "e_relateinvqty", "e_invamt"));
    }
}
