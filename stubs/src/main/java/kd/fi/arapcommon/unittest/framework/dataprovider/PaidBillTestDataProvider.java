/* Replacement for the shared AR/AP module's scene-test paid bills: an audited paid bill (ap_paidbill)
 * to the customer, one row per amount, nothing settled; and its loading. */
package kd.fi.arapcommon.unittest.framework.dataprovider;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.unittest.framework.entity.PaidBillDataDetailVO;

public class PaidBillTestDataProvider {
    static final String ENTITY = "ap_paidbill";

    public static DynamicObject buildByEntryPriceTaxTotal(String billNo, DynamicObject org, List<PaidBillDataDetailVO> details) {
        DynamicObject bill = CasPayBillTestDataProvider.head(ENTITY, billNo, org, "C");
        bill.set("asstact", BaseDataTestProvider.getCustomer());
        for (PaidBillDataDetailVO detail : details) {
            CasPayBillTestDataProvider.row(bill, detail.getSeq(), detail.getPriceTaxTotal());
        }
        Store.save(bill);
        return bill;
    }

    public static DynamicObject[] loadData(Long[] ids) {
        return BusinessDataServiceHelper.load(ENTITY, "id", new QFilter[]{new QFilter("id", "in", ids)});
    }
}
