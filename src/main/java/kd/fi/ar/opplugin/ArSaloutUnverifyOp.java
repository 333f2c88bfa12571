/*
 * Blocks the unverify operation on verify records that fail any of three checks: a voucher has
 * been generated, an entry row is written off or was written off, or the write-off type equals a
 * fixed id. Each check adds its own error, so a record can get up to three messages in one run.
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

/**
 * 反核销：
 * ¥ 已生成凭证，不允许反核销
 * ¥ 核销记录的分录只要有一行为已红冲或被红冲，不允许反核销
 * ¥ 不允许反核销核销类型为“按关联关系核销”的核销记录
 *
 */
public class ArSaloutUnverifyOp extends AbstractOperationServicePlugIn {

    /**
     * Write-off type id rejected by the third check. It is compared against writeofftypeid.id of
     * each record.
     */
    private static final Long HXLB_AR_SAL_BOTP = 1682538187484133376L;

    /**
     * Loads the flags and the write-off type that the validator reads.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("isvoucher");
        fieldKeys.add("e_hadwrittenoff");
        fieldKeys.add("e_iswrittenoff");
        fieldKeys.add("writeofftypeid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Checks every record independently. Errors are attached per data entity rather than
        // stopping at the first bad record.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject record = dataEntity.getDataEntity();
                    boolean isVoucher = record.getBoolean("isvoucher");
                    if (isVoucher) {
                        addErrorMessage(dataEntity,ResManager.loadKDString("核销记录已生成凭证，无法反核销。", "ArSaloutUnverifyOp_0", "fi-ar-opplugin", new Object[0]));
                    }

                    DynamicObjectCollection entries = record.getDynamicObjectCollection("entry");
                    for (DynamicObject entry : entries) {
                        boolean hadWrittenOff = entry.getBoolean("e_hadwrittenoff");
                        boolean isWrittenOff = entry.getBoolean("e_iswrittenoff");
                        if(hadWrittenOff || isWrittenOff){
                            addErrorMessage(dataEntity,ResManager.loadKDString("红冲或被红冲的应收开票核销记录无法反核销。", "ArSaloutUnverifyOp_1", "fi-ar-opplugin", new Object[0]));
                            // Stops after the first flagged row, so a record gets at most one
                            // written-off message however many rows match.
                            break;
                        }
                    }

                    // The primitive long is boxed to Long for equals, so the comparison is by
                    // value. A record with no write-off type reads 0 and passes.
                    long writeOffTypeId = record.getLong("writeofftypeid.id");
                    if (HXLB_AR_SAL_BOTP.equals(writeOffTypeId)) {
                        addErrorMessage(dataEntity,ResManager.loadKDString("按关联关系核销的核销记录不允许手工反核销。", "ArSaloutUnverifyOp_2", "fi-ar-opplugin", new Object[0]));
                    }
                }
            }
        });
    }
}
