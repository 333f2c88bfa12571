/*
 * Exercises the receivables open-API endpoints through an in-memory host. WebApi.post dispatches a
 * parsed JSON body to a path and returns a CustomApiResult, and Store holds the bills each test
 * seeds with Fixtures.save and reads back afterwards. Each test starts from an emptied store,
 * posts, then checks the success ids inside the returned OperationResult together with the stored
 * fields. The tests cover writing off financial receivables by bill number, unauditing write-off
 * bills by source number, and initial AR setup per organisation, including a batch that fails as a
 * whole.
 */
package kd.fi.ar.mservice.api;

import static kd.fi.ar.Fixtures.save;
import static kd.fi.ar.Fixtures.values;
import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.host.WebApi;
import kd.bos.openapi.common.result.CustomApiResult;

public class OpenApiTest {

    /**
     * Asserts the call succeeded, with the result message as the failure text so a failing
     * endpoint reports its own reason. It then returns the success primary keys, and its cast of
     * getData to OperationResult suits only endpoints that return one.
     */
    static List<Object> post(String path, String body) {
        CustomApiResult<?> result = (CustomApiResult<?>) WebApi.post(path, JSON.parseObject(body));
        assertEquals(result.getMessage(), true, result.getStatus());
        return ((OperationResult) result.getData()).getSuccessPkIds();
    }

    @Before
    public void reset() {
        // Emptying the store before each test keeps the ids and row counts asserted below
        // independent of other tests.
        Store.reset();
    }

    @Test
    public void writeOffByBillNumbers() {
        for (String no : new String[]{"AR-1", "AR-2"}) {
            save("ar_finarbill", "{billno:'" + no + "',billstatus:'C',org:{_entity:'bos_org',id:100},recamount:113,entry:[{e_quantity:10,e_recamount:113}]}");
        }
        // AR-3 is flagged ispremium and has no entry rows; it is the retention bill the last check
        // expects to be refused.
        save("ar_finarbill", "{billno:'AR-3',billstatus:'C',org:{_entity:'bos_org',id:100},ispremium:true}");
        // 'none' matches no bill and is dropped without error, so three numbers give two ids.
        List<Object> ids = post("/finArWriteOff", "{billNos:['AR-1','AR-2','none']}");
        // ids.get(1) is the write-off bill made from AR-2. Amounts come out negated (recamount 113
        // becomes -113, e_quantity 10 becomes -10), and sourcebillid points at AR-2, which is then
        // marked hadwrittenoff.
        DynamicObject bill = Store.get("ar_finarbill", ids.get(1));
        assertEquals("2 AR-2 C true -113", ids.size() + " " + values(bill, "sourcebillno billstatus iswrittenoff recamount"));
        assertEquals("-10 -113 true", values(bill.getDynamicObjectCollection("entry").get(0), "e_quantity e_unlockamt") + " "
                + Store.get("ar_finarbill", bill.get("sourcebillid")).get("hadwrittenoff"));
        // bills written off are left out
        assertEquals("[]", post("/finArWriteOff", "{billNos:['AR-1']}").toString());
        // the module's write-off checks refuse a retention bill
        CustomApiResult<?> result = (CustomApiResult<?>) WebApi.post("/finArWriteOff", JSON.parseObject("{billNos:['AR-3']}"));
        assertEquals("false 财务应收单冲销失败：kd.bos.exception.KDBizException: “AR-3”质保金单据不能冲销。",
                result.getStatus() + " " + result.getMessage().split("\n")[0]);
    }

    @Test
    public void unauditWriteOffBillsBySourceNumbers() {
        // Bills 11 and 12 are written-off bills of sources AR-1 and AR-2, while 13 shares source
        // AR-1 but lacks iswrittenoff.
        save("ar_finarbill", "{id:11,sourcebillno:'AR-1',billstatus:'C',iswrittenoff:true}");
        save("ar_finarbill", "{id:12,sourcebillno:'AR-2',billstatus:'C',iswrittenoff:true}");
        save("ar_finarbill", "{id:13,sourcebillno:'AR-1',billstatus:'C'}");
        // Only bills with iswrittenoff come back, so 13 is absent; the next line shows 12 back at
        // status A and 13 still at C.
        assertEquals("[11, 12]", post("/finArWriteOffUnAudit", "{srcBillNos:['AR-1','AR-2']}").toString());
        assertEquals("A C", Store.get("ar_finarbill", 12L).get("billstatus") + " " + Store.get("ar_finarbill", 13L).get("billstatus"));
        // An unknown source number yields an empty list, not a failure.
        assertEquals("[]", post("/finArWriteOffUnAudit", "{srcBillNos:['none']}").toString());
    }

    @Test
    public void initialSetupOfOrgsByNumber() {
        // The setup parameters name currency, rate table, period type, start period and policy
        // type by number, so each must exist in the store.
        save("bd_currency", "{number:'CNY'}");
        save("bd_exratetable", "{number:'ERT-01'}");
        save("bd_period_type", "{id:3,number:'PT1'}");
        save("bd_period", "{number:'202401',periodtype:{_entity:'bd_period_type',id:3}}");
        save("ar_policytype", "{number:'P1'}");
        for (int org = 100; org <= 101; org++) {
            save("bos_org", "{id:" + org + ",number:'" + org + "'}");
            // Every org also gets the same grant row for user 1001 on ar_init.
            save("permgrant", "{user:1001,dimtype:'DIM_ORG',dim:" + org + ",app:'ar',entity:'ar_init',permitem:'4730fc9f000005ae'}");
        }
        // The first %s is the org number and the second the settle model; entry one uses org 100
        // with model 1, entry two org 101 with model 2.
        String param = "{orgNumber:'%s',currencyNumber:'CNY',exratetableNumber:'ERT-01',periodtypeNumber:'PT1',"
                + "startPeriodNumber:'202401',settleModel:'%s',policytypeNumber:'P1',badDebtPolicy:'allowance'}";
        post("/arInitSetting", "{params:[" + String.format(param, 100, 1) + "," + String.format(param, 101, 2) + "]}");
        // One ar_policy per org, so 2; the second is status C, starts at period 202401 and carries
        // the allowance bad-debt policy.
        assertEquals("2 C 202401 allowance", Store.all("ar_policy").size() + " "
                + values(Store.all("ar_policy").get(1), "status startperiod.number baddebtpolicy"));
        // the same API as a bill web-API plug-in, with its parameter map: a wrong settle model fails
        Map<String, Object> params = JSON.parseObject("{params:[" + String.format(param, 100, 3) + "]}");
        // Model 3 is neither 1 nor 2, so the plug-in returns a failed result with error code
        // AR_ARINITSETTING_001 rather than throwing.
        CustomApiResult<?> result = (CustomApiResult<?>) new ArInitSettingApi().doCustomService(params);
        assertEquals("false AR_ARINITSETTING_001 结算模型参数传入值不符合规范，物料行结算传'1'，计划行结算传'2'。",
                result.getStatus() + " " + result.getErrorCode() + " " + result.getMessage());
        // a batch with an org that fails (no org 9) fails as a whole and keeps nothing, whichever entry it is
        for (String batch : new String[]{String.format(param, 100, 1) + "," + String.format(param, 9, 1),
                String.format(param, 9, 1) + "," + String.format(param, 100, 1)}) {
            // The count stays at 2 after both batches: the org-100 entry is not kept, whether it
            // comes before or after the failing org 9.
            result = (CustomApiResult<?>) WebApi.post("/arInitSetting", JSON.parseObject("{params:[" + batch + "]}"));
            assertEquals("false 2", result.getStatus() + " " + Store.all("ar_policy").size());
        }
    }
}
