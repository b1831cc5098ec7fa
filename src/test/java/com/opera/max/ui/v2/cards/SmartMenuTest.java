package com.opera.max.ui.v2.cards;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.PopupWindow;

import com.opera.max.ui.menu.SmartMenu;
import com.opera.max.ui.v2.dialogs.ShadowTetheringConnectivityManager;
import com.opera.max.ui.v6.SavingDetailActivity;
import com.drarino.safedata.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTetheringConnectivityManager.class)
public class SmartMenuTest {
    /**
     * The month's app list sorts by data used; its sort menu pops up with that choice checked,
     * and picking savings checks only that choice, re-sorts the list and closes the menu. Picking
     * the checked choice again leaves it checked.
     */
    @Test
    public void sortMenuPicksOneSortOrder() {
        Application app = CardsDevice.start();
        CardsDevice.install("com.example.maps", 10101, "Maps");
        CardsDevice.install("com.example.video", 10102, "Video");
        // Maps uses 2 MB and saves nothing; Video uses 1 MB and saves 3 MB. By use Maps comes
        // first, by savings Video does.
        CardsDevice.traffic(CardsDevice.id("com.example.maps"), CardsDevice.earlierToday(), 2 * CardsDevice.MB, 2 * CardsDevice.MB);
        CardsDevice.traffic(CardsDevice.id("com.example.video"), CardsDevice.earlierToday(), CardsDevice.MB, 4 * CardsDevice.MB);
        SavingDetailActivity.start(app, 1);
        View card = CardsDevice.open(SavingDetailActivity.class).findViewById(R.id.v2_card_apps_usage);
        assertEquals("[Maps, Video]", names(card).toString());

        card.findViewById(R.id.v2_smart_menu_action_view).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // The popup's content view wraps the menu as its first child.
        SmartMenu menu = (SmartMenu) ((ViewGroup) popup.getContentView()).getChildAt(0);
        assertTrue(checked(menu, R.id.v2_sort_total_usage));
        menu.findViewById(R.id.v2_sort_savings).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(checked(menu, R.id.v2_sort_savings));
        assertFalse(checked(menu, R.id.v2_sort_total_usage));
        // Picking a sort choice also dismisses the popup.
        assertFalse(popup.isShowing());
        assertEquals("By savings", CardsDevice.text(card, R.id.v2_card_apps_usage_sort_mode));
        assertEquals("[Video, Maps]", names(card).toString());

        card.findViewById(R.id.v2_smart_menu_action_view).performClick();
        // A second tap on the checked choice must not uncheck it; the sort menu picks one order
        // rather than toggling.
        menu.findViewById(R.id.v2_sort_savings).performClick();
        assertTrue(checked(menu, R.id.v2_sort_savings));
    }

    private static boolean checked(View menu, int item) {
        // Each menu item shows its state in its own compound button.
        return ((CompoundButton) menu.findViewById(item).findViewById(R.id.smart_menu_item_compound_button)).isChecked();
    }

    private static List<String> names(View card) {
        List<String> names = new ArrayList<>();
        ViewGroup list = (ViewGroup) card.findViewById(R.id.v2_card_apps_usage_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View name = list.getChildAt(i).findViewById(R.id.v2_card_apps_usage_item_name);
            // Children without a name view are skipped, so only app rows are counted.
            if (name != null) {
                names.add(CardsDevice.text(list.getChildAt(i), R.id.v2_card_apps_usage_item_name));
            }
        }
        return names;
    }
}
