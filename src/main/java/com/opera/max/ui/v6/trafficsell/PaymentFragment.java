/*
 * Runs the payment screen for one SellProduct: it shows the product from the arguments, lists the
 * payment options, and drives a purchase through the manager from getManager(). A tap on an option
 * moves the int state from idle to submitting, and that sends the purchase request.
 * onPurchaseResult and onOrderResult then move it to waiting, paid or a failure state, and while
 * waiting it polls the order status on a main-thread Handler. Every change goes through setState,
 * which runs that state's side effect and then lets notifyHostListener show or dismiss the
 * loading, waiting and failure dialogs. onPause cancels the request and returns to idle.
 */
package com.opera.max.ui.v6.trafficsell;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.opera.max.core.order.OrderClient;
import com.opera.max.core.payment.WeChatPayer;
import com.opera.max.statistics.DrarinoStatsReporter;
import com.opera.max.statistics.TrafficRechargeEvent;
import com.opera.max.util.EventBus;
import com.opera.max.util.Statistics;

import java.util.ArrayList;
import java.util.List;

public class PaymentFragment extends SellBaseFragment {
    // 0 idle, 1 submitting, 2 submit failed, 3 waiting for server result, 4 paid, 5 and 6 query failed
    private int state;
    /**
     * The product from the arguments: bindProduct shows it, onPhoneCleared builds the request from
     * it, and saveToHistory needs it to be non-null.
     */
    private SellProduct product;
    /**
     * Created on the main looper in onCreateView, so the delayed status polls run on the UI
     * thread.
     */
    private Handler handler;
    /**
     * Number of status polls scheduled for the current payment, counted by both setState(3) and
     * onOrderResult code 2000.
     */
    private int retryCount;
    /**
     * The option picked by the last accepted tap; onPhoneCleared reads it when the state becomes
     * 1.
     */
    private PaymentOption pendingPayment;

    private TextView packageText;
    private TextView originalPriceText;
    private TextView discountPriceText;
    private TextView descriptionText;
    private TextView operatorText, phoneText;
    private TextView activityNameText, activityContentText, activityTitleText;
    private View activityContainer;

    private SellDialogs.LoadingDialog loadingDialog;
    private ListView paymentList;
    private SellDialogs.LoadingDialog waitingDialog;
    private View rootView;

    /**
     * One row of the payment list: a string resource for the label, a drawable resource for the
     * icon, and the pay type string that goes into the purchase request.
     */
    private class PaymentOption {
        private final int labelRes;
        private final int iconRes;
        private final String type;

        public PaymentOption(int labelRes, int iconRes, String type) {
            this.labelRes = labelRes;
            this.iconRes = iconRes;
            this.type = type;
        }
    }

    /**
     * Only the Alipay option is added, so the list shows a single row; getItem returns the
     * position, not the option.
     */
    private class PaymentAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private final List options = new ArrayList();

        public PaymentAdapter() {
            inflater = LayoutInflater.from(getActivity());

            options.add(new PaymentOption(TrafficSellUtils.getStringResId("v5_sell_alipay"), TrafficSellUtils.getDrawableResId("sell_ic_alipay"), OrderClient.PayTypes.ALIPAY));

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return options.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (null == convertView) {
                convertView = inflater.inflate(TrafficSellUtils.getLayoutResId("v5_sell_payment_item"), null);
            }
            final PaymentOption option = (PaymentOption) options.get(position);
            TextView title = (TextView) convertView.findViewById(TrafficSellUtils.getIdResId("v5_sell_payment_name"));
            title.setText(option.labelRes);
            ImageView logo = (ImageView) convertView.findViewById(TrafficSellUtils.getIdResId("v5_sell_payment_logo"));
            logo.setImageResource(option.iconRes);
            // The listener is set again on every bind, so a recycled row always starts a payment
            // with the option at its current position.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startPayment(option);
                }
            });
            return convertView;
        }
    }

    /**
     * Returns null for a null item, so callers must check; the product is stored as a Serializable
     * under "PRODUCT" and onCreateView reads it back.
     */
    public static PaymentFragment newInstance(SellProduct item) {
        if (item != null) {
            PaymentFragment fragment = new PaymentFragment();
            Bundle bundle = new Bundle();

            bundle.putSerializable("PRODUCT", item);
            fragment.setArguments(bundle);
            return fragment;
        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        handler = new Handler(Looper.getMainLooper());
        rootView = inflater.inflate(TrafficSellUtils.getLayoutResId("v5_sell_fragment_payment"), container, false);
        paymentList = (ListView) rootView.findViewById(TrafficSellUtils.getIdResId("v5_sell_payment_list"));
        packageText = (TextView) rootView.findViewById(TrafficSellUtils.getIdResId("v5_sell_pay_order_package"));
        originalPriceText = (TextView) rootView.findViewById(TrafficSellUtils.getIdResId("v5_sell_pay_order_original_price"));
        discountPriceText = (TextView) rootView.findViewById(TrafficSellUtils.getIdResId("v5_sell_pay_order_discount_price"));
        descriptionText = (TextView) rootView.findViewById(TrafficSellUtils.getIdResId("v5_sell_pay_order_description"));
        operatorText = (TextView) rootView.findViewById(TrafficSellUtils.getIdResId("v5_sell_pay_operator"));
        phoneText = (TextView) rootView.findViewById(TrafficSellUtils.getIdResId("v5_sell_pay_phone"));

        activityTitleText = (TextView) rootView.findViewById(TrafficSellUtils.getIdResId("v5_sell_pay_activity_title"));
        activityNameText = (TextView) rootView.findViewById(TrafficSellUtils.getIdResId("v5_sell_pay_act_title"));
        activityContentText = (TextView) rootView.findViewById(TrafficSellUtils.getIdResId("v5_sell_pay_act_content"));
        activityContainer = rootView.findViewById(TrafficSellUtils.getIdResId("v5_sell_activity_container"));

        paymentList.setAdapter(new PaymentAdapter());
        // This runs before the dialogs below exist, and it touches none of them because
        // notifyHostListener does nothing while the fragment is not resumed.
        setState(0);

        Bundle args = getArguments();
        // A missing or wrong-typed argument leaves product null; the screen then shows no product,
        // and a tap falls back to idle in onPhoneCleared.
        if (args != null && args.getSerializable("PRODUCT") instanceof SellProduct) {
            SellProduct item = (SellProduct) args.getSerializable("PRODUCT");
            assert item != null;
            if (item != null) {
                product = item;
                bindProduct(product);
            }
        }
        loadingDialog = new SellDialogs.LoadingDialog(TrafficSellUtils.getStringResId("v5_sell_loading"));
        waitingDialog = new SellDialogs.LoadingDialog(TrafficSellUtils.getStringResId("v5_sell_wait_server_result"));

        createManager();
        return rootView;
    }

    private void bindProduct(SellProduct item) {
        if (item != null) {
            descriptionText.setText(TextUtils.isEmpty(item.getDesc()) ? "" : item.getDesc());
            discountPriceText.setText(TrafficSellUtils.formatYen(item.getFee()));
            // The original price is filled in only when it is above the fee. For example, fee 8
            // and original 10 shows both prices, while fee 10 and original 10 leaves that text as
            // the layout has it.
            if (item.getFee() < item.getOriginalPrice()) {
                originalPriceText.setText(TrafficSellUtils.formatYen(item.getOriginalPrice()));
            }
            operatorText.setText(item.getOperator());
            phoneText.setText(item.getPhone());
            if (!TextUtils.isEmpty(item.getPackageName())) {
                // The package suffix string is appended only when the name does not already
                // contain it, so it never appears twice.
                if (item.getPackageName().contains(getString(TrafficSellUtils.getStringResId("v5_sell_package")))) {
                    packageText.setText(item.getPackageName());
                } else {
                    packageText.setText(item.getPackageName() + getString(TrafficSellUtils.getStringResId("v5_sell_package")));
                }
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // Registering lets IntentWrapper events reach onEventMainThread, which passes the wrapped
        // intent to the manager.
        EventBus.register(this);
        super.onAttach(activity);
    }

    public void onEventMainThread(IntentWrapper wrapper) {
        getManager().handleIntent(wrapper.intent);
    }

    @Override
    public void onDetach() {
        // A null token removes every pending callback, so no queued status poll calls the manager
        // after detach.
        handler.removeCallbacksAndMessages(null);
        EventBus.unregister(this);
        super.onDetach();
    }

    @Override
    protected String getTitle() {
        return getString(TrafficSellUtils.getStringResId("v5_sell_pay_order"));
    }

    @Override
    protected int getLayoutResId() {
        return 8;
    }

    @Override
    protected boolean popIfShown() {
        if (!isShowing()) {
            return false;
        }

        // After a successful payment (state 4), Back finishes the whole activity instead of
        // returning to the previous screen.
        if (state == 4) {
            getActivity().finish();
            return true;
        }
        return super.popIfShown();
    }

    @Override
    public void onResume() {
        // Replays the current state into the dialogs, because notifyHostListener ignores changes
        // made while the fragment is not resumed.
        notifyHostListener();
        super.onResume();
    }

    @Override
    public void onPause() {
        if (loadingDialog.isAdded()) {
            loadingDialog.dismiss();
        }

        // Leaving the screen abandons the purchase in progress and returns to idle, so a later tap
        // starts a fresh one.
        getManager().cancelPurchaseRequest();
        setState(0);
        super.onPause();
    }

    /**
     * true shows the success container and hides the payment-method header and list; false does
     * the reverse.
     */
    private void setPaymentVisible(boolean visible) {
        rootView.findViewById(TrafficSellUtils.getIdResId("v5_sell_pay_methond")).setVisibility(!visible ? View.VISIBLE : View.GONE);
        paymentList.setVisibility(!visible ? View.VISIBLE : View.GONE);
        rootView.findViewById(TrafficSellUtils.getIdResId("v5_sell_pay_successed_container")).setVisibility(!visible ? View.GONE : View.VISIBLE);
    }

    /**
     * Runs from setState(1). With a product and a chosen option, it reports the chosen pay type,
     * sends a request with the phone, pay type and product id through getManager().purchase, and
     * records the step. Otherwise it goes back to idle so the list accepts taps again.
     */
    private void onPhoneCleared() {
        if (product != null && pendingPayment != null) {
            if (pendingPayment.type.equals(OrderClient.PayTypes.ALIPAY)) {
                Statistics.reportSellChoiceAliPay();
            } else if (pendingPayment.type.equals(OrderClient.PayTypes.WEIXIN)) {
                Statistics.reportSellChoiceWxPay();
            }

            OrderClient.PurchaseRequest request = new OrderClient.PurchaseRequest();
            request.phone = product.getPhone();
            request.payType = pendingPayment.type;
            request.product = new OrderClient.Product();
            request.product.productId = product.getProductId();
            getManager().purchase(activity, request);
            DrarinoStatsReporter.getInstance().recordEvent(
                    new TrafficRechargeEvent(product.getPhone(), TrafficRechargeEvent.RechargeStep.REVOKE_PAY_UI));
        } else {
            setState(0);
        }
    }

    /**
     * The waiting dialog stays only in state 3, and the loading dialog is dismissed only in states
     * 0 and 2. States 2, 5 and 6 show their failure dialog and then drop straight back to 0.
     */
    private void notifyHostListener() {
        if (isResumed()) {
            if (state != 3) {
                waitingDialog.dismiss();
            }

            if (state == 2 || state == 0) {
                loadingDialog.dismiss();
            }
            switch (state) {
                case 1:
                    TrafficSellUtils.showDialog(getFragmentManager(), loadingDialog);
                    break;
                case 2:
                    TrafficSellUtils.showDialog(getFragmentManager(), new SellDialogs.PayFailedDialog());
                    setState(0);
                    break;
                case 4:
                    break;
                case 3:
                    TrafficSellUtils.showDialog(getFragmentManager(), waitingDialog);
                    break;
                case 5:
                case 6:
                    TrafficSellUtils.showDialog(getFragmentManager(), new SellDialogs.QueryFailedDialog());
                    setState(0);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sets the field first, then runs the state's side effect, then notifyHostListener. A side
     * effect may call setState again: state 1 can fall back to 0, and state 3 can end in 6 and
     * then 0. The lock is reentrant and notifyHostListener reads the field, so the innermost state
     * decides what is shown.
     */
    private synchronized void setState(int statue) {
        state = statue;
        switch (statue) {
            case 1:
                onPhoneCleared();
                break;
            case 4:
                setPaymentVisible(true);
                saveToHistory();
                break;
            case 3:
                scheduleRetry();
                break;
            case 2:
                setPaymentVisible(false);
                break;
            case 5:
                setPaymentVisible(false);
                break;
            case 6:
                setPaymentVisible(false);
                break;
        }

        notifyHostListener();
    }

    @Override
    public void onPurchaseResult(int result) {
        switch (result) {
            case 1000:
            case 2000:
                setState(3);
                break;
            case 1003:
            case 2002:
                break;
            default:
                setState(2);
                break;
        }
    }

    @Override
    public void onOrderResult(int result, OrderClient.Order order) {
        switch (result) {
            case 1000:
                setState(4);
                showActivity(order);
                if (product != null) {
                    DrarinoStatsReporter.getInstance().recordEvent(
                            new TrafficRechargeEvent(product.getPhone(), TrafficRechargeEvent.RechargeStep.COMPLETE_PAYMENT));
                }
                break;
            case 1001:
            case 1002:
                setState(6);
                break;
            case 2000:
                scheduleRetry();
                break;
            default:
                setState(5);
                break;
        }
    }

    /**
     * Shows the activity block only for an order with a title, and hides it again if isBlank
     * treats that title as blank. A blank result title hides the name line; otherwise the name is
     * set and the content text becomes 16sp. The content body is set in both cases.
     */
    private void showActivity(OrderClient.Order order) {
        if (order == null || TextUtils.isEmpty(order.activityTitle)) {
            return;
        }

        activityContainer.setVisibility(View.VISIBLE);
        activityTitleText.setVisibility(View.VISIBLE);
        if (isBlank(order.activityTitle)) {
            activityContainer.setVisibility(View.GONE);
            activityTitleText.setVisibility(View.GONE);
            return;
        } else {
            activityTitleText.setText(order.activityTitle);
        }

        if (isBlank(order.activityResultTitle)) {
            activityNameText.setVisibility(View.GONE);
        } else {
            activityNameText.setText(order.activityResultTitle);
            activityContentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        }
        activityContentText.setText(order.activityResultBody);
    }

    /**
     * The literal four-letter string "null" counts as blank, as do null and "".
     */
    private boolean isBlank(String str) {
        return TextUtils.isEmpty(str) || str.equals("null");
    }

    // Polls the order status up to 5 times with a growing delay, then gives up.
    private void scheduleRetry() {
        // The delay is retryCount * 2000 ms after the increment, so the five polls wait 2, 4, 6, 8
        // and 10 seconds; the sixth call gives up with state 6.
        if (retryCount < 5) {
            retryCount += 1;
            handler.removeCallbacks(null);
            handler.postDelayed(new Runnable() {
                         @Override
                         public void run() {
                             getManager().queryOrderStatus();
                         }
                     }, retryCount * 2000
            );
        } else {
            setState(6);
            // The counter is reset when the retries run out and again when a new payment starts.
            retryCount = 0;
        }
    }

    /**
     * Called when the state becomes 4, so product must be set; the record carries the product's
     * title and phone.
     */
    private void saveToHistory() {
        HistoryItem item = new HistoryItem(product.getTitle(), product.getPhone());
        SellHistory.saveRecord(getActivity(), item);
    }

    /**
     * Only a shown screen in the idle state accepts a tap, so taps during a running payment are
     * ignored. A WeChat option without WeChat available shows a toast and leaves the state idle.
     */
    private void startPayment(PaymentOption option) {
        if (isShowing() && state == 0 && option != null) {
            if (option.type.equals(OrderClient.PayTypes.WEIXIN) && !WeChatPayer.getInstance().isAvailable()) {
                Toast.makeText(getActivity(), TrafficSellUtils.getStringResId("v5_sell_wx_not_install"), Toast.LENGTH_SHORT).show();
            } else {
                pendingPayment = option;
                retryCount = 0;
                setState(1);
            }
        }
    }
}
