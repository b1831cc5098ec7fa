/*
 * Coordinates the update check, download and install steps. A ProfileSync fetches UpdateInfo, and
 * UpdateCheckListener.onResult decides whether a newer, allowed version exists. handleState then
 * either starts a silent download on Wi-Fi or asks the UI to prompt. Downloads go through
 * DownloadManager, whose callback and StatusFlag event lead to progress updates, install or a
 * prompt. checkPending marks a check started through onStart, so its result shows up-to-date or
 * timeout messages and triggers onFinish. Every UI call is skipped while the listener is null, and
 * stats events are recorded at each step.
 */
package com.opera.max.download;

import android.content.Context;

import com.opera.max.BoostApplication;
import com.opera.max.ForegroundTracker;
import com.opera.max.core.UserSettings;
import com.opera.max.profile.ProfileSync;
import com.opera.max.profile.ProfileSync.SyncResult;
import com.opera.max.profile.ServerUrls;
import com.opera.max.statistics.DrarinoStatsReporter;
import com.opera.max.statistics.UpgradeEvent;
import com.opera.max.util.ApkInstaller;
import com.opera.max.util.DeviceInfo;
import com.opera.max.util.EventBus;
import com.opera.max.util.IoUtils;
import com.opera.max.web.ConnectivityMonitor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public class UpdateManager extends UpdateHandler {

    private final Context appContext = BoostApplication.getAppContext();

    public interface UpdateUiListener {

        void onReset();

        void onProgress(int percent);

        void onPrepare(UpdateInfo upgradeInfo);

        void onNoNetwork();

        void onPromptUpdate(UpdateInfo updateInfo);

        void onChecking();

        void onPromptForeground(UpdateInfo updateInfo);

        void onOffline();

        void onPromptBackground(UpdateInfo updateInfo);

        void onCheckStarted();

        void onCheckFinished();

        void onClearState();

        void onNoUpdate();

        void onRefreshed();

        void onUpToDate();

        void onTimeout();

        void onDownloadStopped();

    }

    private UpdateUiListener listener;

    /**
     * Created lazily by getInstance; UpdateHandler.current returns the same object.
     */
    private static UpdateManager instance;

    /**
     * Holds the check interval stored in UserSettings; onResult writes it back when the sync
     * interval changes.
     */
    private long lastVersion = UserSettings.getInstance().getUpgradeCheckingInterval();

    /**
     * True from onStart until the result of that check is handled.
     */
    private boolean checkPending;

    private final ProfileSync<UpdateInfo> updateChecker = new ProfileSync<UpdateInfo>(ServerUrls.getUpgradeUrl(),
            UpdateInfo.class);

    /**
     * Registration on EventBus pairs with the StatusFlag events DownloadManager posts, handled in
     * onEventMainThread.
     */
    private UpdateManager() {
        assert (updateChecker != null);
        updateChecker.setListener(new UpdateCheckListener());
        updateChecker.setSyncInterval(lastVersion);
        EventBus.register(this);
    }

    public static UpdateManager getInstance() {
        if (instance == null) {
            instance = new UpdateManager();
        }
        return instance;
    }

    public void setListener(UpdateUiListener listener) {
        this.listener = listener;
    }

    @Override
    public void onStart() {
        // Set before refreshState so the result of this check shows up-to-date or timeout messages
        // and calls onFinish.
        checkPending = true;
        refreshState(true);
        if (listener != null) {
            listener.onReset();
            listener.onRefreshed();
        }
    }

    @Override
    public void onCheck() {
        UpdateInfo updateInfo = updateChecker.getProfile();
        // isDownloading is true only once the download has finished, so this branch installs the
        // file; otherwise a visible download is started or resumed.
        if (DownloadManager.getInstance().isDownloading()) {
            installApk(updateInfo.getApkPath());
            if (listener != null) {
                listener.onReset();
            }
        } else {
            startDownload(true, updateInfo);
        }
    }

    private class UpdateCheckListener implements ProfileSync.SyncListener {

        @Override
        public void onResult(SyncResult syncResult) {
            if (listener != null) {
                listener.onReset();
                listener.onCheckFinished();
            }
            UpdateInfo updateInfo = updateChecker.getProfile();
            // The server's HAVE_UPDATE alone is not enough: it is downgraded to NO_UPDATE unless
            // hasNewVersion agrees. E.g. with 120 installed, a profile with 121 and upgrades
            // allowed gives HAVE_UPDATE, while 120 stays NO_UPDATE; other results pass through.
            SyncResult state = syncResult == SyncResult.HAVE_UPDATE ? SyncResult.NO_UPDATE : syncResult;
            if (hasNewVersion()) {
                state = SyncResult.HAVE_UPDATE;
                DrarinoStatsReporter.getInstance().recordEvent(
                        new UpgradeEvent(0, DeviceInfo.getVersionCode(), updateInfo.getVersionCode(),
                                UpgradeEvent.UpgradeStep.HAVE_NEW_VERSION));
            }

            if (state != SyncResult.HAVE_UPDATE && listener != null) {
                listener.onNoUpdate();
            }
            // handleState runs while checkPending still marks a user check, so its up-to-date and
            // timeout messages appear only then.
            handleState(state, updateInfo);
            // onFinish clears checkPending and requests another sync; that result finds
            // checkPending false, so it does not chain further.
            if (checkPending) {
                onFinish();
            }

            // Saves the sync interval only when ProfileSync has changed it.
            if (lastVersion != updateChecker.getSyncInterval()) {
                lastVersion = updateChecker.getSyncInterval();
                UserSettings userSettings = UserSettings.getInstance();
                userSettings.setUpgradeCheckingInterval(lastVersion);
            }
            checkPending = false;
        }

    }

    /**
     * Messages for no network, a check in progress or a started check are sent only when fromUser
     * is true; the reset and refresh calls are always sent.
     */
    private synchronized void refreshState(boolean fromUser) {
        if (listener != null) {
            listener.onReset();
            listener.onRefreshed();
        }
        if (!ConnectivityMonitor.getInstance(appContext).isConnected()) {
            if (fromUser && listener != null) {
                listener.onNoNetwork();
            }
            return;
        }
        if (updateChecker.isRequesting()) {
            if (fromUser && listener != null) {
                listener.onChecking();
            }
            return;
        } else {
            if (fromUser && listener != null) {
                listener.onCheckStarted();
            }
            updateChecker.requestSync(fromUser);
            DrarinoStatsReporter.getInstance().recordEvent(
                    new UpgradeEvent(0, DeviceInfo.getVersionCode(), 0,
                            UpgradeEvent.UpgradeStep.CHECKING));
        }
    }

    private void handleState(SyncResult result, UpdateInfo info) {
        switch (result) {
            case UNKNOWN:
            case NO_UPDATE:
                if (checkPending && listener != null) {
                    listener.onUpToDate();
                }
                break;
            case HAVE_UPDATE:
                // On Wi-Fi the download starts with show false, so no progress is shown and
                // DownloadManager pauses it if it moves to mobile. Otherwise the user is prompted,
                // and nothing happens while no listener is set.
                if (ConnectivityMonitor.getInstance(appContext).isWifiConnected()) {
                    startDownload(false, info);
                } else if (listener != null) {
                    listener.onClearState();
                    if (ForegroundTracker.getInstance().isInForeground()) {
                        listener.onPromptForeground(updateChecker.getProfile());
                    } else {
                        listener.onPromptUpdate(info);
                    }
                    DrarinoStatsReporter.getInstance().recordEvent(
                            new UpgradeEvent(0, DeviceInfo.getVersionCode(),
                                    info.getVersionCode(),
                                    UpgradeEvent.UpgradeStep.ASK_FOR_DOWNLOAD));
                }
                break;
            case TIME_OUT:
                if (checkPending && listener != null) {
                    listener.onTimeout();
                }
                break;
        }
    }

    public void recheck() {
        startDownload(true, updateChecker.getProfile());
    }

    /**
     * show marks a download the user asked for: it enables progress and stop messages and, in
     * DownloadManager, lets the download run on mobile data.
     */
    public void startDownload(final boolean show, UpdateInfo upgradeInfo) {
        if (upgradeInfo == null) {
            return;
        }
        // Only reports being off Wi-Fi; the download is still started below.
        if (show && !ConnectivityMonitor.getInstance(appContext).isWifiConnected()) {
            if (listener != null) {
                listener.onOffline();
            }
        }
        DownloadManager.getInstance().startDownload(show, upgradeInfo);
        if (listener != null) {
            listener.onPrepare(upgradeInfo);
        }
        // An unfinished visible download also gets onPromptUpdate with a null info.
        if (show && !DownloadManager.getInstance().isDownloading()) {
            if (listener != null) {
                listener.onPromptUpdate(null);
            }
        }
        // The callback is replaced on every call, so only the latest show value governs progress
        // and stop messages.
        DownloadManager.getInstance().setCallback(new DownloadManager.DownloadCallback() {

            @Override
            public void onStart() {
                UpdateInfo updateInfo = updateChecker.getProfile();
                DrarinoStatsReporter.getInstance().recordEvent(
                        new UpgradeEvent(0, DeviceInfo.getVersionCode(),
                                updateInfo.getVersionCode(),
                                UpgradeEvent.UpgradeStep.START_DOWNLOAD));
            }

            @Override
            public void onProgress(int progress) {
                if (show && listener != null) {
                    listener.onProgress(progress);
                }
            }

            @Override
            public void onFinish(boolean success) {
                if (listener != null) {
                    if (success) {
                        listener.onReset();
                        UpdateInfo updateInfo = updateChecker.getProfile();
                        DrarinoStatsReporter.getInstance().recordEvent(
                                new UpgradeEvent(0, DeviceInfo.getVersionCode(),
                                        updateInfo.getVersionCode(),
                                        UpgradeEvent.UpgradeStep.DOWNLOAD_FINISH));
                    } else {
                        if (show) {
                            listener.onDownloadStopped();
                        }
                    }
                }
            }
        });
    }

    /**
     * flag.value is the apk path and flag.enabled the running flag from DownloadManager's
     * startDownload: a download the user asked for installs at once, while a silent one leads to a
     * prompt unless run silently is set.
     */
    public void onEventMainThread(StatusFlag flag) {
        UpdateInfo updateInfo = updateChecker.getProfile();
        if (flag.enabled) {
            installApk(flag.value);
        } else {
            if (listener != null) {
                listener.onClearState();
                if (updateInfo != null) {
                    // No prompt while running silently
                    final UserSettings settings = UserSettings.getInstance();
                    if (settings.isRunSilently()) {
                        return;
                    }
                    if (ForegroundTracker.getInstance().isInForeground()) {
                        listener.onPromptForeground(updateInfo);
                    } else {
                        listener.onPromptBackground(updateInfo);
                    }
                }
            }
        }
    }

    /**
     * Hands the path to ApkInstaller, then records ASK_FOR_INSTALL with the profile's version
     * code.
     */
    private void installApk(final String apkPath) {
        ApkInstaller.install(apkPath);
        UpdateInfo updateInfo = updateChecker.getProfile();
        DrarinoStatsReporter.getInstance().recordEvent(
                new UpgradeEvent(0, DeviceInfo.getVersionCode(),
                        updateInfo.getVersionCode(),
                        UpgradeEvent.UpgradeStep.ASK_FOR_INSTALL));
    }

    @Override
    public void onInstallReady() {
        if (updateChecker.getProfile() != null) {
            final String apkPath = updateChecker.getProfile().getApkPath();
            installApk(apkPath);
        }
    }

    /**
     * Reads the whole file in 1024-char chunks with the platform default charset and parses it
     * into the current profile. Returns true whenever reading succeeds, whatever parse returns;
     * any exception, including a null profile, returns false. The reader is closed in every case.
     */
    public boolean loadUpdateInfo(File file) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file),
                    Charset.defaultCharset()));
            char[] buffer = new char[1024];
            String s = "";
            do {
                int n = reader.read(buffer);
                if (n <= 0) {
                    break;
                }
                s += new String(buffer, 0, n);
            } while (true);
            updateChecker.getProfile().parse(s);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(reader);
        }
        return false;
    }

    @Override
    public void onFinish() {
        if (listener != null) {
            listener.onReset();
            listener.onRefreshed();
        }
        checkPending = false;
        updateChecker.requestSync(false);
    }

    /**
     * Compares the version code kept in UserSettings with the installed one and records
     * UPGRADE_SUCCESS with both.
     */
    public void reportUpgradeSuccess() {
        UserSettings setting = UserSettings.getInstance();
        int oldVC = setting.getVersionCode();
        int newVC = DeviceInfo.getVersionCode();
        DrarinoStatsReporter.getInstance().recordEvent(
                new UpgradeEvent(oldVC, newVC, 0, UpgradeEvent.UpgradeStep.UPGRADE_SUCCESS));
    }

    /**
     * True only when a profile exists, its version code is above the installed one and upgrades
     * are allowed.
     */
    public boolean hasNewVersion() {
        UpdateInfo updateInfo = updateChecker.getProfile();
        return updateInfo != null && updateInfo.getVersionCode() > DeviceInfo.getVersionCode() &&
                updateInfo.isAllowUpgrade();
    }

}
