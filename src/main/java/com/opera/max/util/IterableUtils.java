package com.opera.max.util;

import java.lang.ref.Reference;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Helpers for collections, iterators and maps.
 */
public class IterableUtils {

    /** Lets an Iterator be walked with a for-each loop, once. */
    public static <T> Iterable<T> toIterable(final Iterator<T> iterator) {
        // Every call to iterator() returns the same iterator, so a second loop over this Iterable
        // finds nothing left.
        return new Iterable<T>() {
            @Override
            public Iterator<T> iterator() {
                return iterator;
            }
        };
    }

    /**
     * The array follows the collection's iteration order; a null element throws
     * NullPointerException on unboxing.
     */
    public static int[] toIntArray(Collection<Integer> values) {
        int[] result = new int[values.size()];
        int i = 0;
        for (Integer value : values) {
            result[i++] = value;
        }
        return result;
    }

    /** The values' strings joined by commas, in iteration order: "1,2,3"; "" for none. */
    public static String join(Collection values) {
        StringBuilder sb = new StringBuilder();
        for (Object value : values) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(value);
        }
        return sb.toString();
    }

    /** Removes the entries whose reference has been cleared. */
    public static <K, R extends Reference<?>> void purgeCleared(Map<K, R> map) {
        Iterator<Map.Entry<K, R>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            // Removing through the iterator rather than the map keeps the walk valid while entries
            // go.
            if (it.next().getValue().get() == null) {
                it.remove();
            }
        }
    }
}
