package kd.fi.ar.business.invoice;

import static kd.fi.ar.Fixtures.save;
import static org.junit.Assert.assertEquals;

import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.Store;

public class InvoiceSourceAppointorTest {

    static String row(Object id) {
        DynamicObject bill = Store.get("ar_finarbill", id);
        DynamicObject row = bill.getDynamicObjectCollection("entry").get(0);
        return bill.getBigDecimal("invoicedamt").intValue() + "/" + row.getBigDecimal("e_uninvoicedamt").intValue()
                + "/" + row.getBigDecimal("e_invoicedqty").intValue() + "/" + row.getBigDecimal("e_uninvoicedqty").intValue();
    }

    static String bill(String no, String date, int amt, int qty) {
        return "{billno:'" + no + "',billstatus:'C',bizdate:'" + date + "',uninvoicedamt:" + amt + ",uninvoicedlocalamt:" + amt
                + ",entry:[{e_uninvoicedamt:" + amt + ",e_uninvoicedlocalamt:" + amt + ",e_quantity:" + qty
                + ",e_uninvoicedqty:" + qty + ",e_acttaxunitprice:100}]}";
    }

    @Test
    public void appointsAndCancels() {
        Store.reset();
        DynamicObject inv = save("ar_invoice", "{billno:'INV',billstatus:'B',recamount:700,reclocalamt:700,exchangerate:1,"
                + "basecurrency:{_entity:'bd_currency',amtprecision:2},entry:[{e_recamount:700}]}");
        long a = save("ar_finarbill", bill("A", "2024-01-02", 500, 5)).getLong("id");
        long b = save("ar_finarbill", bill("B", "2024-01-03", 400, 4)).getLong("id");
        InvoiceSourceAppointor appointor = new InvoiceSourceAppointor();
        try {
            appointor.appoint(inv.getLong("id"), new Long[]{b, a});
            throw new AssertionError();
        } catch (KDBizException e) {
            assertEquals("只有已审核的发票才能指定源单。", e.getMessage());
        }
        inv.set("billstatus", "C");
        Store.save(inv);
        appointor.appoint(inv.getLong("id"), new Long[]{b, a});
        assertEquals("500/0/5/0 200/200/2/2 700 A:500,B:200", row(a) + " " + row(b) + " "
                + Store.get("ar_invoice", inv.getPkValue()).getBigDecimal("associatedamt").intValue() + " " + records());
        appointor.antiAppoint(inv.getLong("id"));
        assertEquals("0/500/0/5 0/400/0/4 0 ", row(a) + " " + row(b) + " "
                + Store.get("ar_invoice", inv.getPkValue()).getBigDecimal("associatedamt").intValue() + " " + records());
    }

    static String records() {
        return Store.all("ar_appoint_record").stream().map(r -> Store.get("ar_finarbill", r.get("arfinbillid")).getString("billno")
                + ":" + r.getBigDecimal("associatedamt").intValue()).sorted().collect(Collectors.joining(","));
    }
}
