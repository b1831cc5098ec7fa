package com.opera.max.ui.v6;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One tile of the home menu grid: an icon, a title and a one-line description over a colored
 * background.
 */
public class CardMenu extends LinearLayout {
    private final ImageView iconView;
    private final TextView titleView;
    private final TextView descriptionView;

    /**
     * Built in code: a vertical stack centered in the tile.
     */
    public CardMenu(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // 12 dp is converted to pixels for the current screen density.
        int padding = dp(12);
        setPadding(padding, padding, padding, padding);
        setClickable(true);

        iconView = new ImageView(context);
        addView(iconView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setGravity(Gravity.CENTER);
        addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        descriptionView = new TextView(context);
        descriptionView.setTextColor(Color.WHITE);
        descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        descriptionView.setGravity(Gravity.CENTER);
        // Long descriptions stay on one line instead of growing the tile.
        descriptionView.setSingleLine(true);
        addView(descriptionView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Creates a tile sized to fill its grid cell in the given parent.
     */
    public static CardMenu newInstance(Context context, ViewGroup parent) {
        CardMenu view = new CardMenu(context);
        // The tile fills the cell's width and wraps its height.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }

    /**
     * A null description hides the description line.
     */
    public void fillContent(Drawable icon, String title, String description, Drawable background) {
        iconView.setImageDrawable(icon);
        titleView.setText(title);
        descriptionView.setText(description);
        // An empty string is not null, so it keeps the line visible though blank.
        descriptionView.setVisibility(description != null ? VISIBLE : GONE);
        setBackground(background);
    }

    private int dp(int value) {
        // The result is truncated. For example, 12 dp at density 2.625 is 31.5, which becomes 31
        // px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}
