// Part of the stand-in for the Firebase Realtime Database (firebase-database): converts Java values to
// tree nodes and back, by Firebase's rules (CustomClassMapper): a class maps to its properties, named by
// its public getters (getP1a and isP1a -> "p1a"; the leading capitals are lower-cased: getCM -> "cm") and
// public fields; reading fills them through setters or fields of those names and needs a no-argument
// constructor; @PropertyName on a getter/setter names its key instead. Numbers are stored as Long (whole) or Double; a List is stored as an object keyed 0, 1, ...
package com.google.firebase.database;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

final class ValueConverter {
    private static final Map<Class<?>, Bean> BEANS = new ConcurrentHashMap<>();

    private ValueConverter() {
    }

    // ---- Java value -> node ----

    static Object toNode(Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof String || value instanceof Boolean || value instanceof Long) {
            return value;
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        } else if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            if (d == Math.rint(d) && Math.abs(d) < 9.0E15 && !(d == 0 && 1 / d < 0)) {
                return (long) d;
            }
            return d;
        } else if (value instanceof Number) {
            // The library's mapper rejects other Number types such as BigDecimal with a
            // DatabaseException, while this stub stores them as a double.
            return toNode(((Number) value).doubleValue());
        } else if (value instanceof Character) {
            return value.toString();
        } else if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        } else if (value instanceof Map) {
            TreeMap<String, Object> map = new TreeMap<>(Repo.KEY_ORDER);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!(entry.getKey() instanceof String)) {
                    throw new DatabaseException("Maps with non-string keys are not supported");
                }
                Object child = toNode(entry.getValue());
                if (child != null) {
                    map.put((String) entry.getKey(), child);
                }
            }
            return map.isEmpty() ? null : map;
        } else if (value instanceof Iterable) {
            Map<String, Object> map = new HashMap<>();
            int index = 0;
            for (Object item : (Iterable<?>) value) {
                map.put(String.valueOf(index++), item);
            }
            return toNode(map);
        } else if (value.getClass().isArray()) {
            throw new DatabaseException("Serializing Arrays is not supported, please use Lists instead");
        } else if (value instanceof MutableData || value instanceof DataSnapshot) {
            throw new DatabaseException("Can't serialize " + value.getClass().getSimpleName());
        }
        Bean bean = bean(value.getClass());
        Map<String, Object> properties = new HashMap<>();
        for (String property : bean.properties.values()) {
            try {
                Method getter = bean.getters.get(property);
                properties.put(property, getter != null ? getter.invoke(value) : bean.fields.get(property).get(value));
            } catch (Exception e) {
                throw new DatabaseException("Failed to read property " + property + " of " + value.getClass().getName(), e);
            }
        }
        return toNode(properties);
    }

    // ---- node -> plain Java value (Map / List / Long / Double / String / Boolean) ----

    static Object toPlain(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<?, ?> map = (Map<?, ?>) node;
        int maxIndex = -1;
        boolean allIndices = true;
        for (Object key : map.keySet()) {
            Integer index = Repo.intKey((String) key);
            if (index == null || index < 0) {
                allIndices = false;
                break;
            }
            maxIndex = Math.max(maxIndex, index);
        }
        if (allIndices && maxIndex < 2 * map.size()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i <= maxIndex; i++) {
                list.add(toPlain(map.get(String.valueOf(i))));
            }
            return list;
        }
        Map<String, Object> result = map instanceof LinkedHashMap ? new LinkedHashMap<String, Object>() : new HashMap<String, Object>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            result.put((String) entry.getKey(), toPlain(entry.getValue()));
        }
        return result;
    }

    // ---- plain value -> class ----

    @SuppressWarnings("unchecked")
    static <T> T convert(Object plain, Class<T> type) {
        return (T) convert(plain, (Type) type);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object convert(Object plain, Type type) {
        if (plain == null) {
            return null;
        }
        if (type instanceof ParameterizedType) {
            ParameterizedType parameterized = (ParameterizedType) type;
            Class<?> raw = (Class<?>) parameterized.getRawType();
            // The library rejects Map types whose key type isn't String, but this stub ignores the
            // key type argument.
            if (Map.class.isAssignableFrom(raw)) {
                Map<String, Object> result = new HashMap<>();
                Map<String, Object> values = expect(plain, Map.class);
                for (Map.Entry<String, Object> entry : values.entrySet()) {
                    result.put(entry.getKey(), convert(entry.getValue(), parameterized.getActualTypeArguments()[1]));
                }
                return result;
            } else if (List.class.isAssignableFrom(raw)) {
                List<Object> result = new ArrayList<>();
                List<Object> items = expect(plain, List.class);
                for (Object item : items) {
                    result.add(convert(item, parameterized.getActualTypeArguments()[0]));
                }
                return result;
            }
            return convert(plain, raw);
        }
        if (!(type instanceof Class)) {
            return plain;
        }
        Class<?> cls = (Class<?>) type;
        if (cls == Object.class) {
            return plain;
        } else if (cls == String.class) {
            return expect(plain, String.class);
        } else if (cls == Boolean.class || cls == boolean.class) {
            return expect(plain, Boolean.class);
        } else if (cls == Long.class || cls == long.class) {
            // For a double beyond the long range the library throws, while longValue here clamps
            // it to Long.MIN_VALUE or Long.MAX_VALUE.
            return expect(plain, Number.class).longValue();
        } else if (cls == Integer.class || cls == int.class) {
            Number number = expect(plain, Number.class);
            if (number.doubleValue() < Integer.MIN_VALUE || number.doubleValue() > Integer.MAX_VALUE) {
                throw new DatabaseException("Numeric value out of 32-bit integer range: " + number);
            }
            return number.intValue();
        } else if (cls == Double.class || cls == double.class) {
            return expect(plain, Number.class).doubleValue();
        } else if (cls == Float.class || cls == float.class) {
            return expect(plain, Number.class).floatValue();
        } else if (cls.isEnum()) {
            // An unknown constant name throws IllegalArgumentException here, where the library
            // throws DatabaseException.
            return Enum.valueOf((Class<Enum>) cls, expect(plain, String.class));
        } else if (Map.class.isAssignableFrom(cls)) {
            return expect(plain, Map.class);
        } else if (List.class.isAssignableFrom(cls)) {
            return expect(plain, List.class);
        } else if (cls.isArray()) {
            throw new DatabaseException("Converting to Arrays is not supported, please use Lists instead");
        }
        Map<String, Object> values = expect(plain, Map.class);
        Bean bean = bean(cls);
        if (bean.constructor == null) {
            throw new DatabaseException("Class " + cls.getName() + " does not define a no-argument constructor.");
        }
        try {
            Object instance = bean.constructor.newInstance();
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                Method setter = bean.setters.get(entry.getKey());
                Field field = bean.fields.get(entry.getKey());
                if (setter != null) {
                    setter.invoke(instance, convert(entry.getValue(), setter.getGenericParameterTypes()[0]));
                } else if (field != null) {
                    field.set(instance, convert(entry.getValue(), field.getGenericType()));
                } else {
                    // The library skips this warning under @IgnoreExtraProperties and throws under
                    // @ThrowOnExtraProperties; this stub ignores both annotations and always just
                    // logs.
                    Log.w("Firebase", "No setter/field for " + entry.getKey() + " found on class " + cls.getName());
                }
            }
            return instance;
        } catch (DatabaseException e) {
            throw e;
        } catch (Exception e) {
            throw new DatabaseException("Could not deserialize object of class " + cls.getName(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T expect(Object plain, Class<T> type) {
        if (!type.isInstance(plain)) {
            throw new DatabaseException("Failed to convert value of type " + plain.getClass().getName()
                    + " to " + type.getSimpleName());
        }
        return (T) plain;
    }

    // ---- class properties ----

    private static final class Bean {
        Constructor<?> constructor;
        /** lower-cased name -> property name */
        final Map<String, String> properties = new LinkedHashMap<>();
        final Map<String, Method> getters = new HashMap<>();
        final Map<String, Method> setters = new HashMap<>();
        final Map<String, Field> fields = new HashMap<>();
    }

    private static Bean bean(Class<?> cls) {
        Bean bean = BEANS.get(cls);
        if (bean != null) {
            return bean;
        }
        bean = new Bean();
        try {
            bean.constructor = cls.getDeclaredConstructor();
            bean.constructor.setAccessible(true);
        } catch (NoSuchMethodException e) {
            bean.constructor = null;
        }
        for (Method method : cls.getMethods()) {
            String name = method.getName();
            // Getters marked @Exclude are still mapped here, unlike the library, which skips them.
            if ((name.startsWith("get") || name.startsWith("is")) && method.getDeclaringClass() != Object.class
                    && !Modifier.isStatic(method.getModifiers()) && method.getReturnType() != Void.TYPE
                    && method.getParameterTypes().length == 0 && !method.isBridge()) {
                String property = method.isAnnotationPresent(PropertyName.class)
                        ? method.getAnnotation(PropertyName.class).value() : propertyName(name);
                // The library throws on two getters whose names match ignoring case, while this
                // stub keeps the last one found.
                bean.properties.put(property.toLowerCase(Locale.US), property);
                method.setAccessible(true);
                bean.getters.put(property, method);
            }
        }
        for (Field field : cls.getFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())) {
                bean.properties.put(field.getName().toLowerCase(Locale.US), field.getName());
            }
        }
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().startsWith("set") && !Modifier.isStatic(method.getModifiers())
                        && method.getReturnType() == Void.TYPE && method.getParameterTypes().length == 1
                        && !method.isBridge()) {
                    String property = method.isAnnotationPresent(PropertyName.class)
                            ? method.getAnnotation(PropertyName.class).value() : propertyName(method.getName());
                    if (property.equals(bean.properties.get(property.toLowerCase(Locale.US)))
                            && !bean.setters.containsKey(property)) {
                        method.setAccessible(true);
                        bean.setters.put(property, method);
                    }
                }
            }
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())
                        && bean.properties.containsKey(field.getName().toLowerCase(Locale.US))
                        && !bean.fields.containsKey(field.getName())) {
                    field.setAccessible(true);
                    bean.fields.put(field.getName(), field);
                }
            }
        }
        BEANS.put(cls, bean);
        return bean;
    }

    /** Firebase's rule: drop get/set/is, then lower-case the leading capitals (getP1a -> p1a, getCM -> cm). */
    static String propertyName(String methodName) {
        String rest = methodName.substring(methodName.startsWith("is") ? 2 : 3);
        char[] chars = rest.toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) {
            chars[i] = Character.toLowerCase(chars[i]);
        }
        return new String(chars);
    }
}
