/* Host stand-in: the host's operation pipeline. executeOperate loads the bills from the store by
 * id (or takes the given ones) and creates the plug-ins and validators bound to the entity and the
 * operation in the resources opbindings.properties ("entity.op=Class,Class"; every such file on
 * the class path is read). It fires, in the platform's order: onPreparePropertys,
 * onAddValidators, the validators (a bill with an error fails and is left out of the rest),
 * beginOperationTransaction, the operation's own effect (save; submit, audit, unaudit, invalid
 * set the bill status and save; delete; other keys have none, unless the resources optypes.properties give
 * one of these as their type: "entity.op=delete"), endOperationTransaction,
 * afterExecuteOperationTransaction. The transaction events and the effect run in a transaction
 * (joining the thread's open one); when they throw, it is rolled back and the exception goes on. */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.BillStatus;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OperationServiceHelper {
    private static final Map<String, BillStatus> STATUS = Map.of("submit", BillStatus.B, "audit", BillStatus.C,
            "unaudit", BillStatus.A, "invalid", BillStatus.D);
    private static Map<String, List<String>> bindings;
    private static Map<String, List<String>> types;

    public static OperationResult executeOperate(String operateKey, String entity, Long[] ids, OperateOption option) {
        return executeOperate(operateKey, entity, (Object[]) ids, option);
    }

    public static OperationResult executeOperate(String operateKey, String entity, Object[] ids, OperateOption option) {
        return executeOperate(operateKey, entity, BusinessDataServiceHelper.load(ids, new MainEntityType(entity)), option);
    }

    public static OperationResult executeOperate(String operateKey, String entity, DynamicObject[] bills, OperateOption option) {
        OperateOption opt = option == null ? OperateOption.create() : option;
        OperationResult result = new OperationResult();
        result.setBillCount(bills.length);
        List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        for (String className : bindings().getOrDefault(entity + "." + operateKey, Collections.emptyList())) {
            Object bound = TypesContainer.createInstance(className);
            if (bound instanceof AbstractValidator) {
                validators.addValidator((AbstractValidator) bound);
            } else {
                AbstractOperationServicePlugIn plugIn = (AbstractOperationServicePlugIn) bound;
                plugIn.initialize(opt, result);
                plugIns.add(plugIn);
            }
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        plugIns.forEach(p -> p.onPreparePropertys(prepare));
        plugIns.forEach(p -> p.onAddValidators(validators));

        ExtendedDataEntity[] extended = new ExtendedDataEntity[bills.length];
        for (int i = 0; i < bills.length; i++) {
            extended[i] = new ExtendedDataEntity(bills[i]);
        }
        Set<DynamicObject> failed = Collections.newSetFromMap(new IdentityHashMap<>());
        for (AbstractValidator validator : validators.getValidators()) {
            validator.setEntityKey(entity);
            validator.setOperateKey(operateKey);
            validator.setOption(opt);
            validator.setDataEntities(extended.clone());
            validator.validate();
            for (Map.Entry<ExtendedDataEntity, List<OperateErrorInfo>> errors : validator.getErrors().entrySet()) {
                failed.add(errors.getKey().getDataEntity());
                errors.getValue().forEach(result::addErrorInfo);
            }
        }

        List<DynamicObject> passed = new ArrayList<>();
        for (DynamicObject bill : bills) {
            if (!failed.contains(bill)) {
                passed.add(bill);
            }
        }
        BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(passed.toArray(new DynamicObject[0]));
        try (TXHandle tx = TX.required()) {
            try {
                plugIns.forEach(p -> p.beginOperationTransaction(begin));
                effect(types().getOrDefault(entity + "." + operateKey, List.of(operateKey)).get(0), entity, begin.getDataEntities());
                EndOperationTransactionArgs end = new EndOperationTransactionArgs(begin.getDataEntities());
                plugIns.forEach(p -> p.endOperationTransaction(end));
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        for (DynamicObject bill : begin.getDataEntities()) {
            result.getSuccessPkIds().add(bill.getPkValue());
        }
        result.setSuccess(failed.isEmpty());
        AfterOperationArgs after = new AfterOperationArgs(begin.getDataEntities());
        plugIns.forEach(p -> p.afterExecuteOperationTransaction(after));
        return result;
    }

    /** The operation's own effect on its bills. */
    private static void effect(String operateKey, String entity, DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            if ("delete".equals(operateKey)) {
                Store.delete(entity, bill.getPkValue());
            } else if ("save".equals(operateKey) || STATUS.containsKey(operateKey)) {
                if (STATUS.containsKey(operateKey) || bill.getString("billstatus").isEmpty()) {
                    bill.set("billstatus", STATUS.getOrDefault(operateKey, BillStatus.A).name());
                }
                Store.save(bill);
            }
        }
    }

    private static synchronized Map<String, List<String>> bindings() {
        if (bindings == null) {
            bindings = read("opbindings.properties");
        }
        return bindings;
    }

    private static synchronized Map<String, List<String>> types() {
        if (types == null) {
            types = read("optypes.properties");
        }
        return types;
    }

    /** Each key of every such resource file with its comma-separated values. */
    private static Map<String, List<String>> read(String resource) {
        Map<String, List<String>> read = new HashMap<>();
        for (Properties file : Host.properties(resource)) {
            for (String key : file.stringPropertyNames()) {
                for (String value : file.getProperty(key).split(",")) {
                    if (!value.isBlank()) {
                        read.computeIfAbsent(key, k -> new ArrayList<>()).add(value.trim());
                    }
                }
            }
        }
        return read;
    }
}
