/*
 * Base card view that inflates a shared card layout into itself and gives subclasses its image,
 * title, message and two buttons. Every constructor calls init, so a subclass customizes the card
 * by overriding init and calling super.init first, which fills the protected view fields. The
 * primary action is attached to a full-card overlay rather than to primaryButton, while the
 * secondary action goes straight to secondaryButton.
 */
package com.opera.max.ui.v2.cards;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarino.safedata.R;

public class CardBase extends LinearLayout {

    protected ImageView imageView;
    protected TextView titleView;
    protected TextView messageView;
    protected Button primaryButton;
    protected Button secondaryButton;

    /**
     * Runs from the superclass constructor, so an override executes before the subclass's own
     * field initializers, which are assigned only after init returns.
     */
    protected void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.v2_card_base, this, true);

        imageView = (ImageView) findViewById(R.id.v2_card_image);
        titleView = (TextView) findViewById(R.id.v2_card_title);
        messageView = (TextView) findViewById(R.id.v2_card_message);
        primaryButton = (Button) findViewById(R.id.v2_card_primary_button);
        secondaryButton = (Button) findViewById(R.id.v2_card_secondary_button);
    }

    /**
     * Each call replaces the overlay's previous listener, and the delayed call passes the overlay
     * view, not primaryButton, as v.
     */
    public void setPrimaryButtonOnClickListener(final OnClickListener listener) {
        // The whole card acts as the primary button; the click is passed on after a short delay.
        findViewById(R.id.v2_card_base_overlay).setOnClickListener(new OnClickListener() {
            public void onClick(final View v) {
                postDelayed(new Runnable() {
                    public void run() {
                        listener.onClick(v);
                    }
                }, 250);
            }
        });
    }

    public void setSecondaryButtonOnClickListener(OnClickListener listener) {
        secondaryButton.setOnClickListener(listener);
    }

    @SuppressLint("NewApi")
    public CardBase(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public CardBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public CardBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CardBase(Context context) {
        super(context);
        init();
    }
}
