/*
 * Settles receivable bills against bills on the same side. Main bills keep only entries with a
 * positive unsettled amount, and associated bills keep only entries with a negative one. doSettle
 * then sends the lists to multi-currency or self settlement, depending on the scheme. autoSettle
 * takes a mutex over both sets of bill ids before settling and releases it in a finally block.
 */
package kd.fi.ar.mservice;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.service.helper.RecBillHandlerHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 功能说明：应收本方结算服务
 */
@SdkDeprecated
public class RecSelfSettleService extends AbstractRecSettleService {

	/**
	 *自动结算，单据为收款单或预收单
	 */
	@Override
	public void autoSettle(DynamicObject[] mains, DynamicObject[] assts) {
		// If either side is null or empty there is nothing to offset, so no lock is taken.
		if(ObjectUtils.isEmpty(mains) || ObjectUtils.isEmpty(assts)) {
			return;
		}
		SettleSchemeVO scheme = new SettleSchemeVO();
		scheme.setSettle(true);
		try {
			// The lock is taken inside the try, so the release runs even when locking or settling
			// throws.
			addSettleLockCtrl(mains, assts);
			settle( mains, assts, scheme, SettleTypeEnum.AUTO.getValue());
		}finally {
			CommonSettleServiceHelper.settleReleaseMutexCtrl();
		}
	}
	/**
	 * 结算前先添加结算互斥锁
	 * @param mainRows 当前单据
	 * @param asstRows 关联单据
	 */
	public void addSettleLockCtrl(DynamicObject[] mainRows, DynamicObject[] asstRows){
		// With either side null or empty, no lock is added.
		if (mainRows == null || asstRows == null || mainRows.length == 0 || asstRows.length == 0)
			return;
		// Both entity names default to cas_recbill and switch to ar_receivedbill if any row on
		// that side is of that type, so each side is locked under a single entity name.
		String mainEntityName ="cas_recbill";
		String secEntityName = "cas_recbill";
		List<DynamicObject> recedBills=Arrays.stream(mainRows).filter(main-> "ar_receivedbill".equals(main.getDynamicObjectType().getName())).collect(Collectors.toList());
		if(recedBills.size()>0){
			mainEntityName = "ar_receivedbill";
		}
		List<DynamicObject> recBills=Arrays.stream(asstRows).filter(asst->"ar_receivedbill".equals(asst.getDynamicObjectType().getName())).collect(Collectors.toList());
		if(recBills.size()>0){
			secEntityName = "ar_receivedbill";
		}
		//结算锁
		Set<Long> mainBillIdSet = new HashSet<>(mainRows.length);
		for(DynamicObject main: mainRows){
			mainBillIdSet.add(main.getLong("id"));
		}
		Set<Long> asstBillIdSet = new HashSet<>(asstRows.length);
		for(DynamicObject asst :asstRows){
			asstBillIdSet.add(asst.getLong("id"));
		}
		CommonSettleServiceHelper.settleAddMutexCtrl(mainBillIdSet,mainEntityName,asstBillIdSet,secEntityName, false);
	}

	@Override
	protected List<BillSettleVO> getMainListVO(DynamicObject[] mains) {
		List<BillSettleVO> mainList = super.getMainListVO(mains);
		//如果分录金额小于等于0,则不参与结算
		for(int i=mainList.size()-1;i>=0;i--) {
			BillSettleVO mainVO = mainList.get(i);
			if(mainVO.getEntryUnSettleAmt().compareTo(BigDecimal.ZERO) <= 0) {
				mainList.remove(mainVO);
			}
		}
		return mainList;
	}
	
	@Override
	protected List<BillSettleVO> getAsstListVO(DynamicObject[] assts) {
		// The associated list is built by the receivable helper, not by the parent class.
		List<BillSettleVO> asstList = RecBillHandlerHelper.getAsstListVO(assts);
		//如果分录金额大于等于0,则不参与结算
		for(int i=asstList.size()-1;i>=0;i--) {
			BillSettleVO asstVO = asstList.get(i);
			// Only negative amounts stay; with -50, 0 and 30, only the -50 entry remains.
			if(asstVO.getEntryUnSettleAmt().compareTo(BigDecimal.ZERO) >= 0) {
				asstList.remove(asstVO);
			}
		}
		return asstList;
	}

	@Override
	protected List<SettleRecordVO> doSettle(List<BillSettleVO> mainList, List<BillSettleVO> asstList,
                                            SettleSchemeVO scheme, String settleType) {
		//本方结算标记
		scheme.setSettleSelf(true);
		//多币别结算
		if(scheme.isDiffCurrencySettle()) {
			return SettleServiceHelper.diffCurrencySettle(mainList, asstList, scheme, settleType);
		}else {
			//调用公共服务，进入结算，方式为本方结算
			return SettleServiceHelper.settleSelf(mainList, asstList, scheme,settleType);
		}
	}

	@Override
	public void disposeAsstBill(List<SettleRecordEntryVO> entryList, SettleSchemeVO scheme) {
		// Post-settlement handling of the associated bills is left to the receivable helper.
		RecBillHandlerHelper.disposeByAsstBill(entryList, scheme);
	}
	
	@Override
	protected String getSettleRelation() {
		// Marks the settle records from this service with the receivable self-settlement relation.
		return SettleRelationEnum.RECSELF.getValue();
	}
}
