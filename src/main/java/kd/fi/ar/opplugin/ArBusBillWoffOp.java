/*
 * Guards the reversal operation on ar_busbill documents, and stops it from processing any of them
 * once one fails. onPreparePropertys adds the fields the checks read. The validator registered in
 * onAddValidators then adds error messages to each failing bill. A bill fails when a linked
 * ar_finarbill has status A or B, when no entry is left unreversed, or when its source type is
 * fromeas. beginOperationTransaction then empties the entity array when the result's bill count
 * differs from the number of entities passed in.
 */
package kd.fi.ar.opplugin;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.helper.BOTPHelper;

/**
 * 冲回业务操作插件
 */
public class ArBusBillWoffOp extends ArBaseOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // 预加载属性
        List<String> lst = e.getFieldKeys();
        // Of these keys, e_iswriteoff and billsrctype are read by the validator below, and adding
        // them here makes them load on each entity.
        lst.add("org");
        lst.add("e_uninvoicedamt");
        lst.add("e_uninvoicedqty");
        lst.add("e_taxrate");
        lst.add("e_iswriteoff");
        // 单据来源
        lst.add("billsrctype");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // 注册自定义验证器
        e.addValidator(new AbstractValidator() {

            @Override
            public void validate() {
                // 获得所有要校验的数据
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    // 获得动态对象模型
                    DynamicObject info = dataEntity.getDataEntity();
                    // 查找暂估应收单对应的财务应收单id
                    final Map<String, HashSet<Long>> targetBills = BOTPHelper.findTargetBills("ar_busbill", info.getLong("id"));
                    // The downstream ids come back grouped by entity key, looked up from this
                    // bill's id; only the ar_finarbill group is used here.
                    final Set<String> keySet = targetBills.keySet();
                    // When no financial receivable bill is linked, the status check is skipped and
                    // the bill can still pass.
                    if (keySet.contains("ar_finarbill")) {
                        // 逐张检查下游财务应收单
                        final HashSet<Long> finBillSet = targetBills.get("ar_finarbill");
                        final Iterator<Long> iterator = finBillSet.iterator();
                        // Every id in the set is checked; the first in-progress bill found
                        // adds the message and ends the loop.
                        while (iterator.hasNext()) {
                            // Each id is loaded with only billstatus, one lookup per downstream
                            // bill, until an in-progress one is found.
                            final DynamicObject finBill = BusinessDataServiceHelper.loadSingle(iterator.next(), "ar_finarbill",
                                    "billstatus");
                            // 财务应收单状态为A或B（在途）时，不允许冲回
                            if ("A".equals(finBill.getString("billstatus"))
                                    || "B".equals(finBill.getString("billstatus"))) {
                                addErrorMessage(dataEntity,
                                        ResManager.loadKDString("存在在途的财务应收单，无法冲回。",
                                                "ArBusBillWoffOp_1", "fi-ar-opplugin", new Object[0]));
                                // The break ends only the downstream loop; the entry and source
                                // checks below still run, so one bill can collect several
                                // messages.
                                break;
                            }
                        }
                    }
                    // 如果明细分录都已经冲回，无须再次冲回
                    boolean isWriteoff = true;
                    // An empty entry collection leaves the flag true, so a bill with no entries
                    // also gets the already-reversed message; one entry with e_iswriteoff false is
                    // enough to clear it.
                    for (DynamicObject entry : info.getDynamicObjectCollection("entry")) {
                        if (!entry.getBoolean("e_iswriteoff")) {
                            isWriteoff = false;
                            break;
                        }
                    }
                    if (isWriteoff) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("已经被冲回的明细分录不需要再次冲回。",
                                "ArBusBillWoffOp_2", "fi-ar-opplugin", new Object[0]));
                    }
                    // fromeas 从EAS集成来的数据，不允许冲回
                    if ("fromeas".equals(info.getString("billsrctype"))) {
                        final String message = ResManager.loadKDString("暂估应收单为EAS集成的数据，为保证数据一致性，不允许“冲回”。", "ArBusBillWoffOp_3", "fi-ar-opplugin", new Object[0]);
                        addErrorMessage(dataEntity, message);
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // 有单据未通过校验时，不处理任何单据
        if (operationResult.getBillCount() != e.getDataEntities().length) {
            // For example, if three bills arrive but the result counts two, the counts differ and
            // the array becomes empty, so none of the three is processed, not even the two that
            // passed.
            e.setDataEntities(new DynamicObject[]{});
        }
    }
}
