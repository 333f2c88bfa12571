package kd.fi.ar.mservice.appstart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static kd.fi.ar.Fixtures.save;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.List;

import org.junit.Test;

import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.fi.arapcommon.api.param.AssignSettleParam;
import kd.fi.arapcommon.api.param.SettleDetailParam;
import kd.fi.arapcommon.enums.SettleDetailTypeEnum;
import kd.sdk.fi.ar.ArInitializer;

public class ArAppStarterTest {

    @Test
    public void bootBindsEverySdkHook() throws Exception {
        assertTrue(Host.boot().contains(ArAppStarter.class.getName()));
        int bound = 0;
        for (Field field : ArInitializer.class.getFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                assertTrue(field.getName(), field.get(null) != null);
                bound++;
            }
        }
        assertEquals(18, bound);
        // the assigned self-settle hook settles the amounts named: 30 of A against B's -30
        Store.reset();
        save("ar_finarbill", "{id:1,billno:'A',entry:[{id:11,e_unsettleamt:100,e_unlockamt:100}]}");
        save("ar_finarbill", "{id:2,billno:'B',entry:[{id:21,e_unsettleamt:-30,e_unlockamt:-30}]}");
        AssignSettleParam param = new AssignSettleParam(1L, "manual");
        param.setSettleDetailType(SettleDetailTypeEnum.BYHEAD.getValue());
        param.setMainDetails(List.of(new SettleDetailParam(1, 0, new BigDecimal(30))));
        param.setAsstDetails(List.of(new SettleDetailParam(2, 0, new BigDecimal(-30))));
        ArInitializer.arSelfAssignSettle.accept(param);
        assertEquals(70, Store.get("ar_finarbill", 1L).getDynamicObjectCollection("entry").get(0).getInt("e_unsettleamt"));
        assertEquals(0, Store.get("ar_finarbill", 2L).getDynamicObjectCollection("entry").get(0).getInt("e_unsettleamt"));
    }
}
