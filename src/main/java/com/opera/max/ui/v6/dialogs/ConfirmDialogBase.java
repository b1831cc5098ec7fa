package com.opera.max.ui.v6.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.opera.max.ui.v2.UiUtils;
import com.drarino.safedata.R;

/**
 * Dialog fragment in the frame of the dialog activities (v6_dialog): a title, the content a
 * subclass supplies and an OK/Cancel row. The buttons call onOK and onCancel, which dismiss the
 * dialog; back and outside taps dismiss it without calling either.
 */
public abstract class ConfirmDialogBase extends DialogFragment {
    private TextView mTitleView;
    private Button mOkButton;
    private Button mCancelButton;
    private View mSpaceLeft;
    private View mSpaceRight;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        View root = inflater.inflate(R.layout.v6_dialog, container, false);
        mTitleView = (TextView) root.findViewById(R.id.title);
        mOkButton = (Button) root.findViewById(R.id.ok);
        mCancelButton = (Button) root.findViewById(R.id.cancel);
        mSpaceLeft = root.findViewById(R.id.space_left);
        mSpaceRight = root.findViewById(R.id.space_right);
        // The title row stays hidden until a subclass sets a title in createContent.
        setTitle(null);

        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOK();
            }
        });
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancel();
            }
        });

        ViewGroup contentContainer = (ViewGroup) root.findViewById(R.id.content_container);
        View content = createContent(inflater, contentContainer);
        // A content view inflated with attachToRoot true is already in the container.
        if (content != null && content.getParent() == null) {
            contentContainer.addView(content);
        }
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();

        setCancelable(!isNonDismissable());
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(!isNonDismissable() && isCanceledOnTouchOutside());
            Window window = dialog.getWindow();
            if (window != null) {
                // Same size and frame as DialogActivityBase: the layout draws its own rounded
                // background.
                WindowManager.LayoutParams params = window.getAttributes();
                params.width = UiUtils.getDialogWidth();
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                params.gravity = Gravity.CENTER;
                window.setAttributes(params);
                window.setBackgroundDrawableResource(android.R.color.transparent);
            }
        }
        onDialogReady();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateContent();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        onDismiss();
    }

    /** Builds the content shown between the title and the buttons. */
    protected abstract View createContent(LayoutInflater inflater, ViewGroup container);

    /** Called at the end of each onStart, once the dialog window is sized. */
    public void onDialogReady() {
    }

    /** Called on each resume so the content can show current values. */
    protected void updateContent() {
    }

    /** Called whenever the dialog goes away, whatever closed it. */
    protected void onDismiss() {
    }

    protected void onOK() {
        dismiss();
    }

    protected void onCancel() {
        dismiss();
    }

    public boolean isCanceledOnTouchOutside() {
        return true;
    }

    /** True keeps back from closing the dialog, leaving only its buttons. */
    public boolean isNonDismissable() {
        return false;
    }

    /** A null or empty title hides the title row. */
    public void setTitle(CharSequence title) {
        boolean hasTitle = !TextUtils.isEmpty(title);
        mTitleView.setText(hasTitle ? title : "");
        mTitleView.setVisibility(hasTitle ? View.VISIBLE : View.GONE);
    }

    public void setOkText(CharSequence text) {
        mOkButton.setText(text);
    }

    public void setCancelText(CharSequence text) {
        mCancelButton.setText(text);
    }

    /** Leaves the OK button on its own, padded as in DialogActivityBase.showOkButtonOnly. */
    protected void hideCancelButton() {
        mCancelButton.setVisibility(View.GONE);
        mSpaceLeft.getLayoutParams().width = getResources().getDimensionPixelOffset(
                R.dimen.v6_dialog_single_button_padding);
        mSpaceRight.setVisibility(View.VISIBLE);
    }

    protected Button getOkButton() {
        return mOkButton;
    }
}
