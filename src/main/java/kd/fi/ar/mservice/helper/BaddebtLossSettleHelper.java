/*
 * Applies settlement records to bad-debt write-off bills (ar_baddebtlossbill) and prepares those
 * bills for assigned settlement. batchDisposeByMainBill loads the bills the records name and sends
 * each record to one of two paths. disposeBill updates the detail entry first and then the plan
 * rows; disposePlanFirst updates the plan row first and then spreads the amount over the detail
 * entries by their share. All changed bills are saved once at the end. processBillByDetailParam
 * rewrites each entry's unsettled field in memory to the amount to settle this time, or removes
 * entries that are not named. getSettleStatus derives the head status from the detail entries.
 */
package kd.fi.ar.mservice.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.arapcommon.api.param.AssignSettleParam;
import kd.fi.arapcommon.api.param.SettleDetailParam;
import kd.fi.arapcommon.enums.SettleDetailTypeEnum;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.service.ext.SettleExtDataLoader;
import kd.fi.arapcommon.service.ext.SettleRecordExtDataListKeyVO;
import kd.fi.arapcommon.service.settle.convert.BaddebtSettleVOConverter;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class BaddebtLossSettleHelper {

	/**
	 * Holds the same fixed field list that getSeletorOfBaddebtloss builds, but without extension
	 * fields. load does not use this constant.
	 */
	public final static String SELECTOR = "id, org, billno, bizdate, billtype, sourcebillno, sourcebilltype, asstacttype, asstact, currency,"
			+ "quotation, exchangerate, recamt, baddebtcause, baddebtamt, baddebtlocamt, unsettleamt, remark, sourcebillid, basecurrency, entry.id, entry.e_srcentryid, "
			+ "entry.e_material, entry.e_expenseitem, entry.e_baddebtcause, entry.e_baddebtamt, entry.e_baddebtlocamt, entry.e_unlockamt, entry.e_lockedamt, "
			+ "entry.e_unsettleamt, entry.e_settledamt, entry.e_remark,"
			+ "planentry.p_baddebtamt,planentry.p_duedate,planentry.p_unsettleamt,planentry.p_settledamt,planentry.p_unlockamt,planentry.p_lockedamt,planentry.p_srcplanentryid";

	/**
	 * 获取坏账核销单
	 */
	public static  DynamicObject[] load(QFilter[] filter) {
		// Loads with the full selector, extension fields included, and sorts by bizdate.
		return BusinessDataServiceHelper.load("ar_baddebtlossbill", getSeletorOfBaddebtloss(), filter, "bizdate");
	}

	/**
	 * 获取坏账核销单的查询字段（含扩展字段）
	 */
	public static String getSeletorOfBaddebtloss() {
		String extFields = getExtFields("ar_baddebtlossbill");
		 // The extension list is added after a comma only when it is non-empty, so no trailing
		 // comma reaches the query.
		 return "id, org, billno, bizdate, billtype, sourcebillno, sourcebilltype, asstacttype, asstact, currency,"
					+ "quotation, exchangerate, recamt, baddebtcause, baddebtamt, baddebtlocamt, unsettleamt, remark, sourcebillid, basecurrency, entry.id, entry.e_srcentryid, "
					+ "entry.e_material, entry.e_expenseitem, entry.e_baddebtcause, entry.e_baddebtamt, entry.e_baddebtlocamt, entry.e_unlockamt, entry.e_lockedamt, "
					+ "entry.e_unsettleamt, entry.e_settledamt, entry.e_remark,"
					+ "planentry.p_baddebtamt,planentry.p_duedate,planentry.p_unsettleamt,planentry.p_settledamt,planentry.p_unlockamt,planentry.p_lockedamt,planentry.p_srcplanentryid"
					+ (StringUtils.isEmpty(extFields) ? "" : ("," + extFields));
	}

	/**
	 * Joins, with commas, the bill key of each extension settle-record key registered for the
	 * entity. Returns an empty string when none are registered.
	 */
	private static String getExtFields(String number) {
		List<String> list = new ArrayList<>(1);
		List<SettleRecordExtDataListKeyVO> keys = SettleExtDataLoader.loadSettleRecordExtListKeys(number);
		keys.forEach(f -> {
			list.add(f.getBillKey());
		});
		return String.join(",", list);
	}

	/**
	 * 获取坏账核销的主表数据
	 */
	public static List<BillSettleVO> getMainListVO(DynamicObject[] mains, SettleSchemeVO scheme) {
		return BaddebtSettleVOConverter.convert2VO(mains, scheme);
	}

	/**
	 * 获取坏账核销的对冲主表数据
	 */
	public static List<BillSettleVO> getAsstListVO(DynamicObject[] assts, SettleSchemeVO scheme) {
		// Offsetting bills are the same entity, so they go through the same converter as main
		// bills.
		return getMainListVO(assts, scheme);
	}

	/**
	 * 核销记录批量更新坏账核销单
	 */
	public static void batchDisposeByMainBill(List<SettleRecordVO> voList, SettleSchemeVO scheme) {
		// 主表 ID
		Set<Long> billIdSet = new HashSet<>(voList.size());
		// The set keeps each bill once even when several records hit it. Every record for a bill
		// therefore updates the same in-memory object, and their effects add up before the single
		// save.
		for (SettleRecordVO result : voList) {
			billIdSet.add(result.getMainBillId());
		}
		// Loads whole bills by id rather than the narrow selector, because disposing writes head,
		// detail and plan fields and the whole bill is saved.
		DynamicObject[] lossBills = BusinessDataServiceHelper.load(billIdSet.toArray(new Object[0]),
				EntityMetadataCache.getDataEntityType("ar_baddebtlossbill"));
		Map<Long, DynamicObject> idMap = new HashMap<>(lossBills.length);
		for (DynamicObject bill : lossBills) {
			idMap.put(bill.getLong("id"), bill);
		}
		lossBills = null;
		boolean isSettle = scheme.isSettle();
		for (SettleRecordVO result : voList) {
			long mainBillId = result.getMainBillId();
			long mainBillEntryId = result.getMainBillEntryId();
			// 当前金额
			BigDecimal settleAmt = result.getTotalSettleAmt();
			BigDecimal exchangeRate = result.getExchangeRate();
			// 核销/反核销
			if (!isSettle) {
				// 反核销
				settleAmt = settleAmt.negate();
			}
			// For an unsettle, settleAmt is negative here; reversing 50 passes -50. The dispose
			// methods can then add it to settled and subtract it from unsettled with the same code
			// as settlement.
			DynamicObject bill = idMap.get(mainBillId);
			// Both flags are written onto the shared scheme before each dispatch, because the
			// dispose methods read them to decide whether an unsettle releases locked amounts.
			// After the loop they reflect the last record.
			scheme.setManual(SettleTypeEnum.MANUAL.getValue().equals(result.getSettleType()));
			scheme.setSchemeSettle(SettleTypeEnum.MATCH.getValue().equals(result.getSettleType()));
			// 2：按计划核销
			if (2 == result.getSettleEntry()) {
				// Settle entry type 2 means mainBillEntryId is a plan-row id. Any other type
				// treats it as a detail-entry id.
				disposePlanFirst(bill, settleAmt, exchangeRate, mainBillEntryId, scheme);
			} else {
				disposeBill(bill, settleAmt, exchangeRate, mainBillEntryId, scheme);
			}
		}
		Collection<DynamicObject> objColl = idMap.values();
		// Saves every loaded bill in one call.
		SaveServiceHelper.save(objColl.toArray(new DynamicObject[0]));
	}

	/**
	 * 按指定核销明细设置单据分录本次可核销金额
	 *
	 * @param settleModel 1-按明细分录，其他-按计划分录
	 */
	public static void processBillByDetailParam(AssignSettleParam param, DynamicObject[] bills,
												List<SettleDetailParam> detailParamList, int settleModel) {
		 // 按单据指定核销
			if (SettleDetailTypeEnum.BYHEAD.getValue().equals(param.getSettleDetailType()) ) {
			// The amounts of all params for a bill are pooled and spread over its entries in
			// order. Any settle detail type other than by-head or by-entry leaves the bills
			// unchanged.
			for (DynamicObject bill : bills) {
				List<SettleDetailParam> billSettleDetailParams = detailParamList.stream()
						.filter(settleDetailParam -> settleDetailParam.getBillId() == bill.getLong("id"))
						.collect(Collectors.toList());
				// 单据此次核销金额
				BigDecimal billSettleAmt = BigDecimal.ZERO;

				// settleModel 1 picks detail entries and any other value picks plan rows.
				// getArEntryUnSettleKey must get the same value so the field matches the
				// collection.
				DynamicObjectCollection entrys = bill.getDynamicObjectCollection(getArEntryKey(settleModel));

				for (SettleDetailParam billSettleDetailParam : billSettleDetailParams) {
					BigDecimal settleAmt = billSettleDetailParam.getSettleAmt();
					billSettleAmt = billSettleAmt.add(settleAmt);
				}
				// Example with a pool of 150 and entries unsettled 100, 80 and 50: the first keeps
				// 100 (pool 50), the second is set to 50 (pool 0), and the third is set to 0,
				// because a zero pool falls into the else branch.
				for (DynamicObject entry : entrys) {
					BigDecimal entryUnSettleAmt = entry.getBigDecimal(getArEntryUnSettleKey(settleModel));
					// 未结算为0或方向不一致时不核销
					if (entryUnSettleAmt.compareTo(BigDecimal.ZERO) == 0
							|| entryUnSettleAmt.multiply(billSettleAmt).compareTo(BigDecimal.ZERO) < 0) {
						// 设置写回值为0
						entry.set(getArEntryUnSettleKey(settleModel), BigDecimal.ZERO);
						// Zero or opposite-sign entries are written as 0, so they take no part in
						// this settlement.
						continue;
					}
					// 此次核销金额-坏账核销分录可核销金额，核销金额大需要减去可核销金额，否则写回值为核销金额
					if (billSettleAmt.abs().compareTo(entryUnSettleAmt.abs()) >= 0) {
						// The entry keeps its full unsettled amount, meaning all of it is settled
						// this time.
						billSettleAmt = billSettleAmt.subtract(entryUnSettleAmt);
					} else {
						entry.set(getArEntryUnSettleKey(settleModel), billSettleAmt);
						billSettleAmt = BigDecimal.ZERO;
					}
				}
				// 校验金额是否满足
				if (billSettleAmt.compareTo(BigDecimal.ZERO) != 0) {
					// Reached when a pool is left after the last entry. This includes a pool whose
					// sign is opposite to every entry, since each of those entries is skipped.
					throw new KDBizException(ResManager.loadKDString(
							"单据“%s”的允许结算金额小于指定的结算金额，请检查。", "BaddebtLossSettleHelper_0",
							"fi-ar-mservice", bill.getString("billno")));
				}
			}
			} else if (SettleDetailTypeEnum.BYENTRY.getValue().equals(param.getSettleDetailType())) {
				// Entry ids are gathered across all params, not per bill, and decide only which
				// entries stay.
				Set<Long> billEntryIdSet = detailParamList.stream().map(SettleDetailParam::getBillEntryId)
						.collect(Collectors.toSet());
				// 按明细核销
				for (DynamicObject bill : bills) {
					long id = bill.getLong("id");
					List<SettleDetailParam> billSettleDetailParams = detailParamList.stream()
							.filter(settleDetailParam -> settleDetailParam.getBillId() == id).collect(Collectors.toList());
					DynamicObjectCollection entrys =  bill.getDynamicObjectCollection(getArEntryKey(settleModel));
					// Walks backward so that removing entry i does not shift entries still to be
					// visited.
					for (int i = entrys.size() - 1; i >= 0; i--) {
						DynamicObject entry = entrys.get(i);
						long entryId = entry.getLong("id");
						BigDecimal unSettleAmt = entry.getBigDecimal(getArEntryUnSettleKey(settleModel));
						if (!billEntryIdSet.contains(entryId)) {
							// 移除非指定核销明细
							entrys.remove(i);

							continue;
						}
						// Several params may name the same entry, and their amounts are summed; 30
						// and 20 against unsettled 60 give 50.
						BigDecimal totalSettleAmt = BigDecimal.ZERO;
						for (SettleDetailParam settleDetailParam : billSettleDetailParams) {
							long billId = settleDetailParam.getBillId();
							long billEntryId = settleDetailParam.getBillEntryId();
							if (id == billId && entryId == billEntryId) {
								// 累计指定核销明细金额
								BigDecimal settleAmt = settleDetailParam.getSettleAmt();
								// Each single amount must share the sign of the entry's unsettled
								// amount. A zero amount passes.
								if (unSettleAmt.multiply(settleAmt).compareTo(BigDecimal.ZERO) < 0) {
									throw new KDBizException(ResManager.loadKDString(
											"单据“%s”指定分录的“本次结算金额”与单据分录的“未结算金额”方向不一致，请检查。", "BaddebtLossSettleHelper_1",
											"fi-ar-mservice", bill.getString("billno")));
								}
								totalSettleAmt = totalSettleAmt.add(settleAmt);
							}
						}
						// Compares absolute values, so against unsettled -60 a total of -70 is
						// rejected and -50 is accepted.
						if (totalSettleAmt.abs().subtract(unSettleAmt.abs()).compareTo(BigDecimal.ZERO) > 0) {
							throw new KDBizException(ResManager.loadKDString(
									"单据“%s”指定分录的“本次结算金额”不能大于单据分录的可结算金额，请检查。", "BaddebtLossSettleHelper_2",
									"fi-ar-mservice", bill.getString("billno")));
						}
						// 更新本次结算金额
						entry.set(getArEntryUnSettleKey(settleModel), totalSettleAmt);
					}
				}
			}
	}

	/**
	 * Applies one record to the detail entry with the matching id, then updates the head and lets
	 * the plan rows absorb the same amount.
	 */
	private static void disposeBill(DynamicObject bill, BigDecimal settleAmt, BigDecimal exchangeRate, long entryId,
									SettleSchemeVO scheme) {
		boolean isSettle = scheme.isSettle();
		DynamicObjectCollection detailColl = bill.getDynamicObjectCollection("entry");
		boolean needDisposeLock = false;
		for (DynamicObject detailEntry : detailColl) {
			// Only the matching entry changes. If no id matches, the head and plan rows still
			// change while the entries stay as they are.
			if (detailEntry.getLong("id") == entryId) {
				// 已结
				detailEntry.set("e_settledamt",
						detailEntry.getBigDecimal("e_settledamt").add(settleAmt));
				// 未结
				detailEntry.set("e_unsettleamt",
						detailEntry.getBigDecimal("e_unsettleamt").subtract(settleAmt));
				// On settlement the amount moves into locked unless the scheme only pushes down or
				// transfers pay. On unsettlement the negative amount reduces locked only for
				// manual or scheme-matched records. needDisposeLock carries this choice to the
				// plan rows.
				if (isSettle) {
					// 仅下推或转付时不变更锁定金额
					if (scheme.isOnlyByBotp() || scheme.isTransferPay()) {
						// nothing to do
					} else {
						detailEntry.set("e_lockedamt", detailEntry
								.getBigDecimal("e_lockedamt").add(settleAmt));
						detailEntry.set("e_unlockamt", detailEntry
								.getBigDecimal("e_unlockamt").subtract(settleAmt));
						needDisposeLock = true;
					}
				} else {
					// 手工反结算 或 方案反结算
					if (scheme.isManual() || scheme.isSchemeSettle()) {
						detailEntry.set("e_lockedamt", detailEntry
								.getBigDecimal("e_lockedamt").add(settleAmt));
						detailEntry.set("e_unlockamt", detailEntry
								.getBigDecimal("e_unlockamt").subtract(settleAmt));
						needDisposeLock = true;
					}
				}
			}
		}
		// Subtracts the signed amount, so an unsettle raises the head unsettled amount.
		bill.set("unsettleamt",
				bill.getBigDecimal("unsettleamt").subtract(settleAmt));
		// 设置结算状态
		bill.set("settlestatus",
				getSettleStatus(bill.getDynamicObjectCollection("entry")));
		if (isSettle) {
			// 维护计划
			disposePlanEntry4Settle(settleAmt, bill.getDynamicObjectCollection("planentry"),
					needDisposeLock);
		} else {
			// The plan helper expects the positive size of a reversal, so -50 becomes 50 and is
			// taken off the plan rows' settled amounts.
			settleAmt = settleAmt.negate();
			// 维护计划
			disposePlanEntry4UnSettle(settleAmt, bill.getDynamicObjectCollection("planentry"),
					needDisposeLock);
		}
	}

	/**
	 * Applies one record to the plan row with the matching id, then spreads it over the detail
	 * entries by each entry's share of the head bad-debt amount.
	 */
	private static void disposePlanFirst(DynamicObject bill, BigDecimal settleAmt, BigDecimal exchangeRate, long entryId,
										 SettleSchemeVO scheme) {
		boolean isSettle = scheme.isSettle();
		DynamicObjectCollection planColl = bill.getDynamicObjectCollection("planentry");
		boolean needDisposeLock = false;
		// Amount precision of the bill currency, used to round each entry's share.
		int precision = bill.getInt("currency.amtprecision");
		// Updated before the entry loop, which reads it back to detect a bill that is now fully
		// settled or fully unsettled.
		bill.set("unsettleamt",
				bill.getBigDecimal("unsettleamt").subtract(settleAmt));
		for (DynamicObject planEntry : planColl) {
			if (planEntry.getLong("id") == entryId) {
				// 已结
				planEntry.set("p_settledamt",
						planEntry.getBigDecimal("p_settledamt").add(settleAmt));
				// 未结
				planEntry.set("p_unsettleamt",
						planEntry.getBigDecimal("p_unsettleamt").subtract(settleAmt));
				if (isSettle) {
					// 仅下推或转付时不变更锁定金额
					if (scheme.isOnlyByBotp() || scheme.isTransferPay()) {
						// nothing to do
					} else {
						planEntry.set("p_lockedamt", planEntry
								.getBigDecimal("p_lockedamt").add(settleAmt));
						planEntry.set("p_unlockamt", planEntry
								.getBigDecimal("p_unlockamt").subtract(settleAmt));
						needDisposeLock = true;
					}
				} else {
					// 手工反结算 或 方案反结算
					if (scheme.isManual() || scheme.isSchemeSettle()) {
						planEntry.set("p_lockedamt", planEntry
								.getBigDecimal("p_lockedamt").add(settleAmt));
						planEntry.set("p_unlockamt", planEntry
								.getBigDecimal("p_unlockamt").subtract(settleAmt));
						needDisposeLock = true;
					}
				}
			}
		}

		// 明细分录
		DynamicObjectCollection detailColl = bill.getDynamicObjectCollection("entry");
		// 主表金额
		BigDecimal headAmt = bill.getBigDecimal("baddebtamt");
		// 当前正在处理的单据未结算总金额
		BigDecimal headUnSettleAmt = bill.getBigDecimal("unsettleamt");
		for (DynamicObject detailEntry : detailColl) {
			// 分录金额
			BigDecimal entryAmt = detailEntry.getBigDecimal("e_baddebtamt");
			// When a settlement leaves the head at zero, each entry is set straight to its full
			// amount instead of a rounded share, so rounding leaves no residue. An unsettle that
			// restores the head to its full amount resets each entry the same way.
			if (isSettle && headUnSettleAmt.compareTo(BigDecimal.ZERO) == 0) {
				// 核销后单据已全部结算
				if (needDisposeLock) {
					detailEntry.set("e_lockedamt", entryAmt);
					detailEntry.set("e_unlockamt", BigDecimal.ZERO);
				}
				detailEntry.set("e_settledamt", entryAmt);
				detailEntry.set("e_unsettleamt", BigDecimal.ZERO);
				continue;
			} else if (!isSettle && headAmt.compareTo(headUnSettleAmt) == 0) {
				//  该单据已全部未结算
				if (needDisposeLock) {
					detailEntry.set("e_lockedamt", BigDecimal.ZERO);
					detailEntry.set("e_unlockamt", entryAmt);
				}
				detailEntry.set("e_settledamt", BigDecimal.ZERO);
				detailEntry.set("e_unsettleamt", entryAmt);
				continue;
			}
			// Example: head 300, entries 100 and 200, settle 90 at precision 2. The shares
			// 0.3333333333 and 0.6666666667 give 30.00 and 60.00. Rounding per entry can make the
			// shares' total differ from settleAmt in the last digit.
			BigDecimal proportion = entryAmt.divide(headAmt, 10, RoundingMode.HALF_UP);
			// 分录此次核销金额，按分录金额占比分摊，方向与核销金额一致
			BigDecimal curAmt = settleAmt.multiply(proportion).setScale(precision, RoundingMode.HALF_UP);
			// settleAmt divided by its absolute value is 1 or -1, which gives the share the sign
			// of settleAmt. A zero settleAmt reaching this line makes BigDecimal.divide throw
			// ArithmeticException.
			curAmt = curAmt.abs().multiply(settleAmt.divide(settleAmt.abs()));
			if (needDisposeLock) {
				// 已锁定
				detailEntry.set("e_lockedamt",
						detailEntry.getBigDecimal("e_lockedamt").add(curAmt));
				// 未锁定
				detailEntry.set("e_unlockamt",
						detailEntry.getBigDecimal("e_unlockamt").subtract(curAmt));
			}
			// 已结
			detailEntry.set("e_settledamt",
					detailEntry.getBigDecimal("e_settledamt").add(curAmt));
			// 未结
			detailEntry.set("e_unsettleamt",
					detailEntry.getBigDecimal("e_unsettleamt").subtract(curAmt));
		}
		// 设置结算状态
		bill.set("settlestatus",
				getSettleStatus(bill.getDynamicObjectCollection("entry")));
	}

	/**
	 * Takes settleAmt from the plan rows in order, from each the smaller of the remaining amount
	 * and its unsettled amount. For 120 over rows unsettled 100 and 50, it takes 100 then 20,
	 * leaving the second row with 30.
	 */
	private static void disposePlanEntry4Settle(BigDecimal settleAmt, DynamicObjectCollection planColl,
												boolean needDisposeLock) {
		// 维护计划
		for (DynamicObject planEntry : planColl) {
			// 计划未结算金额
			BigDecimal unSettlePlanAmt = planEntry.getBigDecimal("p_unsettleamt");
			// 可结算为0直接跳过
			if (unSettlePlanAmt.compareTo(BigDecimal.ZERO) == 0) {
				continue;
			}
			// 本次使用金额
			BigDecimal curAmt = settleAmt;
			// 计算分录核销金额
			if (unSettlePlanAmt.abs().compareTo(settleAmt.abs()) >= 0) {
				// Compares absolute values, so the same rule serves negative plan amounts.
				curAmt = settleAmt;
			} else {
				curAmt = unSettlePlanAmt;
			}
			settleAmt = settleAmt.subtract(curAmt);
			// 维护回计划
			planEntry.set("p_unsettleamt", unSettlePlanAmt.subtract(curAmt));
			planEntry.set("p_settledamt",
					planEntry.getBigDecimal("p_settledamt").add(curAmt));
			if (needDisposeLock) {
				// The unlocked amount is reduced by curAmt, mirroring the locked amount.
				planEntry.set("p_unlockamt",
						planEntry.getBigDecimal("p_unlockamt").subtract(curAmt));
				planEntry.set("p_lockedamt",
						planEntry.getBigDecimal("p_lockedamt").add(curAmt));
			}
			// Stops once the amount is used up. Any amount still left after the last row is not
			// applied anywhere.
			if (settleAmt.compareTo(BigDecimal.ZERO) == 0) {
				// 核销金额为0，全部使用完退出
				break;
			}
		}
	}

	/**
	 * Reverses settlement from the last plan row toward the first, opposite to the settle order,
	 * taking from each the smaller of the remaining amount and its settled amount. Reversing 40
	 * over rows settled 100 and 30 takes 30 from the second row, then 10 from the first.
	 */
	private static void disposePlanEntry4UnSettle(BigDecimal settleAmt, DynamicObjectCollection planColl,
												  boolean needDisposeLock) {
		// 维护计划
		for (int i = planColl.size() - 1; i >= 0; i--) {
			DynamicObject planEntry = planColl.get(i);
			// 计划已结算金额
			BigDecimal settlePlanAmt = planEntry.getBigDecimal("p_settledamt");
			// 已结算为0直接跳过
			if (settlePlanAmt.compareTo(BigDecimal.ZERO) == 0) {
				continue;
			}
			// 核销使用金额
			BigDecimal curAmt = settleAmt;
			// 计算分录核销金额
			if (settlePlanAmt.abs().compareTo(settleAmt.abs()) >= 0) {
				curAmt = settleAmt;
			} else {
				curAmt = settlePlanAmt;
			}
			settleAmt = settleAmt.subtract(curAmt);
			// 维护回计划
			planEntry.set("p_settledamt", settlePlanAmt.subtract(curAmt));
			planEntry.set("p_unsettleamt",
					planEntry.getBigDecimal("p_unsettleamt").add(curAmt));
			// Locked goes down and unlocked goes up by the same amount, undoing the move made on
			// settlement.
			if (needDisposeLock) {
				planEntry.set("p_lockedamt",
						planEntry.getBigDecimal("p_lockedamt").subtract(curAmt));
				planEntry.set("p_unlockamt",
						planEntry.getBigDecimal("p_unlockamt").add(curAmt));

			}
			// 核销金额=0，全部使用完退出
			if (settleAmt.compareTo(BigDecimal.ZERO) == 0) {
				break;
			}
		}
	}

	/**
	 * Returns "settled" when no entry has an unsettled amount, which includes an empty collection.
	 * Otherwise it returns "unsettle" when no entry has a settled amount, and "partsettle" in
	 * every other case. An entry with both amounts zero counts toward both tests.
	 */
	public static String getSettleStatus(DynamicObjectCollection entryColl) {
		// 判断是否全部结算
		boolean settled = true;
		for (DynamicObject entry : entryColl) {
			// 未结算金额
			BigDecimal unsettleAmt = entry.getBigDecimal("e_unsettleamt");
			if (unsettleAmt.compareTo(BigDecimal.ZERO) != 0) {
				settled = false;
				break;
			}
		}
		if (settled) {
			return "settled";
		}
		// 判断是否全部未结算
		boolean unSettle = true;
		for (DynamicObject entry : entryColl) {
			// 已结算金额
			BigDecimal settledAmt = entry.getBigDecimal("e_settledamt");
			if (settledAmt.compareTo(BigDecimal.ZERO) != 0) {
				unSettle = false;
				break;
			}
		}
		if (unSettle) {
			return "unsettle";
		}
		return "partsettle";
	}

	// 1-明细分录，其他-计划分录
	private static String getArEntryKey(int settleEntryParam) {
		// Any value other than 1 selects plan rows, matching getArEntryUnSettleKey.
		return settleEntryParam == 1 ? "entry" : "planentry";
	}

	private static String getArEntryUnSettleKey(int settleEntryParam) {
		return settleEntryParam == 1 ? "e_unsettleamt" : "p_unsettleamt";
	}

}
