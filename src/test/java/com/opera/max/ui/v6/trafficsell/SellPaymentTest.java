package com.opera.max.ui.v6.trafficsell;

import android.app.Fragment;
import android.content.Context;
import android.widget.GridView;
import android.widget.ListView;

import com.alipay.sdk.app.PayTask;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SellPaymentTest {
    private PaymentServer server;
    private SellMainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = SellScreen.startServer();
    }

    @After
    public void tearDown() {
        PayTask.setAnswerForTest(null);
        SellScreen.close();
        server.stop();
    }

    /** The plan list for 138 0013 8000, then its 30M pack: the order screen. */
    private void openOrder() throws Exception {
        activity = SellScreen.open();
        SellScreen.typeNumber(activity, "13800138000");
        SellScreen.await(new SellScreen.Condition() {
            @Override
            public boolean holds() {
                return SellScreen.shown(activity, "v5_sell_operator");
            }
        });
        GridView grid = SellScreen.view(activity, "v5_sell_product_grid");
        grid.getAdapter().getView(1, null, grid).performClick();
        SellScreen.await(new SellScreen.Condition() {
            @Override
            public boolean holds() {
                return SellScreen.view(activity, "v5_sell_payment_list") != null;
            }
        });
        assertEquals("Confirm order", activity.getTitle().toString());
    }

    private void payWithAlipay() {
        ListView methods = SellScreen.view(activity, "v5_sell_payment_list");
        methods.getAdapter().getView(0, null, methods).performClick();
    }

    private void awaitCalls(final String path, final int count) throws Exception {
        SellScreen.await(new SellScreen.Condition() {
            @Override
            public boolean holds() throws Exception {
                return server.bodies(path).size() == count;
            }
        });
    }

    /**
     * Lets the screen's time pass until it has polled the order status the given number of times
     * and the server has answered the last poll.
     */
    private void awaitPolls(final int count) throws Exception {
        SellScreen.await(new SellScreen.Condition() {
            @Override
            public boolean holds() {
                if (server.answeredCount("/api/v1/order/query") == count) {
                    return true;
                }
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                return false;
            }
        });
        assertEquals(count, server.bodies("/api/v1/order/query").size());
    }

    private Fragment dialog() {
        return activity.getFragmentManager().findFragmentByTag("dialog");
    }

    /**
     * Paying makes the order on the server and hands its Alipay order info to Alipay, which
     * answers unpaid: the answer is sent back to the server, no status is polled, the order stays
     * unpaid and the number is not kept in the history.
     */
    @Test
    public void alipayAnswersUnpaid() throws Exception {
        openOrder();
        assertEquals("30M data pack", SellScreen.text(activity, "v5_sell_pay_order_package"));
        assertEquals("¥5", SellScreen.text(activity, "v5_sell_pay_order_discount_price"));
        assertEquals("13800138000", SellScreen.text(activity, "v5_sell_pay_phone"));
        assertEquals("Beijing China Mobile", SellScreen.text(activity, "v5_sell_pay_operator"));

        payWithAlipay();
        awaitCalls("/api/v1/upload_alipay_result", 1);
        JSONObject purchase = server.bodies("/api/v1/product/purchase").get(0);
        assertEquals("13800138000", purchase.getString("phone"));
        assertEquals(10002, purchase.getInt("product_id"));
        assertEquals("alipay", purchase.getString("pay_type"));
        assertEquals("out_trade_no=\"T0001\"&subject=\"30M\"&total_fee=\"5\"", PayTask.getLastOrderInfo());
        assertTrue(server.bodies("/api/v1/upload_alipay_result").get(0).getString("alipay_raw_result")
                .startsWith("resultStatus={6001}"));
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertEquals(0, server.bodies("/api/v1/order/query").size());
        assertEquals(100, server.order("T0001").getInt("status_code"));
        assertFalse(SellScreen.shown(activity, "v5_sell_pay_successed_container"));
        assertTrue(SellScreen.shown(activity, "v5_sell_payment_list"));
        assertEquals("", activity.getSharedPreferences("PREF_SELL_HISTORY", Context.MODE_PRIVATE)
                .getString("RECORES", ""));
    }

    /**
     * While Alipay says the payment is being processed, the order status is polled until the server
     * says it is done: then the screen shows it paid, the number goes to the history and back
     * closes the shop.
     */
    @Test
    public void pollEndsWhenServerSaysPaid() throws Exception {
        PayTask.setAnswerForTest("resultStatus={8000};memo={};result={}");
        openOrder();
        payWithAlipay();
        awaitCalls("/api/v1/upload_alipay_result", 1);
        assertTrue(dialog() instanceof SellDialogs.LoadingDialog);

        awaitPolls(1);
        assertEquals("T0001", server.bodies("/api/v1/order/query").get(0).getString("trade_no"));
        assertFalse(SellScreen.shown(activity, "v5_sell_pay_successed_container"));

        server.setStatus("T0001", 400);
        awaitPolls(2);
        SellScreen.await(new SellScreen.Condition() {
            @Override
            public boolean holds() {
                return SellScreen.shown(activity, "v5_sell_pay_successed_container");
            }
        });
        assertFalse(SellScreen.shown(activity, "v5_sell_payment_list"));
        assertFalse(dialog() != null && dialog().isAdded());
        String history = activity.getSharedPreferences("PREF_SELL_HISTORY", Context.MODE_PRIVATE)
                .getString("RECORES", "");
        JSONObject record = new org.json.JSONArray(history).getJSONObject(0);
        assertEquals("30M", record.getString("name"));
        assertEquals("138 0013 8000", record.getString("phone"));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Re-created while it waits for the order's status (as on turning the phone), the shop keeps
     * no spinner that nothing would end.
     */
    @Test
    public void recreatedWhileWaitingKeepsNoSpinner() throws Exception {
        PayTask.setAnswerForTest("resultStatus={8000};memo={};result={}");
        openOrder();
        payWithAlipay();
        awaitCalls("/api/v1/upload_alipay_result", 1);
        assertTrue(dialog() instanceof SellDialogs.LoadingDialog);

        activity = SellScreen.recreate();
        assertFalse(dialog() != null && dialog().isAdded());
    }

    /** A server that never says the order is paid: after five polls the screen says it cannot tell. */
    @Test
    public void pollGivesUpAfterFiveTries() throws Exception {
        PayTask.setAnswerForTest("resultStatus={8000};memo={};result={}");
        openOrder();
        payWithAlipay();
        awaitCalls("/api/v1/upload_alipay_result", 1);
        awaitPolls(5);
        SellScreen.await(new SellScreen.Condition() {
            @Override
            public boolean holds() {
                return dialog() instanceof SellDialogs.QueryFailedDialog;
            }
        });
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertEquals(5, server.bodies("/api/v1/order/query").size());
        assertFalse(SellScreen.shown(activity, "v5_sell_pay_successed_container"));
    }

    /**
     * An answer of "paid" whose signature is not Alipay's is a failed payment: no poll, the order
     * stays unpaid.
     */
    @Test
    public void paidAnswerWithoutAlipaySignatureFails() throws Exception {
        PayTask.setAnswerForTest("resultStatus={9000};memo={};result={success=\"true\"&out_trade_no=\"T0001\""
                + "&sign_type=\"RSA\"&sign=\"AAAA\"}");
        openOrder();
        payWithAlipay();
        awaitCalls("/api/v1/upload_alipay_result", 1);
        SellScreen.await(new SellScreen.Condition() {
            @Override
            public boolean holds() {
                return dialog() instanceof SellDialogs.PayFailedDialog;
            }
        });
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertEquals(0, server.bodies("/api/v1/order/query").size());
        assertEquals(100, server.order("T0001").getInt("status_code"));
        assertTrue(SellScreen.shown(activity, "v5_sell_payment_list"));
    }
}
