/*
 * Shows a gray information header card above a list of apps to block, built on the InfoCard
 * layout. The start button is wired to onHelp, and the end button to onPrimaryAction. The start
 * button is then hidden, so only the end button can be tapped. Clicks are ignored while no
 * listener is set.
 */
package com.opera.max.ui.v2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.opera.max.ui.v2.cards.InfoCard;
import com.drarino.safedata.R;

public class BlockAppsListHeader extends InfoCard {

    public interface OnHeaderActionListener {
        void onHelp();
        void onPrimaryAction();
    }

    private OnHeaderActionListener listener;

    @SuppressLint("NewApi")
    public BlockAppsListHeader(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public BlockAppsListHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BlockAppsListHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BlockAppsListHeader(Context context) {
        super(context);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        imageView.setBackgroundResource(R.drawable.v2_card_gray_start);
        startButton.setText(R.string.v2_pref_help_header);
        endButton.setText(R.string.v2_ok_got_it);
        startButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onHelp();
                }
            }
        });
        endButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPrimaryAction();
                }
            }
        });

        startButton.setVisibility(GONE);
    }

    public void setOnHeaderActionListener(OnHeaderActionListener listener) {
        this.listener = listener;
    }
}
