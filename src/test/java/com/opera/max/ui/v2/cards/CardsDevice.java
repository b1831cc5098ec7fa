package com.opera.max.ui.v2.cards;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.opera.max.boost.MeterType;
import com.opera.max.pass.CobrandingManager;
import com.opera.max.ui.v2.boost.ResultActivity;
import com.opera.max.util.TimeRange;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.NetworkTypes;
import com.opera.max.web.TestDevice;
import com.opera.max.web.WebMonitors;
import com.opera.max.web.WebUsageManager;
import com.drarino.safedata.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowVpnService;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device of the card tests: installed apps, their mobile traffic written into the app's own
 * traffic history, and the result screen opened the way a boost opens it. Background tasks run
 * at once, so a card's prepare step is done before the screen scores it.
 */
final class CardsDevice {
    /**
     * 1 MB in bytes; 1048576 fits in an int before widening.
     */
    static final long MB = 1024 * 1024;

    private CardsDevice() {
    }

    /** The app on a device where the user has approved its VPN. */
    static Application start() {
        TestDevice.app();
        // A null prepare result means the VPN is already approved, so no consent screen is
        // started.
        ShadowVpnService.setPrepareResult(null);
        // AsyncTasks run inline on the caller's thread, so a card's prepare step is done before
        // the screen scores it.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable task) {
                task.run();
            }
        });
        return RuntimeEnvironment.getApplication();
    }

    /** A launchable app with an icon; all are installed before the app first lists its apps. */
    static void install(String packageName, int uid, String label) {
        TestDevice.install(packageName, uid, label);
        // Every installed app gets an icon, so rows that show app icons can be built.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setApplicationIcon(packageName, new ColorDrawable(0xff3f51b5));
    }

    /** The app's id in the app's list of apps. */
    static int id(String packageName) {
        return ApplicationManager.getInstance(RuntimeEnvironment.getApplication())
                .getEntryForPackage(packageName, 0).getId();
    }

    /** Mobile traffic of one app at the given time: bytes received, and what they were before savings. */
    static void traffic(int appId, long stamp, long received, long original) {
        Application app = RuntimeEnvironment.getApplication();
        SortedMap<Long, List<WebMonitors.RecordKey>> history = new TreeMap<>();
        List<WebMonitors.RecordKey> keys = new ArrayList<>();
        keys.add(new WebMonitors.RecordKey(appId, NetworkTypes.CarrierType.CARRIER_CELLULAR,
                NetworkTypes.RoamingState.ROAMING_HOME, true, 3, received, original, 0));
        history.put(stamp, keys);
        // The network state starts one minute before the record (stamp - 60000), so the traffic
        // falls under a mobile, home-network state.
        WebUsageManager.getInstance(app).replayHistory(new NetworkTypes.NetworkState(stamp - 60000, NetworkTypes.CarrierType.CARRIER_CELLULAR,
                NetworkTypes.RoamingState.ROAMING_HOME, CobrandingManager.currentCoBranding(app), true, true), history);
        // Waits for the usage thread, so later queries see the replayed traffic.
        TestDevice.settleUsage();
    }

    /** A moment earlier today. */
    static long earlierToday() {
        // The midpoint of start of today and now is never before today's start; a start of 00:00
        // and a now of 12:00 give 06:00.
        return (TimeRange.startOfToday() + TimeRange.now()) / 2;
    }

    /**
     * Prepares the cards and opens the result screen, as the boost buttons do once their animation
     * has played: by then the meters have loaded the periods of the boost.
     */
    static ResultActivity result(MeterType meter) {
        Application app = RuntimeEnvironment.getApplication();
        // Usage settles first, so the cards are prepared from the replayed traffic.
        TestDevice.settleUsage();
        CardSelector.prepareAll(app, meter);
        // Lets the prepare results posted to the main looper land before the screen opens.
        shadowOf(getMainLooper()).idle();
        ResultActivity.start(app, meter);
        return open(ResultActivity.class);
    }

    /** Opens the activity that was started last, by its intent. */
    static <T extends Activity> T open(Class<T> type) {
        return open(type, started());
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // The screen's usage queries load on the usage manager's thread.
        TestDevice.settleUsage();
        return activity;
    }

    static Intent started() {
        // Each call takes the next started intent off the queue; two calls never return the same
        // intent.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The result screen's card of that class, or null. */
    static <T extends View> T card(Activity result, Class<T> type) {
        ViewGroup cards = (ViewGroup) result.findViewById(R.id.v2_scroll_view);
        // Returns the first card of that class only.
        for (int i = 0; i < cards.getChildCount(); i++) {
            if (type.isInstance(cards.getChildAt(i))) {
                return type.cast(cards.getChildAt(i));
            }
        }
        return null;
    }

    /** Taps the view and lets the card's short delay pass; returns the activity it started. */
    static Intent tap(View view) {
        view.performClick();
        // 300 ms covers the card's short click delay before it starts the activity.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        return started();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
