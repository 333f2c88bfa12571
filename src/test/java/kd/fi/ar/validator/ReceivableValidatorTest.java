/*
 * Runs operations on receivable-side bills through Fixtures.save and run, and checks which ids
 * pass and what the failing ones report. The expected text gives the passing ids in brackets, then
 * each failing id with its message. Store.reset() runs before each test, so bills saved by one
 * test do not reach the next.
 */
package kd.fi.ar.validator;

import static kd.fi.ar.Fixtures.run;
import static kd.fi.ar.Fixtures.save;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.Links;
import kd.bos.host.Store;
import kd.fi.ar.helper.SystemParameterHelper;

public class ReceivableValidatorTest {

    @Before
    public void reset() {
        Store.reset();
    }

    @Test
    public void submitNeedsPremiumWithinReceivable() {
        // Bill 1 has a premium of 50 under a receivable of 100 and passes. Bill 2 has 120, above
        // 100, and fails.
        save("ar_finarbill", "{id:1,recamount:100,premiumamt:50}");
        save("ar_finarbill", "{id:2,recamount:100,premiumamt:120}");
        assertEquals("[1] [2: “质保金金额”需小于等于“应收金额”，请修改后提交。]", run("submit", "ar_finarbill", 1L, 2L));
    }

    @Test
    public void unauditStopsAtVoucheredSaloutRecord() {
        save("ar_finarbill", "{id:1,billstatus:'C',org:{id:9}}");
        save("ar_finarbill", "{id:2,billstatus:'C',org:{id:9}}");
        // Only bill 2 appears in a sale-out write-off record marked isvoucher, so only bill 2 is
        // blocked.
        save("ar_saloutwfrecord", "{isvoucher:true,entry:[{billid:2}]}");
        assertEquals("[1] [2: 财务应收单对应应收出库核销记录已生成凭证，无法反审核。]", run("unaudit", "ar_finarbill", 1L, 2L));
    }

    @Test
    public void unauditStopsAtRedFlushedSaloutRecordOnly() {
        save("ar_finarbill", "{id:1,billstatus:'C',org:{id:9}}");
        save("ar_finarbill", "{id:2,billstatus:'C',org:{id:9}}");
        // Bill 1's record row carries e_iswrittenoff and bill 2's carries e_hadwrittenoff. The
        // test expects only the second flag to block unaudit.
        save("ar_saloutwfrecord", "{entry:[{billid:1,e_iswrittenoff:true}]}");
        save("ar_saloutwfrecord", "{entry:[{billid:2,e_hadwrittenoff:true}]}");
        assertEquals("[1] [2: 财务应收单对应的应收出库核销记录已被红冲，无法反审核。]", run("unaudit", "ar_finarbill", 1L, 2L));
    }

    @Test
    public void invoiceUnauditNeedsSavedDownstreamReceivable() {
        // The parameter ar_001 is set for org 9, the org of every invoice saved below.
        save("appparam", "{appid:'" + SystemParameterHelper.APPID + "',org:9,ar_001:true}");
        save("ar_finarbill", "{id:11,billstatus:'C'}");
        save("ar_finarbill", "{id:12,billstatus:'A'}");
        save("ar_invoice", "{id:1,org:{id:9}}");
        save("ar_invoice", "{id:2,org:{id:9}}");
        // Invoice 1 links to receivable 11 in status C and is blocked. Invoice 2 links only to
        // receivable 12 in status A and passes.
        Links.add("ar_invoice", 1, 0, "ar_finarbill", 11, 0);
        Links.add("ar_invoice", 2, 0, "ar_finarbill", 12, 0);
        assertEquals("[2] [1: 下游财务应收单状态为非暂存状态，无法反审核。]", run("unaudit", "ar_invoice", 1L, 2L));
        // one audited receivable among several downstream ones is enough
        save("ar_finarbill", "{id:13,billstatus:'C'}");
        save("ar_invoice", "{id:3,org:{id:9}}");
        Links.add("ar_invoice", 3, 0, "ar_finarbill", 12, 0);
        Links.add("ar_invoice", 3, 0, "ar_finarbill", 13, 0);
        assertEquals("[] [3: 下游财务应收单状态为非暂存状态，无法反审核。]", run("unaudit", "ar_invoice", 3L));
    }

    @Test
    public void liquidationClearsABillOnce() {
        // Liquidation 7 fails because liquidation 5, already in status C, covers the same bill F2,
        // while 6 covers F1 alone and passes. Liquidation 8 points at receipt R3 in status D and
        // passes, but 9's receipt R4 in status C is reported as missing or unaudited. For
        // cas_recbill the test therefore treats D as the audited status.
        save("ar_finarbill", "{id:1,billno:'F1',billstatus:'C'}");
        save("ar_finarbill", "{id:2,billno:'F2',billstatus:'C'}");
        save("cas_recbill", "{id:3,billno:'R3',billstatus:'D'}");
        save("cas_recbill", "{id:4,billno:'R4',billstatus:'C'}");
        save("ar_liquidation", "{id:5,billstatus:'C',entryentity:[{sourcebillid:2}]}");
        save("ar_liquidation", "{id:6,entryentity:[{sourcebillid:1}]}");
        save("ar_liquidation", "{id:7,entryentity:[{sourcebillid:2}]}");
        save("ar_liquidation", "{id:8,sourcebilltype:'cas_recbill',entryentity:[{sourcebillid:3}]}");
        save("ar_liquidation", "{id:9,sourcebilltype:'cas_recbill',entryentity:[{seq:1,sourcebillid:4}]}");
        assertEquals("[6, 8] [7: 单据（编号：F2）已经生成未清项清理单，不能重复清理。, 9: 第1行的源单不存在或未审核，不能清理。]",
                run("audit", "ar_liquidation", 6L, 7L, 8L, 9L));
    }
}
