/*
 * FrameLayout that stores in and out Animators, read from XML attributes or given through setters,
 * and shows only its first child: the first child added becomes visible and each later child is
 * hidden. Children are not clipped to bounds, so they can draw outside the layout. Nothing in this
 * class starts the stored animators.
 */
package com.opera.max.ui.v2;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.opera.max.Styleables.Styleable;

public class ViewAnimatorEx extends FrameLayout {
    private Animator inAnimation;
    private Animator outAnimation;

    public ViewAnimatorEx(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        initAttributes(context, attrs, 0, 0);
    }

    public ViewAnimatorEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle, 0);
    }

    private void initAttributes(Context context, AttributeSet attrs,
            int defStyle, int defBase) {
        TypedArray attributes = context.obtainStyledAttributes(attrs,
                Styleable.ViewAnimatorEx);
        int resource;

        // Index 0 of the styleable holds the in animation and index 1 the out animation; a result
        // of 0 means the attribute is not set.
        resource = attributes.getResourceId(0, 0);
        if (resource > 0)
            setInAnimation(resource);

        resource = attributes.getResourceId(1, 0);
        if (resource > 0)
            setOutAnimation(resource);

        // The TypedArray must be recycled once its values are read.
        attributes.recycle();

        setClipChildren(false);
    }

    public void setInAnimation(int resourceId) {
        setInAnimation(AnimatorInflater.loadAnimator(getContext(), resourceId));
    }

    public void setInAnimation(Animator inAnimation) {
        this.inAnimation = inAnimation;
    }

    public void setOutAnimation(int resourceId) {
        setOutAnimation(AnimatorInflater.loadAnimator(getContext(), resourceId));
    }

    public void setOutAnimation(Animator outAnimation) {
        this.outAnimation = outAnimation;
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        // The count already includes the new child, so 1 means it is the first one.
        if (getChildCount() == 1) {
            child.setVisibility(View.VISIBLE);
        } else {
            child.setVisibility(View.GONE);
        }
    }
}
