package com.opera.max.ui.v2.cards;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.opera.max.boost.MeterManager;
import com.opera.max.boost.MeterType;
import com.opera.max.ui.v2.AppSettings;
import com.opera.max.ui.v2.boost.ResultActivity;
import com.opera.max.ui.v6.lockscreen.LockScreenManager;
import com.opera.max.web.TestDevice;
import com.drarino.safedata.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = com.opera.max.ui.v2.dialogs.ShadowTetheringConnectivityManager.class, instrumentedPackages = {"com.opera.max.BoostApplication", "com.opera.max.vpn.NativeVPN"})
public class P11Explore2Test {
    @Test
    public void explore() {
        Context app = TestDevice.app();
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            public void execute(Runnable r) { r.run(); }
        });
        MeterManager.getInstance().startAll();
        try {
            LockScreenManager.getInstance().showNextCard();
            System.out.println("FIRST " + LockScreenManager.getInstance().getCurrentCard());
            PackageInfo pi = TestDevice.install("com.example.fresh", 10120, "Fresh");
            pi.firstInstallTime = System.currentTimeMillis();
            shadowOf(app.getPackageManager()).installPackage(pi);
            shadowOf(app.getPackageManager()).setApplicationIcon("com.example.fresh", new ColorDrawable(0xff00ff00));
            LockScreenManager.getInstance().showNextCard();
            System.out.println("SECOND " + LockScreenManager.getInstance().getCurrentCard());
            LockScreenManager.getInstance().onCardClick2(null);
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            System.out.println("INTENT " + intent + " " + (intent == null ? null : intent.getExtras()));
            ResultActivity activity = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
            shadowOf(getMainLooper()).idle();
            dump(activity.findViewById(R.id.v2_scroll_view));
        } catch (Throwable t) {
            t.printStackTrace(System.out);
        }
        for (String name : new String[] {"com.opera.max.ui.v2.MainActivity", "com.opera.max.ui.v6.SavingDetailActivity"}) {
            try {
                Activity a = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name), new Intent().setClassName(app, name)).setup().get();
                shadowOf(getMainLooper()).idle();
                System.out.println("== " + name);
                dump(a.getWindow().getDecorView());
            } catch (Throwable t) {
                System.out.println("FAILED " + name);
                t.printStackTrace(System.out);
            }
        }
        try {
            TestDevice.install("com.google.android.youtube", 10130, "YouTube");
            int yt = com.opera.max.web.ApplicationManager.getInstance(app).getEntryForPackage("com.google.android.youtube", 0).getId();
            com.opera.max.ui.v2.AppDetailsActivity.start(app, com.opera.max.ui.v2.timeline.TimelineDataMode.Mobile, yt, com.opera.max.util.TimeRange.startOfToday(), true);
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            Activity a = Robolectric.buildActivity(com.opera.max.ui.v2.AppDetailsActivity.class, intent).setup().get();
            shadowOf(getMainLooper()).idle();
            System.out.println("== details");
            dump(a.getWindow().getDecorView());
        } catch (Throwable t) {
            t.printStackTrace(System.out);
        }
    }

    static void dump(View view) {
        print(view, "");
    }

    static void print(View view, String indent) {
        if (!view.isShown()) return;
        String id = "";
        try { if (view.getId() > 0) id = view.getResources().getResourceEntryName(view.getId()); } catch (RuntimeException e) { }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + id + " \"" + ((TextView) view).getText() + "\"");
        } else if (!id.isEmpty() || view.getClass().getName().contains("opera")) {
            System.out.println(indent + id + " (" + view.getClass().getSimpleName() + ")");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + " ");
        }
    }
}
