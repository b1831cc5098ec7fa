package com.opera.max.ui.v2.timeline;

import android.Manifest;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.opera.max.pass.CobrandingManager;
import com.opera.max.util.TimeRange;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.NetworkTypes;
import com.opera.max.web.TestDevice;
import com.opera.max.web.WebMonitors;
import com.opera.max.web.WebUsageManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import static org.robolectric.Shadows.shadowOf;

/**
 * A device with the apps "maps", "video" and "news", and a day of their mobile traffic (yesterday) written
 * into the app's own traffic history the way its traffic generator replays it: savings on at home
 * from 08:00, maps used 09:00-09:30, roaming abroad from 12:00, video used 15:00-15:20.
 */
final class TimelineHistory {
    /**
     * Milliseconds in a minute.
     */
    static final long MIN = 60000L;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Yesterday at midnight; every record written falls inside that day and so lies in the past.
     */
    final long day = TimeRange.addDays(TimeRange.startOfDay(TimeRange.now()), -1);
    final int maps;
    final int video;

    TimelineHistory() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH);
        // The app's profile and stats servers are not part of these jobs: they get a closed port here.
        app.getSharedPreferences("server_urls", 0).edit().putString("general", "http://127.0.0.1:9/")
                .putString("upgrade", "http://127.0.0.1:9/").putString("stats", "http://127.0.0.1:9/").commit();
        // All three are installed before the app first lists the packages; "news" has no traffic.
        install("com.example.maps", 10101);
        install("com.example.video", 10102);
        install("com.example.news", 10103);
        ApplicationManager apps = ApplicationManager.getInstance(app);
        // Ids are read only after all three installs, and are looked up rather than taken from the
        // uids passed to install.
        maps = apps.getEntryForPackage("com.example.maps", 0).getId();
        video = apps.getEntryForPackage("com.example.video", 0).getId();
    }

    /** Each record: bytes received, and what they would have been without savings; one every 2 minutes. */
    void writeDay(long received, long original) {
        WebUsageManager usage = WebUsageManager.getInstance(app);
        SortedMap<Long, List<WebMonitors.RecordKey>> morning = new TreeMap<>();
        // Minutes 540 to 570 inclusive in steps of 2 give 16 records for maps.
        for (long t = 9 * 60; t <= 9 * 60 + 30; t += 2) {
            put(morning, t, maps, NetworkTypes.RoamingState.ROAMING_HOME, received, original);
        }
        // Each half of the day is replayed with its own state: home from 08:00 for the morning,
        // abroad from 12:00 for the afternoon.
        usage.replayHistory(state(8 * 60, NetworkTypes.RoamingState.ROAMING_HOME), morning);
        SortedMap<Long, List<WebMonitors.RecordKey>> afternoon = new TreeMap<>();
        // Minutes 900 to 920 inclusive give 11 records for video.
        for (long t = 15 * 60; t <= 15 * 60 + 20; t += 2) {
            put(afternoon, t, video, NetworkTypes.RoamingState.ROAMING_ABROAD, received, original);
        }
        usage.replayHistory(state(12 * 60, NetworkTypes.RoamingState.ROAMING_ABROAD), afternoon);
    }

    /** Runs the posted work and the usage manager's store work until both are done. */
    void settle() {
        TestDevice.settleUsage();
    }

    /** The row a timeline shows for a segment (the timeline has no header views). */
    static View rowOf(TimelineBase timeline, TimelineBuilder.Segment segment) {
        // Only children that are laid out are checked, so a segment scrolled out of view gives
        // null.
        for (int i = 0; i < timeline.getChildCount(); i++) {
            View child = timeline.getChildAt(i);
            if (timeline.getItemAtPosition(timeline.getChildAdapterPosition(child)) == segment) {
                return child;
            }
        }
        return null;
    }

    /** The group's segments in the order shown: type, and the app of app rows. */
    String describe(TimelineBase.GroupData group) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < group.getSegmentCount(); i++) {
            TimelineBuilder.Segment segment = group.getSegment(i);
            text.append(i > 0 ? ", " : "").append(segment.getType());
            if (segment.isApp()) {
                int appId = ((TimelineBuilder.AppSegment) segment).getAppId();
                // Ids other than maps and video print as numbers.
                text.append(appId == maps ? " maps" : appId == video ? " video" : " " + appId);
            }
        }
        return text.toString();
    }

    private NetworkTypes.NetworkState state(long minute, NetworkTypes.RoamingState roaming) {
        return new NetworkTypes.NetworkState(day + minute * MIN, NetworkTypes.CarrierType.CARRIER_CELLULAR, roaming,
                CobrandingManager.currentCoBranding(app), true, true);
    }

    /**
     * Puts one cellular record for appId at the given minute of day.
     */
    private void put(SortedMap<Long, List<WebMonitors.RecordKey>> history, long minute, int appId,
            NetworkTypes.RoamingState roaming, long received, long original) {
        List<WebMonitors.RecordKey> keys = new ArrayList<>();
        keys.add(new WebMonitors.RecordKey(appId, NetworkTypes.CarrierType.CARRIER_CELLULAR, roaming, true, 3,
                received, original, 5000));
        // There is one key list per minute, so putting the same minute again replaces the earlier
        // record.
        history.put(day + minute * MIN, keys);
    }

    private void install(String pkg, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        // The label is the last part of the package name: "com.example.maps" gives "maps".
        info.applicationInfo.nonLocalizedLabel = pkg.substring(pkg.lastIndexOf('.') + 1);
        info.requestedPermissions = new String[] {Manifest.permission.INTERNET};
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).setApplicationIcon(pkg, new ColorDrawable(0xff3f51b5));
    }
}
