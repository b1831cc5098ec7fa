package com.opera.max.ui.v6.trafficsell;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.opera.max.web.AppIntents;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The shop as its user meets it: opened by its intent, views found by their id names. */
final class SellScreen {
    interface Condition {
        boolean holds() throws Exception;
    }

    private SellScreen() {
    }

    private static ActivityController<SellMainActivity> sController;

    static SellMainActivity open() {
        sController = Robolectric.buildActivity(SellMainActivity.class,
                AppIntents.buildSellMainIntent(RuntimeEnvironment.getApplication())).setup();
        shadowOf(getMainLooper()).idle();
        return sController.get();
    }

    /** Closes the shop, so its fragments leave the event bus before the next test. */
    static void close() {
        if (sController != null) {
            sController.pause().stop().destroy();
            sController = null;
        }
    }

    /**
     * Runs the main looper until the condition holds: the server answers on its own threads, and
     * the answers come back to the main looper.
     */
    static void await(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(getMainLooper()).idle();
            if (condition.holds()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not reached");
            }
            Thread.sleep(5);
        }
    }

    static <T extends View> T view(View root, String idName) {
        @SuppressWarnings("unchecked")
        T view = (T) root.findViewById(TrafficSellUtils.getIdResId(idName));
        return view;
    }

    static <T extends View> T view(Activity activity, String idName) {
        return view(activity.getWindow().getDecorView(), idName);
    }

    static String text(Activity activity, String idName) {
        return ((TextView) view(activity, idName)).getText().toString();
    }

    static String text(View root, String idName) {
        return ((TextView) view(root, idName)).getText().toString();
    }

    static boolean shown(Activity activity, String idName) {
        return view(activity, idName).isShown();
    }

    /** Types the number into the phone field, a key at a time. */
    static void typeNumber(Activity activity, String number) {
        TextView phone = view(activity, "v5_sell_auto_fill_phone");
        for (char c : number.toCharArray()) {
            phone.append(String.valueOf(c));
        }
        shadowOf(getMainLooper()).idle();
    }
}
