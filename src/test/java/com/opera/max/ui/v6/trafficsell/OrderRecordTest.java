package com.opera.max.ui.v6.trafficsell;

import android.graphics.Color;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.opera.max.util.DeviceInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OrderRecordTest {
    private PaymentServer server;
    private SellMainActivity activity;
    /** The order record screen's views (the plan list, hidden under it, has ids of the same names). */
    private View records;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh server, stopped in tearDown, so orders from one test do not show
        // in another.
        server = SellScreen.startServer();
    }

    @After
    public void tearDown() {
        SellScreen.close();
        server.stop();
    }

    /** The shop's "Orders" menu item, then the first page of orders on screen. */
    private ListView openRecords(final String shownId) throws Exception {
        activity = SellScreen.open();
        // clickMenuItem returns false when no item with this id handled the click, which fails the
        // assert.
        assertTrue(shadowOf(activity).clickMenuItem(Menu.FIRST));
        shadowOf(getMainLooper()).idle();
        assertTrue(SellBaseFragment.getCurrent() instanceof OrderRecordFragment);
        // Views are looked up under this fragment's root, because the plan list behind it reuses
        // the same id names.
        records = SellBaseFragment.getCurrent().getView();
        // The shownId view becomes visible only after the first reply, so the test waits for it
        // instead of idling once.
        SellScreen.await(new SellScreen.Condition() {
            @Override
            public boolean holds() {
                return SellScreen.view(records, shownId).isShown();
            }
        });
        assertEquals("Orders", activity.getTitle().toString());
        return SellScreen.view(records, "v5_sell_record_list");
    }

    /** The list scrolled to its end and left there, as a user asks for more. */
    private void scrollToEnd(ListView list) {
        // Selecting the last row, the footer, scrolls the list to its end.
        list.setSelection(list.getCount() - 1);
        shadowOf(getMainLooper()).idle();
        // reportScrollStateChange is not public, so it is called by reflection. Touch followed by
        // idle is the state change the list's scroll listener sees when a user's scroll stops.
        ReflectionHelpers.callInstanceMethod(AbsListView.class, list, "reportScrollStateChange",
                ReflectionHelpers.ClassParameter.from(int.class, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL));
        ReflectionHelpers.callInstanceMethod(AbsListView.class, list, "reportScrollStateChange",
                ReflectionHelpers.ClassParameter.from(int.class, AbsListView.OnScrollListener.SCROLL_STATE_IDLE));
    }

    /**
     * The client's orders come newest first, ten to a page; scrolling to the end of the list
     * fetches the next ten, which follow without repeats.
     */
    @Test
    public void ordersComeInPages() throws Exception {
        String uid = DeviceInfo.getUniqueId();
        for (int i = 0; i < 15; i++) {
            // Order i uses pack i % 6. The last one made (i == 14) has status 100, shown as
            // Unpaid; the others have 400, shown as Done.
            server.addOrder(uid, "13800138000", i % 6, i == 14 ? 100 : 400);
        }
        // An order of another device, which must not appear: the counts below hold only this uid's
        // 15 orders.
        server.addOrder("another-phone", "13900000000", 0, 400);
        final ListView list = openRecords("v5_sell_record_list");
        // Ten orders and the footer.
        assertEquals(11, list.getCount());
        assertEquals(10, server.bodies("/api/v1/order/list").get(0).getInt("limit"));
        View newest = list.getAdapter().getView(0, null, list);
        // Newest first: order 14 uses pack 14 % 6 = 2, the 70M pack.
        assertEquals("Top-up: 70M", SellScreen.text(newest, "v5_sell_item_title"));
        assertEquals("Unpaid", SellScreen.text(newest, "v5_sell_item_status"));
        assertEquals("¥9.5", SellScreen.text(newest, "v5_sell_item_amount"));
        assertEquals("Alipay", SellScreen.text(newest, "v5_sell_item_payment"));
        assertEquals("13800138000", SellScreen.text(newest, "v5_sell_item_phone"));
        TextView done = SellScreen.view(list.getAdapter().getView(1, null, list), "v5_sell_item_status");
        assertEquals("Done", done.getText().toString());
        assertEquals(Color.parseColor("#43A047"), done.getCurrentTextColor());

        scrollToEnd(list);
        SellScreen.await(new SellScreen.Condition() {
            @Override
            public boolean holds() {
                // 16 is the 15 orders plus the footer, once the second page of five has arrived.
                return list.getCount() == 16;
            }
        });
        // skip is 1 on the second request after 10 rows were shown, so it counts pages, not rows.
        assertEquals(1, server.bodies("/api/v1/order/list").get(1).getInt("skip"));
        // The eleventh newest order is the fifth one made.
        View eleventh = list.getAdapter().getView(10, null, list);
        // Row 10 from the newest of 15 is order 14 - 10 = 4, which uses pack 4 % 6 = 4, shown as
        // 500M.
        assertEquals("Top-up: 500M", SellScreen.text(eleventh, "v5_sell_item_title"));
        // Only two list requests: the short second page did not make the screen ask again.
        assertEquals(2, server.bodies("/api/v1/order/list").size());
    }

    /** A server that fails offers to try again; after a short page, scrolling adds no rows. */
    @Test
    public void failedLoadOffersRetry() throws Exception {
        // The server fails from the first request, so the list never shows and the retry view
        // appears.
        server.failing = true;
        openRecords("v5_sell_try_again");
        assertEquals("Could not load. Check the network and try again.", SellScreen.text(records, "v5_sell_no_content"));
        assertFalse(SellScreen.view(records, "v5_sell_record_list").isShown());

        server.failing = false;
        String uid = DeviceInfo.getUniqueId();
        for (int i = 0; i < 3; i++) {
            // These orders are added before the retry, so the second request finds three.
            server.addOrder(uid, "18600000000", i, 400);
        }
        SellScreen.view(records, "v5_sell_try_again").performClick();
        final ListView list = SellScreen.view(records, "v5_sell_record_list");
        SellScreen.await(new SellScreen.Condition() {
            @Override
            public boolean holds() {
                return list.isShown();
            }
        });
        // Three orders plus the footer.
        assertEquals(4, list.getCount());
        assertFalse(SellScreen.view(records, "v5_sell_try_again").isShown());
        scrollToEnd(list);
        SellScreen.await(new SellScreen.Condition() {
            @Override
            public boolean holds() {
                // The scroll still sends a request. The test waits until it is answered, then
                // idles, so any rows it added would be in the count.
                return server.answeredCount("/api/v1/order/list") == 2;
            }
        });
        shadowOf(getMainLooper()).idle();
        assertEquals(4, list.getCount());
    }

    /** No orders at all: the screen says so. */
    @Test
    public void noOrders() throws Exception {
        // An empty server that is not failing shows the no-content view with its own text, not the
        // load error.
        openRecords("v5_sell_no_content");
        assertEquals("No orders yet", SellScreen.text(records, "v5_sell_no_content"));
        assertFalse(SellScreen.view(records, "v5_sell_try_again").isShown());
    }
}
