package com.opera.max.core.dualsim;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.telephony.MSimSmsManager;

import com.opera.max.core.traffic_package.TrafficManager;
import com.opera.max.core.traffic_package.sms.SmsTestDevice;
import com.opera.max.profile.ServerUrls;
import com.opera.max.ui.v2.timeline.ShadowNoTetheringConnectivityManager;
import com.opera.max.web.WebUsageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNoTetheringConnectivityManager.class)
public class DualSimReportTest {
    /** The SMS and settings providers of a dual-SIM ROM, as SQLite tables "sms" and "global". */
    public static class TableProvider extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database. Each registered authority gets its own
            // provider instance, so "sms" and "settings" do not share tables.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, type INTEGER, address TEXT, body TEXT,"
                    + " protocol INTEGER, sub_id INTEGER)");
            db.execSQL("CREATE TABLE global (_id INTEGER PRIMARY KEY, name TEXT, value TEXT)");
            return true;
        }

        private static String table(Uri uri) {
            return uri.getPathSegments().isEmpty() ? uri.getAuthority() : uri.getLastPathSegment();
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return db.query(table(uri), projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            Uri row = Uri.withAppendedPath(uri, String.valueOf(db.insert(table(uri), null, values)));
            // Observers of the URI are told about each insert; the query relies on this to see the
            // stored reply.
            getContext().getContentResolver().notifyChange(uri, null);
            return row;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Updates and deletes are not needed here and report 0 rows.
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    private static void putSetting(Application app, String name, String value) {
        ContentValues row = new ContentValues();
        row.put("name", name);
        row.put("value", value);
        app.getContentResolver().insert(Uri.parse("content://settings/global"), row);
    }

    /**
     * On a dual-SIM ROM whose SMS table keys messages by sub_id, the vendor probe picks that
     * platform: two slots, the data SIM (slot 0) active. A reply SMS whose broadcast names no SIM
     * makes the dual-SIM reporter send the platform's description to the stats server, once; the
     * reply that the SMS provider then holds for slot 0 ends the query.
     */
    @Test
    public void unknownSlotSmsIsReportedOnce() throws Exception {
        // The collector is stopped in finally, so a failed assertion does not leave it running.
        DualSimReportServer collector = new DualSimReportServer();
        try {
            Application app = SmsTestDevice.setUp();
            // Sends dual-SIM reports to the local collector; commit writes this synchronously,
            // before the reporter reads it.
            app.getSharedPreferences(ServerUrls.PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putString("dual_sim", collector.url()).commit();
            Robolectric.setupContentProvider(TableProvider.class, "sms");
            Robolectric.setupContentProvider(TableProvider.class, "settings");
            // Mobile data on and the data SIM in slot 0 make slot 0 the only active slot.
            putSetting(app, "mobile_data", "1");
            putSetting(app, "multi_sim_defaut_data_call", "0");

            SimManager sim = SimManager.getInstance();
            assertArrayEquals(new int[] {0, 1}, sim.getSlots());
            assertEquals("sub_id", sim.getSimIdMapping().column.getName());
            assertTrue(sim.isSlotActive(0));
            assertFalse(sim.isSlotActive(1));

            WebUsageManager.getInstance(app);
            TrafficManager manager = TrafficManager.getInstance();
            // The query is refreshed before the slot is activated; activating it sends the inquiry
            // through slot 0.
            manager.refreshQuery(0);
            manager.setActive(0, true);
            assertEquals("10086", MSimSmsManager.getDefault().lastDestination);
            assertEquals(0, MSimSmsManager.getDefault().lastSlot);

            app.sendBroadcast(SmsTestDevice.smsReceived("10086", "\u5269\u4f59100MB"));
            shadowOf(getMainLooper()).idle();
            // The report goes out off the main thread, so the test waits on the collector's
            // semaphore for up to 20 s.
            assertTrue(collector.received.tryAcquire(20, TimeUnit.SECONDS));
            String report = collector.reports.get(0);
            assertTrue(report, report.startsWith("DualSimReport: Type: QCOMG "));
            assertTrue(report, report.contains(" extra: "));
            // The broadcast names no SIM, so it does not end the slot 0 query.
            assertTrue(manager.getQuery(0).isQuerying());

            // the answer (status 0) is handled on the main thread
            SharedPreferences flags = app.getSharedPreferences("_dual_sim_report", Context.MODE_PRIVATE);
            // Polls up to 200 × 25 ms = 5 s, idling the main looper each time, until the server's
            // answer sets "IR".
            for (int i = 0; i < 200 && !flags.getBoolean("IR", false); i++) {
                Thread.sleep(25);
                shadowOf(getMainLooper()).idle();
            }
            assertTrue(flags.getBoolean("IR", false));
            app.sendBroadcast(SmsTestDevice.smsReceived("10086", "\u5269\u4f59100MB"));
            shadowOf(getMainLooper()).idle();
            // A second reply with no SIM named sends no report: nothing arrives within 2 s, and
            // there is still one report.
            assertFalse(collector.received.tryAcquire(2, TimeUnit.SECONDS));
            assertEquals(1, collector.reports.size());

            // The reply as the SMS provider keeps it, with its SIM in sub_id, ends the query.
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            ContentValues sms = new ContentValues();
            sms.put("type", 1);
            sms.put("address", "10086");
            sms.put("body", "\u5269\u4f59100MB");
            sms.put("protocol", 0);
            sms.put("sub_id", 0);
            app.getContentResolver().insert(Uri.parse("content://sms"), sms);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertFalse(manager.getQuery(0).isQuerying());
            // 100 MB left is 100 × 1024 KB.
            assertEquals(100 * 1024, manager.getQuery(0).getUsage().getSumItem().left);
        } finally {
            collector.stop();
        }
    }
}
