/* Host stand-in: calls a micro-service of an app by name. For app "ar" the service comes from the
 * module's ServiceFactory; other apps' services are the stand-ins listed in the resource
 * dispatch.properties ("app.service=class"). The method is found by name and argument count;
 * arguments of another type are carried over by their JSON form. */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Properties;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.TypesContainer;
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
        Method found = null;
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length && (found == null || accepts(m, args))) {
                found = m;
            }
        }
        if (found == null) {
            throw new IllegalArgumentException("no method " + name + " with " + args.length + " arguments in " + target.getClass().getName());
        }
        // a service call crosses a process boundary in the platform: arguments of another type are
        // carried over by their JSON form
        Object[] values = args.clone();
        Type[] types = found.getGenericParameterTypes();
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null && !box(found.getParameterTypes()[i]).isInstance(values[i])) {
                values[i] = JSON.parseObject(JSON.toJSONString(values[i]), types[i]);
            }
        }
        try {
            return found.invoke(target, values);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean accepts(Method m, Object[] args) {
        Class<?>[] types = m.getParameterTypes();
        for (int i = 0; i < args.length; i++) {
            if (args[i] != null && !box(types[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == int.class) {
            return Integer.class;
        }
        if (type == long.class) {
            return Long.class;
        }
        if (type == boolean.class) {
            return Boolean.class;
        }
        return type == double.class ? Double.class : Object.class;
    }
}
