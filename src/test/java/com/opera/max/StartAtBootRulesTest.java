package com.opera.max;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.opera.max.ui.v2.AppSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartAtBootRulesTest {
    /**
     * Class names as they appear in the components of the started-service intents.
     */
    private static final String DISCOVERY = PreinstallDiscovery.DiscoveryService.class.getName();
    private static final String SERVICE = BoostUIService.class.getName();
    private final Locale locale = Locale.getDefault();

    /** The loader app's provider: which product handles the start. */
    public static class LoaderProvider extends ContentProvider {
        /**
         * Every query returns this value as one row in column LoadProduct; the test sets it
         * between broadcasts.
         */
        static int product;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"LoadProduct"});
            cursor.addRow(new Object[] {product});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The default Locale is shared by the whole JVM, so it is restored for the tests that follow.
     */
    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    /**
     * In China without the loader the boot is the loader's to handle; the loader can hand it to
     * this product (2). Discovery runs on any broadcast the receiver takes; the service starts
     * only with auto start on and only for the boot itself.
     */
    @Test
    public void bootStartFollowsLoaderLocaleAutoStartAndAction() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        AppSettings.setAutoStart(app, true);

        // Chinese locale with no loader provider registered: the boot starts nothing.
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        assertEquals(Collections.emptyList(), receive(app, boot));
        // From here on the loader's provider answers under this authority.
        Robolectric.buildContentProvider(LoaderProvider.class).create("com.opera.max.loader.loaderProvider");
        LoaderProvider.product = 1;
        assertEquals(Collections.emptyList(), receive(app, boot));
        LoaderProvider.product = 2;
        // Discovery is started before the service.
        assertEquals(Arrays.asList(DISCOVERY, SERVICE), receive(app, boot));
        assertTrue(BoostUIService.isStartedOnReboot());

        Locale.setDefault(Locale.US);
        LoaderProvider.product = 0;
        // An action other than the boot starts discovery only, even with auto start on.
        assertEquals(Arrays.asList(DISCOVERY), receive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED)));
        AppSettings.setAutoStart(app, false);
        // Auto start off: the boot starts discovery alone.
        assertEquals(Arrays.asList(DISCOVERY), receive(app, boot));
    }

    /**
     * Calls the receiver directly, then drains the started-service queue, so each call returns
     * only its own starts.
     */
    private static List<String> receive(Application app, Intent intent) {
        new BoostUIService.StartAtBootReceiver().onReceive(app, intent);
        List<String> started = new ArrayList<String>();
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            started.add(service.getComponent().getClassName());
        }
        return started;
    }
}
