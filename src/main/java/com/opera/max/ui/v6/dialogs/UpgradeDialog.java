package com.opera.max.ui.v6.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.opera.max.download.UpdateInfo;
import com.opera.max.download.UpdateManager;
import com.opera.max.util.Statistics;
import com.drarino.safedata.R;

/**
 * Offers the new version passed under INFO_KEY. OK starts its download; when the update does not
 * allow cancelling, only OK is shown and back does not close the dialog.
 */
public class UpgradeDialog extends SingleTextDialog {
    public static final String INFO_KEY = "info";

    private UpdateInfo info;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        info = args != null ? (UpdateInfo) args.getParcelable(INFO_KEY) : null;
    }

    @Override
    protected View createContent(LayoutInflater inflater, ViewGroup container) {
        View content = super.createContent(inflater, container);
        if (info != null) {
            setTitle(info.getTitle());
            if (!info.isShowCancel()) {
                hideCancelButton();
            }
        }
        return content;
    }

    @Override
    protected String getMessageText() {
        return info != null ? info.getDescription() : null;
    }

    @Override
    protected String getOkLabel() {
        return getString(R.string.v5_upgrade_now);
    }

    @Override
    public boolean isCanceledOnTouchOutside() {
        return false;
    }

    @Override
    public boolean isNonDismissable() {
        return info != null && !info.isShowCancel();
    }

    @Override
    protected void onOK() {
        Statistics.reportUpdateDialogChoice(Statistics.StatTypes.UpdateChoice.UPDATE);
        UpdateManager.getInstance().startDownload(true, info);
        super.onOK();
    }

    @Override
    protected void onCancel() {
        Statistics.reportUpdateDialogChoice(Statistics.StatTypes.UpdateChoice.NOTNOW);
        super.onCancel();
    }
}
