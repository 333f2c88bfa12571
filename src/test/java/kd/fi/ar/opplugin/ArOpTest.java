package kd.fi.ar.opplugin;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Json;
import kd.bos.host.Links;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ArOpTest {

    static void put(String entity, String json) {
        Store.save(Json.toObject(entity, JSON.parseObject(json)));
    }

    /** The result's success keys, then each message as "id:key text". */
    static String run(String op, String entity, Object... ids) {
        OperationResult result = OperationServiceHelper.executeOperate(op, entity, ids, null);
        List<String> out = new ArrayList<>();
        out.add(result.getSuccessPkIds().toString());
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            out.add(info.getPkValue() + ":" + info.getMessage());
        }
        return String.join("|", out);
    }

    @Before
    public void reset() {
        Store.reset();
    }

    @Test
    public void busBillReversalIsAllOrNothing() {
        put("ar_busbill", "{id:1,entry:[{e_iswriteoff:false},{e_iswriteoff:true}]}");
        put("ar_busbill", "{id:2,entry:[{e_iswriteoff:true}]}");
        put("ar_finarbill", "{id:9,billstatus:'C'}");
        Links.add("ar_busbill", 1L, 0L, "ar_finarbill", 9L, 0L);
        assertEquals("[1]", run("woff", "ar_busbill", 1L));
        assertEquals("[]|2:已经被冲回的明细分录不需要再次冲回。", run("woff", "ar_busbill", 1L, 2L));
        put("ar_finarbill", "{id:9,billstatus:'B'}");
        assertEquals("[]|1:存在在途的财务应收单，无法冲回。", run("woff", "ar_busbill", 1L));
    }

    @Test
    public void originalUnverifyRefusesRecordsMatchedByRelation() {
        put("ar_originalwfrecord", "{id:1,writeofftypeid:{id:1693748335779055616},entry:[{billid:5}]}");
        put("ar_originalwfrecord", "{id:2,writeofftypeid:{id:7},entry:[{billid:5}]}");
        assertEquals("[2]|1:按关联关系核销的核销记录不允许手工反核销。", run("unverify", "ar_originalwfrecord", 1L, 2L));
    }

    @Test
    public void saloutUnverifyGivesEachReason() {
        put("ar_saloutwfrecord", "{id:1,isvoucher:true,entry:[{e_iswrittenoff:false},{e_iswrittenoff:true}]}");
        put("ar_saloutwfrecord", "{id:2,entry:[{e_hadwrittenoff:false}]}");
        assertEquals("[2]|1:核销记录已生成凭证，无法反核销。|1:红冲或被红冲的应收开票核销记录无法反核销。",
                run("unverify", "ar_saloutwfrecord", 1L, 2L));
    }
}
