package kd.fi.ar.formplugin;

import static kd.fi.ar.Fixtures.save;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.host.Store;
import kd.fi.ar.formplugin.check.FinArErrorDataCheck;

public class FinArErrorDataCheckTest {

    static void bill(long id, String status, int settled, int qty) {
        save("ar_finarbill", "{'id':" + id + ",'settlestatus':'" + status + "','recamount':100,'settleamount':" + settled
                + ",'unsettleamount':100,'entry':[{'seq':1,'e_recamount':100,'e_unsettleamt':100,'e_unlockamt':100,"
                + "'e_quantity':1,'e_verifiedqty':" + qty + "}],'planentity':[{'seq':1,'planpricetax':100,"
                + "'unplansettleamt':100,'unplanlockamt':100}]}");
    }

    @Test
    public void settledAmountsMustAgreeWithStatus() {
        Store.reset();
        bill(1, "unsettle", 0, 1);
        bill(2, "partsettle", 10, 1);
        bill(3, "unsettle", 0, 2);
        StringBuilder failed = new StringBuilder();
        new FinArErrorDataCheck().check(new Object[]{1L, 2L, 3L})
                .forEach(r -> failed.append(r.getBillId()).append(' ').append(r.getMessage()).append('\n'));
        assertEquals("2 结算状态为部分结算时，已结算金额 + 未结算金额≠应收金额。\n3 物料行第1行，“已核销数量”大于“数量”。\n", failed.toString());
    }
}
