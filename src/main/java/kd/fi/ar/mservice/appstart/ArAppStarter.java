/*
 * Fills the static function slots of ArInitializer with implementations from SDKServiceHelper when
 * the application starts, so calls made through those slots reach the receivable settlement,
 * push-down, write-off and transfer routines. The slots are filled only once start runs.
 */
package kd.fi.ar.mservice.appstart;

import java.util.List;

import kd.bos.framework.lifecycle.appstart.AppStarter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.helper.SDKServiceHelper;
import kd.sdk.fi.ar.ArInitializer;

public class ArAppStarter implements AppStarter {
	private static Log logger = LogFactory.getLog(ArAppStarter.class);
	@Override
	public void start() {
		logger.info("ArAppStarter-start-begin");
		//应收收款核销-非指定
		ArInitializer.arRecNoAssignSettle = SDKServiceHelper::arRecNoAssignSettle;
		//应收收款核销-指定
		ArInitializer.arRecAssignSettle = SDKServiceHelper::arRecAssignSettle;
		//应收应付核销-非指定
		ArInitializer.arApNoAssignSettle = SDKServiceHelper::arApNoAssignSettle;
		//应收应付核销-指定
		ArInitializer.arApAssignSettle = SDKServiceHelper::arApAssignSettle;
		//应收自身核销-非指定
		ArInitializer.arSelfNoAssignSettle = SDKServiceHelper::arSelfNoAssignSettle;
		//应收自身核销-指定
		ArInitializer.arSelfAssignSettle = SDKServiceHelper::arSelfAssignSettle;
		//收付核销-非指定
		ArInitializer.recPayNoAssignSettle = SDKServiceHelper::recPayNoAssignSettle;
		//收付核销-指定
		ArInitializer.recPayAssignSettle = SDKServiceHelper::recPayAssignSettle;
		//收款自身核销-非指定
		ArInitializer.recSelfNoAssignSettle = SDKServiceHelper::recSelfNoAssignSettle;
		//收款自身核销-指定
		ArInitializer.recSelfAssignSettle = SDKServiceHelper::recSelfAssignSettle;

		// 指定单据下推财务应收单
		ArInitializer.assignBillPushFinAr = SDKServiceHelper::assignBillPushFinAr;
		// 指定单据分录下推财务应收单
		ArInitializer.assignBillEntryPushFinAr = (billTypeColl, toBillType, idList) -> {
			 // The slot passes untyped arguments, so they are cast to String, String and List
			 // before delegating. An argument of any other type fails here with
			 // ClassCastException.
			 return SDKServiceHelper.assignBillEntryPushFinAr((String) billTypeColl, (String) toBillType, (List) idList);
		};

		// 指定单据下推暂估应收单
		ArInitializer.assignBillPushBusAr = SDKServiceHelper::assignBillPushBusAr;
		// 指定单据分录下推暂估应收单
		ArInitializer.assignBillEntryPushBusAr = (entityIdColl,billTypeColl,idList)->{
			// Casts the same way as the financial push-down slot: entity id and bill type to
			// String, ids to List. The casts happen each time the slot is called, not when it is
			// assigned.
			return SDKServiceHelper.assignBillEntryPushBusAr((String) entityIdColl, (String) billTypeColl,(List)idList);
		};
		// 财务应收单核销
		ArInitializer.finArBillWriteOff = SDKServiceHelper::finArBillWriteOff;
		// 暂估应收单核销
		ArInitializer.busArBillWoff = SDKServiceHelper::busArBillWoff;
		// 暂估应收单分录核销
		ArInitializer.busArEntryWoff = SDKServiceHelper::busArEntryWoff;
		// 财务应收单转移
		ArInitializer.finArTransfer = SDKServiceHelper::finArTransfer;
		logger.info("ArAppStarter-start-end");
	}
}
