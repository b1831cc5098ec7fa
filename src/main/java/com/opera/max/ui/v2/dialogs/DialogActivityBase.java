/*
 * Base for activities shown as dialogs. onCreate inflates the shared dialog frame, binds its title
 * and button views, then asks the subclass for its content through createContentView and places it
 * in the content container. onStart sizes the window to the dialog width, wraps its height,
 * centres it and makes its background transparent. The title given to setDialogTitle is kept in a
 * field and reapplied on every resume. Both buttons finish the activity unless a subclass
 * overrides onCancel or onOK, and helpers relabel the buttons or reduce the row to a single OK
 * button.
 */
package com.opera.max.ui.v2.dialogs;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.opera.max.ui.v2.BaseActivity;
import com.opera.max.ui.v2.UiUtils;
import com.drarino.safedata.R;

public abstract class DialogActivityBase extends BaseActivity {

    @BindView(R.id.title)
    TextView mTitleView;
    @BindView(R.id.title_divider)
    View mTitleDivider;
    @BindView(R.id.button_container)
    View mBtnContainer;
    @BindView(R.id.cancel)
    Button mCancelBtn;
    @BindView(R.id.ok)
    Button mOkBtn;
    @BindView(R.id.space_left)
    View mBtnSpaceLeft;
    @BindView(R.id.space_right)
    View mBtnSpaceRight;

    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.v6_dialog);
        // Binding must come after setContentView and before createContentView, because subclasses
        // call setDialogTitle, setCancelText or showOkButtonOnly from there on, and those use the
        // bound fields.
        ButterKnife.bind(this);

        ViewGroup contentContainer = (ViewGroup) findViewById(R.id.content_container);

        View contentView = createContentView(getLayoutInflater(),
                contentContainer);
        // A subclass may have attached its view already. ViewGroup.addView throws for a child that
        // has a parent, so the view is added only when it is still detached.
        if (contentView.getParent() == null)
            contentContainer.addView(contentView);
    }

    @Override
    protected void onStart() {
        super.onStart();

        Window window = getWindow();
        if (window != null) {
            // This runs on every start, so the size and gravity are applied again when the
            // activity comes back.
            int width = UiUtils.getDialogWidth();

            WindowManager.LayoutParams params = window.getAttributes();
            params.width = width;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.CENTER;
            window.setAttributes(params);

            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    /**
     * The title is stored so onResume can reapply it. A null or empty title hides the title view.
     */
    public void setDialogTitle(String title) {
        this.title = title;
        updateTitle();
    }

    /**
     * Callable only after onCreate has bound the buttons; before that mOkBtn is null.
     */
    public void setOkText(String text) {
        mOkBtn.setText(text);
    }

    public void setCancelText(String text) {
        mCancelBtn.setText(text);
    }

    @Override
    public void onResume() {
        super.onResume();

        updateTitle();
    }

    @OnClick(R.id.cancel)
    protected void onCancel() {
        finish();
    }

    @OnClick(R.id.ok)
    protected void onOK() {
        finish();
    }

    private void updateTitle() {
        // An empty title sets the view to GONE, so it takes no space. The null check covers calls
        // made before binding.
        boolean hasTitle = !TextUtils.isEmpty(title);
        if (mTitleView != null) {
            mTitleView.setText(hasTitle ? title : "");
            mTitleView.setVisibility(hasTitle ? View.VISIBLE : View.GONE);
        }
    }

    protected abstract View createContentView(LayoutInflater inflater,
            ViewGroup root);

    /** Hides the cancel button and leaves the OK button on its own. */
    protected void showOkButtonOnly() {
        if (mCancelBtn != null) {
            mCancelBtn.setVisibility(View.GONE);
            if (mBtnSpaceLeft != null) {
                // The left spacer is widened to the single-button padding, and the right spacer is
                // shown, so the lone OK button sits between the two. The width change happens only
                // when the cancel button exists.
                mBtnSpaceLeft.getLayoutParams().width = getResources().getDimensionPixelOffset(
                        R.dimen.v6_dialog_single_button_padding);
            }
        }

        if (mBtnSpaceRight != null)
            mBtnSpaceRight.setVisibility(View.VISIBLE);
    }

    protected Button getOkButton() {
        return mOkBtn;
    }

    protected Button getCancelButton() {
        return mCancelBtn;
    }
}
