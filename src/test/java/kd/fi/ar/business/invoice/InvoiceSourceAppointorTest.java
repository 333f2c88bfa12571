package kd.fi.ar.business.invoice;

import static kd.fi.ar.Fixtures.save;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.Store;

public class InvoiceSourceAppointorTest {

    /** Invoiced amount, then the row's uninvoiced amount and invoiced and uninvoiced quantities; the invoice's associated amount and the records. */
    static String state(long inv, long... bills) {
        StringBuilder s = new StringBuilder();
        for (long id : bills) {
            DynamicObject bill = Store.get("ar_finarbill", id), row = bill.getDynamicObjectCollection("entry").get(0);
            s.append(bill.getBigDecimal("invoicedamt").intValue()).append('/').append(row.getBigDecimal("e_uninvoicedamt").intValue()).append('/')
                    .append(row.getBigDecimal("e_invoicedqty").intValue()).append('/').append(row.getBigDecimal("e_uninvoicedqty").intValue()).append(' ');
        }
        Store.all("ar_appoint_record").forEach(r -> s.append(r.getBigDecimal("associatedamt").intValue()).append(' '));
        return s.append(Store.get("ar_invoice", inv).getBigDecimal("associatedamt").intValue()).toString();
    }

    static long bill(String date, int amt, int qty) {
        return save("ar_finarbill", "{billstatus:'C',bizdate:'" + date + "',uninvoicedamt:" + amt + ",entry:[{e_uninvoicedamt:" + amt
                + ",e_quantity:" + qty + ",e_uninvoicedqty:" + qty + ",e_acttaxunitprice:100}]}").getLong("id");
    }

    @Test
    public void appointsReceivablesByDateAndCancels() {
        Store.reset();
        DynamicObject inv = save("ar_invoice", "{billstatus:'B',recamount:700,reclocalamt:700,exchangerate:1,entry:[{e_recamount:700}]}");
        long i = inv.getLong("id"), a = bill("2024-01-02", 500, 5), b = bill("2024-01-03", 400, 4);
        InvoiceSourceAppointor appointor = new InvoiceSourceAppointor();
        try {
            appointor.appoint(i, new Long[]{b, a});
            throw new AssertionError();
        } catch (KDBizException e) {
            assertEquals("只有已审核的发票才能指定源单。", e.getMessage());
        }
        inv.set("billstatus", "C");
        Store.save(inv);
        appointor.appoint(i, new Long[]{b, a});
        assertEquals("500/0/5/0 200/200/2/2 500 200 700", state(i, a, b));
        appointor.antiAppoint(i);
        assertEquals("0/500/0/5 0/400/0/4 0", state(i, a, b));
    }
}
