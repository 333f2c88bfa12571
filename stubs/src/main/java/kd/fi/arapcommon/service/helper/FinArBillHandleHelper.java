/* Replacement for the shared AR/AP module's handling of receivables (ar_finarbill) in settlements:
 * loading them, their detail rows (entry, e_unsettleamt) or plan rows (planentity, unplansettleamt)
 * as settle rows, and writing settled amounts back: onto the row settled, the head, the other kind
 * of rows (plan rows in due order, undone from the last; detail rows by their share of the bill)
 * and the settle status; the fields that a lock write-back of receivables reads. */
package kd.fi.arapcommon.service.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.api.param.AssignSettleParam;
import kd.fi.arapcommon.api.param.SettleDetailParam;
import kd.fi.arapcommon.enums.ARSettleStatusEnum;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class FinArBillHandleHelper {
    private static final String ENTITY = "ar_finarbill";
    /** The detail and the plan rows: entry, unsettled, its local, settled, its local, unlocked, locked. */
    private static final String[] DETAIL = {"entry", "e_unsettleamt", "e_unsettlelocalamt", "e_settledamt", "e_settledlocalamt", "e_unlockamt", "e_lockedamt"};
    private static final String[] PLAN = {"planentity", "unplansettleamt", "unplansettlelocamt", "plansettledamt", "plansettledlocamt", "unplanlockamt", "planlockedamt"};

    public static DynamicObject[] load(QFilter[] filter) {
        return BusinessDataServiceHelper.load(ENTITY, "id", filter, "bizdate");
    }

    /** Only audited bills, or submitted ones too when submitSettle. */
    public static DynamicObject[] load(QFilter[] filter, boolean submitSettle) {
        QFilter status = new QFilter("billstatus", "in", submitSettle ? new String[]{"B", "C"} : new String[]{"C"});
        QFilter[] filters = new QFilter[filter.length + 1];
        System.arraycopy(filter, 0, filters, 0, filter.length);
        filters[filter.length] = status;
        return load(filters);
    }

    /** Plan rows when the scheme settles by plan (2), detail rows otherwise. */
    public static List<BillSettleVO> getMainListVO(DynamicObject[] mains, SettleSchemeVO scheme) {
        boolean plan = scheme.getSettleEntryParam() == 2;
        String[] rows = plan ? PLAN : DETAIL;
        return CommonSettleServiceHelper.getListVO(mains, rows[0], rows[1], plan ? 2 : 1, 1);
    }

    public static List<BillSettleVO> getAsstListVO(DynamicObject[] assts, SettleSchemeVO scheme) {
        return getMainListVO(assts, scheme);
    }

    public static void disposeByAsstBill(List<SettleRecordEntryVO> entryList, SettleSchemeVO scheme) {
        CommonSettleServiceHelper.disposeByAsstBill(entryList, scheme);
    }

    public static void processBillByDetailParam(AssignSettleParam param, DynamicObject[] bills, List<SettleDetailParam> details, int settleModel) {
        String[] rows = settleModel == 2 ? PLAN : DETAIL;
        CommonSettleServiceHelper.processBillByDetailParam(param, bills, details, rows[0], rows[1]);
    }

    /** Moves the amount from unsettled to settled on the row (a plan row when settleEntry is 2) and all it touches. */
    static void dispose(DynamicObject bill, long entryId, int settleEntry, BigDecimal amt, SettleSchemeVO scheme) {
        boolean settle = scheme.isSettle();
        boolean lock = CommonSettleServiceHelper.movesLock(scheme);
        CommonSettleServiceHelper.move(bill, "unsettleamount", "settleamount", amt);
        CommonSettleServiceHelper.move(bill, "unsettlelocalamt", "settlelocalamt", CommonSettleServiceHelper.local(amt, bill));
        DynamicObjectCollection details = bill.getDynamicObjectCollection("entry");
        DynamicObjectCollection plans = bill.getDynamicObjectCollection("planentity");
        if (settleEntry == 2) {
            plans.stream().filter(plan -> plan.getLong("id") == entryId).forEach(plan -> CommonSettleServiceHelper.moveRow(bill, plan, PLAN, amt, lock));
            // all settled (or all undone): each detail row takes exactly what it has left
            boolean all = bill.getBigDecimal(settle ? "unsettleamount" : "settleamount").signum() == 0;
            int precision = bill.getInt("currency.amtprecision") == 0 ? 2 : bill.getInt("currency.amtprecision");
            for (DynamicObject detail : details) {
                BigDecimal cur = all ? (settle ? detail.getBigDecimal("e_unsettleamt") : detail.getBigDecimal("e_settledamt").negate())
                        : amt.multiply(detail.getBigDecimal("e_recamount")).divide(bill.getBigDecimal("recamount"), precision, RoundingMode.HALF_UP);
                CommonSettleServiceHelper.moveRow(bill, detail, DETAIL, cur, lock);
            }
        } else {
            details.stream().filter(detail -> detail.getLong("id") == entryId).forEach(detail -> CommonSettleServiceHelper.moveRow(bill, detail, DETAIL, amt, lock));
            BigDecimal rest = amt;
            for (int i = 0; i < plans.size() && rest.signum() != 0; i++) {
                DynamicObject plan = plans.get(settle ? i : plans.size() - 1 - i);
                BigDecimal cap = settle ? plan.getBigDecimal("unplansettleamt") : plan.getBigDecimal("plansettledamt").negate();
                BigDecimal cur = cap.abs().compareTo(rest.abs()) >= 0 ? rest : cap;
                CommonSettleServiceHelper.moveRow(bill, plan, PLAN, cur, lock);
                rest = rest.subtract(cur);
            }
        }
        bill.set("settlestatus", status(details));
    }

    /** Settled when no detail row has anything left, unsettled when none has anything settled, else part settled. */
    private static String status(DynamicObjectCollection details) {
        if (details.stream().allMatch(detail -> detail.getBigDecimal("e_unsettleamt").signum() == 0)) {
            return ARSettleStatusEnum.SETTLED.getValue();
        }
        boolean none = details.stream().allMatch(detail -> detail.getBigDecimal("e_settledamt").signum() == 0);
        return none ? ARSettleStatusEnum.UNSETTLE.getValue() : ARSettleStatusEnum.PARTSETTLE.getValue();
    }

    /** The fields a lock write-back reads and writes: locked and unlocked amounts and split ids of the detail and plan rows. */
    public static String[] getLockWBSelector() {
        return new String[]{"entry.e_unlockamt", "entry.e_lockedamt", "entry.e_splitdimensionid", "planentity.unplanlockamt",
                "planentity.planlockedamt", "planentity.p_splitdimensionid"};
    }
}
