/*
 * Subclasses build the dialog in createDialog; a click shows it, and the preference listens for
 * its dismissal. When the hierarchy is saved while the dialog is showing, its state is wrapped in
 * DialogSavedState. On restore, that state is fed into a freshly created dialog. The preference's
 * row is wrapped in a frame that dismisses the dialog when the row leaves the window.
 */
package com.opera.max.ui.v2.custom;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/*
 * A preference that shows a Dialog when clicked and keeps it across state restoration
 */
public abstract class DialogPreference extends Preference implements DialogInterface.OnDismissListener {
    /**
     * This holds the last dialog created and stays set after dismissal, so callers must check
     * isShowing as well as null.
     */
    private Dialog dialog;

    public DialogPreference(Context context) {
        super(context);
    }

    public DialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DialogPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public DialogPreference(Context context, AttributeSet attrs, int defStyleAttr,
                            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * This is called on every show, including the one after a restore, and each call's result
     * replaces the field.
     */
    protected abstract Dialog createDialog();

    @Override
    protected void onClick() {
        // The check keeps a second dialog from being stacked over one that is still showing.
        if (dialog == null || !dialog.isShowing()) {
            showDialog(null);
        }
    }

    /**
     * state is null for a plain click. Saved state is applied before show so the dialog appears
     * already restored.
     */
    protected void showDialog(Bundle state) {
        dialog = createDialog();
        if (state != null) {
            dialog.onRestoreInstanceState(state);
        }

        // Routing dismissal here lets subclasses react through onDismiss.
        dialog.setOnDismissListener(this);
        dialog.show();
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View baseView = super.onCreateView(parent);
        // The wrapper's detach hook dismisses a showing dialog when the row leaves the window.
        FrameLayout wrapperView = new DialogFrameLayout(getContext());
        wrapperView.addView(baseView);
        return wrapperView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Left empty and can be overridden by derived classes
    }

    /**
     * Does nothing when no dialog exists or it is already gone.
     */
    protected void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        final Dialog dialog = this.dialog;
        // Without a showing dialog the plain super state is returned, so a later restore does not
        // reopen anything.
        if (dialog == null || !dialog.isShowing()) {
            return superState;
        }

        // Save the dialog state
        DialogSavedState myState = new DialogSavedState(superState);
        myState.isDialogShowing = true;
        myState.dialogState = dialog.onSaveInstanceState();

        return myState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // An exact class match is required; any other state, including null, goes straight to
        // super.
        if (state == null || !state.getClass().equals(DialogSavedState.class)) {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }

        // Restore the dialog state
        DialogSavedState myState = (DialogSavedState) state;
        // The wrapped super state must be unwrapped before super sees it.
        super.onRestoreInstanceState(myState.getSuperState());
        if (myState.isDialogShowing) {
            showDialog(myState.dialogState);
        }
    }

    /**
     * The parcel holds the super fields, then a 1 or 0 flag, then the dialog bundle; the reading
     * constructor and writeToParcel must keep this order together.
     */
    private static class DialogSavedState extends BaseSavedState {
        boolean isDialogShowing;
        Bundle dialogState;

        public DialogSavedState(Parcelable superState) {
            super(superState);
        }

        public DialogSavedState(Parcel source) {
            super(source);
            isDialogShowing = source.readInt() == 1;
            dialogState = source.readBundle();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(isDialogShowing ? 1 : 0);
            dest.writeBundle(dialogState);
        }

        /**
         * The parcel machinery uses this creator to rebuild the state during restoration.
         */
        public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
            @Override
            public DialogSavedState createFromParcel(Parcel source) {
                return new DialogSavedState(source);
            }
            @Override
            public DialogSavedState[] newArray(int size) {
                return new DialogSavedState[size];
            }
        };
    }

    /**
     * Being an inner class gives it the enclosing preference's dialog field.
     */
    private class DialogFrameLayout extends FrameLayout {
        public DialogFrameLayout(Context context) {
            super(context);
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            // Dismissing here also fires the onDismiss listener.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }
}
