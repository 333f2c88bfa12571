/*
 * Blocks unauditing a sales invoice according to the financial receivable bills generated from it.
 * For each invoice it finds the downstream ar_finarbill bills and picks one representative bill.
 * It then reports errors based on that bill's status, on whether the bill has itself been pushed
 * further downstream, and on the org's ar_001 parameter, which is read once per org and cached in
 * paramMap.
 */
package kd.fi.ar.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ar.enums.BillStatusEnum;
import kd.fi.ar.helper.SystemParameterHelper;
import kd.fi.ar.validator.validatorService.ArValidatorService;
import kd.fi.arapcommon.helper.BOTPHelper;

public class SaleInvoiceUnAuditValidator extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] entities = this.getDataEntities();
		new ArValidatorService();
		Map<Long,Boolean> paramMap = new HashMap<Long, Boolean>(8);

		for (ExtendedDataEntity entity : entities) {
			DynamicObject object = entity.getDataEntity();
			//下游应收单状态必须为暂存，否则无法反审核
			Map<String, HashSet<Long>> findTargetBills = BOTPHelper.findTargetBills("ar_invoice",
					Long.valueOf(object.getLong("id")));
			// Stays null when the invoice has no downstream receivable bill, which lets every
			// check below pass.
			DynamicObject single = null;
			if(findTargetBills!=null && findTargetBills.size() > 0){
				// 查询下游目标单号状态
				DynamicObject[] bills = BusinessDataServiceHelper.load("ar_finarbill", "billstatus",
						new QFilter[] { new QFilter("id", "in", findTargetBills.get("ar_finarbill")) });
				for (DynamicObject bill : bills) {
					// The first bill not in saved status is chosen and the search stops; among
					// saved bills the first is kept unless a later one has been pushed on. For
					// example, saved A then saved-and-pushed B selects B, while saved A then
					// audited C selects C.
					if (!BillStatusEnum.SAVE.getValue().equals(bill.getString("billstatus"))) {
						single = bill;
						break;
					}
					if (single == null || BOTPHelper.isPush("ar_finarbill", bill.getLong("id"))) {
						single = bill;
					}
				}
			}
			if(single!=null){
				if(!BillStatusEnum.SAVE.getValue().equals(single.getString("billstatus"))){
					this.addErrorMessage(entity, ResManager.loadKDString("下游财务应收单状态为非暂存状态，无法反审核。", "SaleInvoiceUnAuditValidator_0", "fi-ar-opplugin"));
				}
			}

			long orgId = object.getLong("org.id");
			boolean isauto = paramMap.computeIfAbsent(orgId, e -> SystemParameterHelper.getParameterBoolean(orgId, "ar_001")).booleanValue();
			// With ar_001 on, a saved downstream bill is allowed unless it has been pushed
			// further.
			if (single != null && isauto && BillStatusEnum.SAVE.getValue().equals(single.getString("billstatus"))) {
				long finBillId = single.getLong("id");
				// 若本单已下推后续单据，提示用户：下游单据不满足删除条件，本单无法反审核。
				if(BOTPHelper.isPush("ar_finarbill", finBillId)){
					this.addErrorMessage(entity, ResManager.loadKDString("下游单据不满足删除条件，本单无法反审核。", "SaleInvoiceUnAuditValidator_3", "fi-ar-opplugin"));
				}
			}
			// With ar_001 off, any downstream bill blocks unauditing, so a non-saved bill here
			// gets this message as well as the status one.
			if (single != null && !isauto) {
				this.addErrorMessage(entity, ResManager.loadKDString("已存在下游单据，无法反审核。", "SaleInvoiceUnAuditValidator_2", "fi-ar-opplugin"));
			}
		}
	}
}
