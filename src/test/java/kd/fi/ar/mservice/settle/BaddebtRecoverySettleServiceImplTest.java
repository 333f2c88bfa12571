/*
 * Settles a bad-debt loss bill against two receipts through BaddebtRecoverySettleServiceImpl,
 * reusing the store readers of SettleServicesTest. param builds a by-head manual assignment of the
 * given amount on loss bill 1 against receipts 2 and 3 for 700 and 300.
 */
package kd.fi.ar.mservice.settle;

import static kd.fi.ar.Fixtures.save;
import static kd.fi.ar.mservice.settle.SettleServicesTest.*;
import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Test;

import kd.bos.exception.KDBizException;
import kd.bos.host.Store;
import kd.fi.ar.mservice.api.settle.BaddebtRecoverySettleServiceImpl;
import kd.fi.arapcommon.api.param.AssignSettleParam;
import kd.fi.arapcommon.api.param.SettleDetailParam;

public class BaddebtRecoverySettleServiceImplTest {

    /**
     * Entry id 0 in each SettleDetailParam goes with the by-head detail type.
     */
    static AssignSettleParam param(int lossAmt) {
        AssignSettleParam param = new AssignSettleParam(1L, "manual");
        param.setSettleDetailType("byhead");
        param.setMainDetails(List.of(new SettleDetailParam(1, 0, BigDecimal.valueOf(lossAmt))));
        param.setAsstDetails(List.of(new SettleDetailParam(2, 0, BigDecimal.valueOf(700)), new SettleDetailParam(3, 0, BigDecimal.valueOf(300))));
        return param;
    }

    @Test
    public void receiptsRecoverLoss() {
        Store.reset();
        String head = "org:{id:1},";
        // The loss of 1000 is split over rows 11 (600) and 12 (400), with a plan row of 1000
        // unsettled.
        save("ar_baddebtlossbill", "{id:1,billno:'L1'," + head + "baddebtamt:1000,unsettleamt:1000,entry:[{id:11,e_baddebtamt:600,"
            + "e_unsettleamt:600,e_unlockamt:600},{id:12,e_baddebtamt:400,e_unsettleamt:400,e_unlockamt:400}],planentry:[{id:13,p_unsettleamt:1000}]}");
        for (int id = 2; id <= 3; id++) {
            // Row ids come from string concatenation: receipt 2 gets row 21 and receipt 3 row 31.
            save("cas_recbill", "{id:" + id + "," + head + "entry:[{id:" + id + "1,e_unsettledamt:" + (id == 2 ? 700 : 300) + "}]}");
        }
        try {
            // 1200 exceeds the 1000 the loss bill has unsettled, so the call is refused.
            new BaddebtRecoverySettleServiceImpl().settle(param(1200));
            throw new AssertionError();
        } catch (KDBizException e) {
            assertEquals("单据“L1”的允许结算金额小于指定的结算金额，请检查。", e.getMessage());
        }
        new BaddebtRecoverySettleServiceImpl().settle(param(1000));
        // Settling 1000 clears the head to 0 with status settled, locks the rows 600 and 400, and
        // settles the plan row 1000. Both receipts end at 0, and the records come out one per loss
        // row (600, 400), not per receipt.
        assertEquals("0 settled 600 400 1000", left("ar_baddebtlossbill", "unsettleamt") + " "
            + Store.get("ar_baddebtlossbill", 1).get("settlestatus") + " " + left("ar_baddebtlossbill", "entry.e_lockedamt")
            + " " + left("ar_baddebtlossbill", "planentry.p_settledamt"));
        assertEquals("0 0|baddebtrecovery:600 baddebtrecovery:400", left("cas_recbill", "entry.e_unsettledamt") + "|" + records());
    }
}
