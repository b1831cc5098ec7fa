/*
 * Displays one app's traffic timeline for a chosen month and keeps it in step with the clock. A
 * span comes from the host through setTimeSpan or applyTimeSpan, or defaults to the current month.
 * It is stored, and once the view exists it is pushed into the timeline; setTimeSpan also reports
 * the span's start to the listener. When the span contains now, the timeline gets a callback that
 * resets to the current month; otherwise a TimeManager listener is registered. Lifecycle hooks
 * forward show, hide and remove events to the timeline, and onPause logs how far back the user
 * scrolled.
 */
package com.opera.max.ui.v2;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.opera.max.ui.v2.VisibilityContract.VisibilityAction;
import com.opera.max.ui.v2.timeline.AppMonthlyTimeline;
import com.opera.max.ui.v2.timeline.TimelineBase;
import com.opera.max.ui.v2.timeline.TimelineBuilder;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.StatisticsTracker;
import com.opera.max.util.StatisticsTracker.EventName;
import com.opera.max.util.TimeRange;
import com.opera.max.web.IconCache;
import com.opera.max.web.TimeManager;
import com.drarino.safedata.R;

/**
 * Shows one app's usage timeline for a single month; the listener is the host activity, tied to it
 * in onAttach(Activity) and notified of attach, detach and each change of the month start.
 */
public class AppMonthlyFragment extends OperatorBrandingFragment {

    public interface AppMonthlyListener {
        void onAttached(AppMonthlyFragment fragment);

        void onTimestampChanged(long timestamp);

        void onDetached(AppMonthlyFragment fragment);
    }

    private AppMonthlyListener listener;
    private IconCache iconsCache;
    /**
     * Read again from the arguments in onCreate, where Mobile is also the fallback; only Mobile
     * enables branding.
     */
    private TimelineDataMode timelineMode = TimelineDataMode.Mobile;
    private TimeRange timeSpan;
    private TimelineBase timeline;
    private View emptyPrompt;
    /**
     * Earliest-starting group reported visible since the last onResume; null until one is seen.
     */
    private TimeRange earliestGroupSpan;

    /**
     * Registered only while the span does not contain now; on a time change it resets to the
     * current month, but only once the stored span has come to contain now.
     */
    private TimeManager.TimeListener timeListener = new TimeManager.TimeListener() {
        @Override
        public void onTimeChanged(int unit) {
            if (timeSpan.containsNow()) {
                resetTimeSpan();
            }
        }
    };
    /**
     * Cached result of the last emptiness check; because it starts at true, the prompt is first
     * touched only when the timeline reports content.
     */
    private boolean timelineEmpty = true;

    // -3 marks that no app id has been set
    private int appId = -3;

    /**
     * The data mode goes in the arguments bundle so it is read back in onCreate(Bundle), including after
     * the fragment is recreated.
     */
    public static AppMonthlyFragment newInstance(TimelineDataMode timelineMode) {
        AppMonthlyFragment fragment = new AppMonthlyFragment();
        fragment.setArguments(timelineMode.toBundle());
        return fragment;
    }

    /**
     * Goes through setTimeSpan, so the listener also hears the new month's start.
     */
    private void resetTimeSpan() {
        setTimeSpan(TimeRange.thisMonth());
    }

    public void setTimeSpan(TimeRange timeSpan) {
        this.timeSpan = timeSpan;
        refreshTimeline();
    }

    /**
     * The listener gets the start even when no view exists yet, since only the timeline step
     * checks for one.
     */
    private void refreshTimeline() {
        if (listener != null) {
            listener.onTimestampChanged(timeSpan.getStart());
        }
        updateTimelineSpan();
    }

    private void updateTimelineSpan() {
        boolean currentTime = timeSpan.containsNow();

        // Always removed first, then re-added only for spans that do not contain now, where the
        // timeline gets no update callback.
        TimeManager.getInstance().removeListener(timeListener);
        if (!currentTime) {
            TimeManager.getInstance().addListener(timeListener);
        }

        // Before onCreateView the span is only stored; onCreateView pushes it in later.
        if (timeline != null) {
            timeline.setTimeSpan(timeSpan, currentTime ? timeUpdateListener : null);
            updateEmptyPrompt();
        }
    }

    public void setAppId(int appId) {
        // The same id is ignored; before the view exists the id is only stored, and onCreateView
        // applies it through updateBranding.
        if (this.appId != appId) {
            this.appId = appId;
            if (timeline != null) {
                updateBranding();
            }
        }
    }

    public void updateBranding() {
        // Nothing is applied while the id still holds the unset marker.
        if (appId != -3) {
            ((AppMonthlyTimeline) timeline).setAppId(appId);
        }
    }

    public void setIconsCache(IconCache iconsCache) {
        this.iconsCache = iconsCache;
        if (timeline != null) {
            timeline.setIconsCache(iconsCache);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The mode comes from the arguments built by newInstance; a missing mode falls back to
        // Mobile.
        timelineMode = TimelineDataMode.fromBundle(getArguments(), TimelineDataMode.Mobile);
        setBrandingEnabled(timelineMode == TimelineDataMode.Mobile);
        // onAttach runs before onCreate, so the listener is already set here when the activity
        // implements the interface.
        if (listener != null) {
            listener.onAttached(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.v2_fragment_app_monthly, container, false);

        emptyPrompt = view.findViewById(R.id.v2_timeline_empty_prompt);
        timeline = (TimelineBase) view.findViewById(R.id.v2_card_app_monthly_timeline);
        timeline.initDataMode(timelineMode);
        timeline.setListener(new TimelineBuilder.Listener() {
            @Override
            public void onChanged() {
                updateEmptyPrompt();
            }
        });

        timeline.setViewListener(new TimelineBase.ViewListener() {
            @Override
            public void onGroupVisible(int flatIndex) {
                // Keeps the earliest group start scrolled into view during one visible period; onPause()
                // reports how far back that reached.
                TimeRange groupTimeSpan = timeline.getGroupTimeSpan(flatIndex);
                if (groupTimeSpan != null && (earliestGroupSpan == null || groupTimeSpan.getStart() < earliestGroupSpan.getStart())) {
                    earliestGroupSpan = groupTimeSpan;
                }
            }
        });

        timeline.setIconsCache(iconsCache);
        updateBranding();

        // A span set before the view existed is kept and re-applied; otherwise the current month
        // is used.
        if (timeSpan == null) {
            resetTimeSpan();
        } else {
            refreshTimeline();
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHiddenRevealRequested(false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A host that does not implement the interface leaves listener null, and every listener
        // call is then skipped.
        try {
            listener = (AppMonthlyListener) activity;
        } catch (ClassCastException e) {
            assert false;
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        dispatchVisibilityEvent(VisibilityAction.HIDE);

        // Reports scroll depth once per visible period; only a positive day count between the
        // earliest seen group and the span start is logged, with the event chosen by data mode.
        if (earliestGroupSpan != null) {
            long timeDiff = TimeRange.daysBetween(earliestGroupSpan.getStart(), timeSpan.getStart());
            if (timeDiff > 0) {
                StatisticsTracker.logUiActionWithMetric(getActivity(),
                        timelineMode == TimelineDataMode.Mobile ?
                                EventName.APPLICATION_DETAILS_MOBILE_MONTHLY_TIMELINE_SCROLLED :
                                EventName.APPLICATION_DETAILS_WIFI_MONTHLY_TIMELINE_SCROLLED,
                        StatisticsTracker.MetricKey.TIME_DIFF, timeDiff);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        dispatchVisibilityEvent(VisibilityAction.SHOW);
        // Cleared so the next pause measures only what was seen during this visible period.
        earliestGroupSpan = null;
    }

    @Override
    public void onDestroyView() {
        // The clock listener is dropped together with the view, and the timeline's change listener
        // is cleared.
        TimeManager.getInstance().removeListener(timeListener);
        if (timeline != null) {
            timeline.setListener(null);
        }
        dispatchVisibilityEvent(VisibilityAction.REMOVE);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (listener != null) {
            listener.onDetached(this);
        }
    }

    /**
     * Works like setTimeSpan except that onTimestampChanged is not called, so the listener is not
     * told of the new start.
     */
    public void applyTimeSpan(TimeRange span) {
        this.timeSpan = span;
        updateTimelineSpan();
    }

    private void dispatchVisibilityEvent(VisibilityAction action) {
        // Looks the timeline up in the current view rather than using the field; with no view the
        // event is dropped.
        View view = getView();
        assert view != null;
        if (view != null) {
            TimelineBase timeline = (TimelineBase) view.findViewById(R.id.v2_card_app_monthly_timeline);
            assert timeline != null;
            if (timeline != null) {
                timeline.onVisibilityEvent(action);
            }
        }
    }

    private void updateEmptyPrompt() {
        // The prompt is touched only when emptiness flips; for example, a change from true to
        // false hides it.
        boolean newTimelineEmpty = timeline.isTimelineEmpty();
        if (newTimelineEmpty != timelineEmpty) {
            timelineEmpty = newTimelineEmpty;
            emptyPrompt.setVisibility(timelineEmpty ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Handed to the timeline only for spans that contain now; when it fires, the fragment moves to
     * the current month.
     */
    private final TimeManager.TimeCallback timeUpdateListener = new TimeManager.TimeCallback() {
        @Override
        public void onFire() {
            resetTimeSpan();
        }
    };
}
