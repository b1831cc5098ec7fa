/*
 * Hosts a per-app daily timeline for one data mode taken from the arguments (Mobile by default),
 * with branding enabled only in Mobile mode. It holds a time span and an app id that may be set
 * before the view exists; both are pushed into the timeline in onCreateView. setTimeSpan and
 * updateBranding also report the new start to the hosting activity through AppDailyListener, while
 * applyTimeSpan(span) and updateTimeSpan only apply it. For a span containing now, the timeline
 * gets a callback that resets the span to today; for a past span, a time-change listener does that
 * once the span comes to contain now. Between resume and pause it tracks the earliest group shown,
 * and logs how many days the user scrolled back.
 */
package com.opera.max.ui.v2;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.opera.max.ui.v2.timeline.AppDailyTimeline;
import com.opera.max.ui.v2.timeline.TimelineBase;
import com.opera.max.ui.v2.timeline.TimelineBuilder;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.StatisticsTracker;
import com.opera.max.util.TimeRange;
import com.opera.max.web.IconCache;
import com.opera.max.web.TimeManager;
import com.drarino.safedata.R;

public class AppDailyFragment extends OperatorBrandingFragment {
    /**
     * Implemented by the activity, which receives this fragment in onCreate and loses it in
     * onDestroy.
     */
    public interface AppDailyListener {
        void registerFragment(AppDailyFragment appDailyFragment);
        void unregisterFragment(AppDailyFragment appDailyFragment);
        void onTimeSpanChanged(long startTime);
    }

    private TimelineBase timeline;
    private IconCache iconsCache;
    private View emptyPrompt;
    //! The time span that the fragment is bound to
    private TimeRange timeSpan;
    private AppDailyListener listener;
    private TimelineDataMode timelineMode = TimelineDataMode.Mobile;
    /**
     * Registered only while the span does not contain now; if a clock or date change makes it
     * contain now, the span is reset to today.
     */
    private TimeManager.TimeListener timeChangeListener = new TimeManager.TimeListener() {
        @Override
        public void onTimeChanged(int reason) {
            if (timeSpan.containsNow()) {
                updateBranding();
            }
        }
    };
    /**
     * Starts as true, so the first refresh on an empty timeline leaves the prompt as the layout
     * defines it, and a non-empty one hides it.
     */
    private boolean timelineEmpty = true;
    /**
     * Earliest group span made visible since the last onResume; null until one is seen.
     */
    private TimeRange earliestSpan;
    /**
     * -3 means no app has been chosen, and applyAppId then leaves the timeline alone.
     */
    private int appId = -3;

    public static AppDailyFragment newInstance(TimelineDataMode mode) {
        AppDailyFragment fragment = new AppDailyFragment();
        Bundle arguments = mode.toBundle();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Resets the span to today and, through dispatchTimeSpan, tells the listener about the new
     * start.
     */
    public void updateBranding() {
        setTimeSpan(TimeRange.today());
    }

    private void notifyVisibility(VisibilityContract.VisibilityAction action) {
        View self = getView();
        // Without assertions enabled, a missing view or timeline simply skips the event.
        assert(self != null);
        if (self != null) {
            TimelineBase timelineBase = (TimelineBase) self.findViewById(R.id.v2_card_app_daily_timeline);
            assert(timelineBase != null);
            if (timelineBase != null) {
                timelineBase.onVisibilityEvent(action);
            }
        }
    }

    public void setTimeSpan(TimeRange timeSpan) {
        this.timeSpan = timeSpan;
        dispatchTimeSpan();
    }

    public void setIconsCache(IconCache iconsCache) {
        this.iconsCache = iconsCache;
        if (timeline != null) {
            timeline.setIconsCache(iconsCache);
        }
    }

    private void dispatchTimeSpan() {
        if (listener != null) {
            listener.onTimeSpanChanged(timeSpan.getStart());
        }

        applyTimeSpan();
    }

    /**
     * The listener is removed before it may be re-added, so it is registered at most once. An
     * ongoing span passes timeManagerListener to the timeline and a past span passes null. Before
     * the view exists, only the listener bookkeeping runs.
     */
    private void applyTimeSpan() {
        boolean ongoing = timeSpan.containsNow();
        TimeManager timeManager = TimeManager.getInstance();
        timeManager.removeListener(timeChangeListener);
        if (!ongoing) {
            timeManager.addListener(timeChangeListener);
        }

        if (timeline != null) {
            timeline.setTimeSpan(timeSpan, ongoing ? timeManagerListener : null);
            refreshEmptyPrompt();
        }
    }

    /**
     * Unlike a span picked in the fragment, the listener is not told of the new start.
     */
    public void applyTimeSpan(TimeRange span) {
        this.timeSpan = span;
        applyTimeSpan();
    }

    /**
     * Only a changed id is applied; without a timeline it is stored and applied later in
     * onCreateView.
     */
    public void setAppId2(int appId) {
        if (this.appId != appId) {
            this.appId = appId;
            if (timeline != null) {
                applyAppId();
            }
        }
    }

    public void applyAppId() {
        if (appId != -3) {
            // The cast requires the layout's timeline view to be an AppDailyTimeline.
            AppDailyTimeline d = (AppDailyTimeline) timeline;
            d.setAppId(appId);
        }
    }

    /**
     * Has the same effect as applyTimeSpan(span): the listener is not told.
     */
    public void updateTimeSpan(TimeRange timeSpan) {
        this.timeSpan = timeSpan;
        applyTimeSpan();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        timelineMode = TimelineDataMode.fromBundle(getArguments(), TimelineDataMode.Mobile);

        setBrandingEnabled(timelineMode == TimelineDataMode.Mobile);

        // onAttach runs before onCreate and sets listener, so the activity is registered here.
        if (listener != null) {
            listener.registerFragment(AppDailyFragment.this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.v2_fragment_app_daily, container, false);

        emptyPrompt = root.findViewById(R.id.v2_timeline_empty_prompt);

        timeline = (TimelineBase) root.findViewById(R.id.v2_card_app_daily_timeline);
        timeline.initDataMode(timelineMode);
        timeline.setListener(new TimelineBuilder.Listener() {
            @Override
            public void onChanged() {
                refreshEmptyPrompt();
            }
        });
        timeline.setViewListener(new TimelineBase.ViewListener() {
            @Override
            public void onGroupVisible(int groupIndex) {
                TimeRange groupSpan = timeline.getGroupTimeSpan(groupIndex);
                // Keeps the group with the smallest start seen so far.
                if (groupSpan != null && (earliestSpan == null
                        || groupSpan.getStart() < earliestSpan.getStart())) {
                    earliestSpan = groupSpan;
                }
            }
        });
        timeline.setIconsCache(iconsCache);

        applyAppId();

        // A span set before the view existed is applied and reported now; with no span, the
        // fragment defaults to today.
        if (timeSpan != null) {
            dispatchTimeSpan();
        } else {
            updateBranding();
        }

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHiddenRevealRequested(false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // If the activity does not implement the interface, listener stays null, and every
            // listener call in this class checks for null.
            listener = (AppDailyListener)activity;
        } catch (ClassCastException e) {
            assert(false);
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        notifyVisibility(VisibilityContract.VisibilityAction.HIDE);

        // Logs only a positive day count, with the mobile or Wi-Fi event chosen by mode. For
        // example, an earliest visible group 3 days before the span start logs 3.
        if (earliestSpan != null) {
            long daysScrolled = TimeRange.daysBetween(earliestSpan.getStart(),
                    timeSpan.getStart());
            if (daysScrolled > 0) {
                StatisticsTracker.EventName event = timelineMode == TimelineDataMode.Mobile
                        ? StatisticsTracker.EventName.APPLICATION_DETAILS_MOBILE_DAILY_TIMELINE_SCROLLED
                        : StatisticsTracker.EventName.APPLICATION_DETAILS_WIFI_DAILY_TIMELINE_SCROLLED;
                StatisticsTracker.logUiActionWithMetric(getActivity(),
                        event,
                        StatisticsTracker.MetricKey.TIME_DIFF,
                        daysScrolled);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        notifyVisibility(VisibilityContract.VisibilityAction.SHOW);
        // Resets tracking so each visit to the screen is measured on its own.
        earliestSpan = null;
    }

    @Override
    public void onDestroyView() {
        // The time-change listener is static-managed by TimeManager, so it is removed here to stop
        // it outliving the view.
        TimeManager.getInstance().removeListener(timeChangeListener);
        if (timeline != null) {
            timeline.setListener(null);
        }

        notifyVisibility(VisibilityContract.VisibilityAction.REMOVE);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (listener != null) {
            listener.unregisterFragment(AppDailyFragment.this);
        }
    }

    /**
     * Touches the prompt only when emptiness actually changes.
     */
    private void refreshEmptyPrompt() {
        boolean empty = timeline.isTimelineEmpty();
        if (empty != timelineEmpty) {
            timelineEmpty = empty;
            emptyPrompt.setVisibility(empty ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Handed to the timeline only for an ongoing span; each firing moves the span to the current
     * day and reports it.
     */
    private final TimeManager.TimeCallback timeManagerListener = new TimeManager.TimeCallback() {

        @Override
        public void onFire() {
            updateBranding();
        }
    };
}
