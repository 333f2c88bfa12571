/*
 * Blocks the unaudit of financial receivable bills ("ar_finarbill") when settle records, write-off
 * bills, adjusting business bills, revenue confirmation transactions or verify records tied to
 * them would be left out of step. validate walks the entities once to gather bill ids, org ids and
 * three filtered id lists, runs batched queries through the private helpers, then walks the
 * entities again to attach error messages per bill. A bill can collect several messages. A
 * continue in the second pass skips only the rest of that pass. The three verify-record checks
 * after the loop still run for every bill.
 */
package kd.fi.ar.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ar.validator.validatorService.ArValidatorService;
import kd.fi.arapcommon.enums.ARSettleStatusEnum;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.helper.ArRevUnVerifyValidatorHelper;
import kd.fi.arapcommon.helper.BOTPNewHelper;
import kd.fi.arapcommon.helper.SettleRecordValidateHelper;
import kd.fi.arapcommon.kdtx.ec.ECServiceHelper;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;

public class FinarBillUnaudValidator extends AbstractValidator{

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		// Read once per validation. When false, redSettleRecordBillIds stays empty and
		// validateRecSettleRecord returns at once without querying.
		boolean redAllSettleRecord = CommonSettleServiceHelper.isRedAllSettleRecord();
		List<Long> allFinArBillId = new ArrayList<>(64);
		Set<Long> orgIds = new HashSet<>(8);
		List<Long> redSettleRecordBillIds = new ArrayList<>(64);
		List<Long> maybePremiumIds = new ArrayList<>(64);
		List<Long> srcTypeNotNullBillIds = new ArrayList<>(64);

		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject finArBill = dataEntity.getDataEntity();
			long billId = finArBill.getLong("id");
			String sourceBillId = finArBill.getString("sourcebillid");

			orgIds.add(finArBill.getLong("org.id"));
			allFinArBillId.add(billId);
			// A bill qualifies for the red settle record check only if it is not a write-off, not
			// a transfer and its settle status is not "unsettle".
			if(redAllSettleRecord && !finArBill.getBoolean("iswrittenoff")
					&& !finArBill.getBoolean("istransfer")
					&& !"unsettle".equals(finArBill.getString("settlestatus"))){
				redSettleRecordBillIds.add(billId);
			}
			// Collects the source ids of write-off bills so their sources can be tested for
			// ispremium. Nothing is collected when the option variables hold "fiar_unaduit_mode".
			// Long.parseLong throws NumberFormatException if sourcebillid is not numeric.
			if(finArBill.getBoolean("iswrittenoff") && !ObjectUtils.isEmpty(sourceBillId) && !this.getOption().getVariables().containsKey("fiar_unaduit_mode")){
				maybePremiumIds.add(Long.parseLong(sourceBillId));
			}
			if(!ObjectUtils.isEmpty(finArBill.getString("sourcebilltype"))){
				srcTypeNotNullBillIds.add(billId);
			}
		}
		// Returns messages keyed by bill id. A bill with no entry, or an empty message, passes
		// this check in the second loop.
		Map<Long, String> validateRecordMessageMap = SettleRecordValidateHelper.validate4Bill(allFinArBillId,orgIds,
				"ar","unaudit");

		// validateRecSettleRecord removes ids from the list it is given. That is harmless here
		// because redSettleRecordBillIds is not read again.
		Set<Long> hasSettleRecordBillIds = validateRecSettleRecord(redSettleRecordBillIds, orgIds);
		Set<String> srcPremiumBillIds = validateSrcIsPremium(maybePremiumIds);
		Map<Long, Set<String>> finAp4AdjustBillMessageMap = validatorBusWriteOff(srcTypeNotNullBillIds, orgIds);
		Set<Long> revcfUnFinishedFinArIds = validateTarRevcfFinished(allFinArBillId);

        ArValidatorService vService = new ArValidatorService();
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject finArBill = dataEntity.getDataEntity();
			long billId = finArBill.getLong("id");
			String sourceBillId = finArBill.getString("sourcebillid");

			// With a message present and a status other than UNSETTLE, the message is reported and
			// the bill's remaining checks in this loop are skipped. An unsettled bill that is
			// neither premium nor transfer has its message ignored.
			String validateRecordMessage = validateRecordMessageMap.get(billId);
			if(!ObjectUtils.isEmpty(validateRecordMessage)){
				if(!ARSettleStatusEnum.UNSETTLE.getValue().equals(finArBill.getString("settlestatus"))){
					this.addErrorMessage(dataEntity,validateRecordMessage);
					continue;
				}
				//质保金、债权转移单据的结算记录校验不通过时不允许反审核
				if(finArBill.getBoolean("ispremium") || finArBill.getBoolean("istransfer")){
					// The match is a substring test against the localized text, so it depends on
					// the message from SettleRecordValidateHelper containing that exact loaded
					// string.
					if(validateRecordMessage.contains(ResManager.loadKDString("已生成凭证","FinarBillUnaudValidator_1",
							"fi-ar-opplugin",new Object[0]))){
						if(finArBill.getBoolean("ispremium")){
							this.addErrorMessage(dataEntity,ResManager.loadKDString("“转出质保金”的结算记录已生成凭证，无法反审核。",
									"FinarBillUnaudValidator_14","fi-ar-opplugin",new Object[0]));
						}else{
							this.addErrorMessage(dataEntity,ResManager.loadKDString("债权转移结算记录已生成凭证，无法反审核。",
									"FinarBillUnaudValidator_2","fi-ar-opplugin",new Object[0]));
						}
						continue;
					}else{
						this.addErrorMessage(dataEntity,validateRecordMessage);
						continue;
					}
				}
			}

			// No continue follows, so this error can stack with the checks below.
			if (hasSettleRecordBillIds.contains(billId)){
				this.addErrorMessage(dataEntity,ResManager.loadKDString("单据对应的结算记录需要被红冲，请到结算记录列表执行反结算，不允许反审核！",
						"SettleRecordValidateHelper_5",
						"fi-arapcommon",new Object[0]));
			}

			if(finArBill.getBoolean("istransfer") && finArBill.getBoolean("iswrittenoff")){
				this.addErrorMessage(dataEntity,ResManager.loadKDString("单据编号%s：债权转移业务的冲销单不允许反审核。",
						"FinarBillUnaudValidator_7","fi-ar-opplugin",new Object[]{
								finArBill.getString("billno")}));
			}

			// srcPremiumBillIds holds ids read as strings, so a match needs sourcebillid in the
			// same string form.
			if(!ObjectUtils.isEmpty(sourceBillId) && srcPremiumBillIds.contains(sourceBillId)){
				this.addErrorMessage(dataEntity,ResManager.loadKDString("质保金的冲销单据不允许反审核。",
						"FinApBillUnAuditValidator_6",
						"fi-ap-opplugin",new Object[0]));
			}

            //check whether is closed account
            String errorMessageOther = vService.closeAccountValidate(dataEntity, "ar_finarbill", "bookdate");
            // closeAccountValidate checks the bill's "bookdate" against the closed-account state;
            // a non-empty result is added as an error.
            if(!"".equals(errorMessageOther)){
                this.addErrorMessage(dataEntity,errorMessageOther);
            }

			// A set can hold up to two distinct messages, one for a vouchered adjusting bill and
			// one for downstream bills.
			Set<String> adjustBillMessages = finAp4AdjustBillMessageMap.get(billId);
			if(!ObjectUtils.isEmpty(adjustBillMessages)){
				for(String adjustBillMessage : adjustBillMessages) {
					this.addErrorMessage(dataEntity,adjustBillMessage);
				}
			}

			// Filled by validateTarRevcfFinished, which maps unfinished revenue confirmation bills
			// back to their source financial bills.
			if(revcfUnFinishedFinArIds.contains(billId)){
				this.addErrorMessage(dataEntity,ResManager.loadKDString("财务应收单关联的收入确认单存在未完成的分布式事务，不能反审核，"
								+ "请通过收入确认单的“联查>联查事务日志”功能查看对应的信息或在“分布式管理>分布式事务>事务查询”菜单查看相关信息。",
						"FinarBillUnaudValidator_13",
						"fi-ar-opplugin",new Object[0]));
			}
		}
		//应收收入核销记录
		arRevUnVerifyValidator(dataEntities,allFinArBillId);
		//应收出库核销记录
		arSaloutUnVerifyValidator(dataEntities,allFinArBillId);
		//应收开票核销记录
		arOriginalUnVerifyValidator(dataEntities,allFinArBillId);
	}

	/**
	 * 查询作为母单或子单存在结算记录的单据
	 */
	private Set<Long> validateRecSettleRecord(List<Long> billIds,Set<Long> orgIds){
		// Returning early avoids an "in" filter with an empty list.
		if(billIds.isEmpty()){
			return new HashSet<>(2);
		}

		Set<Long> errorBillIds = new HashSet<>(16);
		//查询母单结算记录
		DynamicObjectCollection asMainRecords =
				QueryServiceHelper.query("ap_settlerecord","mainbillid",
				new QFilter[]{new QFilter("mainbillid","in",billIds)});
		// First pass matches bills acting as the main bill of any settle record. No org filter is
		// applied here, unlike the entry query below.
		for (DynamicObject asMainRecord : asMainRecords) {
			errorBillIds.add(asMainRecord.getLong("mainbillid"));
		}

		// Drops bills already flagged so the entry query only looks at the rest. This changes the
		// caller's list.
		billIds.removeAll(errorBillIds);

		if(!billIds.isEmpty()){
			//查询子单结算记录
			DynamicObjectCollection asAssRecords =
					QueryServiceHelper.query("ap_settlerecord","entry.billid",
							new QFilter[]{new QFilter("entry.billid","in",billIds),new QFilter("org","in",orgIds)});
			// Each settle record entry whose billid is in the list marks that bill.
			for (DynamicObject asAssRecord : asAssRecords) {
				errorBillIds.add(asAssRecord.getLong("entry.billid"));
			}
		}
		return errorBillIds;
	}
	/**
	 * 查询源单中的质保金单据
	 */
	private Set<String> validateSrcIsPremium(List<Long> billIds){
		if(billIds.isEmpty()){
			return new HashSet<>(2);
		}

		Set<String> errorBillIds = new HashSet<>(16);
		QFilter filter = new QFilter("id","in",billIds);
		// Only source bills with ispremium true are returned. Their ids go into the set as strings
		// so they can be compared with sourcebillid.
		filter.and(new QFilter("ispremium","=",true));
		DynamicObjectCollection premiumBills= QueryServiceHelper.query("ar_finarbill","id",
				new QFilter[]{filter});
		for (DynamicObject bill : premiumBills) {
			errorBillIds.add(bill.getString("id"));
		}
		return errorBillIds;
	}

	private Set<Long> validateTarRevcfFinished(List<Long> allFinArBillId){
		Set<Long> revcfUnFinishedFinArIds = new HashSet<>(64);
		QFilter filter = new QFilter("sourcebillid","in",allFinArBillId);
		// Only revenue confirmation bills whose billsrctype equals BillSrcTypeEnum.PARAM and whose
		// source is one of these bills are checked.
		filter.and(new QFilter("billsrctype","=", BillSrcTypeEnum.PARAM.getValue()));
		DynamicObjectCollection revcfmBills= QueryServiceHelper.query("ar_revcfmbill",
				"id,sourcebillid",
				new QFilter[]{filter});
		if(ObjectUtils.isEmpty(revcfmBills)){
			return revcfUnFinishedFinArIds;
		}

		// Keyed by revenue bill id as a string to match the ids ECServiceHelper returns. Several
		// revenue bills can map to the same financial bill.
		Map<String,Long> revcf4FinArMap = new HashMap<>(32);
		for(DynamicObject revcfmBill : revcfmBills){
			revcf4FinArMap.put(revcfmBill.getString("id"),revcfmBill.getLong("sourcebillid"));
		}
		//未完成的收入确认单id
		Set<String> unfinishedTxBillIds = ECServiceHelper.loadAllUnfinishedTxBillId(new ArrayList<>(revcf4FinArMap.keySet()));
		if(ObjectUtils.isEmpty(unfinishedTxBillIds)){
			return revcfUnFinishedFinArIds;
		}

		for(String unfinishedTxBillId : unfinishedTxBillIds){
			// Turns each unfinished revenue bill id back into its source financial bill id.
			revcfUnFinishedFinArIds.add(revcf4FinArMap.get(unfinishedTxBillId));
		}
		return revcfUnFinishedFinArIds;
	}

	private Map<Long, Set<String>> validatorBusWriteOff(List<Long> billIds, Set<Long> orgIds) {
		Map<Long, Set<String>> result = new HashMap<>(16);
		if(billIds.isEmpty()){
			return result;
		}
		//调整类业务单据
		QFilter qf = new QFilter("isadjust","=",true);
		qf.and("srcfinbillid", "in", billIds);
		qf.and("org","in",orgIds);
		// Selecting entry.id yields one row per entry. A bill with three entries appears three
		// times; the map put repeats harmlessly and each entry row id is kept.
		DynamicObjectCollection busBills = QueryServiceHelper.query("ar_busbill","id,srcfinbillid,isvoucher,entry.id", new QFilter[]{qf});
		if(busBills.isEmpty()){
			return result;
		}
		Map<Long, Long> busId4FinIdMap = new HashMap<>(32);
		List<Long> busEntryRowIds = new ArrayList<>(32);
		for(DynamicObject busBill : busBills){
			long busId = busBill.getLong("id");
			long finApBillId = busBill.getLong("srcfinbillid");
			busId4FinIdMap.put(busId,finApBillId);
			busEntryRowIds.add(busBill.getLong("entry.id"));

			if(busBill.getBoolean("isvoucher")) {
				// getOrDefault plus put creates the set once per bill. Because it is a set,
				// repeated rows of a vouchered bill add the message only once.
				Set<String> errorMessages = result.getOrDefault(finApBillId,new HashSet<>(4));
				errorMessages.add(ResManager.loadKDString("上游暂估应收单的冲回单据已生成凭证，无法反审核。",
						"FinarBillUnaudValidator_6","fi-ar-opplugin",new Object[0]));
				result.put(finApBillId,errorMessages);
			}
		}
		//捞取冲回单的下游单据
		Map<Long, Map<String, List<Long>>> allTargetBillIdsMap =
				BOTPNewHelper.loadAllTargetBillIds("ar_busbill",
						"entry",busId4FinIdMap.keySet().toArray(new Long[0]),
						busEntryRowIds.toArray(new Long[0]));
		// No downstream links means only the voucher messages gathered above apply.
		if(allTargetBillIdsMap.isEmpty()){
			return result;
		}
		for(Map.Entry<Long, Map<String, List<Long>>> entrySet : allTargetBillIdsMap.entrySet()){
			// Keys are adjusting bill ids, mapped back to the financial bill. A key missing from
			// busId4FinIdMap is skipped.
			Long finApBillId = busId4FinIdMap.get(entrySet.getKey());
			if(finApBillId == null){
				continue;
			}
			Map<String, List<Long>> targetBillIdsMap = entrySet.getValue();
			//只要存在就不允许反审核
			if(!targetBillIdsMap.isEmpty()){
				// Any non-empty target map, whatever the downstream bill types, blocks the
				// unaudit.
				Set<String> errorMessages = result.getOrDefault(finApBillId, new HashSet<>(4));
				errorMessages.add(ResManager.loadKDString("下游冲回单已存在下游单据，无法反审核。",
						"FinarBillUnaudValidator_5","fi-ar-opplugin",new Object[0]));
				result.put(finApBillId,errorMessages);
			}
		}
		return result;
	}


	/**
	 * 应收开票核销记录
	 */
	private void arOriginalUnVerifyValidator(ExtendedDataEntity[] datas, List<Long> billPks) {
		// Rows are one per entry whose billid is among the bills. No records means no messages and
		// no further work.
		DynamicObjectCollection records =  QueryServiceHelper.query("ar_originalwfrecord","id,isvoucher,entry.billid,entry.e_hadwrittenoff,entry.e_iswrittenoff,entry.assbillid",new QFilter[]{
				new QFilter("entry.billid","in", billPks)
		});
		if (ObjectUtils.isEmpty(records)) {
			return;
		}
		// true selects the invoicing wording of the messages.
		originalAndSaloutValidator(datas, records,true);
	}

	/**
	 * 应收出库核销记录
	 */
	private void arSaloutUnVerifyValidator(ExtendedDataEntity[] datas, List<Long> billPks) {
		DynamicObjectCollection records =  QueryServiceHelper.query("ar_saloutwfrecord","id,isvoucher,entry.billid,entry.e_hadwrittenoff,entry.e_iswrittenoff,entry.assbillid",new QFilter[]{
				new QFilter("entry.billid","in", billPks)
		});
		if (ObjectUtils.isEmpty(records)) {
			return;
		}
		// false selects the sales outbound wording.
		originalAndSaloutValidator(datas, records,false);
	}

	/**
	 * 核销记录已生成凭证或已被红冲时，提示不允许反审核
	 * @param isOriginal 应收开票核销记录=true，应收出库核销记录=false
	 */
	private void originalAndSaloutValidator(ExtendedDataEntity[] datas, DynamicObjectCollection records, boolean isOriginal) {
		// Two id sets are built: isvoucher is a record-level flag, so every entry of a vouchered
		// record marks its bill, while e_hadwrittenoff is read per entry.
		Set<Long> isvoucherIdSet = new HashSet<>(records.size());
		Set<Long> isWriteOffIdSet = new HashSet<>(records.size());
		for (DynamicObject record : records) {
			boolean isvoucher = record.getBoolean("isvoucher");
			boolean isWriteOff = record.getBoolean("entry.e_hadwrittenoff");
			long arBillId = record.getLong("entry.billid");
			if (isvoucher) {
				isvoucherIdSet.add(arBillId);
			}
			if (isWriteOff) {
				isWriteOffIdSet.add(arBillId);
			}
		}
		// Both the voucher and the red-offset message can be added to the same bill.
		for (ExtendedDataEntity data : datas) {
			DynamicObject finArBill = data.getDataEntity();
			long id = finArBill.getLong("id");
			//可能同时存在多条错误信息
			if (isvoucherIdSet.contains(id)) {
				if (isOriginal) {
					this.addErrorMessage(data, ResManager.loadKDString("财务应收单对应应收开票核销记录已生成凭证，无法反审核。", "FinarBillUnaudValidator_11", "fi-ar-opplugin",
							new Object[0]));
				} else {
					this.addErrorMessage(data, ResManager.loadKDString("财务应收单对应应收出库核销记录已生成凭证，无法反审核。", "FinarBillUnaudValidator_9", "fi-ar-opplugin",
							new Object[0]));
				}
			}
			if (isWriteOffIdSet.contains(id)) {
				if (isOriginal) {
					this.addErrorMessage(data, ResManager.loadKDString("财务应收单对应的应收开票核销记录已被红冲，无法反审核。", "FinarBillUnaudValidator_12", "fi-ar-opplugin",
							new Object[0]));
				} else {
					this.addErrorMessage(data, ResManager.loadKDString("财务应收单对应的应收出库核销记录已被红冲，无法反审核。", "FinarBillUnaudValidator_10", "fi-ar-opplugin",
							new Object[0]));
				}
			}
		}
	}

	private void arRevUnVerifyValidator(ExtendedDataEntity[] datas, List<Long> billPks) {

		// Loads full objects rather than query rows because ArRevUnVerifyValidatorHelper takes the
		// whole record and the entry collection is read from it.
		DynamicObject[] records = BusinessDataServiceHelper.load("ar_revcrm_verifyrecord","id,isvoucher,entry.billid,entry.revbillid,entry.e_hadwrittenoff,entry.e_iswrittenoff",new QFilter[]{
				new QFilter("entry.billid","in", billPks)
		});

		Set<Long> errBillIds = new HashSet<>(8);
		for (DynamicObject record : records) {
			//校验收入核销记录，如果存在校验不通过，汇总反审核的单据到errBillIds
			if (!ArRevUnVerifyValidatorHelper.unVerifyValidator(record)){
				DynamicObjectCollection entrys = record.getDynamicObjectCollection("entry");
				for (DynamicObject entry : entrys) {
					errBillIds.add(entry.getLong("billid"));
				}
			}
		}

		// A single combined message lists the four conditions, since the helper's result does not
		// say which one failed.
		String errMessage = ResManager.loadKDString("反审核失败，请检查以下内容："
				+ "1.应收收入核销记录未生成凭证；" + "2.应收收入核销记录未被红冲；" + "3.应收收入核销记录非红冲生成；" + "4.应收收入核销记录生成的收入确认调整单未生成凭证。", "FinarBillUnaudValidator_8",
				"fi-ar-opplugin", new Object[0]);
		for (ExtendedDataEntity data : datas) {
			DynamicObject bill = data.getDataEntity();
			Long billId = bill.getLong("id");
			if (errBillIds.contains(billId)){
				//只要在需校验数据内的，都按照相同的文案提示
				this.addErrorMessage(data, errMessage);
			}
		}
	}


}
