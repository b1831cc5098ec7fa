/*
 * Runs the traffic-package sales screen. The user enters or picks a phone number, the fragment
 * asks the order manager for the packages sold for that number, and the packages are shown in a
 * three-per-row grid. onPhoneReady starts a fetch and shows a spinner. onProductListResult feeds
 * the answer into updatePackageView, which chooses one of five visual states through showState.
 * Tapping a priced package opens the payment screen. EventBus events received between onAttach and
 * onDetach start the system contact picker or fill in a chosen contact.
 */
package com.opera.max.ui.v6.trafficsell;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.opera.max.core.order.OrderClient;
import com.opera.max.statistics.DrarinoStatsReporter;
import com.opera.max.statistics.TrafficRechargeEvent;
import com.opera.max.ui.v2.UiUtils;
import com.opera.max.util.EventBus;
import com.opera.max.util.Statistics;
import com.opera.max.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class SellMainFragment extends SellBaseFragment implements SellPhoneAutoFillView.OnPhoneReadyListener {

    private TextView operatorText;
    private TextView requestDescText;
    private TextView activityText;
    private Button tryAgainButton;
    private Button faqButton;
    private TextView commentText;
    /**
     * The contact whose number was last sent for a package query; it is reused by the retry button
     * and by the package click that builds an order.
     */
    private HistoryItem selectedContact;
    private SellPhoneAutoFillView phoneInput;
    private GridView productGrid;
    private ProductAdapter adapter;
    private SellStepTextView stepView;
    private ImageView loadingView;
    private View loadingContainer;
    private View failedContainer;
    private Animation loadingAnimation;
    /**
     * True while a product-list request is pending; onPhoneReady ignores new numbers until
     * onProductListResult or onPhoneCleared resets it.
     */
    private boolean busy;
    /**
     * Last list received from the manager, kept so loadProducts can show its titles greyed out
     * after the number is cleared.
     */
    private OrderClient.ProductList productPackage;
    /**
     * Number of the last query, attached to the statistics event once packages arrive.
     */
    private String phoneNumber = "";

    @Override
    protected String getTitle() {
        return getString(TrafficSellUtils.getStringResId("v5_sell_traffic_sell"));
    }

    @Override
    protected int getLayoutResId() {
        // Returns 0; onCreateView inflates its layout by name itself.
        return 0;
    }

    @Override
    protected void onPrepare() {
        // Only acts while this fragment is visible, opening the order-record screen in its place.
        if (isShowing()) {
            replaceFragment(this, new OrderRecordFragment());
            Statistics.reportSellOrderRecordClick();
        }
    }

    @Override
    protected boolean popIfShown() {
        // Closing the hosting activity and returning true consumes the back action while this
        // screen is shown.
        if (isShowing()) {
            getActivity().finish();
            return true;
        }
        return false;
    }

    @Override
    public void onProductListResult(int code, OrderClient.ProductList productPackage) {
        // Cleared first so the retry button and a new number can start another fetch.
        busy = false;
        updatePackageView(code, productPackage);
        this.productPackage = productPackage;
        // The event is recorded only when at least one package came back, so empty or failed
        // answers are not counted.
        if (productPackage != null && productPackage.products != null && productPackage.products.size() > 0) {
            DrarinoStatsReporter.getInstance().recordEvent(new TrafficRechargeEvent(phoneNumber, TrafficRechargeEvent.RechargeStep.GET_TRAFFIC_DATA_PACKAGE));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(TrafficSellUtils.getLayoutResId("v5_sell_fragment_main"), container, false);
        productGrid = (GridView) rootView.findViewById(TrafficSellUtils.getIdResId("v5_sell_product_grid"));
        phoneInput = (SellPhoneAutoFillView) rootView.findViewById(TrafficSellUtils.getIdResId("sell_input_phone"));
        stepView = (SellStepTextView) rootView.findViewById(TrafficSellUtils.getIdResId("v5_sell_step_view"));
        failedContainer = rootView.findViewById(TrafficSellUtils.getIdResId("v5_sell_failed_container"));
        loadingView = (ImageView) rootView.findViewById(TrafficSellUtils.getIdResId("v5_sell_loading"));
        loadingContainer = rootView.findViewById(TrafficSellUtils.getIdResId("v5_sell_loading_container"));
        requestDescText = (TextView) rootView.findViewById(TrafficSellUtils.getIdResId("v5_sell_request_des"));
        tryAgainButton = (Button) rootView.findViewById(TrafficSellUtils.getIdResId("v5_sell_try_again"));
        operatorText = (TextView) rootView.findViewById(TrafficSellUtils.getIdResId("v5_sell_operator"));
        activityText = (TextView) rootView.findViewById(TrafficSellUtils.getIdResId("v5_sell_product_activity"));
        commentText = (TextView) rootView.findViewById(TrafficSellUtils.getIdResId("v5_sell_product_comment"));
        tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isShowing()) {
                    // Retry resends the query for the last contact; busy is already false because
                    // the failed result reset it.
                    onPhoneReady(selectedContact);
                }
            }
        });
        faqButton = (Button) rootView.findViewById(TrafficSellUtils.getIdResId("v5_sell_faq"));
        // Underlines the FAQ button text, with anti-aliasing so the line is drawn smoothly.
        faqButton.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        faqButton.getPaint().setAntiAlias(true);
        faqButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isShowing()) {
                    notifyHostListener();
                }
            }
        });

        // The adapter and grid must exist before showState(0) below, because that state fills the
        // grid with placeholders and resizes it.
        adapter = new ProductAdapter();
        productGrid.setAdapter(adapter);
        // Creates the manager that onPhoneReady and onPhoneCleared later reach through getManager,
        // so it must be created before the phone listener is set.
        createManager();
        phoneInput.setOnPhoneReadyListener(this);
        loadingAnimation = AnimationUtils.loadAnimation(getActivity(), TrafficSellUtils.getAnimResId("v5_sell_loading"));
        showState(0);
        DrarinoStatsReporter.getInstance().recordEvent(new TrafficRechargeEvent("", TrafficRechargeEvent.RechargeStep.ENTER_TRAFFIC_RECHARGE_PAGE));
        return rootView;
    }

    private void notifyHostListener() {
        Intent intent = new Intent(getActivity(), SellFaqActivity.class);
        startActivity(intent);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registering here and unregistering in onDetach means the onEventMainThread handlers only
        // get events while the fragment is attached.
        EventBus.register(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        EventBus.unregister(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Request code 1 matches the contact picker started from
                // onEventMainThread(SellPlaceholder).
                case 1:
                    TrafficSellUtils.ContactInfo contactInfo = TrafficSellUtils.queryContact(data.getData(), getActivity());
                    // A missing contact, or one with no phones, clears the input; several phones
                    // go to a choice dialog; exactly one phone is filled in directly.
                    if (contactInfo == null || contactInfo.phones.size() == 0) {
                        phoneInput.setContact(null);
                    } else if (contactInfo.phones.size() > 1) {
                        TrafficSellUtils.showDialog(getFragmentManager(), new SellDialogs.ContactChoiceDialog(getActivity(), contactInfo));
                    } else if (contactInfo.phones.size() == 1) {
                        HistoryItem contact = new HistoryItem(contactInfo.name, (String) contactInfo.phones.get(0));
                        phoneInput.setContact(contact);
                    }
                    break;
            }
        }
    }

    public void onEventMainThread(ContactInfo contact) {
        phoneInput.setContact(new HistoryItem(contact.phone, contact.name));
    }

    /**
     * A SellPlaceholder event opens the system contact picker, and the pick returns through
     * onActivityResult with code 1.
     */
    public void onEventMainThread(SellPlaceholder holder) {
        final Intent requestIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        getActivity().startActivityForResult(requestIntent, 1);
    }

    @Override
    public void onPhoneReady(HistoryItem contactInfo) {
        // Reported before the checks, so every call counts, including ignored null or busy ones.
        Statistics.reportSellInputPhoneComplete();
        if (contactInfo == null) {
            return;
        }
        if (busy) {
            return;
        }
        selectedContact = contactInfo;
        // Numbers that pass hasPhoneNumber trigger a fetch and the loading state; others get a
        // message and the idle grid.
        if (TrafficSellUtils.hasPhoneNumber(contactInfo.getPhone())) {
            OrderClient.ProductQuery query = new OrderClient.ProductQuery();
            query.phone = contactInfo.getPhone();
            getManager().fetchProductList(query);
            busy = true;
            // The number is stored only after the request is sent, for the statistics event in
            // onProductListResult.
            phoneNumber = contactInfo.getPhone();
            showState(1);
        } else {
            operatorText.setText(getString(TrafficSellUtils.getStringResId("v5_sell_not_support_this_number")));
            // showState(0) hides the operator text, so it is shown again afterwards to display the
            // message.
            showState(0);
            operatorText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPhoneCleared() {
        // Cancels the pending fetch and clears busy so a new number is accepted, then returns to
        // the placeholder grid.
        getManager().cancelProductListRequest();
        busy = false;
        showState(0);
    }

    private void updatePackageView(int code, OrderClient.ProductList packages) {
        // Try Again state
        if (code == 1001) {
            showState(2);
        } else if (code == 1000 && packages != null) {
            // The label joins province and operator with no separator, and it is hidden while the
            // operator is empty.
            if (TextUtils.isEmpty(packages.operator)) {
                operatorText.setVisibility(View.INVISIBLE);
            } else {
                operatorText.setVisibility(View.VISIBLE);
                operatorText.setText(packages.province + packages.operator);
            }
            if (packages.products != null && packages.products.size() > 0) {
                // A non-empty list gives the grid state 3; an empty or null list gives state 4.
                adapter.setProducts(packages.products);
                showState(3);
            } else {
                // No packages available for this number
                showState(4);
            }
            if (!TextUtils.isEmpty(packages.activityBody)) {
                activityText.setVisibility(View.VISIBLE);
                activityText.setText(packages.activityBody);
            } else {
                activityText.setVisibility(View.GONE);
            }
        } else {
            showState(4);
        }
    }

    /**
     * Fills the grid with disabled entries for the idle state: six titled placeholders if no list
     * has arrived, else the last list's products with ids and prices cleared and operator,
     * province and activity text removed, so only the titles remain.
     */
    private void loadProducts() {
        if (productPackage == null || productPackage.products == null || productPackage.products.size() == 0) {
            productPackage = new OrderClient.ProductList();
            productPackage.products.add(fillProduct("10M", new OrderClient.Product()));
            productPackage.products.add(fillProduct("30M", new OrderClient.Product()));
            productPackage.products.add(fillProduct("70M", new OrderClient.Product()));
            productPackage.products.add(fillProduct("150M", new OrderClient.Product()));
            productPackage.products.add(fillProduct("500M", new OrderClient.Product()));
            productPackage.products.add(fillProduct("1G", new OrderClient.Product()));
        } else {
            productPackage.operator = null;
            productPackage.province = null;
            productPackage.activityTitle = null;
            productPackage.activityBody = null;
            for (int i = 0; i < productPackage.products.size(); i++) {
                fillProduct(null, productPackage.products.get(i));
            }
        }
        // Passing code 1000 makes updatePackageView take its list branch; the list is never empty
        // here, so it ends in showState(3).
        updatePackageView(1000, productPackage);
    }

    /**
     * Sets fee and original price to -1, which makes bindProduct draw the item as disabled and not
     * clickable; a null or empty title keeps the product's own title.
     */
    private OrderClient.Product fillProduct(String title, OrderClient.Product product) {
        product.productId = "invalide";
        if (!TextUtils.isEmpty(title)) {
            product.title = title;
        }
        product.originalPrice = -1;
        product.fee = -1;
        return product;
    }

    private class ProductAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        /**
         * Raw list holding OrderClient.Product items, cast in getView.
         */
        private List products = new ArrayList();

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            resizeGrid();
        }

        public ProductAdapter() {
            inflater = LayoutInflater.from(getActivity());
        }

        public void setProducts(List products) {
            // Null or empty lists are ignored, so the grid keeps its earlier items.
            if (products != null && products.size() > 0) {
                this.products = products;
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return products.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        @SuppressLint("InflateParams")
        public View getView(final int position, View convertView, ViewGroup parent) {
            ProductViewHolder holder;
            // New rows are inflated and get a holder stored as their tag; recycled rows reuse the
            // holder from that tag.
            if (convertView == null) {
                holder = new ProductViewHolder();
                convertView = inflater.inflate(TrafficSellUtils.getLayoutResId("v5_sell_product_item_view"), null);
                holder.bindViews(convertView);
            } else {
                holder = (ProductViewHolder) convertView.getTag();
            }
            holder.bindProduct(convertView, (OrderClient.Product) products.get(position));
            return convertView;
        }

        /**
         * Sets the grid height to fit every row, counting three items per row and rounding up,
         * measured from a freshly made first item. For example, 7 items give 7/3 = 2 rows plus 1
         * for the remainder, so 3 rows and a height of 3 item heights plus 2 vertical paddings.
         */
        public void resizeGrid() {
            if (getCount() == 0) {
                return;
            }
            int s = getCount() / 3;
            if (getCount() % 3 != 0) {
                s += 1;
            }
            View listItem = getView(0, null, productGrid);
            // measure(0, 0) passes UNSPECIFIED specs, so the item reports its natural height.
            listItem.measure(0, 0);
            int totalHeight = (listItem.getMeasuredHeight()) * s;
            if (s > 0){
                int verticalPadding = getResources().getDimensionPixelSize(TrafficSellUtils.getDimenResId("v5_sell_gridview_vertical_padding"));
                totalHeight += (verticalPadding * (s - 1));
            }
            ViewGroup.LayoutParams params = productGrid.getLayoutParams();
            params.height = totalHeight;
            productGrid.setLayoutParams(params);
        }

        private class ProductViewHolder {
            private TextView packageNameText;
            private TextView discountPriceText;
            private TextView originalPriceText;
            private View continueView;

            private void bindViews(View rootView) {
                packageNameText = (TextView) rootView.findViewById(TrafficSellUtils.getIdResId("v5_sell_product_package_name"));
                discountPriceText = (TextView) rootView.findViewById(TrafficSellUtils.getIdResId("v5_sell_product_discount_price"));
                originalPriceText = (SellDiscountTextView) rootView.findViewById(TrafficSellUtils.getIdResId("v5_sell_product_original_price"));
                continueView = rootView.findViewById(TrafficSellUtils.getIdResId("v5_sell_product_price_continue"));
                // The holder is stored as the tag so getView can reuse it for a recycled row.
                rootView.setTag(this);
            }

            private void bindProduct(final View rootView, final OrderClient.Product product) {
                packageNameText.setText(product.title);
                // A fee of zero or more means a real priced package; the -1 set by fillProduct
                // means a placeholder, drawn greyed out.
                if (product.fee >= 0) {
                    rootView.setPadding(0, UiUtils.dpToPx(12f), 0, UiUtils.dpToPx(12f));
                    ViewUtils.setBackgroundResource(rootView,
                            TrafficSellUtils.getDrawableResId("v5_sell_product_view_bk"), true);
                    packageNameText.setTextColor(getResources().getColorStateList(
                            TrafficSellUtils.getDrawableResId("v5_sell_product_txt")));
                    continueView.setVisibility(View.VISIBLE);
                    discountPriceText.setText(TrafficSellUtils.formatYuan(product.fee));
                    originalPriceText.setText(TrafficSellUtils.formatYuan(product.originalPrice));
                    // The original price is shown only when it is above the fee; with a fee of 500
                    // and an original price of 500 it is hidden.
                    if (product.fee >= product.originalPrice) {
                        originalPriceText.setVisibility(View.GONE);
                    } else {
                        originalPriceText.setVisibility(View.VISIBLE);
                    }
                    rootView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (isShowing()) {
                                Statistics.reportSellChoiceTrafficPackage();
                                // The order takes the operator label text and the selected
                                // contact's phone, so it relies on a successful fetch having set
                                // both.
                                SellProduct order = new SellProduct(product, operatorText.getText().toString(),
                                        selectedContact.getPhone());
                                order.setContactName(selectedContact.getName());
                                PaymentFragment fragment = PaymentFragment.newInstance(order);
                                replaceFragment(SellMainFragment.this, fragment);
                            }
                        }
                    });
                } else {
                    ViewUtils.setBackgroundResource(rootView,
                            TrafficSellUtils.getDrawableResId("v5_sell_product_view_bk_invalid"), true);
                    packageNameText.setTextColor(getResources().getColor(
                            TrafficSellUtils.getColorResId("sell_gray_bd")));
                    continueView.setVisibility(View.GONE);
                    rootView.setPadding(0, UiUtils.dpToPx(27f), 0, UiUtils.dpToPx(27f));
                    // A recycled row may still hold a click listener from an earlier priced
                    // binding; making it not clickable stops that listener firing.
                    rootView.setClickable(false);
                }
            }
        }
    }

    /**
     * States: 0 idle placeholder grid, 1 loading spinner, 2 failure with retry, 3 package grid, 4
     * failure without retry showing the no-package text.
     */
    public void showState(int state) {
        // Stops the spinner on every change, so leaving state 1 ends the animation.
        loadingView.clearAnimation();
        switch (state) {
            case 0:
                activityText.setText("");
                commentText.setVisibility(View.VISIBLE);
                stepView.setVisibility(View.VISIBLE);
                failedContainer.setVisibility(View.GONE);
                operatorText.setVisibility(View.INVISIBLE);
                productGrid.setVisibility(View.VISIBLE);
                // loadProducts runs state 3 inside this case, which hides the loading container
                // and the step view that the lines above showed.
                loadProducts();
                faqButton.setVisibility(View.VISIBLE);
                break;
            case 1:
                activityText.setText("");
                commentText.setVisibility(View.GONE);
                stepView.setVisibility(View.GONE);
                failedContainer.setVisibility(View.GONE);
                loadingContainer.setVisibility(View.VISIBLE);
                productGrid.setVisibility(View.GONE);
                // The spinner runs only in this state; the next showState call clears it.
                loadingView.startAnimation(loadingAnimation);
                operatorText.setVisibility(View.INVISIBLE);
                faqButton.setVisibility(View.GONE);
                break;
            case 2:
                stepView.setVisibility(View.GONE);
                commentText.setVisibility(View.GONE);
                failedContainer.setVisibility(View.VISIBLE);
                loadingContainer.setVisibility(View.GONE);
                tryAgainButton.setVisibility(View.VISIBLE);
                productGrid.setVisibility(View.GONE);
                operatorText.setVisibility(View.INVISIBLE);
                faqButton.setVisibility(View.GONE);
                break;
            case 3:
                commentText.setVisibility(View.VISIBLE);
                stepView.setVisibility(View.GONE);
                failedContainer.setVisibility(View.GONE);
                loadingContainer.setVisibility(View.GONE);
                productGrid.setVisibility(View.VISIBLE);
                faqButton.setVisibility(View.VISIBLE);
                break;
            case 4:
                stepView.setVisibility(View.GONE);
                commentText.setVisibility(View.GONE);
                failedContainer.setVisibility(View.VISIBLE);
                loadingContainer.setVisibility(View.GONE);
                requestDescText.setVisibility(View.VISIBLE);
                tryAgainButton.setVisibility(View.GONE);
                productGrid.setVisibility(View.GONE);
                // setText gets a string resource id here, which TextView resolves to the text.
                requestDescText.setText(TrafficSellUtils.getStringResId("v5_sell_no_valid_package"));
                faqButton.setVisibility(View.VISIBLE);
                break;
        }
    }
}
