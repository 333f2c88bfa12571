/* Host stand-in: how the platform hands arguments to a method it calls by name (a micro-service
 * through DispatchServiceHelper, a public method or an SDK hook from the runner). Each argument, as
 * JSON gives it or as a Java value, is converted to the parameter's generic type; among the overloads
 * with that parameter count the first whose arguments all convert is called. A number becomes a
 * Long, Integer or BigDecimal (an integer a Long where the type says only Object); a string a String,
 * a date (yyyy-MM-dd[ HH:mm:ss]) or a number; an array a List, Set, Collection or array, each element
 * converted; an object with "_entity" a DynamicObject (the stored one when its id is stored, else a
 * new one as Json.toObject builds it); {"_load": e, "ids": [...]} the stored objects of e (an array,
 * a list or one object); an object with "_class" a bean of that class (fastjson's bean building);
 * any other object a Map (keys and values converted), or a bean of the parameter's class. Other
 * values are handed over as they are where they fit. */
package kd.bos.host;

import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class Args {

    /** The first of the methods or constructors named name (any name when null) with as many parameters as
     * args to whose generic types all args convert; args then hold the converted values. */
    public static <T extends Executable> T find(T[] executables, String name, Object[] args) {
        for (T executable : executables) {
            if ((name == null || executable.getName().equals(name)) && executable.getParameterCount() == args.length) {
                try {
                    Object[] values = convert(executable.getGenericParameterTypes(), args);
                    System.arraycopy(values, 0, args, 0, args.length);
                    return executable;
                } catch (RuntimeException e) {
                    // an argument does not fit: the next overload
                }
            }
        }
        throw new IllegalArgumentException("no " + name + " with " + args.length + " arguments that fit");
    }

    /** Calls the method on the target (or the constructor); a thrown exception is handed on as it is. */
    public static Object invoke(Executable executable, Object target, Object[] args) {
        try {
            return executable instanceof Method ? ((Method) executable).invoke(target, args)
                    : ((Constructor<?>) executable).newInstance(args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Object[] convert(Type[] types, Object[] args) {
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = to(args[i], types[i]);
        }
        return values;
    }

    /** The value converted to the type; IllegalArgumentException when it does not convert. */
    public static Object to(Object value, Type type) {
        Class<?> raw = raw(type);
        Class<?> boxed = MethodType.methodType(raw).wrap().returnType();
        if (value instanceof Map) {
            return object((Map<?, ?>) value, type, raw);
        }
        if (value instanceof Object[] && raw != Object.class) {
            value = Arrays.asList((Object[]) value);
        }
        if (value instanceof Collection && (raw.isArray() || raw.isAssignableFrom(ArrayList.class) || raw.isAssignableFrom(LinkedHashSet.class))) {
            return items((Collection<?>) value, type, raw);
        }
        if (value instanceof Number || value instanceof String) {
            if (boxed == Long.class || raw == Object.class && value instanceof Integer) {
                return new BigDecimal(value.toString()).longValueExact();
            }
            if (boxed == Integer.class) {
                return new BigDecimal(value.toString()).intValueExact();
            }
            if (boxed == BigDecimal.class) {
                return new BigDecimal(value.toString());
            }
            if (boxed == Date.class && Json.value(value) instanceof Date) {
                return Json.value(value);
            }
        }
        if (value == null || boxed.isInstance(value)) {
            return value;
        }
        throw new IllegalArgumentException(value.getClass().getName() + " is no " + type.getTypeName());
    }

    @SuppressWarnings("unchecked")
    private static Object object(Map<?, ?> json, Type type, Class<?> raw) {
        if (json.containsKey("_entity") && raw.isAssignableFrom(DynamicObject.class)) {
            String entity = json.get("_entity").toString();
            DynamicObject stored = BusinessDataServiceHelper.loadSingle(json.get("id"), entity);
            return stored != null ? stored : Json.toObject(entity, (Map<String, Object>) json);
        }
        if (json.containsKey("_load")) {
            DynamicObject[] stored = BusinessDataServiceHelper.load(((Collection<?>) json.get("ids")).toArray(),
                    new MainEntityType(json.get("_load").toString()));
            return raw == DynamicObject.class ? stored[0] : to(stored, type);
        }
        if (json.containsKey("_class")) {
            Class<?> bean;
            try {
                bean = Class.forName(json.get("_class").toString());
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
            if (!raw.isAssignableFrom(bean)) {
                throw new IllegalArgumentException(bean.getName() + " is no " + raw.getName());
            }
            JSONObject fields = new JSONObject((Map<String, Object>) json);
            fields.remove("_class");
            return fields.toJavaObject(bean);
        }
        if (raw.isAssignableFrom(LinkedHashMap.class)) {
            Map<Object, Object> map = new LinkedHashMap<>();
            json.forEach((key, value) -> map.put(to(key, arg(type, 0)), to(value, arg(type, 1))));
            return map;
        }
        return raw.isInstance(json) ? json : new JSONObject((Map<String, Object>) json).toJavaObject(raw);
    }

    private static Object items(Collection<?> values, Type type, Class<?> raw) {
        if (raw.isArray()) {
            Type item = type instanceof GenericArrayType ? ((GenericArrayType) type).getGenericComponentType() : raw.getComponentType();
            Object array = Array.newInstance(raw.getComponentType(), values.size());
            int i = 0;
            for (Object value : values) {
                Array.set(array, i++, to(value, item));
            }
            return array;
        }
        Collection<Object> items = raw.isAssignableFrom(LinkedHashSet.class) && (values instanceof Set || !raw.isAssignableFrom(ArrayList.class))
                ? new LinkedHashSet<>() : new ArrayList<>();
        for (Object value : values) {
            items.add(to(value, arg(type, 0)));
        }
        return items;
    }

    private static Type arg(Type type, int i) {
        return type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[i] : Object.class;
    }

    private static Class<?> raw(Type type) {
        if (type instanceof ParameterizedType) {
            return raw(((ParameterizedType) type).getRawType());
        }
        if (type instanceof GenericArrayType) {
            return Array.newInstance(raw(((GenericArrayType) type).getGenericComponentType()), 0).getClass();
        }
        if (type instanceof WildcardType) {
            return raw(((WildcardType) type).getUpperBounds()[0]);
        }
        if (type instanceof TypeVariable) {
            return raw(((TypeVariable<?>) type).getBounds()[0]);
        }
        return (Class<?>) type;
    }
}
