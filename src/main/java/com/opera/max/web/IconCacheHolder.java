/*
 * Lazily creates an IconCache it owns, or holds one lent by setIconCache. releaseCache releases an
 * owned cache but only clears a borrowed one, leaving it registered for its owner.
 */
package com.opera.max.web;

import android.content.Context;

public class IconCacheHolder {
    private IconCache iconCache;
    private final int cacheSize;
    private boolean ownsCache;

    public IconCacheHolder(int cacheSize) {
        this.cacheSize = cacheSize;
    }

    public IconCache getIconCache(Context context) {
        if (iconCache == null) {
            iconCache = new IconCache(context, cacheSize);
            ownsCache = true;
        }
        return iconCache;
    }

    public void setIconCache(IconCache iconCache) {
        releaseCache();
        ownsCache = false;
        this.iconCache = iconCache;
    }

    public void releaseCache() {
        if (iconCache != null) {
            if (ownsCache) {
                iconCache.release();
            } else {
                iconCache.clearCache();
            }

            iconCache = null;
        }
    }
}
