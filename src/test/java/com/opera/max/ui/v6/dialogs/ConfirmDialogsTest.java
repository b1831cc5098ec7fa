package com.opera.max.ui.v6.dialogs;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.opera.max.core.UserSettings;
import com.opera.max.download.UpdateInfo;
import com.opera.max.ui.v6.ApnGuideDialog;
import com.opera.max.ui.v6.DialogActivity;
import com.opera.max.ui.v6.UpgradeUiController;
import com.drarino.safedata.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The confirm, single-text and progress dialogs as the app's screens and services show them. */
@RunWith(RobolectricTestRunner.class)
public class ConfirmDialogsTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Opens the DialogActivity that DialogActivity.show started, and returns its dialog. */
    private DialogFragment openDialogActivity(String tag) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), intent.getComponent().getClassName());
        DialogActivity activity = Robolectric.buildActivity(DialogActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The update check found nothing: one OK, which closes the dialog and its activity. */
    @Test
    public void upToDateDialogFromUpdateCheck() {
        new UpgradeUiController(app).onUpToDate();
        DialogFragment dialog = openDialogActivity("PROMPT_DIALOG");
        assertTrue(dialog instanceof UpdateDialog);
        FragmentActivity activity = dialog.getActivity();
        View root = dialog.getView();
        assertEquals("SafeData", text(root, R.id.title));
        assertEquals("You have the latest version", text(root, R.id.v2_dialog_message));
        assertEquals(View.GONE, root.findViewById(R.id.cancel).getVisibility());
        click(root, R.id.ok);
        assertTrue(activity.isFinishing());
    }

    /** The progress shows while the check runs, cannot be cancelled, and goes when it ends. */
    @Test
    public void progressWhileCheckingForUpdates() {
        UpgradeUiController controller = new UpgradeUiController(app);
        controller.onCheckStarted();
        DialogFragment dialog = openDialogActivity("UPDATE_DIALOG");
        assertTrue(dialog instanceof ProgressDialog);
        assertEquals("Checking for updates…", text(dialog.getView(), R.id.v2_dialog_message));
        assertFalse(dialog.isCancelable());
        FragmentActivity activity = dialog.getActivity();
        controller.onCheckFinished();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    /** An update the user may skip: Not now closes the prompt and its activity. */
    @Test
    public void optionalUpgradeDialogCanBeSkipped() {
        UpdateInfo info = new UpdateInfo();
        info.setTitle("SafeData 2");
        info.setDescription("Faster pages");
        info.setDownloadUrl("http://localhost/safedata2.apk");
        info.setShowCancel(true);
        new UpgradeUiController(app).onPromptForeground(info);
        DialogFragment dialog = openDialogActivity("PROMPT_DIALOG");
        FragmentActivity activity = dialog.getActivity();
        View root = dialog.getView();
        assertEquals("SafeData 2", text(root, R.id.title));
        assertEquals("Faster pages", text(root, R.id.v2_dialog_message));
        assertEquals("Update now", text(root, R.id.ok));
        assertEquals("Cancel", text(root, R.id.cancel));
        assertTrue(dialog.isCancelable());
        click(root, R.id.cancel);
        assertTrue(activity.isFinishing());
    }

    /** The APN guide from the cellular alert: OK opens APN settings and keeps "no more" if ticked. */
    @Test
    public void apnGuideOpensApnSettings() {
        UserSettings.getInstance().putBoolean("need_check_apn", true);
        DialogActivity.show(ApnGuideDialog.class);
        ApnGuideDialog dialog = (ApnGuideDialog) openDialogActivity(ApnGuideDialog.class.getName());
        FragmentActivity activity = dialog.getActivity();
        View root = dialog.getView();
        assertEquals("Check your access point", text(root, R.id.title));
        assertEquals("Open APN settings", text(root, R.id.ok));
        assertEquals("Not now", text(root, R.id.cancel));
        click(root, R.id.apn_nomore_prompt);
        click(root, R.id.ok);
        assertEquals("android.settings.APN_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(UserSettings.getInstance().needsApnCheck());
        assertTrue(activity.isFinishing());
    }

    /** A download-confirm listener that adds each answer it hears to answers. */
    private static DownloadConfirmDialog.DownloadConfirmListener recordingListener(final List<String> answers) {
        return new DownloadConfirmDialog.DownloadConfirmListener() {
            @Override
            public void onConfirm() {
                answers.add("confirm");
            }

            @Override
            public void onCancel() {
                answers.add("cancel");
            }
        };
    }

    /** An ad's download asks first: Download confirms; any other way out cancels, once. */
    @Test
    public void downloadConfirmTellsItsListener() {
        List<String> answers = new ArrayList<>();
        DownloadConfirmDialog.DownloadConfirmListener listener = recordingListener(answers);
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        DownloadConfirmDialog dialog = new DownloadConfirmDialog.DownloadConfirmDialogBuilder()
                .setFileName("game.apk").setListener(listener).show(host);
        shadowOf(getMainLooper()).idle();
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        assertEquals("Download game.apk?", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();

        dialog = new DownloadConfirmDialog.DownloadConfirmDialogBuilder()
                .setFileName("game.apk").setListener(listener).show(host);
        shadowOf(getMainLooper()).idle();
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList("confirm", "cancel"), answers);
        assertNull(host.getSupportFragmentManager().findFragmentByTag("DownloadConfirmDialog"));
    }

    /** Turned while asking: the turn is no answer, and Download on the dialog that comes back confirms. */
    @Test
    public void downloadConfirmOutlivesATurn() {
        List<String> answers = new ArrayList<>();
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        new DownloadConfirmDialog.DownloadConfirmDialogBuilder().setFileName("game.apk")
                .setListener(recordingListener(answers)).show(controller.get());
        shadowOf(getMainLooper()).idle();
        controller.recreate();
        shadowOf(getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) controller.get().getSupportFragmentManager()
                .findFragmentByTag("DownloadConfirmDialog");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList("confirm"), answers);
    }
}
