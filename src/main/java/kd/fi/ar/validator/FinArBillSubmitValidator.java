/*
 * Checks financial receivable bills before submit and attaches error messages to each failing
 * bill, without stopping its other checks, so one bill can collect several messages. A first pass
 * collects the bills and the ids of any source payable bills, then one query loads each source's
 * amount-basis flag into a map. A second pass runs the per-bill checks: bad debt against
 * receivable amount, plan due dates against the header due date, entry sums for repair data,
 * confirmed amounts and quantities for installment bills, amount basis against the source bill,
 * and premium amount. The map and the repair flag must be built before the second pass reads them.
 */
package kd.fi.ar.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.ArApDataRepairHelper;
import kd.fi.arapcommon.util.DateUtils;

/**
 *  @description 财务应收单提交校验
 */
public class FinArBillSubmitValidator extends AbstractValidator {

    /**
     * Runs in two passes over the same entities, so the source query and the repair check happen
     * once per batch instead of once per bill.
     */
    @Override
    public void validate() {

        ExtendedDataEntity[] datas = this.getDataEntities();
        // Keyed by source payable bill id, holding its payment property's isbasedonamt flag; only
        // the query below fills it.
        Map<Long, Boolean> paramMap = new HashMap<>(8);
        List<DynamicObject> dataEntities = new ArrayList<>(datas.length);
        List<Long> srcFinIds = new ArrayList<>(8);
        for (ExtendedDataEntity data : datas) {
            DynamicObject finArBill = data.getDataEntity();
            //校验历史数据待修复数据时
            dataEntities.add(finArBill);
            //应收单源单为财务应付单，校验协同各字段(isbasedonamt)需一致。
            if ("ap_finapbill".equals(finArBill.getString("sourcebilltype"))) {
                // The id is read as a string and parsed to Long so it matches the id type used in
                // the query filter and later in the map lookup.
                srcFinIds.add(Long.valueOf(finArBill.getString("sourcebillid")));
            }
        }
        // Skips the database round trip when no bill in the batch comes from a financial payable
        // bill.
        if (!ObjectUtils.isEmpty(srcFinIds)) {
            QFilter idFilter = new QFilter("id", "in", srcFinIds);
            // One query covers all source ids; an id with no matching row gets no map entry, which
            // checkCoordinationPayProperty treats as nothing to compare.
            DynamicObjectCollection finApBills = QueryServiceHelper.query("ap_finapbill", "id,payproperty.isbasedonamt", new QFilter[]{idFilter});
            for (DynamicObject finApBill : finApBills) {
                paramMap.put(finApBill.getLong("id"), finApBill.getBoolean("payproperty.isbasedonamt"));
            }
        }
        // A single boolean for the whole batch, so the entry sum checks in checkEntry run for
        // every bill or for none.
        boolean isInDataBase = ArApDataRepairHelper.isInBaseData(dataEntities.toArray(new DynamicObject[0]));
        for (ExtendedDataEntity data : datas) {
            DynamicObject finApBill = data.getDataEntity();
            //校验1 :  坏账金额 <= 应收金额
            if (finApBill.getBoolean("isbaddebt") && finApBill.getBigDecimal("baddebtamt").compareTo(finApBill.getBigDecimal("recamount")) > 0) {
                // Fires only when the bad debt flag is set, e.g. baddebtamt 120 against recamount
                // 100 fails, while 100 against 100 passes.
                this.addErrorMessage(data,
                        ResManager.loadKDString("坏账金额不能超过应收金额。", "FinArBillSubmitValidator_0", "fi-ar-opplugin", new Object[0]));
            }

            //校验2：计划行到期日应小于等于表头到期日
            Date duedate = finApBill.getDate("duedate");
            // A bill without a header due date skips the plan row comparison entirely.
            if (duedate != null) {
                // The header date is passed through DateUtils before comparing, and plan rows with
                // a null due date are ignored.
                duedate = DateUtils.getDataFormat(duedate, false);
                DynamicObjectCollection planEntry = finApBill.getDynamicObjectCollection("planentity");
                for (DynamicObject planRow : planEntry) {
                    Date planDuedate = planRow.getDate("planduedate");
                    if (planDuedate != null && DateUtils.compareTo(planDuedate, duedate) > 0) {
                        this.addErrorMessage(data,
                                ResManager.loadKDString("计划行到期日应小于等于表头到期日。", "FinArBillSubmitValidator_3", "fi-ar-opplugin", new Object[0]));
                        // Stops after the first late plan row so a bill gets this message at most
                        // once.
                        break;
                    }
                }
            }
            //校验3：待修复数据的分录开票、确认字段之和需等于金额数量
            if(isInDataBase){
                checkEntry(data);
            }
            boolean isPerirod = finApBill.getBoolean("isperiod");
            if (isPerirod) {
                checkConfirmFields(data);
            }
            // Called for every bill; the method itself ignores bills whose source is not a
            // financial payable bill.
            checkCoordinationPayProperty(data, paramMap);
            //校验5:质保金金额与应收金额同方向且不大于
            BigDecimal pricetaxtotal = finApBill.getBigDecimal("recamount");
            BigDecimal premiumamt = finApBill.getBigDecimal("premiumamt");
            // A product of zero or more means the two amounts share a sign or one is zero; the
            // second clause rejects a zero recamount with a nonzero premium. E.g. recamount 100
            // with premium -30 gives -3000 and a direction error; recamount 0 with premium 5 also
            // gives a direction error.
            if (premiumamt.multiply(pricetaxtotal).compareTo(BigDecimal.ZERO) >= 0
                    && (pricetaxtotal.compareTo(BigDecimal.ZERO) != 0 || premiumamt.compareTo(BigDecimal.ZERO) == 0)) {
                // Compares magnitudes, so recamount -100 with premium -120 fails while premium -80
                // passes.
                if (pricetaxtotal.abs().compareTo(premiumamt.abs()) < 0) {
                    this.addErrorMessage(data,
                            ResManager.loadKDString("“质保金金额”需小于等于“应收金额”，请修改后提交。", "FinArBillSubmitValidator_12", "fi-ar-opplugin", new Object[0]));
                }
            } else {
                this.addErrorMessage(data,
                        ResManager.loadKDString("“质保金金额”与“应收金额”方向不一致，请检查。", "FinArBillSubmitValidator_11", "fi-ar-opplugin", new Object[0]));
            }
            //校验6:存在正负分录行的财务应收单不允许录入质保金
            premiumValidator(data);
        }
    }

    /**
     * 分期单据校验明细行已确认金额、已确认数量
     */
    private void checkConfirmFields(ExtendedDataEntity data) {
        // Runs only for bills flagged isperiod and checks every detail row against its confirmed
        // amount and quantity.
        DynamicObject bill = data.getDataEntity();
        DynamicObject payproperty = bill.getDynamicObject("payproperty");
        if (ObjectUtils.isEmpty(payproperty)) {
            // Without a payment property the amount basis is unknown, so the bill number is
            // reported and the row checks are skipped.
            this.addErrorMessage(data, String.format(ResManager.loadKDString("\"%1$s\"：“款项性质”为空，请补充。",
                    "FinArBillSubmitValidator_13", "fi-ar-opplugin", new Object[0]), bill.getString("billno")));
            return;
        }
        boolean isBasedOnAmt = payproperty.getBoolean("isbasedonamt");
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
        for (DynamicObject entry : entries) {
            // 单据中，已确认金额和数量
            BigDecimal confirmAmt = entry.getBigDecimal("e_confirmedamt");
            BigDecimal amount = entry.getBigDecimal("e_amount");
            BigDecimal confirmQty = entry.getBigDecimal("e_confirmedqty");
            BigDecimal quantity = entry.getBigDecimal("e_quantity");
            // 金额数量方向判断
            if (confirmAmt.multiply(amount).compareTo(BigDecimal.ZERO) < 0 || confirmAmt.abs().compareTo(amount.abs()) > 0) {
                this.addErrorMessage(data, String.format(ResManager.loadKDString("明细行第%s行“已确认金额”须与“金额”方向一致且不能超过“金额”，请修改后提交。",
                        "FinArBillSubmitValidator_14", "fi-ar-opplugin", new Object[0]), entry.getString("seq")));
            }
            // The same sign and size rule as for amounts, applied to quantity.
            if (confirmQty.multiply(quantity).compareTo(BigDecimal.ZERO) < 0 || confirmQty.abs().compareTo(quantity.abs()) > 0) {
                this.addErrorMessage(data, String.format(ResManager.loadKDString("明细行第%s行“已确认数量”须与“数量”方向一致且不能超过“数量”，请修改后提交。",
                        "FinArBillSubmitValidator_15", "fi-ar-opplugin", new Object[0]), entry.getString("seq")));
            }
            // 金额基准判断
            if (isBasedOnAmt) {
                // Under amount basis, a partial amount confirmation must carry zero confirmed
                // quantity, e.g. amount 100, confirmed 40, confirmed quantity 2 fails.
                if (confirmAmt.compareTo(amount) != 0 && confirmQty.compareTo(BigDecimal.ZERO) != 0) {
                    this.addErrorMessage(data, String.format(ResManager.loadKDString("明细行第%s行为金额基准业务，部分金额确认收入时，“已确认数量”须等于0，请修改后提交。",
                            "FinArBillSubmitValidator_16", "fi-ar-opplugin", new Object[0]), entry.getString("seq")));
                }
            } else {
                // 按照数量全额确认金额
                if (confirmQty.compareTo(quantity) == 0 && confirmAmt.compareTo(amount) != 0) {
                    this.addErrorMessage(data, String.format(ResManager.loadKDString("明细行第%s行为数量基准业务，按数量全额确认收入时，“已确认金额”须等于“金额”，请修改后提交。",
                            "FinArBillSubmitValidator_17", "fi-ar-opplugin", new Object[0]), entry.getString("seq")));
                }
            }

            // Applies whatever the basis: a fully confirmed nonzero amount requires a fully
            // confirmed quantity, and rows with a zero amount are exempt.
            if (amount.compareTo(BigDecimal.ZERO) != 0 && confirmAmt.compareTo(amount) == 0 && confirmQty.compareTo(quantity) != 0) {
                this.addErrorMessage(data, String.format(ResManager.loadKDString("明细行第%s行“已确认金额”等于“金额”，“已确认数量”须等于“数量”，请修改后提交。",
                        "FinArBillSubmitValidator_18", "fi-ar-opplugin", new Object[0]), entry.getString("seq")));
            }
        }
    }

    /**
     * 财务应收单-分录开票、确认字段与金额数量差异判断
     */
    private void checkEntry(ExtendedDataEntity data) {
        // For each detail row, checks five identities independently (invoiced amount, invoiced
        // quantity, confirmed quantity, confirmed amount, confirmed base quantity), so one row can
        // yield up to five messages.
        DynamicObject bill = data.getDataEntity();
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
        for (DynamicObject entry : entries) {
            BigDecimal recAmount = entry.getBigDecimal("e_recamount");
            BigDecimal invoicedAmt = entry.getBigDecimal("e_invoicedamt");
            BigDecimal unInvoicedAmt = entry.getBigDecimal("e_uninvoicedamt");
            BigDecimal quantity = entry.getBigDecimal("e_quantity");
            BigDecimal invoicedQty = entry.getBigDecimal("e_invoicedqty");
            BigDecimal unInvoicedQty = entry.getBigDecimal("e_uninvoicedqty");
            BigDecimal confirmedQty;
            BigDecimal unConfirmQty;
            BigDecimal amount;
            BigDecimal confirmedAmt;
            BigDecimal unConfirmAmt;

            // 金额字段判断
            if (invoicedAmt.add(unInvoicedAmt).compareTo(recAmount) != 0) {
                this.addErrorMessage(data,
                        ResManager.loadKDString("明细行第%s行未关联开票金额 + 关联开票金额需等于应收金额，请修改后提交。", "FinArBillSubmitValidator_4", "fi-ar-opplugin",
                                new Object[]{entry.getString("seq")}));
            }

            // 数量字段判断
            if (invoicedQty.add(unInvoicedQty).compareTo(quantity) != 0) {
                this.addErrorMessage(data,
                        ResManager.loadKDString("明细行第%s行未关联开票数量 + 关联开票数量需等于数量，请修改后提交。", "FinArBillSubmitValidator_5", "fi-ar-opplugin",
                                new Object[]{entry.getString("seq")}));
            }

            // 数量部分
            confirmedQty = entry.getBigDecimal("e_confirmedqty");
            unConfirmQty = entry.getBigDecimal("e_unconfirmqty");
            // The confirmed and unconfirmed parts are compared with the row quantity itself, not
            // with any invoiced figure.
            if (unConfirmQty.add(confirmedQty).compareTo(quantity) != 0) {
                this.addErrorMessage(data,
                        ResManager.loadKDString("明细行第%s行未确认数量 + 已确认数量需等于数量，请修改后提交。", "FinArBillSubmitValidator_6", "fi-ar-opplugin",
                                new Object[]{entry.getString("seq")}));
            }

            // 金额部分
            amount = entry.getBigDecimal("e_amount");
            confirmedAmt = entry.getBigDecimal("e_confirmedamt");
            unConfirmAmt = entry.getBigDecimal("e_unconfirmamt");
            if (confirmedAmt.add(unConfirmAmt).compareTo(amount) != 0) {
                this.addErrorMessage(data,
                        ResManager.loadKDString("明细行第%s行未确认金额 + 已确认金额需等于金额，请修改后提交。", "FinArBillSubmitValidator_7", "fi-ar-opplugin",
                                new Object[]{entry.getString("seq")}));
            }

            // 基本数量部分
            BigDecimal confirmBaseQty = entry.getBigDecimal("e_confirmedbaseqty");
            BigDecimal unConfirmBaseQty = entry.getBigDecimal("e_unconfirmbaseqty");
            BigDecimal baseQty = entry.getBigDecimal("e_baseunitqty");
            // Base-unit quantities follow the same split rule, checked against e_baseunitqty.
            if (confirmBaseQty.add(unConfirmBaseQty).compareTo(baseQty) != 0) {
                this.addErrorMessage(data,
                        String.format(ResManager.loadKDString("明细行第%s行“未确认基本数量”与“已确认基本数量”之和需等于“基本数量”，请修改后提交。",
                                "FinArBillSubmitValidator_19", "fi-ar-opplugin", new Object[0]), entry.getString("seq")));
            }
        }
    }

    /**
     * Acts only when the premium is nonzero and the bill has more than one detail row or more than
     * one plan row.
     */
    private void premiumValidator(ExtendedDataEntity dataEntity) {
        DynamicObject finArBill = dataEntity.getDataEntity();
        DynamicObjectCollection detailEntry = finArBill.getDynamicObjectCollection("entry");
        DynamicObjectCollection planEntry = finArBill.getDynamicObjectCollection("planentity");
        if ((detailEntry.size() > 1 || planEntry.size() > 1)
                && BigDecimal.ZERO.compareTo(finArBill.getBigDecimal("premiumamt")) != 0) {
            // noZeroCount counts rows with a nonzero amount and count counts the positive ones;
            // mixed signs exist when count lies strictly between zero and noZeroCount.
            long noZeroCount = 0L;
            long count = 0L;
            for (DynamicObject detail : detailEntry) {
                if (BigDecimal.ZERO.compareTo(detail.getBigDecimal("e_recamount")) == 0) {
                    continue;
                }
                if (BigDecimal.ZERO.compareTo(detail.getBigDecimal("e_recamount")) < 0) {
                    count += 1L;
                }
                // E.g. detail amounts 100, -20 and 0 give noZeroCount 2 and count 1, so the bill
                // is rejected.
                noZeroCount += 1L;
            }
            if (count > 0L && count < noZeroCount) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("存在正负分录行的财务应收单不允许录入质保金，请修改。", "FinArBillSubmitValidator_10", "fi-ar-opplugin", new Object[0]));
                // Returning here keeps the bill from getting the same message twice from the
                // detail and the plan rows.
                return;
            }
            // Counters are reset so the plan rows are judged on their own by planpricetax.
            noZeroCount = 0;
            count = 0;
            for (DynamicObject plan : planEntry) {
                if (BigDecimal.ZERO.compareTo(plan.getBigDecimal("planpricetax")) == 0) {
                    continue;
                }
                if (BigDecimal.ZERO.compareTo(plan.getBigDecimal("planpricetax")) < 0) {
                    count += 1L;
                }
                noZeroCount += 1L;
            }
            if (count > 0L && count < noZeroCount) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("存在正负分录行的财务应收单不允许录入质保金，请修改。", "FinArBillSubmitValidator_10", "fi-ar-opplugin", new Object[0]));
            }
        }
    }

    /**
     * 应收单源单为财务应付单，校验协同各字段(isbasedonamt)需一致。
     */
    private void checkCoordinationPayProperty(ExtendedDataEntity data, Map<Long, Boolean> paramMap) {
        DynamicObject finArBill = data.getDataEntity();
        if ("ap_finapbill".equals(finArBill.getString("sourcebilltype"))) {
            // The lookup key comes from getLong on the same source id that was parsed earlier, so
            // the map keys match.
            Boolean srcIsBasedonAmt = paramMap.get(finArBill.getLong("sourcebillid"));
            // A null result means the source bill was not returned by the query, and the
            // comparison is skipped.
            if (srcIsBasedonAmt == null) {
                return;
            }
            // The boxed source flag is unboxed here, and the check compares it with the bill's own
            // payment property flag.
            if (finArBill.getBoolean("payproperty.isbasedonamt") != srcIsBasedonAmt) {
                this.addErrorMessage(data, ResManager.loadKDString("款项性质“是否金额基准”与源单不一致，请修改。", "FinArBillSubmitValidator_2", "fi-ar-opplugin", new Object[0]));
            }
        }
    }

}
