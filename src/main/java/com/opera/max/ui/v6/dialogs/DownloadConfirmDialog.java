package com.opera.max.ui.v6.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import com.drarino.safedata.R;

/**
 * Asks before an ad starts downloading an app, naming the file; the listener hears the answer.
 * The fragment is kept over a configuration change, so the listener stays with it.
 */
public class DownloadConfirmDialog extends DialogFragment {
    private static final String TAG = "DownloadConfirmDialog";
    private static final String ARG_FILE_NAME = "file_name";

    public interface DownloadConfirmListener {
        void onConfirm();

        void onCancel();
    }

    public static class DownloadConfirmDialogBuilder {
        private String fileName;
        private DownloadConfirmListener listener;

        public DownloadConfirmDialogBuilder setFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public DownloadConfirmDialogBuilder setListener(DownloadConfirmListener listener) {
            this.listener = listener;
            return this;
        }

        public DownloadConfirmDialog show(FragmentActivity activity) {
            DownloadConfirmDialog dialog = new DownloadConfirmDialog();
            Bundle args = new Bundle();
            args.putString(ARG_FILE_NAME, fileName);
            dialog.setArguments(args);
            dialog.listener = listener;
            dialog.setRetainInstance(true);
            dialog.show(activity.getSupportFragmentManager(), TAG);
            return dialog;
        }
    }

    private DownloadConfirmListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String fileName = getArguments().getString(ARG_FILE_NAME);
        return new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.v6_download_confirm_message, fileName))
                .setPositiveButton(R.string.ad_download, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DownloadConfirmListener l = listener;
                        listener = null;
                        if (l != null) {
                            l.onConfirm();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /**
     * Every way out but the download button counts as cancel: the cancel button, back, or a tap
     * outside. A dialog torn down with its screen is no answer; after a configuration change the
     * kept fragment asks again.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (dialog != getDialog()) {
            return;
        }
        super.onDismiss(dialog);
        DownloadConfirmListener l = listener;
        listener = null;
        if (l != null) {
            l.onCancel();
        }
    }
}
