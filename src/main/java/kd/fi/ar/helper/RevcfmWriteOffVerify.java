/*
 * Checks whether the revenue confirmation bills with the given ids may be written off. It returns
 * a CheckResult holding the localized message of the first bill that fails, and bills after that
 * one are not checked. The bills are read in one query and the ids with unfinished verification
 * transactions are loaded. Each bill then runs through ordered checks: no pending transaction,
 * status "C", not itself a write-off, not already written off, the AR005 rule for ar_finarbill
 * sources, not generated by verification, and every adjustment bill found through
 * ar_revcrm_verifyrecord audited. AR005 is read through SystemParameterHelper and cached per org
 * for one call.
 */
package kd.fi.ar.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ar.vo.CheckResult;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.kdtx.ec.ECServiceHelper;

public class RevcfmWriteOffVerify {

	public static CheckResult check(Object[] pks) {
		CheckResult checkResult = new CheckResult();
		// A null or empty id array fails at once, before any query is made.
		if (ObjectUtils.isEmpty(pks)) {
			checkResult.setMessage(ResManager.loadKDString("传入的单据id不能为空","RevcfmWriteOffVerify_8", "fi-ar-common", new Object[0]));
			checkResult.setIspass(false);
			return checkResult;
		}
		Map<Long, Boolean> ar005Map = new HashMap<>();
		DynamicObjectCollection dycBills = QueryServiceHelper.query("ar_revcfmbill",
				"id,org,billno,billstatus,hadwrittenoff,iswrittenoff,sourcebilltype,billsrctype",
				new QFilter[] { new QFilter("id", "in", pks) });
		// The transaction lookup takes string ids, so each key is converted with toString.
		List<String> billIds = new ArrayList<>(pks.length);
		for (Object pk : pks) {
			billIds.add(pk.toString());
		}
		Set<String> txAndVerifyBillIds = ECServiceHelper.loadAllUnfinishedTxAndVerifyBillId("ar_revcfmbill", billIds);
		for (DynamicObject dyc : dycBills) {
			Long id = dyc.getLong("id");
			String billStatus = dyc.getString("billstatus");
			String billNo = dyc.getString("billno");
			String sourcebilltype = dyc.getString("sourcebilltype");
			// A pending transaction may be recorded under the bare id or under the entity-prefixed
			// key, for example 1001 or ar_revcfmbill#1001, so both forms are tested.
			if (txAndVerifyBillIds.contains(String.valueOf(id))
					|| txAndVerifyBillIds.contains("ar_revcfmbill#" + id)) {
				checkResult.setMessage(
						ResManager.loadKDString("%s:存在未完成的核销分布式事务，不能冲销，"
								+ "请通过‘联查-联查事务日志’功能查看对应的信息或在‘配置工具-分布式事务-事务查询’菜单查看相关信息。",
								"RevcfmWriteOffVerify_6", "fi-ar-common", new Object[] { billNo }));
				checkResult.setIspass(false);
				return checkResult;
			}

			// Only bills in status "C" pass, and the message asks the user to audit the bill and
			// retry.
			if (!"C".equals(billStatus)) {
				checkResult.setMessage(ResManager.loadKDString("%s：冲销失败，请审核后重试。", "RevcfmWriteOffVerify_0", "fi-ar-common",
						new Object[] { billNo }));
				checkResult.setIspass(false);
				return checkResult;
			}
			if (dyc.getBoolean("iswrittenoff")) {
				checkResult.setMessage(ResManager.loadKDString("%s：冲销单据无法再次冲销。", "RevcfmWriteOffVerify_1", "fi-ar-common",
						new Object[] { billNo }));
				checkResult.setIspass(false);
				return checkResult;
			}
			if (dyc.getBoolean("hadwrittenoff")) {
				checkResult.setMessage(
						ResManager.loadKDString("%s：单据已经被冲销，无法再次冲销。", "RevcfmWriteOffVerify_2", "fi-ar-common", new Object[] { billNo }));
				checkResult.setIspass(false);
				return checkResult;
			}

			Long orgId = dyc.getLong("org");
			boolean isAR005 = false;
			// The parameter is read once per org, and a second bill of the same org reuses the
			// cached value.
			if (!ar005Map.containsKey(orgId)) {
				isAR005 = SystemParameterHelper.getParameterBoolean(orgId, SystemParameterHelper.AR005);
				ar005Map.put(orgId, isAR005);
			} else {
				isAR005 = ar005Map.get(orgId);
			}

			if (isAR005 && "ar_finarbill".equals(sourcebilltype)) {
				checkResult.setMessage(ResManager.loadKDString("%s：应收收入同时确认参数打开，请从应收单发起冲销。",
						"RevcfmWriteOffVerify_3", "fi-ar-common", new Object[] { billNo }));
				checkResult.setIspass(false);
				return checkResult;
			}

			// Bills whose source type is VERIFY were generated by receivable-revenue verification,
			// so the message directs the user to reverse that verification instead.
			if (BillSrcTypeEnum.VERIFY.getValue().equals(dyc.getString("billsrctype"))) {
				checkResult.setMessage(ResManager.loadKDString("收入确认单（编号：%s）为应收收入核销自动生成，无法冲销，请反核销应收收入核销记录。",
						"RevcfmWriteOffVerify_5", "fi-ar-common", new Object[] { billNo }));
				checkResult.setIspass(false);
				return checkResult;
			}
			// Verification records are matched on entry.assbillid against every id passed in, and
			// the revbillid of each entry is collected as the adjustment bills to check.
			DynamicObject[] formrecord = BusinessDataServiceHelper.load("ar_revcrm_verifyrecord",
					"entry.revbillid", new QFilter[]{new QFilter("entry.assbillid", "in", pks)});
			Set<Long> revadjustIds = Arrays.stream(formrecord).map(dy -> dy.getDynamicObjectCollection("entry"))
					.flatMap(Collection::stream).map(dy -> dy.getLong("revbillid"))
					.collect(Collectors.toSet());
			DynamicObject[] adjust = BusinessDataServiceHelper.load("ar_revcfmbill",
					"fbillno,billstatus", new QFilter[]{new QFilter("id", "in", revadjustIds)});
			for (DynamicObject dynamicObject : adjust) {
				// Any linked adjustment bill not in status "C" fails the whole check.
				if (!"C".equals(dynamicObject.getString("billstatus"))) {
					checkResult.setMessage(ResManager.loadKDString(
							"通过应收收入核销生成的调整类型收入确认单不是已审核状态，无法冲销。",
							"RevcfmWriteOffVerify_7", "fi-ar-common", new Object[] { }));
					checkResult.setIspass(false);
					return checkResult;
				}
			}
		}
		// Reached only when every bill passed, so this method has set no message on the result.
		return checkResult;
	}
}
