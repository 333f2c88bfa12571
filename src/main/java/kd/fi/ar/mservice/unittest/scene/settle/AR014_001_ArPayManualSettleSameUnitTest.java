/*
 * Tests manual settlement of a negative receivable bill against positive payment bills in the same
 * currency, through ArPayManualSettleService.manualSettle. Each test builds an organisation, the
 * receivable bill and one or two payment bills through the test data providers. It turns them into
 * main and assistant settle rows, either whole-bill or per entry, and fills a ManualSettleParam
 * with the matching total flag, the org id and its settle entry parameter. After settling, a
 * private check method reloads the bills by id and asserts the settled amounts, settle records and
 * journal. Four tests then undo the settlement by unsettle, unaudit or cancelpay, and a second
 * check asserts the restored state.
 */
package kd.fi.ar.mservice.unittest.scene.settle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.unittest.AbstractJUnitTestWithOutFormPlugIn;
import kd.bos.unittest.framework.KDAssert;
import kd.fi.ar.mservice.ArPayManualSettleService;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.unittest.framework.check.CasPayBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.FinArBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.PaidSettleTestChecker;
import kd.fi.arapcommon.unittest.framework.check.SettleRecordTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.CasPayBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.FinArBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.PaidBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.entity.CasPayBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.FinArBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.PaidBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.helper.SettleRecordTestHelper;
import kd.fi.arapcommon.unittest.scene.process.settle.BillRowVO;
import kd.fi.arapcommon.unittest.scene.process.settle.EntryRowVO;
import kd.fi.arapcommon.unittest.scene.process.settle.ManualSettleUnitTestHelper;
import kd.fi.arapcommon.vo.ManualSettleParam;

import org.junit.Test;

public class AR014_001_ArPayManualSettleSameUnitTest extends AbstractJUnitTestWithOutFormPlugIn {
    /**
     * 应收单-计划行-整单： 负数 -- 正数 结算，应收负，付款正，同币种，一对一，不同金额，可以结算
     */
    @TestMethod(1)
    @DisplayName("应收退款-计划行-整单-一对一-不同金额")
    @Test
    public void testArPay_001_1() {
        // 应收单：负数单据，2行明细，合计为-2，合计价税合计是-200
        DynamicObject org = BaseDataTestProvider.getPlanInitOrg();
        // Two detail rows at price 100 and quantity -1 give -100 each, so the bill totals -200, as
        // the comment above says.
        List<FinArBillDataDetailVO> entryInfoArList = new ArrayList<>(2);
        entryInfoArList.add(FinArBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(-1)).setSeq(1));
        entryInfoArList.add(FinArBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(-1)).setSeq(2));
        // The bill is built from the price and quantity of each row, and the label is unique to
        // this test, so its settle records can later be found by id.
        DynamicObject arBill = FinArBillTestDataProvider.buildByPriceAndQuantity("ArPayManualSettle_FinAr_001_1", org, entryInfoArList);

        // 付款单: 金额100， 50
        List<CasPayBillDataDetailVO> entryInfoPayList = new ArrayList<>(2);
        // Payment entries of 100 and 50 give a payment bill of 150, less than the 200 of the
        // receivable, so the settlement can only be partial.
        entryInfoPayList.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(100)).setSeq(1));
        entryInfoPayList.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(50)).setSeq(2));
        // The payment bill uses the same organisation as the receivable, so both sides of the
        // settlement belong to one org.
        DynamicObject payBill = CasPayBillTestDataProvider.buildByEntryPriceTaxTotal("ArPayManualSettle_CasPay_001_1", org, entryInfoPayList);

        // ===================结算中，测试方法在这
        DynamicObject[] mainRows = ManualSettleUnitTestHelper.buildMainRowsByTotal(arBill, BigDecimal.valueOf(-150), true);
        // The assistant total of 150 equals the whole payment bill (100 + 50), so both payment
        // entries end fully used.
        DynamicObject[] asstRows = ManualSettleUnitTestHelper.buildAsstRowsByTotal(payBill, BigDecimal.valueOf(150), false);
        ArPayManualSettleService service = new ArPayManualSettleService();
        ManualSettleParam param = new ManualSettleParam();
        // A total flag of true matches the rows built by total above; the entry-based tests set it
        // to false.
        param.setTotal(true);
        Long orgId = org.getLong("id");
        param.setOrgPk(orgId);
        // The settle entry parameter is read for the same org id as the param's org, so both refer
        // to one organisation.
        param.setSettleEntryParam(ArApHelper.getApSettleParam(orgId));

        // The service persists its results; the checks below reload the bills by id rather than
        // reading these in-memory objects.
        service.manualSettle(mainRows, asstRows, param);

        // Ids are taken after settlement so the check and unsettle steps can reload the stored
        // bills and find their settle records.
        Long[] mainIds = new Long[]{arBill.getLong("id")};
        Long[] asstIds = new Long[]{payBill.getLong("id")};
        // ===================结算中
        checkForSettleForTestArPay_001_1(mainIds, asstIds);

        // The same main and asst ids with false look up the settle records created above; the
        // unsettle operation runs on exactly these records.
        Set<Long> settleRecordIds = ManualSettleUnitTestHelper.getSettleRecordIds(mainIds, asstIds, false);
        // Unsettle runs as a platform operation on the ar_settlerecord entity, not through the
        // service, so the bills must return to their initial state through that operation path.
        OperationResult unSettleResult = OperationServiceHelper.executeOperate("unsettle", "ar_settlerecord", settleRecordIds.toArray(), OperateOption.create());
        // The test stops here if unsettle reports failure, so the later checks only run on a
        // completed reversal.
        OperationHelper.assertResult(unSettleResult);

        // ===================反结算后
        checkForUnSettleForTestArPay_001_1(mainIds, asstIds);
    }

    /**
     * 应收单 -计划行-分录：负数 -- 正数结算，应收负，付款正，同币种，一对多，可以结算
     */
    @TestMethod(2)
    @DisplayName("应收退款-计划行-分录-一对多-相同金额")
    @Test
    public void testArPay_001_2() throws InterruptedException {
        // 应收单：负数单据，1行明细，合计为-1，合计价税合计是-100
        DynamicObject org = BaseDataTestProvider.getPlanInitOrg();
        // One detail row of price 100 and quantity -1 gives a receivable of -100.
        List<FinArBillDataDetailVO> entryInfoArList = new ArrayList<>(2);
        entryInfoArList.add(FinArBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(-1)).setSeq(1));
        DynamicObject arBill = FinArBillTestDataProvider.buildByPriceAndQuantity("ArPayManualSettle_FinAr_001_2", org, entryInfoArList);

        // 付款单: 金额50， 50
        List<CasPayBillDataDetailVO> entryInfoPayList = new ArrayList<>(1);
        // Two separate payment bills of 50 each are built from their own entry lists, giving two
        // assistant bills that total 100.
        entryInfoPayList.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(50)));
        DynamicObject payBill0 = CasPayBillTestDataProvider.buildByEntryPriceTaxTotal("ArPayManualSettle_CasPay_001_2_0", org, entryInfoPayList);
        List<CasPayBillDataDetailVO> entryInfoPayList1 = new ArrayList<>(1);
        entryInfoPayList1.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(50)));
        DynamicObject payBill1 = CasPayBillTestDataProvider.buildByEntryPriceTaxTotal("ArPayManualSettle_CasPay_001_2_1", org, entryInfoPayList1);

        // ===================结算中，测试方法在这
        DynamicObject[] mainRows = ManualSettleUnitTestHelper.buildMainRowsByEntry(arBill, arBill.getDynamicObjectCollection("planentity").get(0), BigDecimal.valueOf(-100), true);
        List<EntryRowVO> asstBills = new ArrayList<>(2);
        // Each assistant row takes a payment bill's first entry at 50, so the two rows together
        // match the -100 main row exactly.
        EntryRowVO row1 = new EntryRowVO(payBill0, payBill0.getDynamicObjectCollection("entry").get(0), BigDecimal.valueOf(50));
        EntryRowVO row2 = new EntryRowVO(payBill1, payBill1.getDynamicObjectCollection("entry").get(0), BigDecimal.valueOf(50));
        asstBills.add(row1);
        asstBills.add(row2);
        // Passes false for these payment-bill rows, the same flag the other payment-bill tests
        // use; test 5 passes true for its paid bill.
        DynamicObject[] asstRows = ManualSettleUnitTestHelper.buildAsstRowsByEntry(asstBills, false);
        ArPayManualSettleService service = new ArPayManualSettleService();
        ManualSettleParam param = new ManualSettleParam();
        // False matches the entry-based rows built above.
        param.setTotal(false);
        Long orgId = org.getLong("id");
        param.setOrgPk(orgId);
        param.setSettleEntryParam(ArApHelper.getApSettleParam(orgId));

        service.manualSettle(mainRows, asstRows, param);

        Long[] mainIds = new Long[]{arBill.getLong("id")};
        // Both payment bill ids are passed so the checks and settle record lookup cover the
        // one-to-many settlement.
        Long[] asstIds = new Long[]{payBill0.getLong("id"), payBill1.getLong("id")};
        // ===================结算中
        checkForSettleForTestArPay_001_2(mainIds, asstIds);

        // Unaudits the receivable instead of unsettling records. The following check expects the
        // bill and payment back to initial with no settle records, so unaudit must also undo the
        // settlement.
        OperationResult unAuditRusult = OperationServiceHelper.executeOperate("unaudit", "ar_finarbill", mainIds, OperateOption.create());
        OperationHelper.assertResult(unAuditRusult);

        // 反审核
        // ===================反结算后
        checkForUnSettleForTestArPay_001_2(mainIds, asstIds);
    }

    /**
     * 应收单 -物料行-整单：负数 -- 正数结算，应收负，付款正，同币种，一对多，可以结算
     */
    @TestMethod(3)
    @DisplayName("应收收款-物料行-整单-一对多，同金额，单分录")
    @Test
    public void testArPay_001_3() {
        // 应收单：负数单据，1行明细，合计为-1，合计价税合计是-100
        DynamicObject org = BaseDataTestProvider.getDetailInitOrg();
        // One detail row of -100 on the detail-initialised org, unlike tests 1 and 2 which use the
        // plan-initialised org.
        List<FinArBillDataDetailVO> entryInfoApList = new ArrayList<>(2);
        entryInfoApList.add(FinArBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(-1)).setSeq(1));
        DynamicObject arBill = FinArBillTestDataProvider.buildByPriceAndQuantity("ArPayManualSettle_FinAr_001_3", org, entryInfoApList);


        // 付款单: 金额50， 50
        List<CasPayBillDataDetailVO> entryInfoPayList = new ArrayList<>(1);
        entryInfoPayList.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(50)));
        DynamicObject payBill0 = CasPayBillTestDataProvider.buildByEntryPriceTaxTotal("ArPayMSettle_CasPay_001_3_0", org, entryInfoPayList);
        // Both payment bills are built from the same entry list, each with one entry of 50.
        DynamicObject payBill1 = CasPayBillTestDataProvider.buildByEntryPriceTaxTotal("ArPayMSettle_CasPay_001_3_1", org, entryInfoPayList);

        // ===================结算中，测试方法在这
        DynamicObject[] mainRows = ManualSettleUnitTestHelper.buildMainRowsByTotal(arBill, BigDecimal.valueOf(-100), true);
        List<BillRowVO> asstBills = new ArrayList<>(2);
        // Whole-bill assistant rows of 50 each; together they equal the 100 settled on the main
        // side.
        BillRowVO billRow1 = new BillRowVO(payBill0, BigDecimal.valueOf(50));
        BillRowVO billRow2 = new BillRowVO(payBill1, BigDecimal.valueOf(50));
        asstBills.add(billRow1);
        asstBills.add(billRow2);
        // Builds assistant rows by total from the list of bill rows, where test 1 passed a single
        // bill.
        DynamicObject[] asstRows = ManualSettleUnitTestHelper.buildAsstRowsByTotal(asstBills, false);

        ArPayManualSettleService service = new ArPayManualSettleService();
        ManualSettleParam param = new ManualSettleParam();
        // True matches the whole-bill rows on both sides.
        param.setTotal(true);
        Long orgId = org.getLong("id");
        param.setOrgPk(orgId);
        param.setSettleEntryParam(ArApHelper.getApSettleParam(orgId));

        service.manualSettle(mainRows, asstRows, param);
        Long[] mainIds = new Long[]{arBill.getLong("id")};
        Long[] asstIds = new Long[]{payBill0.getLong("id"), payBill1.getLong("id")};
        // ===================结算中
        checkForSettleForTestArPay_001_3(mainIds, asstIds);

        Set<Long> settleRecordIds = ManualSettleUnitTestHelper.getSettleRecordIds(mainIds, asstIds, false);
        // Reverses through the settle records, as in test 1, so the same initial-state check
        // applies afterwards.
        OperationResult unSettleResult = OperationServiceHelper.executeOperate("unsettle", "ar_settlerecord", settleRecordIds.toArray(), OperateOption.create());
        OperationHelper.assertResult(unSettleResult);

        // ===================反结算后
        checkForUnSettleForTestArPay_001_3(mainIds, asstIds);
    }

    /**
     * 应收单 -物料行-分录：负数 -- 正数结算，应收负，付款正，同币种，一对多，可以结算， 付款单取消付款后只剩一条结算记录
     */
    @TestMethod(4)
    @DisplayName("应收退款-物料行-分录-一对多-同金额")
    @Test
    public void testArPay_001_4() throws InterruptedException {
        // 应收单：负数单据，1行明细，合计为-1，合计价税合计是-100
        DynamicObject org = BaseDataTestProvider.getDetailInitOrg();
        List<FinArBillDataDetailVO> entryInfoApList = new ArrayList<>(2);
        entryInfoApList.add(FinArBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(-1)).setSeq(1));
        // One detail row of -100 on the detail-initialised org, the main bill for the
        // cancel-payment case.
        DynamicObject arBill = FinArBillTestDataProvider.buildByPriceAndQuantity("ArPayManualSettle_FinAr_001_4", org, entryInfoApList);

        // 付款单: 金额50， 50
        List<CasPayBillDataDetailVO> entryInfoPayList = new ArrayList<>(1);
        entryInfoPayList.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(50)));
        DynamicObject payBill0 = CasPayBillTestDataProvider.buildByEntryPriceTaxTotal("ArPayManualSettle_CasPay_001_4_1", org, entryInfoPayList);
        List<CasPayBillDataDetailVO> entryInfoPayList1 = new ArrayList<>(1);
        entryInfoPayList1.add(CasPayBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(50)));
        DynamicObject payBill1 = CasPayBillTestDataProvider.buildByEntryPriceTaxTotal("ArPayManualSettle_CasPay_001_4_2", org, entryInfoPayList1);

        // ===================结算中，测试方法在这
        DynamicObject[] mainRows = ManualSettleUnitTestHelper.buildMainRowsByEntry(arBill, arBill.getDynamicObjectCollection("entry").get(0), BigDecimal.valueOf(-100), true);
        List<EntryRowVO> asstBills = new ArrayList<>(2);
        EntryRowVO row1 = new EntryRowVO(payBill0, payBill0.getDynamicObjectCollection("entry").get(0), BigDecimal.valueOf(50));
        EntryRowVO row2 = new EntryRowVO(payBill1, payBill1.getDynamicObjectCollection("entry").get(0), BigDecimal.valueOf(50));
        asstBills.add(row1);
        asstBills.add(row2);
        // Two entry rows of 50 against the -100 main row settle the receivable fully across two
        // payment bills.
        DynamicObject[] asstRows = ManualSettleUnitTestHelper.buildAsstRowsByEntry(asstBills, false);

        ArPayManualSettleService service = new ArPayManualSettleService();
        ManualSettleParam param = new ManualSettleParam();
        // False matches the entry-based rows.
        param.setTotal(false);
        Long orgId = org.getLong("id");
        param.setOrgPk(orgId);
        param.setSettleEntryParam(ArApHelper.getApSettleParam(orgId));

        service.manualSettle(mainRows, asstRows, param);

        Long[] mainIds = new Long[]{arBill.getLong("id")};
        Long[] asstIds = new Long[]{payBill0.getLong("id"), payBill1.getLong("id")};
        // ===================结算中
        checkForSettleForTestArPay_001_4(mainIds, asstIds);

        // Cancels payment on the first payment bill only. The receivable should then keep just the
        // settlement with the second bill: -100 + 50 leaves -50 settled and -50 open.
        OperationResult cancelPayRusult = OperationServiceHelper.executeOperate("cancelpay", "cas_paybill", new Long[]{asstIds[0]}, OperateOption.create());
        OperationHelper.assertResult(cancelPayRusult);

        // Waits a fixed 20 seconds before the checks read the bills, so any effect of cancelpay
        // must be in place within that window or the checks fail.
        Thread.sleep(20000);

        // ===================反结算后
        checkForUnSettleForTestArPay_001_4(mainIds, asstIds, asstIds[0]);
    }

    /**
     * 应收单 -预付-分录：负数 -- 正数结算，应收负，付款正，同币种，一对一
     */
    @TestMethod(5)
    @DisplayName("应收退款(预付)-物料行-分录-一对一-同金额")
    @Test
    public void testArPay_001_5() throws InterruptedException {
        // 应收单：负数单据，1行明细，合计为-1，合计价税合计是-100
        DynamicObject org = BaseDataTestProvider.getDetailInitOrg();
        List<FinArBillDataDetailVO> entryInfoApList = new ArrayList<>(2);
        entryInfoApList.add(FinArBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(-1)).setSeq(1));
        DynamicObject arBill = FinArBillTestDataProvider.buildByPriceAndQuantity("ArPayManualSettle_FinAr_001_5", org, entryInfoApList);

        // 付款单: 金额100
        List<PaidBillDataDetailVO> entryInfoPayList = new ArrayList<>(1);
        // One paid bill entry of 100, built by PaidBillTestDataProvider instead of the cash
        // payment provider.
        entryInfoPayList.add(PaidBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(100)));
        DynamicObject payBill = PaidBillTestDataProvider.buildByEntryPriceTaxTotal("ArPayManualSettle_Paid_001_5", org, entryInfoPayList);

        // ===================结算中，测试方法在这
        DynamicObject[] mainRows = ManualSettleUnitTestHelper.buildMainRowsByEntry(arBill, arBill.getDynamicObjectCollection("entry").get(0), BigDecimal.valueOf(-100), true);
        List<EntryRowVO> asstBills = new ArrayList<>(2);
        EntryRowVO row1 = new EntryRowVO(payBill, payBill.getDynamicObjectCollection("entry").get(0), BigDecimal.valueOf(100));
        asstBills.add(row1);
        // Passes true for the paid bill rows, where the payment-bill tests pass false; the journal
        // check below uses the same true.
        DynamicObject[] asstRows = ManualSettleUnitTestHelper.buildAsstRowsByEntry(asstBills, true);

        ArPayManualSettleService service = new ArPayManualSettleService();
        ManualSettleParam param = new ManualSettleParam();
        param.setTotal(false);
        Long orgId = org.getLong("id");
        param.setOrgPk(orgId);
        // Reads the AR settle entry parameter for the org, where tests 1 to 4 read the AP one.
        param.setSettleEntryParam(ArApHelper.getArSettleParam(orgId));

        // This test only settles; no reversal step follows.
        service.manualSettle(mainRows, asstRows, param);
        Long[] mainIds = new Long[]{arBill.getLong("id")};
        Long[] asstIds = new Long[]{payBill.getLong("id")};
        // ===================结算中
        checkForSettleForTestArPay_001_5(mainIds, asstIds);
    }

    /**
     * Asserts the partial settlement from test 1: -150 of the -200 receivable settled, -50 left.
     */
    private void checkForSettleForTestArPay_001_1(Long[] mainIds, Long[] asstIds) {
        DynamicObject[] needCheckMainBills = FinArBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        FinArBillTestChecker.validateHeadSettleStatus(needCheckMainBill, "partsettle");
        // Head figures -150, -150, -50, -50 are the settled -150 and the open -50 (-200 + 150 =
        // -50).
        FinArBillTestChecker.validateHeadSettleAmt(needCheckMainBill, BigDecimal.valueOf(-150), BigDecimal.valueOf(-150), BigDecimal.valueOf(-50), BigDecimal.valueOf(-50));
        DynamicObjectCollection detailEntries = needCheckMainBill.getDynamicObjectCollection("entry");
        DynamicObject detailEntry0 = detailEntries.get(0);
        // The -150 is split evenly over the two -100 detail rows: each shows -75 settled and -25
        // open.
        FinArBillTestChecker.validateDetailLockAndSettleAmt(detailEntry0, BigDecimal.valueOf(-75), BigDecimal.valueOf(-25), BigDecimal.valueOf(-75), BigDecimal.valueOf(-75), BigDecimal.valueOf(-25), BigDecimal.valueOf(-25));
        DynamicObject detailEntry1 = detailEntries.get(1);
        FinArBillTestChecker.validateDetailLockAndSettleAmt(detailEntry1, BigDecimal.valueOf(-75), BigDecimal.valueOf(-25), BigDecimal.valueOf(-75), BigDecimal.valueOf(-75), BigDecimal.valueOf(-25), BigDecimal.valueOf(-25));
        DynamicObjectCollection planEntries = needCheckMainBill.getDynamicObjectCollection("planentity");
        DynamicObject planEntry0 = planEntries.get(0);
        // The single plan entry carries the whole bill: -150 settled and -50 open, equal to the
        // sum of the two detail rows.
        FinArBillTestChecker.validatePlanLockAndSettleAmt(planEntry0, BigDecimal.valueOf(-150), BigDecimal.valueOf(-50), BigDecimal.valueOf(-150), BigDecimal.valueOf(-150), BigDecimal.valueOf(-50), BigDecimal.valueOf(-50));


        DynamicObject[] needCheckAsstBills = CasPayBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        DynamicObjectCollection entries = needCheckAsstBill.getDynamicObjectCollection("entry");
        DynamicObject entry0 = entries.get(0);
        // Each payment entry shows its full amount with zero left: 100 here, and 50 on the second
        // entry, together the 150 settled.
        CasPayBillTestChecker.validateCasPayBillLockAndSettleAmt(entry0, BigDecimal.valueOf(100), BigDecimal.valueOf(0), BigDecimal.valueOf(100), BigDecimal.valueOf(100), BigDecimal.valueOf(0), BigDecimal.valueOf(0));
        DynamicObject entry1 = entries.get(1);
        CasPayBillTestChecker.validateCasPayBillLockAndSettleAmt(entry1, BigDecimal.valueOf(50), BigDecimal.valueOf(0), BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(0), BigDecimal.valueOf(0));

        // 结算金额，日记账
        SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds,false);
    }

    /**
     * Asserts that unsettle left no trace: the receivable and the first loaded payment bill are
     * back to initial values.
     */
    private void checkForUnSettleForTestArPay_001_1(Long[] mainIds, Long[] asstIds) {
        DynamicObject[] needCheckMainBills = FinArBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        // Initial means no settled amounts are left on the -200 receivable.
        FinArBillTestChecker.validateInitialBill(needCheckMainBill);

        // 付款单的金额也恢复初始
        DynamicObject[] needCheckAsstBills = CasPayBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        // Checks the payment bill with both entries back to their original 100 and 50.
        CasPayBillTestChecker.validateInitialCasPayBill(needCheckAsstBill);

        // 无结算记录明细， 日记账
        SettleRecordTestChecker.checkNotExist(mainIds, asstIds,false);
    }

    /**
     * Asserts test 2's full settlement: the receivable finished and the first loaded payment bill
     * finished, with matching settle amounts and journal.
     */
    private void checkForSettleForTestArPay_001_2(Long[] mainIds, Long[] asstIds) {
        DynamicObject[] needCheckMainBills = FinArBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        // The -100 receivable is fully covered by 50 + 50, so it must be finished.
        FinArBillTestChecker.validateFinishBill(needCheckMainBill, true, false);

        DynamicObject[] needCheckAsstBills = CasPayBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        CasPayBillTestChecker.validateFinishCasPayBill(needCheckAsstBill);

        // 结算金额，日记账
        SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds,false);
    }

    /**
     * Asserts the state after unaudit: the receivable and the first loaded payment bill back to
     * initial, and no settle records or journal left.
     */
    private void checkForUnSettleForTestArPay_001_2(Long[] mainIds, Long[] asstIds) {
        DynamicObject[] needCheckMainBills = FinArBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        FinArBillTestChecker.validateInitialBill(needCheckMainBill);

        // 付款单的金额也恢复初始
        DynamicObject[] needCheckAsstBills = CasPayBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        // Reloaded payment bills come in the order returned by loadData; the first element is
        // checked.
        CasPayBillTestChecker.validateInitialCasPayBill(needCheckAsstBill);

        // 无结算记录明细， 日记账
        SettleRecordTestChecker.checkNotExist(mainIds, asstIds,false);
    }

    /**
     * Asserts test 3's whole-bill settlement: the receivable and the first loaded payment bill
     * finished.
     */
    private void checkForSettleForTestArPay_001_3(Long[] mainIds, Long[] asstIds) {
        DynamicObject[] needCheckMainBills = FinArBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        FinArBillTestChecker.validateFinishBill(needCheckMainBill, true, false);

        DynamicObject[] needCheckAsstBills = CasPayBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        // A payment bill is finished when its whole 50 was consumed by its 50 assistant row.
        CasPayBillTestChecker.validateFinishCasPayBill(needCheckAsstBill);

        // 结算金额，日记账
        SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds,false);
    }

    /**
     * Asserts test 3 after unsettling its records: both sides back to initial and no settle
     * records left.
     */
    private void checkForUnSettleForTestArPay_001_3(Long[] mainIds, Long[] asstIds) {
        DynamicObject[] needCheckMainBills = FinArBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        FinArBillTestChecker.validateInitialBill(needCheckMainBill);

        // 付款单的金额也恢复初始
        DynamicObject[] needCheckAsstBills = CasPayBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        CasPayBillTestChecker.validateInitialCasPayBill(needCheckAsstBill);

        // 无结算记录明细， 日记账
        SettleRecordTestChecker.checkNotExist(mainIds, asstIds,false);
    }

    /**
     * Asserts test 4 right after settlement, before cancelpay: the -100 receivable finished
     * against 50 + 50.
     */
    private void checkForSettleForTestArPay_001_4(Long[] mainIds, Long[] asstIds) {
        DynamicObject[] needCheckMainBills = FinArBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        FinArBillTestChecker.validateFinishBill(needCheckMainBill, true, false);

        DynamicObject[] needCheckAsstBills = CasPayBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        CasPayBillTestChecker.validateFinishCasPayBill(needCheckAsstBill);

        // 结算金额，日记账
        SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds,false);
    }

    /**
     * Asserts the state after cancelpay on one of test 4's payment bills, using cancelPayAsstId to
     * tell the two apart.
     */
    private void checkForUnSettleForTestArPay_001_4(Long[] mainIds, Long[] asstIds, Long cancelPayAsstId) {
        DynamicObject[] needCheckMainBills = FinArBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        // Only half remains settled, so the head status drops from finished to partsettle.
        FinArBillTestChecker.validateHeadSettleStatus(needCheckMainBill, "partsettle");
        // Head figures -50 settled and -50 open: -100 minus the cancelled 50.
        FinArBillTestChecker.validateHeadSettleAmt(needCheckMainBill, BigDecimal.valueOf(-50), BigDecimal.valueOf(-50), BigDecimal.valueOf(-50), BigDecimal.valueOf(-50));
        DynamicObjectCollection detailEntries = needCheckMainBill.getDynamicObjectCollection("entry");
        DynamicObject detailEntry0 = detailEntries.get(0);
        // The single detail row carries the whole bill, so it shows the same -50 settled and -50
        // open as the head.
        FinArBillTestChecker.validateDetailLockAndSettleAmt(detailEntry0, BigDecimal.valueOf(-50), BigDecimal.valueOf(-50), BigDecimal.valueOf(-50), BigDecimal.valueOf(-50), BigDecimal.valueOf(-50), BigDecimal.valueOf(-50));
        DynamicObjectCollection planEntries = needCheckMainBill.getDynamicObjectCollection("planentity");
        DynamicObject planEntry0 = planEntries.get(0);
        // The plan entry mirrors the detail row: -50 settled and -50 open.
        FinArBillTestChecker.validatePlanLockAndSettleAmt(planEntry0, BigDecimal.valueOf(-50), BigDecimal.valueOf(-50), BigDecimal.valueOf(-50), BigDecimal.valueOf(-50), BigDecimal.valueOf(-50), BigDecimal.valueOf(-50));

        DynamicObject[] needCheckAsstBills = CasPayBillTestDataProvider.loadData(asstIds);
        // Checks every loaded payment bill, since their order is not tied to asstIds.
        for (DynamicObject needCheckAsstBill : needCheckAsstBills) {
            Long asstBillId = needCheckAsstBill.getLong("id");
            // Compares by id with equals, because both sides are boxed Long values.
            if (asstBillId.equals(cancelPayAsstId)) {
                //取消付款的
                CasPayBillTestChecker.validateInitialCasPayBill(needCheckAsstBill);
            } else {// 另一个付款单金额
                // The payment bill that was not cancelled keeps its settlement and stays finished.
                CasPayBillTestChecker.validateFinishCasPayBill(needCheckAsstBill);
            }
        }

        // Settle records for both payment bills are loaded together, using the same false flag as
        // the lookup in the tests.
        DynamicObject[] settleRecords = SettleRecordTestHelper.loadData(mainIds, asstIds,false);
        // Exactly one record must survive cancelpay; a count of 0 or 2 fails the test.
        KDAssert.assertEquals(true, settleRecords.length == 1);
        DynamicObject settleRecord = settleRecords[0];
        // 结算金额-50
        SettleRecordTestChecker.checkSettleAmt(settleRecord, BigDecimal.valueOf(-50));

        // 结算金额，日记账
        SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds,false);

    }

    /**
     * Asserts test 5: the receivable finished against the paid bill.
     */
    private void checkForSettleForTestArPay_001_5(Long[] mainIds, Long[] asstIds) {
        DynamicObject[] needCheckMainBills = FinArBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        FinArBillTestChecker.validateFinishBill(needCheckMainBill, true, false);

        DynamicObject[] needCheckAsstBills = PaidBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        // The paid bill's first entry should show 100 and 0, its full amount used with nothing
        // left.
        PaidSettleTestChecker.checkEntry(needCheckAsstBill.getDynamicObjectCollection("entry").get(0), BigDecimal.valueOf(100), BigDecimal.valueOf(0));

        // 结算金额，日记账
        SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds,true);
    }
}
