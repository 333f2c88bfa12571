/* Host stand-in: the open API. post(path, body) finds the ApiPostMapping method of that path among
 * the ApiControllers that the module lists in its resource apicontrollers.list (one class name a
 * line), and calls it on a new controller; call(controller, params) calls a given controller's
 * (first) ApiPostMapping method. Each parameter is bound to the body's value named by its ApiParam,
 * converted to the parameter's type as JSON; a required one that is missing fails the call. */
package kd.bos.host;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.TypesContainer;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;

public class WebApi {

    public static Object post(String path, Map<String, Object> body) {
        for (String className : Host.lines("apicontrollers.list")) {
            Object controller = TypesContainer.createInstance(className);
            Method method = mapped(controller, path);
            if (method != null) {
                return invoke(controller, method, body);
            }
        }
        throw new IllegalArgumentException("no open API at " + path);
    }

    public static Object call(Object controller, Map<String, Object> params) {
        Method method = mapped(controller, null);
        if (method == null) {
            throw new IllegalArgumentException(controller.getClass().getName() + " serves no open API");
        }
        return invoke(controller, method, params);
    }

    private static Method mapped(Object controller, String path) {
        for (Method method : controller.getClass().getMethods()) {
            ApiPostMapping mapping = method.getAnnotation(ApiPostMapping.class);
            if (mapping != null && (path == null || path.equals(mapping.value()))) {
                return method;
            }
        }
        return null;
    }

    private static Object invoke(Object controller, Method method, Map<String, Object> body) {
        Parameter[] parameters = method.getParameters();
        Object[] args = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            ApiParam param = parameters[i].getAnnotation(ApiParam.class);
            Object value = body.get(param.value());
            if (value == null && param.required()) {
                throw new IllegalArgumentException("missing parameter " + param.value());
            }
            args[i] = value == null ? null : JSON.parseObject(JSON.toJSONString(value), parameters[i].getParameterizedType());
        }
        try {
            return method.invoke(controller, args);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
