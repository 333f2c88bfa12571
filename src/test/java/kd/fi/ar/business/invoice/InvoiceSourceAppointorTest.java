/*
 * Checks that InvoiceSourceAppointor spreads an audited invoice over audited receivable bills,
 * records each share and undoes it all. It also checks that the appointor refuses to run while the
 * invoice's appointsrc mutex is held.
 */
package kd.fi.ar.business.invoice;

import static kd.fi.ar.Fixtures.save;
import static kd.fi.ar.Fixtures.values;
import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.Store;
import kd.fi.arapcommon.helper.MutexLockHelper;

public class InvoiceSourceAppointorTest {

    /**
     * For each bill, shows invoicedamt and the first entry's uninvoiced amount, invoiced quantity
     * and uninvoiced quantity. Then shows every appoint record's amount and the invoice's
     * associatedamt.
     */
    static String state(long inv, long... bills) {
        StringBuilder s = new StringBuilder();
        for (long id : bills) {
            DynamicObject bill = Store.get("ar_finarbill", id);
            s.append(values(bill, "invoicedamt")).append(' ').append(values(bill.getDynamicObjectCollection("entry").get(0),
                    "e_uninvoicedamt e_invoicedqty e_uninvoicedqty")).append(' ');
        }
        Store.all("ar_appoint_record").forEach(r -> s.append(values(r, "associatedamt")).append(' '));
        return s.append(values(Store.get("ar_invoice", inv), "associatedamt")).toString();
    }

    /**
     * Each bill is audited with one entry priced at 100 tax included; callers pass qty = amt / 100
     * to match that price.
     */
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
        // Though the bills are passed as b, a, bill a (dated 01-02) is filled first: 500, all 5
        // units. The 200 left takes 2 of b's 4 units, leaving 200 and 2 on b, and records of 500
        // and 200 sum to the invoice's 700.
        assertEquals("500 0 5 0 200 200 2 2 500 200 700", state(i, a, b));
        appointor.antiAppoint(i);
        // Undoing restores both bills in full, deletes the records and zeroes the invoice.
        assertEquals("0 500 0 5 0 400 0 4 0", state(i, a, b));
    }

    @Test
    public void aRefusedInvoiceLockFreesTheSourceBills() {
        Store.reset();
        long i = save("ar_invoice", "{billstatus:'C',recamount:500,reclocalamt:500,exchangerate:1,entry:[{e_recamount:500}]}").getLong("id");
        long a = bill("2024-01-02", 500, 5);
        MutexLockHelper.requireMutex("ar_invoice", Collections.singleton(i), "appointsrc", "");
        try {
            new InvoiceSourceAppointor().appoint(i, new Long[]{a});
            throw new AssertionError();
        } catch (KDBizException e) {
            assertEquals("并发冲突，开票单申请互斥锁失败，稍后再试。", e.getMessage());
        } finally {
            MutexLockHelper.batchRelease("ar_invoice", Collections.singleton(i), "appointsrc");
        }
        // Once the lock held above is released, the same call succeeds with all 500 going to bill
        // a, so the refused call left nothing behind to block it.
        new InvoiceSourceAppointor().appoint(i, new Long[]{a});
        assertEquals("500 0 5 0 500 500", state(i, a));
    }
}
