/*
 * Fills actual cost data on verify records inside the operation, before the transaction commits.
 * Records split into two groups. Kit parents with a write-off type are keyed by pid and verify
 * sequence. All other records are grouped by main bill id along with the bill date. The second
 * group's costs come from a batch helper. For kit parents, the plugin queries kit-child records
 * with the same pid and sequence and sends parent→children ids to a remote cost service in its own
 * transaction. Both results are keyed by verify record id and written, rounded to base-currency
 * precision, onto each record's header and entries before saving.
 */
package kd.fi.ar.opplugin;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ar.mservice.helper.VerifyServiceHelper;
import kd.fi.ar.validator.VerifyInventoryCostValidator;
import kd.fi.arapcommon.util.EmptyUtils;

/** 
 * kd.fi.ar.opplugin.ArVerifyInventoryCostAcquireOp 
 * 获取核销成本金额
 */
public class ArVerifyInventoryCostAcquireOp extends AbstractOperationServicePlugIn {
	
	protected static Log logger = LogFactory.getLog(ArVerifyInventoryCostAcquireOp.class);
	
	/**
	 * VerifyInventoryCostValidator is registered before the superclass adds its own validators.
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new VerifyInventoryCostValidator());
		super.onAddValidators(e);
	}
	/**
	 * Fields read here or by the cost services: quantities, cost fields, kit keys (producttype,
	 * pid, verifyseq), billid, billdate and basecurrency for precision.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> selectors = new ArrayList<>(10);
		selectors.add("verifybaseqty");//本次核销数量,应收明细计算依据
        selectors.add("org");
        selectors.add("e_qty");//出库数量单位换算
        selectors.add("isvoucher");
        selectors.add("e_verifybaseqty");//核销数量-隐藏仅接口干预
        selectors.add("currency");
        selectors.add("basecurrency");
        selectors.add("inventorycost");
        selectors.add("e_inventorycost");//库存成本金额
        selectors.add("entry");
        selectors.add("baseactualcost");//当前成本
        selectors.add("e_baseactualcost");//库存成本单价
        selectors.add("verifyrelation");
        selectors.add("e_iswrittenoff");
        selectors.add("e_hadwrittenoff");
        selectors.add("billid");
        selectors.add("writeofftypeid");
        selectors.add("producttype");
        selectors.add("pid");
        selectors.add("verifyseq");
        selectors.add("billdate");//入账日期
        
        e.getFieldKeys().addAll(selectors);
	}
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		/**主单据id -> 核销记录id */
		Map<Long,List<Long>> mainId2VrIdMap = new HashMap<>(16);
		/**主单据id -> 单据日期 */
		Map<Long, Date> mainBizDateMap = new HashMap<>(16);
		/**套件构件的核销记录信息*/
		Map<Long, Map<Integer, Long>> verifyRecordSeqMap = new HashMap<>(16); //<pid,<序号,套件核销记录ID>>
		// Maps the first kit-parent record seen for a pid and sequence to later records with the
		// same key. For example, records 11 and 12 with pid 5 and sequence 1 give seqMap {1→11}
		// and sameKeyMap {11→{12}}.
		Map<Long, Set<Long>> sameKeyMap = new HashMap<>(16);
		for (DynamicObject data : dataEntities) {
			Long id = data.getLong("id");
			DynamicObject wfType = data.getDynamicObject("writeofftypeid");
			// Kit-parent path only when a write-off type with a nonzero id is set and producttype
			// is "kitparent". Every other record goes to the main-bill path.
			if(wfType!=null &&wfType.getLong("id")!=0 && data.containsProperty("producttype")
					&& "kitparent".equals(data.getString("producttype"))) {
			    Long pid = data.getLong("pid");
				Map<Integer, Long> seqMap = verifyRecordSeqMap.computeIfAbsent(pid, v -> new  HashMap<>(2));
				Integer verifyseq = data.getInt("verifyseq");
				Long seqMapId = seqMap.get(verifyseq);
				if(seqMapId==null) {
					seqMap.put(verifyseq, id);
				}else {
					Set<Long> sameKeyIdSet = sameKeyMap.computeIfAbsent(seqMapId, v -> new HashSet<>(2));
					sameKeyIdSet.add(id);
					sameKeyMap.put(seqMapId,sameKeyIdSet);
				}
				verifyRecordSeqMap.put(pid, seqMap);
			}else {
			    // Groups record ids by main bill. The date map keeps the last billdate seen for
			    // each bill id, because put overwrites.
			    Long mainBillId = data.getLong("billid");
				mainBizDateMap.put(mainBillId, data.getDate("billdate"));
				List<Long> verifyRds = mainId2VrIdMap.get(mainBillId);
				if (verifyRds == null) {
					verifyRds = new ArrayList<>(16);
					verifyRds.add(id);
					mainId2VrIdMap.put(mainBillId, verifyRds);
				} else {
					verifyRds.add(id);
				}
			}
		}
		/** 核销记录id -> 实际成本信息 */
		Map<Long, Map<String, BigDecimal>> verifyActualCostMap = new HashMap<>(16);
		// start 计算核销成本 和 库存成本
		if (mainId2VrIdMap.size() != 0) {
			// Costs for non-kit records, keyed by verify record id.
			verifyActualCostMap.putAll(VerifyServiceHelper.getCostRecordActualCostByBatch(mainId2VrIdMap, mainBizDateMap));
			logger.info("ArVerifyInventoryCostAcquireOp old data, verifyActualCostMap:" + JSON.toJSONString(verifyActualCostMap));
		}
		if(!verifyRecordSeqMap.isEmpty()) {
			logger.info("ArVerifyInventoryCostAcquireOp verifyRecordSeqMap:" + JSON.toJSONString(verifyRecordSeqMap));
			// Fetches kit-child records for every collected pid, matched to their parent below by
			// verify sequence.
			DynamicObjectCollection childVerifyRecords = QueryServiceHelper.query("cal_salwfrecord","id,pid,producttype,verifyseq", 
        			new QFilter[] {new QFilter("pid", "in", verifyRecordSeqMap.keySet()),new QFilter("producttype", "=", "kitchild")});
			Map<Long, Set<Long>> parentAndChildIdMap = new HashMap<>(16);
        	for (DynamicObject childVerifyRecord : childVerifyRecords) {
        		Long pid = childVerifyRecord.getLong("pid");
        		Map<Integer, Long> seqMap = verifyRecordSeqMap.get(pid);
        		Integer verifyseq = childVerifyRecord.getInt("verifyseq");
        		Long parentId = seqMap.get(verifyseq);
        		// A child whose sequence has no kit parent in this batch is skipped.
        		if (parentId == null) {
        			continue;
        		}
        		Set<Long> children = parentAndChildIdMap.computeIfAbsent(parentId, v -> new  HashSet<>(2));
        		Long childId = childVerifyRecord.getLong("id");
        		children.add(childId);
        		parentAndChildIdMap.put(parentId, children);
        	}
			// Later records sharing a pid and sequence reuse the first record's child set. That
			// set is the same Set instance, or null if the first record had no children.
			if(!sameKeyMap.isEmpty()) {
				for(Map.Entry<Long, Set<Long>> entry : sameKeyMap.entrySet()) {
					Long key = entry.getKey();
					for(Long sameKeyId : entry.getValue()) {
						parentAndChildIdMap.put(sameKeyId, parentAndChildIdMap.get(key));
					}
				}
			}
			// The remote call runs in a new transaction. On any exception it marks rollback, logs
			// and rethrows, which aborts the operation.
			try (TXHandle tx = TX.requiresNew("CalWriteOffParentCostService")) {
				try {
					logger.info("CalWriteOffParentCostService begin. Request param:"+JSON.toJSONString(parentAndChildIdMap));
					// The result map is expected to be keyed by verify record id. putAll lets
					// these entries replace any with the same id from the batch helper.
					Map<Long, Map<String, BigDecimal>> invokeResult = (Map<Long, Map<String, BigDecimal>>) DispatchServiceHelper
							.invokeBizService("fi", "cal", "CalWriteOffParentCostService", "getParentCost",
									new Object[] { parentAndChildIdMap });
					logger.info("CalWriteOffParentCostService end. Response msg:"+JSON.toJSONString(invokeResult));
					verifyActualCostMap.putAll(invokeResult);
				} catch (Exception ex) {
					tx.markRollback();
					logger.error("CalWriteOffParentCostService invokeBizService ex.getMessage:" + ex.getMessage());
					throw ex;
				}
			}
		}
		// With no cost found, nothing is set and nothing is saved.
		if (verifyActualCostMap.size() == 0) {
			return;
		}
		for (DynamicObject entity : dataEntities) {
			long verifyRecordId = entity.getLong("id");
			Map<String, BigDecimal> actualCost = verifyActualCostMap.get(verifyRecordId);
			// Records without cost data keep their current values.
			if (EmptyUtils.isEmpty(actualCost)) {
				continue;
			}
			// 单位实际成本
			int pricePrecition = getCurrencyPrecition(entity, true);
			// Unit cost uses the price precision and the total uses the amount precision, both
			// HALF_UP. With price precision 4, 12.345678 becomes 12.3457. With amount precision 2,
			// 100.005 becomes 100.01.
			BigDecimal baseUnitActualCost = actualCost.get("baseUnitActualCost").setScale(pricePrecition, RoundingMode.HALF_UP);
			entity.set("baseactualcost", baseUnitActualCost);
			// 库存成本
			int amtPrecition = getCurrencyPrecition(entity, false);
			BigDecimal mainInventoryCost = actualCost.get("actualCost").setScale(amtPrecition, RoundingMode.HALF_UP);
			entity.set("inventorycost",mainInventoryCost);
			// Every entry gets the same header unit cost and total cost; the total is not divided
			// across rows.
			setVerifyEntryInventoryCost(entity,baseUnitActualCost, mainInventoryCost);
		}
		// Saves the whole batch, including records left unchanged.
		SaveServiceHelper.save(dataEntities);
	}

	/**
	 * Reads priceprecision or amtprecision from the record's base currency, so basecurrency must
	 * be loaded.
	 */
	private int getCurrencyPrecition(DynamicObject entity, boolean isPrice) {
		DynamicObject currency = entity.getDynamicObject("basecurrency");
		String precision = "amtprecision";
		if (isPrice) {
			precision = "priceprecision";
		}
		return currency.getInt(precision);
	}

	/**
	 * 反写应收核销记录分录上的单位实际成本和库存成本
	 * @param entity
	 */
	private void setVerifyEntryInventoryCost(DynamicObject entity, BigDecimal baseUnitActualCost, BigDecimal mainInventoryCost) {
		DynamicObjectCollection list = entity.getDynamicObjectCollection("entry");
		for (int i = 0; i < list.size(); i++) {
			DynamicObject entry = list.get(i);
			entry.set("e_baseactualcost", baseUnitActualCost);
			entry.set("e_inventorycost", mainInventoryCost);
		}
	}

}
