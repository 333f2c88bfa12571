package kd.fi.ar.mservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.helper.RecBillHandlerHelper;
import kd.fi.arapcommon.vo.BillSettleVO;

/**
 * Settlement with receipt bills or advance-receipt bills as the main side. Receipt rows are the same
 * on either side, so the main rows are built as the assistant ones are. The subclass names the
 * assistant side.
 */
public abstract class AbstractRecSettleService extends AbstractSettleTemplate {

    @Override
    protected List<BillSettleVO> getMainListVO(DynamicObject[] mains) {
        return RecBillHandlerHelper.getAsstListVO(mains);
    }
}
