/*
 * Feeds revenue confirmation bills to RevcfmWriteOffVerify.check, each built to trip one rule, and
 * compares the single failure message returned. Org 1 has parameter ar_005 on and org 2 has it
 * off. The rules cover: a bill sourced from a receivable while the parameter is on, an unaudited
 * bill, a bill that is itself a write-off, a pending distributed transaction, and an unaudited
 * adjustment bill from a verify record.
 */
package kd.fi.ar.helper;

import static kd.fi.ar.Fixtures.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.host.Store;
import kd.fi.ar.vo.CheckResult;

public class RevcfmWriteOffVerifyTest {

    /**
     * Returns null when the check passes, else its message.
     */
    static String fails(Object... pks) {
        CheckResult result = RevcfmWriteOffVerify.check(pks);
        return result.isIspass() ? null : result.getMessage();
    }

    @Test
    public void firstReasonNotToWriteOff() {
        Store.reset();
        save("appparam", "{appid:'" + SystemParameterHelper.APPID + "',org:1,ar_005:true}");
        save("appparam", "{appid:'" + SystemParameterHelper.APPID + "',org:2,ar_005:false}");
        // RC-1 is in org 1 with ar_005 on and comes from a receivable, so write-off must start
        // from the receivable.
        save("ar_revcfmbill", "{id:11,billno:'RC-1',billstatus:'C',org:1,sourcebilltype:'ar_finarbill'}");
        save("ar_revcfmbill", "{id:12,billno:'RC-2',billstatus:'C',org:2,sourcebilltype:'ar_finarbill'}");
        // RC-3 has status B, which is not audited.
        save("ar_revcfmbill", "{id:13,billno:'RC-3',billstatus:'B',org:2}");
        save("ar_revcfmbill", "{id:14,billno:'RC-4',billstatus:'C',org:2,iswrittenoff:true}");
        save("ar_revcfmbill", "{id:15,billno:'RC-5',billstatus:'C',org:2}");
        save("ar_revcfmbill", "{id:16,billno:'RC-6',billstatus:'B',org:2}");
        // The transaction's business key, entity name and id joined by '#', ties it to RC-5.
        save("kdtx_unfinished", "{txid:'tx1',businesskey:'ar_revcfmbill#15'}");
        // A verify record pairs bill 12 with bill 16, which is still at status B.
        save("ar_revcrm_verifyrecord", "{entry:[{assbillid:12,revbillid:16}]}");

        // An empty id array fails before any bill is read.
        assertEquals("传入的单据id不能为空", fails());
        assertEquals("RC-1：应收收入同时确认参数打开，请从应收单发起冲销。", fails(11L));
        assertEquals("RC-3：冲销失败，请审核后重试。", fails(13L));
        // a write-off bill itself, not a bill written off by another
        assertEquals("RC-4：冲销单据无法再次冲销。", fails(14L));
        assertTrue(fails(15L).startsWith("RC-5:存在未完成的核销分布式事务"));
        // RC-2 is in org 2, so its receivable source is allowed; it fails only because adjustment
        // bill 16 is unaudited, and this message has no bill-number prefix.
        assertEquals("通过应收收入核销生成的调整类型收入确认单不是已审核状态，无法冲销。", fails(12L));
        // With bill 16 gone, nothing blocks RC-2 and the check passes.
        Store.delete("ar_revcfmbill", 16L);
        assertEquals(null, fails(12L));
    }
}
