/*
 * Checks tax-class matching and the journal rows that JournalService writes. Each test first
 * empties the in-memory store, so rows from one test cannot leak into the next.
 */
package kd.fi.ar.business;

import static kd.fi.ar.Fixtures.save;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.fi.ar.business.invoice.TaxClassMatcher;
import kd.fi.arapcommon.journal.JournalService;

public class BusinessTest {

    @Test
    public void customerRowBeforeGeneralRow() {
        Store.reset();
        String m1 = ",'enable':true,'materiel':{'_entity':'bd_material','id':11}}";
        save("ar_goodslinktaxtype", "{'id':1,'customer':{'_entity':'bd_customer','id':5}" + m1);
        save("ar_goodslinktaxtype", "{'id':2,'taxsupertypenum':{'id':7}" + m1);
        save("ar_goodslinktaxtype", "{'id':3,'materiel':{'_entity':'bd_material','id':12}}");
        DynamicObject[] m = {save("bd_material", "{'id':11}"), save("bd_material", "{'id':12}")};
        TaxClassMatcher customer = new TaxClassMatcher(save("bd_customer", "{'id':5}"), Arrays.asList(null, m[0], m[1]));
        TaxClassMatcher supplier = new TaxClassMatcher(save("bd_supplier", "{'id':5}"), Arrays.asList(m));
        // Customer 5 gets row 1, its own row, while the supplier with the same id 5 gets row 2.
        // match gives 7 (the value row 2 holds) for material 11, and 0 for material 12, whose only
        // row has no enable flag; the lookup by id 5 for material 12 gives null.
        assertEquals("1 2 7 0 null", customer.getTaxClassMappingInfo(m[0]).getPkValue() + " "
                + supplier.getTaxClassMappingInfo(m[0]).getPkValue() + " " + customer.match(m[0]) + " "
                + customer.match(m[1]) + " " + customer.getTaxClassMappingInfo(5L, m[1]));
    }

    /**
     * For every journal row in store order, joins six fields with no separator and adds a trailing
     * space; a null bizdate formats as null, and that word is removed.
     */
    static String journals(DynamicObject... bills) {
        new JournalService().pushAndSaveJournals(bills);
        StringBuilder out = new StringBuilder();
        Store.all("ar_journal").forEach(j -> out.append(j.getString("receivableamt") + j.getString("receivedamt")
                + j.getString("bizdescription") + j.getString("asstact.id") + j.getString("biztype")
                + String.format("%tF ", j.getDate("bizdate")).replace("null", "")));
        return out.toString();
    }

    @Test
    public void finBillRowsByOrgMode() {
        Store.reset();
        for (int org = 1; org <= 2; org++) {
            save("appparam", "{'appid':'/BBRH+122=39','org':" + org + ",'ar_003':'" + org + "'}");
            save("ar_finarbill", "{'id':" + org + ",'org':{'id':" + org + "},'billtype':{'number':'T'},'entry':[{'e_recamount':6},"
                    + "{'e_recamount':4}],'planentity':[{'planpricetax':7},{'planpricetax':3}]}");
        }
        DynamicObject first = Store.get("ar_finarbill", 1L);
        // Bill 1 now has no org, while bill 2 keeps org 2 with ar_003 set to 2. Together they
        // yield four journals: 6 and 4 from entries, 7 and 3 from plan rows.
        first.getValues().remove("org");
        assertEquals("6finT 4finT 7finT 3finT ", journals(first, Store.get("ar_finarbill", 2L)));
    }

    @Test
    public void onlyPreReceivedRows() {
        Store.reset();
        save("ar_init", "{'org':{'id':1},'currentdate':'2024-03-01'}");
        save("bd_customer", "{'id':5}");
        // The string stops inside bookdate, so appending 3-05 or 2-20 books the bill on 2024-03-05
        // or 2024-02-20.
        String bill = "{'payertype':'bd_customer','payer':5,'receivingtype':{'ispartreceivable':true},'entry':[{'e_receivingtype':"
                + "{'ispartreceivable':true,'biztype':'101'},'e_receivableamt':8,'e_settleorg':{'id':1}},{'e_receivableamt':9}],'bookdate':'2024-0";
        // Only the part-receivable entry of 8 gives a row, and the third bill gives none. The bill
        // booked 2024-02-20, before the init date 2024-03-01, is dated 2024-03-01.
        assertEquals("8received52024-03-05 8received52024-03-01 ", journals(save("cas_recbill", bill + "3-05'}"),
                save("cas_recbill", bill + "2-20'}"), save("cas_recbill", "{'entry':[{'e_receivableamt':9}]}")));
    }
}
