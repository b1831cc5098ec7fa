package com.opera.max.download;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;

import com.opera.max.BoostApplication;
import com.opera.max.core.UserSettings;
import com.opera.max.profile.ServerUrls;
import com.opera.max.ui.v2.PreferencesActivity;
import com.opera.max.ui.v6.DialogActivity;
import com.opera.max.ui.v6.dialogs.ProgressDialog;
import com.opera.max.ui.v6.notifier.Notifier;
import com.opera.max.web.TestDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The check: from the settings screen's "Version" row to the upgrade profile. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class UpdateCheckTest {

    /** Points the app's servers at this machine: the update server's replacement, the rest closed. */
    static Application device(UpdateServer server) {
        Application app = (Application) TestDevice.app();
        app.getSharedPreferences(ServerUrls.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("upgrade", server.url("/profile/upgrade"))
                .putString("startup_ping", "http://127.0.0.1:9/")
                .putString("stats", "http://127.0.0.1:9/")
                .putString("general", "http://127.0.0.1:9/").commit();
        // what the main screen's first start leaves: the first silent run over, the check's screens
        UserSettings.getInstance().putBoolean("RUN_SILENTLY", false);
        BoostApplication.getInstance().ensureStarted();
        return app;
    }

    /** The dialog that the app started last: its class and message. */
    static String startedDialog(Application app) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("a dialog was started", intent);
        assertEquals(DialogActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("dialog_class") + ": " + intent.getBundleExtra("dialog_args").getString("message");
    }

    /** Opens the dialog host that the app started, as the system does. */
    static DialogFragment shownDialog(Application app, String tag) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("a dialog was started", intent);
        assertEquals(DialogActivity.class.getName(), intent.getComponent().getClassName());
        DialogActivity host = Robolectric.buildActivity(DialogActivity.class, intent).setup().get();
        host.getSupportFragmentManager().executePendingTransactions();
        return (DialogFragment) host.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Tapping "Version" shows the check's progress and asks the update server for the upgrade
     * profile. The server answers the published release; reading it stops in UpdateInfo.parse,
     * which names the package file by StringUtils.digestHex: MessageDigest.getInstance("") has
     * no algorithm (a constant the code hides), so the check ends there with the progress shown.
     */
    @Test
    public void versionRowAsksTheUpdateServerAndStopsAtTheHiddenDigest() throws Exception {
        UpdateServer server = new UpdateServer();
        try {
            server.publish(102, "SafeData 1.0.2", "Faster savings", UpdateTests.makeApk(2000));
            Application app = device(server);
            server.hold();
            PreferencesActivity screen = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
            PreferenceFragment prefs = (PreferenceFragment) screen.getFragmentManager()
                    .findFragmentByTag("MainPreferencesFragment");
            Preference version = prefs.findPreference("v2_pref_about_version");
            ListView list = (ListView) prefs.getView().findViewById(android.R.id.list);
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (list.getAdapter().getItem(i) == version) {
                    list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                }
            }

            assertTrue(Notifier.getInstance().hasNotification("upgrade"));
            assertEquals(ProgressDialog.class.getName() + ": Checking for updates…", startedDialog(app));

            assertTrue(UpdateTests.awaitRequests(server, 1, 20));
            assertEquals(Arrays.asList("GET /profile/upgrade"), server.requests);
            server.answer();
            Throwable stop = null;
            for (int i = 0; i < 400 && stop == null; i++) {
                try {
                    shadowOf(getMainLooper()).idle();
                    Thread.sleep(25);
                } catch (RuntimeException e) {
                    stop = e;
                }
            }
            assertNotNull("the answer was read", stop);
            while (stop != null && !(stop instanceof NoSuchAlgorithmException)) {
                stop = stop.getCause();
            }
            assertNotNull("stopped at MessageDigest.getInstance(\"\")", stop);
            assertEquals("the check never finishes", null, shadowOf(app).getNextStartedActivity());
        } finally {
            server.stop();
        }
    }
}
