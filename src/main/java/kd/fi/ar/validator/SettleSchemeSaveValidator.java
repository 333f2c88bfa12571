/*
 * Validates a settlement scheme before saving. Its rule entry must have rows. Its
 * applicable-organization entry is first cleaned of rows without an org, and must then be
 * non-empty and free of duplicate orgs.
 */
package kd.fi.ar.validator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class SettleSchemeSaveValidator extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] datas = this.getDataEntities();
		List<Object> orgPkList = new ArrayList<>();
		for (ExtendedDataEntity data : datas) {
			// The list is reused across schemes, so it is cleared to keep one scheme's orgs from
			// counting as duplicates in the next.
			orgPkList.clear();
			DynamicObject info = data.getDataEntity();
			// 结算执行分录
			DynamicObjectCollection ruleEntry = info.getDynamicObjectCollection("ruleentry");
			// There is no continue here, so a scheme with no rule rows still has its org entry
			// checked and may collect both errors.
			if (ruleEntry == null || ruleEntry.size() == 0) {
				this.addErrorMessage(data, ResManager.loadKDString("结算执行规则分录无有效数据。", "SettleSchemeSaveValidator_0", "fi-ar-opplugin"));
			}
			// 适用组织
			DynamicObjectCollection orgEntry = info.getDynamicObjectCollection("orgentry");
			if (orgEntry != null && orgEntry.size() > 0) {
				// Removing from the end keeps the indices of rows not yet visited unchanged; the
				// removal changes the entity that is being saved.
				for (int i = orgEntry.size() - 1; i >= 0; i--) {
					DynamicObject entry = (DynamicObject) orgEntry.get(i);
					if (entry.getDynamicObject("org") == null) {
						orgEntry.remove(i);
					}
				}
			}

			if (orgEntry == null || orgEntry.size() == 0) {
				this.addErrorMessage(data, ResManager.loadKDString("“适用组织”分录无有效数据。", "SettleSchemeSaveValidator_1", "fi-ar-opplugin"));
				continue;
			}

			int size = orgEntry.size();
			for (int i = 0; i < size; i++) {
				DynamicObject entry = (DynamicObject) orgEntry.get(i);
				DynamicObject org = entry.getDynamicObject("org");
				// Duplicates are compared by primary key value; the first repeat is reported once
				// and stops checking this scheme.
				if (orgPkList.contains(org.getPkValue())) {
					this.addErrorMessage(data, ResManager.loadKDString("适用组织分录有重复数据，请检查。", "SettleSchemeSaveValidator_2", "fi-ar-opplugin"));
					break;
				}
				orgPkList.add(org.getPkValue());
			}
		}
	}
}
