/* Replacement for the shared AR/AP module's open push service: pushes source bills or entries to
 * target bills and gives the saved target ids. */
package kd.fi.arapcommon.api.push;

import java.util.List;

import kd.fi.arapcommon.api.param.AssignBillPushParam;

public interface IPushService {
    List<Object> assignBillPush(String sourEntity, List<AssignBillPushParam> paramList);

    List<Object> assignBillEntryPush(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList);
}
