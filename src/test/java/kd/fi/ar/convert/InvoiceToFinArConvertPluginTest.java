/*
 * Checks pushing invoices to receivable bills: amounts, customers and local tax. It also checks an
 * invoice without org and the refusal for an org that is not initialised.
 */
package kd.fi.ar.convert;

import static kd.fi.ar.Fixtures.save;
import static kd.fi.ar.Fixtures.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.host.Store;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

public class InvoiceToFinArConvertPluginTest {

    /**
     * Adds one selected row per invoice id; the tests read the targets in that order.
     */
    static List<DynamicObject> push(Object... invoiceIds) {
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber("ar_invoice");
        args.setTargetEntityNumber("ar_finarbill");
        for (Object id : invoiceIds) {
            ListSelectedRow row = new ListSelectedRow();
            row.setPrimaryKeyValue(id);
            args.getSelectedRows().add(row);
        }
        return ConvertServiceHelper.push(args).getTargets();
    }

    @Test
    public void invoicesPushedToReceivables() {
        Store.reset();
        save("bos_org", "{id:100,fisbankroll:true}");
        save("ar_init", "{org:{_entity:'bos_org',id:100}}");
        save("appparam", "{appid:'/BBRH+122=39',org:100,ar_025:false}");
        save("bd_customer", "{id:7,paymentcustomerid:{_entity:'bd_customer',id:8},invoicecustomerid:{_entity:'bd_customer',id:9}}");
        // Invoices 20 and 21 differ only in quotation, 0 and 1, at exchange rate 6.5.
        for (int q = 0; q <= 1; q++) {
            save("ar_invoice", "{id:2" + q + ",org:{_entity:'bos_org',id:100},asstact:{_entity:'bd_customer',id:7},exchangerate:6.5,"
                    + "quotation:'" + q + "',basecurrency:{_entity:'bd_currency',amtprecision:2},entry:[{e_quantity:10,e_unitprice:10,"
                    + "e_taxunitprice:11.3,e_amount:100,e_tax:13,e_recamount:113,e_reclocalamt:734.5}]}");
        }
        List<DynamicObject> bills = push(20L, 21L);
        DynamicObject bill = bills.get(0);
        // The unverified amount takes the 100 net of tax, and the unsettled amount takes the 113
        // with tax. Payment customer 8, and below, invoice customer 9, come from customer 7.
        assertEquals("113 100 100 113 734.5 100 8", values(bill, "recamount amount unverifyamount unsettleamount invoicedlocalamt recorg.id paymentcustomerid.id"));
        // Quotation 0 multiplies: tax 13 × 6.5 = 84.50.
        assertEquals("84.50 0 113 9 113", values(bill.getDynamicObjectCollection("entry").get(0), "e_taxlocalamt e_uninvoicedqty e_unlockamt "
                + "e_invoicecustomerid.id") + " " + bill.getDynamicObjectCollection("planentity").get(0).get("planpricetax"));
        // Quotation 1 divides: 13 / 6.5 = 2.00.
        assertEquals("2.00", values(bills.get(1).getDynamicObjectCollection("entry").get(0), "e_taxlocalamt"));
        // an invoice without org is left as it is, the others still get their totals
        save("ar_invoice", "{id:19,entry:[{e_recamount:5}]}");
        // The push still returns two targets, and the one at index 1, from invoice 20, keeps 113.
        assertEquals("113", values(push(19L, 20L).get(1), "recamount"));
        // an invoice of an org that is not initialised
        save("ar_invoice", "{id:22,org:{_entity:'bos_org',id:200,name:'O2'},entry:[{e_amount:1}]}");
        try {
            push(22L);
            fail();
        } catch (KDBizException e) {
            assertEquals("组织“O2”未进行应收初始化设置，请先完成初始化设置。", e.getMessage());
        }
    }
}
