package kd.fi.ar.formplugin;

import static kd.fi.ar.Fixtures.save;
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.host.PlainModel;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.fi.ar.helper.ViewverHelper;

public class ViewverHelperTest {

    @Test
    public void verifyRecordsOfBillsOpenAsList() {
        Store.reset();
        save("ar_verifyrecord", "{'id':51,'billid':1,'billtype':'ar_revcfmbill'}");
        save("ar_originalwfrecord", "{'id':61,'entry':[{'billid':1}]}");
        save("ar_originalwfrecord", "{'id':62,'entry':[{'billid':2}]}");
        ListView view = new ListView("ar_finarbill");
        ViewverHelper.itemClick(new ItemClickEvent("viewver", ""), new PlainModel(save("ar_revcfmbill", "{'id':1}")), view, false);
        view.select(1L);
        view.select(2L);
        ViewverHelper.itemClick(new ItemClickEvent("viewver", ""), null, view, true);
        ViewverHelper.itemClick(new ItemClickEvent("viewvr_oriwf", ""), null, view, true);
        ViewverHelper.itemClick(new ItemClickEvent("viewvr_saloutwf", ""), null, view, true);
        ListShowParameter first = (ListShowParameter) view.getShownForms().get(0);
        ListShowParameter second = (ListShowParameter) view.getShownForms().get(1);
        assertEquals("ar_verifyrecord (id in [51]) {billId=1, entity=ar_finarbill}",
                first.getBillFormId() + " " + first.getListFilterParameter().getFilter() + " " + first.getCustomParams());
        assertEquals("ar_originalwfrecord (id in [61, 62])", second.getBillFormId() + " " + second.getListFilterParameter().getFilter());
        assertEquals(List.of("请选择单条数据联查。", "暂无核销记录。"), view.getMessages());
    }
}
