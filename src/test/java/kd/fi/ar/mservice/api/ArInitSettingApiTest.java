package kd.fi.ar.mservice.api;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.host.WebApi;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.fi.ar.Fixtures;

public class ArInitSettingApiTest {

    @Test
    public void initialSetupOfOrgsByNumber() {
        Store.reset();
        Fixtures.save("bd_currency", "{id:1,number:'CNY'}");
        Fixtures.save("bd_exratetable", "{id:2,number:'ERT-01'}");
        Fixtures.save("bd_period_type", "{id:3,number:'PT1'}");
        Fixtures.save("bd_period", "{id:4,number:'202401',periodtype:{_entity:'bd_period_type',id:3}}");
        Fixtures.save("ar_policytype", "{id:5,number:'P1'}");
        for (int org = 100; org <= 101; org++) {
            Fixtures.save("bos_org", "{id:" + org + ",number:'" + org + "'}");
            Fixtures.save("permgrant", "{user:1001,dimtype:'DIM_ORG',dim:" + org + ",app:'ar',entity:'ar_init',permitem:'4730fc9f000005ae'}");
        }
        String param = "{orgNumber:'%s',currencyNumber:'CNY',exratetableNumber:'ERT-01',periodtypeNumber:'PT1',"
                + "startPeriodNumber:'202401',settleModel:'%s',policytypeNumber:'P1',badDebtPolicy:'allowance'}";
        CustomApiResult<?> result = (CustomApiResult<?>) WebApi.post("/arInitSetting",
                JSON.parseObject("{params:[" + String.format(param, "100", "1") + "," + String.format(param, "101", "2") + "]}"));
        assertEquals(result.getMessage(), true, result.getStatus());
        for (DynamicObject policy : Store.all("ar_policy")) {
            assertEquals("C 202401 allowance", policy.getString("status") + " " + policy.getString("startperiod.number")
                    + " " + policy.getString("baddebtpolicy"));
        }
        assertEquals(2, Store.all("ar_policy").size());
        // the same API as a bill web-API plug-in, with its parameter map: a wrong settle model fails
        Map<String, Object> params = new HashMap<>();
        params.put("params", JSON.parseArray("[" + String.format(param, "100", "3") + "]"));
        result = (CustomApiResult<?>) new ArInitSettingApi().doCustomService(params);
        assertEquals("false AR_ARINITSETTING_001 结算模型参数传入值不符合规范，物料行结算传'1'，计划行结算传'2'。",
                result.getStatus() + " " + result.getErrorCode() + " " + result.getMessage());
    }
}
