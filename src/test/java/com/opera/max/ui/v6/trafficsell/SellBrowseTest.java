package com.opera.max.ui.v6.trafficsell;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SellBrowseTest {
    private PaymentServer server;

    @Before
    public void setUp() throws Exception {
        server = SellScreen.startServer();
    }

    @After
    public void tearDown() {
        SellScreen.close();
        server.stop();
    }

    private void awaitRequests(final int count) throws Exception {
        SellScreen.await(new SellScreen.Condition() {
            @Override
            public boolean holds() throws Exception {
                return server.bodies("/api/v1/product/list").size() == count;
            }
        });
    }

    /**
     * A typed number is sent to the payment server, and its operator's packs fill the grid. (The
     * FAQ link opens the FAQ screen.)
     */
    @Test
    public void typedNumberListsItsPacks() throws Exception {
        final SellMainActivity activity = SellScreen.open();
        GridView grid = SellScreen.view(activity, "v5_sell_product_grid");
        // Before a number: the six placeholder packs, none of them for sale.
        assertEquals(6, grid.getAdapter().getCount());
        View placeholder = grid.getAdapter().getView(1, null, grid);
        assertEquals("30M", SellScreen.text(placeholder, "v5_sell_product_package_name"));
        assertFalse(placeholder.isClickable());
        SellScreen.view(activity, "v5_sell_faq").performClick();
        assertEquals(SellFaqActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        SellScreen.typeNumber(activity, "13800138000");
        assertEquals("138 0013 8000", SellScreen.text(activity, "v5_sell_auto_fill_phone"));
        awaitRequests(1);
        assertEquals("13800138000", server.bodies("/api/v1/product/list").get(0).getString("phone"));
        SellScreen.await(new SellScreen.Condition() {
            @Override
            public boolean holds() {
                return SellScreen.shown(activity, "v5_sell_operator");
            }
        });
        assertEquals("Beijing China Mobile", SellScreen.text(activity, "v5_sell_operator"));
        View pack = grid.getAdapter().getView(2, null, grid);
        assertEquals("70M", SellScreen.text(pack, "v5_sell_product_package_name"));
        assertEquals("9.5元", SellScreen.text(pack, "v5_sell_product_discount_price"));
        assertEquals("10元", SellScreen.text(pack, "v5_sell_product_original_price"));
        assertEquals(View.VISIBLE, SellScreen.view(pack, "v5_sell_product_original_price").getVisibility());
        // Where the fee is the full price, no struck-through price.
        View full = grid.getAdapter().getView(0, null, grid);
        assertEquals(View.GONE, SellScreen.view(full, "v5_sell_product_original_price").getVisibility());
    }

    /** A number that no operator has gets no packs; one that is no mobile number is not sent. */
    @Test
    public void numbersWithoutPacks() throws Exception {
        final SellMainActivity activity = SellScreen.open();
        SellScreen.typeNumber(activity, "17000000000");
        awaitRequests(1);
        SellScreen.await(new SellScreen.Condition() {
            @Override
            public boolean holds() {
                return SellScreen.shown(activity, "v5_sell_request_des");
            }
        });
        assertEquals("No data packs for this number", SellScreen.text(activity, "v5_sell_request_des"));
        assertFalse(SellScreen.shown(activity, "v5_sell_product_grid"));
        assertFalse(SellScreen.shown(activity, "v5_sell_try_again"));

        SellScreen.<TextView>view(activity, "v5_sell_auto_fill_phone").setText("");
        SellScreen.typeNumber(activity, "23800138000");
        assertEquals("This number is not supported", SellScreen.text(activity, "v5_sell_operator"));
        assertTrue(SellScreen.shown(activity, "v5_sell_operator"));
        assertEquals(1, server.bodies("/api/v1/product/list").size());
    }

    /** When the server cannot be reached the screen offers to try again, which asks once more. */
    @Test
    public void unreachableServerOffersRetry() throws Exception {
        final SellMainActivity activity = SellScreen.open();
        server.failing = true;
        SellScreen.typeNumber(activity, "18600000000");
        awaitRequests(1);
        SellScreen.await(new SellScreen.Condition() {
            @Override
            public boolean holds() {
                return SellScreen.shown(activity, "v5_sell_try_again");
            }
        });
        assertFalse(SellScreen.shown(activity, "v5_sell_product_grid"));

        server.failing = false;
        SellScreen.view(activity, "v5_sell_try_again").performClick();
        awaitRequests(2);
        SellScreen.await(new SellScreen.Condition() {
            @Override
            public boolean holds() {
                return SellScreen.shown(activity, "v5_sell_operator");
            }
        });
        assertEquals("Shanghai China Unicom", SellScreen.text(activity, "v5_sell_operator"));
        assertTrue(SellScreen.shown(activity, "v5_sell_product_grid"));
        assertFalse(SellScreen.shown(activity, "v5_sell_try_again"));
    }

    /**
     * The contact icon opens the system's contact picker; the picked contact's one mobile number
     * fills the field and its packs are asked for. A contact with two numbers asks which one.
     */
    @Test
    public void pickedContactNumbers() throws Exception {
        ContactsProvider.install();
        final SellMainActivity activity = SellScreen.open();
        SellScreen.view(activity, "v5_sell_auto_fill_action").performClick();
        shadowOf(getMainLooper()).idle();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.getData());

        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "1")));
        shadowOf(getMainLooper()).idle();
        assertEquals("139 1234 5678", SellScreen.text(activity, "v5_sell_auto_fill_phone"));
        awaitRequests(1);
        assertEquals("13912345678", server.bodies("/api/v1/product/list").get(0).getString("phone"));

        SellScreen.view(activity, "v5_sell_auto_fill_action").performClick();
        pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "2")));
        shadowOf(getMainLooper()).idle();
        // the question outlives the screen's re-creation (as on turning the phone)
        SellMainActivity turned = SellScreen.recreate();
        SellDialogs.ContactChoiceDialog choice =
                (SellDialogs.ContactChoiceDialog) turned.getFragmentManager().findFragmentByTag("dialog");
        ListView numbers = SellScreen.view(choice.getView(), "v5_sell_listview");
        assertEquals(2, numbers.getAdapter().getCount());
        View second = numbers.getAdapter().getView(1, null, numbers);
        assertEquals("18612345678  (Li Lei)", SellScreen.text(second, "v5_sell_phone"));
        SellScreen.view(second, "v5_sell_phone").performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("186 1234 5678", SellScreen.text(turned, "v5_sell_auto_fill_phone"));
        awaitRequests(2);
        assertEquals("18612345678", server.bodies("/api/v1/product/list").get(1).getString("phone"));
    }
}
