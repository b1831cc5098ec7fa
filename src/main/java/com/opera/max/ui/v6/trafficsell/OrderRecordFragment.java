/*
 * Shows a paged list of orders fetched through the manager made by createManager, asking for
 * PAGE_SIZE records per request as the user scrolls to the bottom. onCreateView builds the views
 * and starts the first load. loadRecords sets the status field to mark which kind of request is
 * running, and onOrdersResult uses that status to route the reply. A full-load reply goes to
 * handleResult, which replaces the list and picks one of four screen states; a paging reply goes
 * to appendResult, which adds a page. Status returns to idle after each reply, which is what
 * allows the next load.
 */
package com.opera.max.ui.v6.trafficsell;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.opera.max.core.order.OrderClient;

import java.util.ArrayList;
import java.util.List;

public class OrderRecordFragment extends SellBaseFragment {

    /**
     * Rows requested per fetch; a reply with at least this many rows is taken to mean another page
     * exists.
     */
    private static final int PAGE_SIZE = 10;
    /**
     * Progress row under the list, made visible only while a further page is being fetched.
     */
    private View footerView;
    private ListView listView;
    private TextView emptyView;
    private View loadingView;
    private View tryAgainView;
    private RecordAdapter adapter;
    /**
     * Page number passed to fetchOrders; starts at 0 and goes up by one after each successful
     * non-empty reply, so a retry after a failure asks for the same page again.
     */
    private int pageIndex;
    private int state;
    private Animation loadingAnimation;
    /**
     * Whether the last successful page was full; false until the first page arrives, so scrolling
     * cannot start paging before that.
     */
    private boolean hasMore;
    /**
     * One of the STATUS_ values; it keeps loadRecords from starting a second request while one is
     * running and tells onOrdersResult how to treat the reply.
     */
    private int status;

    /**
     * STATUS_FETCH_FAILED marks a first or retry load that replaces the whole list, and
     * STATUS_FETCHING marks a paging load that appends to it.
     */
    private static final int STATUS_IDLE = 0;
    private static final int STATUS_FETCH_FAILED = 1;
    private static final int STATUS_FETCHING = 2;

    /**
     * Screen states for showState; each one decides which of the list, loading, empty and
     * try-again views are visible.
     */
    private static final int STATE_SUCCESS = 0;
    private static final int STATE_EMPTY = 1;
    private static final int STATE_LOADING = 2;
    private static final int STATE_FAILED = 3;

    @Override
    protected String getTitle() {
        return getString(TrafficSellUtils.getStringResId("v5_sell_order_record"));
    }

    @Override
    protected int getLayoutResId() {
        return 4;
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(TrafficSellUtils.getLayoutResId("v5_sell_fragment_record"), container, false);

        // Inflated without a parent so that addFooterView can attach it; kept hidden until paging
        // starts.
        footerView = inflater.inflate(TrafficSellUtils.getLayoutResId("v5_sell_listview_footer"), null);
        footerView.setVisibility(View.GONE);

        listView = (ListView) rootView.findViewById(TrafficSellUtils.getIdResId("v5_sell_record_list"));
        listView.setOnScrollListener(scrollListener);
        // The footer is added before setAdapter, so it counts as a row in the list's item count
        // that the scroll listener compares against.
        listView.addFooterView(footerView);

        emptyView = (TextView) rootView.findViewById(TrafficSellUtils.getIdResId("v5_sell_no_content"));

        loadingView = rootView.findViewById(TrafficSellUtils.getIdResId("v5_sell_loading"));
        
        tryAgainView = rootView.findViewById(TrafficSellUtils.getIdResId("v5_sell_try_again"));
        // Retry repeats a full load with the current pageIndex, which a failed reply never
        // advanced.
        tryAgainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadRecords(false);
            }
        });

        adapter = new RecordAdapter();
        listView.setAdapter(adapter);

        loadingAnimation = AnimationUtils.loadAnimation(getActivity(), TrafficSellUtils.getAnimResId("v5_sell_loading"));

        // The manager must exist before loadRecords runs, because loadRecords calls
        // getManager().fetchOrders.
        createManager();

        loadRecords(false);

        return rootView;
    }

    /**
     * Routes a fetch reply by the status set in loadRecords. A paging reply is appended and the
     * footer hidden, a full-load reply goes through handleResult, and a reply that arrives while
     * idle is dropped. Status is reset to idle in every case so that the next scroll or retry can
     * fetch.
     */
    @Override
    public void onOrdersResult(int result, List orders) {

        if (status == STATUS_FETCHING) {

            appendResult(result, orders);

            footerView.setVisibility(View.GONE);

        } else if (status == STATUS_FETCH_FAILED) {

            handleResult(result, orders);

        }
        setStatus(STATUS_IDLE);

    }


    /**
     * Synchronized writer for status; every change to status in this class goes through here.
     */
    private synchronized void setStatus(int status) {
        this.status = status;
    }


    /**
     * Starts the next page once scrolling stops with the last row on screen and no fetch running.
     */
    private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

            if (scrollState == SCROLL_STATE_IDLE) {
                if (view.getAdapter() != null && view.getAdapter().getCount() != 0) {
                    // The count here includes the footer row, so the bottom is reached when the
                    // footer's position is visible.
                    if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
                        if (status == STATUS_IDLE) {
                            loadRecords(true);
                        }
                    }
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    };

    /**
     * Starts a fetch only when idle. A paging call marks FETCHING and shows the footer, but only
     * if hasMore is set. A full load marks FETCH_FAILED and shows the loading state. The request
     * uses the current pageIndex.
     */
    private void loadRecords(boolean paging) {
        if (status == STATUS_IDLE) {

            if (paging) {
                if (hasMore) {
                    setStatus(STATUS_FETCHING);
                    footerView.setVisibility(View.VISIBLE);
                }
            } else {

                setStatus(STATUS_FETCH_FAILED);
                showState(STATE_LOADING);
            }

            getManager().fetchOrders(PAGE_SIZE, pageIndex);
        }
    }

    /**
     * Handles a full-load reply. Code 1000 with rows shows the list and replaces its items. Code
     * 1000 with no rows, or any code other than 1001, shows the empty message. Code 1001 shows the
     * failure message with the retry button.
     */
    private void handleResult(int result, List orders) {
        switch (result) {
            case 1000: {

                if (TrafficSellUtils.isListEmpty(orders)) {
                    showState(STATE_EMPTY);
                } else {

                    pageIndex++;

                    // For example, 10 rows gives hasMore true and 7 rows gives false, which stops
                    // further paging.
                    hasMore = orders.size() >= PAGE_SIZE;

                    showState(STATE_SUCCESS);

                    adapter.setItems(orders);

                }

                break;
            }
            case 1001: {
                showState(STATE_FAILED);
                break;
            }
            default: {
                showState(STATE_EMPTY);
                break;
            }
        }
    }

    /**
     * Handles a paging reply. Only code 1000 with rows advances pageIndex, updates hasMore and
     * appends. Anything else leaves the list and the paging position unchanged, so the next scroll
     * to the bottom asks for the same page while hasMore stays true.
     */
    private void appendResult(int result, List orders) {

        boolean success = 1000 == result;
        boolean isEmpty = TrafficSellUtils.isListEmpty(orders);

        if (success && !isEmpty) {
            pageIndex++;

            hasMore = orders.size() >= PAGE_SIZE;

            adapter.appendItems(orders);
        }

    }


    /**
     * Clears any animation first so that the loading view carries the animation only in
     * STATE_LOADING, then shows just the views of the given state. The empty view also serves as
     * the failure message.
     */
    private void showState(int state) {
        this.state = state;

        loadingView.clearAnimation();

        switch (this.state) {
            case STATE_SUCCESS: {
                listView.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                tryAgainView.setVisibility(View.GONE);

                break;
            }
            case STATE_EMPTY: {
                listView.setVisibility(View.GONE);
                loadingView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                tryAgainView.setVisibility(View.GONE);
                emptyView.setText(TrafficSellUtils.getStringResId("v5_order_record_empty"));

                break;
            }
            case STATE_LOADING: {
                listView.setVisibility(View.GONE);
                loadingView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                tryAgainView.setVisibility(View.GONE);

                loadingView.setAnimation(loadingAnimation);

                break;
            }
            case STATE_FAILED: {
                listView.setVisibility(View.GONE);
                loadingView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                emptyView.setText(TrafficSellUtils.getStringResId("v5_sell_request_failed"));
                tryAgainView.setVisibility(View.VISIBLE);

                break;
            }
        }
    }

    /**
     * True for null, for empty text, and for the literal text "null"; bind treats all of these as
     * having no value.
     */
    private boolean isEmptyText(String text) {
        return TextUtils.isEmpty(text) || text.equals("null");
    }


    /**
     * Adapter over the fetched orders. items starts as an empty list, then holds the list object
     * passed to setItems rather than a copy, so appendItems adds to that same list.
     */
    private class RecordAdapter extends BaseAdapter {
        private List items;
        private final LayoutInflater inflater;

        public RecordAdapter() {
            inflater = LayoutInflater.from(getActivity());
            items = new ArrayList();
        }

        public void appendItems(List items) {
            boolean isEmpty = TrafficSellUtils.isListEmpty(items);
            if (!isEmpty) {

                if (this.items == null) {
                    this.items = items;
                } else {
                    this.items.addAll(items);
                }

                notifyDataSetChanged();
            }
        }

        /**
         * A null or empty list is ignored, leaving the rows already shown.
         */
        public void setItems(List items) {

            boolean isEmpty = TrafficSellUtils.isListEmpty(items);
            if (!isEmpty) {

                this.items = items;

                notifyDataSetChanged();
            }

        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Reuses a recycled row view together with the ViewHolder stored in its tag, and inflates
         * and looks up views only when no recycled view is given. Each item is cast to
         * OrderClient.Order.
         */
        @SuppressLint("InflateParams")
        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(TrafficSellUtils.getLayoutResId("v5_sell_record_item_view"), null);
                holder = new ViewHolder();
                holder.bindViews(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.bind((OrderClient.Order) items.get(i));
            return convertView;
        }
    }


    /**
     * Caches a row's text views so that getView looks them up once per inflated row.
     */
    private class ViewHolder {
        private TextView dateView;
        private TextView statusView;
        private TextView titleView;
        private TextView phoneView;
        private TextView amountView;
        private TextView paymentView;
        private TextView activityView;

        private void bindViews(View convertView) {
            dateView = (TextView) convertView.findViewById(TrafficSellUtils.getIdResId("v5_sell_item_date"));
            statusView = (TextView) convertView.findViewById(TrafficSellUtils.getIdResId("v5_sell_item_status"));
            titleView = (TextView) convertView.findViewById(TrafficSellUtils.getIdResId("v5_sell_item_title"));

            phoneView = (TextView) convertView.findViewById(TrafficSellUtils.getIdResId("v5_sell_item_phone"));
            amountView = (TextView) convertView.findViewById(TrafficSellUtils.getIdResId("v5_sell_item_amount"));
            paymentView = (TextView) convertView.findViewById(TrafficSellUtils.getIdResId("v5_sell_item_payment"));
            activityView = (TextView) convertView.findViewById(TrafficSellUtils.getIdResId("v5_sell_item_activity_title"));
        }

        /**
         * Fills a row from one order. The title is the recharge string followed by order.title,
         * and the fee goes through formatYen.
         */
        public void bind(OrderClient.Order order) {

            dateView.setText(order.timestamp);
            statusView.setText(order.status);
            titleView.setText(getString(TrafficSellUtils.getStringResId("v5_sell_recharge")) + order.title);

            phoneView.setText(order.phone);
            amountView.setText(TrafficSellUtils.formatYen(order.fee));

            // payType must not be null, since equals is called on it.
            if (order.payType.equals("alipay")) {
                paymentView.setText(getString(TrafficSellUtils.getStringResId("v5_sell_alipay")));
            } else if (order.payType.equals("weixin")) {
                paymentView.setText(getString(TrafficSellUtils.getStringResId("v5_sell_weixin_pay")));
            }

            // Status code 400 gets the green color and every other code gets gray.
            if (order.statusCode == 400) {
                statusView.setTextColor(getResources().getColor(TrafficSellUtils.getColorResId("sell_pay_status_green")));
            } else {
                statusView.setTextColor(getResources().getColor(TrafficSellUtils.getColorResId("sell_gray_21")));
            }

            // The activity line shows only when both the title and the body have text; they are
            // joined by two spaces.
            if (isEmptyText(order.activityResultTitle) || isEmptyText(order.activityResultBody)) {
                activityView.setVisibility(View.GONE);
            } else {
                activityView.setVisibility(View.VISIBLE);
                activityView.setText(order.activityResultTitle + "  " + order.activityResultBody);
            }

        }


    }
}
