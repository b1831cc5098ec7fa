/*
 * Adds one fixed string entry to each saved-state bundle before the support fragment saves its own
 * state, for every fragment that extends this class.
 */
package com.opera.max.ui.v6;

import android.os.Bundle;

public class WorkaroundFragment extends android.support.v4.app.Fragment {
    private static final String safeBundleKey = "WORKAROUND_FOR_BUG_19917_KEY";
    private static final String safeBundleValue = "WORKAROUND_FOR_BUG_19917_VALUE";

    // Keeps the saved state bundle from being empty.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(safeBundleKey, safeBundleValue);
        super.onSaveInstanceState(outState);
    }
}
