/*
 * Looks up a method by name and parameter types on a class and stores the resulting Method in a
 * field of a target object. The field is chosen by a numeric id from AnnotatedFieldCache's index
 * for that target.
 */
package com.opera.max.core.dualsim;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import android.util.SparseArray;

public class FieldMethodInjector {
    private final Class clazz;
    private final Object target;
    private final int fieldId;
    private final String methodName;
    private final Class[] paramTypes;

    public FieldMethodInjector(final Object target, final Class clazz, final int fieldId, final String methodName,
            final Class[] paramTypes) {

        this.target = target;
        this.clazz = clazz;
        this.fieldId = fieldId;
        this.methodName = methodName;
        this.paramTypes = paramTypes;
    }

    public boolean inject() {
        SparseArray<Field> fieldIndex = AnnotatedFieldCache.getFieldIndex(target);
        Field field = fieldIndex.get(fieldId);
        // An unknown field id throws, whereas a missing or unsettable method only returns false.
        if (field == null) {
            throw new DualSimException("No such field for injection, fieldId= " + fieldId + " methodName="
                    + methodName);
        }
        boolean access = field.isAccessible();
        field.setAccessible(true);
        try {
            // getDeclaredMethod finds only methods declared on clazz itself, not inherited ones.
            // The field's previous accessibility is restored in finally whatever the outcome.
            Method method = clazz.getDeclaredMethod(methodName, paramTypes);
            field.set(target, method);
        } catch (NoSuchMethodException e) {
            return false;
        } catch (IllegalArgumentException e) {
            return false;
        } catch (IllegalAccessException e) {
            return false;
        } finally {
            field.setAccessible(access);
        }

        return true;

    }
}
