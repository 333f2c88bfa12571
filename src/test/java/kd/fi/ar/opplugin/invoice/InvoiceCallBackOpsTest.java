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

    /** A bus bill whose entry holds the numbers and codes, its entry linked to the invoices' first entries. */
    static DynamicObject busBill(String nos, String codes, Object... invoiceIds) {
        DynamicObject bus = kd.fi.ar.Fixtures.save("ar_busbill", "{entry:[{invoiceno:'" + nos + "',invoicecode:'" + codes + "'}]}");
        for (Object id : invoiceIds) {
            Links.add("ar_busbill", bus.getLong("id"), row(bus).getLong("id"), "ar_invoice", (Long) id, row(Store.get("ar_invoice", id)).getLong("id"));
        }
        return bus;
    }

    static DynamicObject row(DynamicObject bill) {
        return bill.getDynamicObjectCollection("entry").get(0);
    }

    static String numbers(DynamicObject bus) {
        DynamicObject row = row(Store.get("ar_busbill", bus.getPkValue()));
        return row.getString("invoiceno") + "|" + row.getString("invoicecode");
    }

    static void set(Object id, String field, Object value) {
        DynamicObject invoice = Store.get("ar_invoice", id);
        invoice.set(field, value);
        Store.save(invoice);
    }

    @Test
    public void syncWritesBackIssuedAndRedFlushedInvoices() {
        Object i1 = bill("S11", T1, 113, "GE"), i2 = bill("S12", T1, 113, "GE"), i3 = bill("S13", T1, 113, "GE");
        Object blue = bill("S14", T1, 113, "GE"), red = bill("S15", T1, -113, "GE");
        DynamicObject bus = busBill("", "", i1, i2);
        run("issue", i1, i2, blue);
        String no = get(i1, "invoiceno") + "|" + get(i1, "invoicecode");
        // the replies got lost, and I2 has grown since, so the cloud issued less than it
        set(i1, "invoicestatus", "0");
        set(i1, "invoiceno", "");
        set(i2, "recamount", 200);
        set(i2, "invoicestatus", "0");
        set(red, "redinvoice", true);
        set(red, "sourcebillid", blue);
        WriteoffParam param = new WriteoffParam();
        param.setBillNo("S15");
        param.addInvoiceData(get(blue, "invoicecode"), get(blue, "invoiceno"));
        new WriteoffInvoiceAction(T1, param).execute();
        assertEquals("false:3:No invoice of bill S13 was found.(0579)", errors(run("syncinvoice", i1, i2, i3, blue)));
        assertEquals("1:9:0:8 " + no, get(i1, "invoicestatus") + ":" + get(i2, "invoicestatus") + ":" + get(i3, "invoicestatus") + ":"
                + get(blue, "invoicestatus") + " " + get(i1, "invoiceno") + "|" + get(i1, "invoicecode"));
        assertEquals(no, numbers(bus));
    }

    @Test
    public void abandonVoidsAndStripsNumbersThenUnvoidPutsThemBack() {
        Object v1 = bill("S21", T1, 113, "GE");
        run("issue", v1);
        String no = get(v1, "invoiceno"), code = get(v1, "invoicecode");
        DynamicObject bus = busBill("N1," + no + ",N3", "C1," + code + ",C3", v1);
        assertEquals("true:1:", errors(run("abandon", v1)));
        assertEquals("3|N1,N3|C1,C3", get(v1, "invoicestatus") + "|" + numbers(bus));
        assertEquals("false:0:Invoice", errors(run("abandon", v1)).substring(0, 15));
        set(v1, "billstatus", "C");
        new InvoiceCloudCallBackService().unInvalidCallBack(Store.get("ar_invoice", v1));
        assertEquals("3", get(v1, "invoicestatus"));
        set(v1, "isoffline", true);
        new InvoiceCloudCallBackService().unInvalidCallBack(Store.get("ar_invoice", v1));
        assertEquals("1|N1,N3," + no + "|C1,C3," + code, get(v1, "invoicestatus") + "|" + numbers(bus));
    }
}
