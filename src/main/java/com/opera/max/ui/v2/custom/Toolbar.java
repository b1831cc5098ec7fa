/*
 * A toolbar that draws HintManager indicators over its navigation button and over the
 * launch-application button. The navigation indicator needs drawer mode, plus either an active
 * blocking-related hint or an "upgrade" notification. The launch indicator needs its own active
 * hint. While attached, the toolbar listens to both observers and redraws on each change.
 */
package com.opera.max.ui.v2.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.opera.max.BoostApplication;
import com.opera.max.ui.v2.HintManager;
import com.opera.max.ui.v6.notifier.Notifier;
import com.opera.max.util.StringUtils;
import com.drarino.safedata.R;

import java.util.ArrayList;

public class Toolbar extends android.support.v7.widget.Toolbar implements HintManager.HintListener {
    /**
     * The observer combines five hint types and is built from the application context when each
     * toolbar is created.
     */
    private final HintManager.HintObserver blockingFeatureSet = HintManager.getInstance(BoostApplication.getAppContext()).ofHints(
            new HintManager.HintType[] {HintManager.HintType.AppSavingsBlocking, HintManager.HintType.AppMobileBlocking, HintManager.HintType.AppWifiBlocking, HintManager.HintType.AppBackgroundBlocking, HintManager.HintType.SavingsNotificationSetting}, 1);

    private final HintManager.HintObserver launchFeatureSet = HintManager.HintType.LaunchApplicationButton.withDefaultLevel();

    /**
     * The navigation indicator stays off until this is set, and the setter does not trigger a
     * redraw.
     */
    private boolean drawerMode = false;

    public Toolbar(Context context) {
        super(context);
    }

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Toolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDrawerMode(boolean drawerMode) {
        this.drawerMode = drawerMode;
    }

    /**
     * Returns null when the toolbar has no navigation content description or no view matches it.
     */
    private View findNavigationView() {
        View navigationView = null;
        CharSequence description = getNavigationContentDescription();
        if (!StringUtils.isEmptySequence(description)) {
            ArrayList<View> views = new ArrayList<>();
            // The search covers this toolbar's subtree and matches views by content description.
            findViewsWithText(views, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);

            // assume the first view found is the navigation button
            if (!views.isEmpty()) {
                navigationView = views.get(0);
            }
        }
        return navigationView;
    }

    @Override
    public void onHintChanged() {
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Both listeners are set on attach and cleared on detach, so hint changes only redraw an
        // attached toolbar.
        launchFeatureSet.setListener(this);
        blockingFeatureSet.setListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        launchFeatureSet.setListener(null);
        blockingFeatureSet.setListener(null);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // The notification check is not listened to here, so it only takes effect on the next
        // redraw.
        if (drawerMode && (blockingFeatureSet.isActive() || Notifier.getInstance().hasNotification("upgrade"))) {
            // reaches into the Toolbar to find its navigation button by content description
            View navButton = findNavigationView();
            if (navButton != null) {
                HintManager.getInstance(getContext()).draw(canvas, navButton, this);
            }
        }

        if (launchFeatureSet.isActive()) {
            // The launch button is looked up among this toolbar's descendants; when it is absent,
            // nothing is drawn.
            View button = findViewById(R.id.v2_launch_application);
            if (button != null) {
                HintManager.getInstance(getContext()).draw(canvas, button, this);
            }
        }
    }
}
