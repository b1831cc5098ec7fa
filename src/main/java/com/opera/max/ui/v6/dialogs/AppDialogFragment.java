package com.opera.max.ui.v6.dialogs;

import android.support.v4.app.DialogFragment;

/**
 * Base of the app's dialog fragments that build their whole view themselves, with no shared dialog
 * frame.
 */
public class AppDialogFragment extends DialogFragment {
}
