/*
 * Shows two ListViews of apps, unblocked and blocked, and moves an app from one to the other when
 * its card is tapped and the listener agrees. Each list is driven by an AppListAdapter subclass
 * whose click handler removes the app from its own list with a slide animation of the remaining
 * rows, then asks the other adapter to reinsert it at its sorted position. Reinsertion picks a
 * path from where that position lies: shift the visible rows down and fade the app in, append and
 * fade in, or hand the app to the scroll listener until the list scrolls there. Clicks are ignored
 * while this container's layout transition runs, and init must have found both lists before any
 * adapter method runs, since each one reaches its ListView through getListView.
 */
package com.opera.max.ui.v2;

import android.animation.Animator;
import android.animation.LayoutTransition;
import android.animation.TimeInterpolator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.opera.max.Styleables;
import com.opera.max.util.SystemUtil;
import com.opera.max.web.ApplicationManager.AppEntry;
import com.opera.max.web.IconCache;
import com.drarino.safedata.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class BlockAppsLists extends LinearLayout implements LayoutTransition.TransitionListener {
    /**
     * Per-list look that getView applies only when it inflates a new row; recycled rows keep the
     * look they were given then.
     */
    public static class ItemStyle {
        public final int textColor;
        public final Drawable iconDrawable;
        public final int backgroundRes;

        public ItemStyle(int textColor, Drawable iconDrawable, int backgroundRes) {
            this.textColor = textColor;
            this.iconDrawable = iconDrawable;
            this.backgroundRes = backgroundRes;
        }
    }

    /**
     * A false result from shouldBlock or shouldUnblock leaves both lists untouched; a null
     * description hides the row's description view.
     */
    public interface BlockAppsListener {
        boolean shouldBlock(AppEntry appEntry);

        boolean shouldUnblock(AppEntry appEntry);

        CharSequence getDescription(AppEntry appEntry);
    }

    /**
     * Null until setBlockAppsListener is called; while it is null, a tap moves nothing.
     */
    BlockAppsListener listener;

    ListView unblockedList;
    ListView blockedList;

    /**
     * Duration in milliseconds of every shift, slide and fade; readAttributes may replace the
     * default of 200.
     */
    private int animDuration = 200;

    private LayoutInflater inflater;
    private IconCache appIconsCache;

    private BlockAppsListHeader header;

    /**
     * A tap on an unblocked app that the listener approves animates it out of this list first,
     * then inserts it into the blocked list at its sorted place.
     */
    AppListAdapter unblockedAdapter = new AppListAdapter() {
        @Override
        protected void onItemClicked(View view, AppEntry item) {
            if (listener != null && listener.shouldBlock(item)) {
                removeApp(item, view);
                blockedAdapter.reinsertApp(item);
            }
        }

        @Override
        protected ListView getListView() {
            return unblockedList;
        }
    };

    /**
     * Mirror of unblockedAdapter: an approved tap moves the app from the blocked list back into
     * the unblocked one.
     */
    AppListAdapter blockedAdapter = new AppListAdapter() {
        @Override
        protected void onItemClicked(View view, AppEntry item) {
            if (listener != null && listener.shouldUnblock(item)) {
                removeApp(item, view);
                unblockedAdapter.reinsertApp(item);
            }
        }

        @Override
        protected ListView getListView() {
            return blockedList;
        }
    };

    public BlockAppsLists(Context context) {
        super(context);
        init(context, null);
    }

    public BlockAppsLists(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public BlockAppsLists(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    @SuppressLint("NewApi")
    public BlockAppsLists(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * Registers for layout transition events only if a LayoutTransition is already set when the
     * view is built; setting one later does not register this listener.
     */
    private void init(Context context, AttributeSet attrs) {
        setOrientation(VERTICAL);

        LayoutTransition transition = getLayoutTransition();
        if (transition != null) {
            transition.addTransitionListener(this);
        }

        inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.v2_block_apps_view, this, true);
        this.header = (BlockAppsListHeader) v.findViewById(R.id.v2_app_block_header);

        unblockedList = (ListView) v.findViewById(R.id.v2_unblocked_apps);
        unblockedList.setEmptyView(v.findViewById(R.id.v2_unblocked_apps_empty));

        unblockedList.setAdapter(unblockedAdapter);
        // attachScrollListener reads the list through getListView, which returns this field, so it
        // must run after the assignment above.
        unblockedAdapter.attachScrollListener();

        blockedList = (ListView) v.findViewById(R.id.v2_blocked_apps);
        blockedList.setEmptyView(v.findViewById(R.id.v2_blocked_apps_empty));

        blockedList.setAdapter(blockedAdapter);
        blockedAdapter.attachScrollListener();

        // Runs last, so an animation duration given in XML overrides the default before any
        // animation can start.
        readAttributes(context, attrs);
    }

    /**
     * Replays the blocking animation over each child of the blocked list through a
     * LayoutAnimationController.
     */
    public void playBlockedLayoutAnimation() {
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.v2_bg_blocking);
        LayoutAnimationController controller = new LayoutAnimationController(anim);
        blockedList.setLayoutAnimation(controller);
        blockedList.startLayoutAnimation();
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, Styleables.Styleable.BlockAppsLists);
            try {
                // Index 0 of the BlockAppsLists styleable holds the duration; 200 is used when the
                // attribute is absent.
                animDuration = ta.getInteger(0, 200);
            } finally {
                ta.recycle();
            }
        }
    }

    public BlockAppsListHeader getHeader() {
        return header;
    }

    public void setBlockAppsListener(BlockAppsListener listener) {
        this.listener = listener;
    }

    public void setAppIconsCache(IconCache appIconsCache) {
        this.appIconsCache = appIconsCache;
    }

    /**
     * The comparator also drives the binary searches behind later inserts, so both lists are
     * re-sorted with it at once to keep searches and order in step.
     */
    public void setAppsOrder(Comparator<AppEntry> comparator) {
        blockedAdapter.sortApps(comparator);
        unblockedAdapter.sortApps(comparator);
    }

    /**
     * The passed list is sorted in place and kept as the adapter's backing list, so later moves
     * add to and remove from that same list.
     */
    public void setUnblockedApps(ArrayList<AppEntry> apps) {
        unblockedAdapter.setApps(apps);
    }

    public void setBlockedApps(ArrayList<AppEntry> apps) {
        blockedAdapter.setApps(apps);
    }

    public void setItemStyles(ItemStyle unblockedStyle, ItemStyle blockedStyle) {
        unblockedAdapter.setStyle(unblockedStyle);
        blockedAdapter.setStyle(blockedStyle);
    }

    /**
     * True between startTransition and endTransition of this container's LayoutTransition; the
     * click listener reads it through isTransitioning.
     */
    private boolean transitioning;

    @Override
    public void startTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
        setTransitionState(true);
    }

    @Override
    public void endTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
        setTransitionState(false);
    }

    private synchronized void setTransitionState(boolean transitioning) {
        this.transitioning = transitioning;
    }

    private synchronized boolean isTransitioning(){
        return transitioning;
    }

    /**
     * Cached in the row view's tag on first use, so the findViewById lookups run once per inflated
     * row.
     */
    private static class ItemHolder {
        private LinearLayout card;
        private ImageView icon;
        private TextView title;
        private TextView description;

        public static ItemHolder from(View v) {
            if (v.getTag() == null) {
                v.setTag(new ItemHolder(v));
            }
            return (ItemHolder) v.getTag();
        }

        private ItemHolder(View v) {
            card = (LinearLayout) v.findViewById(R.id.v2_app_block_card);
            icon = (ImageView) v.findViewById(R.id.v2_block_app_icon);
            title = (TextView) v.findViewById(R.id.v2_block_app_title);
            description = (TextView) v.findViewById(R.id.v2_block_app_description);
        }
    }

    abstract class AppListAdapter extends BaseAdapter {
        protected ItemStyle style;

        /**
         * Kept ordered by comparator at all times, because indexOfApp and insertionPoint binary
         * search it.
         */
        protected ArrayList<AppEntry> apps = new ArrayList<>();
        private TimeInterpolator interpolator = new AccelerateDecelerateInterpolator();
        private ScrollListener scrollListener = new ScrollListener();

        /**
         * Orders by label ignoring case, then by id, so two apps with the same label still get
         * distinct, stable positions for the binary search.
         */
        private Comparator<AppEntry> comparator = new Comparator<AppEntry>() {
            @Override
            public int compare(AppEntry lhs, AppEntry rhs) {
                int labelCmp = lhs.getLabel().compareToIgnoreCase(rhs.getLabel());
                if (labelCmp == 0) {
                    labelCmp = SystemUtil.compareLongs(lhs.getId(), rhs.getId());
                }
                return labelCmp;
            }
        };

        private OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps during a layout transition are dropped.
                if (isTransitioning()) {
                    return;
                }
                ViewParent parent = v.getParent();
                // The card must still sit under a parent and grandparent and be enabled; removeApp
                // disables the tapped card, so a second tap during its removal falls through here.
                if (parent != null && parent.getParent() != null && v.isEnabled() && getListView().getChildCount() != 0) {
                    // getPositionForView gives -1 for a view not in the list; the size check stops
                    // a position that no longer exists after a data change from reaching getItem.
                    int index = getListView().getPositionForView(v);
                    if (index != -1 && index < apps.size()) {
                        AppEntry item = (AppEntry) getItem(index);
                        onItemClicked(v, item);
                    }
                }
            }
        };

        public void setStyle(ItemStyle style) {
            this.style = style;
        }

        public void attachScrollListener() {
            getListView().setOnScrollListener(scrollListener);
        }

        public void sortApps(Comparator<AppEntry> comparator) {
            this.comparator = comparator;
            Collections.sort(apps, this.comparator);
            notifyDataSetChanged();
        }

        public void setApps(ArrayList<AppEntry> apps) {
            this.apps = apps;
            Collections.sort(this.apps, comparator);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public Object getItem(int position) {
            return apps.get(position);
        }

        /**
         * Ids come from the app itself and hasStableIds returns true, so removeApp and fadeInItem
         * can match rows to apps by id across data changes.
         */
        @Override
        public long getItemId(int position) {
            AppEntry item = (AppEntry) getItem(position);
            return getAppId(item);
        }

        public long getAppId(AppEntry item) {
            return (long) item.getId();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        protected int indexOfApp(AppEntry app) {
            // Returns the index when found, otherwise minus the insertion point minus one.
            return Collections.binarySearch(apps, app, comparator);
        }

        // Sorted position at which the app would be inserted, or -1 if it is already in the list.
        protected int insertionPoint(AppEntry app) {
            int position = indexOfApp(app);
            // Example: an app that belongs between positions 1 and 2 makes indexOfApp return -3,
            // and (-3 + 1) * -1 gives 2.
            return position >= 0 ? -1 : (position + 1) * -1;
        }

        /**
         * Cancelling fires pending onAnimationCancel callbacks, so an interrupted shift still
         * commits its insertion before new work starts.
         */
        private void cancelAnimations() {
            getListView().animate().cancel();
            for (int i = 0; i < getListView().getChildCount(); ++i) {
                getListView().getChildAt(i).animate().cancel();
            }
        }

        /**
         * Detaches listeners from the visible rows so a recycled row does not run an earlier
         * animation's end callback again.
         */
        private void clearListeners() {
            for (int i = 0; i < getListView().getChildCount(); ++i) {
                getListView().getChildAt(i).animate().setListener(null);
            }
        }

        /**
         * Undoes hiding, translation and fading so a recycled or animated row is drawn in its
         * plain state.
         */
        private void resetView(View v) {
            v.setVisibility(VISIBLE);
            v.setTranslationY(0);
            v.setAlpha(1.0f);
        }

        /**
         * Example: with positions 4 to 10 visible, index 6 takes the shift-down path, an index
         * equal to the item count appends, and an index such as 20 defers the insertion; an app
         * already in the list gives -1 and nothing happens.
         */
        protected void reinsertApp(final AppEntry app) {
            cancelAnimations();
            clearListeners();
            int index = insertionPoint(app);
            if (index >= 0) {
                // On an empty list the first visible position is 0 and the last is -1, so the
                // visible-range test fails and index 0 equals the count of 0, which takes the
                // append path.
                int first = getListView().getFirstVisiblePosition();
                int last = getListView().getLastVisiblePosition();

                // The last visible position is at most count minus one, so an index equal to the
                // count never passes this test and always reaches the append branch.
                if (first <= index && index <= last) {
                    animateShiftDown(app, index);
                    getListView().smoothScrollToPosition(index);
                } else if (index == getListView().getCount()) {
                    insertWithAnimation(app, index);
                } else {
                    insertAndScroll(app, index);
                }
            }
        }

        /**
         * Nothing is inserted yet: flushPending commits any earlier pending app and parks this
         * one, which ScrollListener inserts when scrolling settles with its place in view, or
         * commits at once if the user starts dragging.
         */
        private void insertAndScroll(final AppEntry app, final int position) {
            scrollListener.flushPending(app);
            getListView().smoothScrollToPosition(position);
        }

        /**
         * Appends the app at the end of the list.
         */
        private void insertWithAnimation(final AppEntry app, final int position) {
            final int childCount = getListView().getChildCount();
            final int itemCount = getListView().getCount();
            final int lastPosition = getListView().getLastVisiblePosition();

            // True when the end is already in view: the position is within the visible range (the
            // max with 0 covers an empty list, where the last visible position is -1), or the last
            // item is visible and every item has a child view.
            if (position <= Math.max(lastPosition, 0) || (itemCount - lastPosition <= 1 && childCount == itemCount)) {
                apps.add(position, app);
                notifyDataSetChanged();
                fadeInItem(app);

                // Scrolls on the next pre-draw, once the layout triggered by notifyDataSetChanged
                // contains the new row.
                final ViewTreeObserver observer = getListView().getViewTreeObserver();
                observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        observer.removeOnPreDrawListener(this);
                        int first = getListView().getFirstVisiblePosition();
                        if (position >= first) {
                            getListView().smoothScrollToPosition(position);
                        }
                        return true;
                    }
                });
            } else {
                apps.add(position, app);
                notifyDataSetChanged();
                // The new row is off-screen, so the fade waits until onScroll sees the end of the
                // list come into view.
                scrollListener.setDeferred(true);
                getListView().smoothScrollToPosition(position);
            }
        }

        /**
         * Slides every visible row from the insertion position down to the last visible one, then
         * inserts the app and fades it in.
         */
        private void animateShiftDown(final AppEntry app, int position) {
            int first = getListView().getFirstVisiblePosition();
            int last = getListView().getLastVisiblePosition();
            int height = 0;

            ViewPropertyAnimator lastAnim = null;
            for (int i = position; i <= last; ++i) {
                // Child views are indexed from the first visible position, so position i maps to
                // child i minus first.
                View child = getListView().getChildAt(i - first);
                // Each row moves by the tallest height seen so far in this loop, so a row never
                // moves less than the rows above it.
                height = Math.max(height, child.getHeight());
                lastAnim = child.animate()
                        .setDuration(animDuration)
                        .translationYBy(height)
                        .setInterpolator(interpolator)
                        .setListener(null);
            }

            // All rows start together with the same duration, so the listener on the final
            // animator marks the end of the whole shift.
            lastAnim.setListener(new Animator.AnimatorListener() {
                boolean cancelled = false;
                boolean inserted = false;

                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    finishShift(app);
                    fadeInItem(app);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    // cancelAnimations below cancels this animator again; the flag keeps that
                    // nested callback from repeating the cleanup.
                    if (!cancelled) {
                        cancelled = true;
                        cancelAnimations();
                        clearListeners();
                        finishShift(app);
                    }
                }

                // The insertion point is looked up again because the list may have changed during
                // the animation; -1 means the app is already there and nothing is added.
                private void finishShift(AppEntry app) {
                    for (int i = 0; i < getListView().getChildCount(); ++i) {
                        View child = getListView().getChildAt(i);
                        resetView(child);
                    }
                    // An Animator reports onAnimationEnd after onAnimationCancel, so this method
                    // can run twice; the flag keeps the app from being inserted twice.
                    if (!inserted) {
                        int position = insertionPoint(app);
                        if (position >= 0) {
                            apps.add(position, app);
                            notifyDataSetChanged();
                        }
                        inserted = true;
                    }
                }
            });

        }

        /**
         * Waits for the next pre-draw, after the pending layout has created the row, then finds
         * the visible child whose item id equals the app's id and fades it from transparent to
         * opaque; if the app is not on screen nothing animates.
         */
        private void fadeInItem(final AppEntry app) {
            cancelAnimations();
            clearListeners();

            final ViewTreeObserver observer = getListView().getViewTreeObserver();

            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    observer.removeOnPreDrawListener(this);
                    int first = getListView().getFirstVisiblePosition();
                    for (int i = 0; i < getListView().getChildCount(); ++i) {
                        final View child = getListView().getChildAt(i);
                        if (getItemId(first + i) == getAppId(app)) {
                            child.setVisibility(VISIBLE);
                            child.setAlpha(0f);
                            child.animate()
                                    .setDuration(animDuration)
                                    .alpha(1f)
                                    .setInterpolator(interpolator)
                                    .setListener(new Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(Animator animation) {
                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            resetView(child);
                                        }

                                        @Override
                                        public void onAnimationCancel(Animator animation) {
                                            resetView(child);
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animator animation) {
                                        }
                                    });
                            break;
                        }
                    }
                    return true;
                }
            });

        }

        /**
         * Records each visible row's top by item id, removes the app, and on the next pre-draw
         * offsets each row back to its old top and animates it to its new place.
         */
        protected void removeApp(final AppEntry app, View clickedView) {
            cancelAnimations();
            clearListeners();
            // Blocks a repeat tap on this card while it leaves; getView enables the card again
            // when the row is reused.
            clickedView.setEnabled(false);

            final Map<Long, Integer> tops = captureItemTops();
            apps.remove(app);
            notifyDataSetChanged();

            final ViewTreeObserver observer = getListView().getViewTreeObserver();
            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    observer.removeOnPreDrawListener(this);
                    int numChildren = getListView().getChildCount();
                    int numAdapterPositions = apps.size();
                    int first = getListView().getFirstVisiblePosition();
                    ViewPropertyAnimator lastAnim = null;
                    // Stops at whichever runs out first, the child views or the remaining adapter
                    // positions.
                    for (int i = 0; i < numChildren && first < numAdapterPositions; ++i, ++first) {
                        View child = getListView().getChildAt(i);
                        long itemId = getItemId(first);
                        Integer previousTop = tops.get(itemId);
                        int top = child.getTop();
                        if (previousTop != null) {
                            if (previousTop.intValue() != top) {
                                // Example: a row whose top was 300 and is now 200 starts at
                                // translation 100 and slides up to 0.
                                int delta = previousTop.intValue() - top;
                                child.setTranslationY(delta);
                                lastAnim = child.animate()
                                        .setDuration(animDuration)
                                        .translationY(0)
                                        .setInterpolator(interpolator)
                                        .setListener(null);
                            }
                        } else {
                            // A row with no recorded top has just come into view; it starts one
                            // row height plus divider below its place, or above it if it is the
                            // first child.
                            int itemHeight = child.getHeight() + getListView().getDividerHeight();
                            if (i <= 0) {
                                itemHeight = -itemHeight;
                            }
                            int endTop = itemHeight + top;
                            // endTop minus top is just itemHeight; for an 80 pixel row with a 2
                            // pixel divider the row starts at 82, or at -82 when it is the first
                            // child.
                            int delta = endTop - top;
                            child.setTranslationY(delta);
                            lastAnim = child.animate()
                                    .setDuration(animDuration)
                                    .translationY(0)
                                    .setInterpolator(interpolator)
                                    .setListener(null);
                        }
                    }

                    // Null when no row moved, so there is no cleanup to schedule.
                    if (lastAnim != null) {
                        lastAnim.setListener(new Animator.AnimatorListener() {
                            boolean cancelled = false;

                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                clearListeners();
                                for (int i = 0; i < getListView().getChildCount(); ++i) {
                                    View child = getListView().getChildAt(i);
                                    resetView(child);
                                }
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                                if (!cancelled) {
                                    cancelled = true;
                                    cancelAnimations();
                                    for (int i = 0; i < getListView().getChildCount(); ++i) {
                                        View child = getListView().getChildAt(i);
                                        resetView(child);
                                    }
                                }
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        });
                    }

                    tops.clear();

                    return true;
                }
            });
        }

        @SuppressLint("UseSparseArrays")
        private Map<Long, Integer> captureItemTops() {
            Map<Long, Integer> offsets = new HashMap<>();
            int numChildren = getListView().getChildCount();
            int numAdapterPositions = apps.size();
            int first = getListView().getFirstVisiblePosition();
            for (int i = 0; i < numChildren && first < numAdapterPositions; ++i, ++first) {
                View child = getListView().getChildAt(i);
                long id = getItemId(first);
                int top = child.getTop();
                offsets.put(id, top);
            }
            return offsets;
        }

        protected abstract ListView getListView();

        protected abstract void onItemClicked(View view, AppEntry item);

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemHolder holder;

            if (convertView == null) {
                // The click listener, background, text colour and icon are set only on inflation;
                // a recycled row keeps them, so setItemStyles has to be called before rows are
                // first built.
                convertView = inflater.inflate(R.layout.v2_block_apps_item, parent, false);
                holder = ItemHolder.from(convertView);
                holder.card.setOnClickListener(clickListener);
                // Styling
                holder.card.setBackgroundResource(style.backgroundRes);

                // Colors and Icons
                holder.description.setTextColor(style.textColor);
                android.support.v4.widget.TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(holder.description, style.iconDrawable, null, null, null);

            } else {
                holder = ItemHolder.from(convertView);
                holder.card.setEnabled(true);
            }

            AppEntry app = (AppEntry) getItem(position);
            // Without an icon cache the icon view keeps whatever it showed before.
            if (appIconsCache != null) {
                holder.icon.setImageDrawable(appIconsCache.getIcon(app.getId()));
            }
            holder.title.setText(app.getLabel());
            CharSequence description = listener.getDescription(app);
            if (description == null) {
                holder.description.setVisibility(GONE);
            } else {
                holder.description.setVisibility(VISIBLE);
                holder.description.setText(description);
            }
            // Clears translation or fade left on a recycled row by an interrupted animation.
            resetView(convertView);
            return convertView;
        }

        /**
         * Holds at most one app waiting to be inserted once scrolling stops, and a flag asking for
         * the last item to fade in when the list reaches its end.
         */
        private class ScrollListener implements AbsListView.OnScrollListener {
            private AppEntry pendingApp = null;
            private boolean deferred = false;

            public void setDeferred(boolean deferred) {
                this.deferred = deferred;
            }

            /**
             * Commits the previous pending app at once without animation at its current sorted
             * place, then parks nextApp in its place, with null clearing the slot; any deferred
             * fade is dropped too.
             */
            public void flushPending(AppEntry nextApp) {
                if (pendingApp != null) {
                    clearAnimation();
                    clearListeners();

                    int index = insertionPoint(pendingApp);
                    if (index >= 0) {
                        apps.add(index, pendingApp);
                        notifyDataSetChanged();
                    }
                }
                pendingApp = nextApp;
                deferred = false;
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                boolean idle = false;
                // When the user starts dragging, the pending app is committed immediately and no
                // longer waited for.
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    flushPending(null);
                }
                // When scrolling settles with the pending app's place among the visible rows,
                // reinsertApp takes its shift-down path; otherwise the app keeps waiting.
                if (pendingApp != null && scrollState == SCROLL_STATE_IDLE) {
                    int index = insertionPoint(pendingApp);
                    int first = getListView().getFirstVisiblePosition();
                    int last = getListView().getLastVisiblePosition();
                    idle = (first <= index && index <= last);
                }
                if (idle) {
                    reinsertApp(pendingApp);
                    pendingApp = null;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The deferred item was appended by insertWithAnimation, so once the last row is
                // visible the item at totalItemCount - 1 is that app.
                if (firstVisibleItem + visibleItemCount == totalItemCount && deferred) {
                    fadeInItem((AppEntry) getItem(totalItemCount - 1));
                    deferred = false;
                }
            }
        }

    }
}
