/*
 * An app bar that turns its collapse offset into a progress value for an optional OffsetAnimator,
 * and whose default coordinator behavior changes how dragging and flings are handled. Every
 * constructor registers an offset listener, so each offset change reaches updateAnimation. That
 * method maps the offset onto the animator's range and passes the result to setProgress.
 */
package com.opera.max.ui.v2.custom;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;

/**
 * The coordinator uses the nested Behavior whenever the layout params name none.
 */
@CoordinatorLayout.DefaultBehavior(AnimatableAppBarLayout.Behavior.class)
public class AnimatableAppBarLayout extends AppBarLayout {
    /**
     * While this is null, offset changes are ignored.
     */
    private OffsetAnimator animator;

    public AnimatableAppBarLayout(Context context) {
        super(context);
        initOffsetListener();
    }

    public AnimatableAppBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initOffsetListener();
    }

    public void setAnimator(OffsetAnimator animator) {
        this.animator = animator;
    }

    private void initOffsetListener() {
        addOnOffsetChangedListener(new OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                updateAnimation(verticalOffset);
            }
        });
    }

    /**
     * verticalOffset is 0 when fully expanded and negative while collapsing; for example min 0,
     * max 200 and offset -50 give (150 - 0) / 200 = 0.75. The result is not clamped, and max must
     * differ from min.
     */
    public void updateAnimation(int verticalOffset) {
        if (animator != null) {
            float offset = animator.getMaxOffset() + verticalOffset;
            float minOffset = (float) animator.getMinOffset();
            float progress = (offset - minOffset) / (animator.getMaxOffset() - minOffset);
            animator.setProgress(progress);
        }
    }

    public static class Behavior extends AppBarLayout.Behavior {

        public Behavior() {
            initDragCallback();
        }

        public Behavior(Context context, AttributeSet attrs) {
            super(context, attrs);
            initDragCallback();
        }

        /**
         * Returning true lets the user drag the bar directly in every case, whatever the scrolling
         * content's position.
         */
        void initDragCallback() {
            setDragCallback(new DragCallback() {
                @Override
                public boolean canDrag(AppBarLayout appBarLayout) {
                    return true;
                }
            });
        }

        // A RecyclerView that cannot scroll further in the fling direction does not consume the fling
        @Override
        public boolean onNestedFling(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, float velocityX, float velocityY,
                                     boolean consumed) {
            // A positive velocityY asks whether the list can scroll down, a negative one whether
            // it can scroll up. When it cannot, consumed is passed as false so super may fling the
            // bar itself; other targets keep the flag they reported.
            return super.onNestedFling(coordinatorLayout, child, target, velocityX, velocityY,
                    target instanceof RecyclerView && !target.canScrollVertically((int) velocityY) ? false : consumed);
        }
    }

    /**
     * The animator supplies the range that updateAnimation divides by and receives the resulting
     * progress.
     */
    public interface OffsetAnimator {
        int getMinOffset();

        int getMaxOffset();

        void setProgress(float progress);
    }
}
