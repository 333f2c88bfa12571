/* Replacement for the shared AR/AP module's loader of settle-record extensions: the bill fields of an
 * entity that settlements carry into their records, configured as stored entity
 * arap_settleextfield (billentity, billkey), in the order saved. */
package kd.fi.arapcommon.service.ext;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SettleExtDataLoader {

    public static List<SettleRecordExtDataListKeyVO> loadSettleRecordExtListKeys(String entity) {
        List<SettleRecordExtDataListKeyVO> keys = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("arap_settleextfield", "billkey",
                new QFilter[]{new QFilter("billentity", "=", entity)})) {
            keys.add(new SettleRecordExtDataListKeyVO(row.getString("billkey")));
        }
        return keys;
    }
}
