package com.opera.max.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

/**
 * Small helpers for views, colors and drawables that hide the platform-level differences.
 */
public class ViewUtils {

    public static int getColor2(Context context, int colorId) {
        // Context.getColor exists from API 23 and applies the context's theme; older versions use
        // the Resources call.
        if (Build.VERSION.SDK_INT >= 23) {
            return context.getColor(colorId);
        }
        return context.getResources().getColor(colorId);
    }

    public static Drawable getDrawable(Resources resources, int drawableId) {
        // The theme is null, so theme attributes inside the drawable are not resolved.
        if (Build.VERSION.SDK_INT >= 21) {
            return resources.getDrawable(drawableId, null);
        }
        return resources.getDrawable(drawableId);
    }

    /**
     * Sets the view's background; with keepPadding the view keeps the padding it has rather than
     * taking the drawable's.
     */
    public static void setBackgroundDrawable(View view, Drawable background, boolean keepPadding) {
        // Read before setBackground, which replaces the view's padding with the drawable's when
        // the drawable has padding.
        int left = view.getPaddingLeft();
        int top = view.getPaddingTop();
        int right = view.getPaddingRight();
        int bottom = view.getPaddingBottom();
        view.setBackground(background);
        if (keepPadding) {
            view.setPadding(left, top, right, bottom);
        }
    }

    public static void setBackgroundResource(View view, int drawableId, boolean keepPadding) {
        setBackgroundDrawable(view, getDrawable(view.getResources(), drawableId), keepPadding);
    }

    /** The activity that the view's context is, or wraps; null if there is none. */
    public static Activity getActivityFromView(View view) {
        Context context = view.getContext();
        // Walks down the base contexts, since a view's context can wrap the activity; a chain that
        // ends in a context that is not a wrapper gives null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
