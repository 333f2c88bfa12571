/*
 * Checks that a customer counterparty spreads its related customers onto a receivable.
 * setCustomersToViewCash writes the payment customer into the model and returns the invoice and
 * deliver customer ids as strings. setCustomersToBill stamps those two onto every entry row. With
 * a supplier counterparty, nothing is returned.
 */
package kd.fi.ar.helper;

import static kd.fi.ar.Fixtures.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.PlainModel;
import kd.bos.host.Store;

public class FinArBillHelperCustomersTest {

    @Test
    public void customerFieldsFollowTheCounterparty() {
        Store.reset();
        // Customer 1001 points to payment customer 1002, invoice customer 1003 and deliver
        // customer 1004.
        save("bd_customer", "{id:1001,bizfunction:'1,2',paymentcustomerid:{id:1002},invoicecustomerid:{id:1003},delivercustomerid:{id:1004}}");
        DynamicObject bill = save("ar_finarbill", "{asstacttype:'bd_customer',asstact:{id:1001}}");
        PlainModel model = new PlainModel(bill);
        assertEquals(Map.of("invoiceCustomerId", "1003", "deliverCustomerId", "1004"),
                FinArBillHelper.setCustomersToViewCash(model, true));
        // The payment customer goes into the model as a long and is not part of the returned map.
        assertEquals(1002L, model.getValue("paymentcustomerid"));

        // Two blank rows, so the loop checks that every row is stamped and not just the first.
        bill.getDynamicObjectCollection("entry").addNew();
        bill.getDynamicObjectCollection("entry").addNew();
        FinArBillHelper.setCustomersToBill(bill);
        for (DynamicObject entry : bill.getDynamicObjectCollection("entry")) {
            assertEquals("1003 1004", entry.getLong("e_invoicecustomerid.id") + " " + entry.getLong("e_delivercustomerid.id"));
        }
        // Once the counterparty type is supplier, the customer lookup is skipped and the map comes
        // back empty.
        bill.set("asstacttype", "bd_supplier");
        assertTrue(FinArBillHelper.setCustomersToViewCash(model, true).isEmpty());
    }
}
