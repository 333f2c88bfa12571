/* Replacement for the shared AR/AP module's scene-test payments: a paid payment bill to the
 * customer, one partial-payment row per amount settled by the org, nothing settled; and its
 * loading. */
package kd.fi.arapcommon.unittest.framework.dataprovider;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.unittest.framework.entity.CasPayBillDataDetailVO;

public class CasPayBillTestDataProvider {
    static final String ENTITY = "cas_paybill";

    public static DynamicObject buildByEntryPriceTaxTotal(String billNo, DynamicObject org, List<CasPayBillDataDetailVO> details) {
        DynamicObject bill = head(ENTITY, billNo, org, "D");
        bill.set("payee", BaseDataTestProvider.getCustomer());
        DynamicObject paymentType = BusinessDataServiceHelper.newDynamicObject("cas_paymentbilltype");
        paymentType.set("ispartpayment", true);
        for (CasPayBillDataDetailVO detail : details) {
            DynamicObject row = row(bill, detail.getSeq(), detail.getPriceTaxTotal());
            row.set("settleorg", org);
            row.set("e_paymenttype", paymentType);
        }
        Store.save(bill);
        return bill;
    }

    static DynamicObject head(String entity, String billNo, DynamicObject org, String status) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        bill.set("billno", billNo);
        bill.set("org", org);
        bill.set("billstatus", status);
        bill.set("bizdate", new Date());
        bill.set("currency", BaseDataTestProvider.getCurrency());
        bill.set("exchangerate", BigDecimal.ONE);
        return bill;
    }

    /** A row to pay the amount, nothing of it settled. */
    static DynamicObject row(DynamicObject bill, int seq, BigDecimal amt) {
        DynamicObject row = bill.getDynamicObjectCollection("entry").addNew();
        row.set("seq", seq);
        FinArBillTestDataProvider.set(row, amt, "e_payableamt", "e_unsettledamt", "e_unsettledlocalamt", "e_unlockamt");
        return row;
    }

    public static DynamicObject[] loadData(Long[] ids) {
        return BusinessDataServiceHelper.load(ENTITY, "id", new QFilter[]{new QFilter("id", "in", ids)});
    }
}
