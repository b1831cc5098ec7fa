/*
 * Confirmation dialog that lets the user share a savings message, optionally with a screenshot of
 * the current screen. When it is opened with the screenshot flag, onCreateView captures the screen
 * and saves it in the background. onScreenshotSaved later hands back the Uri, which enables the
 * image preview and the OK button. onOK sends either text or the image through IntentUtils, and
 * dismiss, which any pause also triggers, deletes a saved screenshot unless it was shared. The
 * dismissed and shared flags coordinate this cleanup with a save that may finish after the dialog
 * has gone.
 */
package com.opera.max.ui.v2;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Toast;

import com.opera.max.ui.v6.dialogs.ConfirmDialogBase;
import com.opera.max.util.DataSizeFormatter;
import com.opera.max.util.IntentUtils;
import com.opera.max.util.ScreenshotUtils;
import com.drarino.safedata.R;

public class ShareDialog extends ConfirmDialogBase implements ScreenshotUtils.SaveCallback {

    private Bitmap screenshot;
    private Uri screenshotUri;
    private ContentResolver resolver;
    private EditText titleInput;
    private EditText messageInput;
    private CheckBox includeScreenshotBox;
    private ImageView screenshotView;
    private ProgressBar progressBar;
    private Button okButton;
    private boolean fromScreenshot;
    private boolean shared;
    private boolean dismissed;
    private ScrollView scrollView;

    public static void show(android.support.v4.app.FragmentActivity fm, long savings) {
        show(fm, savings, false);
    }

    public static void show(android.support.v4.app.FragmentActivity fm, long savings, boolean fromScreenshot) {
        // The fragment tag stops a second dialog from being added while one is already attached.
        if (!(fm.getSupportFragmentManager().findFragmentByTag("SHARE_DIALOG_FRAGMENT") != null)) {
            ShareDialog dialog = new ShareDialog();
            Bundle args = new Bundle();
            args.putLong("savings", savings);
            args.putBoolean("screenshot", fromScreenshot);
            dialog.setArguments(args);
            dialog.show(fm.getSupportFragmentManager(), "SHARE_DIALOG_FRAGMENT");
        }
    }

    public static void dismiss(android.support.v4.app.FragmentActivity fm) {
        // Uses dismissAllowingStateLoss, so it can be called after the activity has saved its
        // state.
        android.support.v4.app.DialogFragment dialog = (android.support.v4.app.DialogFragment) fm.getSupportFragmentManager().findFragmentByTag("SHARE_DIALOG_FRAGMENT");
        if (!(dialog == null)) {
            dialog.dismissAllowingStateLoss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The capture happens before super.onCreateView is called. A null bitmap means no save
        // task is started, so onScreenshotSaved never arrives in that case.
        fromScreenshot = getArguments() != null ? getArguments().getBoolean("screenshot") : false;
        if (fromScreenshot) {
            resolver = getActivity().getContentResolver();
            screenshot = ScreenshotUtils.captureScreenshot(getActivity());
            if (screenshot != null)
                new ScreenshotUtils.SaveScreenshotTask(getActivity(), screenshot, this).execute(new Void[0]);
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected View createContent(LayoutInflater inflater, ViewGroup container) {
        View root = inflater.inflate(R.layout.v2_dialog_share, container, false);
        setTitle(getString(R.string.v2_charge_up_2_success_dialog_share_title));

        bindViews(root);

        return root;
    }

    @Override
    protected void onCancel()
    {
    }

    @Override
    protected void onOK() {
        if (!includeScreenshotBox.isChecked()) {
            IntentUtils.shareText(getActivity(),
                    getString(R.string.v2_charge_up_2_share_chooser_title),
                    titleInput.getText().toString(),
                    messageInput.getText().toString());
        } else {
            // shared is set before sharing, so a later dismiss() keeps the file that the receiving
            // app still has to read.
            shared = true;
            IntentUtils.shareImage(getActivity(),
                    getString(R.string.v2_charge_up_2_share_chooser_title),
                    screenshotUri,
                    titleInput.getText().toString(),
                    messageInput.getText().toString());
            // Duration 0 is Toast.LENGTH_SHORT.
            Toast.makeText(getActivity(), getString(R.string.v2_dialog_share_screenshot_saved), 0).show();
        }
        super.onOK();
    }

    private CharSequence updateTitle() {

        // Example: savings of 6 MB (6,291,456 bytes) reach the 5,242,880-byte threshold and are
        // formatted into the share text, while 4 MB falls back to the generic text. Missing
        // arguments count as 0.
        long savings = getArguments() != null ?  getArguments().getLong("savings") : 0;
        // Savings of 5 MB or more are quoted in the message
        if (savings >= 5 * 1024 * 1024) {
            String savingsStr = DataSizeFormatter.formatBytesWithUnit(savings);
            String format = getActivity().getString(R.string.v2_timeline_card_share_text);
            return String.format(format, savingsStr);
        } else {
            return getText(R.string.v2_charge_up_2_share_text);
        }

    }

    private void bindViews(View root) {
        scrollView = (ScrollView) root.findViewById(R.id.v2_share_scrollview);
        titleInput = (EditText) root.findViewById(R.id.v2_share_title);
        messageInput = (EditText) root.findViewById(R.id.v2_share_message);
        progressBar = (ProgressBar) root.findViewById(R.id.v2_share_progress_bar);
        screenshotView = (ImageView) root.findViewById(R.id.v2_share_screenshot);
        okButton = getOkButton();

        includeScreenshotBox = (CheckBox) root.findViewById(R.id.v2_share_include_screenshot);
        includeScreenshotBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateScreenshotLayout(isChecked);
            }
        });

        CharSequence text = updateTitle();

        messageInput.setText(text);

        // Without a bitmap there is nothing to attach, so the checkbox is hidden and OK is enabled
        // at once.
        if (screenshot == null) {
            includeScreenshotBox.setVisibility(View.GONE);
            okButton.setEnabled(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Any pause closes the dialog, and the dismiss() call runs the screenshot cleanup.
        dismiss();
    }

    @Override
    public void dismiss()
    {
        super.dismiss();
        // dismissed must be set so that a save finishing later deletes its file in
        // onScreenshotSaved instead of updating views.
        dismissed = true;
        deleteScreenshot();
    }

    private void deleteScreenshot() {
        // resolver is set only in screenshot mode, so nothing is deleted otherwise. Clearing
        // screenshotUri makes repeated calls harmless.
        if (resolver != null && screenshotUri != null && !shared) {
            resolver.delete(screenshotUri, null, null);
            screenshotUri = null;
        }
    }

    private void updateScreenshotLayout(boolean includeScreenshot) {
        // Once the saved Uri is known, the preview follows the checkbox and OK is usable. While
        // the save is still pending, checking the box shows the progress bar and disables OK, so
        // an image cannot be shared before it exists.
        if (screenshotUri != null) {
            screenshotView.setVisibility(includeScreenshot ? View.VISIBLE : View.GONE);
            progressBar.setVisibility(View.GONE);
            okButton.setEnabled(true);
            // On tablets the scroll view gets a fixed height when the preview is shown, and a
            // weight of 1 otherwise so that it fills the free space.
            if (UiUtils.isTablet(getResources())) {
                LinearLayout.LayoutParams layoutParams = includeScreenshot
                        ? new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.v2_share_dialog_content_height))
                        : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
                scrollView.setLayoutParams(layoutParams);
            }
        } else {
            progressBar.setVisibility(includeScreenshot ? View.VISIBLE : View.GONE);
            screenshotView.setVisibility(View.GONE);
            okButton.setEnabled(!includeScreenshot);
        }
    }

    private void showScreenshotError() {
        includeScreenshotBox.setText(getString(R.string.v2_dialog_share_include_screenshot_error));
        // Unchecking fires the checkbox listener, which runs updateScreenshotLayout(false) before
        // the box is disabled.
        includeScreenshotBox.setChecked(false);
        includeScreenshotBox.setEnabled(false);
        progressBar.setVisibility(View.GONE);
        okButton.setEnabled(true);
    }

    @Override
    public void onScreenshotSaved(Uri uri) {
        // May run after the dialog is gone. The Uri is stored first so that deleteScreenshot can
        // remove the file. A null Uri leads to the error state instead of the preview.
        screenshotUri = uri;
        if (dismissed) {
            deleteScreenshot();
        } else {
            if (uri == null) {
                showScreenshotError();
            } else {
                screenshotView.setImageBitmap(screenshot);
                if (includeScreenshotBox.isChecked())
                    updateScreenshotLayout(true);
            }
        }
    }

}
