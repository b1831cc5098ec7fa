/*
 * Caches app icons by uid in per-owner LruCaches; a process-wide registry keeps weak references to
 * every live cache, so a miss in one can borrow an icon from another before asking PackageManager.
 * The default and tethering drawables are shared through weak references in the registry and held
 * strongly by each cache's fields. release unregisters a cache and leaves it unusable.
 */
package com.opera.max.web;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.util.LruCache;

import com.drarino.safedata.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IconCache {
    private LruCache<Integer, Drawable> iconCache;
    private PackageManager packageManager;
    private Drawable defaultIcon;
    private Drawable tetheringIcon;

    /**
     * Falls back to the bundled default icon when PackageManager returns none.
     */
    public static Drawable loadDefaultIcon(Context context) {
        Drawable drawable =
                context.getApplicationContext().getPackageManager().getDefaultActivityIcon();
        assert drawable != null
                && drawable.getIntrinsicWidth() == context.getResources().getDimension(
                        android.R.dimen.app_icon_size)
                && drawable.getIntrinsicWidth() == drawable.getIntrinsicHeight();
        if (drawable == null) {
            drawable = context.getApplicationContext().getResources()
                    .getDrawable(R.drawable.ic_default_app_icon);
        }
        return drawable;
    }

    // Static cache registry:

    private static class IconCacheRegistry {
        /**
         * Weak references let a cache that was dropped without release be collected; cleared
         * entries are pruned on each register and lookup.
         */
        final private List<WeakReference<IconCache>> caches = new ArrayList<WeakReference<IconCache>>();
        private WeakReference<Drawable> defaultIconRef;
        private WeakReference<Drawable> tetheringIconRef;
        private static IconCacheRegistry instance;

        public static IconCacheRegistry getInstance() {
            if (instance == null) {
                instance = new IconCacheRegistry();
            }

            return instance;
        }

        /**
         * Loads again only after every holder has dropped the drawable and it was collected;
         * otherwise all caches share one instance.
         */
        public Drawable getDefaultIcon(Context context) {
            Drawable defaultIcon = null;
            if ((defaultIconRef != null)) {
                defaultIcon = defaultIconRef.get();
            }

            if (defaultIcon == null) {
                defaultIcon = IconCache.loadDefaultIcon(context);
                defaultIconRef = new WeakReference<Drawable>(defaultIcon);
            }

            return defaultIcon;
        }

        public Drawable getTetheringIcon(Context context) {
            Drawable icon = null;
            if ((tetheringIconRef != null)) {
                icon = tetheringIconRef.get();
            }

            if (icon == null) {
                icon = context.getApplicationContext().getResources()
                        .getDrawable(R.drawable.v2_icon_tethering);
                tetheringIconRef = new WeakReference<Drawable>(icon);
            }

            return icon;
        }

        public void register(IconCache iconCache) {
            removeStaleCaches(null);
            caches.add(new WeakReference<IconCache>(iconCache));
        }

        public void unregister(IconCache iconCache) {
            removeStaleCaches(iconCache);
        }

        /**
         * Returns the first hit in any other live cache; LruCache.get also refreshes that entry's
         * recency in the donor cache.
         */
        public Drawable findCachedIcon(int uid, IconCache exclude) {
            removeStaleCaches(null);

            // Try to find an existing cached icon to share:
            for (WeakReference<IconCache> entry : caches) {
                IconCache iconCache = entry.get();
                assert iconCache != null;
                if (iconCache == null || iconCache == exclude)
                    continue;
                assert iconCache.iconCache != null;
                if (iconCache.iconCache == null)
                    continue;
                Drawable app = iconCache.iconCache.get(uid);
                if (app != null) {
                    return app;
                }
            }

            return null;
        }

        /**
         * Drops cleared references and, when given, that cache; i-- keeps the element shifted into
         * slot i from being skipped.
         */
        private void removeStaleCaches(IconCache iconCache) {
            for (int i = 0; i < caches.size(); i++) {
                WeakReference<IconCache> entry = caches.get(i);
                IconCache iconCache2 = entry.get();
                if (iconCache2 == null || iconCache2 == iconCache) {
                    entry.clear();
                    caches.remove(i--);
                }
            }
        }
    }

    // IconCache implementation:

    public IconCache(Context context, int cacheSize) {
        // ApplicationManager is initialized here because getIcon relies on its getInstance.
        ApplicationManager.initialize(context);
        packageManager = context.getApplicationContext().getPackageManager();

        defaultIcon = IconCacheRegistry.getInstance().getDefaultIcon(context);
        tetheringIcon = IconCacheRegistry.getInstance().getTetheringIcon(context);

        iconCache = new LruCache<Integer, Drawable>(cacheSize);
        IconCacheRegistry.getInstance().register(this);
    }

    /**
     * Checks, in order: placeholder uid, default uid, this cache, other registered caches, then
     * PackageManager. Icons borrowed from another cache are not stored here.
     */
    public Drawable getIcon(int uid) {
        Drawable app = null;
        if (ApplicationManager.isPlaceholderUid(uid)) {
            app = defaultIcon;
        } else if (ApplicationManager.getInstance().isDefaultUid(uid)) {
            app = tetheringIcon;
        } else {
            app = iconCache.get(uid);
            if (app == null) {
                app = IconCacheRegistry.getInstance().findCachedIcon(uid, this);
                if (app == null) {
                    ApplicationManager.AppEntry entry = ApplicationManager.getInstance()
                            .getEntry(uid);
                    assert entry != null;
                    if (entry != null && !entry.isGroup()) {
                        try {
                            app = packageManager.getApplicationIcon(entry.getPackageName());
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    // Missing entries, groups and packages that cannot be found all get the
                    // default icon, and it is cached so later calls skip the lookup.
                    if (app == null) {
                        app = defaultIcon;
                    }

                    iconCache.put(uid, app);
                }
            }
        }
        return app;
    }

    /**
     * Only grows: the new capacity is maxEntries + 4, e.g. size 20 with a request for 30 becomes
     * 34, while a request for 20 does nothing. Entries are copied from a snapshot before the old
     * cache is emptied.
     */
    public void resizeCache(int maxEntries) {
        if (maxEntries <= iconCache.maxSize())
            return;

        LruCache<Integer, Drawable> newLru = new LruCache<Integer, Drawable>(maxEntries + 4);

        Map<Integer, Drawable> snapshot = iconCache.snapshot();
        assert snapshot != null;
        if (snapshot != null) {
            for (Map.Entry<Integer, Drawable> entry : snapshot.entrySet()) {
                newLru.put(entry.getKey(), entry.getValue());
            }
        }

        iconCache.evictAll();
        iconCache = newLru;
    }

    public Drawable getDefaultIcon() {
        return defaultIcon;
    }

    /**
     * Keeps the registration, so the cache stays usable.
     */
    public void clearCache() {
        iconCache.evictAll();
    }

    /**
     * After this iconCache is null, so getIcon and resizeCache must not be called again.
     */
    public void release() {
        IconCacheRegistry.getInstance().unregister(this);
        iconCache.evictAll();
        iconCache = null;
        defaultIcon = null;
        packageManager = null;
    }
}
