/*
 * Abstract card that inflates v6_card_boost and shows a titled list limited to three apps. Each
 * constructor calls init, which sizes an IconCache to three, gets an adapter from the subclass's
 * createAdapter and binds it to a FixedElemCountListView. Subclasses read the host
 * ResultActivity's lock-screen item through getLockScreenNotification. onDestroy hands cleanup to
 * clearBoostedAppsList. setMinListSize hides the card when the adapter has fewer rows than the
 * minimum.
 */
package com.opera.max.ui.v6.cards;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.opera.max.ui.v2.FixedElemCountListView;
import com.opera.max.ui.v2.boost.ResultActivity;
import com.opera.max.ui.v2.cards.CardLifecycle;
import com.opera.max.ui.v6.lockscreen.LockScreenItem;
import com.opera.max.util.ViewUtils;
import com.opera.max.web.IconCache;
import com.drarino.safedata.R;

public abstract class BoostCard extends FrameLayout implements CardLifecycle {
    /**
     * Sets both the IconCache size and the list's maximum element count, so the two always agree.
     */
    private final int maxElemCount = 3;
    protected BoostAppAdapter adapter;
    private TextView titleView;
    private IconCache boostSource;
    private int minListSize;

    @Keep
    public BoostCard(Context context) {
        super(context);
        // init runs from the constructor, so subclass overrides of init and createAdapter execute
        // before subclass field initializers and must not rely on subclass instance fields.
        init();
    }

    public BoostCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BoostCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @SuppressLint("NewApi")
    public BoostCard(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init();
    }

    protected void init() {
        // Starts at 0, so the card stays visible until setMinListSize raises the minimum.
        minListSize = 0;

        LayoutInflater.from(getContext()).inflate(R.layout.v6_card_boost, this, true);
        boostSource = new IconCache(getContext(), maxElemCount);
        // The adapter must exist before the list is bound to it below.
        adapter = createAdapter(boostSource);

        FixedElemCountListView list = (FixedElemCountListView) findViewById(R.id.v6_boost_list);
        list.setMaxElemCount(maxElemCount);
        list.setAdapter(adapter);
        titleView = (TextView) findViewById(R.id.v6_card_boost_title);
    }

    protected void setTitle(String title) {
        titleView.setText(title);
    }

    @Override
    public void onCreate(Object args) {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {
        clearBoostedAppsList();
    }

    public void setMinListSize(int minListSize) {
        this.minListSize = minListSize;
        // Visibility is recomputed only here, not when the adapter's contents change later.
        updateVisibility();
    }

    private void updateVisibility() {
        if (adapter != null) {
            // For example, a minimum of 2 with 1 row hides the card; 2 or more rows show it.
            if (adapter.getCount() < minListSize) {
                setVisibility(GONE);
            } else {
                setVisibility(VISIBLE);
            }
        }
    }

    protected abstract BoostAppAdapter createAdapter(IconCache boostSource);

    protected LockScreenItem getLockScreenNotification() {
        Activity activity = ViewUtils.getActivityFromView(this);
        // Returns null when the view is not hosted by a ResultActivity, or when no activity is
        // found for it.
        if (activity != null && activity instanceof ResultActivity) {
            ResultActivity resultActivity = (ResultActivity) activity;
            return resultActivity.getLockScreenItem();
        }
        return null;
    }

    protected abstract void clearBoostedAppsList();
}
