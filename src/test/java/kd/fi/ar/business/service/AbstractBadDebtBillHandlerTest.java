/*
 * Checks how the bad-debt handler base finds the previous period's prepare bills and reads them
 * back, using a stub subclass for ar_finarbill. It also checks that BadDebtContext refuses a run
 * without a scheme.
 */
package kd.fi.ar.business.service;

import static org.junit.Assert.assertEquals;

import java.util.*;

import org.junit.Test;

import kd.bos.exception.KDBizException;
import kd.bos.host.Store;
import kd.fi.ar.business.service.baddebtnew.AbstractBadDebtBillHandler;
import kd.fi.ar.business.service.baddebtnew.BadDebtContext;
import kd.fi.ar.vo.baddebtnew.*;

import static kd.fi.ar.Fixtures.save;

public class AbstractBadDebtBillHandlerTest {

    /**
     * Every abstract method is stubbed with null or an empty set; only the entity key and the
     * context take part in the calls tested.
     */
    static class FinArHandler extends AbstractBadDebtBillHandler {
        FinArHandler(boolean isPeriod) {
            super(new BadDebtContext(100L, 2L, 1L, new AccrualScheme(), isPeriod));
        }
        public List<BadDebtCommonVO> getBillIds(Set<Long> ids) { return null; }
        public List<BadDebtCommonVO> getBillIds(Set<Long> c, Set<Long> ids) { return null; }
        public LinkedHashMap<Object, BadDebtCalculateVO> getBills(List<BadDebtCommonVO> ids) { return null; }
        public Map<Object, BadDebtCalculateVO> getProcessBills() { return null; }
        public Map<Object, BadDebtCalculateVO> getOffsetBill() { return null; }
        public Map<Object, BadDebtCalculateVO> getBadDebtLossBill() { return null; }
        public String getEntityKey() { return "ar_finarbill"; }
        public Set<String> getOriginSelector() { return new HashSet<>(); }
    }

    @Test
    public void lastPeriodPrepareBills() {
        Store.reset();
        String org = "org:{id:100},period:{id:";
        save("bd_period", "{id:1,begindate:'2024-01-01'}");
        save("bd_period", "{id:2,begindate:'2024-02-01',enddate:'2024-02-29'}");
        save("bd_currency", "{id:1,amtprecision:2}");
        save("ar_init", "{" + org + "1},startperiod:{_entity:'bd_period',id:1},standardcurrency:{_entity:'bd_currency',id:1}}");
        save("ar_baddebtaccrue", "{" + org + "2}}");
        // Maps ar_finarbill.project onto the prepare bill's ext1, which is why the selector holds
        // project.
        save("arap_billfieldmapping", "{srcentity:'ar_finarbill',targetentity:'ar_baddebtpreparebill',srcfieldsite:'ar_finarbill',"
            + "srcfield:'project',targetfieldsite:'ar_baddebtpreparebill',targetfield:'ext1'}");
        for (int id = 8; id <= 9; id++) {
            save("ar_baddebtpreparebill", "{id:" + id + "," + org + "1},sourcebilltype:'ar_finarbill',ext1:'P" + id
                + "',entry:[{e_srcbillid:" + id + "0,e_srcentryid:" + id + "01}]}");
        }
        FinArHandler handler = new FinArHandler(false);
        Map<Long, Long> last = handler.getLastBadDebtPrepareBillIds();
        // Prepare bills 8 and 9 come back as source bill id mapped to prepare bill id; the TreeMap
        // only fixes the print order.
        assertEquals("{80=8, 90=9} [project]", new TreeMap<>(last) + " " + handler.getSelector());
        BadDebtCommonVO source = new BadDebtCommonVO();
        source.setId(80L);
        Map<String, List<Long>> mapping = new HashMap<>();
        Map<Object, BadDebtPrepareBillEntryVO> prepared = handler.getLastBadDebtPrepareBill(last, List.of(source), false, mapping);
        // Reading back for source 80 gives entry 801, keyed by its source entry id, with ext1 =
        // P8. It records 80 → [801] in mapping and removes 80 from the map passed in, leaving
        // {90=9}.
        assertEquals("[801] P8 {80=[801]} {90=9}", prepared.keySet() + " " + prepared.get(801L).getBillMap().get("ext1") + " " + mapping + " " + last);
        // an opening run has no previous period's bills
        assertEquals(0, new FinArHandler(true).getLastBadDebtPrepareBillIds().size());
        try {
            // Refused in the constructor itself, before any handler work.
            new BadDebtContext(100L, 2L, 1L, null, false);
            throw new AssertionError();
        } catch (KDBizException e) {
            assertEquals("计提方案为空，组织id“100”。", e.getMessage());
        }
    }
}
