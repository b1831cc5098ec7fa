/*
 * Horizontal info card base that inflates a compact layout holding an image, a message, and start
 * and end text buttons, then exposes them to subclasses. Every constructor calls init(context),
 * which subclasses override to customize the views after calling super.init.
 */
package com.opera.max.ui.v2.cards;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarino.safedata.R;

public class InfoCard extends LinearLayout {

    protected ImageView imageView;
    protected TextView messageView;
    protected TextView startButton;
    protected TextView endButton;

    protected void init(Context context) {
        setOrientation(HORIZONTAL);
        LayoutInflater inflater = LayoutInflater.from(context);
        // With attachToRoot true, inflate returns this card itself, so the lookups below search
        // the card's own children.
        View layout = inflater.inflate(R.layout.v2_card_info, this, true);

        imageView = (ImageView) layout.findViewById(R.id.v2_card_info_image);
        messageView = (TextView) layout.findViewById(R.id.v2_card_info_message);
        startButton = (TextView) layout.findViewById(R.id.v2_card_info_button_start);
        endButton = (TextView) layout.findViewById(R.id.v2_card_info_button_end);
    }

    @SuppressLint("NewApi")
    public InfoCard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    public InfoCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public InfoCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public InfoCard(Context context) {
        super(context);
        init(context);
    }

    public void setImage(int resId) {
        imageView.setImageResource(resId);
    }

    public void setMessage(int resId) {
        messageView.setText(getContext().getString(resId));
    }

    /**
     * SPANNABLE keeps the text's spans and lets them be changed later through the view's text.
     */
    public void setStyledMessage(CharSequence text) {
        messageView.setText(text, TextView.BufferType.SPANNABLE);
    }

    /**
     * The secondary text goes to the start button and the primary text to the end button, matching
     * DisconnectedCard's Hide and Connect roles.
     */
    public void setSecondaryButtonText(CharSequence text) {
        startButton.setText(text);
    }

    public void setPrimaryButtonText(CharSequence text) {
        endButton.setText(text);
    }
}
