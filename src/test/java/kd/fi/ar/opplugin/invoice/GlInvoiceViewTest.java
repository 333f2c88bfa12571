/*
 * Checks that the invoice view finds, for each receivable, the invoice-cloud invoices matching its
 * invoice code and number, returning one result per receivable in order.
 */
package kd.fi.ar.opplugin.invoice;

import static kd.fi.ar.Fixtures.save;
import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.invoice.param.InvoiceResult;
import kd.bos.host.InvoiceCloud;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.fi.ar.business.invoice.GlInvoiceViewImpl;

public class GlInvoiceViewTest {

    @Test
    public void invoicesOfEachReceivable() {
        Store.reset();
        InvoiceCloud.start();
        Object issued = InvoiceOpsTest.bill("G1", InvoiceOpsTest.T1, 113, "GE");
        InvoiceOpsTest.run("issue", issued);
        DynamicObject inv = Store.get("ar_invoice", issued);
        String code = inv.getString("invoicecode"), no = inv.getString("invoiceno");
        // Receivable 1 carries the issued invoice's number and code; receivable 2 carries a pair
        // that no invoice has.
        save("ar_finarbill", "{'id':1,'invoiceno':'" + no + "','invoicecode':'" + code + "'}");
        save("ar_finarbill", "{'id':2,'invoiceno':'9','invoicecode':'9'}");
        List<InvoiceResult> results = new GlInvoiceViewImpl().view(Map.of("ar_finarbill", List.of(1L, 2L)));
        // The first result opens a sim_vatinvoice list filtered to the ids the cloud holds for
        // that pair; the second is a failure for bill 2.
        ListShowParameter list = (ListShowParameter) results.get(0).getFormShowParameter();
        assertEquals("sim_vatinvoice (id in " + InvoiceCloud.findIds(List.of(Pair.of(code, no))) + ")",
                list.getBillFormId() + " " + list.getListFilterParameter().getFilter());
        assertEquals("2 false 无法查看发票，当前单据未关联发票。", results.get(1).getBillId() + " " + results.get(1).isSuccess() + " " + results.get(1).getErrorMsg());
    }
}
