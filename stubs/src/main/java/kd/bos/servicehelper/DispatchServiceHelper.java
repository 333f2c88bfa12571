/* Host stand-in: calls a micro-service of an app by name. For app "ar" the service comes from the
 * module's ServiceFactory; other apps' services are the stand-ins listed in the resource
 * dispatch.properties ("app.service=class"). The method is found by name and argument count, and
 * the arguments converted to its parameter types, by kd.bos.host.Args. */
package kd.bos.servicehelper;

import java.util.Properties;

import kd.bos.dataentity.TypesContainer;
import kd.bos.host.Args;
import kd.bos.host.Host;
import kd.fi.ar.servicehelper.ServiceFactory;

public class DispatchServiceHelper {
    private static Properties stands;

    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        Object target = "ar".equals(app) ? ServiceFactory.getService(service) : createStandIn(app, service);
        return invoke(target, method, args == null ? new Object[0] : args);
    }

    private static synchronized Object createStandIn(String app, String service) {
        if (stands == null) {
            stands = new Properties();
            Host.properties("dispatch.properties").forEach(stands::putAll);
        }
        String className = stands.getProperty(app + "." + service);
        if (className == null) {
            throw new IllegalArgumentException("no service " + service + " in app " + app);
        }
        return TypesContainer.createInstance(className);
    }

    private static Object invoke(Object target, String name, Object[] args) {
        // a service call crosses a process boundary in the platform: the arguments are converted to
        // the parameter types as the host converts JSON arguments
        Object[] values = args.clone();
        return Args.invoke(Args.find(target.getClass().getMethods(), name, values), target, values);
    }
}
