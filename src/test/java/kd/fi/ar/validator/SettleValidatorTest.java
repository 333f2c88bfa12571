/*
 * Checks two settlement validators, one on saving a settlement scheme and one on unsettling a
 * settlement record, each test from a fresh Store.
 */
package kd.fi.ar.validator;

import static kd.fi.ar.Fixtures.run;
import static kd.fi.ar.Fixtures.save;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.Store;

public class SettleValidatorTest {

    @Before
    public void reset() {
        Store.reset();
    }

    @Test
    public void schemeNeedsDistinctOrgs() {
        save("ar_settlescheme", "{id:1,ruleentry:[{}],orgentry:[{org:{id:9}},{org:{id:8}}]}");
        // Scheme 2 lists org 9 twice with an empty row between them, and the duplicate is expected
        // to be found. Scheme 1's orgs 9 and 8 pass.
        save("ar_settlescheme", "{id:2,ruleentry:[{}],orgentry:[{org:{id:9}},{},{org:{id:9}}]}");
        assertEquals("[1] [2: 适用组织分录有重复数据，请检查。]", run("save", "ar_settlescheme", 1L, 2L));
    }

    @Test
    public void writeOffRecordIsUnsettledThroughItsBill() {
        save("ar_finarbill", "{id:1}");
        // Both records settle bill 1. Only the one whose settlerelation is arwriteoff is refused.
        save("ar_settlerecord", "{id:5,billentity:'ar_finarbill',mainbillid:1,settlerelation:'arself'}");
        save("ar_settlerecord", "{id:6,billentity:'ar_finarbill',mainbillid:1,settlerelation:'arwriteoff'}");
        assertEquals("[5] [6: 结算关系为“应收红蓝冲销”的结算记录，只能通过反审核辅方单据反结算。]",
                run("unsettle", "ar_settlerecord", 5L, 6L));
    }
}
