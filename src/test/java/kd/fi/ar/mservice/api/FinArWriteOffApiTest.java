package kd.fi.ar.mservice.api;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.host.WebApi;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.fi.ar.Fixtures;

public class FinArWriteOffApiTest {

    static List<Object> post(String path, String body) {
        CustomApiResult<?> result = (CustomApiResult<?>) WebApi.post(path, JSON.parseObject(body));
        assertEquals(result.getMessage(), true, result.getStatus());
        return ((OperationResult) result.getData()).getSuccessPkIds();
    }

    @Before
    public void reset() {
        Store.reset();
    }

    @Test
    public void writeOffByBillNumbers() {
        for (String no : new String[]{"AR-1", "AR-2"}) {
            Fixtures.save("ar_finarbill", "{billno:'" + no + "',billstatus:'C',recamount:113,amount:100,tax:13,"
                    + "entry:[{e_quantity:10,e_amount:100,e_tax:13,e_recamount:113}]}");
        }
        List<Object> ids = post("/finArWriteOff", "{billNos:['AR-1','AR-2','none']}");
        assertEquals(2, ids.size());
        DynamicObject writeOff = Store.get("ar_finarbill", ids.get(1));
        DynamicObject row = writeOff.getDynamicObjectCollection("entry").get(0);
        assertEquals("AR-2 C true -113 -10 -113", writeOff.getString("sourcebillno") + " " + writeOff.getString("billstatus") + " "
                + writeOff.getBoolean("iswrittenoff") + " " + writeOff.get("recamount") + " " + row.get("e_quantity") + " " + row.get("e_unlockamt"));
        assertEquals(true, Store.get("ar_finarbill", writeOff.getLong("sourcebillid")).getBoolean("hadwrittenoff"));
        // written off bills are left out: nothing more is made
        assertEquals(0, post("/finArWriteOff", "{billNos:['AR-1','AR-2']}").size());
    }

    @Test
    public void unauditWriteOffBillsBySourceNumbers() {
        Fixtures.save("ar_finarbill", "{id:11,billno:'W-1',sourcebillno:'AR-1',billstatus:'C',iswrittenoff:true}");
        Fixtures.save("ar_finarbill", "{id:12,billno:'W-2',sourcebillno:'AR-2',billstatus:'C',iswrittenoff:true}");
        Fixtures.save("ar_finarbill", "{id:13,billno:'AR-3',sourcebillno:'AR-1',billstatus:'C'}");
        assertEquals("[11, 12]", post("/finArWriteOffUnAudit", "{srcBillNos:['AR-1','AR-2']}").toString());
        assertEquals("A A C", Store.get("ar_finarbill", 11L).getString("billstatus") + " "
                + Store.get("ar_finarbill", 12L).getString("billstatus") + " " + Store.get("ar_finarbill", 13L).getString("billstatus"));
        assertEquals(0, post("/finArWriteOffUnAudit", "{srcBillNos:['none']}").size());
    }
}
