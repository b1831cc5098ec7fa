package com.opera.max.ui.v2;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.opera.max.profile.ServerUrls;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device the start's tests play: the app installed with what its manifest asks for, online
 * on mobile data, its servers pointed at a closed port on this machine (no answer is needed).
 */
public final class StartDevice {
    private StartDevice() {
    }

    static Application app() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Every permission the manifest asks for is granted, so the app's permission checks all
        // pass.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        String[] servers = {"general", "upgrade", "stats", "location", "ads", "crash", "startup_ping"};
        // Each server gets its own path under the closed port; commit writes before the app reads
        // the settings.
        for (String server : servers) {
            app.getSharedPreferences(ServerUrls.PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putString(server, "http://127.0.0.1:9/" + server).commit();
        }
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is mobile and connected, so the app sees itself online.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        return app;
    }

    /** The user went through the introduction before: later starts open the main screen. */
    public static void introductionDone(Context context) {
        Settings2.getInstance(context).setBooleanSetting(Settings2.BooleanSetting.FIRST_RUN_EXPERIENCE_SHOWN, true);
        AppSettings.setAutoStart(context, true);
    }

    static MainActivity openMain(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Runs the work the activity posted while starting, so its screens and prompts are in
        // place.
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /** The visible view showing exactly text, or null. */
    static View find(View view, String text) {
        // A view that is not VISIBLE hides its whole subtree, so the walk stops there; only the
        // views under the given one are checked.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // contentEquals compares the characters only, so styled text matches too.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
