/* Stand-in for the platform's voucher extension: the voucher app's list of bill operations done
 * outside it, such as bills deleted without their vouchers' knowledge. It is kept in the store as
 * entity "ai_billwritelist", one object per bill: entity, opkey, billid, type. */
package kd.bos.ext.fi.ai;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DapBuildVoucherCommonUtil {
    public static final String ENTITY = "ai_billwritelist";

    public enum executeType {
        DELETEWRITE
    }

    /** Records the operation for each bill; true when done. */
    public static Boolean executeWriteBillDBOperation(String entity, String opKey, List<Long> billIds, executeType type) {
        for (Long billId : billIds) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("entity", entity);
            row.set("opkey", opKey);
            row.set("billid", billId);
            row.set("type", type.name());
            Store.save(row);
        }
        return Boolean.TRUE;
    }
}
