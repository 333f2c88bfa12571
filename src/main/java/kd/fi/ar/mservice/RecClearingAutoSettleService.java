/*
 * Automatically settles clearing bills for unsettled items against the receipt bills or received
 * bills that their entries come from. The clearing bills can only be the associated side, so a
 * request to settle them as the main side is refused. For each batch, getMainObjs collects the
 * source bill ids from the entries, loads the matching bills as main bills and marks the shared
 * scheme for liquidation settlement by BOTP link only. The batch then takes the settle lock and is
 * passed to the settle service held in a field.
 */
package kd.fi.ar.mservice;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.service.AbsAutoSettleService;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.helper.RecBillHandlerHelper;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 *未清项清理单自动结算服务类
 */
public class RecClearingAutoSettleService extends AbsAutoSettleService {

	/**
	 * One settle service instance is reused for every batch; it gets the main bills, the clearing
	 * bills and the scheme that getMainObjs filled in.
	 */
	private final RecClearingSettleService settleService = new RecClearingSettleService();
	/**
	 * 自动结算
	 * @param obj 当前单据
	 * @param isMain true-主单
	 * @throws KDBizException
	 */
	@Override
	public void autoSettle(DynamicObject obj, boolean isMain) throws KDBizException {
		// Wraps the single bill as a one-element array, so single and batch calls go through the
		// same checks, lock and settle path.
		batchAutoSettle(new DynamicObject[]{obj}, isMain);
	}
	/**
	 * 批量自动结算
	 * @param objs 当前单据
	 * @param isMain true-主单
	 * @throws KDBizException
	 */
	@Override
	public void batchAutoSettle(DynamicObject[] objs, boolean isMain) throws KDBizException {
		// When a clearing bill is asked to act as the main side, the whole batch is refused; the
		// message names only the first bill's billno.
		if (isMain){
			String billNo = objs[0].getString("billno");
			throw new KDBizException(String.format(ResManager.loadKDString("“%s”单据已经生成未清项清理单，不能发起结算。", 
					"RecClearingAutoSettleService_0", "fi-ar-mservice", new Object[0]), billNo));
		}
		//查询主单
		SettleSchemeVO scheme = new SettleSchemeVO();
		// getMainObjs also sets flags on scheme, so it has to run before settle, which reads them.
		DynamicObject[] mains = getMainObjs(objs, scheme);
		//添加结算锁
		addSettleLock(mains, objs);
		//结算
		settleService.settle(mains, objs, scheme, SettleTypeEnum.AUTO.getValue());
	}

	/**
	 * Only entries of bills whose sourcebilltype is cas_recbill or ar_receivedbill add source ids;
	 * bills of any other source type add nothing, and duplicate ids collapse in the sets.
	 */
	private DynamicObject[] getMainObjs(DynamicObject[] assts, SettleSchemeVO scheme){
		Set<Long> recIdSet = new HashSet<>(1);
		Set<Long> recedIdSet = new HashSet<>(1);
		for(DynamicObject asst : assts){
			String sourcebilltype = asst.getString("sourcebilltype");
			DynamicObjectCollection entries = asst.getDynamicObjectCollection("entryentity");
			if("cas_recbill".equals(sourcebilltype)) {
				for(DynamicObject entry : entries){
					long sourBillId = entry.getLong("sourcebillid");
					recIdSet.add(sourBillId);
				}
			}
			if("ar_receivedbill".equals(sourcebilltype)) {
				for(DynamicObject entry : entries){
					long sourBillId = entry.getLong("sourcebillid");
					recedIdSet.add(sourBillId);
				}
			}
		}
		//查询收款单和预收单
		DynamicObject[] recArr = new DynamicObject[0];
		// Skips the query when no clearing bill came from a receipt bill, leaving the empty array.
		if(recIdSet.size()>0) {
			QFilter[] filter = new QFilter[]{new QFilter("id", "in", recIdSet)};
			recArr = RecBillHandlerHelper.loadRec(filter);
		}
		DynamicObject[] recedArr = new DynamicObject[0];
		if(recedIdSet.size()>0) {
			QFilter[] filter = new QFilter[]{new QFilter("id", "in", recedIdSet)};
			recedArr = RecBillHandlerHelper.loadReced(filter);
		}
		// Receipt bills come first in the result, followed by received bills.
		DynamicObject[] mainBills = ArrayUtils.addAll(recArr, recedArr);
		//清扣结算，仅按BOTP关联关系结算
		scheme.setLiquidateSettle(true);
		scheme.setOnlyByBotp(true);
		// Throws when neither lookup found a bill, for example when every clearing bill has some
		// other source type.
		if (mainBills.length == 0)
			throw new KDBizException(ResManager.loadKDString("数据错误，找不到未清项清理单与收款单或期初预收单的关联关系。",
					"RecClearingAutoSettleService_1", "fi-ar-mservice", new Object[0]));
		return mainBills;
	}
	/**
	 * 反结算
	 * @param objs
	 */
	@Override
	protected void unSettle4Main(DynamicObject[] objs) {
	}
	/**
	 * 根据结算关系获取结算服务类
	 * @param settleRelation 结算关系
	 * @return 结算服务类
	 */
	@Override
	public AbstractSettleTemplate getSettleService(String settleRelation) {
		// The settle service is chosen from the relation value through the factory.
		return SettleServiceFactory.getService(settleRelation);
	}
}
