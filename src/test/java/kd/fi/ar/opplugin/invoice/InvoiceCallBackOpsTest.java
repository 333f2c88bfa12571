package kd.fi.ar.opplugin.invoice;

import static kd.fi.ar.opplugin.invoice.InvoiceOpsTest.T1;
import static kd.fi.ar.opplugin.invoice.InvoiceOpsTest.bill;
import static kd.fi.ar.opplugin.invoice.InvoiceOpsTest.errors;
import static kd.fi.ar.opplugin.invoice.InvoiceOpsTest.get;
import static kd.fi.ar.opplugin.invoice.InvoiceOpsTest.run;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.InvoiceCloud;
import kd.bos.host.Links;
import kd.bos.host.Store;
import kd.fi.ar.business.invoice.InvoiceCloudCallBackService;
import kd.fi.ar.business.invoice.WriteoffInvoiceAction;
import kd.fi.ar.business.invoice.WriteoffParam;

public class InvoiceCallBackOpsTest {

    @Before
    public void start() {
        Store.reset();
        InvoiceCloud.start();
    }

    /** Saves a bus bill whose one entry holds the numbers and codes, linked to the invoices' entries. */
    static DynamicObject busBill(String nos, String codes, Object... invoiceIds) {
        DynamicObject bus = new DynamicObject(new kd.bos.entity.MainEntityType("ar_busbill"));
        DynamicObject row = bus.getDynamicObjectCollection("entry").addNew();
        row.set("invoiceno", nos);
        row.set("invoicecode", codes);
        Store.save(bus);
        for (Object id : invoiceIds) {
            Links.add("ar_busbill", bus.getLong("id"), bus.getDynamicObjectCollection("entry").get(0).getLong("id"), "ar_invoice",
                    (Long) id, Store.get("ar_invoice", id).getDynamicObjectCollection("entry").get(0).getLong("id"));
        }
        return bus;
    }

    static String busNumbers(DynamicObject bus) {
        DynamicObject row = Store.get("ar_busbill", bus.getPkValue()).getDynamicObjectCollection("entry").get(0);
        return row.getString("invoiceno") + "|" + row.getString("invoicecode");
    }

    static void set(Object id, String field, Object value) {
        DynamicObject invoice = Store.get("ar_invoice", id);
        invoice.set(field, value);
        Store.save(invoice);
    }

    @Test
    public void syncWritesBackIssuedInvoices() {
        Object i1 = bill("S11", T1, 113, "GE"), i2 = bill("S12", T1, 113, "GE"), i3 = bill("S13", T1, 113, "GE");
        DynamicObject bus = busBill("", "", i1, i2);
        run("issue", i1, i2);
        String no = get(i1, "invoiceno"), code = get(i1, "invoicecode");
        // the replies got lost; I2's bill has grown since, so the cloud issued less than it
        set(i1, "invoicestatus", "0");
        set(i1, "invoiceno", "");
        set(i2, "recamount", 200);
        set(i2, "invoicestatus", "0");
        assertEquals("false:2:No invoice of bill S13 was found.(0579)", errors(run("syncinvoice", i1, i2, i3)));
        assertEquals("1:" + no + ":9:0", get(i1, "invoicestatus", "invoiceno") + ":" + get(i2, "invoicestatus") + ":" + get(i3, "invoicestatus"));
        assertEquals(no + "|" + code, busNumbers(bus));
    }

    @Test
    public void abandonVoidsAndStripsNumbersThenUnvoidPutsThemBack() {
        Object v1 = bill("S21", T1, 113, "GE");
        run("issue", v1);
        String no = get(v1, "invoiceno"), code = get(v1, "invoicecode");
        DynamicObject bus = busBill("N1," + no + ",N3", "C1," + code + ",C3", v1);
        assertEquals("true:1:", errors(run("abandon", v1)));
        assertEquals("3|N1,N3|C1,C3", get(v1, "invoicestatus") + "|" + busNumbers(bus));
        assertEquals("false:0:", errors(run("abandon", v1)).replaceAll("Invoice.*", ""));
        assertEquals("3", get(v1, "invoicestatus"));
        set(v1, "billstatus", "C");
        new InvoiceCloudCallBackService().unInvalidCallBack(Store.get("ar_invoice", v1));
        assertEquals("3", get(v1, "invoicestatus"));
        set(v1, "isoffline", true);
        new InvoiceCloudCallBackService().unInvalidCallBack(Store.get("ar_invoice", v1));
        assertEquals("1|N1,N3," + no + "|C1,C3," + code, get(v1, "invoicestatus") + "|" + busNumbers(bus));
    }

    @Test
    public void syncMarksRedFlushedInvoicesWrittenOff() {
        Object b1 = bill("S31", T1, 113, "GE"), b2 = bill("S32", T1, 113, "GE");
        run("issue", b1, b2);
        for (Object blue : new Object[]{b1, b2}) {
            Object red = bill("R" + blue, T1, -113, "GE");
            set(red, "redinvoice", true);
            set(red, "sourcebillid", blue);
            WriteoffParam param = new WriteoffParam();
            param.setBillNo("R" + blue);
            param.addInvoiceData(get(blue, "invoicecode"), get(blue, "invoiceno"));
            new WriteoffInvoiceAction(T1, param).execute();
        }
        DynamicObject b2Bill = Store.get("ar_invoice", b2);
        b2Bill.getDynamicObjectCollection("entry").get(0).set("e_unverifiedwriteoffamt", 50);
        Store.save(b2Bill);
        run("syncinvoice", b1, b2);
        assertEquals("8:7", get(b1, "invoicestatus") + ":" + get(b2, "invoicestatus"));
    }
}
