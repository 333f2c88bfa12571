/*
 * Checks whether receivable verification records may be un-verified, using two validators
 * registered in onAddValidators. The inline validator runs three separate checks on each record: a
 * voucher already generated, any entry flagged e_hadwrittenoff or e_iswrittenoff, and a write-off
 * type id equal to one of the two constants. Each failing check adds its own message.
 * ArOriginalUnVerifyValidator is registered after it.
 */
package kd.fi.ar.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.arapcommon.validator.ArOriginalUnVerifyValidator;

/**
 * 应收核销记录反核销操作插件
 */
public class ArOriginalUnverifyOp extends AbstractOperationServicePlugIn {

    /**
     * 按关联关系核销
     */
    private static final Long HXLB_AR_ORIGINAL_VERIFY_QTY_BOTP = 1693748335779055616L;
    /**
     * Second write-off type id; a record whose writeofftypeid.id equals either constant is
     * rejected by the validator below.
     */
    private static final Long HXLB_AR_ORIGINAL_VERIFY_AMOUNT_BOTP = 1693749472343164928L;

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 添加字段
        List<String> fieldKeys = e.getFieldKeys();
        // isvoucher, e_hadwrittenoff, e_iswrittenoff and writeofftypeid are the keys the inline
        // validator reads from each record.
        fieldKeys.add("isvoucher");
        fieldKeys.add("billno");
        fieldKeys.add("org");
        fieldKeys.add("e_hadwrittenoff");
        fieldKeys.add("e_iswrittenoff");
        fieldKeys.add("writeofftypeid");
        fieldKeys.add("entry.billid");
        fieldKeys.add("entry.billno");
        fieldKeys.add("entry.billentryid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 校验核销记录是否能反核销
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                final ExtendedDataEntity[] dataEntities = getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    final DynamicObject record = dataEntity.getDataEntity();
                    // 已生成凭证不能反核销
                    boolean isvoucher = record.getBoolean("isvoucher");
                    // This check does not end the loop, so a record with a voucher is still
                    // checked below and can gather more messages.
                    if (isvoucher) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("核销记录已生成凭证，无法反核销。", "ArOriginalUnverifyOp_0", "fi-ar-opplugin", new Object[0]));
                    }
                    DynamicObjectCollection entrys = record.getDynamicObjectCollection("entry");
                    for (DynamicObject entry : entrys) {
                        boolean hadWrittenOff = entry.getBoolean("e_hadwrittenoff");
                        boolean isWrittenOff = entry.getBoolean("e_iswrittenoff");
                        // Either flag on any single entry is enough, and the break keeps a record
                        // to one such message however many entries are flagged.
                        if (hadWrittenOff || isWrittenOff) {
                            // 红冲或被红冲的应收开票核销记录无法反核销
                            addErrorMessage(dataEntity, ResManager.loadKDString("红冲或被红冲的应收开票核销记录无法反核销。", "ArOriginalUnverifyOp_1", "fi-ar-opplugin", new Object[0]));
                            // 一个核销记录只要有一行分录符合条件，就整体不允许反核销
                            break;
                        }
                    }
                    // The type id is read as a primitive long and boxed when passed to
                    // Long.equals, so the comparison is by value.
                    long writeOffTypeId = record.getLong("writeofftypeid.id");
                    if (HXLB_AR_ORIGINAL_VERIFY_QTY_BOTP.equals(writeOffTypeId) || HXLB_AR_ORIGINAL_VERIFY_AMOUNT_BOTP.equals(writeOffTypeId)) {
                        // 按关联关系核销的核销记录不允许手工反核销
                        addErrorMessage(dataEntity, ResManager.loadKDString("按关联关系核销的核销记录不允许手工反核销。", "ArOriginalUnverifyOp_2", "fi-ar-opplugin", new Object[0]));
                    }
                }
            }
        });
        // 追加反核销校验器
        e.addValidator(new ArOriginalUnVerifyValidator());
    }
}
