/* Stand-in for the supply-chain common app's (mpscmm/mscommon) service reached by dispatch: the check
 * before bills are unaudited that none of them has sales-out write-off records (cal_salwfrecord, entry
 * e_billtype/e_billid) already charged against (entry e_hadwrittenoff); it throws on the first such bill. */
package kd.mpscmm.mscommon;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class UnWriteOffCheckService {

    public void batchCheck(String entity, List<Long> billIds, String operation) {
        DynamicObject row = QueryServiceHelper.queryOne("cal_salwfrecord", "billno,entry.e_billid", new QFilter[]{
                new QFilter("entry.e_billtype", "=", entity), new QFilter("entry.e_billid", "in", billIds),
                new QFilter("entry.e_hadwrittenoff", "=", true)});
        if (row != null) {
            throw new KDBizException(ResManager.loadKDString("单据%1$s的核销记录%2$s已被冲销，不能执行%3$s。",
                    "UnWriteOffCheckService_0", "mpscmm-mscommon", row.getLong("entry.e_billid"), row.getString("billno"), operation));
        }
    }
}
