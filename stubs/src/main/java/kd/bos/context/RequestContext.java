/* Host stand-in: the context of the current request: user and organization from the host settings
 * (user.id, org.id, login.ip), and a trace id per thread. */
package kd.bos.context;

import kd.bos.host.Settings;

public class RequestContext {
    private static final ThreadLocal<RequestContext> current = ThreadLocal.withInitial(RequestContext::new);
    private final String traceId = java.util.UUID.randomUUID().toString();

    public static RequestContext get() {
        return current.get();
    }

    public long getCurrUserId() {
        return Long.parseLong(Settings.get("user.id"));
    }

    public long getOrgId() {
        return Long.parseLong(Settings.get("org.id"));
    }

    public String getLoginIP() {
        return Settings.get("login.ip");
    }

    public String getTraceId() {
        return traceId;
    }
}
