/*
 * Caches, for each runtime class, a sparse index that maps a FieldKey key to its Field. The index
 * is built by scanning the declared fields of the class and of each superclass up to Object.
 * getFieldIndex builds the index on its first call for a class and keeps it in a static map. evict
 * drops the class so that the next call rescans it.
 */
package com.opera.max.core.dualsim;

import android.util.SparseArray;

import com.opera.max.util.ObjectDumper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

class AnnotatedFieldCache {
    private static final Map<Class<?>, SparseArray<Field>> cache = new HashMap<Class<?>, SparseArray<Field>>();

    private static SparseArray<Field> collectFields(Class<?> cls) {
        final SparseArray<Field> fieldIndex =  new SparseArray<Field>();
        // Starts at the most derived class and walks upward, so superclass fields are added after
        // subclass fields.
        while (cls != Object.class) {
            addAnnotatedFields(fieldIndex, cls);
            cls = cls.getSuperclass();
        }
        return fieldIndex;
    }

    static void evict(Object o) {
        cache.remove(ObjectDumper.getClassOf(o));
    }

    static SparseArray<Field> getFieldIndex(Object object) {
        final Class<?> cls = ObjectDumper.getClassOf(object);
        SparseArray<Field> fieldIndex = cache.get(cls);
        if (fieldIndex == null) {
            fieldIndex = collectFields(cls);
            cache.put(cls, fieldIndex);
        }
        return fieldIndex;
    }

    private static void addAnnotatedFields(SparseArray<Field> fieldIndex, Class<?> cls) {
        for (Field field : cls.getDeclaredFields()) {
            if (field.isAnnotationPresent(FieldKey.class)) {
                // Superclass fields are added later, so when a subclass and a superclass share a
                // key, the superclass field replaces the subclass one.
                fieldIndex.put(field.getAnnotation(FieldKey.class).key(), field);
            }
        }
    }
}
