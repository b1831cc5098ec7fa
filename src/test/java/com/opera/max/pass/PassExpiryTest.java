package com.opera.max.pass;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.drarino.safedata.R;
import com.opera.max.BoostUIService;
import com.opera.max.web.AppIntents;
import com.opera.max.web.ServerTimeManager;
import com.opera.max.web.TestDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PassExpiryTest {
    /** The server-time alarm comes due: the clock moves to it and the system delivers it. */
    private static void serverTimeAlarmDue(Context context) throws Exception {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // An alarm without a PendingIntent cannot be delivered and is passed over.
            Intent intent = alarm.operation == null ? null : shadowOf(alarm.operation).getSavedIntent();
            // Only the receiver's alarm without extras counts; alarms that carry extras are
            // skipped.
            if (intent != null && intent.getComponent() != null && intent.getExtras() == null
                    && intent.getComponent().getClassName().equals(ServerTimeManager.ServerTimeAlarmReceiver.class.getName())) {
                // Moves the clock to the trigger time first, so the receiver sees the alarm as
                // due.
                ShadowSystemClock.advanceBy(Duration.ofMillis(alarm.triggerAtTime - SystemClock.elapsedRealtime()));
                TestDevice.deliver(intent);
                PassTests.settle();
                return;
            }
        }
        // Fails loudly when no such alarm is scheduled, instead of leaving the pass state
        // unchanged.
        throw new AssertionError("no server-time alarm");
    }

    /**
     * The toast uses its own layout, so every text in the tree is collected depth-first.
     */
    private static List<String> texts(View view, List<String> into) {
        if (view instanceof TextView) {
            into.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }

    /**
     * An active pass nears its end: the user is told it expires soon; at its end it is expired,
     * stays so after the next sync, and a notification says so, whose touch opens the passes.
     */
    @Test
    public void expiringThenExpiredPassIsNotified() throws Exception {
        Application context = (Application) PassTests.device();
        PassServer server = PassTests.startServer();
        server.offer("{\"id\":\"7\",\"type\":\"free\",\"name\":\"Video pass\",\"duration\":3600,\"apps\":[\"com.video\"],"
                + "\"icon\":\"" + PassServer.iconUrl("7") + "\"}");
        // activated by the subscriber earlier
        server.activations.put("7", System.currentTimeMillis() / 1000);
        Robolectric.buildService(BoostUIService.class).create();
        PassTests.settle();
        Pass pass = PassManager.getInstance(context).getActivePasses().getPassesById().get("7");
        assertEquals(Pass.PassState.PASS_ACTIVE, pass.getState());

        // The first due alarm only warns: the pass is expiring soon and no notification 8 exists
        // yet.
        serverTimeAlarmDue(context);
        assertEquals(Pass.PassState.PASS_EXPIRING_SOON, pass.getState());
        assertTrue(texts(ShadowToast.getLatestToast().getView(), new ArrayList<String>())
                .contains(context.getString(R.string.v2_app_passes_app_pass_expiring_see_passes)));
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(8));

        // The next due alarm reaches the pass's end.
        serverTimeAlarmDue(context);
        assertEquals(Pass.PassState.PASS_EXPIRED,
                PassManager.getInstance(context).getActivePasses().getPassesById().get("7").getState());
        assertTrue(texts(ShadowToast.getLatestToast().getView(), new ArrayList<String>())
                .contains(context.getString(R.string.v2_app_passes_app_pass_expired_see_passes)));
        Notification expired = shadowOf(notifications).getNotification(8);
        // Applied with a parent, so the layout's parameters are inflated as they would be on the
        // device.
        View content = expired.contentView.apply(context, new FrameLayout(context));
        assertEquals(context.getString(R.string.v2_app_passes_app_pass_expired_notification_title, "Video pass"),
                ((TextView) content.findViewById(R.id.v2_notification_pass_expired_title)).getText().toString());

        // Drains earlier started activities, so the next one read comes from the notification's
        // touch.
        while (shadowOf(context).getNextStartedActivity() != null) {
        }
        TestDevice.deliver(shadowOf(expired.contentIntent).getSavedIntent());
        // Touching the notification removes it.
        assertNull(shadowOf(notifications).getNotification(8));
        assertEquals(AppIntents.buildHomeIntent(context).getComponent(), shadowOf(context).getNextStartedActivity().getComponent());
    }
}
