/*
 * A card with a title, an optional message, action text and a row of small icons, built by
 * inflating the v6_lockscreen_card layout through create. onFinishInflate binds the child views,
 * so the setters need an inflated card. Clicks on the card root or the action view go to the
 * single Listener, if one is set. clear empties the texts and icons so the card can be filled
 * again.
 */
package com.opera.max.ui.v6.custom_views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.drarino.safedata.R;

import java.util.List;

public class LockScreenCard extends LinearLayout {
    public interface Listener {
        void onCardClick2(LockScreenCard lcard);

        void onActionClick(LockScreenCard card);
    }

    /**
     * The binder fills these after inflation; they are null before binding and again after
     * unbinding.
     */
    @BindView(R.id.icons_container) protected LinearLayout mIconContainer;

    @BindView(R.id.title) protected TextView mTitle;
    @BindView(R.id.action) protected TextView mAction;
    @BindView(R.id.message) protected TextView mMsg;

    private Listener listener;

    /**
     * Inflates without attaching, so parent only supplies layout params and the caller adds the
     * card itself; the layout's root must be a LockScreenCard for the cast.
     */
    public static LockScreenCard create(Context context, ViewGroup parent) {
        return (LockScreenCard) LayoutInflater.from(context)
                .inflate(R.layout.v6_lockscreen_card, parent, false);
    }


    public LockScreenCard(Context context) {
        super(context);
    }

    public LockScreenCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LockScreenCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setListener(Listener l) {
        this.listener = l;
    }

    /**
     * LinearLayout has this four-argument constructor only on API 21 and later.
     */
    @SuppressLint("NewApi")
    public LockScreenCard(Context context, AttributeSet attrs, int defStyle, int defRes) {
        super(context, attrs, defStyle, defRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this);
    }

    public void setTitle(CharSequence title) {
        mTitle.setText(title);
    }

    public void singleLineTitle(boolean singleLine) {
        mTitle.setSingleLine(singleLine);
    }

    public void setMessage(CharSequence msg) {
        // A null or empty message hides the view entirely instead of leaving a blank line.
        if (TextUtils.isEmpty(msg)) {
            mMsg.setVisibility(View.GONE);
        } else {
            mMsg.setText(msg);
            mMsg.setVisibility(View.VISIBLE);
        }
    }

    public void setIcons(List<Drawable> icons) {
        // With no icons the container becomes INVISIBLE rather than GONE, so it keeps its space,
        // and earlier icons are not removed.
        if (icons != null && !icons.isEmpty()) {
            addIconViews(icons);
            mIconContainer.setVisibility(View.VISIBLE);
        } else {
            mIconContainer.setVisibility(INVISIBLE);
        }
    }

    public void setActionText(CharSequence actionText) {
        mAction.setText(actionText);
    }

    private void addIconViews(List<Drawable> icons) {
        // Earlier icons are removed first, so repeated calls replace the icons instead of adding
        // to them.
        mIconContainer.removeAllViews();

        int iconSize = getResources()
                .getDimensionPixelSize(R.dimen.v6_lockscreen_small_icon_size);
        int marginRight = getResources()
                .getDimensionPixelSize(R.dimen.v6_lockscreen_small_icon_margin);
        for (Drawable icon : icons) {
            ImageView iv = new ImageView(getContext());
            iv.setImageDrawable(icon);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(iconSize, iconSize);
            // Each icon is a square of the dimension size, followed by a right margin, including
            // the last icon.
            lp.rightMargin = marginRight;
            mIconContainer.addView(iv, lp);
        }
    }

    @OnClick(R.id.card_root)
    public void onCardClick(View view) {
        if (listener != null) {
            listener.onCardClick2(this);
        }
    }

    @OnClick(R.id.action)
    public void onActionBtnClick(View view) {
        if (listener != null) {
            listener.onActionClick(this);
        }
    }

    /**
     * Resets content but not visibility, so a hidden message or icon container stays hidden until
     * the next setter call.
     */
    public void clear() {
        mTitle.setText("");
        mAction.setText("");
        mMsg.setText("");
        mIconContainer.removeAllViews();
    }

}
