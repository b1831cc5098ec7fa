package com.opera.max.util;

import java.util.Random;

/**
 * Random picks of distinct indices.
 */
public class IndexSampler {
    private static final Random RANDOM = new Random();

    /**
     * count distinct indices from min to max (both included), in the order drawn; null when the
     * range holds fewer than count indices.
     */
    public static int[] sample(int min, int max, int count) {
        // Overflows nothing for ranges that fit in an int's span; a count of 0 gives an empty
        // array, a negative count gives null.
        int size = max - min + 1;
        if (count < 0 || size < count) {
            return null;
        }
        // A partial Fisher-Yates shuffle over the range: the first count slots are the sample.
        int[] pool = new int[size];
        for (int i = 0; i < size; i++) {
            pool[i] = min + i;
        }
        int[] result = new int[count];
        for (int i = 0; i < count; i++) {
            // j runs from i to size - 1, so each step picks uniformly among the indices not yet
            // taken; the swap moves the pick out of the remaining tail.
            int j = i + RANDOM.nextInt(size - i);
            int picked = pool[j];
            pool[j] = pool[i];
            pool[i] = picked;
            result[i] = picked;
        }
        return result;
    }
}
