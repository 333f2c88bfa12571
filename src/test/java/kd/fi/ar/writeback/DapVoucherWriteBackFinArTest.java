/*
 * Runs DapVoucherWriteBackFinAr on bill 1 for one create and two deletes. The Ext hook records
 * each call it receives together with the bill's isvoucher flag at that moment.
 */
package kd.fi.ar.writeback;

import static kd.fi.ar.Fixtures.save;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.bos.host.Store;
import kd.fi.arapcommon.helper.BizExtendHelper;

public class DapVoucherWriteBackFinArTest {
    /**
     * calls is static and is never cleared, so it keeps every hook call made in this JVM. The
     * exact expected list holds only while this test is the only one adding to it.
     */
    static final List<String> calls = new ArrayList<>();

    /** Listed in bizextend.list. */
    public static class Ext implements BizExtendHelper.ArVoucherExt {
        @Override
        public void afterGenerateVoucher(String op, String entity, Map<Long, Long> ids) {
            // Bill 1 is read from the store at each call, so the recorded flag is the one stored
            // when the hook runs.
            calls.add(op + " " + entity + " " + ids + " " + Store.get(entity, 1L).getBoolean("isvoucher"));
        }
    }

    @Test
    public void vouchersMarkBillsAndReachTheHook() {
        Store.reset();
        save("ar_finarbill", "{id:1}");
        Map<Long, Voucher> vouchers = Map.of(1L, new Voucher(9L));
        DapVoucherWriteBackFinAr writeBack = new DapVoucherWriteBackFinAr();
        writeBack.writeBack(VoucherOperation.Create, "ar_finarbill", vouchers);
        // A delete with no vouchers is expected to reach the hook with an empty map and leave
        // isvoucher true. Only the delete naming bill 1 clears it.
        writeBack.writeBack(VoucherOperation.Delete, "ar_finarbill", Map.of());
        writeBack.writeBack(VoucherOperation.Delete, "ar_finarbill", vouchers);
        assertEquals("[create ar_finarbill {1=9} true, delete ar_finarbill {} true, delete ar_finarbill {1=9} false]",
                calls.toString());
    }
}
