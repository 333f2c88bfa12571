/*
 * Assigns receivable bills (ar_finarbill) to an audited invoice (ar_invoice), and also reverses
 * such assignments. Amounts and quantities move between the bills' invoiced and uninvoiced fields
 * and the invoice's associated amount. The public entry points appoint(Long, Long[]) and
 * antiAppoint(Long) lock the receivable bills, then the invoice, load both with fixed field lists,
 * and call isOldAppoint to pick a path. The newer path writes one ar_appoint_record per bill and
 * reverses by those records; the older path writes no records and reverses by spending the invoice
 * total across the bills. Both paths save the bills before the invoice and keep BOTP link
 * relations through BOTPHelper.
 */
package kd.fi.ar.business.invoice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.enums.BillStatusEnum;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.MutexLockHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 源单-开票关联关系指定服务
 */
@SdkDeprecated
public class InvoiceSourceAppointor {

	/**
	 * Shared logger for the start, per-bill and save messages written by the dispose and reverse
	 * methods.
	 */
	private static final Log logger = LogFactory.getLog(InvoiceSourceAppointor.class);
	
	/**
	 * 源单关联金额指定到发票
	 * @param invoiceId 开票单的id
	 * @param sourceBillIds 源单的id数组
	 */
	public void appoint(Long invoiceId, Long[] sourceBillIds) {
		// 获取锁
		Set<Long> sourceBillIdSet = Arrays.stream(sourceBillIds).collect(Collectors.toSet());
		// A singleton set, so the invoice lock can be requested and released through the same
		// set-based helper calls as the bill locks.
		Set<Long> invoiceIdSet = Collections.singleton(invoiceId); 
		// Locks are taken in a fixed order, receivable bills first and invoice second, under the
		// same "appointsrc" key that antiAppoint uses, so appoint and anti-appoint calls on
		// overlapping bills contend for the same locks. If this request fails it throws with the
		// localized conflict message and the invoice lock is never tried.
		MutexLockHelper.requireMutex("ar_finarbill", sourceBillIdSet, "appointsrc",
				ResManager.loadKDString("并发冲突，财务应收单申请互斥锁失败，稍后再试。",
				"InvoiceSourceAppointor_6", "fi-ar-business", new Object[0]));
        // The invoice lock has its own try so that, if it fails, the bill locks already held are
        // released before the exception is rethrown. The finally further down only covers the case
        // where both locks were obtained.
        try {
            MutexLockHelper.requireMutex("ar_invoice", invoiceIdSet, "appointsrc",
                    ResManager.loadKDString("并发冲突，开票单申请互斥锁失败，稍后再试。", 
                    "InvoiceSourceAppointor_7", "fi-ar-business", new Object[0]));
        } catch (RuntimeException e) {
            // Release uses the same entity, id set and key as the request, so exactly the locks
            // taken above are freed.
            MutexLockHelper.batchRelease("ar_finarbill", sourceBillIdSet, "appointsrc");
            throw e;
        }
        
		// Both locks are held for the whole load, decide and update sequence and are released in
		// the finally, whether the update returns or throws.
		try {
			QFilter sourceBillFilter = new QFilter("id", "in", sourceBillIds);
			List<String> sourceRequiredFields = getSourceRequiredFields();
			// The field list limits the load. The e_ fields bring in each bill's entry rows, and
			// bizdate is needed for the date sort in the dispose step.
			DynamicObject[] sourceBills = BusinessDataServiceHelper.load("ar_finarbill",
					String.join(",", sourceRequiredFields), new QFilter[] { sourceBillFilter });
			QFilter invoiceFilter = new QFilter("id", "=", invoiceId);
			List<String> invoiceRequiredFields = getInvoiceRequiredFields();
			// The invoice field list includes entry amounts and the currency data used for the
			// local-amount conversion.
			DynamicObject invoice = BusinessDataServiceHelper.loadSingle("ar_invoice",
					String.join(",", invoiceRequiredFields), new QFilter[] { invoiceFilter });
			// 按是否为历史数据选择指定逻辑
			if(isOldAppoint(invoice,sourceBills)) {
				// Taken when a side's amount on the bill differs from its recorded total; amounts
				// are moved without writing ar_appoint_record rows.
				appoint(invoice,sourceBills);
			}else {
				// Taken for bills with nothing invoiced yet, or whose amounts match their records;
				// writes one ar_appoint_record per bill that receives an amount.
				appointNew(invoice,sourceBills);
			}
		} finally {
			MutexLockHelper.batchRelease("ar_finarbill", sourceBillIdSet, "appointsrc");
			MutexLockHelper.batchRelease("ar_invoice", invoiceIdSet, "appointsrc");
		}
	}
	
	/**
	 * Decides whether the invoice and bills go down the record-less path. It returns false at once
	 * when the invoice's associatedamt and every bill's invoicedamt are zero. Otherwise a side
	 * counts as old when its bill amount differs from the sum of its ar_appoint_record amounts,
	 * for example associatedamt 100 with records summing 60. An old side combined with a side that
	 * has records throws KDBizException. In every other case it returns true when either side is
	 * old.
	 */
	private Boolean isOldAppoint(DynamicObject invoice, DynamicObject[] sourceBills) {
		//判断是否有关联金额
		BigDecimal invoiceAmt = invoice.getBigDecimal("associatedamt");
		Boolean sourceBillAmtZero = true;
		for (DynamicObject sourceBill : sourceBills) {
			BigDecimal finBillAmt = sourceBill.getBigDecimal("invoicedamt");
			if (finBillAmt.compareTo(BigDecimal.ZERO) != 0) {
				sourceBillAmtZero = false;
			}
		}
		// Nothing is invoiced on either side, so there is nothing to reconcile and the new path is
		// chosen without querying any records.
		if (invoiceAmt.compareTo(BigDecimal.ZERO) == 0&&sourceBillAmtZero) {
			return false;
		}
		//是否有关联记录
		QFilter invoiceFilter= new QFilter("invoiceid", "=", invoice.getLong("id"));
	    // The two filters are used in separate loads, not together. One gets the invoice's records
	    // against any bill, the other the bills' records against any invoice, so each side's total
	    // covers all of its assignments.
	    QFilter sourceFilter=new QFilter("arfinbillid", "in", Arrays.stream(sourceBills).map(sb -> sb.getLong("id")).collect(Collectors.toSet()));
	    DynamicObject[] invoiceAppointRecords = BusinessDataServiceHelper.load("ar_appoint_record", String.join(",", getRecordRequiredFields()),
	            new QFilter[] { invoiceFilter });
	    DynamicObject[] finBillAppointRecords = BusinessDataServiceHelper.load("ar_appoint_record", String.join(",", getRecordRequiredFields()),
	            new QFilter[] { sourceFilter });
	    Map<String, BigDecimal> invoiceMap = getInvoiceAppointAmtMap(invoiceAppointRecords,new String[] { "invoiceid" });
		// A missing key means the invoice has no records; it counts as zero.
		BigDecimal invoiceRecordAmt = invoiceMap.get(String.valueOf(invoice.getLong("id")))==null?BigDecimal.ZERO:invoiceMap.get(String.valueOf(invoice.getLong("id")));
		Boolean invoiceHasRecord=false;
		if(invoiceRecordAmt.compareTo(BigDecimal.ZERO)!=0) {
			invoiceHasRecord=true;
		}
		Boolean isOldInvoice=false;
		// For example, associatedamt 100 with no records (total 0) marks the invoice as old,
		// because part of its associated amount is not covered by records.
		if(invoiceAmt.compareTo(invoiceRecordAmt)!=0) {
			isOldInvoice=true;
		}
		Map<String, BigDecimal> sourceBillMap = getInvoiceAppointAmtMap(finBillAppointRecords,new String[] { "arfinbillid" });
		Boolean arHasRecord=false;
		Boolean isOldAr=false;
		// Any single bill with records sets arHasRecord, and any single bill whose invoicedamt
		// differs from its record total sets isOldAr.
		for (DynamicObject sourceBill : sourceBills) {
			BigDecimal finBillAmt = sourceBill.getBigDecimal("invoicedamt");
			BigDecimal finBillRecordAmt = sourceBillMap.get(String.valueOf(sourceBill.getLong("id")))==null?BigDecimal.ZERO:sourceBillMap.get(String.valueOf(sourceBill.getLong("id")));
			if(finBillRecordAmt.compareTo(BigDecimal.ZERO)!=0) {
				arHasRecord=true;
			}
			if(finBillAmt.compareTo(finBillRecordAmt)!=0) {
				isOldAr=true;
			}
		}
		// This mix is rejected with a localized message instead of being sent down either path.
		if(isOldInvoice&&arHasRecord) {
			String messgae = ResManager.loadKDString("开票单为历史数据，不能指定有明细关系记录的应收单，请取消发票指定后重新指定。",
	                  "InvoiceSourceAppointor_10", "fi-ar-business", new Object[0]);
			throw new KDBizException(messgae);
		}
		if(isOldAr&&invoiceHasRecord) {
			String messgae = ResManager.loadKDString("应收单包含历史数据，不能被有明细关系记录的开票单指定，请取消发票指定后重新指定。",
                    "InvoiceSourceAppointor_11", "fi-ar-business", new Object[0]);
			throw new KDBizException(messgae);
		}
		if(isOldAr||isOldInvoice) {
			return true;
		}else {
			return false;
		}
	}
	
	/**
	 * Record-based assignment. It validates, then distributes the amounts and writes records, then
	 * saves BOTP links only for bills that received an amount (disposeSourceBillNew fills
	 * relationIdList). sourceBills must be non-empty, because sourceBills[0] supplies the entity
	 * key.
	 */
	public void appointNew(DynamicObject invoice, DynamicObject[] sourceBills) {
		// 操作验证
        appointValidate(invoice, sourceBills);
        // 源单关键字段计算并保存
        List<Long> relationIdList=new LinkedList<Long>();
        disposeSourceBillNew(invoice, sourceBills,relationIdList);
        // 关联关系保存
        String sourceEntityKey=sourceBills[0].getDataEntityType().getName();
        // Link relations are saved only after the bills, the records and the invoice have been
        // saved.
        BOTPHelper.saveApRation4Unite(invoice, sourceEntityKey, relationIdList);
	}

	/**
	 * Converts an invoice-currency amount to base currency at the invoice rate, rounded HALF_UP to
	 * the base currency's amount precision. Quotation "1" divides by the rate and any other value
	 * multiplies: with amt 100, rate 7 and precision 2, "1" gives 14.29 and otherwise 700.00. With
	 * quotation "1", a zero rate makes divide throw ArithmeticException.
	 */
	private BigDecimal calcLocalAmt4Invoice(DynamicObject invoice,BigDecimal amt) {
		String quotation = invoice.getString("quotation");
        int precision = invoice.getInt("basecurrency.amtprecision");
        BigDecimal exchangeRate = invoice.getBigDecimal("exchangerate");
        BigDecimal amtLocal = BigDecimal.ZERO;
		if ("1".equals(quotation)) {
            amtLocal = amt.divide(exchangeRate, precision, RoundingMode.HALF_UP);
        } else {
        	amtLocal = amt.multiply(exchangeRate).setScale(precision, RoundingMode.HALF_UP);
        }
		return amtLocal;
	}

	/**
	 * Spreads the invoice's unassociated amount (recamount minus associatedamt) over the bills'
	 * entry rows, oldest bizdate first, moving it from uninvoiced to invoiced. Each row takes the
	 * smaller of the remainder and its own uninvoiced amount, and both loops stop once the
	 * remainder is zero. For example, a remainder of 150 over rows with 100 and 80 uninvoiced
	 * takes 100, then 50. One record is written per bill reached, and that bill's id is appended
	 * to relationIdList.
	 */
	private void disposeSourceBillNew(DynamicObject invoice, DynamicObject[] sourceBills,List<Long> relationIdList) {
		logger.info("dispose new start.");
		// The array is sorted in place, so the caller's array order changes too; a null bizdate
		// would throw inside compare.
		Arrays.sort(sourceBills, new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                Date bizDate1 = o1.getDate("bizdate");
                Date bizDate2 = o2.getDate("bizdate");
                return bizDate1.compareTo(bizDate2);
            }
        });
		BigDecimal associatedAmt = invoice.getBigDecimal("associatedamt");
		BigDecimal unAassociatedAmt = invoice.getBigDecimal("recamount").subtract(associatedAmt);
		BigDecimal currentAssociatedAmt = BigDecimal.ZERO;
		// The associated amount is converted to base currency here, so the local remainder is
		// reclocalamt minus that conversion rather than a separately stored figure.
		BigDecimal associatedLocamt=calcLocalAmt4Invoice(invoice, associatedAmt);
		BigDecimal unAassociatedLocAmt = invoice.getBigDecimal("reclocalamt").subtract(associatedLocamt);
		List<DynamicObject> invoiceRecordList=new LinkedList<DynamicObject>();
		for(DynamicObject sourceBill:sourceBills){
			// Bills met after the remainder reaches zero are skipped entirely, so they get no
			// record and no BOTP link.
			if(unAassociatedAmt.compareTo(BigDecimal.ZERO)==0) {
				break;
			}
			BigDecimal billDisposeAmt = BigDecimal.ZERO;
			BigDecimal billDisposeLocAmt = BigDecimal.ZERO;
			DynamicObjectCollection entry = sourceBill.getDynamicObjectCollection("entry");
			for(DynamicObject row: entry){
			    if(unAassociatedAmt.compareTo(BigDecimal.ZERO)==0) {
                    break;
                }
				BigDecimal uninvoiceAmt = row.getBigDecimal("e_uninvoicedamt");
				BigDecimal uninvoiceLocAmt = row.getBigDecimal("e_uninvoicedlocalamt");
				BigDecimal entryRowDisposeAmt = BigDecimal.ZERO;
				BigDecimal entryRowDisposeLocAmt;
				// When the remainder covers the row, the row's own uninvoiced local amount is
				// used. Otherwise the whole remaining local amount is used, so the last partly
				// filled row absorbs any conversion rounding.
				if(unAassociatedAmt.compareTo(uninvoiceAmt)>=0){
					//开票金额大于等于未开票金额
					entryRowDisposeAmt = uninvoiceAmt;
					entryRowDisposeLocAmt = uninvoiceLocAmt;
				}else{
					//开票金额小于未开票金额
					entryRowDisposeAmt = unAassociatedAmt;
					entryRowDisposeLocAmt = unAassociatedLocAmt;
				}
				//已经开票金额、未开票金额计算
				BigDecimal invoicedAmt = row.getBigDecimal("e_invoicedamt").add(entryRowDisposeAmt);
				// Cumulative invoiced amount on the row; the quantity split below divides this
				// total, not just this call's share.
				row.set("e_invoicedamt", invoicedAmt);
				BigDecimal invoicedLocAmt = row.getBigDecimal("e_invoicedlocalamt").add(entryRowDisposeLocAmt);
				row.set("e_invoicedlocalamt", invoicedLocAmt);
				BigDecimal uninvoicedAmt = row.getBigDecimal("e_uninvoicedamt").subtract(entryRowDisposeAmt);
				row.set("e_uninvoicedamt", uninvoicedAmt);
				BigDecimal uninvoicedLocAmt = row.getBigDecimal("e_uninvoicedlocalamt").subtract(entryRowDisposeLocAmt);
				row.set("e_uninvoicedlocalamt", uninvoicedLocAmt);
				// 已开票数量、未开票数量计算
				BigDecimal qty = row.getBigDecimal("e_quantity");
				// A row with nothing left uninvoiced gets its full quantity instead of a division,
				// so rounding cannot leave a leftover quantity.
				if (uninvoicedAmt.compareTo(BigDecimal.ZERO) == 0) {
					row.set("e_invoicedqty", qty);
					row.set("e_uninvoicedqty", BigDecimal.ZERO);
				} else {
					BigDecimal actualTaxPrice = row.getBigDecimal("e_acttaxunitprice");
					// Quantity is the cumulative invoiced amount divided by the tax-inclusive unit
					// price, at the quantity's scale: 55 / 10.00 with qty scale 2 gives 5.50. With
					// a zero price the quantity fields are left unchanged.
					if (actualTaxPrice.compareTo(BigDecimal.ZERO) != 0) {
						BigDecimal invoicedQty = invoicedAmt.divide(actualTaxPrice, qty.scale(),
								RoundingMode.HALF_UP);
						row.set("e_invoicedqty", invoicedQty);
						row.set("e_uninvoicedqty", qty.subtract(invoicedQty));
					}
				}
				//分录行总金额计算、本次开票总金额计算、本次关联总金额计算
				billDisposeAmt=billDisposeAmt.add(entryRowDisposeAmt);
				// Both remainders carry over to the next row and to the next bill.
				unAassociatedAmt=unAassociatedAmt.subtract(entryRowDisposeAmt);
				billDisposeLocAmt=billDisposeLocAmt.add(entryRowDisposeLocAmt);
				unAassociatedLocAmt=unAassociatedLocAmt.subtract(entryRowDisposeLocAmt);
			}
			logger.info("执行新反写逻辑:源单单号为:{},未开票金额:{},反写总金额:{}.", sourceBill.getString("billno"),
					sourceBill.getBigDecimal("uninvoicedamt"), billDisposeAmt);
			//财务应收单的本次开票总金额计算
			sourceBill.set("invoicedamt", sourceBill.getBigDecimal("invoicedamt").add(billDisposeAmt));
			// Header totals change by the sum of this bill's row amounts, the same figures applied
			// to the rows.
			sourceBill.set("uninvoicedamt", sourceBill.getBigDecimal("uninvoicedamt").subtract(billDisposeAmt));
			sourceBill.set("invoicedlocalamt", sourceBill.getBigDecimal("invoicedlocalamt").add(billDisposeLocAmt));
			sourceBill.set("uninvoicedlocalamt", sourceBill.getBigDecimal("uninvoicedlocalamt").subtract(billDisposeLocAmt));
			//发票的关联总金额计算
			currentAssociatedAmt=currentAssociatedAmt.add(billDisposeAmt);
			//为发票记录关联记录表（ar_appoint_record）
			DynamicObject invoiceRecord=BusinessDataServiceHelper.newDynamicObject("ar_appoint_record");
			invoiceRecord.set("arfinbillid",sourceBill.get("id"));
			invoiceRecord.set("invoiceid",invoice.get("id"));
			// createtime is stored as a java.sql.Time built from the current milliseconds.
			invoiceRecord.set("createtime", new Time(new Date().getTime()));
			invoiceRecord.set("associatedamt",billDisposeAmt);
			invoiceRecordList.add(invoiceRecord);
			relationIdList.add(sourceBill.getLong("id"));
		}
		// Records are saved first, then the bills, then the invoice, each in a separate save call.
		SaveServiceHelper.save(invoiceRecordList.toArray(new DynamicObject[] {}));
		SaveServiceHelper.save(sourceBills);
		logger.info("Save sourceBills and record success.");
		// 发票分录关联金额关联金额计算
		BigDecimal restofCurrentAssociatedAmt=currentAssociatedAmt;
		DynamicObjectCollection invoiceEntry = invoice.getDynamicObjectCollection("entry");
		for (DynamicObject row : invoiceEntry) {
			BigDecimal entryRecAmount = row.getBigDecimal("e_recamount");
			BigDecimal entryAssociatedAmt = row.getBigDecimal("e_associatedamt");
			BigDecimal entryUnAssociatedAmt = entryRecAmount.subtract(entryAssociatedAmt);
			BigDecimal entryCurrentAssociatedAmt= BigDecimal.ZERO;
			// The >= also matches a row that is already full (unassociated 0): it is set back to
			// e_recamount and takes nothing.
			if(restofCurrentAssociatedAmt.compareTo(entryUnAssociatedAmt)>=0) {
				row.set("e_associatedamt", entryRecAmount);
				entryCurrentAssociatedAmt = entryUnAssociatedAmt;
			}else {
				row.set("e_associatedamt",entryAssociatedAmt.add(restofCurrentAssociatedAmt));
				entryCurrentAssociatedAmt = restofCurrentAssociatedAmt;
			}
			restofCurrentAssociatedAmt=restofCurrentAssociatedAmt.subtract(entryCurrentAssociatedAmt);
		}
		logger.info("执行新反写逻辑:发票单号为:{},关联开票金额:{},反写总金额:{}.",
				invoice.getString("billno"), invoice.getBigDecimal("associatedamt"), currentAssociatedAmt);
		// The header associatedamt grows by the total assigned in this call, the same amount that
		// was spread over the rows.
		invoice.set("associatedamt", invoice.getBigDecimal("associatedamt").add(currentAssociatedAmt));
		SaveServiceHelper.save(new DynamicObject[] {invoice});
	}

	/**
	 * 源单关联金额指定到发票
	 * @param invoice 开票单
	 * @param sourceBills 源单数组
	 */
	@Deprecated
	public void appoint(DynamicObject invoice, DynamicObject[] sourceBills) {
		// 操作验证
        appointValidate(invoice, sourceBills);
        // 关联关系保存
        recordRelation(invoice, sourceBills);
        // 源单关键字段计算并保存
        disposeSourceBill(invoice, sourceBills);
	}
	
	/**
	 * Checks the invoice alone. With an empty bill array, the per-bill checks are skipped.
	 */
	public void appointValidate(Long invoiceId) {
        QFilter invoiceFilter = new QFilter("id", "=", invoiceId);
        List<String> invoiceRequiredFields = getInvoiceRequiredFields();
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle("ar_invoice", 
                String.join(",", invoiceRequiredFields), new QFilter[] {invoiceFilter});
        appointValidate(invoice, new DynamicObject[0]);
    }
	
	/**
	 * The invoice's billstatus must be "C", and the absolute recamount must exceed the absolute
	 * associatedamt. Each bill must have a positive uninvoicedamt and audit status. The first
	 * failing rule throws KDBizException, and bill messages have the bill number formatted in.
	 */
	public void appointValidate(DynamicObject invoice, DynamicObject[] sourceBills) {
        // 发票已提交并审核
        String billStatus = invoice.getString("billstatus");
        if (!"C".equals(billStatus)) {
        	String messgae = ResManager.loadKDString("只有已审核的发票才能指定源单。", 
        			"InvoiceSourceAppointor_4", "fi-ar-business", new Object[0]);
            throw new KDBizException(messgae);
        }
        
        // 发票金额已全部指定源单时不能再指定
        BigDecimal associatedAmt = invoice.getBigDecimal("associatedamt");
        BigDecimal recAmt = invoice.getBigDecimal("recamount");
        // Comparing absolute values applies the same rule to negative invoices: 100 against -40
        // passes, while 100 against 100 or -100 fails.
        if (recAmt.abs().compareTo(associatedAmt.abs()) <= 0) {
        	String messgae = ResManager.loadKDString("发票金额已经全部指定源单。 ", 
        			"InvoiceSourceAppointor_3", "fi-ar-business", new Object[0]);
            throw new KDBizException(messgae);
        }
        
        for (DynamicObject sourceBill : sourceBills) {
            BigDecimal unInvoicedAmt = sourceBill.getBigDecimal("uninvoicedamt");
            // A zero or negative uninvoiced amount means nothing is left to invoice on this bill.
            if (BigDecimal.ZERO.compareTo(unInvoicedAmt) >= 0) {
            	// 财务应收单：%s 已经全部开票，不能再关联发票。
            	String messgae = ResManager.loadKDString("财务应收单：%s 已经全部开票，不能再关联发票。", 
            			"InvoiceSourceAppointor_2", "fi-ar-business", new Object[0]);
                throw new KDBizException(String.format(messgae, sourceBill.getString("billno")));
            }
            if (!BillStatusEnum.AUDIT.getValue().equals(sourceBill.getString("billstatus"))) {
            	// 财务应收单：%s 非审核态单据，不能关联发票。
            	String messgae = ResManager.loadKDString("财务应收单：%s 非审核态单据，不能关联发票。", 
            			"InvoiceSourceAppointor_8", "fi-ar-business", new Object[0]);
                throw new KDBizException(String.format(messgae, sourceBill.getString("billno")));
            }
        }
    }
	
	/**
	 * Links every given bill to the invoice, including bills that later receive no amount;
	 * sourceBills must be non-empty.
	 */
	private void recordRelation(DynamicObject invoice, DynamicObject[] sourceBills) {
		String sourceEntityKey = sourceBills[0].getDataEntityType().getName();
		List<Long> sourceBillIds = Arrays.stream(sourceBills).map(sb -> sb.getLong("id"))
				.collect(Collectors.toList());
		BOTPHelper.saveApRation4Unite(invoice, sourceEntityKey, sourceBillIds);
	}

    /**
     * Record-less variant of disposeSourceBillNew, with the same date order and row allocation but
     * no early exit. Rows met after the remainder reaches zero take the else branch with zero
     * amounts and only have their quantities recomputed. No ar_appoint_record rows are written.
     */
    private void disposeSourceBill(DynamicObject invoice, DynamicObject[] sourceBills) {
        logger.info("dispose start.");
        Arrays.sort(sourceBills, new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                Date bizDate1 = o1.getDate("bizdate");
                Date bizDate2 = o2.getDate("bizdate");
                return bizDate1.compareTo(bizDate2);
            }
        });
        BigDecimal associatedAmt = invoice.getBigDecimal("associatedamt");
        BigDecimal unAassociatedAmt = invoice.getBigDecimal("recamount").subtract(associatedAmt);
        BigDecimal currentAssociatedAmt = BigDecimal.ZERO;
        // 计算发票的本位币金额
        String quotation = invoice.getString("quotation");
        int precision = invoice.getInt("basecurrency.amtprecision");
        BigDecimal exchangeRate = invoice.getBigDecimal("exchangerate");
        BigDecimal associatedLocamt = BigDecimal.ZERO;
        // The same conversion as calcLocalAmt4Invoice, written inline.
        if ("1".equals(quotation)) {
            associatedLocamt = associatedAmt.divide(exchangeRate, precision, RoundingMode.HALF_UP);
        } else {
            associatedLocamt = associatedAmt.multiply(exchangeRate).setScale(precision, RoundingMode.HALF_UP);
        }
        BigDecimal unAassociatedLocAmt = invoice.getBigDecimal("reclocalamt").subtract(associatedLocamt);
        
        for (DynamicObject sourceBill : sourceBills) {
            BigDecimal billDisposeAmt = BigDecimal.ZERO;
            BigDecimal billDisposeLocAmt = BigDecimal.ZERO;
            DynamicObjectCollection entry = sourceBill.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                BigDecimal uninvoiceAmt = row.getBigDecimal("e_uninvoicedamt");
                BigDecimal uninvoiceLocAmt = row.getBigDecimal("e_uninvoicedlocalamt");
                BigDecimal entryRowDisposeAmt = BigDecimal.ZERO;
                BigDecimal entryRowDisposeLocAmt;
                // Once the remainder is zero, this comparison goes to the else branch for every
                // later row with zero uninvoiced amount or more, so those rows take 0.
                if (unAassociatedAmt.compareTo(uninvoiceAmt) >= 0) {
                    //开票金额大于等于未开票金额
                    entryRowDisposeAmt = uninvoiceAmt;
                    entryRowDisposeLocAmt= uninvoiceLocAmt;
                } else {
                    //开票金额小于未开票金额
                    entryRowDisposeAmt = unAassociatedAmt;
                    entryRowDisposeLocAmt= unAassociatedLocAmt;
                }
                // 已经开票金额、未开票金额计算
                BigDecimal invoicedAmt = row.getBigDecimal("e_invoicedamt").add(entryRowDisposeAmt);
                row.set("e_invoicedamt", invoicedAmt);
                BigDecimal invoicedLocAmt = row.getBigDecimal("e_invoicedlocalamt").add(entryRowDisposeLocAmt);
                row.set("e_invoicedlocalamt", invoicedLocAmt);
                BigDecimal uninvoicedAmt = row.getBigDecimal("e_uninvoicedamt").subtract(entryRowDisposeAmt);
                row.set("e_uninvoicedamt", uninvoicedAmt);
                BigDecimal uninvoicedLocAmt = row.getBigDecimal("e_uninvoicedlocalamt").subtract(entryRowDisposeLocAmt);
                row.set("e_uninvoicedlocalamt", uninvoicedLocAmt);
                // 已开票数量、未开票数量计算
                BigDecimal qty = row.getBigDecimal("e_quantity");
                if (uninvoicedAmt.compareTo(BigDecimal.ZERO) == 0) {
                    row.set("e_invoicedqty", qty);
                    row.set("e_uninvoicedqty", BigDecimal.ZERO);
                } else {
                    BigDecimal actualTaxPrice = row.getBigDecimal("e_acttaxunitprice");
                    if (actualTaxPrice.compareTo(BigDecimal.ZERO) != 0) {
                        BigDecimal invoicedQty = invoicedAmt.divide(actualTaxPrice, qty.scale(), RoundingMode.HALF_UP);
                        row.set("e_invoicedqty", invoicedQty);
                        row.set("e_uninvoicedqty", qty.subtract(invoicedQty));
                    }
                }
                //分录行总金额计算、本次开票总金额计算、本次关联总金额计算
                billDisposeAmt=billDisposeAmt.add(entryRowDisposeAmt);
                unAassociatedAmt=unAassociatedAmt.subtract(entryRowDisposeAmt);
                billDisposeLocAmt=billDisposeLocAmt.add(entryRowDisposeLocAmt);
                unAassociatedLocAmt=unAassociatedLocAmt.subtract(entryRowDisposeLocAmt);
            }
            logger.info("源单单号为:{},未开票金额:{},反写总金额:{}.",sourceBill.getString("billno"),sourceBill.getBigDecimal("uninvoicedamt"),billDisposeAmt);
            sourceBill.set("invoicedamt", sourceBill.getBigDecimal("invoicedamt").add(billDisposeAmt));
            sourceBill.set("uninvoicedamt", sourceBill.getBigDecimal("uninvoicedamt").subtract(billDisposeAmt));
            sourceBill.set("invoicedlocalamt", sourceBill.getBigDecimal("invoicedlocalamt").add(billDisposeLocAmt));
            sourceBill.set("uninvoicedlocalamt", sourceBill.getBigDecimal("uninvoicedlocalamt").subtract(billDisposeLocAmt));
            currentAssociatedAmt=currentAssociatedAmt.add(billDisposeAmt);
        }
        // The bills are saved before the invoice's associated amounts are updated and saved.
        SaveServiceHelper.save(sourceBills);
        logger.info("Save sourceBills success.");
        // 发票分录关联金额关联金额计算
        BigDecimal restofCurrentAssociatedAmt=currentAssociatedAmt;
        DynamicObjectCollection invoiceEntry = invoice.getDynamicObjectCollection("entry");
        for (DynamicObject row : invoiceEntry) {
            BigDecimal entryRecAmount = row.getBigDecimal("e_recamount");
            BigDecimal entryAssociatedAmt = row.getBigDecimal("e_associatedamt");
            BigDecimal entryUnAssociatedAmt = entryRecAmount.subtract(entryAssociatedAmt);
            BigDecimal entryCurrentAssociatedAmt= BigDecimal.ZERO;
            if(restofCurrentAssociatedAmt.compareTo(entryUnAssociatedAmt)>=0) {
                row.set("e_associatedamt", entryRecAmount);
                entryCurrentAssociatedAmt = entryUnAssociatedAmt;
            }else {
                row.set("e_associatedamt",entryAssociatedAmt.add(restofCurrentAssociatedAmt));
                entryCurrentAssociatedAmt = restofCurrentAssociatedAmt;
            }
            restofCurrentAssociatedAmt=restofCurrentAssociatedAmt.subtract(entryCurrentAssociatedAmt);
        }
        logger.info("发票单号为:{},关联开票金额:{},反写总金额:{}.", 
        		invoice.getString("billno"), invoice.getBigDecimal("associatedamt"), currentAssociatedAmt);
        invoice.set("associatedamt", invoice.getBigDecimal("associatedamt").add(currentAssociatedAmt));
        SaveServiceHelper.save(new DynamicObject[] {invoice});
    }
    
	
	/**
     * <p>Title: antiAppoint</p>
	 * 取消指定源单操作
     * @param invoiceId 开票单的id
     */
    public void antiAppoint(Long invoiceId) {
        // Bills come from the BOTP tracker for this invoice, not from ar_appoint_record, so only
        // bills linked to the invoice are considered.
        Map<String, HashSet<Long>> sourceBillInfos = BFTrackerServiceHelper.findSourceBills("ar_invoice", new Long[] {invoiceId});
        // Only the ar_finarbill entry of the tracker result is used; any other source types are
        // ignored.
        HashSet<Long> sourceBillIds = sourceBillInfos.get("ar_finarbill");
        // With no linked receivable bills, the method returns without locking or validating.
        if (sourceBillIds == null || sourceBillIds.isEmpty()) {
            return;
        }
        // 获取锁
        Set<Long> invoiceIdSet = Collections.singleton(invoiceId); 
        // Same lock order and key as appoint: bills first, then invoice.
        MutexLockHelper.requireMutex("ar_finarbill", sourceBillIds, "appointsrc", 
				ResManager.loadKDString("并发冲突，财务应收单申请互斥锁失败，稍后再试。",
				"InvoiceSourceAppointor_6", "fi-ar-business", new Object[0]));
        try {
            MutexLockHelper.requireMutex("ar_invoice", invoiceIdSet, "appointsrc", 
                    ResManager.loadKDString("并发冲突，开票单申请互斥锁失败，稍后再试。",
                    "InvoiceSourceAppointor_7", "fi-ar-business", new Object[0]));
        } catch (RuntimeException e) {
            MutexLockHelper.batchRelease("ar_finarbill", sourceBillIds, "appointsrc");
            throw e;
        }
        try {
            QFilter invoiceFilter = new QFilter("id", "=", invoiceId);
            List<String> invoiceRequiredFields = getInvoiceRequiredFields();
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle("ar_invoice", 
                    String.join(",", invoiceRequiredFields), new QFilter[] {invoiceFilter});

            QFilter idFilter = new QFilter("id", "in", sourceBillIds);
            List<String> sourceRequiredFields = getSourceRequiredFields();
            DynamicObject[] sourceBills = BusinessDataServiceHelper.load("ar_finarbill", 
                    String.join(",", sourceRequiredFields), new QFilter[] {idFilter});

            // The same old/new check as appoint decides whether the reversal follows the records
            // or the invoice total.
            if(isOldAppoint(invoice,sourceBills)) {
            	// Passes the tracker ids; this overload loads the bills again by those ids.
            	antiAppoint(invoice, sourceBillIds);
            }else {
            	antiAppointNew(invoice, sourceBills);
            }
        } finally {
            MutexLockHelper.batchRelease("ar_finarbill", sourceBillIds,"appointsrc");
            MutexLockHelper.batchRelease("ar_invoice", invoiceIdSet, "appointsrc");
        }
    }
    
    /**
     * Reverses a record-based assignment. It validates, sums the records per invoice-bill pair,
     * and gives those amounts back to the bills. It then deletes the records by id and removes the
     * BOTP link for each bill. The invoice's associated amounts are set to zero as a whole, not
     * reduced by the record sums.
     */
    public void antiAppointNew(DynamicObject invoice, DynamicObject[] sourceBills) {
    	Set<Long> sourceBillIds = Arrays.stream(sourceBills).map(sb -> sb.getLong("id")).collect(Collectors.toSet());
    	//取消指定操作验证
    	antiAppointValidate(invoice);
        // 按关联记录汇总各源单的关联金额
    	DynamicObject[] appointRecords = getInvoiceAppointRecord(invoice.getLong("id"),sourceBillIds);
    	// Keys join invoiceid and arfinbillid with "_", for example "10_20", which matches the key
    	// reverseSourceBillNew builds from the two ids.
    	Map<String,BigDecimal> appointRecordMap = getInvoiceAppointAmtMap(appointRecords, new String[] {"invoiceid", "arfinbillid"});
        reverseSourceBillNew(invoice, sourceBills, appointRecordMap);
        QFilter recordFilter=new QFilter("id", "in", Arrays.stream(appointRecords).map(sb -> sb.getLong("id")).collect(Collectors.toSet()));
        // Deletes only the records loaded above, for this invoice and these bills.
        DeleteServiceHelper.delete("ar_appoint_record", new QFilter[] {recordFilter});
        //删除关联关系
        for (Long srcBillId : sourceBillIds) {
        	BOTPHelper.deleteRelation("ar_invoice", invoice.getLong("id"), srcBillId);
        }
    }
    
    /**
     * For each bill, takes its recorded amount for this invoice and removes it from the rows'
     * invoiced amounts in row order, each row giving back at most its invoiced amount. For
     * example, 120 over rows invoiced 100 and 50 gives back 100, then 20. The local amount to give
     * back is the recorded amount converted at the invoice rate, and the last partial row takes
     * all of it.
     */
    private void reverseSourceBillNew(DynamicObject invoice, DynamicObject[] sourceBills,Map<String,BigDecimal> appointRecord) {
    	logger.info("reverse new start.");
        BigDecimal restofAmt = invoice.getBigDecimal("recamount");
        BigDecimal restofLocAmt = invoice.getBigDecimal("reclocalamt");
        for (DynamicObject sourceBill : sourceBills) {
            BigDecimal billDisposeAmt = BigDecimal.ZERO;
            BigDecimal billDisposeLocAmt = BigDecimal.ZERO;
            DynamicObjectCollection entry = sourceBill.getDynamicObjectCollection("entry");
            String key=invoice.get("id")+"_"+sourceBill.get("id");
            // Each bill starts from its own recorded amount; the values set from the invoice
            // before the loop are replaced here.
            restofAmt = appointRecord.get(key);
            restofLocAmt = calcLocalAmt4Invoice(invoice, restofAmt);
            for (DynamicObject row : entry) {
                if(restofAmt.compareTo(BigDecimal.ZERO)==0) {
                    break;
                }
                BigDecimal oldInvoicedAmt = row.getBigDecimal("e_invoicedamt");
                BigDecimal oldInvoicedLocAmt = row.getBigDecimal("e_invoicedlocalamt");
                BigDecimal entryRowDisposeAmt = BigDecimal.ZERO;
                BigDecimal entryRowDisposeLocAmt;
                if (restofAmt.compareTo(oldInvoicedAmt) >= 0) {
                	//冲销金额大于等于原有开票金额
                    entryRowDisposeAmt = oldInvoicedAmt;
                    entryRowDisposeLocAmt= oldInvoicedLocAmt;
                } else {
                	//冲销金额小于原有开票金额
                	entryRowDisposeAmt = restofAmt;
                	entryRowDisposeLocAmt= restofLocAmt;
                }
                // 已开票金额、未开票金额计算
                BigDecimal currentUninvoicedAmt = row.getBigDecimal("e_uninvoicedamt").add(entryRowDisposeAmt);
                row.set("e_uninvoicedamt", currentUninvoicedAmt);
                BigDecimal currentUninvoicedLocAmt = row.getBigDecimal("e_uninvoicedlocalamt").add(entryRowDisposeLocAmt);
                row.set("e_uninvoicedlocalamt", currentUninvoicedLocAmt);
                BigDecimal currentInvoicedAmt = row.getBigDecimal("e_invoicedamt").subtract(entryRowDisposeAmt);
                row.set("e_invoicedamt", currentInvoicedAmt);
                BigDecimal currentInvoicedLocAmt = row.getBigDecimal("e_invoicedlocalamt").subtract(entryRowDisposeLocAmt);
                row.set("e_invoicedlocalamt", currentInvoicedLocAmt);
                // 已开票数量、未开票数量计算
                BigDecimal qty = row.getBigDecimal("e_quantity");
                // A row with nothing invoiced gets zero invoiced quantity and its full quantity
                // back as uninvoiced.
                if (currentInvoicedAmt.compareTo(BigDecimal.ZERO) == 0) {
                    row.set("e_invoicedqty", BigDecimal.ZERO);
                    row.set("e_uninvoicedqty", qty);
                } else {
                    BigDecimal actualTaxPrice = row.getBigDecimal("e_acttaxunitprice");
                    if (actualTaxPrice.compareTo(BigDecimal.ZERO) != 0) {
                        BigDecimal invoicedQty = currentInvoicedAmt.divide(actualTaxPrice, qty.scale(), RoundingMode.HALF_UP);
                        row.set("e_invoicedqty", invoicedQty);
                        row.set("e_uninvoicedqty", qty.subtract(invoicedQty));
                    }
                }
                billDisposeAmt = billDisposeAmt.add(entryRowDisposeAmt);
                // The remainders only run within this bill, because the next bill resets them from
                // its own record.
                restofAmt=restofAmt.subtract(entryRowDisposeAmt);
                billDisposeLocAmt  = billDisposeLocAmt .add(entryRowDisposeLocAmt);
                restofLocAmt=restofLocAmt.subtract(entryRowDisposeLocAmt);
            }
            logger.info("执行新反写逻辑:源单单号为:{},未开票金额:{},反写总金额:{}.",
                    sourceBill.getString("billno"), sourceBill.getBigDecimal("uninvoicedamt"), billDisposeAmt);
            // Header totals change by the sum given back on this bill's rows.
            sourceBill.set("uninvoicedamt", sourceBill.getBigDecimal("uninvoicedamt").add(billDisposeAmt));
            sourceBill.set("invoicedamt", sourceBill.getBigDecimal("invoicedamt").subtract(billDisposeAmt));
            sourceBill.set("uninvoicedlocalamt", sourceBill.getBigDecimal("uninvoicedlocalamt").add(billDisposeLocAmt));
            sourceBill.set("invoicedlocalamt", sourceBill.getBigDecimal("invoicedlocalamt").subtract(billDisposeLocAmt));
        }
        SaveServiceHelper.save(sourceBills);
        logger.info("Save new sourceBills success.");
        logger.info("执行新反写逻辑:发票单号为:{},关联开票金额:{}.",invoice.getString("billno"), invoice.getBigDecimal("associatedamt"));
        // The invoice header and every entry row are set back to zero associated amount.
        invoice.set("associatedamt", BigDecimal.ZERO);
        DynamicObjectCollection invoiceEntry = invoice.getDynamicObjectCollection("entry");
        for (DynamicObject row : invoiceEntry) {
            row.set("e_associatedamt", BigDecimal.ZERO);
        }
        SaveServiceHelper.save(new DynamicObject[] {invoice});
    }

    private DynamicObject[] getInvoiceAppointRecord(Long invoiceId,Set<Long> sourceBillIds) {
        // Both filters apply together: only records of this invoice against these bills.
        QFilter invoiceFilter= new QFilter("invoiceid", "=", invoiceId);
        QFilter sourceFilter=new QFilter("arfinbillid", "in", sourceBillIds);
        List<String> recordRequiredFields = getRecordRequiredFields();
        DynamicObject[] appointRecords = BusinessDataServiceHelper.load("ar_appoint_record",
                String.join(",", recordRequiredFields), new QFilter[] { invoiceFilter,sourceFilter });
        return appointRecords;
    }
    
    /**
     * Sums associatedamt per key, built from the given fields' values joined by "_", adding
     * duplicate keys together. With {"invoiceid"} the key is the invoice id as a string, which
     * matches the String.valueOf lookups in isOldAppoint. An empty record array gives an empty
     * map.
     */
    private Map<String,BigDecimal> getInvoiceAppointAmtMap(DynamicObject[] appointRecords,String[] keyFields){
    	Map<String, BigDecimal> appointRecordMap = new HashMap<String, BigDecimal> ();
        for (DynamicObject appointRecord : appointRecords) {
        	StringBuilder key = new StringBuilder();
        	for (int i = 0; i < keyFields.length; i++) {
        		if(i>0) {
        			key.append("_");
        		}
        		key.append(appointRecord.get(keyFields[i]));
			}
        	String keyStr = key.toString();
        	if(appointRecordMap.get(keyStr)==null) {
        		appointRecordMap.put(keyStr,appointRecord.getBigDecimal("associatedamt"));
        	}else {
        		appointRecordMap.put(keyStr, appointRecordMap.get(keyStr).add(appointRecord.getBigDecimal("associatedamt")));
        	}
        }
        return appointRecordMap;
    }

    /**
     * Fields loaded for ar_appoint_record; the amount map and the old/new checks read the amount
     * and both ids.
     */
    public List<String> getRecordRequiredFields() {
        ArrayList<String> selectors = new ArrayList<>();
        selectors.add("arfinbillid");
        selectors.add("invoiceid");
        selectors.add("createtime");
        selectors.add("associatedamt");
        return selectors;
    }

	/**
     * <p>Title: antiAppoint</p>
	 * 取消指定源单操作
     * @param invoice
     * @param sourceBillIds
     */
	@Deprecated
    public void antiAppoint(DynamicObject invoice, HashSet<Long> sourceBillIds) {
        // Deprecated record-less reversal. It loads the bills by the given ids, validates the
        // invoice, reverses by the invoice total and removes each BOTP link. It takes no locks
        // itself.
        QFilter idFilter = new QFilter("id", "in", sourceBillIds);
        List<String> sourceRequiredFields = getSourceRequiredFields();
        DynamicObject[] sourceBills = BusinessDataServiceHelper.load("ar_finarbill", 
                String.join(",", sourceRequiredFields), new QFilter[] {idFilter});
        // 操作验证
        antiAppointValidate(invoice);
        // 源单关键字段更新
        reverseSourceBill(invoice, sourceBills);
        // 删除关联关系
        for (Long srcBillId : sourceBillIds) {
        	BOTPHelper.deleteRelation("ar_invoice", invoice.getLong("id"), srcBillId);
        }
    }

	/**
	 * Works like the overload above, but finds the linked bills itself through the BOTP tracker
	 * and returns when there are none. No locks are taken here.
	 */
	@SdkDeprecated
	public void antiAppoint(DynamicObject invoice) {
		long invoiceId = invoice.getLong("id");
		Map<String, HashSet<Long>> sourceBillInfos = BFTrackerServiceHelper.findSourceBills("ar_invoice", new Long[] {invoiceId});
        HashSet<Long> sourceBillIds = sourceBillInfos.get("ar_finarbill");
        if (sourceBillIds == null || sourceBillIds.isEmpty()) {
            return;
        }
		QFilter idFilter = new QFilter("id", "in", sourceBillIds);
		List<String> sourceRequiredFields = getSourceRequiredFields();
		DynamicObject[] sourceBills = BusinessDataServiceHelper.load("ar_finarbill", String.join(",", sourceRequiredFields),
				new QFilter[] { idFilter });
		// 操作验证
		antiAppointValidate(invoice);
		// 源单关键字段更新
		reverseSourceBill(invoice, sourceBills);
		// 删除关联关系
		for (Long srcBillId : sourceBillIds) {
			BOTPHelper.deleteRelation("ar_invoice", invoiceId, srcBillId);
		}
	}
	
	/**
     * <p>Title: antiAppointValidate</p>
	 * 取消指定操作验证
     */
    public void antiAppointValidate(Long invoiceId) {
        // Loads the invoice with the standard field list, then applies the object-based checks.
        QFilter invoiceFilter = new QFilter("id", "=", invoiceId);
        List<String> invoiceRequiredFields = getInvoiceRequiredFields();
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle("ar_invoice", 
                String.join(",", invoiceRequiredFields), new QFilter[] {invoiceFilter});
        antiAppointValidate(invoice);
    }
	
	/**
	 * Throws when nothing is associated, when the invoice's own source is an ar_finarbill with a
	 * non-zero id, or when BOTPHelper.findTarBillIds returns any ar_finarbill ids for the invoice.
	 * The last case reuses the not-appointed message.
	 */
	@SdkDeprecated
	public void antiAppointValidate(DynamicObject invoice) {
		if (invoice.getBigDecimal("associatedamt").compareTo(BigDecimal.ZERO) == 0) {
			String messgae = ResManager.loadKDString("该发票未指定源单，无需取消指定源单。 ", 
					"InvoiceSourceAppointor_5", "fi-ar-business", new Object[0]);
			throw new KDBizException(messgae);
		}
		String srcBillType = invoice.getString("sourcebilltype");
	    Long srcBillId = invoice.getLong("sourcebillid");
	    // A zero sourcebillid passes this check even when the type is ar_finarbill.
	    if ("ar_finarbill".equals(srcBillType) && srcBillId != 0) {
	    	String messgae = ResManager.loadKDString("源单为财务应收单的开票单，不允许取消指定。", 
	    			"InvoiceSourceAppointor_9", "fi-ar-business", new Object[0]);
	        throw new KDBizException(messgae);
	    }

		Set<Long> tarBillIds = BOTPHelper.findTarBillIds("ar_invoice", (Long) invoice.getPkValue(), "ar_finarbill");
		if (!ObjectUtils.isEmpty(tarBillIds)) {
			String messgae = ResManager.loadKDString("该发票未指定源单，无需取消指定源单。 ", 
					"InvoiceSourceAppointor_5", "fi-ar-business", new Object[0]);
			throw new KDBizException(messgae);
		}
	}
    
    /**
     * Record-less reversal. A single running budget, starting at the invoice's recamount, is taken
     * from the rows of all bills in load order, each row giving back at most its invoiced amount.
     * For example, recamount 150 over rows invoiced 100 and 80 gives back 100 and 50. With no
     * early exit, later rows give back zero and only have their quantities recomputed. Afterwards
     * the invoice header and rows are set to zero.
     */
    private void reverseSourceBill(DynamicObject invoice, DynamicObject[] sourceBills) {
        logger.info("reverse start.");
        BigDecimal restofAmt = invoice.getBigDecimal("recamount");
        BigDecimal restofLocAmt = invoice.getBigDecimal("reclocalamt");
        for (DynamicObject sourceBill : sourceBills) {
            BigDecimal billDisposeAmt = BigDecimal.ZERO;
            BigDecimal billDisposeLocAmt = BigDecimal.ZERO;
            DynamicObjectCollection entry = sourceBill.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                BigDecimal oldInvoicedAmt = row.getBigDecimal("e_invoicedamt");
                BigDecimal oldInvoicedLocAmt = row.getBigDecimal("e_invoicedlocalamt");
                BigDecimal entryRowDisposeAmt = BigDecimal.ZERO;
                BigDecimal entryRowDisposeLocAmt;
                if (restofAmt.compareTo(oldInvoicedAmt) >= 0) {
                	//冲销金额大于等于原有开票金额
                    entryRowDisposeAmt = oldInvoicedAmt;
                    entryRowDisposeLocAmt= oldInvoicedLocAmt;
                } else {
                	//冲销金额小于原有开票金额
                	entryRowDisposeAmt = restofAmt;
                	entryRowDisposeLocAmt= restofLocAmt;
                }
                // 已开票金额、未开票金额计算
                BigDecimal currentUninvoicedAmt = row.getBigDecimal("e_uninvoicedamt").add(entryRowDisposeAmt);
                row.set("e_uninvoicedamt", currentUninvoicedAmt);
                BigDecimal currentUninvoicedLocAmt = row.getBigDecimal("e_uninvoicedlocalamt").add(entryRowDisposeLocAmt);
                row.set("e_uninvoicedlocalamt", currentUninvoicedLocAmt);
                BigDecimal currentInvoicedAmt = row.getBigDecimal("e_invoicedamt").subtract(entryRowDisposeAmt);
                row.set("e_invoicedamt", currentInvoicedAmt);
                BigDecimal currentInvoicedLocAmt = row.getBigDecimal("e_invoicedlocalamt").subtract(entryRowDisposeLocAmt);
                row.set("e_invoicedlocalamt", currentInvoicedLocAmt);
                // 已开票数量、未开票数量计算
                BigDecimal qty = row.getBigDecimal("e_quantity");
                if (currentInvoicedAmt.compareTo(BigDecimal.ZERO) == 0) {
                    row.set("e_invoicedqty", BigDecimal.ZERO);
                    row.set("e_uninvoicedqty", qty);
                } else {
                    BigDecimal actualTaxPrice = row.getBigDecimal("e_acttaxunitprice");
                    if (actualTaxPrice.compareTo(BigDecimal.ZERO) != 0) {
                        BigDecimal invoicedQty = currentInvoicedAmt.divide(actualTaxPrice, qty.scale(), RoundingMode.HALF_UP);
                        row.set("e_invoicedqty", invoicedQty);
                        row.set("e_uninvoicedqty", qty.subtract(invoicedQty));
                    }
                }
                billDisposeAmt = billDisposeAmt.add(entryRowDisposeAmt);
                restofAmt=restofAmt.subtract(entryRowDisposeAmt);
                billDisposeLocAmt  = billDisposeLocAmt .add(entryRowDisposeLocAmt);
                restofLocAmt=restofLocAmt.subtract(entryRowDisposeLocAmt);
            }
            logger.info("源单单号为:{},未开票金额:{},反写总金额:{}.",sourceBill.getString("billno"),sourceBill.getBigDecimal("uninvoicedamt"),billDisposeAmt);
            sourceBill.set("uninvoicedamt", sourceBill.getBigDecimal("uninvoicedamt").add(billDisposeAmt));
            sourceBill.set("invoicedamt", sourceBill.getBigDecimal("invoicedamt").subtract(billDisposeAmt));
            sourceBill.set("uninvoicedlocalamt", sourceBill.getBigDecimal("uninvoicedlocalamt").add(billDisposeLocAmt));
            sourceBill.set("invoicedlocalamt", sourceBill.getBigDecimal("invoicedlocalamt").subtract(billDisposeLocAmt));
        }
        SaveServiceHelper.save(sourceBills);
        logger.info("Save sourceBills success.");
        logger.info("发票单号为:{},关联开票金额:{}.",invoice.getString("billno"), invoice.getBigDecimal("associatedamt"));
        invoice.set("associatedamt", BigDecimal.ZERO);
        DynamicObjectCollection invoiceEntry = invoice.getDynamicObjectCollection("entry");
        for (DynamicObject row : invoiceEntry) {
            row.set("e_associatedamt", BigDecimal.ZERO);
        }
        SaveServiceHelper.save(new DynamicObject[] {invoice});
    }
    
    /**
     * Field list for loading the invoice. The e_ fields bring in entry rows, and basecurrency lets
     * calcLocalAmt4Invoice read basecurrency.amtprecision. sourcebilltype and sourcebillid feed
     * antiAppointValidate.
     */
    public List<String> getInvoiceRequiredFields() {
        ArrayList<String> selectors = new ArrayList<>();
        selectors.add("billno");
        selectors.add("e_recamount");
        selectors.add("e_reclocalamt");
        selectors.add("recamount");
        selectors.add("reclocalamt");
        selectors.add("associatedamt");
        selectors.add("e_associatedamt");//开票单明细-关联开票金额
        selectors.add("sourcebilltype");
        selectors.add("billstatus");
        selectors.add("basecurrency");
        selectors.add("exchangerate");
        selectors.add("quotation");
        selectors.add("asstacttype");
        selectors.add("asstact");
        selectors.add("currency");
        selectors.add("sourcebilltype");
        selectors.add("sourcebillid");
        return selectors;
    }
    
    /**
     * Field list for loading receivable bills: bizdate for the sort, header and row invoiced and
     * uninvoiced amounts, and quantity plus tax unit price for the quantity split.
     */
    public List<String> getSourceRequiredFields() {
        ArrayList<String> selectors = new ArrayList<>();
        selectors.add("bizdate");
        selectors.add("billno");
        selectors.add("billstatus");
        selectors.add("invoicedamt");
        selectors.add("invoicedlocalamt");
        selectors.add("uninvoicedamt");
        selectors.add("uninvoicedlocalamt");
        selectors.add("e_invoicedamt");
        selectors.add("e_invoicedlocalamt");
        selectors.add("e_uninvoicedamt");
        selectors.add("e_uninvoicedlocalamt");
        selectors.add("e_quantity");
        selectors.add("e_invoicedqty");
        selectors.add("e_uninvoicedqty");
        selectors.add("e_acttaxunitprice");
        return selectors;
    }
}
