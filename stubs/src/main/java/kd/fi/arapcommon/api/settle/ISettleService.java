/* Replacement for the shared AR/AP module's open settle service. */
package kd.fi.arapcommon.api.settle;

import kd.fi.arapcommon.api.param.BaseSettleParam;

public interface ISettleService {
    void settle(BaseSettleParam param);
}
