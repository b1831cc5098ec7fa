/*
 * A dashboard card that shows a grid of up to eight apps with the most blocked ads, launches an
 * app when its tile is tapped, and periodically flips a random tile. The static ranker scores the
 * card only when at least two blocked apps exist and ad blocking is enabled. initViews inflates
 * the layout, attaches an AdBlockAdapter, loads the four flip animations and records a display
 * event. One Handler drives the flip cycle. resume, attach and becoming visible start it, while
 * pause, detach and becoming hidden stop it. onDestroy releases the adapter's icon cache.
 */
package com.opera.max.ui.v2.cards;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.annotation.Keep;
import android.support.v4.view.ViewCompat;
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

import com.opera.max.adblock.AdBlockManager;
import com.opera.max.boost.MeterType;
import com.opera.max.statistics.CardEvent;
import com.opera.max.statistics.DrarinoStatsReporter;
import com.opera.max.ui.v2.LauncherGrid;
import com.opera.max.ui.v2.Settings2;
import com.opera.max.ui.v2.UiUtils;
import com.opera.max.ui.v2.ViewTracker;
import com.opera.max.util.IntentUtils;
import com.opera.max.util.StatisticsTracker;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.IconCache;
import com.drarino.safedata.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class ADBlockLauncherCard extends LinearLayout implements CardLifecycle {

	/**
	 * Created on the thread that builds the view, so every flip callback runs on that thread and
	 * may touch views.
	 */
	private Handler handler = new Handler();
	private Runnable flipRunnable = new Runnable() {
		@Override
		public void run() {
			flipRandomCard();
		}
	};

    public static String TAG = ADBlockLauncherCard.class.getSimpleName();
    public static CardSelector.Card ranker = new CardSelector.BaseCard() {
        @Override
        public float getScore(Context context, MeterType meterType) {
            // The score is the entry of the float array stored under TAG, indexed by the meter's
            // ordinal. For one blocked app, or with blocking off, it is 0. Each call reloads the
            // blocked-app list to count it.
            if((AdBlockAdapter.loadApps().size()>=2? true : false)&&(AdBlockManager.getInstance().isEnabled()))
                return ((float[]) CardSelector.cardColors.get(TAG))[meterType.ordinal()];
            else
                return 0;
        }

        @Override
        public String getKey() {
            return TAG;
        }
    };
    private LauncherGrid grid;
    private AdBlockAdapter adapter;

    @Keep
    public ADBlockLauncherCard(Context context) {
        super(context);
        initViews();
    }

    public ADBlockLauncherCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ADBlockLauncherCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    @SuppressLint("NewApi")
    public ADBlockLauncherCard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    /**
     * Every constructor runs this, so each instance inflates its own grid and logs its own display
     * event.
     */
    private void initViews() {
        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater.from(getContext()).inflate(R.layout.v2_launcher_card_ad, this);

        grid = (LauncherGrid) findViewById(R.id.v2_grid);
        adapter = new AdBlockAdapter(getContext());
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Grid items come from AdBlockAdapter.getItem, so each position holds a
                // BlockedAppEntry.
                AdBlockManager.BlockedAppEntry data = (AdBlockManager.BlockedAppEntry)parent.getItemAtPosition(position);
                launchApp(data.app);
                DrarinoStatsReporter.getInstance().recordEvent(new CardEvent(CardEvent.CardType.AD_BLOCK_LAUNCHER, CardEvent.CardAction.POSITIVE_CLICK));
            }
        });

        if (!Settings2.isApi21OrLater){
            ViewCompat.setOverScrollMode(grid, 0);
        }

        // The animation objects are loaded once and reused for every tile that flips.
        inAnimUp = AnimationUtils.loadAnimation(getContext(), R.anim.launcher_in_up);
        outAnimUp = AnimationUtils.loadAnimation(getContext(), R.anim.launcher_out_up);

        inAnimDown = AnimationUtils.loadAnimation(getContext(), R.anim.launcher_in_down);
        outAnimDown = AnimationUtils.loadAnimation(getContext(), R.anim.launcher_out_down);

        ViewTracker.getInstance().recordView(ViewTracker.TrackedScreen.ADBLOCK_LAUNCHER_CARD);
        DrarinoStatsReporter.getInstance().recordEvent(new CardEvent(CardEvent.CardType.AD_BLOCK_LAUNCHER, CardEvent.CardAction.DISPLAY));
        StatisticsTracker.logUiAction(getContext(), StatisticsTracker.EventName.ADBLOCK_LAUNCHER_CARD_DISPLAYED);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void launchApp(ApplicationManager.AppEntry app) {
        Context context = getContext();
        // A null intent means the package has no launch entry point. In that case nothing starts
        // and no launch event is logged.
        Intent intent = IntentUtils.getLaunchIntent(context, app.getDisplayPackage());
        if (intent != null) {
            UiUtils.startActivityForward(context, intent);
            trackLaunch(context, app);
        }
    }

    private void trackLaunch(Context context, ApplicationManager.AppEntry app) {
        // Logs the launched app's label and display package as dimensions of the launch event.
        Map params = new HashMap<>();
        params.put(StatisticsTracker.DimensionKey.APP_NAME, app.getLabel());
        params.put(StatisticsTracker.DimensionKey.APP_PACKAGE_NAME, app.getDisplayPackage());
        StatisticsTracker.logUiActionWithParams(context, StatisticsTracker.EventName.ADBLOCK_LAUNCHER_CARD_APP_LAUNCH, params, StatisticsTracker.vpnParams);
    }

    private void scheduleFlip() {
        // Removing any pending flip first keeps at most one flipRunnable queued, even though
        // resume, attach and visibility changes can all schedule it. The 3-second return runnable
        // posted by flip is a separate object and is not removed here.
        cancelFlip();
        handler.postDelayed(flipRunnable, 7000);
    }

    private void cancelFlip() {
        handler.removeCallbacks(flipRunnable);
    }

    @Override
    public void onCreate(Object host) {}

    @Override
    public void onResume() {
        scheduleFlip();
    }

    @Override
    public void onPause() {
        cancelFlip();
    }

    @Override
    public void onDestroy() {
        adapter.release();
    }

    private Animation inAnimUp, outAnimUp;
	private Animation inAnimDown, outAnimDown;
	
	private void flipRandomCard() {
		// Picks only among tiles that currently exist as child views. For example, five children
		// give a position from 0 to 4. With no children, or a chosen tile without a flipper, no
		// new flip is scheduled until the cycle is started again.
		if (grid.getChildCount() > 0) {
			Random rand = new Random();
			int position = rand.nextInt(grid.getChildCount());
			View view = grid.getChildAt(position);
			ViewAnimator viewAnimator = (ViewAnimator)view.findViewById(R.id.v2_flipper);
			if (viewAnimator != null) {
				flip(viewAnimator);
			}
		}
	}
	
	/**
	 * Advances the tile with the upward animations, advances it again 3000 ms later with the
	 * downward ones, and schedules the next random flip 7000 ms after this one.
	 */
	private void flip(final ViewAnimator viewAnimator) {
		viewAnimator.setInAnimation(inAnimUp);
		viewAnimator.setOutAnimation(outAnimUp);
		viewAnimator.showNext();
		
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				viewAnimator.setInAnimation(inAnimDown);
				viewAnimator.setOutAnimation(outAnimDown);
				viewAnimator.showNext();
			}
		}, 3000);

        scheduleFlip();
	}

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        scheduleFlip();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cancelFlip();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Flipping runs only while the window is visible. Any other visibility cancels the pending
        // flip.
        if (visibility == View.VISIBLE) {
            scheduleFlip();
        } else {
            cancelFlip();
        }
    }

    /**
     * Loads the blocked-app list once at construction and does not refresh it afterwards. Each
     * grid cell shows an app's label, its formatted block count and its icon.
     */
    public static class AdBlockAdapter extends BaseAdapter {
        private final List items;

        private final LayoutInflater inflater;

        private IconCache iconLoader;

        private final String foundFormat;

        public AdBlockAdapter(Context context) {
            inflater = LayoutInflater.from(context);

            // The icon cache size of 8 matches the cap on the number of items shown.
            iconLoader = new IconCache(context, 8);

            items = loadTopItems();

            foundFormat = context.getString(R.string.v2_adblock_found);
        }

        /**
         * Static so the ranker can count blocked apps without building an adapter.
         */
        private static List loadApps() {
            final List items = AdBlockManager.getInstance().getBlockedApps();
            return items;
        }

        /**
         * Sorts the loaded list in place by block count, from highest to lowest, and keeps a view
         * of the first eight. For example, ten apps become the eight with the highest counts.
         * Eight or fewer are kept as they are.
         */
        private List loadTopItems() {
            List items = loadApps();

            sortByDescSavings(items);

            if(items.size()> 8) {
                items.subList(0, 8);
                items = items.subList(0, 8);
            }

            return items;
        }

        private void sortByDescSavings(List items) {
            Comparator<AdBlockManager.BlockedAppEntry> comparator = new Comparator<AdBlockManager.BlockedAppEntry>() {
                @Override
                public int compare(AdBlockManager.BlockedAppEntry lhs, AdBlockManager.BlockedAppEntry rhs) {
                    // Comparing rhs against lhs gives descending order. Collections.sort is
                    // stable, so equal counts keep their loaded order.
                    return Float.compare(rhs.blockCount, lhs.blockCount);
                }
            };
            Collections.sort(items, comparator);
        }

        private class AppViewHolder {
            public final TextView appNameView;
            public final TextView savingsView;
            public final ImageView iconView;

            public AppViewHolder(View view) {
                appNameView = (TextView) view.findViewById(R.id.v2_widget_item_app_name);
                savingsView = (TextView) view.findViewById(R.id.v2_widget_item_savings);
                iconView = (ImageView) view.findViewById(R.id.v2_widget_item_icon);

                view.setTag(this);
            }
        }

        /**
         * A holder is built once per recycled row and stored in its tag, so later binds skip the
         * findViewById lookups.
         */
        public AppViewHolder holderOf(View view) {
            return view.getTag() != null? (AppViewHolder) view.getTag() : new AppViewHolder(view);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        public AdBlockManager.BlockedAppEntry getItemAt(int position) {
            return (AdBlockManager.BlockedAppEntry) items.get(position);
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        protected int getItemLayoutId() {
            return R.layout.v2_widget_launcher_item;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            if (view == null) {
                view = inflater.inflate(getItemLayoutId(), parent, false);
            }

            AdBlockManager.BlockedAppEntry itemData = getItemAt(position);

            AppViewHolder holder = holderOf(view);

            holder.appNameView.setText(itemData.app.getLabel());
            // The resource format string receives the entry's blockCount as its only argument.
            holder.savingsView.setText(String.format(foundFormat, itemData.blockCount));

            holder.iconView.setImageDrawable(iconLoader.getIcon(itemData.app.getId()));

            return view;
        }

        public void release() {
            iconLoader.release();
        }
    }
}
