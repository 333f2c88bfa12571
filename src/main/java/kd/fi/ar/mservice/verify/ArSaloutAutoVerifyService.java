/*
 * Runs automatic verify between outbound sales bills and revenue confirmation bills, and undoes it
 * by bill. autoVerify starts from either side's ids and finds the other side through core bill
 * numbers. It verifies both with the ARSALOUT service under a core-bill-only scheme, then passes
 * the new record ids to verifyInvokeCal. unAutoVerify finds that relation's records for the given
 * bills. If none has a voucher, it unverifies them all.
 */
package kd.fi.ar.mservice.verify;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ar.mservice.helper.VerifyServiceHelper;
import kd.fi.arapcommon.enums.VerifyModeEnum;
import kd.fi.arapcommon.enums.VerifyRelationEnum;
import kd.fi.arapcommon.service.IAutoVerifyService;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 应收出库自动核销：已审核的销售出库单与收入确认单按核心单据号、行号自动核销，核销记录通知存货核算；
 * 以及按单据反核销。ServiceFactory 的 autoverify、arautoverify 指向本类。
 */
public class ArSaloutAutoVerifyService implements IAutoVerifyService {

    /**
     * Fields of ar_verifyrecord loaded for unverify, header and entry alike, including the
     * isvoucher and billno used by the voucher check.
     */
    private static final String VERIFY_RECORD_SELECTOR = "org,billid,billno,billtype,billentryid,qty,measureunit,"
        + "verifyqty,verifybaseqty,payableamount,verifyamount,verifytaxamount,verifytype,verifyrelation,isvoucher,"
        + "entry.e_billtype,entry.e_billid,entry.e_billentryid,entry.e_qty,entry.e_measureunit,entry.e_verifyqty,"
        + "entry.e_verifybaseqty,entry.e_payableamount,entry.e_verifyamount,entry.e_verifytaxamount";

    /**
     * @param pks 单据id
     * @param isSalOut true：pks为销售出库单id；false：pks为收入确认单id
     * @return 核销记录id
     */
    @Override
    public List<Object> autoVerify(Object[] pks, boolean isSalOut) {
        // Applied to both sides when starting from outbound bills, but only to the revenue
        // confirmations when starting from them.
        QFilter audited = new QFilter("billstatus", "=", "C");
        DynamicObject[] salouts;
        DynamicObject[] revcfms;
        if (isSalOut) {
            salouts = BusinessDataServiceHelper.load("im_saloutbill", VerifyServiceHelper.getSalSelector(),
                new QFilter[] {new QFilter("id", "in", pks), audited});
            Set<String> coreBillNos = new HashSet<>();
            for (DynamicObject salout : salouts) {
                // Revenue confirmations are found by matching the outbound rows' mainbillnumber to
                // their entry core bill number, so one outbound bill can pull in several of them.
                salout.getDynamicObjectCollection("billentry").forEach(e -> coreBillNos.add(e.getString("mainbillnumber")));
            }
            revcfms = BusinessDataServiceHelper.load("ar_revcfmbill", VerifyServiceHelper.getRevcfmSelector(),
                new QFilter[] {new QFilter("entry.e_corebillno", "in", coreBillNos), audited});
        } else {
            revcfms = BusinessDataServiceHelper.load("ar_revcfmbill", VerifyServiceHelper.getRevcfmSelector(),
                new QFilter[] {new QFilter("id", "in", pks), audited});
            // Starting from revenue confirmations, the outbound bills come from the helper's
            // core-bill lookup and are filtered by id only.
            salouts = BusinessDataServiceHelper.load("im_saloutbill", VerifyServiceHelper.getSalSelector(),
                new QFilter[] {new QFilter("id", "in", VerifyServiceHelper.getSalBillIdsByCoreBill(revcfms))});
        }
        // 按核心单据号和行号匹配
        SettleSchemeVO scheme = new SettleSchemeVO();
        scheme.setOnlyByCoreBill(true);
        List<Object> recordPks = VerifyServiceFactory.getService(VerifyRelationEnum.ARSALOUT.getValue())
            .verify(salouts, revcfms, scheme, VerifyModeEnum.AUTO.getValue());
        // 新核销记录通知存货核算
        VerifyServiceHelper.verifyInvokeCal(recordPks);
        return recordPks;
    }

    /**
     * 反核销单据的应收出库核销记录；已生成凭证的核销记录不能反核销。
     *
     * @param pks 单据id
     * @param isSalOut true：pks为销售出库单id；false：pks为收入确认单id
     */
    @Override
    public void unAutoVerify(Object[] pks, boolean isSalOut) {
        // Records keep the outbound bill in the header field billid and the revenue confirmation
        // in entry.e_billid, so the filter field follows the side of pks.
        QFilter filter = new QFilter(isSalOut ? "billid" : "entry.e_billid", "in", pks);
        filter.and("verifyrelation", "=", VerifyRelationEnum.ARSALOUT.getValue());
        DynamicObject[] records = BusinessDataServiceHelper.load("ar_verifyrecord", VERIFY_RECORD_SELECTOR,
            new QFilter[] {filter});
        List<String> voucherBillNos = new ArrayList<>();
        for (DynamicObject record : records) {
            if (record.getBoolean("isvoucher")) {
                voucherBillNos.add(record.getString("billno"));
            }
        }
        // All records with vouchers are collected before throwing, so one message names every
        // blocked billno as a bracketed list and nothing is unverified.
        if (!voucherBillNos.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据%s的核销记录已生成凭证，无法反核销。",
                "ArSaloutAutoVerifyService_0", "fi-ar-mservice", new Object[0]), voucherBillNos));
        }
        VerifyServiceFactory.getService(VerifyRelationEnum.ARSALOUT.getValue()).unVerify(records);
    }
}
