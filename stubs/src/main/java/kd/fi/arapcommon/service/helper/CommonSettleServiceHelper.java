/* Replacement for the shared AR/AP module's settlement service helper: the matching of main rows
 * against assistant rows (BillSettleVO: opposite directions, same currency or by local amounts
 * across currencies, along links or core bills when the scheme says so), the settle records
 * (ar_settlerecord) made, saved, read back and undone, the write-back of settled amounts onto each
 * kind of bill, the settle locks on bills (for a call or for a transaction), and the switch by which
 * every settlement record must be red-flushed before its bill may be unaudited (the setting "isRedAllSettleRecord", see StdConfig). */
package kd.fi.arapcommon.service.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.api.param.AssignSettleParam;
import kd.fi.arapcommon.api.param.SettleDetailParam;
import kd.fi.arapcommon.enums.SettleDetailTypeEnum;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.util.StdConfig;
import kd.fi.arapcommon.util.StringUtils;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class CommonSettleServiceHelper {
    /** The settled rows of bills other than receivables: entry, unsettled, its local, settled, its local, unlocked, locked ("" = none). */
    private static final Map<String, String[]> ROWS = new HashMap<>();
    private static final ThreadLocal<List<DLock>> HELD = ThreadLocal.withInitial(ArrayList::new);

    static {
        String[] cash = {"entry", "e_unsettledamt", "e_unsettledlocalamt", "e_settledamt", "e_settledlocalamt", "e_unlockamt", "e_lockedamt"};
        for (String entity : new String[]{"cas_recbill", "cas_paybill", "ar_receivedbill", "ap_paidbill"}) {
            ROWS.put(entity, cash);
        }
        ROWS.put("ap_finapbill", new String[]{"detailentry", "unsettleamt", "", "settledamt", "", "unlockamt", "lockedamt"});
        ROWS.put("ar_baddebtlossbill", new String[]{"entry", "e_unsettleamt", "", "e_settledamt", "", "e_unlockamt", "e_lockedamt"});
        ROWS.put("ar_liquidation", new String[]{"entryentity", "unsettleamt", "", "settledamt", "", "", ""});
    }

    public static boolean isRedAllSettleRecord() {
        return "true".equals(StdConfig.get("isRedAllSettleRecord"));
    }

    /** The rows of bills with something left to settle in the amount field, as settle rows. */
    public static List<BillSettleVO> getListVO(DynamicObject[] bills, String entryKey, String amtField, int settleEntry, int direction) {
        List<BillSettleVO> list = new ArrayList<>();
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                BigDecimal amt = row.getBigDecimal(amtField);
                if (amt.signum() == 0) {
                    continue;
                }
                BillSettleVO vo = new BillSettleVO(bill.getDataEntityType().getName(), bill.getLong("id"), row.getLong("id"), amt);
                vo.setBillNo(bill.getString("billno"));
                vo.setOrgId(bill.getLong("org.id"));
                vo.setCurrencyId(bill.getLong("currency.id"));
                vo.setExchangeRate(rate(bill));
                vo.setSettleEntry(settleEntry);
                vo.setDirection(direction);
                vo.setSrcBillId(row.getLong("sourcebillid"));
                vo.getExtFields().put("corebillno", row.getString(row.containsProperty("plancorebillno") ? "plancorebillno" : "e_corebillno"));
                list.add(vo);
            }
        }
        return list;
    }

    /** The detail rows of bills other than receivables (receipts, payments, payables, clearing bills), as settle rows. */
    public static List<BillSettleVO> getListVO(DynamicObject[] bills, int direction) {
        List<BillSettleVO> list = new ArrayList<>();
        for (DynamicObject bill : bills) {
            String[] fields = fields(bill.getDataEntityType().getName());
            list.addAll(getListVO(new DynamicObject[]{bill}, fields[0], fields[1], 1, direction));
        }
        return list;
    }

    /** Settles main rows against assistant rows of the same currency; the rows' amounts left go down. */
    public static List<SettleRecordVO> settle(List<BillSettleVO> mainList, List<BillSettleVO> asstList, SettleSchemeVO scheme, String settleType) {
        return match(mainList, asstList, scheme, settleType, false);
    }

    /** Settles rows of one kind of bill against each other: positive against negative, as in any settlement. */
    public static List<SettleRecordVO> settleSelf(List<BillSettleVO> mainList, List<BillSettleVO> asstList, SettleSchemeVO scheme, String settleType) {
        return match(mainList, asstList, scheme, settleType, false);
    }

    /** Settles across currencies: equal local amounts (amount times the bill's rate) are settled. */
    public static List<SettleRecordVO> diffCurrencySettle(List<BillSettleVO> mainList, List<BillSettleVO> asstList, SettleSchemeVO scheme, String settleType) {
        return match(mainList, asstList, scheme, settleType, true);
    }

    /** Each main row is settled against the assistant rows in their order; one record per main row settled. */
    private static List<SettleRecordVO> match(List<BillSettleVO> mainList, List<BillSettleVO> asstList, SettleSchemeVO scheme, String settleType, boolean byLocal) {
        List<SettleRecordVO> records = new ArrayList<>();
        for (BillSettleVO main : mainList) {
            SettleRecordVO record = null;
            for (BillSettleVO asst : asstList) {
                BigDecimal mainAmt = main.getEntryUnSettleAmt();
                BigDecimal asstAmt = asst.getEntryUnSettleAmt();
                if (!canSettle(main, asst, scheme, byLocal)) {
                    continue;
                }
                BigDecimal mainRate = byLocal ? main.getExchangeRate() : BigDecimal.ONE;
                BigDecimal asstRate = byLocal ? asst.getExchangeRate() : BigDecimal.ONE;
                BigDecimal amt = mainAmt.multiply(mainRate).abs().min(asstAmt.multiply(asstRate).abs());
                BigDecimal mainPart = byLocal ? amt.divide(mainRate, 2, RoundingMode.HALF_UP).min(mainAmt.abs()) : amt;
                BigDecimal asstPart = byLocal ? amt.divide(asstRate, 2, RoundingMode.HALF_UP).min(asstAmt.abs()) : amt;
                mainPart = mainAmt.signum() < 0 ? mainPart.negate() : mainPart;
                asstPart = asstAmt.signum() < 0 ? asstPart.negate() : asstPart;
                main.setEntryUnSettleAmt(mainAmt.subtract(mainPart));
                asst.setEntryUnSettleAmt(asstAmt.subtract(asstPart));
                if (record == null) {
                    record = newRecord(main, scheme, settleType);
                    records.add(record);
                }
                record.setTotalSettleAmt(record.getTotalSettleAmt().add(mainPart));
                record.getEntrys().add(newEntry(asst, asstPart, mainPart));
            }
        }
        return records;
    }

    private static boolean canSettle(BillSettleVO main, BillSettleVO asst, SettleSchemeVO scheme, boolean byLocal) {
        int mainSide = main.getEntryUnSettleAmt().signum() * main.getDirection();
        int asstSide = asst.getEntryUnSettleAmt().signum() * asst.getDirection();
        if (mainSide * asstSide >= 0) {
            return false;
        }
        if (!byLocal && main.getCurrencyId() != asst.getCurrencyId() && main.getCurrencyId() != 0 && asst.getCurrencyId() != 0) {
            return false;
        }
        if (scheme.isOnlyByBotp() && !isLinked(main, asst)) {
            return false;
        }
        return !scheme.isOnlyByCoreBill() || isCoreMatched(main, asst);
    }

    /** Whether one row's bill was made from the other's: by the row's source bill or a conversion link. */
    private static boolean isLinked(BillSettleVO main, BillSettleVO asst) {
        return asst.getSrcBillId() == main.getBillId() || main.getSrcBillId() == asst.getBillId()
                || BOTPHelper.findSouBillIds(asst.getBillType(), asst.getBillId(), main.getBillType()).contains(main.getBillId())
                || BOTPHelper.findSouBillIds(main.getBillType(), main.getBillId(), asst.getBillType()).contains(asst.getBillId());
    }

    /** The assistant row's core bill number is one of the main row's, or the main bill's own number. */
    private static boolean isCoreMatched(BillSettleVO main, BillSettleVO asst) {
        String core = (String) asst.getExtFields().get("corebillno");
        Set<String> mainCores = main.getCoreBillNum().isEmpty()
                ? Collections.singleton((String) main.getExtFields().get("corebillno")) : main.getCoreBillNum();
        return !StringUtils.isEmpty(core) && (mainCores.contains(core) || core.equals(main.getBillNo()));
    }

    private static SettleRecordVO newRecord(BillSettleVO main, SettleSchemeVO scheme, String settleType) {
        SettleRecordVO record = new SettleRecordVO();
        record.setOrgId(main.getOrgId());
        record.setBillNo(main.getBillNo());
        record.setBillType(main.getBillType());
        record.setMainBillId(main.getBillId());
        record.setMainBillEntryId(main.getEntryId());
        record.setCurrencyId(main.getCurrencyId());
        record.setExchangeRate(main.getExchangeRate());
        record.setSettleEntry(main.getSettleEntry());
        record.setSettleType(settleType);
        record.setSettleDate(scheme.getSettleDate() == null ? new Date() : scheme.getSettleDate());
        return record;
    }

    private static SettleRecordEntryVO newEntry(BillSettleVO asst, BigDecimal asstPart, BigDecimal mainPart) {
        SettleRecordEntryVO entry = new SettleRecordEntryVO();
        entry.setBillId(asst.getBillId());
        entry.setBillEntryId(asst.getEntryId());
        entry.setBillNum(asst.getBillNo());
        entry.setBillType(asst.getBillType());
        entry.setCurrencyId(asst.getCurrencyId());
        entry.setExchangeRate(asst.getExchangeRate());
        entry.setSettleAmt(asstPart);
        entry.setMainSettleAmt(mainPart);
        entry.setSettleEntry(asst.getSettleEntry());
        return entry;
    }

    /** The records as settle record objects of the receivable app (or the payable app). */
    public static DynamicObject[] converVO2Dyn(List<SettleRecordVO> resultList, boolean isAr) {
        DynamicObject[] records = new DynamicObject[resultList.size()];
        for (int i = 0; i < records.length; i++) {
            SettleRecordVO vo = resultList.get(i);
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject(isAr ? "ar_settlerecord" : "ap_settlerecord");
            record.set("org", vo.getOrgId());
            record.set("billno", vo.getBillNo());
            record.set("billentity", vo.getBillType());
            record.set("mainbillid", vo.getMainBillId());
            record.set("mainbillentryid", vo.getMainBillEntryId());
            record.set("settleentry", String.valueOf(vo.getSettleEntry()));
            record.set("currency", vo.getCurrencyId());
            record.set("exchangerate", vo.getExchangeRate());
            record.set("settletype", vo.getSettleType());
            record.set("settlerelation", vo.getSettleRela());
            record.set("settledate", vo.getSettleDate());
            record.set("settleseq", vo.getSettleSeq());
            record.set("totalsettleamt", vo.getTotalSettleAmt());
            for (SettleRecordEntryVO entry : vo.getEntrys()) {
                DynamicObject row = record.getDynamicObjectCollection("entry").addNew();
                row.set("e_billentity", entry.getBillType());
                row.set("billtype", entry.getBillType());
                row.set("billid", entry.getBillId());
                row.set("billentryid", entry.getBillEntryId());
                row.set("billnum", entry.getBillNum());
                row.set("e_settleentry", String.valueOf(entry.getSettleEntry()));
                row.set("settleamt", entry.getSettleAmt());
                row.set("e_mainsettleamt", entry.getMainSettleAmt());
            }
            records[i] = record;
        }
        return records;
    }

    /** A settle record object read back as a record. */
    public static SettleRecordVO converDyn2VO(DynamicObject result) {
        SettleRecordVO vo = new SettleRecordVO();
        vo.setOrgId(result.getLong("org"));
        vo.setBillNo(result.getString("billno"));
        vo.setBillType(result.getString("billentity"));
        vo.setMainBillId(result.getLong("mainbillid"));
        vo.setMainBillEntryId(result.getLong("mainbillentryid"));
        vo.setSettleEntry(result.getInt("settleentry"));
        vo.setCurrencyId(result.getLong("currency"));
        vo.setExchangeRate(result.getBigDecimal("exchangerate"));
        vo.setSettleType(result.getString("settletype"));
        vo.setSettleRela(result.getString("settlerelation"));
        vo.setSettleDate(result.getDate("settledate"));
        vo.setSettleSeq(result.get("settleseq"));
        vo.setTotalSettleAmt(result.getBigDecimal("totalsettleamt"));
        for (DynamicObject row : result.getDynamicObjectCollection("entry")) {
            SettleRecordEntryVO entry = new SettleRecordEntryVO();
            entry.setBillType(row.getString("e_billentity"));
            entry.setBillId(row.getLong("billid"));
            entry.setBillEntryId(row.getLong("billentryid"));
            entry.setBillNum(row.getString("billnum"));
            entry.setSettleEntry(row.getInt("e_settleentry"));
            entry.setSettleAmt(row.getBigDecimal("settleamt"));
            entry.setMainSettleAmt(row.getBigDecimal("e_mainsettleamt"));
            vo.getEntrys().add(entry);
        }
        return vo;
    }

    /** Saves the records, those of one call under one new settle sequence when newSeq; gives their ids. */
    public static List<Object> saveSettleRecord(DynamicObject[] results, boolean newSeq) {
        long seq = Store.nextId();
        for (DynamicObject result : results) {
            if (newSeq) {
                result.set("settleseq", seq);
            }
        }
        SaveServiceHelper.save(results);
        List<Object> pks = new ArrayList<>(results.length);
        for (DynamicObject result : results) {
            pks.add(result.getPkValue());
        }
        return pks;
    }

    /** Writes the record's main row onto its bill: settled when scheme.isSettle(), undone otherwise. */
    public static void disposeByMainBill(SettleRecordVO result, SettleSchemeVO scheme) {
        BigDecimal amt = scheme.isSettle() ? result.getTotalSettleAmt() : result.getTotalSettleAmt().negate();
        writeBack(result.getBillType(), result.getMainBillId(), result.getMainBillEntryId(), result.getSettleEntry(), amt, scheme);
    }

    /** Writes the records' assistant rows onto their bills: settled when scheme.isSettle(), undone otherwise. */
    public static void disposeByAsstBill(List<SettleRecordEntryVO> entryList, SettleSchemeVO scheme) {
        for (SettleRecordEntryVO entry : entryList) {
            BigDecimal amt = scheme.isSettle() ? entry.getSettleAmt() : entry.getSettleAmt().negate();
            writeBack(entry.getBillType(), entry.getBillId(), entry.getBillEntryId(), entry.getSettleEntry(), amt, scheme);
        }
    }

    /** Moves the amount from unsettled to settled on one row of the bill (back when negative). */
    private static void writeBack(String entity, long billId, long entryId, int settleEntry, BigDecimal amt, SettleSchemeVO scheme) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, entity);
        if (bill == null) {
            return;
        }
        if ("ar_finarbill".equals(entity)) {
            FinArBillHandleHelper.dispose(bill, entryId, settleEntry, amt, scheme);
        } else {
            String[] fields = fields(entity);
            for (DynamicObject row : bill.getDynamicObjectCollection(fields[0])) {
                if (row.getLong("id") == entryId) {
                    moveRow(bill, row, fields, amt, movesLock(scheme));
                }
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    private static String[] fields(String entity) {
        String[] fields = ROWS.get(entity);
        if (fields == null) {
            throw new IllegalArgumentException("no settled rows known for " + entity);
        }
        return fields;
    }

    /** Settling moves locked amounts unless it follows links or a transfer; undoing only a manual or scheme settlement. */
    static boolean movesLock(SettleSchemeVO scheme) {
        return scheme.isSettle() ? !(scheme.isOnlyByBotp() || scheme.isTransferPay()) : scheme.isManual() || scheme.isSchemeSettle();
    }

    /** Moves the amount from unsettled to settled on the row (fields as in ROWS), its local amount too, and from unlocked to locked when lock. */
    static void moveRow(DynamicObject bill, DynamicObject row, String[] fields, BigDecimal amt, boolean lock) {
        move(row, fields[1], fields[3], amt);
        move(row, fields[2], fields[4], local(amt, bill));
        if (lock) {
            move(row, fields[5], fields[6], amt);
        }
    }

    /** Takes the amount off one field of the object and adds it to another (a field named "" is left alone). */
    public static void move(DynamicObject obj, String from, String to, BigDecimal amt) {
        if (!from.isEmpty()) {
            obj.set(from, obj.getBigDecimal(from).subtract(amt));
        }
        if (!to.isEmpty()) {
            obj.set(to, obj.getBigDecimal(to).add(amt));
        }
    }

    static BigDecimal rate(DynamicObject bill) {
        BigDecimal rate = bill.getBigDecimal("exchangerate");
        return rate.signum() == 0 ? BigDecimal.ONE : rate;
    }

    static BigDecimal local(BigDecimal amt, DynamicObject bill) {
        return amt.multiply(rate(bill)).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Sets each row's amount field to what the named amounts settle of it this time: by bill, the bill's
     * amount spread over its rows in order; by row, each named row's amount, the other rows none.
     */
    public static void processBillByDetailParam(AssignSettleParam param, DynamicObject[] bills, List<SettleDetailParam> details, String entryKey, String amtField) {
        boolean byHead = SettleDetailTypeEnum.BYHEAD.getValue().equals(param.getSettleDetailType());
        for (DynamicObject bill : bills) {
            BigDecimal billAmt = BigDecimal.ZERO;
            for (SettleDetailParam detail : details) {
                billAmt = detail.getBillId() == bill.getLong("id") ? billAmt.add(detail.getSettleAmt()) : billAmt;
            }
            boolean over = false;
            for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                BigDecimal unsettled = row.getBigDecimal(amtField);
                BigDecimal cur = BigDecimal.ZERO;
                if (byHead && unsettled.signum() * billAmt.signum() > 0) {
                    cur = billAmt.abs().compareTo(unsettled.abs()) >= 0 ? unsettled : billAmt;
                    billAmt = billAmt.subtract(cur);
                } else if (!byHead) {
                    for (SettleDetailParam detail : details) {
                        cur = detail.getBillEntryId() == row.getLong("id") ? cur.add(detail.getSettleAmt()) : cur;
                    }
                }
                over |= cur.abs().compareTo(unsettled.abs()) > 0 || cur.signum() * unsettled.signum() < 0;
                row.set(amtField, cur);
            }
            if (over || byHead && billAmt.signum() != 0) {
                throw new KDBizException(ResManager.loadKDString("单据“%s”的允许结算金额小于指定的结算金额，请检查。",
                        "CommonSettleServiceHelper_0", "fi-arapcommon", bill.getString("billno")));
            }
        }
    }

    /** As above, on the detail rows of bills other than receivables. */
    public static void processBillByDetailParam(AssignSettleParam param, DynamicObject[] bills, List<SettleDetailParam> details) {
        for (DynamicObject bill : bills) {
            String[] fields = fields(bill.getDataEntityType().getName());
            processBillByDetailParam(param, new DynamicObject[]{bill}, details, fields[0], fields[1]);
        }
    }

    /** Takes the settle locks of the bills, waiting for another settlement to let go when lockWait. */
    public static void settleAddMutexCtrl(Set<Long> mainIds, String mainEntity, Set<Long> asstIds, String asstEntity, boolean lockWait) {
        lock(mainIds, mainEntity, lockWait);
        lock(asstIds, asstEntity, lockWait);
    }

    private static void lock(Set<Long> ids, String entity, boolean lockWait) {
        for (Long id : ids) {
            try {
                HELD.get().add(settleLock(entity, id, lockWait));
            } catch (KDBizException e) {
                settleReleaseMutexCtrl();
                throw e;
            }
        }
    }

    /** Takes the settle mutex of one bill, failing at once, or after waiting up to 10 seconds when wait, if another settlement holds it. */
    private static DLock settleLock(String entity, Long billId, boolean wait) {
        DLock lock = DLock.create("settle/" + entity + "/" + billId);
        if (!lock.tryLock(wait ? 10000L : 0L)) {
            throw new KDBizException(ResManager.loadKDString("单据正在结算中，请稍后再试。",
                    "CommonSettleServiceHelper_1", "fi-arapcommon"));
        }
        return lock;
    }

    /** Lets go of every settle lock this thread took. */
    public static void settleReleaseMutexCtrl() {
        HELD.get().forEach(DLock::unlock);
        HELD.get().clear();
    }

    /** Undoes the records: both sides' bills are written back, then the records go. */
    public static void unSettle(DynamicObject[] records) {
        for (DynamicObject record : records) {
            SettleRecordVO vo = converDyn2VO(record);
            undo(vo, vo.getEntrys());
            DeleteServiceHelper.delete(record.getDataEntityType().getName(), new QFilter("id", "=", record.getPkValue()).toArray());
        }
    }

    /**
     * Undoes the bills' share of the settle records naming them: a record whose main bill it is goes
     * whole; from one naming it on the assistant side only those rows go (the record with them when
     * none is left).
     */
    public static void unSettleByBill(String entity, List<Object> billIds) {
        unSettle(BusinessDataServiceHelper.load("ar_settlerecord", "id", new QFilter[]{
                new QFilter("billentity", "=", entity), new QFilter("mainbillid", "in", billIds)}));
        for (DynamicObject record : BusinessDataServiceHelper.load("ar_settlerecord", "id", new QFilter[]{
                new QFilter("entry.e_billentity", "=", entity), new QFilter("entry.billid", "in", billIds)})) {
            SettleRecordVO vo = converDyn2VO(record);
            List<SettleRecordEntryVO> undone = new ArrayList<>();
            Iterator<DynamicObject> rows = record.getDynamicObjectCollection("entry").iterator();
            for (SettleRecordEntryVO entry : vo.getEntrys()) {
                rows.next();
                if (entity.equals(entry.getBillType()) && billIds.contains(entry.getBillId())) {
                    undone.add(entry);
                    rows.remove();
                }
            }
            undo(vo, undone);
            if (record.getDynamicObjectCollection("entry").isEmpty()) {
                DeleteServiceHelper.delete("ar_settlerecord", new QFilter("id", "=", record.getPkValue()).toArray());
            } else {
                record.set("totalsettleamt", vo.getTotalSettleAmt());
                SaveServiceHelper.save(new DynamicObject[]{record});
            }
        }
    }

    /** Writes back the record's rows given and their share of its main row the other way; the record's total is lowered. */
    private static void undo(SettleRecordVO vo, List<SettleRecordEntryVO> entries) {
        SettleSchemeVO scheme = new SettleSchemeVO();
        scheme.setManual(SettleTypeEnum.MANUAL.getValue().equals(vo.getSettleType()));
        scheme.setSchemeSettle(SettleTypeEnum.MATCH.getValue().equals(vo.getSettleType()));
        BigDecimal mainAmt = BigDecimal.ZERO;
        for (SettleRecordEntryVO entry : entries) {
            mainAmt = mainAmt.add(entry.getMainSettleAmt());
        }
        BigDecimal total = vo.getTotalSettleAmt();
        vo.setTotalSettleAmt(mainAmt);
        disposeByMainBill(vo, scheme);
        disposeByAsstBill(entries, scheme);
        vo.setTotalSettleAmt(total.subtract(mainAmt));
    }

    /**
     * Takes the settle mutex of each bill of the entity until the thread's current transaction ends
     * (without one, the bills are only checked). A bill held by another settlement fails at once,
     * or after waiting up to 10 seconds when isWait.
     */
    public static void settleAddMutexCtrlInTX(Set<Long> billIds, String entity, boolean isWait) {
        TXHandle tx = TXHandle.current();
        for (Long billId : billIds) {
            DLock lock = settleLock(entity, billId, isWait);
            if (tx == null) {
                lock.unlock();
            } else {
                tx.whenDone(lock::unlock);
            }
        }
    }
}
