/* Host stand-in: a bill web-API plug-in. The host hands it the request's parameter map; unless it
 * serves the map itself, the map goes to its ApiPostMapping method, each ApiParam bound to the
 * map's value of that name (see kd.bos.host.WebApi). */
package kd.bos.bill;

import java.util.Map;

import kd.bos.host.WebApi;

public interface IBillWebApiPlugin {

    default Object doCustomService(Map<String, Object> params) {
        return WebApi.call(this, params);
    }
}
