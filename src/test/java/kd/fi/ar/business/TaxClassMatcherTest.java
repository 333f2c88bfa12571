package kd.fi.ar.business;

import static kd.fi.ar.Fixtures.save;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.fi.ar.business.invoice.TaxClassMatcher;

public class TaxClassMatcherTest {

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
        assertEquals("1 2 7 0 null", customer.getTaxClassMappingInfo(m[0]).getPkValue() + " "
                + supplier.getTaxClassMappingInfo(m[0]).getPkValue() + " " + customer.match(m[0]) + " "
                + customer.match(m[1]) + " " + customer.getTaxClassMappingInfo(5L, m[1]));
    }
}
