/*
 * Self-settles AR finance bills through ArSelfSettleService; the parent uses this entity on both
 * sides, with positive rows as main and negative rows as assistant.
 */
package kd.fi.ar.mservice.api.settle;

import kd.fi.ar.mservice.ArSelfSettleService;
import kd.fi.arapcommon.service.AbstractSettleTemplate;

/**
 * @Description 应收自身结算接口实现：AR finance bills settled against themselves.
 */
public class ArSelfSettleServiceImpl extends AbstractSelfSettleServiceImpl {

    @Override
    protected String getMainEntity() {
        return "ar_finarbill";
    }

    @Override
    protected AbstractSettleTemplate getService() {
        return new ArSelfSettleService();
    }
}
