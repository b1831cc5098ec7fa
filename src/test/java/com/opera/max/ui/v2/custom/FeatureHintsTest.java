package com.opera.max.ui.v2.custom;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.opera.max.ui.v2.HintManager;
import com.opera.max.ui.v2.PreferencesActivity;
import com.opera.max.ui.v2.dialogs.ShadowTetheringConnectivityManager;
import com.drarino.safedata.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The "new" marks that the toolbar and the settings draw for the app's hints. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTetheringConnectivityManager.class)
public class FeatureHintsTest {

    /** Counts how often a view draws the hint icon. */
    private static int hintMarks(View view) {
        final Bitmap icon = ((BitmapDrawable) view.getResources().getDrawable(R.drawable.ic_hint_16)).getBitmap();
        final int[] count = new int[1];
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
                if (bitmap == icon) count[0]++;
            }

            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
                if (bitmap == icon) count[0]++;
            }

            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                if (bitmap == icon) count[0]++;
            }
        };
        view.draw(canvas);
        return count[0];
    }

    /** Lets the 48 hours since the last hint pass, and asks for the next one as the main screen does. */
    private static void nextTimedHint(Context context) {
        context.getSharedPreferences("com.opera.max.ui.features", 0).edit().putLong("LAST_HINT_CLEARED_TIME", 0).commit();
        assertTrue(HintManager.getInstance(context).triggerTimedHint());
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void toolbarAndSettingsMarkNewFeaturesUntilSeen() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH);
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Toolbar toolbar = new Toolbar(activity);
        toolbar.setNavigationIcon(new ColorDrawable(0xff00ff00));
        toolbar.setNavigationContentDescription("Menu");
        toolbar.setDrawerMode(true);
        activity.setContentView(toolbar, new ViewGroup.LayoutParams(480, 112));
        shadowOf(getMainLooper()).idle();
        assertEquals(0, hintMarks(toolbar));

        // The blocking hints come first; the drawer button is marked until each is seen.
        nextTimedHint(app);
        assertEquals(1, hintMarks(toolbar));
        for (HintManager.HintType hint : new HintManager.HintType[] {HintManager.HintType.AppSavingsBlocking,
                HintManager.HintType.AppMobileBlocking, HintManager.HintType.AppWifiBlocking,
                HintManager.HintType.AppBackgroundBlocking, HintManager.HintType.AppBox}) {
            hint.hide(app);
        }
        shadowOf(getMainLooper()).idle();
        assertEquals(0, hintMarks(toolbar));

        // Next the notification setting: marked in the drawer and on its switch in the settings.
        nextTimedHint(app);
        assertEquals(1, hintMarks(toolbar));
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentByTag("MainPreferencesFragment");
        ViewGroup list = (ViewGroup) fragment.getView().findViewById(android.R.id.list);
        View item = fragment.findPreference("v2_pref_persistent_notification").getView(null, list);
        item.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        item.layout(0, 0, 480, item.getMeasuredHeight());
        assertTrue(item instanceof FeatureHintLayout);
        assertEquals(1, hintMarks(item));

        // Switching it hides the hint for good.
        ((CompoundButton) item.findViewById(android.R.id.toggle)).toggle();
        shadowOf(getMainLooper()).idle();
        assertEquals(0, hintMarks(item));
        assertEquals(0, hintMarks(toolbar));
    }
}
