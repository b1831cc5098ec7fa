/*
 * Shows an app usage card for one month in a given data mode, starting at the current month, and
 * keeps it aligned with the clock. The host activity is expected to implement MonthlyListener;
 * through it, the host hears of span changes and of this fragment's creation and destruction.
 * onCreateView sets up the card and calls refreshTimeSpan. applyTimeSpan then chooses between a
 * callback on the card and a time-change listener. Pause, resume and view destruction reach the
 * card as visibility events.
 */
package com.opera.max.ui.v2;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.TimeRange;
import com.opera.max.web.IconCache;
import com.opera.max.web.TimeManager;
import com.drarino.safedata.R;

public class MonthlyFragment extends OperatorBrandingFragment {


    public static Fragment newInstance(TimelineDataMode dataMode) {
        Fragment fragment = new MonthlyFragment();
        fragment.setArguments(dataMode.toBundle());
        return fragment;
    }

    public TimelineDataMode getDataMode() {
        return dataMode;
    }

    public interface MonthlyListener {
        void onTimeSpanChanged(long monthStartMillis);
        void onAttached(MonthlyFragment fragment);
        void onDetached(MonthlyFragment fragment);
    }

    private MonthlyListener listener;

    private IconCache iconsCache;
    private AppsUsageCard usageCard;
    private TimeRange timeSpan;

    /**
     * Registered only while the month span does not contain now. A time change that puts now
     * inside the span switches to the current month.
     */
    private TimeManager.TimeListener timeChangeListener = new TimeManager.TimeListener() {
        @Override
        public void onTimeChanged(int changeType) {
            if (timeSpan.containsNow())
                refreshTimeSpan();
        }
    };

    /**
     * Resets the span to the current month, reports its start to the host, then reapplies the
     * span.
     */
    private void refreshTimeSpan() {
        timeSpan = TimeRange.thisMonth();
        if (listener != null)
            listener.onTimeSpanChanged(timeSpan.getStart());
        applyTimeSpan();
    }

    /**
     * When the span contains now, dayListener goes to the card and the time-change listener stays
     * removed. Otherwise the listener is added, and the earlier removal keeps it from being
     * registered twice. The card is null before onCreateView.
     */
    private void applyTimeSpan() {
        boolean inFuture = timeSpan.containsNow();

        TimeManager.getInstance().removeListener(timeChangeListener);
        if (!inFuture)
            TimeManager.getInstance().addListener(timeChangeListener);

        if (usageCard != null)
            usageCard.setTimeSpan(timeSpan, inFuture ? dayListener : null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        iconsCache = new IconCache(getActivity(), 16);
        dataMode = TimelineDataMode.fromBundle(getArguments(), TimelineDataMode.Mobile);

        setBrandingEnabled(dataMode == TimelineDataMode.Mobile);
        // onAttach ran first, so the listener is already set if the host implements
        // MonthlyListener.
        if (listener != null)
            listener.onAttached(this);
    }

    private TimelineDataMode dataMode = TimelineDataMode.Mobile;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.v2_fragment_monthly, container, false);

        usageCard = (AppsUsageCard)v.findViewById(R.id.v2_card_apps_usage);
        usageCard.initDataMode(dataMode);
        usageCard.setIconsCache(iconsCache);

        // Applies the initial span once the card exists.
        refreshTimeSpan();
        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A host that does not implement MonthlyListener leaves listener null; every use of it
            // checks for null.
            listener = (MonthlyListener)activity;
        } catch (ClassCastException ex) {
            assert(false);
            ex.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        dispatchVisibility(VisibilityContract.VisibilityAction.HIDE);
    }

    @Override
    public void onResume() {
        super.onResume();
        dispatchVisibility(VisibilityContract.VisibilityAction.SHOW);
    }

    @Override
    public void onDestroyView() {
        // applyTimeSpan may have added this listener; removing it stops callbacks after the view
        // is gone.
        TimeManager.getInstance().removeListener(timeChangeListener);
        dispatchVisibility(VisibilityContract.VisibilityAction.REMOVE);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (listener != null)
            listener.onDetached(this);

        if (iconsCache != null) {
            iconsCache.release();
            iconsCache = null;
        }
    }

    /**
     * Looks the card up in the current view; nothing is dispatched when there is no view.
     */
    private void dispatchVisibility(VisibilityContract.VisibilityAction visibility) {
        View v = getView();
        assert v != null;
        if (v != null) {
            AppsUsageCard usageCard = (AppsUsageCard)v.findViewById(R.id.v2_card_apps_usage);
            assert usageCard != null;
            if (usageCard != null)
                usageCard.onVisibilityEvent(visibility);
        }
    }

    public void scrollToTop() {
        if (usageCard != null)
            usageCard.scrollToTop();
    }

    /**
     * Lets the host show another month; the card is updated only once the view exists.
     */
    public void setTimeSpan(TimeRange range) {
        timeSpan = range;
        applyTimeSpan();
    }

    /**
     * Given to the card while the span contains now; when fired, it moves the fragment to the
     * current month.
     */
    private final TimeManager.TimeCallback dayListener = new TimeManager.TimeCallback() {
        @Override
        public void onFire() {
            refreshTimeSpan();
        }
    };
}
