package com.opera.max.ui.v2;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.opera.max.pass.CobrandingManager;
import com.opera.max.util.TimeRange;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.NetworkTypes;
import com.opera.max.web.TestDevice;
import com.opera.max.web.WebMonitors;
import com.opera.max.web.WebUsageManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device of the screen tests: installed apps with icons, and their traffic written into the
 * app's own traffic history the way its traffic generator replays it.
 */
final class ScreensDevice {
    /**
     * One minute in milliseconds; traffic records are spaced by it.
     */
    static final long MIN = 60000L;

    final Application app;

    ScreensDevice() {
        app = (Application) TestDevice.app();
        // The stats and upgrade servers are no part of these jobs: a closed port on this machine.
        app.getSharedPreferences("server_urls", 0).edit().putString("upgrade", "http://127.0.0.1:9/")
                .putString("stats", "http://127.0.0.1:9/").commit();
    }

    /** Installs a launchable app with an icon; all are installed before the app first lists its apps. */
    void install(String pkg, int uid, String label) {
        TestDevice.install(pkg, uid, label);
        shadowOf(app.getPackageManager()).setApplicationIcon(pkg, new ColorDrawable(0xff3f51b5));
    }

    /** The app's id in the app's list. */
    int id(String pkg) {
        return ApplicationManager.getInstance(app).getEntryForPackage(pkg, 0).getId();
    }

    /**
     * Writes ten records of mobile traffic of an app, one a minute from the given minute of the
     * day: bytes received, and what they would have been without savings.
     */
    void traffic(int appId, long day, int minute, long received, long original) {
        // Sorted by time, so the replay takes the records oldest first.
        SortedMap<Long, List<WebMonitors.RecordKey>> history = new TreeMap<>();
        for (int i = 0; i < 10; i++) {
            List<WebMonitors.RecordKey> keys = new ArrayList<>();
            keys.add(new WebMonitors.RecordKey(appId, NetworkTypes.CarrierType.CARRIER_CELLULAR,
                    NetworkTypes.RoamingState.ROAMING_HOME, true, 3, received, original, 1000));
            // For minute 600 the records fall at day + 36,000,000 ms (10:00) through day +
            // 36,540,000 ms (10:09).
            history.put(day + (minute + i) * MIN, keys);
        }
        // The network state starts a minute before the first record, so every record falls inside
        // it.
        NetworkTypes.NetworkState state = new NetworkTypes.NetworkState(day + (minute - 1) * MIN,
                NetworkTypes.CarrierType.CARRIER_CELLULAR, NetworkTypes.RoamingState.ROAMING_HOME,
                CobrandingManager.currentCoBranding(app), true, true);
        WebUsageManager.getInstance(app).replayHistory(state, history);
    }

    static long today() {
        return TimeRange.startOfDay(TimeRange.now());
    }

    /** Runs the posted work and the usage manager's store work until both are done. */
    void settle() {
        TestDevice.settleUsage();
    }

    /** Opens the activity that the intent names, as the system does for a started intent. */
    @SuppressWarnings("unchecked")
    <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
        // The cast is unchecked: a component that is no T fails only where the caller uses the
        // result, and an intent with no component fails here.
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        settle();
        return activity;
    }

    /** The intent the app (not an activity) started last. */
    Intent nextStarted() {
        // Each call takes the intent off the queue, so a later call sees only later starts.
        return shadowOf(app).getNextStartedActivity();
    }

    /** The first view of this class under root, depth first. */
    static <T extends View> T find(View root, Class<T> cls) {
        // The root itself counts, so it may be what is returned.
        if (cls.isInstance(root)) {
            return cls.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The shown view with this id and text under root. */
    static View findText(View root, int id, String text) {
        // The cast comes last: a hidden view with the id is never cast, but a shown view with the
        // id that is no TextView throws.
        if (root.getId() == id && root.isShown() && ((TextView) root).getText().toString().equals(text)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), id, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View root, int id) {
        // Throws if no view has the id or the view is no TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The texts of the views with this id under root, in layout order. */
    static List<String> texts(View root, int id) {
        List<String> out = new ArrayList<>();
        collect(root, id, out);
        return out;
    }

    private static void collect(View view, int id, List<String> out) {
        // Unlike findText, a view with the id that is no TextView is passed over; views not shown
        // are left out.
        if (view.getId() == id && view instanceof TextView && view.isShown()) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), id, out);
            }
        }
    }
}
