package com.opera.max.util;

import android.content.Context;
import android.graphics.Color;

import com.drarino.safedata.R;
import com.opera.max.BoostApplication;

/**
 * Maps an urgency level, 0 (nothing to do) to 100 (most urgent), onto a color that goes from the
 * low-urgency green through the medium color to the high-urgency red; the dark variant is the same
 * color a fifth of the way to black, for status bars and accents.
 */
public class UrgencyColors {
    private static final float DARKEN = 0.2f;

    /**
     * Read once, when the class loads, through the app context.
     */
    public static final int colorUrgencyLow = color(R.color.v2_urgency_low);
    private static final int colorUrgencyMedium = color(R.color.v2_urgency_medium);
    public static final int colorUrgencyHigh = color(R.color.v2_urgency_high);
    public static final int colorUrgencyDarkLow = darken(colorUrgencyLow);
    public static final int colorUrgencyDarkHigh = darken(colorUrgencyHigh);

    private static int color(int colorId) {
        Context context = BoostApplication.getAppContext();
        return ViewUtils.getColor2(context, colorId);
    }

    private static int darken(int color) {
        // Black with the color's own alpha.
        return ColorUtils.blendColors(DARKEN, color, color & Color.BLACK);
    }

    public int getUrgencyColor(int level) {
        // Levels outside 0 to 100 are clamped, so a negative level gives the same color as 0.
        int clamped = Math.max(0, Math.min(100, level));
        if (clamped <= 50) {
            // Each half spans 50 levels, so the ratio runs 0 to 1 within it: level 25 gives 0.5
            // here, level 75 gives 0.5 in the upper half.
            return ColorUtils.blendColors(clamped / 50f, colorUrgencyLow, colorUrgencyMedium);
        }
        return ColorUtils.blendColors((clamped - 50) / 50f, colorUrgencyMedium, colorUrgencyHigh);
    }

    public int getDarkUrgencyColor(int level) {
        // Darkened from the blended color, not blended between two dark ends.
        return darken(getUrgencyColor(level));
    }
}
