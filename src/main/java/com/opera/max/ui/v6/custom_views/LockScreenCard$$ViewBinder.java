/*
 * Connects LockScreenCard's fields and click handlers to views found in the source. The title,
 * message, action and icon container views are looked up and cast into the card's fields. Clicks
 * on the action and the card root go to onActionBtnClick and onCardClick through debouncing
 * listeners. bind returns an Unbinding that keeps both clickable views so unbind can null the
 * fields and remove the listeners; a second unbind throws.
 */
package com.opera.max.ui.v6.custom_views;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.drarino.safedata.R;

public class LockScreenCard$$ViewBinder implements ViewBinder<LockScreenCard> {
    @Override
    public Unbinder bind(Finder finder, final LockScreenCard target, Object source) {
        Unbinding unbinding = createUnbinding(target);
        target.mTitle = finder.castView((View) finder.findRequiredView(source, R.id.title, "field 'mTitle'"), R.id.title , "field 'mTitle'");
        target.mMsg = finder.castView((View) finder.findRequiredView(source, R.id.message, "field 'mMsg'"), R.id.message , "field 'mMsg'");
        // The action view serves as both a field and a click target, so one lookup is used for
        // both and stored for unbinding.
        View view = (View) finder.findRequiredView(source, R.id.action, "field 'mAction' and method 'onActionBtnClick'");
        target.mAction = finder.castView(view, R.id.action , "field 'mAction'");
        unbinding.actionView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onActionBtnClick(v);
            }
        });
        target.mIconContainer = finder.castView((View) finder.findRequiredView(source, R.id.icons_container, "field 'mIconContainer'"), R.id.icons_container , "field 'mIconContainer'");
        // The card root is only a click target with no field, so the Unbinding keeps it to remove
        // its listener later.
        view = (View) finder.findRequiredView(source, R.id.card_root, "method 'onCardClick'");
        unbinding.cardView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onCardClick(v);
            }
        });
        return unbinding;
    }

    /**
     * A subclass binder can override this to supply its own Unbinding.
     */
    protected Unbinding createUnbinding(LockScreenCard target) {
        return new Unbinding(target);
    }

    protected static class Unbinding implements Unbinder {
        private LockScreenCard target;

        View actionView;
        View cardView;

        protected Unbinding(LockScreenCard target) {
            this.target = target;
        }

        @Override
        public final void unbind() {
            // target also marks whether unbinding has run: it becomes null after the first unbind.
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            clearViews(target);
            target = null;
        }

        protected void clearViews(LockScreenCard target) {
            target.mTitle = null;
            target.mMsg = null;
            actionView.setOnClickListener(null);
            target.mAction = null;
            target.mIconContainer = null;
            cardView.setOnClickListener(null);
        }
    }
}
