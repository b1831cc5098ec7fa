package com.opera.max.ui.v6.lockscreen;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.opera.max.BoostApplication;
import com.opera.max.core.UserSettings;
import com.opera.max.ui.v2.boost.ResultActivity;
import com.opera.max.ui.v6.custom_views.LockScreenCard;
import com.opera.max.util.OverlayPermissionUtils;
import com.opera.max.util.ScreenStateMonitor;
import com.opera.max.util.Statistics;

import java.util.Arrays;
import java.util.List;

/**
 * Shows one card over the lock screen when the screen turns on, if the user keeps lock-screen
 * notifications on. Cards take turns: each showing starts from the card after the last one shown
 * and skips cards with nothing to say. While a card shows, the unlock broadcast is held back so
 * the card stays in front; a tap opens the card's result screen.
 */
public class LockScreenManager implements ScreenStateMonitor.ScreenStateListener, LockScreenCard.Listener {
    private static LockScreenManager instance;

    private final Context context;
    private final WindowManager windowManager;
    /**
     * The order cards take turns in. DataSavingType and NewInstalledAppCard share a card tag and a
     * meter.
     */
    private final List<LockScreenItem> items = Arrays.asList(
            new DataSavingType(), new AdBlockEnableType(), new NewInstalledAppCard());

    private boolean started;
    /**
     * -1 so the first showing starts at index 0.
     */
    private int lastIndex = -1;
    private LockScreenItem currentCard;
    private FrameLayout window;

    /**
     * Created lazily with the application context.
     */
    public static synchronized LockScreenManager getInstance() {
        if (instance == null) {
            instance = new LockScreenManager(BoostApplication.getAppContext());
        }
        return instance;
    }

    private LockScreenManager(Context context) {
        // The application context, since this singleton outlives any activity.
        this.context = context.getApplicationContext();
        windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
    }

    public void start() {
        // Guards against registering the receiver and listener twice.
        if (!started) {
            started = true;
            ScreenStateMonitor monitor = ScreenStateMonitor.getInstance();
            monitor.registerReceiver2();
            monitor.addListener(this);
        }
    }

    /** The card on screen, or null. */
    public LockScreenItem getCurrentCard() {
        return currentCard;
    }

    @Override
    public void onScreenStateChanged(ScreenStateMonitor.ScreenState state) {
        switch (state) {
            case ON:
                // Read at each screen-on, so turning the setting off stops new cards without
                // stopping the monitor.
                if (UserSettings.getInstance().isLockscreenNotificationShown()) {
                    showNextCard();
                }
                break;
            case OFF:
                // Screen off always removes the card, so the next screen-on picks afresh.
                hide();
                break;
            default:
                break;
        }
    }

    /**
     * Shows the next card that has something to show; with none, any card on screen goes away.
     */
    public void showNextCard() {
        // Every card gets one try, the last shown one last. E.g. 3 cards, lastIndex 1: indexes 2,
        // 0, 1.
        for (int i = 1; i <= items.size(); i++) {
            int index = (lastIndex + i) % items.size();
            LockScreenItem item = items.get(index);
            // Cards after the first that has something are not refreshed this time.
            if (item.refresh(context)) {
                lastIndex = index;
                show(item);
                return;
            }
        }
        hide();
    }

    void dismiss(LockScreenItem item) {
        if (item == currentCard) {
            hide();
        }
    }

    @Override
    public void onCardClick2(LockScreenCard card) {
        openResult();
    }

    @Override
    public void onActionClick(LockScreenCard card) {
        openResult();
    }

    /**
     * Card and action taps both open the result screen of the card on screen; with none, nothing
     * opens.
     */
    private void openResult() {
        if (currentCard != null) {
            ResultActivity.start(context, currentCard.getMeterType());
        }
    }

    private void show(LockScreenItem item) {
        // One window is added and reused; later showings only swap its content.
        if (window == null) {
            window = new FrameLayout(context);
            // SHOW_WHEN_LOCKED puts it over the keyguard; NOT_FOCUSABLE and NOT_TOUCH_MODAL let
            // touches outside the card reach the screen behind.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    OverlayPermissionUtils.canDrawOverlays() ? WindowManager.LayoutParams.TYPE_SYSTEM_ERROR : WindowManager.LayoutParams.TYPE_TOAST,
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT);
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            // Full width, only as tall as the card, pinned to the top.
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.TOP;
            windowManager.addView(window, params);
        }
        // The previous card's view goes before the new one is added.
        window.removeAllViews();
        LockScreenCard card = LockScreenCard.create(context, window);
        card.setTitle(item.getTitle(context));
        card.setMessage(item.getMessage(context));
        card.setActionText(item.getActionText(context));
        card.setIcons(item.getIcons(context));
        card.setListener(this);
        window.addView(card);

        // Suspended only when no card was showing and resumed once in hide, so the calls stay
        // paired while cards replace each other.
        if (currentCard == null) {
            ScreenStateMonitor.getInstance().suspendNotifications();
        }
        currentCard = item;
        Statistics.reportLockscreenNotiDisplay(item.getCardTag());
    }

    private void hide() {
        if (window != null) {
            // Cleared so the next show adds a fresh window.
            windowManager.removeView(window);
            window = null;
        }
        if (currentCard != null) {
            currentCard = null;
            ScreenStateMonitor.getInstance().resumeNotifications();
        }
    }
}
