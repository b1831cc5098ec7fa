/*
 * Info card explaining video pacing savings for one app. init sets a default note and a close
 * button; the close button adds the app to AppWhitelist and hides the card. setAppId records which
 * app the card is for. For apps in the group of the package named in the code, it swaps in a note
 * with that package's icon in place of the template's placeholder. Until setAppId runs, appId
 * holds -3.
 */
package com.opera.max.ui.v2.cards;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.opera.max.util.IntentUtils;
import com.opera.max.util.StatisticsTracker;
import com.opera.max.ui.v2.UiUtils;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.AppWhitelist;
import com.drarino.safedata.R;

public class PacingInfoCard extends InfoCard {

    /**
     * Default value until setAppId is called. The close button acts only when
     * ApplicationManager.isPlaceholderUid rejects the current value.
     */
    private int appId = -3;

    public PacingInfoCard(Context context) {
        super(context);
    }

    public PacingInfoCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PacingInfoCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @SuppressLint({"NewApi"})
    public PacingInfoCard(Context context, AttributeSet attrs, int defStyle, int defStyle2) {
        super(context, attrs, defStyle, defStyle2);
    }

    @Override
    protected void init(Context context) {
        super.init(context);

        imageView.setBackgroundResource(R.drawable.v2_card_start_green);
        imageView.setImageResource(R.drawable.v2_icon_video_pacing_48);
        messageView.setText(R.string.v2_media_savings_default_quality_note);
        startButton.setText(R.string.v2_pref_help_header);
        endButton.setText(R.string.v2_ok_got_it);
        startButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsTracker.logUiAction(v.getContext(), StatisticsTracker.EventName.PACING_INFO_CARD_FAQ_CLICKED);
                IntentUtils.viewUrl(v.getContext(), "http://help.example/faq2.html#videoPacing", 0);
            }
        });

        endButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                assert !ApplicationManager.isPlaceholderUid(appId);
                // The assert fires only when assertions are enabled; the if check still stops a
                // placeholder id from being whitelisted when they are not.
                if (!ApplicationManager.isPlaceholderUid(appId)) {
                    AppWhitelist appWhitelist = AppWhitelist.getInstance();
                    appWhitelist.setAllowed(appId, true);
                    // The card is hidden only if the whitelist reads back as allowed after the
                    // set, so a change that did not take effect leaves the card showing.
                    if (appWhitelist.isAllowed(appId)) {
                        StatisticsTracker.logUiAction(v.getContext(), StatisticsTracker.EventName.PACING_INFO_CARD_CLOSED);
                        PacingInfoCard.this.setVisibility(View.GONE);
                    }
                }

            }
        });

        // The help button's listener is set up above, but the button itself starts hidden.
        startButton.setVisibility(GONE);
    }

    public void setAppId(int appId) {
        this.appId = appId;
        Context context = getContext();
        ApplicationManager mgr = ApplicationManager.getInstance(context);
        ApplicationManager.AppEntry entry = mgr.getEntry(appId);

        // The check uses resolveEffective, so an entry matches when the app it resolves to is in
        // that package's group. Any other app keeps the default note from init.
        if (entry != null && entry.resolveEffective().isInGroup("com.google.android.youtube")) {
            ApplicationManager.AppEntry youtubeApp = mgr.getEntryForPackage("com.google.android.youtube", 0);
            // If that package has no entry, the message stays as init set it.
            if (youtubeApp != null) {
                String appNote = context.getString(R.string.v2_media_savings_app_auto_quality_note);
                int placeHolderIndex = appNote.indexOf("%1$s");
                // indexOf returns -1 when the localized template lacks the placeholder; then the
                // plain auto-quality note is used, with no icon.
                if (placeHolderIndex >= 0) {
                    int size = context.getResources().getDimensionPixelSize(R.dimen.v2_pacing_card_app_icon_size);
                    // Hands decorateCountSpan the app entry, the placeholder's start and its
                    // length of 4, and the icon size in pixels. Line spacing is adjusted by the
                    // same size.
                    CharSequence message = UiUtils.decorateCountSpan(context, youtubeApp, appNote, placeHolderIndex, "%1$s".length(), size);
                    UiUtils.adjustLineSpacing(messageView, size);
                    messageView.setText(message, TextView.BufferType.SPANNABLE);
                } else {
                    setMessage(R.string.v2_media_savings_auto_quality_note);
                }
            }
        }
    }

}
