/* Replacement for the shared AR/AP module's APIHelper: runs one invoice-cloud action and gives its
 * JSON reply as a map (null when there is no reply). */
package kd.fi.arapcommon.business.piaozone.kingdee;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.business.piaozone.kingdee.action.AbstractAction;

public class APIHelper {
    private static final Log logger = LogFactory.getLog(APIHelper.class);

    public static Map<String, Object> invokeAction(AbstractAction action) {
        logger.info("invoice cloud action: " + action.desc());
        String reply = action.execute();
        return reply == null || reply.isBlank() ? null : JSON.parseObject(reply);
    }
}
