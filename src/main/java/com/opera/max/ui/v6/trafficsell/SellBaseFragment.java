/*
 * Base for the sale screens' fragments, which share static state: the registered host activity,
 * its title listener and whichever fragment was most recently attached or unhidden. A fragment
 * becomes current on attach or when it is shown again. On resume or when unhidden, it pushes its
 * title and layout id to the host. replaceFragment moves between screens by hiding one fragment
 * and adding or showing the next on the back stack. Each fragment owns an OrderClient that it
 * creates through createManager. On destroy it cancels every pending request on that client, so
 * createManager must run before the fragment is destroyed.
 */
package com.opera.max.ui.v6.trafficsell;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;

import com.opera.max.core.order.OrderClient;

import java.util.List;

abstract class SellBaseFragment extends Fragment implements OrderClient.OrderListener {
    /**
     * Static fields, so every fragment instance sees the same host, the same current fragment and
     * the same activity until unregister clears them.
     */
    private static FragmentHostListener hostListener;
    private static SellBaseFragment current;
    protected static Activity activity;
    private OrderClient manager;

    /**
     * The activity must implement FragmentHostListener, or the cast throws ClassCastException.
     */
    public static void register(Activity activity) {
        SellBaseFragment.activity = activity;
        SellBaseFragment.hostListener = (FragmentHostListener) activity;
    }

    /**
     * Clears only when the same activity is passed, so an old activity's late unregister cannot
     * wipe out a newer activity's registration.
     */
    public static void unregister(Activity activity) {
        if (SellBaseFragment.activity == activity) {
            SellBaseFragment.hostListener = null;
            SellBaseFragment.activity = null;
        }
    }

    protected void onPrepare() {
    }

    /**
     * Returns true when this fragment was visible and the top back-stack entry was popped, which
     * undoes the last replaceFragment transaction.
     */
    protected boolean popIfShown() {
        if (isShowing()) {
            activity.getFragmentManager().popBackStack();
            return true;
        }
        return false;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Showing the fragment again, as happens when the back stack pops a hide/show pair, makes
        // it current again and re-announces its title.
        if (!hidden) {
            markCurrent();
            notifyHostListener();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        notifyHostListener();
    }

    @Override
    public void onDestroy() {
        // getManager returns the field that createManager sets, so these calls depend on
        // createManager having run earlier.
        getManager().cancelPurchaseRequest();
        getManager().cancelOrdersRequest();
        getManager().cancelProductListRequest();
        getManager().cancelQueryRequest();
        super.onDestroy();
    }

    private void markCurrent() {
        if (current != this) {
            current = this;
        }
    }

    public static SellBaseFragment getCurrent() {
        return current;
    }

    /**
     * Does nothing when no activity is registered; the keyboard is hidden before the switch.
     */
    protected static void replaceFragment(SellBaseFragment current, SellBaseFragment next) {
        if (activity == null || activity.getFragmentManager() == null) {
            return;
        }
        TrafficSellUtils.hideKeyboard(activity);
        FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
        // The first time, the next fragment is added into the sale container; after that, the
        // existing instance is only shown, so it keeps its state.
        if (!next.isAdded()) {
            transaction.hide(current).add(TrafficSellUtils.getIdResId("v5_sale_fragment_container"), next);
        } else {
            transaction.hide(current).show(next);
        }
        // Putting the transaction on the back stack lets a back press reverse both the hide and
        // the add/show together.
        transaction.addToBackStack(null);
        // This commit is allowed even after the activity has saved its state. The cost is that the
        // change can be lost if that state is restored.
        transaction.commitAllowingStateLoss();
    }

    /**
     * The host receives both the title string and the layout resource id from the concrete
     * fragment.
     */
    private void notifyHostListener() {
        if (hostListener != null) {
            hostListener.onTitleChanged(getTitle());
            hostListener.onTitleResChanged(getLayoutResId());
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        markCurrent();
    }

    public void createManager() {
        manager = new OrderClient();
        manager.setListener(this);
    }

    protected abstract String getTitle();
    protected abstract int getLayoutResId();

    public OrderClient getManager() {
        return manager;
    }

    /**
     * Empty defaults let each subclass override only the OrderClient results it handles.
     */
    @Override
    public void onProductListResult(int status, OrderClient.ProductList products) {
    }

    @Override
    public void onPurchaseResult(int status) {
    }

    @Override
    public void onOrderResult(int status, OrderClient.Order order) {
    }

    @Override
    public void onOrdersResult(int status, List<OrderClient.Order> orders) {
    }

    public interface FragmentHostListener  {
        void onTitleChanged(String title);
        void onTitleResChanged(int stage);
    }

    /**
     * A fragment counts as showing only while it is added, not detached and not being removed;
     * hidden fragments still pass this check.
     */
    public boolean isShowing() {
        return !isDetached() && isAdded() && !isRemoving();
    }
}
