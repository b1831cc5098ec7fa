/*
 * Shows a set of fragment pages in a swipeable pager under a collapsing app bar, with a boost
 * button area whose urgency level tints the status bar and app bar. Subclasses supply the page
 * ids, fragments, tab views and tracking events. The inner adapter turns pager positions into page
 * ids through getMirroredPosition and tags each fragment with its id so its position can be found
 * again. onCreate must build the boost area before the pager and the initial colors, because color
 * lookups read boostButtonArea and boostLevelMapper. While a boost runs, urgency changes recolor
 * the bars and step through a string array of progress texts.
 */
package com.opera.max.ui.v6;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.opera.max.ui.v2.HintManager;
import com.opera.max.ui.v2.MirroredViewPager;
import com.opera.max.ui.v2.PagerViewTab;
import com.opera.max.ui.v2.PagerViewTabStrip;
import com.opera.max.ui.v2.Settings2;
import com.opera.max.ui.v2.StyledTextView;
import com.opera.max.ui.v2.VisibilityContract;
import com.opera.max.ui.v2.boost.ExtendDataBoostButtonArea;
import com.opera.max.ui.v2.boost.components.BoostDialView;
import com.opera.max.ui.v2.custom.AnimatableAppBarLayout;
import com.opera.max.ui.v2.custom.FeatureHintLayout;
import com.opera.max.ui.v2.custom.Toolbar;
import android.support.design.widget.CollapsingToolbarLayout;
import com.opera.max.util.StatisticsTracker;
import com.opera.max.util.UrgencyColors;
import com.opera.max.web.VpnUtils;
import com.drarino.safedata.R;

import java.util.List;

/**
 * Tab events arrive through an anonymous listener in onCreate, which passes each strip position
 * through getMirroredPosition before calling this class's onTab methods.
 */
@SuppressLint("Registered")
public abstract class BaseTabActivity extends VpnUtils.VpnPermissionActivity implements PagerViewTab.TabListener {

    private ViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    private PagerViewTabStrip tabStrip;
    /**
     * Set true at the end of onResume and false in onPause; startBoostDelayed checks it so a
     * delayed boost is skipped once the screen is no longer in front.
     */
    private boolean resumed;
    private ExtendDataBoostButtonArea boostButtonArea;
    private AnimatableAppBarLayout appBarLayout;
    private UrgencyColors boostLevelMapper;
    /**
     * True from the first urgency level 0 seen during a boost until level 100 ends that cycle;
     * until then updateBoostText shows the first text.
     */
    private boolean boostStarted = false;
    /**
     * Loaded from resources on the first boost text update and reused after that.
     */
    private String[] boostTexts = null;
    /**
     * Index of the text last sent to the boost area; -1 ensures the next computed index differs
     * and is shown.
     */
    private int lastTextIndex = -1;

    public BaseTabActivity() {
        super(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every id looked up below must exist in this layout, including when a subclass overrides
        // getLayoutResId.
        setContentView(getLayoutResId());
        setupToolbar();

        // Runs before the pager is built and before applyInitialState, which reads colors through
        // boostButtonArea and boostLevelMapper set up here.
        setupBoostArea();

        viewPager = (ViewPager) findViewById(R.id.v2_view_pager);
        // Keeps up to three pages on each side of the current one alive, so their fragments are
        // not rebuilt when moving among nearby tabs.
        viewPager.setOffscreenPageLimit(3);

        tabStrip = (PagerViewTabStrip) findViewById(R.id.v2_page_tabs);
        tabStrip.setDrawFullUnderline(false);

        // The adapter calls getPageIds once in its constructor, so the page list stays fixed for
        // this activity.
        pagerAdapter = new TabPagerAdapter();

        viewPager.setAdapter(pagerAdapter);

        // Subclass overrides of the onTab methods receive positions already passed through
        // getMirroredPosition, not raw strip positions.
        tabStrip.setListener(new PagerViewTab.TabListener() {
            @Override
            public void onTabPositionChanged(int position) {
                BaseTabActivity.this.onTabPositionChanged(pagerAdapter.getMirroredPosition(position));
            }

            @Override
            public void onTabScrollStarted(int position, View tabView) {
                BaseTabActivity.this.onTabScrollStarted(pagerAdapter.getMirroredPosition(position), tabView);
            }

            @Override
            public void onTabSettled(int position, View tabView) {
                BaseTabActivity.this.onTabSettled(pagerAdapter.getMirroredPosition(position), tabView);
            }
        });

        tabStrip.setViewPager(viewPager, pagerAdapter);
        // With zero or one page the strip is hidden.
        tabStrip.setVisibility(pagerAdapter.getCount() > 1 ? View.VISIBLE : View.GONE);

        applyInitialState();

        // The urgency listener recolors only while this area is visible, so with no boost button
        // the colors from applyInitialState stay in place.
        boostButtonArea.setVisibility(hasBoostButton() ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the up arrow; onOptionsItemSelected handles its android.R.id.home click by finishing
     * the activity.
     */
    protected void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.v2_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * setAppBarExpanded tolerates a null appBarLayout; other uses of these fields assume this
     * method has run.
     */
    protected void setupBoostArea() {
        boostLevelMapper = new UrgencyColors();
        appBarLayout = (AnimatableAppBarLayout) findViewById(R.id.v2_app_bar_layout);
        setupCollapsingAppBar();
        boostButtonArea = (ExtendDataBoostButtonArea) findViewById(R.id.v2_boost_button_area);
        boostButtonArea.initMode(true);
        boostButtonArea.setUiUrgencyLevelChangeListener(new BoostDialView.UrgencyLevelListener() {
            @Override
            public void onUrgencyLevelChanged(int urgencyLevel) {
                // Urgency updates are ignored while the boost area is hidden, leaving the bar
                // colors unchanged.
                if(boostButtonArea.getVisibility() == View.VISIBLE) {
                    // Dark shade to the status bar, normal shade to the app bar, the same pairing
                    // applyInitialState uses.
                    applyColors(boostLevelMapper.getDarkUrgencyColor(urgencyLevel), boostLevelMapper.getUrgencyColor(urgencyLevel));
                    updateBoostText(urgencyLevel);
                }
            }
        });
    }

    /**
     * Ties the app bar's scroll offset to the button container: the animator's progress sets its
     * alpha, and the offset range runs from the collapsing layout's minimum height to its full
     * height.
     */
    private void setupCollapsingAppBar() {
        final CollapsingToolbarLayout collapsingLayout = (CollapsingToolbarLayout) findViewById(R.id.v2_app_bar_collapsing_layout);
        final ViewGroup buttonContainer = (ViewGroup) findViewById(R.id.v2_app_bar_button_container);

        appBarLayout.setAnimator(new AnimatableAppBarLayout.OffsetAnimator() {
            @Override
            public void setProgress(float progress) {
                buttonContainer.setAlpha(progress);
            }

            @Override
            public int getMinOffset() {
                return ViewCompat.getMinimumHeight(collapsingLayout);
            }

            @Override
            public int getMaxOffset() {
                return collapsingLayout.getHeight();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        onBoostVisibilityEvent(VisibilityContract.VisibilityAction.HIDE);
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        onBoostVisibilityEvent(VisibilityContract.VisibilityAction.SHOW);
        tabStrip.updateView();
        // Logs the current page every time the screen comes back to the front, not only on tab
        // changes.
        trackPage(pagerAdapter.getPageId(viewPager.getCurrentItem()));
        resumed = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Intentionally saves no state.
    }

    /**
     * Boosts after 500 ms only if the activity is still resumed by then; the no-argument Handler
     * uses the calling thread's looper, so call this from a thread that has one.
     */
    protected void startBoostDelayed(){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isActivityResumed()) {
                    // The tag is set before boost() so it is already in place when the boost runs.
                    boostButtonArea.setTag(R.id.launch_context, StatisticsTracker.Outcomes.NotificationKind.NOTIFICATION);
                    boostButtonArea.boost();
                }
            }
        }, 500);
    }

    @Override
    protected void onDestroy() {
        // REMOVE is sent before the base class tears the activity down.
        onBoostVisibilityEvent(VisibilityContract.VisibilityAction.REMOVE);
        super.onDestroy();
    }

    protected void onBoostVisibilityEvent(VisibilityContract.VisibilityAction action) {
        boostButtonArea.onVisibilityEvent(action);
    }

    /**
     * Returns the ids of the pages to display, in tab order.
     */
    protected abstract List getPageIds();

    /**
     * Returns the fragment for the page with the given id.
     */
    protected abstract Fragment createPage(int pageId);

    /**
     * Returns the event to log when the page with the given id is shown, or null.
     */
    protected abstract StatisticsTracker.EventName getPageTrackingInfo(int pageId);

    /**
     * Read once in onCreate to decide whether the boost area is shown; when false, urgency changes
     * neither recolor the bars nor update texts.
     */
    protected abstract boolean hasBoostButton();

    /**
     * Returns the tab view for the page with the given id.
     */
    protected abstract View createTabView(int pageId);

    /**
     * getPositionForPageId returns -1 for an id not in the list, and that value is passed to
     * setCurrentItem unchanged.
     */
    public void setCurrentPage(int pageId, boolean smooth) {
        viewPager.setCurrentItem(pagerAdapter.getPositionForPageId(pageId), smooth);
    }

    /**
     * Final so both bars are always colored together; subclasses customize the two setters
     * instead.
     */
    public final void applyColors(int statusBarColor, int appBarBackgroundColor) {
        setStatusBarColor2(statusBarColor);
        setAppBarBackground(appBarBackgroundColor);
    }

    @SuppressLint("NewApi")
    protected void setStatusBarColor2(int statusBarColor) {
        // Window.setStatusBarColor exists only from API 21; on older releases the call is skipped.
        if (Settings2.isApi21OrLater) {
            getWindow().setStatusBarColor(statusBarColor);
        }
    }

    protected void setAppBarBackground(int appBarBackgroundColor) {
        appBarLayout.setBackgroundColor(appBarBackgroundColor);
    }

    private void applyInitialState() {
        applyColors(getBoostBackgroundColor(), getBoostColor());
        // Expands without animation so the screen opens with the app bar fully expanded.
        appBarLayout.setExpanded(true, false);
    }

    protected int getLayoutResId() {
        return R.layout.v6_activity_base;
    }

    protected final boolean isActivityResumed() {
        return resumed;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item != null && item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    protected final View inflateView(LayoutInflater inflater, int layoutResourceId) {
        // tabStrip is used only to produce layout parameters; with attachToRoot false the view
        // comes back unattached for the strip to add.
        return inflater.inflate(layoutResourceId, tabStrip, false);
    }

    /**
     * Builds a tab from the shared tab layout with the given text and hint observer; the view
     * starts out disabled.
     */
    protected final View createFeatureTabView(LayoutInflater inflater, int textResourceId, HintManager.HintObserver observer) {
        FeatureHintLayout tabView = (FeatureHintLayout) inflateView(inflater, R.layout.v2_tab_view);
        tabView.setFeatureSet(observer);

        tabView.setEnabled(false);

        StyledTextView textView = (StyledTextView) tabView.findViewById(R.id.v2_tab_text_view);
        textView.setText(textResourceId);

        return tabView;
    }

    /**
     * Only pages for which getPageTrackingInfo returns non-null are logged.
     */
    private void trackPage(int pageId) {
        StatisticsTracker.EventName eventName = getPageTrackingInfo(pageId);
        if (eventName != null) {
            StatisticsTracker.logUiAction(getApplicationContext(), eventName);
        }
    }

    protected final void setAppBarExpanded(boolean expanded, boolean animate) {
        // A subclass that overrides setupBoostArea can leave appBarLayout null, so it is checked
        // here.
        if (appBarLayout!= null) {
            appBarLayout.setExpanded(expanded, animate);
        }
    }

    protected int getBoostColor() {
        // Color for the boost area's current UI urgency level; getBoostBackgroundColor gives the
        // dark variant of the same level.
        return boostLevelMapper.getUrgencyColor(boostButtonArea.getUiUrgencyLevel());
    }

    protected int getBoostBackgroundColor() {
        return boostLevelMapper.getDarkUrgencyColor(boostButtonArea.getUiUrgencyLevel());
    }

    protected boolean isBoostIdle(){
        // Idle means no boost is running and urgency is not at 100, the level at which
        // updateBoostText ends a boost cycle.
        return !boostButtonArea.isBoosting() && boostButtonArea.getUiUrgencyLevel() != 100;
    }

    @Override
    public void onTabPositionChanged(int position) {
        // Ignores the passed position, reads the pager's current item and maps it to a page id.
        trackPage(pagerAdapter.getPageId(viewPager.getCurrentItem()));
    }

    @Override
    public void onTabScrollStarted(int position, View tabView) {}

    @Override
    public void onTabSettled(int position, View tabView) {}

    protected final boolean hasPager() {
        // False only before onCreate assigns the pager.
        return viewPager != null;
    }

    /**
     * Adapter over the fixed page-id list; each fragment carries its page id in its arguments so
     * getItemPosition can place it again after a data change.
     */
    private class TabPagerAdapter extends MirroredViewPager.MirroredPagerAdapter implements PagerViewTab.TabProvider {

        private List pageIds;

        public TabPagerAdapter() {
            super(BaseTabActivity.this.getResources().getConfiguration(), BaseTabActivity.this.getSupportFragmentManager());
            pageIds = getPageIds();
        }

        @Override
        public int getCount() {
            return pageIds.size();

        }

        @Override
        public Fragment getItem(int position) {
            // The position is resolved to a page id first, and both createPage and the stored
            // argument receive that id, not the position.
            int id = getPageId(position);
            Fragment f = createPageForPosition(id);
            setPageId(f, id);
            return f;
        }

        private Fragment createPageForPosition(int position) {
            return createPage(position);
        }

        @Override
        public long getItemId(int position) {
            // The page id serves as the stable item id, so a fragment is tied to its page rather
            // than to its slot.
            return getPageId(position);
        }

        public int getPageId(int position) {
            // Example: if getMirroredPosition(2) returns 0, position 2 shows the first id in the
            // list. The cast assumes getPageIds holds Integer values.
            return (Integer) pageIds.get(getMirroredPosition(position));
        }

        public int getPositionForPageId(int pageId) {
            // indexOf compares against the boxed pageId; a missing id yields -1, which skips
            // mirroring and is returned as is.
            int position = pageIds.indexOf(pageId);
            return position >= 0 ? getMirroredPosition(position) : position;
        }

        @Override
        public int getItemPosition(Object object) {
            int position;
            Fragment fragment = (Fragment)object;
            int pageId = getPageIdOf(fragment);
            position = getPositionForPageId(pageId);
            // A fragment whose stored id is no longer in the list maps to -2,
            // PagerAdapter.POSITION_NONE, so the pager removes it.
            return position == -1 ? -2 : position;
        }

        private void setPageId(Fragment fragment, int position) {
            // Keeps any arguments the fragment already has and adds the page id under the fixed
            // key that getPageIdOf reads.
            Bundle arguments = fragment.getArguments();
            if (arguments == null) {
                arguments = new Bundle();
                fragment.setArguments(arguments);
            }
            arguments.putInt("ViewPagerTabManager.PAGE_ID", position);
        }

        private int getPageIdOf(Fragment fragment) {
            Bundle args = fragment.getArguments();
            // -1 stands for no stored id.
            return args != null ? args.getInt("ViewPagerTabManager.PAGE_ID", -1) : -1;
        }

        @Override
        public View getTabView(ViewGroup container, int position) {

            // Uses the page id at the mirrored position, the same mapping getPageId uses.
            return createTabView(((Integer) pageIds.get(getMirroredPosition(position))).intValue());
        }
    }

    /**
     * Acts only while a boost is in progress; the secondary message is set only when the computed
     * index differs from the last one, so repeated levels do not resend the same text.
     */
    private void updateBoostText(int urgencyLevel){
        if(boostButtonArea.isBoosting()){
            if(urgencyLevel == 0){
                boostStarted = true;
            }
            if(boostTexts == null){
                boostTexts = getResources().getStringArray(R.array.v2_main_page_boost_text_array);
            }
            int textIndex = 0;
            if(boostStarted){
                // Example with 4 texts: once level 0 has been seen, level 60 gives 4*60/100 = 2
                // and level 99 gives 3; the clamp covers levels of 100 and above.
                textIndex = boostTexts.length * urgencyLevel / 100;
                if(textIndex >= boostTexts.length){
                    textIndex = boostTexts.length - 1;
                }
            }
            // Level 100 ends the cycle and clears lastTextIndex, so the next boost starts again
            // from the first text.
            if(boostStarted && urgencyLevel == 100){
                boostStarted = false;
                lastTextIndex = -1;
            }
            else if(textIndex != lastTextIndex){
                lastTextIndex = textIndex;
                boostButtonArea.setSecondaryMessage(boostTexts[textIndex]);
            }
        }
    }
}
