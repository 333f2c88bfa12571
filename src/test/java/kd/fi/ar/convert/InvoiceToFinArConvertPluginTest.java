package kd.fi.ar.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.host.Store;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.fi.ar.Fixtures;

public class InvoiceToFinArConvertPluginTest {

    static ConvertOperationResult push(Object... invoiceIds) {
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber("ar_invoice");
        args.setTargetEntityNumber("ar_finarbill");
        for (Object id : invoiceIds) {
            ListSelectedRow row = new ListSelectedRow();
            row.setPrimaryKeyValue(id);
            args.getSelectedRows().add(row);
        }
        return ConvertServiceHelper.push(args);
    }

    @Test
    public void invoicesPushedToReceivables() {
        Store.reset();
        Fixtures.save("bos_org", "{id:100,name:'O1',fisbankroll:true}");
        Fixtures.save("ar_init", "{org:{_entity:'bos_org',id:100},currentdate:'2024-01-01'}");
        Fixtures.save("appparam", "{appid:'/BBRH+122=39',org:100,ar_025:false}");
        Fixtures.save("bd_customer", "{id:7,paymentcustomerid:{_entity:'bd_customer',id:8},invoicecustomerid:{_entity:'bd_customer',id:9}}");
        for (String quotation : new String[]{"0", "1"}) {
            Fixtures.save("ar_invoice", "{id:" + (20 + Integer.parseInt(quotation)) + ",billno:'INV',org:{_entity:'bos_org',id:100},"
                    + "asstact:{_entity:'bd_customer',id:7},exchangerate:6.5,quotation:'" + quotation + "',duedate:'2024-03-01',"
                    + "basecurrency:{_entity:'bd_currency',id:1,amtprecision:2},entry:[{e_quantity:10,e_unitprice:10,"
                    + "e_taxunitprice:11.3,e_amount:100,e_tax:13,e_recamount:113,e_reclocalamt:734.5}]}");
        }
        List<DynamicObject> bills = push(20L, 21L).getTargets();
        assertEquals(2, bills.size());
        DynamicObject bill = bills.get(0);
        DynamicObject row = bill.getDynamicObjectCollection("entry").get(0);
        DynamicObject plan = bill.getDynamicObjectCollection("planentity").get(0);
        assertEquals("84.50 0 113 113 100 100 113 734.5 100 8 9 113", row.get("e_taxlocalamt") + " " + row.get("e_uninvoicedqty")
                + " " + row.get("e_unlockamt") + " " + bill.get("recamount") + " " + bill.get("amount") + " " + bill.get("unverifyamount")
                + " " + bill.get("unsettleamount") + " " + bill.get("invoicedlocalamt") + " " + bill.getLong("recorg.id") + " "
                + bill.getLong("paymentcustomerid.id") + " " + row.getLong("e_invoicecustomerid.id") + " " + plan.get("planpricetax"));
        assertEquals("2.00 2024-03-01", bills.get(1).getDynamicObjectCollection("entry").get(0).get("e_taxlocalamt") + " "
                + new java.text.SimpleDateFormat("yyyy-MM-dd").format(bills.get(1).getDate("duedate")));
        // an invoice of an org that is not initialised
        Fixtures.save("ar_invoice", "{id:22,org:{_entity:'bos_org',id:200,name:'O2'},entry:[{e_amount:1}]}");
        try {
            push(22L);
            fail();
        } catch (KDBizException e) {
            assertEquals("组织“O2”未进行应收初始化设置，请先完成初始化设置。", e.getMessage());
        }
    }
}
