package kd.fi.ar.business;

import static kd.fi.ar.Fixtures.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.fi.ar.business.invoice.TaxClassMatcher;

public class TaxClassMatcherTest {

    static final String M1 = "'materiel':{'_entity':'bd_material','id':11},'enable':true";

    @Test
    public void customerRowBeforeGeneralRow() {
        Store.reset();
        DynamicObject m1 = save("bd_material", "{'id':11}");
        DynamicObject m2 = save("bd_material", "{'id':12}");
        save("ar_goodslinktaxtype", "{'id':1,'customer':{'_entity':'bd_customer','id':5}," + M1 + "}");
        save("ar_goodslinktaxtype", "{'id':2,'taxsupertypenum':{'_entity':'taxclass','id':7}," + M1 + "}");
        save("ar_goodslinktaxtype", "{'id':3,'materiel':{'_entity':'bd_material','id':12}}");
        TaxClassMatcher forCustomer = new TaxClassMatcher(save("bd_customer", "{'id':5}"), Arrays.asList(null, m1, m2));
        TaxClassMatcher forSupplier = new TaxClassMatcher(save("bd_supplier", "{'id':5}"), Arrays.asList(m1, m2));
        assertEquals(1L, forCustomer.getTaxClassMappingInfo(m1).getPkValue());
        assertEquals(2L, forSupplier.getTaxClassMappingInfo(m1).getPkValue());
        assertEquals(2L, forSupplier.getTaxClassMappingInfo(6L, m1).getPkValue());
        assertEquals(7L, forCustomer.match(m1));
        assertEquals(0L, forCustomer.match(m2));
        assertNull(forCustomer.getTaxClassMappingInfo(m2));
    }
}
