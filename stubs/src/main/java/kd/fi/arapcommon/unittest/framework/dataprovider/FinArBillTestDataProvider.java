/* Replacement for the shared AR/AP module's scene-test receivables: an audited AR finance bill of a
 * customer with one detail row per price and quantity and one plan row for the whole, nothing
 * settled; and its loading. */
package kd.fi.arapcommon.unittest.framework.dataprovider;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.unittest.framework.entity.FinArBillDataDetailVO;

public class FinArBillTestDataProvider {
    static final String ENTITY = "ar_finarbill";

    public static DynamicObject buildByPriceAndQuantity(String billNo, DynamicObject org, List<FinArBillDataDetailVO> details) {
        DynamicObject bill = CasPayBillTestDataProvider.head(ENTITY, billNo, org, "C");
        bill.set("asstacttype", "bd_customer");
        bill.set("asstact", BaseDataTestProvider.getCustomer());
        bill.set("settlestatus", "unsettle");
        BigDecimal total = BigDecimal.ZERO;
        for (FinArBillDataDetailVO detail : details) {
            BigDecimal amt = detail.getPrice().multiply(detail.getQuantity());
            DynamicObject row = bill.getDynamicObjectCollection("entry").addNew();
            row.set("seq", detail.getSeq());
            row.set("e_unitprice", detail.getPrice());
            row.set("e_quantity", detail.getQuantity());
            set(row, amt, "e_recamount", "e_reclocalamt", "e_unsettleamt", "e_unsettlelocalamt", "e_unlockamt");
            total = total.add(amt);
        }
        DynamicObject plan = bill.getDynamicObjectCollection("planentity").addNew();
        plan.set("planduedate", new Date());
        set(plan, total, "planpricetax", "planpricetaxloc", "unplansettleamt", "unplansettlelocamt", "unplanlockamt");
        set(bill, total, "recamount", "reclocalamt", "unsettleamount", "unsettlelocalamt");
        Store.save(bill);
        return bill;
    }

    static void set(DynamicObject obj, BigDecimal amt, String... fields) {
        for (String field : fields) {
            obj.set(field, amt);
        }
    }

    public static DynamicObject[] loadData(Long[] ids) {
        return BusinessDataServiceHelper.load(ENTITY, "id", new QFilter[]{new QFilter("id", "in", ids)});
    }
}
