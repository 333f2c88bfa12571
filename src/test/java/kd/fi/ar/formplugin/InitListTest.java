/*
 * Drives the InitList plugin on an ar_init list view: ending initialisation, reversing it, opening
 * policy settings and opening reconciliation. Before each test, two init rows are seeded. Row 1 is
 * finished and row 2 is not, each for its own org (10 and 20) with policy 71 and 72, and each has
 * a permission grant for user 1001. click builds a fresh view for every action, so selections,
 * messages and shown forms never carry over between clicks.
 */
package kd.fi.ar.formplugin;

import static kd.fi.ar.Fixtures.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Store;
import kd.bos.mvc.list.ListView;

public class InitListTest {

    /**
     * Creates a view, attaches the plugin, selects the given primary keys and clicks the key; the
     * returned view holds the messages, shown forms and operations the click produced.
     */
    static ListView click(String key, long... selected) {
        ListView view = new ListView("ar_init");
        view.addPlugin(new InitList());
        for (long pk : selected) {
            view.select(pk);
        }
        view.click(key);
        return view;
    }

    @Before
    public void inits() {
        Store.reset();
        for (int i = 1; i <= 2; i++) {
            // String concatenation gives policy ids 71 and 72 and org ids 10 and 20; isfinishinit
            // is true only for i == 1.
            save("ar_init", "{'id':" + i + ",'policyid':7" + i + ",'isfinishinit':" + (i == 1) + ",'org':{'id':" + i + "0,'name':'O" + i + "'}}");
            // Grants user 1001 the permission item as it stands on each org, so both rows pass the
            // plugin's permission lookup.
            save("permgrant", "{'user':1001,'dimtype':'DIM_ORG','dim':" + i + "0,'app':'ar','entity':'ar_init','permitem':'4730fc9f000005ae'}");
        }
    }

    @Test
    public void finishSetsTheFlagAndAsksFirstWhenDataIsLarge() {
        // With no row selected, the click only asks the user to choose data.
        assertEquals("[请选择要执行的数据。]", click("bar_closeinit").getMessages().toString());
        // Ending row 2 succeeds and the stored row now has its flag set.
        assertEquals("[结束初始化成功。] true", click("bar_closeinit", 2).getMessages() + " " + Store.get("ar_init", 2L).get("isfinishinit"));
        // A period-opening receivable in org 10 gives row 1 one bill to count.
        save("ar_finarbill", "{'org':{'id':10},'isperiod':true}");
        // A limit of 0 makes one bill count as large volume, so the plugin asks before acting; the
        // property is cleared straight after the click so later tests see the default.
        System.setProperty("init.volume.limit", "0");
        ListView view = click("bar_closeinit", 1);
        System.clearProperty("init.volume.limit");
        // Answering Yes yields a message that lists the counts (1 financial receivable, 0
        // estimated, 0 opening advance receipts) and opens the initinitialize form with the submit
        // operation.
        view.answer(MessageBoxResult.Yes);
        assertTrue(view.getMessages().get(0).endsWith("财务应收单数量：1暂估应收单数量：0期初预收单数量：0"));
        FormShowParameter form = view.getShownForms().get(0);
        assertEquals("initinitialize {operateKey=submit, message=结束初始化成功。}", form.getFormId() + " " + form.getCustomParams());
    }

    @Test
    public void reverseClearsTheFlagUnlessBadDebtWasAccrued() {
        // A non-opening bad-debt accrual with status '1' in org 20 (named O2) blocks reversal for
        // that org.
        save("ar_baddebtaccrue", "{'org':{'id':20,'name':'O2'},'accrualstatus':'1','isperiod':false}");
        // The refusal names the org and asks for the accrual to be reversed first.
        assertEquals("[反初始化失败，O2组织已计提非期初坏账，请先反计提。]", click("bar_anticlose", 2).getMessages().toString());
        // Org 10 has no such accrual, so the plugin warns that opening bad-debt provision bills
        // will be deleted; Yes runs anticloseinit and clears the stored flag.
        ListView view = click("bar_anticlose", 1);
        view.answer(MessageBoxResult.Yes);
        assertTrue(view.getMessages().get(0).endsWith("反结束初始化会自动删除期初坏账准备单，是否继续？"));
        assertEquals("反结束初始化成功。 [anticloseinit] false", view.getMessages().get(1) + " " + view.getOperations() + " "
                + Store.get("ar_init", 1L).get("isfinishinit"));
    }

    @Test
    public void policyOpensForUnfinishedOrg() {
        // Row 1 is already finished, so its policy cannot be set again.
        assertEquals("[该组织已结束初始化，不能重新设置。]", click("btn_policy", 1).getMessages().toString());
        // Row 2 opens its policy 72 in edit mode, and closing that form triggers a refresh of the
        // list.
        ListView view = click("btn_policy", 2);
        FormShowParameter form = view.getShownForms().get(0);
        view.close(form);
        assertEquals("ar_policysetting EDIT {policyPk=72} [refresh]", form.getFormId() + " " + form.getStatus() + " "
                + form.getCustomParams() + " " + view.getOperations());
        // Marks org 10 as an accounting org before the next click.
        save("bos_org", "{'id':10,'fisaccounting':true}");
        view = new ListView("ar_init");
        view.addPlugin(new InitList());
        // With no row selected but main orgs 10 and 20 chosen, the policy form opens in add-new
        // mode.
        view.getSelectedMainOrgIds().addAll(List.of(10L, 20L));
        view.click("btn_policy");
        assertEquals("ar_policysetting ADDNEW", view.getShownForms().get(0).getFormId() + " " + view.getShownForms().get(0).getStatus());
    }

    @Test
    public void reconciliationOfOneRow() {
        // Two selected rows are refused; reconciliation needs exactly one.
        assertEquals("[请选择单条数据执行操作。]", click("bar_reconciliation", 1, 2).getMessages().toString());
        // The form receives the init id and its org id, 2 and 20.
        FormShowParameter form = click("bar_reconciliation", 2).getShownForms().get(0);
        assertEquals("ar_initreconciliation {initId=2, org=20}", form.getFormId() + " " + form.getCustomParams());
    }
}
