package kd.fi.ar.mservice.api.push;

import static kd.fi.ar.Fixtures.save;
import static kd.fi.ar.Fixtures.values;
import static kd.fi.ar.mservice.api.push.PushServicesTest.params;
import static kd.fi.ar.mservice.api.push.PushServicesTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.Host;
import kd.bos.host.Json;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.entity.MainEntityType;
import kd.fi.ar.mservice.RecTransferService;
import kd.fi.arapcommon.api.param.AssignBillPushParam;
import kd.sdk.fi.ar.ArInitializer;

public class TransferTest {

    @Before
    public void reset() {
        PushServicesTest.seed();
    }

    @Test
    public void transferFormMakesReceivablesAndLocksSources() {
        DynamicObject form = Json.toObject("ar_transferofcredit", JSON.parseObject("{org:{_entity:'bos_org',id:100},head_exchangerate:1,"
                + "quotation:'0',entryentity:[{e_srcfinbillid:1,e_srcentryid:11,e_billno:'AR-1',e_quantity:10,e_transamount:100,"
                + "e_transtax:13,e_transrecamount:113},{e_srcfinbillid:2,e_srcentryid:12,e_billno:'AR-2',e_quantity:5,"
                + "e_transamount:50,e_transtax:6.5,e_transrecamount:56.5},{e_srcfinbillid:2,e_srcentryid:99,e_transrecamount:1}]}"));
        RecTransferService service = new RecTransferService();
        DynamicObject bill = service.transferSummly(form);
        assertEquals("169.5 150.0 19.5 169.5 0 1,2 AR-1,AR-2 true", values(bill, "recamount amount tax unsettleamount unverifyamount "
                + "sourcebillid sourcebillno istransfer"));
        assertEquals("10.0000000000 11.3000000000 2 169.5", values(bill.getDynamicObjectCollection("entry").get(1), "e_unitprice e_taxunitprice")
                + " " + bill.getDynamicObjectCollection("entry").size() + " " + bill.getDynamicObjectCollection("planentity").get(0).get("unplanlockamt"));
        assertEquals(2, service.transferDispersedly(form).size());
        service.dispose(form, BusinessDataServiceHelper.load(new Object[]{1L, 2L}, new MainEntityType("ar_finarbill")));
        assertEquals("56.5 56.5 56.5", row(2L, "e_lockedamt e_unlockamt") + " "
                + Store.get("ar_finarbill", 2L).getDynamicObjectCollection("planentity").get(0).get("planlockedamt"));
    }

    @Test
    public void creditTransferThroughTheSdkHook() {
        Host.boot();
        save("ar_init", "{org:{_entity:'bos_org',id:100},currentdate:'2024-01-01'}");
        List<AssignBillPushParam> params = params(1L, null);
        params.addAll(params(2L, null));
        params.forEach(param -> param.setTransferType("sum"));
        params.get(0).setTarFieldValueMap(Map.of("asstact", save("bd_customer", "{id:8}")));
        List<Object> ids = ArInitializer.finArTransfer.apply("ar_finarbill", params);
        assertEquals("8 226 B 113 0", values(Store.get("ar_finarbill", ids.get(0)), "asstact.id recamount billstatus") + " "
                + row(1L, "e_lockedamt e_unlockamt"));
        params.get(1).setTransferType("x");
        try {
            ArInitializer.finArTransfer.apply("ar_finarbill", params);
            fail();
        } catch (KDBizException e) {
            assertEquals("当前债权转移方式不支持，请重新输入。", e.getMessage());
        }
    }
}
