/*
 * Card that names one app that saved a notable amount of data today and links to its details. A
 * static selector entry searches today's per-app traffic on a background thread, caches the chosen
 * uid and byte count, and scores the card only once that search is done. Later it binds those
 * values into a HurrayCard view. Constructing a card records display statistics, and setHappyApp
 * fills the icon, a styled savings sentence and the details action, or hides the card when the app
 * is unknown.
 */
package com.opera.max.ui.v2.cards;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.annotation.Keep;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;

import com.opera.max.boost.MeterType;
import com.opera.max.statistics.CardEvent;
import com.opera.max.statistics.DrarinoStatsReporter;
import com.opera.max.ui.v2.AppDetailsActivity;
import com.opera.max.ui.v2.ViewTracker;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.DataSizeFormatter;
import com.opera.max.util.StatisticsTracker;
import com.opera.max.util.StringUtils;
import com.opera.max.util.TimeRange;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.IconCache;
import com.opera.max.web.UsageComparator;
import com.opera.max.web.WebMonitors;
import com.opera.max.web.WebUsageManager;
import com.drarino.safedata.R;

import java.util.Collections;
import java.util.List;

public class HurrayCard extends CardBase {


    public static String TAG = "HurrayCard";

    /**
     * Single shared selector entry; its appId, savedBytes and loading fields carry results from
     * prepare to getScore and bindView across calls.
     */
    public static CardSelector.Card boostCallback = new CardSelector.BaseCard() {
        // 2 * 1024 * 1024 = 2,097,152 bytes, the minimum getTxExcess value an app needs to be
        // chosen.
        static final long SAVINGS_THRESHOLD = 2 * 1024 * 1024;

        int appId = -1;
        long savedBytes;
        boolean loading;

        @Override
        public float getScore(Context context, MeterType type) {
            // Scores 0 while a search is running or when ApplicationManager reports appId as a
            // placeholder; otherwise takes this meter's ordinal entry from the card's row in
            // cardColors.
            return loading || ApplicationManager.isPlaceholderUid(appId) ? 0f : CardSelector.cardColors.get(TAG)[type.ordinal()];
        }

        @Override
        public void prepare(Context context, MeterType type) {
            final Context appContext = context.getApplicationContext();
            final TimelineDataMode mode = type.getTimelineType();
            new AsyncTask<Void, Void, Void>() {
                // Results of the background search, published to the card in onPostExecute.
                int foundAppId = -3;
                long foundBytes;

                @Override
                protected Void doInBackground(Void... params) {
                    // Take the first app in BY_FREE order that saved at least 2 MB today.
                    TimeRange timeRange = new TimeRange(TimeRange.startOfToday(), DateUtils.DAY_IN_MILLIS);
                    WebMonitors.TrafficFilter trafficFilter = WebMonitors.TrafficFilter.forBearers(mode.getCarriers());
                    WebUsageManager usageManager = WebUsageManager.getInstance(appContext);
                    WebMonitors.UidTrafficMonitor trafficMonitor = usageManager.fetchAppStats(timeRange, trafficFilter, null);
                    List<WebMonitors.UidTraffic> totals = trafficMonitor.listUids(false);
                    trafficMonitor.stop();
                    Collections.sort(totals, new UsageComparator(appContext, UsageComparator.SortMode.BY_FREE));
                    for (WebMonitors.UidTraffic traffic : totals) {
                        // Example: sorted entries of 1,500,000, then 3,000,000, then 5,000,000
                        // bytes pick the 3,000,000 one, the first at or above 2,097,152, even
                        // though a later entry is larger.
                        if (traffic.getTxExcess() >= SAVINGS_THRESHOLD) {
                            foundAppId = traffic.getUid();
                            foundBytes = traffic.getTxExcess();
                            break;
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void v) {
                    appId = foundAppId;
                    savedBytes = foundBytes;
                    loading = false;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // Set after the task is submitted; getScore returns 0 from here until onPostExecute
            // clears it.
            loading = true;
        }

        @Override
        public void bindView(View view, MeterType type) {
            HurrayCard card = (HurrayCard) view;
            card.setHappyApp(appId, savedBytes, type.getTimelineType());
        }

        @Override
        public String getKey() {
            return TAG;
        }
    };

    @SuppressLint("NewApi")
    public HurrayCard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public HurrayCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public HurrayCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Keep
    public HurrayCard(Context context) {
        super(context);
    }

    @Override
    protected void init() {
        // Display statistics are logged in init, so each constructed card counts as displayed
        // before any app is bound.
        super.init();

        imageView.setBackgroundResource(R.drawable.v2_card_start_green);
        titleView.setText(R.string.v2_hurray_card_title);
        primaryButton.setText(R.string.v2_see_details);
        secondaryButton.setVisibility(GONE);

        // Only records the click; setDetailsAction later replaces this overlay listener with one
        // that opens the details screen.
        setPrimaryButtonOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Record the [see details] event.
                CardEvent cardEvent = new CardEvent(CardEvent.CardType.HURRAY, CardEvent.CardAction.POSITIVE_CLICK);
                DrarinoStatsReporter.getInstance().recordEvent(cardEvent);
            }
        });

        ViewTracker.getInstance().recordView(ViewTracker.TrackedScreen.HURRAY_CARD);

        // Record the event.
        CardEvent cardEvent = new CardEvent(CardEvent.CardType.HURRAY, CardEvent.CardAction.DISPLAY);
        DrarinoStatsReporter.getInstance().recordEvent(cardEvent);

        StatisticsTracker.logUiAction(getContext(), StatisticsTracker.EventName.CARD_HURRAY_DISPLAYED);
    }

    /**
     * When getEntry returns null, the whole card is hidden and no icon, text or action is set.
     */
    public void setHappyApp(int appId, long savedBytes, TimelineDataMode mode) {
        ApplicationManager.AppEntry entry = ApplicationManager.getInstance(getContext()).getEntry(appId);
        if (entry == null) {
            setVisibility(GONE);
        } else {
            IconCache iconCache = new IconCache(getContext(), 1);
            setAppIcon(iconCache.getIcon(entry.getId()));
            setSavingsText(entry.getLabel(), savedBytes);
            setDetailsAction(appId, mode);
            iconCache.release();
        }
    }

    private void setAppIcon(Drawable icon) {
        imageView.setImageDrawable(icon);
    }

    /**
     * Builds the message by putting styled pieces into a resource template: the bold app label,
     * and the formatted byte count made bold and green with a savings icon in front.
     */
    private void setSavingsText(String label, long savedBytes) {
        SpannableStringBuilder appNameStr = new SpannableStringBuilder(label);
        appNameStr.setSpan(new StyleSpan(Typeface.BOLD), 0, appNameStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableStringBuilder sizeStr = (SpannableStringBuilder) DataSizeFormatter.styleText(true,
                DataSizeFormatter.formatBytesWithUnit(savedBytes));
        Resources res = getResources();
        sizeStr.setSpan(new ForegroundColorSpan(res.getColor(R.color.v2_material_green_primary)), 0, sizeStr.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sizeStr.setSpan(new StyleSpan(Typeface.BOLD), 0, sizeStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The bounds are set to the drawable's intrinsic size, since a drawable with empty bounds
        // draws at zero size inside the span.
        Drawable imageDrawable = res.getDrawable(R.drawable.v2_savings_small);
        imageDrawable.setBounds(0, 0, imageDrawable.getIntrinsicWidth(), imageDrawable.getIntrinsicHeight());
        // A zero-width space is inserted at index 0 to give the image span one character to cover,
        // so the icon sits before the size text.
        sizeStr.insert(0, "\u200b");
        sizeStr.setSpan(new StringUtils.PaddedImageSpan(imageDrawable, 0), 0, 1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        CharSequence msgTemplate = res.getText(R.string.v2_hurray_saved_in_app);
        SpannableStringBuilder msgBuilder = new SpannableStringBuilder(msgTemplate);
        replacePlaceholder(msgBuilder, "%1$s", sizeStr);
        replacePlaceholder(msgBuilder, "%2$s", appNameStr);
        messageView.setText(msgBuilder);
    }

    /**
     * Replaces only the first occurrence, found through the plain string; if the placeholder is
     * absent, the builder is left unchanged.
     */
    private static void replacePlaceholder(SpannableStringBuilder builder, String placeholder, CharSequence subst) {
        int pos = builder.toString().indexOf(placeholder);
        if (pos >= 0) {
            builder.replace(pos, pos + placeholder.length(), subst);
        }
    }

    /**
     * The final values are captured by the listener, which opens AppDetailsActivity for this app
     * and mode from the start of today and logs the click.
     */
    private void setDetailsAction(final int appId, final TimelineDataMode mode) {
        setPrimaryButtonOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppDetailsActivity.start(getContext(), mode, appId, TimeRange.startOfToday(), true);
                StatisticsTracker.logUiAction(getContext(), StatisticsTracker.EventName.CARD_HURRAY_SEE_DETAILS_CLICKED);
            }
        });
    }
}
