/* Replacement for the shared AR/AP module's BeanFactory: one instance per class, made with its
 * no-argument constructor when it is first asked for. */
package kd.fi.arapcommon.dev;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.TypesContainer;

public class BeanFactory {
    private static final Map<Class<?>, Object> beans = new ConcurrentHashMap<>();

    public static <T> T getBean(Class<T> type) {
        return type.cast(beans.computeIfAbsent(type, t -> TypesContainer.createInstance(t.getName())));
    }
}
