package com.opera.max.ui.v2;

import android.app.Application;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;

import com.drarino.safedata.R;
import com.opera.max.ui.v6.AdBlockActivity;
import com.opera.max.ui.v6.BlockAppsActivity;
import com.opera.max.ui.v6.DialogActivity;
import com.opera.max.ui.v6.FeedbackActivity;
import com.opera.max.ui.v6.ProtectWifiActivity;
import com.opera.max.ui.v6.SavingDetailActivity;
import com.opera.max.ui.v6.packagequery.DrarinoPackageQueryActivity;
import com.opera.max.ui.v6.trafficsell.SellMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class MainScreenTest {
    private Application app;
    private MainActivity main;

    /** Each tile of the home grid and each drawer item opens its screen. */
    @Test
    public void tilesAndDrawerItemsOpenTheirScreens() throws Exception {
        app = StartDevice.app();
        StartDevice.introductionDone(app);
        main = StartDevice.openMain(new Intent(app, MainActivity.class));
        // Drops what opening the main screen started, so each check sees only what its own tap
        // starts.
        shadowOf(app).clearNextStartedActivities();

        // Mobile savings opens the detail screen on tab 0; Block apps below opens it in mode 1.
        assertEquals(0, tile("Mobile savings", SavingDetailActivity.class).getIntExtra("tab.index", -1));
        tile("Ad blocking", AdBlockActivity.class);
        tile("Data left", DrarinoPackageQueryActivity.class);
        tile("Recharge", SellMainActivity.class);
        tile("Protect Wi-Fi", ProtectWifiActivity.class);
        assertEquals(1, tile("Block apps", BlockAppsActivity.class).getIntExtra(BlockAppsActivity.class.getName() + ".mode", -1));

        assertEquals(AdBlockActivity.class.getName(), drawerItem(R.id.v6_drawer_menu_ad_block).getComponent().getClassName());
        assertEquals(DrarinoPackageQueryActivity.class.getName(), drawerItem(R.id.v2_drawer_menu_usage_query).getComponent().getClassName());
        assertEquals(SellMainActivity.class.getName(), drawerItem(R.id.v6_menu_item_trafficsell).getComponent().getClassName());
        assertEquals(ProtectWifiActivity.class.getName(), drawerItem(R.id.v2_drawer_menu_protect_wifi).getComponent().getClassName());
        assertEquals(BlockAppsActivity.class.getName(), drawerItem(R.id.v2_drawer_menu_blocked_apps).getComponent().getClassName());
        // online, the update check shows its progress dialog
        assertEquals(DialogActivity.class.getName(), drawerItem(R.id.v2_menu_item_upgrade).getComponent().getClassName());
        // Clears anything the update check queued after its dialog, so the feedback check reads
        // only its own start.
        shadowOf(app).clearNextStartedActivities();
        assertEquals(FeedbackActivity.class.getName(), drawerItem(R.id.v2_menu_item_feedback).getComponent().getClassName());
        // Share starts no activity; it shows a dialog fragment instead.
        assertNull(drawerItem(R.id.v2_menu_item_share));
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("SHARE_DIALOG_FRAGMENT"));
        assertEquals(PreferencesActivity.class.getName(), drawerItem(R.id.v2_menu_item_preferences).getComponent().getClassName());
        Intent help = drawerItem(R.id.v2_menu_item_help);
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        // Help goes out as a plain http link for a browser, not to a screen of the app.
        assertEquals("http", help.getData().getScheme());
    }

    private Intent tile(String title, Class<?> screen) {
        View tile = StartDevice.find(main.getWindow().getDecorView(), title);
        ((View) tile.getParent()).performClick();
        shadowOf(getMainLooper()).idle();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(title, screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Opens the drawer, taps the item and lets the drawer close; the item acts once it is closed. */
    private Intent drawerItem(int id) {
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // Opened without animation so the item can be tapped at once.
        drawer.openDrawer(Gravity.START, false);
        shadowOf(getMainLooper()).idle();
        main.findViewById(id).performClick();
        // Advances the clock so the close animation can run out.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // the frame that ends the close animation
        drawer.computeScroll();
        // The item acts only once the drawer is closed, so the looper is idled again before
        // reading what it started.
        shadowOf(getMainLooper()).idle();
        // Null when the item starts no activity, as share does.
        return shadowOf(app).getNextStartedActivity();
    }
}
