/* Replacement for the shared AR/AP module's distributed-transaction helper: which bills unfinished
 * transactions still hold, through the host's transaction check (TxCheckUtil), and the registration of
 * a transaction: it is kept in the store as entity "kdtx_tx" (txname, bizname, cloud, app, service,
 * param as JSON) and holds its business keys as unfinished ("kdtx_unfinished") until it runs. It runs once
 * the transaction that registered it ends (TXHandle.whenDone; at once when none is open), if its
 * registration is still stored then: its service's method invoke(CommonParam) is called through the
 * dispatch with its param, then its business keys are freed; a failure is logged and keeps them held. */
package kd.fi.arapcommon.kdtx.ec;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TXHandle;
import kd.bos.host.Settings;
import kd.bos.host.Store;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class ECServiceHelper {
    private static final Log logger = LogFactory.getLog(ECServiceHelper.class);

    /** The given bill ids, as plain ids or "entity#id" keys, that unfinished transactions hold. */
    public static Set<String> loadAllUnfinishedTxAndVerifyBillId(String entity, List<String> billIds) {
        List<String> keys = new ArrayList<>(billIds);
        billIds.forEach(id -> keys.add(entity + "#" + id));
        return new HashSet<>(TxCheckUtil.getLocked(keys));
    }

    /** The given bill ids that unfinished transactions hold. */
    public static Set<String> loadAllUnfinishedTxBillId(List<String> billIds) {
        return new HashSet<>(TxCheckUtil.getLocked(billIds));
    }

    /** Whether verify results go to inventory through a transaction (host setting "kdtx.ec.verifyim", off when unset). */
    public static boolean isVerifyImOpened() {
        return Boolean.parseBoolean(Settings.get("kdtx.ec.verifyim"));
    }

    /** Whether new verify records go to cost accounting through a transaction (host setting "kdtx.ec.verifycal"). */
    public static boolean isVerifyCalOpened() {
        return Boolean.parseBoolean(Settings.get("kdtx.ec.verifycal"));
    }

    /** Registers a transaction that runs the service with the param and holds no business keys. */
    public static void beginAndRegister(String txName, String bizName, String cloud, String app, String service,
            CommonParam param, String remark) {
        beginAndRegisterWithBusInfo(txName, bizName, cloud, app, service, param, remark, new ArrayList<>());
    }

    /** Registers a transaction that runs the service with the param, holding the business keys meanwhile. */
    public static void beginAndRegisterWithBusInfo(String txName, String bizName, String cloud, String app, String service,
            CommonParam param, String remark, List<Object> businessInfo) {
        DynamicObject tx = BusinessDataServiceHelper.newDynamicObject("kdtx_tx");
        tx.set("txname", txName);
        tx.set("bizname", bizName);
        tx.set("cloud", cloud);
        tx.set("app", app);
        tx.set("service", service);
        tx.set("param", JSON.toJSONString(param));
        Store.save(tx);
        for (Object key : businessInfo) {
            DynamicObject held = BusinessDataServiceHelper.newDynamicObject(TxCheckUtil.ENTITY);
            held.set("txid", String.valueOf(tx.getPkValue()));
            held.set("businesskey", String.valueOf(key));
            Store.save(held);
        }
        Object txId = tx.getPkValue();
        TXHandle open = TXHandle.current();
        if (open == null) {
            run(txId);
        } else {
            open.whenDone(() -> run(txId));
        }
    }

    private static void run(Object txId) {
        DynamicObject tx = Store.get("kdtx_tx", txId);
        if (tx == null) {
            return;
        }
        try {
            DispatchServiceHelper.invokeBizService(tx.getString("cloud"), tx.getString("app"), tx.getString("service"),
                    "invoke", JSON.parseObject(tx.getString("param"), CommonParam.class));
        } catch (RuntimeException e) {
            logger.error("transaction " + tx.getString("txname") + " " + txId + " failed, its business keys stay held: " + e, e);
            return;
        }
        DeleteServiceHelper.delete(TxCheckUtil.ENTITY, new QFilter("txid", "=", String.valueOf(txId)).toArray());
    }
}
