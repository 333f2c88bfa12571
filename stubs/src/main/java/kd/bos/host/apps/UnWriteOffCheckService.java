/* Stand-in for the supply-chain common app's check service (mpscmm/mscommon UnWriteOffCheckService):
 * before bills are unaudited, none of them may have a sales write-off record (cal_salwfrecord, entry
 * e_billtype/e_billid) that was charged off (ischargeoff); it throws on the first one. */
package kd.bos.host.apps;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class UnWriteOffCheckService {

    public void batchCheck(String entity, List<Long> billIds, String operation) {
        DynamicObject row = QueryServiceHelper.queryOne("cal_salwfrecord", "id,entry.e_billid", new QFilter[]{
                new QFilter("entry.e_billtype", "=", entity), new QFilter("entry.e_billid", "in", billIds),
                new QFilter("ischargeoff", "=", true)});
        if (row != null) {
            throw new KDBizException(ResManager.loadKDString("单据%1$s的核销记录%2$s已被冲销，不能执行%3$s。",
                    "UnWriteOffCheckService_0", "mpscmm-mscommon", row.getLong("entry.e_billid"), row.getLong("id"), operation));
        }
    }
}
