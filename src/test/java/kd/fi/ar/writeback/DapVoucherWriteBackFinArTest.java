package kd.fi.ar.writeback;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.helper.BizExtendHelper;

public class DapVoucherWriteBackFinArTest {
    static final List<String> calls = new ArrayList<>();

    /** An extension listed in the test resources bizextend.list. */
    public static class Ext implements BizExtendHelper.ArVoucherExt {
        @Override
        public void afterGenerateVoucher(String operation, String billEntity, Map<Long, Long> billVoucherIds) {
            calls.add(operation + " " + billEntity + " " + billVoucherIds);
        }
    }

    static String flags() {
        return Store.get("ar_finarbill", 1L).getBoolean("isvoucher") + " " + Store.get("ar_finarbill", 2L).getBoolean("isvoucher");
    }

    @Test
    public void vouchersMarkBillsAndReachTheHook() {
        Store.reset();
        for (long id = 1; id <= 2; id++) {
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("ar_finarbill");
            bill.set("id", id);
            Store.save(bill);
        }
        Map<Long, Voucher> vouchers = new HashMap<>();
        vouchers.put(1L, new Voucher(9L));
        vouchers.put(3L, new Voucher(8L));
        DapVoucherWriteBackFinAr writeBack = new DapVoucherWriteBackFinAr();
        writeBack.writeBack(VoucherOperation.Create, "ar_finarbill", vouchers);
        assertEquals("true false", flags());
        writeBack.writeBack(VoucherOperation.Delete, "ar_finarbill", new HashMap<>());
        assertEquals("true false", flags());
        writeBack.writeBack(VoucherOperation.Delete, "ar_finarbill", vouchers);
        assertEquals("false false", flags());
        assertEquals("[create ar_finarbill {1=9, 3=8}, delete ar_finarbill {}, delete ar_finarbill {1=9, 3=8}]", calls.toString());
    }
}
