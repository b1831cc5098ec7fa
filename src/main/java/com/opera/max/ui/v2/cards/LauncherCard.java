/*
 * Shows a card with a grid of installed, launchable apps ranked by average data savings; each tile
 * shows the app's icon, label and savings percent, and tapping it opens the app.
 * LauncherItemAdapter builds its item list once, when constructed: it takes AvgSavingsManager
 * stats, filters them through ApplicationManager and a launch-intent check, then sorts them
 * descending. CARD_DEFINITION reruns the same filter to decide whether the card is worth showing
 * at all. A shared Handler drives a repeating tile flip: scheduleFlip posts flipRunnable after 7
 * seconds, flipItem animates a random tile and queues the next flip, and the attach, visibility
 * and resume callbacks start or cancel that chain.
 */
package com.opera.max.ui.v2.cards;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.annotation.Keep;
import android.support.v4.view.ViewCompat;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.opera.max.boost.MeterType;
import com.opera.max.statistics.CardEvent;
import com.opera.max.statistics.DrarinoStatsReporter;
import com.opera.max.ui.v2.AvgSavingsManager;
import com.opera.max.ui.v2.LauncherActivity;
import com.opera.max.ui.v2.LauncherGrid;
import com.opera.max.ui.v2.Settings2;
import com.opera.max.ui.v2.UiUtils;
import com.opera.max.ui.v2.ViewTracker;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.IntentUtils;
import com.opera.max.util.StatisticsTracker;
import com.opera.max.util.StringUtils;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.IconCache;
import com.drarino.safedata.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class LauncherCard extends LinearLayout implements CardLifecycle {
    public static String TAG = "LauncherCard";

    /**
     * Pairs an app entry with the savings record it was chosen for; buildItems looks both up by
     * the same package name.
     */
    public static final class LauncherItem {
        public final ApplicationManager.AppEntry app;
        public final AvgSavingsManager.AppSavings savings;

        public LauncherItem(ApplicationManager.AppEntry app, AvgSavingsManager.AppSavings savings) {
            this.app = app;
            this.savings = savings;
        }
    }

    /**
     * The item list is fixed at construction, so new stats or new installs appear only in a new
     * adapter. The icon cache it owns is released through release() from the card's onDestroy.
     */
    public static class LauncherItemAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private final List items;
        private IconCache iconLoader;
        private final String savingsSuffix;

        public LauncherItemAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            iconLoader = new IconCache(context, 20);
            items = buildItems(context);
            savingsSuffix = context.getString(R.string.v2_savings_lower_case);
        }

        /**
         * Keeps only stats entries that have a savings ratio not below 0.15, an ApplicationManager
         * entry with a uid, and a launch intent. For example, 0.12 is dropped and 0.15 is kept.
         * When no stats exist it returns an immutable empty list, so callers must not add to it.
         */
        private static List loadEligibleApps(Context context) {
            List installedApps;
            List averageStats = AvgSavingsManager.getInstance(context).getAverageStats();
            if (averageStats == null) {
                installedApps = Collections.emptyList();
            } else {
                installedApps = new ArrayList();
                ApplicationManager instance = ApplicationManager.getInstance(context);
                for (AvgSavingsManager.AppSavings appSavings : (List<AvgSavingsManager.AppSavings>) averageStats) {
                    if (!(appSavings.savings < 0.15f)) {
                        ApplicationManager.AppEntry entryForPackage = instance.getEntryForPackage(appSavings.packageName, 0);
                        if (entryForPackage != null && entryForPackage.hasUid() && IntentUtils.getLaunchIntent(context, appSavings.packageName) != null) {
                            installedApps.add(appSavings);
                        }
                    }
                }
            }
            return installedApps;
        }

        private List buildItems(Context context) {
            // Filtering runs again here, separately from the call in getScore, so the tiles
            // reflect the stats at the moment the adapter is built.
            List loadEligibleApps = loadEligibleApps(context);
            sortByRatio(loadEligibleApps);
            List arrayList = new ArrayList();
            ApplicationManager instance = ApplicationManager.getInstance(context);
            for (AvgSavingsManager.AppSavings appSavings : (List<AvgSavingsManager.AppSavings>) loadEligibleApps) {
                ApplicationManager.AppEntry entryForPackage = instance.getEntryForPackage(appSavings.packageName, 0);
                if (entryForPackage != null) {
                    // The result is discarded here; getView asks the cache again for the same id
                    // when it draws the tile.
                    this.iconLoader.getIcon(entryForPackage.getId());
                    arrayList.add(new LauncherItem(entryForPackage, appSavings));
                }
            }
            return arrayList;
        }

        private void sortByRatio(List list) {
            // highest savings first
            Collections.sort(list, new Comparator() {
                public int compareSavings(AvgSavingsManager.AppSavings l, AvgSavingsManager.AppSavings r) {
                    return Float.compare(r.savings, l.savings);
                }

                public int compare(Object l, Object r) {
                    return compareSavings((AvgSavingsManager.AppSavings) l, (AvgSavingsManager.AppSavings) r);
                }
            });
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return getItemAt(position);
        }

        /**
         * The id is simply the position, since the list never changes after construction.
         */
        public long getItemId(int position) {
            return (long) position;
        }

        public LauncherItem getItemAt(int position) {
            return (LauncherItem) items.get(position);
        }

        protected int getLayoutId() {
            return R.layout.v2_widget_launcher_item;
        }

        /**
         * Reuses a recycled view when one is given, and the holder cached in its tag avoids
         * repeating the findViewById lookups for each bind.
         */
        public View getView(int position, View itemView, ViewGroup parent) {
            if (itemView == null) {
                itemView = inflater.inflate(getLayoutId(), parent, false);
            }
            LauncherItem item = getItemAt(position);
            ItemViewHolder holder = getHolder(itemView);
            holder.appName.setText(item.app.getLabel());
            holder.savingsText.setText(formatSavings(itemView.getContext(), formatPercent(item.savings.savings)));
            holder.icon.setImageDrawable(this.iconLoader.getIcon(item.app.getId()));
            return itemView;
        }

        public ItemViewHolder getHolder(View v) {
            // A new holder stores itself as the view's tag, so later binds of the same view reuse
            // it.
            return v.getTag() != null ? (ItemViewHolder) v.getTag() : new ItemViewHolder(v);
        }

        private CharSequence formatSavings(Context context, String savings) {
            SpannableString spannableString = new SpannableString(savings + " " + this.savingsSuffix);
            // Only the percent part, from 0 to its length, gets the bold green style. Flag 33 is
            // SPAN_EXCLUSIVE_EXCLUSIVE, so text inserted at either edge of that part does not take
            // on the style.
            spannableString.setSpan(new TextAppearanceSpan(context, R.style.v2_bold_green), 0, savings.length(), 33);
            return spannableString;
        }

        private String formatPercent(float value) {
            // The cast truncates rather than rounds: 0.237 becomes 23 and 0.999 becomes 99.
            return StringUtils.formatPercent((int) (100.0f * value));
        }

        public void release() {
            this.iconLoader.release();
        }

        private class ItemViewHolder {
            public final TextView appName;
            public final ImageView icon;
            public final TextView savingsText;

            public ItemViewHolder(View itemView) {
                this.appName = (TextView) itemView.findViewById(R.id.v2_widget_item_app_name);
                this.savingsText = (TextView) itemView.findViewById(R.id.v2_widget_item_savings);
                this.icon = (ImageView) itemView.findViewById(R.id.v2_widget_item_icon);
                itemView.setTag(this);
            }
        }
    }

    public static CardSelector.Card CARD_DEFINITION = new CardSelector.BaseCard() {
        @Override
        public String getKey() {
            return LauncherCard.TAG;
        }

        @Override
        public float getScore(Context context, MeterType meter) {
            // With fewer than three eligible apps the score is 0. Otherwise the weight comes from
            // this tag's cardColors entry, indexed by the meter's ordinal.
            return LauncherItemAdapter.loadEligibleApps(context).size() >= 3 ? ((float[]) CardSelector.cardColors.get(LauncherCard.TAG))[meter.ordinal()] : 0.0f;
        }

        @Override
        public void bindView(View v, MeterType meter) {
            ((LauncherCard) v).timeline = meter.getTimelineType();
        }
    };

    /**
     * Set by CARD_DEFINITION.bindView and null until then.
     */
    private TimelineDataMode timeline;
    private LauncherGrid grid;
    private LauncherItemAdapter adapter;

    @Keep
    public LauncherCard(Context context) {
        super(context);
        init();
    }

    public LauncherCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LauncherCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @SuppressLint({"NewApi"})
    public LauncherCard(Context context, AttributeSet attrs, int defStyle, int defStyle2) {
        super(context, attrs, defStyle, defStyle2);
        init();
    }

    /**
     * Runs from every constructor after the field initializers, so handler and flipRunnable
     * already exist. The animations loaded at the end must be in place before any flip runs.
     */
    private void init() {
        setOrientation(VERTICAL);
        LayoutInflater.from(getContext()).inflate(R.layout.v2_launcher_card, this);
        this.grid = (LauncherGrid) findViewById(R.id.v2_grid);
        this.adapter = new LauncherItemAdapter(getContext());
        this.grid.setAdapter(this.adapter);
        this.grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LauncherItem item = (LauncherItem) parent.getItemAtPosition(position);
                // Any timeline other than Mobile, including one still null, selects the Wi-Fi
                // setting.
                Settings2.BooleanSetting setting = timeline == TimelineDataMode.Mobile ? Settings2.BooleanSetting.VPN_DIRECT_MODE_ON_MOBILE : Settings2.BooleanSetting.VPN_DIRECT_MODE_ON_WIFI;
                // When direct mode is on for that network, it is switched off and a toast is shown
                // before the app opens.
                if (Settings2.getInstance(LauncherCard.this.getContext()).getBooleanSetting(setting)) {
                    Settings2.getInstance(LauncherCard.this.getContext()).setBooleanSetting(setting, false);
                    UiUtils.showToast(LauncherCard.this.getContext(), LauncherCard.this.getContext().getString(R.string.v2_savings_are_on), 3000);
                }
                LauncherCard.this.launchApp(item.app);
                DrarinoStatsReporter.getInstance().recordEvent(new CardEvent(CardEvent.CardType.LAUNCHER, CardEvent.CardAction.POSITIVE_CLICK));
            }
        });
        if (!Settings2.isApi21OrLater) {
            // 0 is View.OVER_SCROLL_ALWAYS, applied only below API 21.
            ViewCompat.setOverScrollMode(this.grid, 0);
        }
        findViewById(R.id.v2_button_see_more).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                LauncherActivity.launch(LauncherCard.this.getContext());
                DrarinoStatsReporter.getInstance().recordEvent(new CardEvent(CardEvent.CardType.LAUNCHER, CardEvent.CardAction.NEGATIVE_CLICK));
            }
        });
        this.inAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.launcher_in_up);
        this.outAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.launcher_out_up);
        this.inAnimationDown = AnimationUtils.loadAnimation(getContext(), R.anim.launcher_in_down);
        this.outAnimationDown = AnimationUtils.loadAnimation(getContext(), R.anim.launcher_out_down);
        // Display is recorded once per construction, not each time the card becomes visible.
        ViewTracker.getInstance().recordView(ViewTracker.TrackedScreen.LAUNCHER_CARD);
        DrarinoStatsReporter.getInstance().recordEvent(new CardEvent(CardEvent.CardType.LAUNCHER, CardEvent.CardAction.DISPLAY));
        StatisticsTracker.logUiAction(getContext(), StatisticsTracker.EventName.LAUNCHER_CARD_DISPLAYED);
    }

    /**
     * After measuring, the grid reports whether every tile fits. If all of them fit, the separator
     * and see-more button are hidden; otherwise they are shown.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (this.grid.isFittingAll()) {
            setButtonBarVisibility(GONE);
        } else {
            setButtonBarVisibility(VISIBLE);
        }
    }

    private void launchApp(ApplicationManager.AppEntry app) {
        Context context = getContext();
        // Resolves the launch intent at click time from the display package. If the app no longer
        // has one, nothing starts and no launch is logged.
        Intent intent = IntentUtils.getLaunchIntent(context, app.getDisplayPackage());
        if (intent != null) {
            UiUtils.startActivityForward(context, intent);
            trackLaunch(context, app);
        }
    }

    private void trackLaunch(Context context, ApplicationManager.AppEntry app) {
        Map<StatisticsTracker.DimensionKey, String> params = new HashMap();
        params.put(StatisticsTracker.DimensionKey.APP_NAME, app.getLabel());
        params.put(StatisticsTracker.DimensionKey.APP_PACKAGE_NAME, app.getDisplayPackage());
        StatisticsTracker.logUiActionWithParams(context, StatisticsTracker.EventName.LAUNCHER_CARD_APP_LAUNCH, params, StatisticsTracker.vpnParams);
    }

    private void setButtonBarVisibility(int visibility) {
        findViewById(R.id.v2_button_bar_separator).setVisibility(visibility);
        findViewById(R.id.v2_button_see_more).setVisibility(visibility);
    }

    /**
     * The no-argument constructor ties it to the looper of the thread that builds the card.
     */
    private Handler handler = new Handler();
    private Animation inAnimation;
    private Animation outAnimation;
    private Animation inAnimationDown;
    private Animation outAnimationDown;
    private Runnable flipRunnable = new Runnable() {
        public void run() {
            flipRandomItem();
        }
    };

    private void scheduleFlip() {
        // Removing the pending runnable first keeps at most one flipRunnable queued, even when the
        // attach, visibility and resume callbacks all schedule one in a row.
        cancelFlip();
        this.handler.postDelayed(flipRunnable, 7000);
    }

    private void cancelFlip() {
        // Removes only the pending flipRunnable; a flip-back that flipItem has already posted
        // still runs.
        this.handler.removeCallbacks(flipRunnable);
    }

    public void onCreate(Object host) {
    }

    public void onResume() {
        scheduleFlip();
    }

    public void onPause() {
        cancelFlip();
    }

    public void onDestroy() {
        // Flips are stopped separately by the pause, detach and visibility callbacks; this only
        // releases the adapter's icon cache.
        this.adapter.release();
    }

    /**
     * Picks a uniformly random child of the grid. Only flipItem schedules the next run, so when
     * the grid is empty or the chosen tile has no flipper, the chain stops until resume, attach or
     * a visibility change schedules it again.
     */
    private void flipRandomItem() {
        if (this.grid.getChildCount() > 0) {
            int selected = new Random().nextInt(this.grid.getChildCount());
            View child = this.grid.getChildAt(selected);
            ViewAnimator flipper = (ViewAnimator) child.findViewById(R.id.v2_flipper);
            if (flipper != null) {
                flipItem(flipper);
            }
        }
    }

    /**
     * Advances the flipper with the up animations, then advances it again 3 seconds later with the
     * down animations. The next random flip is queued 7 seconds from now.
     */
    private void flipItem(final ViewAnimator flipper) {
        flipper.setInAnimation(this.inAnimation);
        flipper.setOutAnimation(this.outAnimation);
        flipper.showNext();
        // flip back after a short while
        this.handler.postDelayed(new Runnable() {
            public void run() {
                flipper.setInAnimation(inAnimationDown);
                flipper.setOutAnimation(outAnimationDown);
                flipper.showNext();
            }
        }, 3000);
        scheduleFlip();
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        scheduleFlip();
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cancelFlip();
    }

    /**
     * Only VISIBLE keeps flipping; GONE and INVISIBLE both cancel the pending flip.
     */
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE) {
            scheduleFlip();
        } else {
            cancelFlip();
        }
    }
}
