/*
 * Computes the free and total bytes of a filesystem from an Android StatFs. On API 18
 * (JELLY_BEAN_MR2) and later it uses the long-returning StatFs getters, and on older versions the
 * int getters. Each private getter checks the version and routes to one of two nested layers.
 * @TargetApi confines the newer calls to the layer that is reached only on supported versions.
 */
package com.opera.max.crashhandler;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.StatFs;

/**
 * Reads filesystem space information, using the long-returning StatFs
 * methods on API Level >= 18.
 */
public class StatFsUtils {
    /**
     * systemReserved is subtracted in blocks, not bytes, before multiplying by the block size. For
     * example, 1000 available blocks, 100 reserved and 4096-byte blocks give 900 * 4096 = 3686400.
     * A reserve larger than the available count gives a negative result.
     */
    public static long getAvailableSizeLong(StatFs stat, long systemReserved) {
        return (getAvailableBlocksLong(stat) - systemReserved) * getBlockSizeLong(stat);
    }

    public static long getTotalSizeLong(StatFs stat) {
        return getBlockSizeLong(stat) * getBlockCountLong(stat);
    }

    private static long getBlockSizeLong(StatFs stat) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                ? JellyBeanMr2CompatLayer.getBlockSizeLong(stat)
                : GenericCompatLayer.getBlockSizeLong(stat);
    }

    private static long getAvailableBlocksLong(StatFs stat) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                ? JellyBeanMr2CompatLayer.getAvailableBlocksLong(stat)
                : GenericCompatLayer.getAvailableBlocksLong(stat);
    }

    private static long getBlockCountLong(StatFs stat) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                ? JellyBeanMr2CompatLayer.getBlockCountLong(stat)
                : GenericCompatLayer.getBlockCountLong(stat);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static class JellyBeanMr2CompatLayer {
        public static long getBlockSizeLong(StatFs stat) {
            return stat.getBlockSizeLong();
        }

        public static long getAvailableBlocksLong(StatFs stat) {
            return stat.getAvailableBlocksLong();
        }

        public static long getBlockCountLong(StatFs stat) {
            return stat.getBlockCountLong();
        }
    }

    /**
     * The int results are widened to long on return, so the multiplications in the callers run in
     * long arithmetic and cannot overflow int.
     */
    private static class GenericCompatLayer {
        public static long getBlockSizeLong(StatFs stat) {
            return stat.getBlockSize();
        }

        public static long getAvailableBlocksLong(StatFs stat) {
            return stat.getAvailableBlocks();
        }

        public static long getBlockCountLong(StatFs stat) {
            return stat.getBlockCount();
        }
    }
}
