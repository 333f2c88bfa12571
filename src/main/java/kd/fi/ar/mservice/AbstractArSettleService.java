package kd.fi.ar.mservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.helper.FinArBillHandleHelper;
import kd.fi.arapcommon.vo.BillSettleVO;

/**
 * Settlement with AR finance bills as the main side: their detail rows, or their plan rows when the
 * scheme settles by plan, are settled and written back. The subclass names the assistant side.
 */
public abstract class AbstractArSettleService extends AbstractSettleTemplate {

    @Override
    protected List<BillSettleVO> getMainListVO(DynamicObject[] mains) {
        return FinArBillHandleHelper.getMainListVO(mains, scheme);
    }
}
