/* Replacement for the shared AR/AP module's unverify check of AR invoicing write-off records: the
 * records of a bill row are undone newest first, so a record is stopped while a later record of the
 * same org, not undone with it, still writes off one of its rows (entry.billentryid). */
package kd.fi.arapcommon.validator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ArOriginalUnVerifyValidator extends AbstractValidator {

    @Override
    public void validate() {
        List<Object> batch = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity data : dataEntities) {
            batch.add(data.getBillPkId());
        }
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject record = data.getDataEntity();
            for (DynamicObject row : record.getDynamicObjectCollection("entry")) {
                QFilter later = new QFilter("entry.billentryid", "=", row.getLong("billentryid"))
                        .and("org", "=", record.getLong("org.id")).and("id", ">", record.getPkValue()).and("id", "not in", batch);
                if (QueryServiceHelper.exists(getEntityKey(), later.toArray())) {
                    addErrorMessage(data, ResManager.loadKDString("核销记录%1$s：单据%2$s还有其后的核销记录，请先反核销其后的核销记录。",
                            "ArOriginalUnVerifyValidator_0", "fi-arapcommon", record.getString("billno"), row.getString("billno")));
                    break;
                }
            }
        }
    }
}
