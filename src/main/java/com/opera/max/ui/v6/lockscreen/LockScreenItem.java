package com.opera.max.ui.v6.lockscreen;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.opera.max.boost.MeterType;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.WebMonitors;
import com.drarino.safedata.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One card that the lock screen can show: its text, the icons of the apps it names and the meter
 * whose result screen a tap opens. The manager shows one card at a time.
 */
public abstract class LockScreenItem {
    /**
     * Icons follow the order of apps, so for traffic cards these are the four busiest.
     */
    private static final int MAX_ICONS = 4;

    /** Package names of the apps the card names. */
    protected final List<String> apps = new ArrayList<String>();

    /** The key of the result card that lists this card's apps (the result screen's top card); also the name it is reported with. */
    public abstract String getCardTag();

    /** The meter whose result screen opens from the card. */
    public abstract MeterType getMeterType();

    /** Reads the card's data afresh; false when the card has nothing to show now. */
    public abstract boolean refresh(Context context);

    public abstract CharSequence getTitle(Context context);

    public abstract CharSequence getMessage(Context context);

    public CharSequence getActionText(Context context) {
        return context.getString(R.string.v6_lockscreen_boost);
    }

    /**
     * The live list, not a copy; the next refresh or clearApps changes what callers hold.
     */
    public List<String> getApps() {
        return apps;
    }

    public void clearApps() {
        apps.clear();
    }

    public List<Drawable> getIcons(Context context) {
        List<Drawable> icons = new ArrayList<Drawable>();
        PackageManager pm = context.getPackageManager();
        for (String packageName : apps) {
            // A removed app is skipped without using a slot, so four icons can still show when
            // some names are gone.
            if (icons.size() >= MAX_ICONS) {
                break;
            }
            try {
                icons.add(pm.getApplicationIcon(packageName));
            } catch (PackageManager.NameNotFoundException e) {
                // An app removed since the card was filled shows no icon.
            }
        }
        return icons;
    }

    /** Takes the card off the lock screen; the manager moves on to the next card later. */
    public void dismiss() {
        // Only the card on screen is taken off; on any other card this does nothing.
        LockScreenManager.getInstance().dismiss(this);
    }

    /**
     * Package names of the apps in the traffic list, busiest first, without our own package.
     */
    protected static List<String> toPackages(Context context, List<WebMonitors.UidTraffic> traffic) {
        // Sorted in a copy so the caller's list keeps its order.
        List<WebMonitors.UidTraffic> sorted = new ArrayList<WebMonitors.UidTraffic>(traffic);
        java.util.Collections.sort(sorted, new java.util.Comparator<WebMonitors.UidTraffic>() {
            @Override
            public int compare(WebMonitors.UidTraffic a, WebMonitors.UidTraffic b) {
                // Busiest first, comparing by the sign of the long difference instead of casting
                // it to int, which could flip the sign. E.g. totals 5 and 9 give diff 4 > 0, so 9
                // sorts first.
                long diff = b.getTotal() - a.getTotal();
                return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
            }
        });
        List<String> packages = new ArrayList<String>();
        ApplicationManager appManager = ApplicationManager.getInstance(context);
        for (WebMonitors.UidTraffic item : sorted) {
            // The traffic lists name apps by their ApplicationManager id, not by system uid.
            ApplicationManager.AppEntry entry = appManager.getEntry(item.getUid());
            String name = entry != null ? entry.getDisplayPackage() : null;
            // Drops ids without an entry, this app's own package and repeats; a repeated package
            // keeps the place of its busier entry.
            if (name != null && !name.equals(context.getPackageName()) && !packages.contains(name)) {
                packages.add(name);
            }
        }
        return packages;
    }
}
