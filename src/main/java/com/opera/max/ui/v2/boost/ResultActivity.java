/*
 * Shows the outcome of a boost or protection action: a header with a checkmark and two labels,
 * with a list of cards below it. start picks a source type and packs it, the lock-screen card tag
 * and the meter type into the intent. If LockScreenManager has a current card the source is the
 * lock screen, otherwise the notification. onCreate reads these back, fills the labels from the
 * matching meter, gives the header the full screen height and hides the cards. onResume runs the
 * intro chain: checkmark animation, label fade-in, then a spring that shrinks the header and
 * reveals the cards.
 */
package com.opera.max.ui.v2.boost;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.rebound.SpringSystem;
import com.opera.max.boost.BoostController;
import com.opera.max.boost.MeterManager;
import com.opera.max.boost.MeterType;
import com.opera.max.boost.ProtectMeter;
import com.opera.max.ui.v2.BaseActivity;
import com.opera.max.ui.v2.UiUtils;
import com.opera.max.ui.v2.boost.components.Checkmark;
import com.opera.max.ui.v2.cards.CardLifecycle;
import com.opera.max.ui.v2.cards.CardRemovalListener;
import com.opera.max.ui.v2.cards.CardSelector;
import com.opera.max.ui.v6.lockscreen.LockScreenItem;
import com.opera.max.ui.v6.lockscreen.LockScreenManager;
import com.opera.max.util.StringUtils;
import com.opera.max.util.UrgencyColors;
import com.opera.max.vpn.VpnConfigManager;
import com.opera.max.web.WebMonitors;
import com.drarino.safedata.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ResultActivity extends BaseActivity implements CardRemovalListener {

    /**
     * buildResult picks one of the first four values, while the Wi-Fi protect and ad-block paths
     * both set Protected.
     */
    public enum ResultType {
        AllAppsOptimal,
        DataSaved,
        AppsBoosted,
        DataUsed,
        Protected,
    }

    /**
     * subtitle may be null; applyBoostResult then leaves the bottom label's text as the layout set
     * it.
     */
    public static class ResultInfo {
        public final ResultType type;
        public final CharSequence title;
        public final CharSequence subtitle;

        public ResultInfo(ResultType resultType, CharSequence resultTitle, CharSequence resultSubtitle) {
            this.type = resultType;
            this.title = resultTitle;
            this.subtitle = resultSubtitle;
        }
    }

    private static final String EXTRA_SOURCE = "sourceType";
    /**
     * Carries the lock-screen card tag that getScreenName later returns.
     */
    private static final String EXTRA_SCREEN_NAME = "topCard";

    /**
     * Stays 0, matching neither source constant, when the intent lacks the extra.
     */
    private int sourceType = 0;
    private String topCard;

    private ResultType resultType;

    private static final int SOURCE_TYPE_NOTIFICATION = 1;

    private static final int SOURCE_TYPE_LOCKSCREEN = 2;

    public static void start(Context context, MeterType meterType) {
        LockScreenItem lockScreenItem = LockScreenManager.getInstance().getCurrentCard();
        if (lockScreenItem == null) {
            start(context, meterType, SOURCE_TYPE_NOTIFICATION);
        } else {
            start(context, meterType, SOURCE_TYPE_LOCKSCREEN, lockScreenItem.getCardTag());
        }

    }

    public static void start(Context context, MeterType meterType, int sourceType) {
        start(context, meterType, sourceType, null);
    }

    /**
     * A null or empty topCard leaves the extra out, so onCreate reads null. When the context
     * resolves to an Activity, the intent is started from it with the slide-forward transition;
     * otherwise it is started from the plain context.
     */
    public static void start(Context context, MeterType meterType, int sourceType, String topCard) {
        Intent intent = new Intent(context, ResultActivity.class);
        intent.putExtra(EXTRA_SOURCE, sourceType);
        if (!TextUtils.isEmpty(topCard)) {
            intent.putExtra(EXTRA_SCREEN_NAME, topCard);
        }

        meterType.attachTo(intent);

        Activity activity = UiUtils.getActivity(context);
        if (activity != null) {
            activity.startActivity(intent);
            UiUtils.animateSlideForward(activity);
        } else {
            context.startActivity(intent);
        }
    }

    public String getScreenName() {
        return topCard;
    }

    /**
     * Non-null only when the screen was opened from the lock screen while a current card existed;
     * onDestroy clears it.
     */
    public LockScreenItem getLockScreenItem() {
        return lockscreenState;
    }


    private Toolbar toolbar;
    private Checkmark checkmark;
    private ViewGroup fragmentsContainer;
    private ViewGroup scrollView;
    private View backButton;
    private TextView topLabel;
    private TextView bottomLabel;


    public static int cardLimit = 5;
    /**
     * Owns every spring made for the collapse animation, so stopSprings can destroy them all on
     * finish and destroy.
     */
    private final SpringSystem springSystem = SpringSystem.create();
    private MeterType meter;

    private LockScreenItem lockscreenState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            sourceType = intent.getIntExtra(EXTRA_SOURCE, 0);
            topCard = intent.getStringExtra(EXTRA_SCREEN_NAME);
        }
        sourceType = intent == null ? 0 : intent.getIntExtra(EXTRA_SOURCE, 0);
        // Falls back to MobileDataMeter when the intent carries no meter type.
        meter = MeterType.fromIntent(intent, MeterType.MobileDataMeter);

        // On the lock-screen path, the current card is kept before it is dismissed, so
        // getLockScreenItem still returns it afterwards.
        if (sourceType == SOURCE_TYPE_LOCKSCREEN) {
            LockScreenItem lockScreenItem = LockScreenManager.getInstance().getCurrentCard();
            if (lockScreenItem != null) {
                lockscreenState = lockScreenItem;
                lockscreenState.dismiss();
            }
        }


        setContentView(R.layout.v2_activity_boost_result);

        toolbar = (Toolbar) findViewById(R.id.v2_toolbar);
        checkmark = (Checkmark) findViewById(R.id.v2_boost_result_checkbox);
        fragmentsContainer = (ViewGroup) findViewById(R.id.v2_fragments_container);
        scrollView = (ViewGroup) findViewById(R.id.v2_scroll_view);
        topLabel = (TextView) findViewById(R.id.v2_boost_top_label);
        bottomLabel = (TextView) findViewById(R.id.v2_boost_bottom_label);
        backButton = findViewById(R.id.v2_back_button);

        // Each branch fills both labels and sets resultType. The data meters go through
        // buildResult, Wi-Fi protection shows the network name, and ad block shows a fixed
        // message.
        switch(meter) {
            case MobileDataMeter:
                applyBoostResult(MeterManager.getInstance().getMobileDataMeter());
                break;
            case WiFiDataMeter:
                applyBoostResult(MeterManager.getInstance().getWifiDataMeter());
                break;
            case WiFiProtectMeter:
                applyProtectedState(MeterManager.getInstance().getWifiProtectMeter());
                break;
            case AdBlockMeter:
                applyAdblockState(MeterManager.getInstance().getAdBlockMeter());
                break;
        }

        setupToolbar();
        setupBackButton();

        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        // Full display height in pixels; prepareLayout gives the header this height, and
        // animateCollapse later shrinks it to 38.3% of it.
        screenHeight = size.y;

        prepareLayout();

        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                visibleRect.setEmpty();
                toolbar.getGlobalVisibleRect(visibleRect);
                int toolbarBottom = visibleRect.bottom;
                visibleRect.setEmpty();
                fragmentsContainer.getGlobalVisibleRect(visibleRect);
                int headerBottom = visibleRect.bottom;
            }
        });

        // Cards are added while scrollView is still GONE, so they stay hidden until
        // animateCollapse makes it visible.
        addCards();

        for (CardLifecycle card : cards) {
            card.onCreate(this);
        }
    }

    private void addCards() {
        int margin = getResources().getDimensionPixelSize(R.dimen.v2_padding_normal);

        // The card maximum comes from the VPN config, and CardSelector chooses the views for this
        // meter. Only views implementing CardLifecycle are tracked for callbacks; the rest are
        // just added to the layout.
        int selected = VpnConfigManager.getInstance().getConfig().getMaxCards();
        List<View> selectedCards = CardSelector.selectCards(this, meter, selected);
        for (View card : selectedCards) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.topMargin = margin;
            scrollView.addView(card, layoutParams);
            if (card instanceof  CardLifecycle) {
                cards.add((CardLifecycle) card);
            }
        }
    }

    /**
     * Cards that receive lifecycle callbacks. removeCard drops entries here so a removed card gets
     * no further onPause or onDestroy.
     */
    private List<CardLifecycle> cards = new ArrayList<>();


    @Override
    public void onResume() {
        super.onResume();

        for (CardLifecycle card : cards) {
            card.onResume();
        }

        // introPending stays true from prepareLayout until the collapse spring comes to rest, so a
        // resume before that point starts the intro chain again.
        if (introPending) {
            playIntro();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        for (CardLifecycle card : cards) {
            card.onPause();
        }
    }

    protected int getHeaderColor() {
        return UrgencyColors.colorUrgencyLow;
    }

    protected int getAccentColor() {
        return UrgencyColors.colorUrgencyDarkLow;
    }

    private int screenHeight;

    /**
     * Takes the first message that applies, in this order: data saved, apps boosted, data used,
     * all optimal. It is static and reads only the context and controller, with no activity state.
     */
    public static ResultInfo buildResult(Context context, BoostController boostController) {
        CharSequence message1 = null;
        CharSequence message2 = null;

        ResultType result1Type = null;

        // Traffic figures are only read when the meter was below 100 before the boost; otherwise
        // the result is always AllAppsOptimal.
        if (boostController.getPreviousLevel() < 100) {
            List<WebMonitors.UidTraffic> previousApps = boostController.getPreviousApps(true);
            WebMonitors.UidTraffic uidTraffic;
            int appCount = 0;
            long bytesSaved = 0;
            long appSavings;
            // Only apps with a positive transmit excess count toward bytesSaved and appCount. For
            // example, excesses of 600,000, 500,000 and 0 bytes give bytesSaved 1,100,000 and
            // appCount 2.
            for (Iterator<WebMonitors.UidTraffic> iter = previousApps.iterator(); iter.hasNext(); ) {
                uidTraffic = iter.next();
                appSavings = uidTraffic.getTxExcess();
                if (appSavings > 0) {
                    bytesSaved += appSavings;
                    appCount++;
                }
            }

            String line = null;

            // In that example 1,100,000 is at least 1,048,576, so the result is DataSaved and line
            // becomes the "in 2 apps" plural.
            if (bytesSaved > 0) {
                message1 = BoostMessages.dataSaved(context, bytesSaved);
                if (message1 != null) {
                    result1Type = ResultType.DataSaved;
                    line = context.getResources().getQuantityString(R.plurals.v2_in_apps, appCount, appCount);
                }
            }

            // Reached when savings fall below 1 MiB. For example, 2,000 bytes in one app gives
            // AppsBoosted, and since line is still null the subtitle stays null. Savings under 1
            // KiB fall through to the next step.
            if (message1 == null && bytesSaved > 0) {
                message1 = BoostMessages.boostedApps(context, bytesSaved, appCount);
                if (message1 != null) {
                    result1Type = ResultType.AppsBoosted;
                }
            }

            // Handles savings under 1 KiB or none at all by reporting total traffic of all
            // previous apps, including those with no excess, if it reaches 1 KiB. The app count
            // here is the full list size, not appCount.
            if (message1 == null) {
                long bytesTransferred = WebMonitors.sumTotal(previousApps);
                CharSequence usedMessage = BoostMessages.dataUsed(context, bytesTransferred);
                if (usedMessage != null) {
                    message1 = context.getString(R.string.v2_running_at_peak_efficiency);
                    int withinAppsAppCount = previousApps.size();
                    message2 = new SpannableStringBuilder(usedMessage)
                            .append("\n")
                            .append(context
                                    .getResources()
                                    .getQuantityString(R.plurals.v2_in_apps, withinAppsAppCount, withinAppsAppCount));
                    result1Type = ResultType.DataUsed;
                }
            } else {
                // Only DataSaved sets line, so AppsBoosted ends with a null subtitle.
                message2 = line;
            }
        }

        // Catches a previous level of 100 or more, and every earlier branch that produced no
        // message.
        if (message1 == null) {
            message1 = BoostMessages.allAppsOptimal(context);
            result1Type = ResultType.AllAppsOptimal;
        }

        ResultInfo resultInfo = new ResultInfo(result1Type, message1, message2);
        return resultInfo;
    }

    private void applyBoostResult(BoostController boostController) {
        ResultInfo resultInfo = buildResult(this, boostController);
        resultType = resultInfo.type;
        topLabel.setText(resultInfo.title);
        if (resultInfo.subtitle != null) {
            bottomLabel.setText(resultInfo.subtitle);
        }
    }

    /**
     * When a network name is available, the name with its Wi-Fi icon replaces %1$s in the
     * protected template; otherwise the generic Wi-Fi-protected text is used.
     */
    private void applyProtectedState(ProtectMeter meter) {
        CharSequence networkName = buildNetworkName(meter);
        if (networkName != null) {
            SpannableStringBuilder builder = new SpannableStringBuilder(getString(R.string.v2_network_name_protected));
            StringUtils.replaceSpan(builder, "%1$s", networkName, null);
            topLabel.setText(builder);
        } else {
            topLabel.setText(R.string.v2_wifi_protected);
        }

        bottomLabel.setText(R.string.v2_your_connection_is_encrypted);
        resultType = ResultType.Protected;
    }

    /**
     * Clears the bottom label and reuses the Protected result type.
     */
    private void applyAdblockState(com.opera.max.ui.v6.BoostController adBlock) {
        topLabel.setText(R.string.v2_adblock_boost_result_msg);
        bottomLabel.setText("");
        resultType = ResultType.Protected;
    }

    /**
     * Removes every double quote from the name and returns null if the name is null or empty
     * afterwards. A new drawable from the icon's constant state is sized to the primary message
     * icon and prepended as an image span.
     */
    private CharSequence buildNetworkName(ProtectMeter meter) {
        CharSequence networkName = null;
        String name = meter.getNetworkName();
        if (name != null) {
            name = name.replace("\"", "");
            if (!StringUtils.isEmpty(name)) {
                SpannableStringBuilder nameBuilder = new SpannableStringBuilder(name);
                Drawable wifiIcon = android.support.v4.content.ContextCompat.getDrawable(this, R.drawable.v2_wifi_data)
                        .getConstantState().newDrawable(getResources());
                int imageSize = getResources().getDimensionPixelSize(R.dimen.v2_icon_size_boost_message_primary);
                wifiIcon.setBounds(0, 0, imageSize, imageSize);
                StringUtils.prependImage(nameBuilder, wifiIcon);
                networkName = nameBuilder;
            }
        }
        return networkName;
    }

    private Rect visibleRect = new Rect();

    private boolean introPending;

    /**
     * Sets the starting state for the intro: header at full screen height, cards hidden, labels
     * transparent, and introPending raised so onResume plays the intro.
     */
    private void prepareLayout() {
        ViewGroup.LayoutParams params = fragmentsContainer.getLayoutParams();
        params.height = screenHeight;
        fragmentsContainer.setLayoutParams(params);

        scrollView.setVisibility(View.GONE);

        bottomLabel.setAlpha(0f);
        topLabel.setAlpha(0f);

        introPending = true;
    }

    // Shrinks the header (and the checkmark, if needed) with a spring animation and reveals the cards.
    private void animateCollapse() {
        scrollView.setVisibility(View.VISIBLE);

        // The header target is 38.3% of the screen and the checkmark target is a third of that. On
        // a 2000 px screen that gives 766 px and about 255 px. A 300 px checkmark gives checkRatio
        // 0.85 and shrinks; a 200 px one keeps its size.
        final float targetHeight = screenHeight * 0.383f;
        final int checkHeight = checkmark.getMeasuredHeight();
        final float targetCheckHeight = targetHeight / 3f;
        final float checkRatio = targetCheckHeight / checkHeight;

        com.facebook.rebound.Spring spring = springSystem.createSpring();
        spring.setSpringConfig(com.facebook.rebound.SpringConfig.fromOrigamiTensionAndFriction(20.0, 6.0));
        final int startHeight = fragmentsContainer.getMeasuredHeight();
        spring.addListener(new com.facebook.rebound.SimpleSpringListener() {
            @Override
            public void onSpringUpdate(com.facebook.rebound.Spring spring) {
                float value = (float) spring.getCurrentValue();
                // Interpolates linearly from startHeight at value 0 to targetHeight at value 1.
                int height = (int) (startHeight - (startHeight - targetHeight) * value);

                ViewGroup.LayoutParams params = fragmentsContainer.getLayoutParams();
                params.height = height;
                fragmentsContainer.setLayoutParams(params);

                if (checkRatio < 1f) {
                    float checkSize = checkHeight - value * (checkHeight - targetCheckHeight);
                    ViewGroup.LayoutParams checkParams = checkmark.getLayoutParams();
                    checkParams.height = (int) checkSize;
                    checkParams.width = (int) checkSize;
                    checkmark.setLayoutParams(checkParams);
                }

            }

            @Override
            public void onSpringAtRest(com.facebook.rebound.Spring spring) {
                super.onSpringAtRest(spring);
                // Clearing this only at rest means a resume before the spring settles replays the
                // intro.
                introPending = false;
            }

        });

        // Starts the spring moving from its initial value toward 1, which drives onSpringUpdate.
        spring.setEndValue(1.0);
    }

    /**
     * Chains three stages through end listeners: the checkmark intro, then the label fade-in, then
     * the header collapse.
     */
    public void playIntro() {
        checkmark.playIntroAnimation(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animateTextIn(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animateCollapse();
                    }
                });
            }
        });
    }

    /**
     * Both fades last 300 ms, so the listener on the top label alone signals when both have
     * finished.
     */
    private void animateTextIn(Animator.AnimatorListener listener) {
        bottomLabel.animate()
                .alpha(1f)
                .setDuration(300)
                .start();
        topLabel.animate()
                .alpha(1f)
                .setDuration(300)
                .setListener(listener)
                .start();
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        UiUtils.applyActionBarColors(this, getHeaderColor(), getAccentColor());
        String title;

        switch(meter) {
            case MobileDataMeter:
            case WiFiDataMeter:
                title = getString(R.string.v2_apps_boosted);
                break;
            case WiFiProtectMeter:
                title = getString(R.string.v2_wifi_protected);
                break;
            case AdBlockMeter:
                title = getString(R.string.v2_adblock_boost_result_title);
                break;
            default:
                title = "";
        }

        getSupportActionBar().setTitle(title);

        fragmentsContainer.setBackgroundColor(getHeaderColor());
    }

    private void setupBackButton() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Waits 250 ms before finishing.
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 250);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean success = true;

        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                break;
            default:
                success = super.onOptionsItemSelected(item);
                break;
        }

        return success;
    }


    @Override
    public void requestCardRemoval(View v) {
        removeCard(v);
    }

    /**
     * Returns false with no side effects if the view is not a child of scrollView. A lifecycle
     * card is paused before it is removed and destroyed after, then dropped from cards.
     */
    private boolean removeCard(View v) {
        boolean success = false;
        if (scrollView.indexOfChild(v) == -1) return success;

        if (v instanceof CardLifecycle) {
            ((CardLifecycle)v).onPause();
        }

        scrollView.removeView(v);
        success = true;

        if (v instanceof CardLifecycle) {
            ((CardLifecycle)v).onDestroy();
            cards.remove(v);
        }

        return success;
    }

    /**
     * Destroys the springs so the collapse animation stops resizing views, then applies the
     * slide-back transition.
     */
    @Override
    public void finish() {
        super.finish();
        stopSprings();
        UiUtils.animateSlideBack(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (CardLifecycle card : cards) {
            card.onDestroy();
        }
        stopSprings();

        lockscreenState = null;
    }

    private void stopSprings() {
        List<com.facebook.rebound.Spring> allSprings = springSystem.getAllSprings();
        for (com.facebook.rebound.Spring spring : allSprings) {
            spring.destroy();
        }
    }
}
