/*
 * Shows a card that invites the user to share their results and opens a share dialog when its
 * primary button is tapped. init() calls super.init() so CardBase's views exist, then sets the
 * trophy image, text and a single Share button, and records a view and display event. The dialog
 * uses the activity and share id set by setupShareContext(); with no activity set, it uses the
 * activity found by unwrapping the card's own context. The descriptor returns no items and keeps
 * the base bindView, so binding leaves the card's content as it is.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.content.ContextWrapper;
import android.support.annotation.Keep;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;

import com.opera.max.boost.MeterType;
import com.opera.max.statistics.CardEvent;
import com.opera.max.statistics.DrarinoStatsReporter;
import com.opera.max.ui.v2.ShareDialog;
import com.opera.max.ui.v2.ViewTracker;
import com.opera.max.util.StatisticsTracker;
import com.drarino.safedata.R;

import java.util.Collections;
import java.util.List;

public class ShareCard extends CardBase {
    public static String TAG = "ShareCard";
    public static CardSelector.Card cardDescriptor = new CardSelector.BaseCard() {
        @Override
        public float getScore(Context context, MeterType meterType) {
            return CardSelector.cardColors.get(TAG)[meterType.ordinal()];
        }

        @Override
        public List<CardSelector.CardType> getItems() {
            // No card types are attached to this card.
            return Collections.emptyList();
        }

        @Override
        public String getKey() {
            return TAG;
        }
    };

    /**
     * Set only by setupShareContext(); while null, the click handler finds the activity from the
     * view context.
     */
    private FragmentActivity shareActivity;
    /**
     * Stays 0 until setupShareContext() runs, and that value is then passed to the dialog.
     */
    private long shareId;

    @Keep
    public ShareCard(Context context) {
        super(context);
    }

    public ShareCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShareCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ShareCard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void init() {
        super.init();
        imageView.setImageResource(R.drawable.ic_trophy_white_48);
        imageView.setBackgroundResource(R.drawable.v2_card_start_purple);
        titleView.setText(R.string.v2_share_card_title);
        messageView.setText(R.string.v2_share_card_message);
        primaryButton.setText(R.string.v2_label_share);
        secondaryButton.setVisibility(GONE);

        setPrimaryButtonOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // An activity given through setupShareContext() wins over the one found by walking
                // the context chain.
                FragmentActivity activity = (shareActivity != null) ? shareActivity : getActivity();
                // If no FragmentActivity can be found, the tap does nothing and no click event is
                // recorded.
                if (activity != null) {
                    ShareDialog.show(activity, shareId, false);

                    DrarinoStatsReporter.getInstance().recordEvent(
                            new CardEvent(CardEvent.CardType.SHARE, CardEvent.CardAction.POSITIVE_CLICK));
                    StatisticsTracker.logUiAction(getContext(), StatisticsTracker.EventName.CARD_SHARE_SHARE_CLICKED);
                }
            }
        });

        ViewTracker.getInstance().recordView(ViewTracker.TrackedScreen.SHARE_CARD);

        DrarinoStatsReporter.getInstance().recordEvent(
                new CardEvent(CardEvent.CardType.SHARE, CardEvent.CardAction.DISPLAY));
        StatisticsTracker.logUiAction(getContext(), StatisticsTracker.EventName.CARD_SHARE_DISPLAYED);
    }

    /**
     * Call this before the user taps Share; the values are read only when the click happens.
     */
    public void setupShareContext(FragmentActivity activity, long shareId) {
        this.shareActivity = activity;
        this.shareId = shareId;
    }

    /**
     * Walks the ContextWrapper chain: for example, a theme wrapper around a FragmentActivity
     * yields the activity after one getBaseContext() step. A context that is neither an activity
     * nor a wrapper ends the walk with null, and so does a wrapper whose base context is null.
     */
    private FragmentActivity getActivity() {
        Context context = getContext();
        while (context != null) {
            if (context instanceof FragmentActivity) {
                return (FragmentActivity)context;
            } else if (context instanceof ContextWrapper) {
                context = ((ContextWrapper) context).getBaseContext();
            } else {
                return null;
            }
        }
        return null;
    }
}
