/*
 * Turns receipt bills into receivable journal rows, keeping only bills and entry rows whose
 * receiving type is marked ispartreceivable. The batch convert first registers each qualifying
 * bill's payer with a shared BasedataBatchReader, then defers to the base class. The single-bill
 * convert drops other bills and rows before conversion. getValue takes amounts and settlement org
 * from the given row, or totals over the remaining entries when there is no row. It clamps the
 * business date to the current date of each org's ar_init InitHelper, which is cached per org in
 * initHelperMap.
 */
package kd.fi.ar.business.journal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.journal.BizDescriptionEnum;
import kd.fi.arapcommon.journal.convert.BasedataBatchReader;
import kd.fi.arapcommon.journal.convert.JournalAutoConverter;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.EntityMetadataUtils;
import kd.fi.arapcommon.util.StringUtils;

/**
 * <p>收款单生成应收流水的转换器，只处理预收的收款单</p>
 **/
public class RecBillPushJournalConverter extends JournalAutoConverter {

    /**
     * Payers registered in the batch convert are read back through this reader when getValue
     * resolves asstact.
     */
    private BasedataBatchReader basedataReader = new BasedataBatchReader();
    /**
     * Set only once bookdate is found on a bill. Otherwise it stays null, and getJournalDate
     * repeats its parameter lookup on each call.
     */
    private String dateFieldKey = null;
    private final Map<Long, InitHelper> initHelperMap = new HashMap<>( 8 );

    /**
     * Every source entity maps to the same ar_journal type.
     */
    protected String getJournalType(String sourceEntityKey) {
        return "ar_journal";
    }

    @Override
    public List<DynamicObject> convert(DynamicObject[] sourceBills) {
        for (DynamicObject sourceBill : sourceBills) {
            if (isPrereceived(sourceBill)) {
                // Only prereceived bills are registered, matching the single-bill convert, which
                // ignores the others.
                String payerType = sourceBill.getString("payertype");
                basedataReader.addParam(payerType, sourceBill.getLong("payer"));
            }
        }
        return super.convert(sourceBills);
    }

    @Override
    protected List<DynamicObject> convert(DynamicObject recBill) {
        if (isPrereceived(recBill)) {
            // entryKey is inherited state. It is set to entry for each qualifying bill before the
            // base conversion reads it.
            entryKey = "entry";
            DynamicObjectCollection entry = recBill.getDynamicObjectCollection(entryKey);
            // 只保留收款用途为预收的分录行
            entry.removeIf(row -> !row.getBoolean("e_receivingtype.ispartreceivable"));
            // removeIf changes the bill's own entry collection, so getValue later sees only the
            // prereceived rows of this bill.
            return super.convert(recBill);
        }
        // Bills whose header receiving type is not prereceived produce no journal rows.
        return new ArrayList<>();
    }

    protected boolean isPrereceived(DynamicObject recBill) {
        // 按表头收款用途的ispartreceivable判断是否预收
        return recBill.getBoolean("receivingtype.ispartreceivable");
    }

    @Override
    protected Object getValue(String journalField, DynamicObject sourceBill, DynamicObject row) {
        DynamicObjectCollection entrys = sourceBill.getDynamicObjectCollection("entry");
        BigDecimal receivableAmt = BigDecimal.ZERO;
        BigDecimal receivableLocAmt = BigDecimal.ZERO;
        long settleOrgId = 0;
        // settleOrgId comes from the first remaining entry; with no entries it stays 0 and both
        // totals stay zero. Totals are summed only when no row is given. Example: entries of 100
        // and 50 give a receivedamt of 150.
        if (EmptyUtils.isNotEmpty(entrys)) {
            settleOrgId = entrys.get(0).getLong("e_settleorg.id");
            if (row == null) {
                for (DynamicObject entry : entrys) {
                    receivableAmt = receivableAmt.add(entry.getBigDecimal("e_receivableamt"));
                    receivableLocAmt = receivableLocAmt.add(entry.getBigDecimal("e_receivablelocamt"));
                }
            }
        }
        if ("biztype".equals(journalField)) {
            return sourceBill.getString("biztype");
        } else if ("org".equals(journalField)) {
            if (row != null) {
                return row.getLong("e_settleorg.id");
            }
            return settleOrgId;
        } else if ("receivedamt".equals(journalField)) {
            if (row != null) {
                return row.getBigDecimal("e_receivableamt");
            }
            return receivableAmt;
        } else if ("localreceivedamt".equals(journalField)) {
            if (row != null) {
                return row.getBigDecimal("e_receivablelocamt");
            }
            return receivableLocAmt;
        } else if ("asstacttype".equals(journalField)) {
            // Returns the raw payertype value, the same key used to read the payer below.
            return sourceBill.get("payertype");
        } else if ("asstact".equals(journalField)) {
            String payerType = sourceBill.getString("payertype");
            Object payerId = sourceBill.get("payer");
            DynamicObject payer = basedataReader.read(payerType, payerId);
            if (payer != null) {
                return payer;
            }
            // Falls back to the raw payer id when the batch reader returns no object.
            return payerId;
        } else if ("bizdate".equals(journalField)) {
            Long orgId;
            if (row != null) {
                orgId = row.getLong("e_settleorg.id");
            } else {
                orgId = sourceBill.getLong("org.id");
            }
        	Date journalDate = getJournalDate(sourceBill, row);
            InitHelper initHelper = initHelperMap.get(orgId);
            // One InitHelper per org id, created on first use and reused for later bills and rows.
            if (initHelper == null) {
                initHelper = new InitHelper(orgId, "ar_init");
                initHelperMap.put(orgId, initHelper);
            }
            Date currentDate = initHelper.getCurrentDate();
			if (currentDate != null) {
				if (journalDate == null) {
					return currentDate;
				}
				// The later of the two dates wins. A journal date before the org's current date is
				// moved up to the current date, and a later one is kept. With no journal date, the
				// current date is used.
				return journalDate.compareTo(currentDate) > 0 ? journalDate : currentDate;
			}
            return journalDate;
        } else if ("bizdescription".equals(journalField)) {
            if (row != null) {
                // Biztype "101" on the receiving type maps to received, and any other value to
                // rec. The row's receiving type is used when a row is given, otherwise the
                // header's.
                return "101".equals(row.getString("e_receivingtype.biztype")) ? BizDescriptionEnum.received.name() : BizDescriptionEnum.rec.name();
            }
            return "101".equals(sourceBill.getString("receivingtype.biztype")) ? BizDescriptionEnum.received.name() : BizDescriptionEnum.rec.name();
        }
        return super.getValue(journalField, sourceBill, row);
    }

    private Date getJournalDate(DynamicObject sourceBill, DynamicObject row) {
    	// When bookdate exists, it is chosen once, from the first bill seen, and reused for all
    	// later bills. Without bookdate, the cs104 parameter value "2" of each bill's org selects
    	// payeedate, and anything else selects bizdate.
    	if (StringUtils.isEmpty(dateFieldKey)) {
			boolean isExitBookDate = EntityMetadataUtils.isExistProperty(sourceBill, "bookdate");
			if (isExitBookDate) {
				dateFieldKey = "bookdate";
			} else {
				// The org for the cs104 lookup is the row's settlement org when a row is given,
				// else the bill's org.
				long orgId = row != null ? row.getLong("e_settleorg.id") : sourceBill.getLong("org.id");
				Object casParam = SystemParameterHelper.getCasParam(orgId, "cs104");
				if (Objects.equals(casParam, "2")) {
					return sourceBill.getDate("payeedate");
				} else {
					return sourceBill.getDate("bizdate");
				}
			}
		}
    	return sourceBill.getDate(dateFieldKey);
    }

    protected Set<String> getSourceBillSelectors() {
        Set<String> selectors = new HashSet<>();
        // With an entry key the entry-level actual amounts are selected, otherwise the header
        // ones. The remaining fields cover what getValue and getJournalDate read, including all
        // three candidate date fields.
        if (entryKey != null) {
            selectors.add("e_actamt");
            selectors.add("e_localamt");
        } else {
        	selectors.add("actrecamt");
        	selectors.add("localamt");
		}
        selectors.add("e_receivableamt");
        selectors.add("e_receivablelocamt");
        selectors.add("e_settleorg");
        selectors.add("biztype");
        selectors.add("payertype");
        selectors.add("payer");
        selectors.add("bizdate");
        selectors.add("payeedate");
        selectors.add("bookdate");
        selectors.add("receivingtype");
        selectors.add("e_receivingtype");
        selectors.addAll(getSourceBillDefaultSelectors());
        return selectors;
    }

}
