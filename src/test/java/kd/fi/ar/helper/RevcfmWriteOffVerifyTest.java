package kd.fi.ar.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ar.vo.CheckResult;

public class RevcfmWriteOffVerifyTest {

    static DynamicObject save(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        Store.save(obj);
        return obj;
    }

    static String fails(Object... pks) {
        CheckResult result = RevcfmWriteOffVerify.check(pks);
        return result.isIspass() ? null : result.getMessage();
    }

    @Test
    public void firstReasonNotToWriteOff() {
        Store.reset();
        save("appparam", "appid", SystemParameterHelper.APPID, "org", 1L, "ar_005", true);
        save("appparam", "appid", SystemParameterHelper.APPID, "org", 2L, "ar_005", false);
        save("ar_revcfmbill", "id", 11L, "billno", "RC-1", "billstatus", "C", "org", 1L, "sourcebilltype", "ar_finarbill");
        save("ar_revcfmbill", "id", 12L, "billno", "RC-2", "billstatus", "C", "org", 2L, "sourcebilltype", "ar_finarbill");
        save("ar_revcfmbill", "id", 13L, "billno", "RC-3", "billstatus", "B", "org", 2L);
        save("ar_revcfmbill", "id", 14L, "billno", "RC-4", "billstatus", "C", "org", 2L, "iswrittenoff", true);
        save("ar_revcfmbill", "id", 15L, "billno", "RC-5", "billstatus", "C", "org", 2L);
        save("ar_revcfmbill", "id", 16L, "billno", "RC-6", "billstatus", "B", "org", 2L);
        save("kdtx_unfinished", "txid", "tx1", "businesskey", "ar_revcfmbill#15");
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("ar_revcrm_verifyrecord");
        DynamicObject row = record.getDynamicObjectCollection("entry").addNew();
        row.set("assbillid", 12L);
        row.set("revbillid", 16L);
        Store.save(record);

        assertEquals("传入的单据id不能为空", fails());
        assertEquals("RC-1：应收收入同时确认参数打开，请从应收单发起冲销。", fails(11L));
        assertEquals("RC-3：冲销失败，请审核后重试。", fails(13L));
        // a write-off bill itself, not a bill written off by another
        assertEquals("RC-4：冲销单据无法再次冲销。", fails(14L));
        assertTrue(fails(15L).startsWith("RC-5:存在未完成的核销分布式事务"));
        assertEquals("通过应收收入核销生成的调整类型收入确认单不是已审核状态，无法冲销。", fails(12L));
        Store.delete("ar_revcfmbill", 16L);
        assertEquals(null, fails(12L));
    }
}
