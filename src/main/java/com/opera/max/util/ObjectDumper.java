/*
 * Builds one-line text dumps of objects through reflection and offers reflective helpers that find
 * and call methods and fields, private ones included. dump walks the fields declared by the
 * object's own class and reads FieldFormat annotations to skip a field or print a byte array as
 * text. It hands arrays, collections, SparseArrays and maps to the append helpers, which print
 * each element with its own toString. invokeMethod relies on findMethod; findField, getMethods and
 * describeMethod stand alone. Each class-hierarchy walk stops before Object, so Object's own
 * members are never found.
 */
package com.opera.max.util;

import android.os.Bundle;
import android.util.SparseArray;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ObjectDumper {

    private static String tag = ObjectDumper.class.getSimpleName();

    public static String dump(Object obj) {
        StringBuilder builder = new StringBuilder(64);
        // getDeclaredFields gives the fields of this class only, static ones included, and none
        // inherited from superclasses.
        Field[] fields = obj.getClass().getDeclaredFields();
        int numberOfFields = fields.length;

        assert numberOfFields != 0;

        // Output shape: an object with int count = 2 and a List names holding "a" and "b" dumps as
        // {count:2 names:[a b]}.
        builder.append("{");
        for (int i = 0; i < numberOfFields; ++i) {
            Field field = fields[i];

            // Any exception while reading or formatting a field is swallowed, and the loop moves
            // on to the next field.
            try {
                // Access is forced so private fields can be read; the earlier flag is put back
                // once the field is printed.
                boolean accessible = field.isAccessible();
                field.setAccessible(true);

                if (!isExcluded(field)) {
                    Object object = field.get(obj);
                    builder.append(field.getName());
                    builder.append(":");

                    // Primitive and enum values print through their toString.
                    if (field.getType().isPrimitive() || field.getType().isEnum()) {
                        builder.append(object);
                    } else if (field.getType() == byte[].class) {
                        if (isByteArrayToString(field))
                            builder.append(new String((byte[])object));
                        else
                            appendArray(builder, object);
                    } else if (field.getType().isArray())
                        appendArray(builder, object);
                    else if (object instanceof Collection)
                        appendCollection(builder, (Collection)object);
                    else if (object instanceof SparseArray)
                        appendSparseArray(builder, (SparseArray)object);
                    else if (object instanceof Map)
                        appendMap(builder, (Map)object);
                    else
                        builder.append(object);

                    if (i != numberOfFields - 1)
                        builder.append(" ");
                }

                field.setAccessible(accessible);
            } catch (Exception e) {
            }
        }

        builder.append("}");

        return builder.toString();
    }

    private static boolean isExcluded(Field field) {
        // Fields without the annotation are never excluded; only Mode.Exclude removes a field.
        return field.isAnnotationPresent(FieldFormat.class)
                ? field.getAnnotation(FieldFormat.class).mode() == FieldFormat.Mode.Exclude
                : false;
    }

    private static boolean isByteArrayToString(Field field) {
        // Only Mode.ByteArrayToString makes a byte array print as text; Default and a missing
        // annotation print it as numbers.
        return field.isAnnotationPresent(FieldFormat.class)
                ? field.getAnnotation(FieldFormat.class).mode() == FieldFormat.Mode.ByteArrayToString
                : false;
    }

    /**
     * Prints elements in iteration order, separated by single spaces; an empty collection gives
     * [].
     */
    private static void appendCollection(StringBuilder builder, Collection array) {
        Iterator iterator = array.iterator();
        builder.append("[");
        while (iterator.hasNext()) {
            builder.append(iterator.next());
            if (iterator.hasNext())
                builder.append(" ");
        }
        builder.append("]");
    }

    private static void appendArray(StringBuilder builder, Object array) {
        assert array.getClass().isArray();
        // java.lang.reflect.Array reads primitive and object arrays alike, boxing each element, so
        // an int[] of 1 and 2 prints as [1 2].
        int length = Array.getLength(array);
        builder.append("[");
        for (int i = 0; i < length; ++i) {
            builder.append(Array.get(array, i));
            if (i != length - 1)
                builder.append(" ");
        }
        builder.append("]");
    }

    private static void appendSparseArray(StringBuilder builder, SparseArray array) {
        int size = array.size();

        builder.append("[");
        // Entries are read by index, which SparseArray keeps in ascending key order: keys 7 and 3
        // print as [<3:a> <7:b>].
        for (int i = 0; i < size; ++i) {
            builder.append("<");
            builder.append(array.keyAt(i));
            builder.append(":");
            builder.append(array.valueAt(i));
            builder.append(">");
            if (i != size - 1)
                builder.append(" ");
        }
        builder.append("]");
    }

    private static void appendMap(StringBuilder builder, Map map) {
        // Entries appear in the map's iteration order, each as <key:value>.
        Iterator iterator = map.entrySet().iterator();
        builder.append("[");
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();
            builder.append("<");
            builder.append(entry.getKey());
            builder.append(":");
            builder.append(entry.getValue());
            builder.append(">");
            if (iterator.hasNext())
                builder.append(" ");
        }
        builder.append("]");
    }

    @SuppressWarnings({
            "unused",
            "unchecked"
    })
    private static void appendBundle(StringBuilder builder, Bundle bundle) {
        // The flag puts a space before every key except the first, giving Bundle:[a:1 b:x].
        boolean first = true;
        Iterator<String> iterator = bundle.keySet().iterator();
        builder.append("Bundle:[");
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object value = bundle.get(key);

            if (first)
                first = false;
            else
                builder.append(" ");

            builder.append(key).append(":").append(value);
        }
        builder.append("]");
    }

    @SuppressWarnings("unused")
    public static String dumpBundle(Bundle bundle) {
        StringBuilder sb = new StringBuilder();
        appendBundle(sb, bundle);
        return sb.toString();
    }

    public static Object invokeMethod(Object target, String methodName, Class[] parameterTypes,
            Object... args) {
        Object returnValue = null;

        if (target != null) {
            // Without explicit types, each type is inferred from the argument's runtime class, and
            // a null argument leaves a null type. Only methods declared with exactly those classes
            // match, so a method taking int needs explicit types: an Integer argument yields
            // Integer.class.
            if (parameterTypes == null) {
                if (args != null) {
                    parameterTypes = new Class[args.length];

                    for (int i = 0; i < args.length; ++i)
                        parameterTypes[i] = (args[i] == null ? null : args[i].getClass());
                } else {
                    parameterTypes = null;
                }
            }

            Method m = findMethod(target, methodName, parameterTypes);
            if (m != null) {
                m.setAccessible(true); // make sure it is accessible

                // With assertions disabled, failures during the call, including exceptions thrown
                // by the invoked method, are swallowed and null is returned; only a
                // ClassCastException is rethrown.
                try {
                    // A Class target means a static method, so invoke gets a null receiver.
                    if (target instanceof Class) {
                        returnValue = m.invoke(null, args);
                    } else {
                        returnValue = m.invoke(target, args);
                    }
                } catch (IllegalAccessException e) {
                    assert false; // This should never happen
                } catch (IllegalArgumentException e) {
                    assert false; // This should never happen
                } catch (InvocationTargetException e) {
                    assert false; // This should never happen
                } catch (ExceptionInInitializerError e) {
                    assert false; // This should never happen
                } catch (ClassCastException e) {
                    assert false; // This should never happen
                    throw e;
                }
            } else {
                assert false; // This should never happen
            }
        }

        // Null when the target is null, when no method is found, when the method returns void or
        // when the call failed.
        return returnValue;
    }

    private static Method findMethod(Object target, String methodName, Class[] parameterTypes) {
        Method method = null;
        Class clazz;

        // A Class target searches that class itself rather than java.lang.Class.
        if (target instanceof Class) {
            clazz = (Class)target;
        } else {
            clazz = target.getClass();
        }

        // Returns the first match by name and exact parameter types going up the superclass chain,
        // so a subclass declaration hides one in a superclass; null when nothing below Object
        // matches.
        while (clazz != Object.class) {
            try {
                method = clazz.getDeclaredMethod(methodName, parameterTypes);
                break;
            } catch (NoSuchMethodException e) {
                clazz = clazz.getSuperclass();
            } catch (SecurityException e) {
                clazz = clazz.getSuperclass();
            }
        }

        assert method != null;

        return method;
    }

    public static Field findField(Class clazz, String name, boolean searchInSuper) {
        Field field = null;
        try {
            while (clazz != Object.class) {
                try {
                    field = clazz.getDeclaredField(name);
                    break;
                } catch (NoSuchFieldException e) {
                    // Without searchInSuper the first miss leaves the loop through the outer
                    // catch, so only clazz itself is checked and null comes back on a miss.
                    if (!searchInSuper)
                        throw e;
                    clazz = clazz.getSuperclass();
                }
            }
        } catch (NoSuchFieldException e) {
        }

        return field;
    }

    public static Field findField(Class clazz, String name) {
        return findField(clazz, name, true);
    }

    public static Class getClassOf(Object object) {
        // Lets callers pass either an instance or a Class and get the class to inspect.
        if (object instanceof Class)
            return (Class)object;
        else
            return object.getClass();
    }

    public interface MethodFilter {
        boolean accept(Method method);
    }

    public static List getMethods(Object object, MethodFilter filter, boolean searchInSuper) {
        // Returns a raw List of Method objects; a null filter accepts every method.
        List result = new ArrayList();
        Class clazz = getClassOf(object);

        while (clazz != Object.class) {
            Method methods[] = clazz.getDeclaredMethods();
            for (int i = 0; i < methods.length; i++) {
                Method method = methods[i];
                if (filter == null || filter.accept(method))
                    result.add(method);
            }

            // With searchInSuper false only the first class is scanned. Otherwise each superclass
            // below Object follows in turn, so subclass methods come first.
            if (!searchInSuper)
                break;

            clazz = clazz.getSuperclass();
        }

        return result;
    }

    /**
     * Formats the return type, the name and the parameter types by simple name, comma-separated
     * without spaces: void put(String key, int value) gives void put(String,int).
     */
    public static String describeMethod(Method method) {
        StringBuilder sb = new StringBuilder();
        sb.append(method.getReturnType().getSimpleName());
        sb.append(" ");
        sb.append(method.getName());
        sb.append("(");
        Class[] argumentTypes = method.getParameterTypes();
        int numberOfArguments = argumentTypes.length;
        for (int i = 0; i < numberOfArguments; ++i) {
            sb.append(argumentTypes[i].getSimpleName());
            if (i != numberOfArguments - 1)
                sb.append(",");
        }

        sb.append(")");

        return sb.toString();
    }
}
