/*
 * Undoes the audit of revenue confirmation bills ("ar_revcfmbill") and reverses the effects that
 * audit had. Before the transaction body runs, the header and entry inventory costs are zeroed.
 * After it, the plugin pushes bill data to the sales-order settlement helper. Bills that carry a
 * verify status then get a nested "fakeunaudit" and have their automatic verification undone.
 * Bills flagged as write-off bills have their verify records reversed, their source bills reset
 * and validated, and are then deleted. The "nochk" option variable links the nested call to
 * onAddValidators, which drops the unaudit validator when that key is present.
 */
package kd.fi.ar.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ar.mservice.helper.VerifyServiceHelper;
import kd.fi.ar.mservice.verify.ArSaloutAutoVerifyService;
import kd.fi.ar.mservice.verify.VerifyServiceFactory;
import kd.fi.ar.validator.ArRevcfmUnAuditValidator;
import kd.fi.arapcommon.enums.ARVerifyStatusEnum;
import kd.fi.arapcommon.helper.ArApProcessParamsHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.helper.Settle4ScmcHelper;
import kd.fi.arapcommon.opplugin.ArapBaseOp;
import kd.fi.arapcommon.service.AbstractVerifyTemplate;
import kd.fi.arapcommon.service.IAutoVerifyService;
import kd.fi.arapcommon.validator.UnFinishECValidator;

public class ArRevcfmBillUnAuditOp extends ArapBaseOp{
	private final static Log LOGGER = LogFactory.getLog(ArRevcfmBillUnAuditOp.class);
	
	/**
	 * Runs after the transaction body. The sales-order sync, the auto-verify undo and the
	 * write-off cleanup happen in that order, and each uses the same loaded entities.
	 */
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		
		DynamicObject[] entities = e.getDataEntities();
		List<Object> canUnVerifyPks = new ArrayList<>();
		// Any bill whose verify status is not the unverified value is collected, so both partly
		// and fully verified bills take the fakeunaudit path.
		for (DynamicObject entity : entities) {
			String verifyStatus = entity.getString("verifystatus");
			// 不是未核销
			if(!ARVerifyStatusEnum.UNVERIFY.getValue().equals(verifyStatus)) {
				canUnVerifyPks.add(entity.getPkValue());
			}
		}
		
		//同步配置 start
		List<Map<String, Object>> params = new ArrayList<>();
		// The sync params are built from every bill in the batch, not only the verified ones.
		ArApProcessParamsHelper.processRevcfmToSmParams(params, entities, false);
		Settle4ScmcHelper.disposeArRevcfmToSalOrder(params);
		//同步配置 end
		
		if (canUnVerifyPks.size() > 0) {
			// "ishasright" and "nochk" are passed so the nested operation runs without the checks
			// that test whether the bill is already verified.
			OperateOption option = OperateOption.create();
			option.setVariableValue("ishasright", "true");
			option.setVariableValue("nochk", "true");// 不检查单据是否已经核销
			OperationResult result = OperationServiceHelper.executeOperate("fakeunaudit", "ar_revcfmbill",
					canUnVerifyPks.toArray(), option);
			// A failed result goes to assertResult before the auto-verify undo below is reached.
			if (!result.isSuccess()) OperationHelper.assertResult(result);
			
			// Undoes automatic verification for the same primary keys. It runs only after
			// fakeunaudit has been executed on them.
			IAutoVerifyService service = new ArSaloutAutoVerifyService();
			service.unAutoVerify(canUnVerifyPks.toArray(),false);
		}
		
		// Runs for every bill, whether or not it had a verify status. Bills not flagged
		// iswrittenoff are ignored inside.
		writtenOffBillUnDelete(entities);
		
	}
	
	/**
	 * Adds the fields read later: verifystatus, iswrittenoff and sourcebillid in
	 * endOperationTransaction, and the header and entry inventory cost fields zeroed in
	 * beginOperationTransaction.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> lst = e.getFieldKeys();
		lst.add("org");
		lst.add("asstacttype");
		lst.add("asstact");
		lst.add("billtype");
		lst.add("verifystatus");
		lst.add("currency");
		lst.add("sourcebillid");
		lst.add("sourcebilltype");
		lst.add("inventorycost");
		lst.add("e_inventorycost");
		lst.add("bookdate");

		lst.add("entry");
		lst.add("iswrittenoff");
		lst.add("e_corebilltype");
		lst.add("e_corebillid");
		lst.add("e_unitcoefficient");// 换算率
		lst.add("e_corebillentryid");// 核心引用分录id 
		
		lst.add("e_conbillentity");
		lst.add("e_conbillid");
		lst.add("e_conbillentryid");
		lst.add("e_confirmamt");
		
		lst.add("linetype");
		lst.add("sourcebillid");
		lst.add("sourcebilltype");
		lst.add("billsrctype");
		lst.add("e_confirmqty");
	}

    /**
     * Clears the costs before saving, so the unaudited bill keeps no inventory cost on the header
     * or any entry.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject entity : dataEntities) { 
            entity.set("inventorycost", BigDecimal.ZERO);
            resetEntryInventoryCost(entity);
        }
    }

	/**
	 * Reverses write-off bills. It unverifies records linking each source bill to its write-off
	 * bill, clears hadwrittenoff on the sources, runs "valid" on them and finally deletes the
	 * write-off bills. The lists are parallel: index i of srcBillIds is the source of
	 * writtenBillIds[i].
	 */
	private void writtenOffBillUnDelete(DynamicObject[] dataEntities) {
		List<Long> writtenBillIds = new ArrayList(16);
		List<Long> srcBillIds = new ArrayList(16);
		for(DynamicObject bill : dataEntities){
			if(bill.getBoolean("iswrittenoff")){
				writtenBillIds.add(bill.getLong("id"));
				srcBillIds.add(bill.getLong("sourcebillid"));
			}
		}
		// With no write-off bill in the batch, nothing is loaded or changed.
		if(writtenBillIds.size() == 0)
			return;
		//查核销记录
		DynamicObject[] verifyRecords = BusinessDataServiceHelper.load("ar_verifyrecord", getVerifyRecordSelects(),
		        new QFilter[]{ new QFilter("billid", "in", srcBillIds),
		                new QFilter("entry.e_billid", "in", writtenBillIds)});
		// The voucher check covers all records before any unverify starts. One record with a
		// voucher aborts the whole batch.
		for (DynamicObject result : verifyRecords) {
            if (result.getBoolean("isvoucher")) {
                throw new KDBizException(ResManager.loadKDString("单据对应的核销记录已生成凭证，无法反审核。", "ArRevcfmBillUnAuditOp_1", "fi-ar-opplugin", new Object[0]));
            }
        }
		//核销分类
		Map<String, List<DynamicObject>> verifyRecordMap = VerifyServiceHelper.classfyByRelation(verifyRecords);
		//执行反核销
		for (Map.Entry<String, List<DynamicObject>> entry : verifyRecordMap.entrySet()) {
		    // Records are grouped by verify relation, and each group is unverified by the template
		    // the factory returns for that relation key.
		    AbstractVerifyTemplate verifyTemplate = VerifyServiceFactory.getService(entry.getKey());
		    verifyTemplate.unVerify(entry.getValue().toArray(new DynamicObject[0]));
		}
		
		//还原原单据核销标记
		DynamicObject[] srcRevcfmBills = BusinessDataServiceHelper.load("ar_revcfmbill","hadwrittenoff",
				new QFilter[]{ new QFilter("id", "in", srcBillIds)});
		// The reset flag is saved before "valid" runs, so the validation sees the sources as no
		// longer written off.
		for(DynamicObject srcBill : srcRevcfmBills){
			srcBill.set("hadwrittenoff", Boolean.FALSE);
		}
		SaveServiceHelper.save(srcRevcfmBills);
		//原单据执行valid操作
		valid(srcBillIds.toArray());
		//删除
		OperationResult delResult = OperationServiceHelper.executeOperate("nocheckdel", "ar_revcfmbill",
				writtenBillIds.toArray(new Long[0]), OperateOption.create());
		// Deletion comes last, after unverify and source restore. A failed result goes to
		// assertResult.
		if (!delResult.isSuccess()) OperationHelper.assertResult(delResult);
	}
	
	/**
	 * Runs "valid" on the given bills. A failed result is logged and turned into a KDBizException
	 * carrying the result message. Any exception, including that one, is logged at error level and
	 * rethrown unchanged.
	 */
	private void valid(Object[] pkIds) {
        try {
            OperationResult result = OperationServiceHelper.executeOperate("valid", "ar_revcfmbill",
                pkIds, OperateOption.create());
            LOGGER.info("valid result :" + result.isSuccess());
            if (!result.isSuccess()) {
                LOGGER.info("valid fail :" + result.getMessage());
                throw new KDBizException(ResManager.loadKDString("反审核失败, %s", "ValidOperationServiceHelper_0",
                        "fi-arapcommon", new Object[]{result.getMessage()}));
            }
        } catch (Exception e) {
            LOGGER.error("valid error :" + e);
            throw e;
        }
    }
	
    /**
     * Zeroes e_inventorycost on every row of the entry collection. It does nothing when the
     * collection is empty.
     */
    private void resetEntryInventoryCost(DynamicObject entity) {
        DynamicObjectCollection entryList = entity.getDynamicObjectCollection("entry");
        for (DynamicObject entry : entryList) {
            entry.set("e_inventorycost", BigDecimal.ZERO);
        }
    }

    /**
     * UnFinishECValidator is always added. ArRevcfmUnAuditValidator is skipped whenever the
     * operate option carries a "nochk" variable, whatever its value.
     */
    @Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new UnFinishECValidator());
		if(!operateOption.getVariables().containsKey("nochk"))
			e.addValidator(new ArRevcfmUnAuditValidator());
	}
	
	/**
	 * Fields loaded for verify records: isvoucher, checked before unverify, plus the header and
	 * entry quantity, amount and bill fields handed to the unverify templates.
	 */
	private String getVerifyRecordSelects() {
	    return "org,billid,billno,billtype,billentryid,qty,measureunit,verifyqty,verifybaseqty,payableamount,verifyamount,verifytype,isvoucher,verifyrelation,e_billtype,e_qty,e_measureunit,e_verifyqty,e_verifybaseqty,e_payableamount,e_verifyamount,e_billid,e_billno,e_billentryid,currency,e_currency,e_verifytaxamount,verifytaxamount,e_writtenoffremark,e_iswrittenoff,e_hadwrittenoff";
	}
}
