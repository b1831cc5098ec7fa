/*
 * Shows a scrollable per-day timeline for one data mode, starting at today, and keeps the shown
 * day aligned with the clock. The host activity is expected to implement DailyListener; through
 * it, the host learns the start of each visible timeline group and hears when this fragment is
 * created and destroyed. onCreateView builds the timeline and wires its listeners and tab control,
 * then calls refreshTimeSpan. That goes through applyTimeSpan, which registers either a callback
 * on the timeline or a time-change listener. Pause, resume and view destruction are passed to the
 * timeline as visibility events, and on pause the fragment logs how far back the user scrolled.
 */
package com.opera.max.ui.v2;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.opera.max.ui.v2.timeline.MixedTimeline;
import com.opera.max.ui.v2.timeline.TimelineBase;
import com.opera.max.ui.v2.timeline.TimelineBuilder;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.ui.v6.SavingDetailActivity;
import com.opera.max.util.StatisticsTracker;
import com.opera.max.util.TimeRange;
import com.opera.max.web.AppIntents;
import com.opera.max.web.IconCache;
import com.opera.max.web.TimeManager;
import com.drarino.safedata.R;

public class DailyFragment extends OperatorBrandingFragment {

    /**
     * Puts the data mode in the arguments so that onCreate can read it back, including after the
     * fragment is recreated.
     */
    public static Fragment newInstance(TimelineDataMode dataMode) {
        Fragment fragment = new DailyFragment();
        fragment.setArguments(dataMode.toBundle());
        return fragment;
    }

    public TimelineDataMode getDataMode() {
        return dataMode;
    }

    public interface DailyListener {
        void onDailyTimeSpanChanged(long dayStartMillis);
        void onAttached(DailyFragment fragment);
        void onDetached(DailyFragment fragment);
    }

    private DailyListener listener;

    private IconCache iconsCache;
    private TimelineBase timeline;
    private MixedTimeline.PageTabListener tabListener;

    private TimeRange timeSpan;
    /**
     * Earliest group span shown since the last onResume; onPause reports how far back it reaches.
     */
    private TimeRange earliestVisibleSpan;
    private View emptyPrompt;

    /**
     * Registered only while timeSpan does not contain now. When a time change brings now inside
     * the span, the fragment switches to today.
     */
    private TimeManager.TimeListener timeChangeListener = new TimeManager.TimeListener() {
        @Override
        public void onTimeChanged(int changeType) {
            if (timeSpan.containsNow())
                refreshTimeSpan();
        }
    };

    /**
     * Resets the span to today, tells the host the new day start, then reapplies the span.
     */
    private void refreshTimeSpan() {
        timeSpan = TimeRange.today();
        if (listener != null)
            listener.onDailyTimeSpanChanged(timeSpan.getStart());
        applyTimeSpan();
    }

    /**
     * Leaves exactly one mechanism active. When the span contains now, dayListener goes to the
     * timeline and the time-change listener stays removed. Otherwise the listener is added, and
     * the earlier removal keeps it from being registered twice.
     */
    private void applyTimeSpan() {
        boolean inFuture = timeSpan.containsNow();

        TimeManager.getInstance().removeListener(timeChangeListener);
        if (!inFuture)
            TimeManager.getInstance().addListener(timeChangeListener);

        // Before onCreateView the timeline is null, so only the listener registration happens.
        if (timeline != null) {
            timeline.setTimeSpan(timeSpan, inFuture ? dayListener : null);
            updateEmptyPrompt();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        iconsCache = new IconCache(getActivity(), 32);
        // Mobile is passed as the fallback mode.
        dataMode = TimelineDataMode.fromBundle(getArguments(), TimelineDataMode.Mobile);

        setBrandingEnabled(dataMode == TimelineDataMode.Mobile);

        // onAttach has already run, so the listener is set here if the host implements
        // DailyListener.
        if (listener != null)
            listener.onAttached(this);
    }

    private TimelineDataMode dataMode = TimelineDataMode.Mobile;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.v2_fragment_daily, container, false);

        emptyPrompt = v.findViewById(R.id.v2_timeline_empty_prompt);

        // The same view is cast to MixedTimeline when the tab controller is set below.
        timeline = (TimelineBase) v.findViewById(R.id.v2_card_mixed_timeline);
        timeline.initDataMode(dataMode);
        timeline.setListener(new TimelineBuilder.Listener() {
            @Override
            public void onChanged() {
                updateEmptyPrompt();
            }
        });
        // Reports each newly visible group's start to the host and keeps the earliest start seen.
        // Example: groups for today and then for two days ago leave earliestVisibleSpan at the
        // older one.
        timeline.setViewListener(new TimelineBase.ViewListener() {
            @Override
            public void onGroupVisible(int position) {
                TimeRange range = timeline.getGroupTimeSpan(position);
                if (range != null) {
                    assert (listener != null);
                    if (listener != null)
                        listener.onDailyTimeSpanChanged(range.getStart());
                }
                if (range != null && (earliestVisibleSpan == null || range.getStart() < earliestVisibleSpan.getStart()))
                    earliestVisibleSpan = range;
            }
        });
        timeline.setIconsCache(iconsCache);
        // Acts only when the host is a SavingDetailActivity. The daily tab goes to page 0 in
        // Mobile mode and to page 2 in any other mode; the monthly tab goes to page 1 or 3 in the
        // same way. Blocked apps opens its own activity.
        tabListener = new MixedTimeline.PageTabListener() {
            @Override
            public void onTabSelected(MixedTimeline.PageTabListener.PageTab tab) {
                FragmentActivity activity = getActivity();
                SavingDetailActivity activityL = (activity != null && activity instanceof SavingDetailActivity)
                        ? (SavingDetailActivity)activity
                        : null;
                if (activityL != null)
                    switch (tab) {
                        case PAGE_TAB_DAILY:
                            activityL.setCurrentPage((dataMode == TimelineDataMode.Mobile)
                                    ?   0
                                    :   2,
                                    true);
                            break;
                        case PAGE_TAB_MONTHLY:
                            activityL.setCurrentPage((dataMode == TimelineDataMode.Mobile)
                                            ?   1
                                            :   3,
                                    true);
                            break;
                        case PAGE_TAB_BLOCKED_APPS:
                            getActivity().startActivity(AppIntents.buildBlockAppsIntent(getActivity()));
                            break;
                    }
            }
        };
        ((MixedTimeline)timeline).setTabController(tabListener);
        // Sets today as the initial span now that the timeline exists, which also hands it the day
        // callback.
        refreshTimeSpan();

        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // If the host does not implement DailyListener, the cast fails, the trace is printed
            // and listener stays null. Every use of listener checks for null.
            listener = (DailyListener) activity;
        } catch (ClassCastException ex) {
            assert(false);
            ex.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        dispatchVisibility(VisibilityContract.VisibilityAction.HIDE);

        // Logged only when the user scrolled back past the current span's day, giving a positive
        // day count; the event name depends on the data mode.
        if (earliestVisibleSpan != null) {
            long days = TimeRange.daysBetween(earliestVisibleSpan.getStart(), timeSpan.getStart());
            if (days > 0)
                StatisticsTracker.logUiActionWithMetric(getActivity(), (dataMode == TimelineDataMode.Mobile)
                                ?   StatisticsTracker.EventName.MOBILE_DAILY_FRAGMENT_TIMELINE_SCROLLED
                                :   StatisticsTracker.EventName.WIFI_DAILY_FRAGMENT_TIMELINE_SCROLLED,
                        StatisticsTracker.MetricKey.DAYS_LEFT, days
                );
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        dispatchVisibility(VisibilityContract.VisibilityAction.SHOW);
        // Reset so that each visit measures its own scroll depth.
        earliestVisibleSpan = null;
    }

    @Override
    public void onDestroyView() {
        // applyTimeSpan may have added this listener while the view existed; removing it here
        // stops callbacks once the view is gone.
        TimeManager.getInstance().removeListener(timeChangeListener);
        if (timeline != null) {
            timeline.setListener(null);
            ((MixedTimeline)timeline).setTabController(null);
        }
        dispatchVisibility(VisibilityContract.VisibilityAction.REMOVE);

        // Restores the starting value, so the next view's first updateEmptyPrompt compares against
        // the same state the first view did.
        wasEmpty = true;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the onAttached call made in onCreate.
        if (listener != null)
            listener.onDetached(this);

        if (iconsCache != null) {
            iconsCache.release();
            iconsCache = null;
        }
    }

    /**
     * Lets the host show another day. It reapplies the listeners and updates the timeline only
     * once its view exists.
     */
    public void setTimeSpan(TimeRange range) {
        timeSpan = range;
        applyTimeSpan();
    }

    private void dispatchVisibility(VisibilityContract.VisibilityAction visibility) {
        // Looks the timeline up in the current view rather than using the field; nothing is
        // dispatched when there is no view.
        View v = getView();
        assert v != null;
        if (v != null) {
            TimelineBase timeline = (TimelineBase) v.findViewById(R.id.v2_card_mixed_timeline);
            assert timeline != null;
            if (timeline != null)
                timeline.onVisibilityEvent(visibility);
        }
    }

    private boolean wasEmpty = true;

    /**
     * Touches the prompt only when emptiness changes. Example: if wasEmpty is true and the
     * timeline now has items, the prompt goes GONE and wasEmpty becomes false.
     */
    private void updateEmptyPrompt() {
        boolean isEmpty = timeline.isTimelineEmpty();
        if (isEmpty != wasEmpty) {
            wasEmpty = isEmpty;
            emptyPrompt.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Handed to the timeline while the span contains now; when fired, it moves the fragment to the
     * current day.
     */
    private final TimeManager.TimeCallback dayListener = new TimeManager.TimeCallback() {
        @Override
        public void onFire() {
            refreshTimeSpan();
        }
    };

    public void scrollToTop() {
        if (timeline != null)
            timeline.scrollToTop();
    }
}
