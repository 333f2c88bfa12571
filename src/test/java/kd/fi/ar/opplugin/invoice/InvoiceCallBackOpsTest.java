/*
 * Checks what invoice-cloud outcomes write back to local invoices and to the bus bills linked to
 * them, through syncing, voiding and un-voiding. bus links one bus-bill entry to each invoice's
 * first entry. numbers re-reads that entry from the store and returns its number and code lists
 * space-separated.
 */
package kd.fi.ar.opplugin.invoice;

import static kd.fi.ar.opplugin.invoice.InvoiceOpsTest.T1;
import static kd.fi.ar.opplugin.invoice.InvoiceOpsTest.bill;
import static kd.fi.ar.opplugin.invoice.InvoiceOpsTest.cloud;
import static kd.fi.ar.opplugin.invoice.InvoiceOpsTest.errors;
import static kd.fi.ar.opplugin.invoice.InvoiceOpsTest.get;
import static kd.fi.ar.opplugin.invoice.InvoiceOpsTest.run;
import static kd.fi.ar.opplugin.invoice.InvoiceOpsTest.set;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.InvoiceCloud;
import kd.bos.host.Links;
import kd.bos.host.Store;
import kd.fi.ar.Fixtures;
import kd.fi.ar.business.invoice.InvoiceCloudCallBackService;
import kd.fi.ar.business.invoice.WriteoffInvoiceAction;
import kd.fi.ar.business.invoice.WriteoffParam;

public class InvoiceCallBackOpsTest {

    @Before
    public void start() {
        Store.reset();
        InvoiceCloud.start();
    }

    /** A bus bill's entry with the numbers and codes, linked to the invoices' entries. */
    static DynamicObject bus(String nos, String codes, Object... invoiceIds) {
        DynamicObject bus = Fixtures.save("ar_busbill", "{entry:[{invoiceno:'" + nos + "',invoicecode:'" + codes + "'}]}");
        for (Object id : invoiceIds) {
            Links.add("ar_busbill", bus.getLong("id"), row(bus).getLong("id"), "ar_invoice", (Long) id, row(Store.get("ar_invoice", id)).getLong("id"));
        }
        return bus;
    }

    static DynamicObject row(DynamicObject bill) {
        return bill.getDynamicObjectCollection("entry").get(0);
    }

    static String numbers(DynamicObject bus) {
        return Fixtures.values(row(Store.get("ar_busbill", bus.getPkValue())), "invoiceno invoicecode");
    }

    @Test
    public void syncWritesBackIssuedAndRedFlushedInvoices() {
        Object i1 = bill("S11", T1, 113, "GE"), i2 = bill("S12", T1, 113, "GE"), i3 = bill("S13", T1, 113, "GE"), blue = bill("S14", T1, 113, "GE");
        DynamicObject bus = bus("", "", i1, i2);
        run("issue", i1, i2, blue);
        // Keeps i1's real number and code, then blanks them locally along with the statuses so
        // only the sync can restore them.
        String no = get(i1, "invoiceno") + " " + get(i1, "invoicecode");
        set(i1, "invoicestatus", "0");
        set(i1, "invoiceno", "");
        set(i2, "invoicestatus", "0");
        set(i2, "recamount", 200);
        // The red bill points at blue through sourcebillid and is red-flushed at the cloud by
        // WriteoffInvoiceAction, not by the writeoff operation.
        Object red = bill("S15", T1, -113, "GE");
        set(red, "sourcebillid", blue);
        set(red, "redinvoice", true);
        WriteoffParam param = new WriteoffParam();
        param.setBillNo("S15");
        param.addInvoiceData(get(blue, "invoicecode"), get(blue, "invoiceno"));
        new WriteoffInvoiceAction(T1, param).execute();
        // S13 was never issued, so only it is refused.
        assertEquals("false:3:No invoice of bill S13 was found.(0579)", errors(run("syncinvoice", i1, i2, i3, blue)));
        // i1 returns to 1 with its number, i2 becomes 9, the untouched i3 stays 0 and blue becomes
        // 8; the bus entry gets only i1's number and code.
        assertEquals("1:9:0:8 " + no + " " + no, get(i1, "invoicestatus") + ":" + get(i2, "invoicestatus") + ":" + get(i3, "invoicestatus")
                + ":" + get(blue, "invoicestatus") + " " + get(i1, "invoiceno") + " " + get(i1, "invoicecode") + " " + numbers(bus));
    }

    @Test
    public void abandonVoidsAndStripsNumbersThenUnvoidPutsThemBack() {
        Object v = bill("S21", T1, 113, "GE");
        run("issue", v);
        String no = get(v, "invoiceno"), code = get(v, "invoicecode");
        DynamicObject bus = bus("N1," + no + ",N3", "C1," + code + ",C3", v);
        // Abandon sets the invoice to 3 locally and 2 at the cloud, and removes its number and
        // code from the middle of the bus lists. A second abandon is refused by the cloud.
        assertEquals("true:1:", errors(run("abandon", v)));
        assertEquals("3 N1,N3 C1,C3 2 false:0:Invoice " + code + "/" + no + " is not an issued blue invoice (status 2).(0004)",
                get(v, "invoicestatus") + " " + numbers(bus) + " " + cloud("S21", 0).getString("invoiceStatus") + " " + errors(run("abandon", v)));
        set(v, "billstatus", "C");
        // Not yet offline, the invoice keeps status 3 after the un-void callback.
        new InvoiceCloudCallBackService().unInvalidCallBack(Store.get("ar_invoice", v));
        assertEquals("3", get(v, "invoicestatus"));
        set(v, "isoffline", true);
        // Once offline, the callback restores status 1 and appends the number and code at the end
        // of the bus lists, not at their old place.
        new InvoiceCloudCallBackService().unInvalidCallBack(Store.get("ar_invoice", v));
        assertEquals("1 N1,N3," + no + " C1,C3," + code, get(v, "invoicestatus") + " " + numbers(bus));
    }

    @Test
    public void abandonKeepsACodeThatAnotherNumberStillUses() {
        Object v1 = bill("S31", T1, 113, "GE"), v2 = bill("S32", T1, 113, "GE");
        run("issue", v1, v2);
        // One code serves both numbers, so removing v1's number must keep the code for v2.
        DynamicObject bus = bus(get(v1, "invoiceno") + "," + get(v2, "invoiceno"), get(v1, "invoicecode"), v1, v2);
        run("abandon", v1);
        assertEquals(get(v2, "invoiceno") + " " + get(v2, "invoicecode"), numbers(bus));
    }
}
