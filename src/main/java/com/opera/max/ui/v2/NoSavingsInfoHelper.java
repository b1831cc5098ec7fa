/*
 * Lets any view open the no-savings info dialog on click through one shared listener, which acts
 * only when the clicked view's context is a FragmentActivity.
 */
package com.opera.max.ui.v2;

import android.view.View;

public class NoSavingsInfoHelper {
    private static final View.OnClickListener showInfoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // should be called within activity
            assert view.getContext() instanceof android.support.v4.app.FragmentActivity;
            // Checked at runtime as well, because the assert fires only when assertions are
            // enabled; any other context does nothing.
            if (view.getContext() instanceof android.support.v4.app.FragmentActivity) {
                showNoSavingsInfo((android.support.v4.app.FragmentActivity)view.getContext());
            }
        }
    };

    public static void attachClickListener(View view) {
        view.setOnClickListener(showInfoClickListener);
    }

    public static void showNoSavingsInfo(android.support.v4.app.FragmentActivity activity) {
        NoSavingsInfoDialog.show(activity);
    }
}
