/*
 * Applies an invoicing callback to business receivable bills: a JSON payload is parsed, the bills
 * it names are loaded with a fixed field list, locked, updated in memory and saved together, and a
 * JSON reply marked success or fail is returned. For each bill, updaeBillByNormalStu merges the
 * callback's invoice code and number into the header lists through setInvoiceCode, then
 * updaeBillEntry updates every entry the callback names, and finally the header totals are
 * re-summed from the entries. Status "6" removes the callback number from the stored lists, while
 * any other status appends it when it is new. The isWriteNoFinByInvno flag is instance state that
 * updateBusArBill sets and disposeEntryIssueInvRelate reads, so calling selectAndBackResult
 * directly uses whatever value the last updateBusArBill call left, which is false on a new
 * instance.
 */
package kd.fi.ar.mservice;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ar.enums.FiBotpReplayEnum;
import kd.fi.ar.util.InvoiceUtils;
import kd.fi.ar.vo.FiBotpCallBackArBillItemVo;
import kd.fi.ar.vo.FiBotpCallBackArBillVo;
import kd.fi.ar.vo.FiBotpCallBackReplayVo;
import kd.fi.ar.vo.FiBotpCallBackVo;
import kd.fi.arapcommon.helper.MutexLockHelper;
import kd.fi.arapcommon.model.BusArBillModel;
import kd.fi.arapcommon.service.log.LogUtil;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StdConfig;

import org.apache.commons.lang.StringUtils;

/**
 * 回写业务票原子服务
 *
 */
public class BusOriginalCallBackService {
	
	private static final Log logger = LogFactory.getLog(BusOriginalCallBackService.class);
	/** 正常开票 */
	private static final String RIGHTSTATUS = "0";
	/** 作废发票 */
	private static final String CANCELSTATUS = "6";
	/**
	 * Supplies the field name constants used both in the load selector and as get/set keys on the
	 * bill and its entry rows.
	 */
	private BusArBillModel busArBillModel = new BusArBillModel();
	/**
	 * When true, entry amounts are accumulated even if the invoice number was already listed or
	 * was absent on cancel.
	 */
	private boolean isWriteNoFinByInvno = false;
	
	
	/**
	 * 回写业务应收单开票结果
	 * @param ars 应收数据回写Str
	 */
	public String updateBusArBill(String ars) {
		// A null or empty payload never reaches parsing and gets a fail reply instead.
		if (EmptyUtils.isNotEmpty(ars)) {
			logger.info("BusOriginalCallBackService reveiced data is " + ars);
			// Only the exact config value "true" enables the flag; an absent or other value sets
			// it to false. It must be set before selectAndBackResult runs, because the entry
			// update reads it.
			isWriteNoFinByInvno = "true".equals(StdConfig.get("writeNoFinByInvno"));
			// Parsing happens outside the try block of selectAndBackResult, so malformed JSON
			// propagates out of this method instead of producing a fail reply.
			FiBotpCallBackVo result = JSONObject.parseObject(ars, FiBotpCallBackVo.class);
			String replayVoJson = this.selectAndBackResult(result);
			// The raw input is logged with a success marker whatever the reply status inside
			// replayVoJson.
			LogUtil.addInvokeLog("BusOriginalCallBackService.updateBusArBill", new Object[]{ars}, null, true);
			return replayVoJson;
		}
		LogUtil.addInvokeLog("BusOriginalCallBackService.updateBusArBill", new Object[]{"received data is null"}, null, true);
		
		return JSONObject.toJSONString(new FiBotpCallBackReplayVo("received data is null",FiBotpReplayEnum.fail));
	}
	
	
	/**
	 * 查询业务应收单并回写
	 * @param result 回写参数
	 */
	public String selectAndBackResult(FiBotpCallBackVo result) {
		List<FiBotpCallBackArBillVo> arBillVos = result.getArs();
		// Collecting into a set collapses duplicate bill ids, so each bill is loaded and locked
		// once.
		Set<Long> arPks = arBillVos.stream().map(FiBotpCallBackArBillVo::getArBillPk).collect(Collectors.toSet());
		FiBotpCallBackReplayVo replayVo;
		try {
			// Only ids found in ar_busbill are loaded; callback bills with no stored match are
			// skipped without error, because the update loop walks the loaded bills.
			DynamicObject[] busArBills = BusinessDataServiceHelper.load("ar_busbill", getSelectors(),new QFilter[]{new QFilter("id", "in", arPks.toArray())});
			// When nothing is loaded, nothing is locked or saved, yet the reply is still success.
			if (null != busArBills && busArBills.length > 0) {
				//竞争锁lock键值
				MutexLockHelper.requireMutex("ar_busbill", arPks, "updateBusArBill", "");
				for (DynamicObject busArBill : busArBills) {
					// Any exception thrown for one bill, such as an unmatched entry id, jumps to
					// the catch block, so the single save below is skipped for every bill in the
					// batch.
					this.updaeBillByNormalStu(busArBill, result, arBillVos);
				}
				// One save call persists all updated bills together.
				SaveServiceHelper.save(busArBills);
			}
			replayVo = new FiBotpCallBackReplayVo("",FiBotpReplayEnum.Success);
		} catch (Exception e) {
			logger.info("BusOriginalCallBackService error is " + e.getMessage());
			replayVo = new FiBotpCallBackReplayVo(e.getMessage(),FiBotpReplayEnum.fail);
		}finally {
			MutexLockHelper.batchRelease("ar_busbill", arPks, "updateBusArBill");
		}
		
		return JSONObject.toJSONString(replayVo);
	}
	
	/**
	 *  获取单据字段
	 * @return 单据字段
	 */
	private String getSelectors() {
		// The list must contain every head and entry field the update methods read or write, since
		// load fetches only the fields named in this selector.
		List<String> arBusField = new ArrayList<>(16);
		
		arBusField.add(this.busArBillModel.HEAD_ORG);
		arBusField.add(this.busArBillModel.HEAD_BILLNO);
		arBusField.add(this.busArBillModel.HEAD_BIZDATE);
		arBusField.add(this.busArBillModel.HEAD_ASSTACTTYPE);
		arBusField.add(this.busArBillModel.HEAD_ASSTACT);
		arBusField.add(this.busArBillModel.HEAD_PAYPROPERTY);
		arBusField.add(this.busArBillModel.HEAD_CURRENCY);
		arBusField.add(this.busArBillModel.HEAD_EXRATETABLE);
		arBusField.add(this.busArBillModel.HEAD_EXRATEDATE);
		arBusField.add(this.busArBillModel.HEAD_QUOTATION);
		arBusField.add(this.busArBillModel.HEAD_EXCHANGERATE);
		arBusField.add(this.busArBillModel.HEAD_BASECURRENCY);
		arBusField.add(this.busArBillModel.HEAD_PRICETAXTOTAL);
		arBusField.add(this.busArBillModel.HEAD_PRICETAXTOTALLOC);
		arBusField.add(this.busArBillModel.HEAD_AMOUNT);
		arBusField.add(this.busArBillModel.HEAD_LOCALAMT);
		arBusField.add(this.busArBillModel.HEAD_TAX);
		arBusField.add(this.busArBillModel.HEAD_TAXLOCAMT);
		arBusField.add(this.busArBillModel.HEAD_UNRELATEINVAMT);
		arBusField.add(this.busArBillModel.HEAD_UNRELATEINVLOCAMT);
		arBusField.add(this.busArBillModel.HEAD_RELATEINVAMT);
		arBusField.add(this.busArBillModel.HEAD_RELATEINVLOCAMT);
		arBusField.add(this.busArBillModel.HEAD_INVAMT);
		arBusField.add(this.busArBillModel.HEAD_INVLOCAMT);
		arBusField.add(this.busArBillModel.HEAD_INVOICENO);
		arBusField.add(this.busArBillModel.HEAD_INVOICECODE);


		// Entry fields, read per row in the entry update methods.
		arBusField.add(this.busArBillModel.E_PRICETAXTOTAL);
		arBusField.add(this.busArBillModel.E_PRICETAXTOTALLOC);
		arBusField.add(this.busArBillModel.E_QUANTITY);
		arBusField.add(this.busArBillModel.E_TAXUNITPRICE);
		arBusField.add(this.busArBillModel.E_AMOUNT);
		arBusField.add(this.busArBillModel.E_LOCALAMT);
		arBusField.add(this.busArBillModel.E_RELATEINVQTY);
		arBusField.add(this.busArBillModel.E_UNRELATEINVQTY);
		arBusField.add(this.busArBillModel.E_UNRELATEINVAMT);
		arBusField.add(this.busArBillModel.E_UNRELATEINVLOCAMT);
		arBusField.add(this.busArBillModel.E_RELATEINVAMT);
		arBusField.add(this.busArBillModel.E_RELATEINVLOCAMT);
		arBusField.add(this.busArBillModel.E_INVOICECODE);
		arBusField.add(this.busArBillModel.E_INVOICENO);
		arBusField.add(this.busArBillModel.E_INVQTY);
		arBusField.add(this.busArBillModel.E_INVNOTAXAMT);
		arBusField.add(this.busArBillModel.E_INVNOTAXLOCAMT);
		arBusField.add(this.busArBillModel.E_INVOICEDTAX);
		arBusField.add(this.busArBillModel.E_INVOICEDLOCTAX);
		arBusField.add(this.busArBillModel.E_INVAMT);
		arBusField.add(this.busArBillModel.E_INVLOCAMT);
		// Joined with commas into the selector string that load expects.
		return StringUtils.join(arBusField.toArray(), ",");
	}
	
	/**
	 * 回写单据正常状态的数据
	 * @param busArBill 业务应收单
	 * @param result 应收参数
	 * @param arBillVos 应收单回写数据
	 * @throws Exception 
	 */
	public void updaeBillByNormalStu(DynamicObject busArBill, FiBotpCallBackVo result,List<FiBotpCallBackArBillVo> arBillVos) throws Exception {
		String invoiceStatus = result.getInvoiceStatus();
		// Picks the callback bill whose pk equals this loaded bill's id. At least one exists
		// because bills were loaded by these pks; if the payload repeats a pk, only the first
		// one's items are applied.
		List<FiBotpCallBackArBillVo> arBillVoTarget = arBillVos.stream().filter(p->p.getArBillPk().longValue()==busArBill.getLong("id")).collect(Collectors.toList());
		FiBotpCallBackArBillVo arBillVo = arBillVoTarget.get(0);
		logger.info("selcet busarbill billno is" +  busArBill.getString(this.busArBillModel.HEAD_BILLNO));
		String invoiceCode = busArBill.getString(busArBillModel.HEAD_INVOICECODE);
		String invoiceNo = busArBill.getString(busArBillModel.HEAD_INVOICENO);
		logger.info("busarbill old invoicecode , invoiceno is" + invoiceCode + ";" + invoiceNo);
		// The header keeps its own ", "-joined code and number lists, merged here independently of
		// the entry-level lists.
		Map<String,String> returnMap = this.setInvoiceCode(invoiceStatus, invoiceCode, invoiceNo, result);
		//更新开票信息
		busArBill.set(busArBillModel.HEAD_INVOICECODE, InvoiceUtils.limitInvoice(returnMap.get("invoiceCode")));
		busArBill.set(busArBillModel.HEAD_INVOICENO,InvoiceUtils.limitInvoice(returnMap.get("invoiceNo")));
		logger.info("busarbill afterupdate invoicecode , invoiceno is" + returnMap.get("invoiceCode") + ";" + returnMap.get("invoiceNo"));
		DynamicObjectCollection entry = busArBill.getDynamicObjectCollection("entry");
		//回写的分录数据
		List<FiBotpCallBackArBillItemVo> billItemVos = arBillVo.getArItems();
		//isbasedonamt = true 的情况下 qty 需要调整
		boolean isBaseDonAmt = busArBill.getBoolean("payproperty.isbasedonamt");
		// Entries are updated before the sums below, so the header totals include this callback's
		// changes.
		this.updaeBillEntry(billItemVos,entry,invoiceStatus,isBaseDonAmt,result,busArBill);
		BigDecimal issueInvRecAmtSum = BigDecimal.ZERO;
		BigDecimal unInvoicedAmtSum = BigDecimal.ZERO;
		BigDecimal invoicedAmtSum = BigDecimal.ZERO;
		BigDecimal issueInvRecAmtlocalSum = BigDecimal.ZERO;
		BigDecimal unInvoicedAmtLocalSum = BigDecimal.ZERO;
		BigDecimal invoicedAmtLocalSum = BigDecimal.ZERO;
		// Totals cover every entry row, not only the ones the callback named; for example, rows
		// with invoiced amounts 100 and 50 give a header invoiced amount of 150.
		for (DynamicObject row : entry){
			issueInvRecAmtSum = issueInvRecAmtSum.add(row.getBigDecimal(this.busArBillModel.E_INVAMT));
			unInvoicedAmtSum = unInvoicedAmtSum.add(row.getBigDecimal(this.busArBillModel.E_UNRELATEINVAMT));
			invoicedAmtSum = invoicedAmtSum.add(row.getBigDecimal(this.busArBillModel.E_RELATEINVAMT));
			issueInvRecAmtlocalSum = issueInvRecAmtlocalSum.add(row.getBigDecimal(this.busArBillModel.E_INVLOCAMT));
			unInvoicedAmtLocalSum = unInvoicedAmtLocalSum.add(row.getBigDecimal(this.busArBillModel.E_UNRELATEINVLOCAMT));
			invoicedAmtLocalSum = invoicedAmtLocalSum.add(row.getBigDecimal(this.busArBillModel.E_RELATEINVLOCAMT));
		}
		busArBill.set(this.busArBillModel.HEAD_INVAMT,issueInvRecAmtSum);
		busArBill.set(this.busArBillModel.HEAD_UNRELATEINVAMT,unInvoicedAmtSum);
		busArBill.set(this.busArBillModel.HEAD_RELATEINVAMT,invoicedAmtSum);
		busArBill.set(this.busArBillModel.HEAD_INVLOCAMT,issueInvRecAmtlocalSum);
		busArBill.set(this.busArBillModel.HEAD_UNRELATEINVLOCAMT,unInvoicedAmtLocalSum);
		busArBill.set(this.busArBillModel.HEAD_RELATEINVLOCAMT,invoicedAmtLocalSum);
		logger.info("set busarbill entry end");
	}
	
	/**
	 * 更新开票信息
	 * @param invoiceStatus 发票状态
	 * @param invoiceCode 业务对象发票代码
	 * @param invoiceNo 业务对象发票号码
	 * @param result 回写数据
	 * @return 
	 */
	private Map<String,String> setInvoiceCode(String invoiceStatus,String invoiceCode,String invoiceNo, FiBotpCallBackVo result) {
		// Stored invoiceCode and invoiceNo must be non-null, because replace is called on them
		// directly.
		String cbinCode = result.getInvoiceCode();
		String cbinNo = result.getInvoiceNo();
		Map<String,String> returnMap = new HashMap<>();
		// Stored values are ", "-joined lists with any "..." marker stripped before splitting; for
		// example, "A1, A2..." becomes [A1, A2].
		List<String> inNosList = new ArrayList<>(Arrays.asList(invoiceNo.replace("...","").split(", ")));
		List<String> inCodesList = new ArrayList<>(Arrays.asList(invoiceCode.replace("...","").split(", ")));
		Set<String> removeNoSet = new HashSet<>();
		// Cancel trace: numbers [A1, A2], codes [C1, C2], callback A2/C2 removes A2 at index 1,
		// then C2 at the same index, leaving "A1" and "C1" with removeNo "A2".
		if(CANCELSTATUS.equals(invoiceStatus)) {
			List<String> removeNo = inNosList.stream().filter(t->t.equals(cbinNo)).collect(Collectors.toList());
			List<String> removeCode = inCodesList.stream().filter(t->t.equals(cbinCode)).collect(Collectors.toList());
			if (removeNo.size()>0) {
				int removedIdx = -1;
				// Walking backward keeps unvisited indices stable while removing; every copy of
				// the number is removed, and removedIdx ends at the lowest matching position.
				for(int i = inNosList.size() - 1; i>=0; i--) {
					if(inNosList.get(i).equals(cbinNo)) {
						removeNoSet.add(inNosList.remove(i));
						removedIdx = i;
					}
				}
				// Codes are removed only when the number matched. The code at the removed number's
				// position is removed, or else one code equal to the callback code.
				if(removeCode.size() > 0) {
					// The size check guards against a code list shorter than the number list.
					if(removedIdx < inCodesList.size() && inCodesList.get(removedIdx).equals(cbinCode)) {
						inCodesList.remove(removedIdx);
					}else {
						inCodesList.remove(cbinCode);
					}
				}
			}else {
				// Signals that the cancelled number was not listed, which makes the entry update
				// skip amount changes unless the flag is set.
				returnMap.put("remNotExist", "yes");
			}
		}else if(EmptyUtils.isNotEmpty(cbinNo) && !inNosList.contains(cbinNo)){
			inNosList.add(cbinNo);
			inCodesList.add(cbinCode);
			returnMap.put("addInvoiceNo", cbinNo);
			returnMap.put("addInvoiceCode", cbinCode);
		}else {
			returnMap.put("isexist", "yes");;
		}
		// List.remove(Object) drops only the first empty string, which an empty stored value
		// leaves behind after splitting, e.g. "" splits to [""].
		inCodesList.remove("");
		inNosList.remove("");
		returnMap.put("invoiceCode", String.join(", ", inCodesList));
		returnMap.put("invoiceNo", String.join(", ", inNosList));
		// Numbers removed by a cancel, joined the same way, for the downstream invoice number
		// handling.
		returnMap.put("removeNo", String.join(", ", removeNoSet));
		return returnMap;
	}
	
	/**
	 * 回写entry数据
	 * @param billItemVos 分录原子数据
	 * @param entryColls 分录集合
	 * @param invoiceStatus 发票状态
	 * @param isBaseDonAmt 是否按金额
	 * @param result 回写数据
	 * @throws Exception 
	 */
	public void updaeBillEntry(List<FiBotpCallBackArBillItemVo> billItemVos,DynamicObjectCollection entryColls,String invoiceStatus,boolean isBaseDonAmt, FiBotpCallBackVo result,DynamicObject busArBill) throws Exception {
		// Entry rows that the callback does not name are left untouched; an item whose entryPk
		// matches no row throws and aborts the whole batch.
		for (FiBotpCallBackArBillItemVo itemVo:billItemVos) {
			Long entryPk = itemVo.getEntryPk();
			DynamicObject tarRow = entryColls.stream().filter(v->v.getLong("id")==entryPk.longValue()).findFirst().orElse(null);
			if(EmptyUtils.isEmpty(tarRow)) {
				throw  new Exception(entryPk + ",entryid No match");
			}
			boolean closed = itemVo.isClosed();
			// Closed items first move the related amounts, then every item updates the
			// issued-invoice amounts.
			if(closed) {
				this.disposeEntryInvoiceRelate(itemVo, tarRow, isBaseDonAmt);
			}
			this.disposeEntryIssueInvRelate(itemVo, tarRow, invoiceStatus, isBaseDonAmt, result,busArBill);
		}
	}
	
	
	/**
	 * 回写entry数据
	 * @param billItemVos 分录原子数据
	 * @param entryColls 分录集合
	 * @param invoiceStatus 发票状态
	 * @param isBaseDonAmt 是否按金额
	 * @param result 回写数据
	 * @throws Exception 
	 */
	@Deprecated
	public void updaeBillEntry(List<FiBotpCallBackArBillItemVo> billItemVos, DynamicObjectCollection entryColls, String invoiceStatus, boolean isBaseDonAmt,FiBotpCallBackVo result) throws Exception {
		// Delegates with no bill, so the downstream invoice number handling receives null.
		this.updaeBillEntry(billItemVos,entryColls,invoiceStatus,isBaseDonAmt,result,null);
	}
	
	
	/**
	 * 更新开票关联数据
	 * @param itemVo 分录原子数据
	 * @param tarRow 应收row
	 * @param isBaseDonAmt 是否按金额开票
	 */
	private void disposeEntryInvoiceRelate(FiBotpCallBackArBillItemVo itemVo, DynamicObject tarRow, boolean isBaseDonAmt) {
		// Related amounts grow by the callback's influence, and unrelated amounts are the
		// price-tax total minus the new related amount; for example, total 100, related 30 and
		// influence 50 give related 80 and unrelated 20.
		BigDecimal influenceAmountIncludeTax = itemVo.getInfluenceAmountIncludeTax();
		BigDecimal includeTaxLocalAmt = itemVo.getInfluenceFromTaxAmount();
		BigDecimal influenceNum = itemVo.getInfluenceNum();
		BigDecimal recAmount = tarRow.getBigDecimal(this.busArBillModel.E_PRICETAXTOTAL);
		BigDecimal recLocalAmount = tarRow.getBigDecimal(this.busArBillModel.E_PRICETAXTOTALLOC);
		BigDecimal quantity = tarRow.getBigDecimal(this.busArBillModel.E_QUANTITY);
		BigDecimal invoicedQty = tarRow.getBigDecimal(this.busArBillModel.E_RELATEINVQTY);
		BigDecimal invoicedAmt = tarRow.getBigDecimal(this.busArBillModel.E_RELATEINVAMT);
		BigDecimal invoicedLocalAmt = tarRow.getBigDecimal(this.busArBillModel.E_RELATEINVLOCAMT);
		BigDecimal newInvoicedAmt = invoicedAmt.add(influenceAmountIncludeTax);
		BigDecimal newInvoicedLocalAmt = invoicedLocalAmt.add(includeTaxLocalAmt);
		BigDecimal newUnInvoicedAmt = recAmount.subtract(newInvoicedAmt);
		BigDecimal newUnInvoicedLocalAmt = recLocalAmount.subtract(newInvoicedLocalAmt);
		tarRow.set(this.busArBillModel.E_RELATEINVAMT, newInvoicedAmt);
		tarRow.set(this.busArBillModel.E_RELATEINVLOCAMT, newInvoicedLocalAmt);
		tarRow.set(this.busArBillModel.E_UNRELATEINVAMT, newUnInvoicedAmt);
		tarRow.set(this.busArBillModel.E_UNRELATEINVLOCAMT, newUnInvoicedLocalAmt);
		//处理q-推荐开票数量
		if(isBaseDonAmt) {
			// With a zero total but a non-zero unit price the amount comparison cannot decide, so
			// the sign of influenceNum does: negative resets the quantity to unrelated.
			if(recAmount.compareTo(BigDecimal.ZERO)==0 && tarRow.getBigDecimal(this.busArBillModel.E_TAXUNITPRICE).compareTo(BigDecimal.ZERO)!=0) {
				if(itemVo.getInfluenceNum().compareTo(BigDecimal.ZERO)<0) {
					tarRow.set(this.busArBillModel.E_UNRELATEINVQTY, quantity);
					tarRow.set(this.busArBillModel.E_RELATEINVQTY, BigDecimal.ZERO);
				}else {
					tarRow.set(this.busArBillModel.E_RELATEINVQTY, quantity);
					tarRow.set(this.busArBillModel.E_UNRELATEINVQTY, BigDecimal.ZERO);
				}
			}else if(recAmount.abs().compareTo(newInvoicedAmt.abs())<=0) {
				tarRow.set(this.busArBillModel.E_RELATEINVQTY, quantity);
				tarRow.set(this.busArBillModel.E_UNRELATEINVQTY, BigDecimal.ZERO);
			}else {
				tarRow.set(this.busArBillModel.E_UNRELATEINVQTY, quantity);
				tarRow.set(this.busArBillModel.E_RELATEINVQTY, BigDecimal.ZERO);
			}
		}else {
			// Quantity-based mode accumulates; for example, quantity 10, related 4 and influence 3
			// give related 7 and unrelated 3. A negative influence lowers the related quantity.
			tarRow.set(this.busArBillModel.E_RELATEINVQTY, (invoicedQty.add(influenceNum)));
			// Reads the related quantity back after setting it, so unrelated always equals
			// quantity minus the new related value.
			tarRow.set(this.busArBillModel.E_UNRELATEINVQTY, (quantity.subtract(tarRow.getBigDecimal(this.busArBillModel.E_RELATEINVQTY))));
		}
		
	}
	
	/**
	 * 更新从属发票关联数据
	 * @param itemVo 分录原子数据
	 * @param tarRow 应收row
	 * @param invoiceStatus 发票状态
	 * @param isBaseDonAmt 是否按金额开票
	 * @param result 回写数据
	 * @param busArBill 业务应收单
	 */
	private void disposeEntryIssueInvRelate(FiBotpCallBackArBillItemVo itemVo, DynamicObject tarRow,String invoiceStatus,boolean isBaseDonAmt,FiBotpCallBackVo result,DynamicObject busArBill) {
		BigDecimal influenceAmountIncludeTax = itemVo.getInfluenceAmountIncludeTax();
		BigDecimal influenceAmount = itemVo.getInfluenceAmount();
		BigDecimal influenceTax = itemVo.getInfluencetax();
		BigDecimal influenceNum = itemVo.getInfluenceNum();
		BigDecimal includeLocalTaxAmt = itemVo.getInfluenceFromTaxAmount();
		BigDecimal influenceLocalAmt = itemVo.getInfluenceFromAmount();
		BigDecimal influenceLocalTaxAmt = itemVo.getInfluenceFromTax();
		BigDecimal recAmount = tarRow.getBigDecimal(this.busArBillModel.E_PRICETAXTOTAL);
		BigDecimal quantity = tarRow.getBigDecimal(this.busArBillModel.E_QUANTITY);
		String entryInvoiceCode = tarRow.getString(this.busArBillModel.E_INVOICECODE);
		String entryinvoiceNo = tarRow.getString(this.busArBillModel.E_INVOICENO);
		// Entry rows keep their own code and number lists, merged separately from the header's.
		Map<String,String> returnEntryMap = this.setInvoiceCode(invoiceStatus, entryInvoiceCode, entryinvoiceNo, result);
		// Since && binds tighter than ||, amounts change only when the number was newly added or
		// actually removed, which stops a repeated callback from adding the same invoice twice;
		// the config flag bypasses that check.
		if(!"yes".equals(returnEntryMap.get("isexist")) && !"yes".equals(returnEntryMap.get("remNotExist")) || isWriteNoFinByInvno) {
			InvoiceUtils.handleInvoiceNo(busArBill, returnEntryMap, tarRow);
			logger.info("busarbill target entryRowid is" + tarRow.getLong("id"));
			logger.info("busarbill entry old invoicecode , invoiceno is" + entryInvoiceCode + ";" + entryinvoiceNo);
			// Old values are read before any set below, so each new value is the callback's
			// influence plus the stored amount.
			BigDecimal issueInvAmt = tarRow.getBigDecimal(this.busArBillModel.E_INVNOTAXAMT);
			BigDecimal issueInvLocalAmt = tarRow.getBigDecimal(this.busArBillModel.E_INVNOTAXLOCAMT);
			BigDecimal issueInvrecAmt = tarRow.getBigDecimal(this.busArBillModel.E_INVAMT);
			BigDecimal issueInvrecLocalAmt = tarRow.getBigDecimal(this.busArBillModel.E_INVLOCAMT);
			BigDecimal issueInvTax =tarRow.getBigDecimal(this.busArBillModel.E_INVOICEDTAX);
			BigDecimal issueInvLocalTax = tarRow.getBigDecimal(this.busArBillModel.E_INVOICEDLOCTAX);
			BigDecimal issueInvQty = tarRow.getBigDecimal(this.busArBillModel.E_INVQTY);
			tarRow.set(this.busArBillModel.E_INVOICECODE, InvoiceUtils.limitInvoice(returnEntryMap.get("invoiceCode")));
			tarRow.set(this.busArBillModel.E_INVOICENO, InvoiceUtils.limitInvoice(returnEntryMap.get("invoiceNo")));
			logger.info("busarbill entry afterupdate invoicecode , invoiceno is" + returnEntryMap.get("invoiceCode") + ";" + returnEntryMap.get("invoiceNo"));
			tarRow.set(this.busArBillModel.E_INVNOTAXAMT, influenceAmount.add(issueInvAmt));
			tarRow.set(this.busArBillModel.E_INVNOTAXLOCAMT, influenceLocalAmt.add(issueInvLocalAmt));
			tarRow.set(this.busArBillModel.E_INVAMT, influenceAmountIncludeTax.add(issueInvrecAmt));
			tarRow.set(this.busArBillModel.E_INVLOCAMT, includeLocalTaxAmt.add(issueInvrecLocalAmt));
			tarRow.set(this.busArBillModel.E_INVOICEDTAX, influenceTax.add(issueInvTax));
			tarRow.set(this.busArBillModel.E_INVOICEDLOCTAX, influenceLocalTaxAmt.add(issueInvLocalTax));
			//处理q-从属发票数量
			if(isBaseDonAmt) {
				if(recAmount.compareTo(BigDecimal.ZERO)==0 && tarRow.getBigDecimal(this.busArBillModel.E_TAXUNITPRICE).compareTo(BigDecimal.ZERO)!=0) {
					if(itemVo.getInfluenceNum().compareTo(BigDecimal.ZERO)<0) {
						tarRow.set(this.busArBillModel.E_INVQTY, BigDecimal.ZERO);
					}else {
						tarRow.set(this.busArBillModel.E_INVQTY, quantity);
					}
				}else if(recAmount.abs().compareTo(tarRow.getBigDecimal(this.busArBillModel.E_INVAMT).abs())<=0) {
					tarRow.set(this.busArBillModel.E_INVQTY, quantity);
				}else {
					tarRow.set(this.busArBillModel.E_INVQTY, BigDecimal.ZERO);
				}
			}else {
				//处理任意票回写同一张发票多张业务票
				//合并标识为1或2时，发票到齐修改数量为分录数量
				//其余分次到票计算已开票数量
				String mergeLable = result.getMergeLable();
				// compareTo ignores scale, so 100.00 matches 100.
				boolean isMerge = recAmount.compareTo(tarRow.getBigDecimal(this.busArBillModel.E_INVAMT))==0;
				// With merge label 1 or 2, quantity is set to the full entry quantity only when
				// invoicing is complete; for example, quantity 10 and total 100 give 10 when the
				// invoiced amount reaches 100 and 0 at 60.
				if(EmptyUtils.isNotEmpty(mergeLable) && ("1".equals(mergeLable) || "2".equals(mergeLable))) {
					tarRow.set(this.busArBillModel.E_INVQTY,isMerge? quantity: Integer.valueOf(0));
				}else {
					// For other labels, the issued quantity accumulates the callback's influence,
					// which can be negative.
					tarRow.set(this.busArBillModel.E_INVQTY, (influenceNum.add(issueInvQty)));//已开票数量
				}
			}
		}
	}
	
	

}
