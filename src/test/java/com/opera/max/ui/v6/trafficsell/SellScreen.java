package com.opera.max.ui.v6.trafficsell;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.opera.max.web.AppIntents;
import com.opera.max.web.TestDevice;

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

    /** The operators by number prefix and their packs that the tests' payment server offers. */
    private static final String CATALOGUE = "{\"operators\": ["
            + "{\"prefixes\": [\"134\", \"135\", \"136\", \"137\", \"138\", \"139\", \"150\", \"151\", \"152\", \"157\","
            + " \"158\", \"159\", \"182\", \"183\", \"187\", \"188\"], \"operator\": \"China Mobile\", \"province\": \"Beijing \"},"
            + "{\"prefixes\": [\"130\", \"131\", \"132\", \"155\", \"156\", \"185\", \"186\"], \"operator\": \"China Unicom\","
            + " \"province\": \"Shanghai \"},"
            + "{\"prefixes\": [\"133\", \"153\", \"180\", \"181\", \"189\"], \"operator\": \"China Telecom\","
            + " \"province\": \"Guangdong \"}],"
            + " \"packs\": [{\"product_id\": 10001, \"title\": \"10M\", \"original_price\": 3, \"fee\": 3},"
            + " {\"product_id\": 10002, \"title\": \"30M\", \"original_price\": 5, \"fee\": 5},"
            + " {\"product_id\": 10003, \"title\": \"70M\", \"original_price\": 10, \"fee\": 9.5},"
            + " {\"product_id\": 10004, \"title\": \"150M\", \"original_price\": 20, \"fee\": 19},"
            + " {\"product_id\": 10005, \"title\": \"500M\", \"original_price\": 30, \"fee\": 29},"
            + " {\"product_id\": 10006, \"title\": \"1G\", \"original_price\": 50, \"fee\": 49}]}";

    /** The payment server (stubs/) with the tests' catalogue, set as the app's "payment" server. */
    static PaymentServer startServer() throws Exception {
        PaymentServer server = new PaymentServer(CATALOGUE);
        TestDevice.useServer("payment", server.url());
        return server;
    }

    static SellMainActivity open() {
        sController = Robolectric.buildActivity(SellMainActivity.class,
                AppIntents.buildSellMainIntent(RuntimeEnvironment.getApplication())).setup();
        shadowOf(getMainLooper()).idle();
        return sController.get();
    }

    /** Re-creates the open shop as the system does on a configuration change. */
    static SellMainActivity recreate() {
        sController.recreate();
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
