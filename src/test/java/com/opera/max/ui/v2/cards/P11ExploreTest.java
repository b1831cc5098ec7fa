package com.opera.max.ui.v2.cards;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.opera.max.boost.MeterManager;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = com.opera.max.ui.v2.dialogs.ShadowTetheringConnectivityManager.class)
public class P11ExploreTest {
    @Test
    public void explore() {
        Context app = TestDevice.app();
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            public void execute(Runnable r) { r.run(); }
        });
        TestDevice.install("com.example.video", 10102, "Video");
        int video = ApplicationManager.getInstance(app).getEntryForPackage("com.example.video", 0).getId();
        long now = TimeRange.now();
        long stamp = (TimeRange.startOfToday() + now) / 2;
        SortedMap<Long, List<WebMonitors.RecordKey>> history = new TreeMap<>();
        List<WebMonitors.RecordKey> keys = new ArrayList<>();
        keys.add(new WebMonitors.RecordKey(video, NetworkTypes.CarrierType.CARRIER_CELLULAR, NetworkTypes.RoamingState.ROAMING_HOME, true, 3,
                1024 * 1024, 4 * 1024 * 1024, 5000));
        history.put(stamp, keys);
        WebUsageManager.getInstance(app).replayHistory(new NetworkTypes.NetworkState(stamp - 60000, NetworkTypes.CarrierType.CARRIER_CELLULAR,
                NetworkTypes.RoamingState.ROAMING_HOME, CobrandingManager.currentCoBranding(app), true, true), history);
        for (int i = 0; i < 4; i++) {
            shadowOf(getMainLooper()).idle();
            WebUsageManager.getInstance(app).fetchDailyStats(new TimeRange(0, 1), null, null);
        }
        ShadowSettings.setCanDrawOverlays(true);
        MeterManager.getInstance().startAll();
        MeterManager.getInstance().getMobileDataMeter().startBoost();
        shadowOf(getMainLooper()).idle();
        for (int round = 0; round < 3; round++) {
            try {
                CardSelector.prepareAll(app, MeterType.MobileDataMeter);
                shadowOf(getMainLooper()).idle();
                ResultActivity.start(app, MeterType.MobileDataMeter);
                Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                System.out.println("INTENT " + intent + " " + intent.getExtras());
                ResultActivity activity = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
                shadowOf(getMainLooper()).idle();
                ViewGroup sv = (ViewGroup) activity.findViewById(R.id.v2_scroll_view);
                System.out.println("cards " + sv.getChildCount());
                for (int i = 0; i < sv.getChildCount(); i++) {
                    System.out.println("  CARD " + sv.getChildAt(i).getClass().getSimpleName());
                    print(sv.getChildAt(i), "    ");
                }
                if (round == 0) {
                    for (int i = 0; i < sv.getChildCount(); i++) {
                        View c = sv.getChildAt(i);
                        View o = c.findViewById(R.id.v2_card_base_overlay);
                        if (o == null) o = c.findViewById(R.id.v2_card_see_timeline_big_overlay);
                        if (o != null) {
                            o.performClick();
                            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
                            Intent next = shadowOf(activity).getNextStartedActivity();
                            System.out.println("  CLICK " + c.getClass().getSimpleName() + " -> " + next + " " + (next == null ? null : next.getExtras()));
                        }
                    }
                    System.out.println("FRAGMENTS " + activity.getSupportFragmentManager().getFragments());
                }
            } catch (Throwable t) {
                t.printStackTrace(System.out);
            }
        }
    }

    static void print(View view, String indent) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + "\"" + ((TextView) view).getText() + "\"" + (view.isShown() ? "" : " (hidden)"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent);
        }
    }
}
