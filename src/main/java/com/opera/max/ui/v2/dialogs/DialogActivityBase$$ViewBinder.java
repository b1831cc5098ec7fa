/*
 * Wires the views of the shared dialog layout into a DialogActivityBase and later undoes that
 * wiring, in the Butter Knife binder pattern. bind casts the target and hands it to bindViews,
 * which looks up each view in source, stores it in the activity's fields and attaches debounced
 * click listeners that call onCancel and onOK. The cancel and OK views are also kept in the
 * returned Bindings, so that unbind can detach their listeners after nulling the activity's
 * fields; unbind may be called only once.
 */
package com.opera.max.ui.v2.dialogs;

import android.view.View;

import butterknife.Unbinder;

import com.drarino.safedata.R;

public class DialogActivityBase$$ViewBinder implements butterknife.internal.ViewBinder<Object> {

    @Override
    public Unbinder bind(butterknife.internal.Finder finder, Object target, Object source) {
        return bindViews(finder, (DialogActivityBase) target, source);
    }

    /**
     * Every lookup goes through findRequiredView, so a layout lacking any of these ids makes
     * binding fail instead of leaving a field null.
     */
    public Unbinder bindViews(final butterknife.internal.Finder finder, final DialogActivityBase target,
            Object source) {
        Bindings unbinder = createBindings(target);

        View view;
        view = (View) finder.findRequiredView(source, R.id.title, "field 'mTitleView'");
        target.mTitleView = finder.castView(view, R.id.title, "field 'mTitleView'");
        target.mTitleDivider = finder.findRequiredView(source, R.id.title_divider,
                "field 'mTitleDivider'");
        target.mBtnContainer = finder.findRequiredView(source, R.id.button_container,
                "field 'mBtnContainer'");
        // The raw view is kept in the bindings as well as cast into the field, so clearFields can
        // still reach it to remove the listener.
        unbinder.cancelView = finder.findRequiredView(source, R.id.cancel,
                "field 'mCancelBtn' and method 'onCancel'");
        target.mCancelBtn = finder.castView(unbinder.cancelView, R.id.cancel,
                "field 'mCancelBtn'");
        // The debouncing listener drops a click that follows another too closely, so a quick
        // double tap does not call onCancel twice.
        unbinder.cancelView.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onCancel();
            }
        });

        unbinder.okView = finder.findRequiredView(source, R.id.ok,
                "field 'mOkBtn' and method 'onOK'");
        target.mOkBtn = finder.castView(unbinder.okView, R.id.ok, "field 'mOkBtn'");
        unbinder.okView.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onOK();
            }
        });

        target.mBtnSpaceLeft = finder.findRequiredView(source, R.id.space_left,
                "field 'mBtnSpaceLeft'");
        target.mBtnSpaceRight = finder.findRequiredView(source, R.id.space_right,
                "field 'mBtnSpaceRight'");

        return unbinder;
    }

    /**
     * This is an override hook: a subclass binder can return its own Bindings whose clearFields
     * also clears that subclass's fields.
     */
    protected Bindings createBindings(DialogActivityBase target) {
        return new Bindings(target);
    }

    /** Clears the views and click listeners bound to a {@link DialogActivityBase}. */
    protected static class Bindings implements Unbinder {
        private DialogActivityBase target;

        protected Bindings(DialogActivityBase target) {
            this.target = target;
        }

        View cancelView;
        View okView;

        @Override
        public final void unbind() {
            // target is nulled after the first unbind, so a second call throws instead of clearing
            // the fields twice.
            if (target == null)
                throw new IllegalStateException("Bindings already cleared.");

            clearFields(target);
            target = null;
        }

        protected void clearFields(DialogActivityBase target) {
            target.mTitleView = null;
            target.mTitleDivider = null;
            target.mBtnContainer = null;
            // Listeners are removed through the views stored at bind time, not through the
            // activity's button fields.
            cancelView.setOnClickListener(null);
            target.mCancelBtn = null;
            okView.setOnClickListener(null);
            target.mOkBtn = null;
            target.mBtnSpaceLeft = null;
            target.mBtnSpaceRight = null;
        }
    }
}
