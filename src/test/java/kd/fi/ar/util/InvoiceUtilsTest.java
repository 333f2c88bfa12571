/*
 * Checks InvoiceUtils against the in-memory host. Invoice-number rows are written with
 * handleInvoiceNo and read back through queryInvoiceData or a raw query on t_ar_invoicenobill, and
 * limitInvoice is tried on a long comma list. The two tests that write rows call Store.reset()
 * first. The row helper builds the positional array that the list overload of handleInvoiceNo
 * takes, and obj builds a bare DynamicObject holding only an id.
 */
package kd.fi.ar.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.host.Store;
import kd.fi.arapcommon.consts.DBRouteConst;

public class InvoiceUtilsTest {

    private static Object[] row(long fid, String no, long invoiceId) {
        // Only fid, number and invoiceId vary. Every other value is fixed, so every row made here
        // carries bill 1001, the id later passed to queryInvoiceData.
        return new Object[]{fid, no, "C", invoiceId, 2001L, 1001L, "ar_finarbill", new Date()};
    }

    private static DynamicObject obj(String type, long id) {
        DynamicObject obj = new DynamicObject(new DynamicObjectType(type));
        obj.set("id", id);
        return obj;
    }

    @Test
    public void entryNumbersAreReplaced() {
        Store.reset();
        InvoiceUtils.handleInvoiceNo(Set.of(), List.of(row(1, "A1", 0), row(2, "A2", 0)));
        // The map lists A1 and A2 for removal, separated by a comma and a space, and A3 with code
        // C3 to add, for bill 1001 and entry 2001.
        InvoiceUtils.handleInvoiceNo(obj("ar_finarbill", 1001L), Map.of("removeNo", "A1, A2", "addInvoiceNo", "A3", "addInvoiceCode", "C3"), obj("entry", 2001L));

        // The test expects one stored row with the new code, the bill type and invoice id 0. It
        // expects queryInvoiceData on bill 1001 to give only A3, so both A1 and A2 must have been
        // removed.
        Row stored = DB.queryDataSet("t", DBRouteConst.AR, "select * from t_ar_invoicenobill").iterator().next();
        assertEquals("C3 ar_finarbill 0", stored.getString("finvoicecode") + " " + stored.getString("fbilltype") + " " + stored.getLong("finvoiceid"));
        assertEquals(Set.of("A3"), InvoiceUtils.queryInvoiceData(1001L, null));
        // A null bill id is expected to give null, not an empty set.
        assertNull(InvoiceUtils.queryInvoiceData(null, null));
    }

    @Test
    public void invoiceRowsAreReplacedInOneTransaction() {
        Store.reset();
        InvoiceUtils.handleInvoiceNo(Set.of(), Collections.singletonList(row(1, "B1", 9001)));
        try {
            // Two rows with the same fid 2 are expected to fail with IllegalStateException. The
            // catch then checks that B1, which the call was to replace for invoice 9001, is still
            // there, so the removal and the inserts stand or fall together.
            InvoiceUtils.handleInvoiceNo(Set.of(9001L), List.of(row(2, "B2", 9001), row(2, "B3", 9001)));
            fail();
        } catch (IllegalStateException e) {
            assertEquals(Set.of("B1"), InvoiceUtils.queryInvoiceData(1001L, null));
        }
        // A valid replacement for the same invoice then leaves only B2.
        InvoiceUtils.handleInvoiceNo(Set.of(9001L), Collections.singletonList(row(3, "B2", 9001)));
        assertEquals(Set.of("B2"), InvoiceUtils.queryInvoiceData(1001L, null));
    }

    @Test
    public void limitInvoiceKeepsTextUnder2000() {
        // 300 copies of a 7-digit number joined by commas give 300 × 8 − 1 = 2399 characters, over
        // the 2000 limit.
        String list = String.join(",", Collections.nCopies(300, "1234567"));
        String limited = InvoiceUtils.limitInvoice(list);
        // The result must fit in 2000 characters and end in a whole number followed by "...".
        assertTrue(limited.length() <= 2000 && limited.endsWith("7,1234567..."));
        // Text that starts with an already limited result, followed by more numbers, is expected
        // to come back as that same result.
        assertEquals(limited, InvoiceUtils.limitInvoice(limited + ",99" + list));
    }
}
