/* Replacement for the shared AR/AP module's verify-record helper. Verify records are kept in the store
 * (ar_verifyrecord, ap_verifyrecord): billid and billtype name the main bill, entry.e_billid the
 * assistant bills, verifyseq counts the verifications of one main and assistant bill pair. */
package kd.fi.arapcommon.service.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CommonVerifyServiceHelper {

    /** Whether one of the records verifies a financial bill, not an inventory bill (sales-out or purchase-in). */
    public static boolean isFiVerifyRecord(Set<Long> verifyRecordIds, boolean isAr) {
        return QueryServiceHelper.exists(isAr ? "ar_verifyrecord" : "ap_verifyrecord", new QFilter[]{
                new QFilter("id", "in", verifyRecordIds), new QFilter("billtype", "not in", new String[]{"im_saloutbill", "im_purinbill"})});
    }

    /** For each "mainBillId-asstBillId" pair of the records (first entry row), the next sequence of that pair. */
    public static Map<String, Integer> getVerifySeqMap(DynamicObject[] verifyRecords, String entity) {
        Map<String, Integer> seqMap = new HashMap<>();
        for (DynamicObject record : verifyRecords) {
            long mainBillId = record.getLong("billid");
            long asstBillId = record.getDynamicObjectCollection("entry").get(0).getLong("e_billid");
            seqMap.computeIfAbsent(mainBillId + "-" + asstBillId, key -> {
                int seq = 0;
                for (DynamicObject done : QueryServiceHelper.query(entity, "verifyseq", new QFilter[]{
                        new QFilter("billid", "=", mainBillId), new QFilter("entry.e_billid", "=", asstBillId)})) {
                    seq = Math.max(seq, done.getInt("verifyseq"));
                }
                return seq + 1;
            });
        }
        return seqMap;
    }
}
