/*
 * Lets the values of a SparseArray be walked with for-each by wrapping one stateful iterator in an
 * Iterable.
 */
package com.opera.max.util;

import android.util.SparseArray;

import java.util.Iterator;

public class SparseArrays {
    /**
     * Every iterator() call returns the same iterator instance, so the Iterable can be traversed
     * only once.
     */
    private static Iterable asIterable(final Iterator i) {
        return new Iterable() {
            public Iterator iterator() {
                return i;
            }
        };
    }

    public static Iterable valuesOf(final SparseArray a) {
        return asIterable(new ValueIterator(a) {
            @Override
            public Object next() {
                return array.valueAt(index++);
            }
        });
    }

    private static abstract class ValueIterator implements Iterator {

        protected SparseArray array;
        protected int index = 0;

        public ValueIterator(SparseArray array) {
            this.array = array;
        }

        public boolean hasNext() {
            return index < array.size();
        }

        // Removes the element last returned by next()
        public void remove() {
            // Steps index back to the element last returned and removes it, so the next call to
            // next() continues from that position.
            array.removeAt(--index);
        }
    }

}
