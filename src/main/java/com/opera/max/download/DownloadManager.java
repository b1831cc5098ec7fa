/*
 * Drives one APK download at a time for the update flow. startDownload builds a DownloadInfo from
 * saved preferences, then either reports an already finished file or starts or resumes a
 * DownloadTask2, which calls back through the DownloadListener2 methods. Header values from the
 * task are kept on downloadInfo and saved on error or completion, in a preferences file named
 * after the apk path. Network changes pause or resume the task. Progress and finish results go to
 * the single DownloadCallback set by the caller, and completion posts a StatusFlag carrying the
 * apk path and the running flag.
 */
package com.opera.max.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.opera.max.BoostApplication;
import com.opera.max.util.EventBus;
import com.opera.max.util.StringUtils;
import com.opera.max.web.ConnectivityMonitor;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class DownloadManager implements DownloadTask2.DownloadListener2 {

    private static final Context appContext = BoostApplication.getAppContext();

    /**
     * Created eagerly when the class loads; the constructor does nothing, so every field starts
     * null, zero or false.
     */
    private static DownloadManager INSTANCE = new DownloadManager();

    /**
     * Current download task; it is null before any start, after cancelDownload, after completion,
     * and when startDownload finds the old task no longer alive.
     */
    private DownloadTask2 downloader;

    private SharedPreferences prefs;

    private DownloadInfo downloadInfo;

    /**
     * Last percent passed to the callback; each startDownload resets it to 0.
     */
    private int lastPercent;

    /**
     * Running argument from the latest startDownload; false means the download must not run on a
     * mobile network.
     */
    private boolean running;

    private DownloadCallback callback;

    private final ConnectivityMonitor.ConnectivityListener connectivityListener =
            new ConnectivityMonitor.ConnectivityListener() {

        @Override
        public void onConnectivityChanged(NetworkInfo newNetwork) {
            // Connected on mobile with running false pauses, any other connected network resumes,
            // and no network or a lost connection pauses; both calls do nothing while no task
            // exists.
            if (newNetwork != null && newNetwork.isConnected()) {
                if (newNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                    if (!running) {
                        pauseDownload();
                        return;
                    }
                }
                resumeDownload();
            } else {
                pauseDownload();
            }
        }

    };

    public interface DownloadCallback {

        void onStart();

        void onProgress(int progress);

        void onFinish(boolean success);

    }

    private DownloadManager() {
        ;
    }

    public static DownloadManager getInstance() {
        return INSTANCE;
    }

    public void startDownload(boolean running, UpdateInfo updateInfo) {
        if (updateInfo != null) {
            final String apkPath = updateInfo.getApkPath();
            if (apkPath == null) {
                return;
            }
            this.running = running;
            lastPercent = 0;
            prepare(updateInfo);
            final File apkFile = new File(apkPath);
            boolean exist = apkFile.isFile() && apkFile.exists();
            // An existing file whose saved info says finished is reported at once through
            // StatusFlag with no download; an existing unfinished file is passed to the task as
            // the exist flag.
            if (exist && downloadInfo.isFinished()) {
                EventBus.post(new StatusFlag(apkPath, running));
                return;
            }
            // A task that is no longer alive is dropped so a new one is created below; a live task
            // is only resumed.
            if (downloader != null && !downloader.isAlive()) {
                downloader = null;
            }
            if (downloader == null) {
                downloader = new DownloadTask2(this, apkFile.getAbsolutePath(), exist, updateInfo.getDownloadUrl(),
                        updateInfo.getEtag(), updateInfo.getMd5());
                // The listener is added before start so network changes during the first request
                // already reach the task; cancelDownload removes it again.
                ConnectivityMonitor.getInstance(appContext).addListener(connectivityListener);
                downloader.start();
                NetworkInfo activeNetwork = ConnectivityMonitor.getInstance(appContext).getActiveNetworkInfo();
                // Covers the network already active at start, since no connectivity change may
                // arrive: a download with running false that begins on mobile is paused at once.
                if (!running && activeNetwork != null && activeNetwork.getType()
                        == ConnectivityManager.TYPE_MOBILE) {
                    downloader.pause();
                }
            } else {
                downloader.resumeDownload();
            }
        }
    }

    private void pauseDownload() {
        if (downloader != null) {
            downloader.pause();
        }
    }

    private void resumeDownload() {
        if (downloader != null) {
            downloader.resumeDownload();
        }
    }

    private void cancelDownload() {
        if (downloader != null) {
            downloader.cancel();
        }
        downloader = null;
        ConnectivityMonitor.getInstance(appContext).removeListener(connectivityListener);
    }

    @Override
    public void onProgressPercent(int percent) {
        if (callback == null) {
            return;
        }
        // Reports only when the percent rises by at least one over the last reported value; e.g.
        // with last 10, a new 10 is dropped, while 11 is sent and stored.
        if ((percent - lastPercent) < 1) {
            return;
        }
        lastPercent = percent;
        callback.onProgress(percent <= 0 ? 0 : percent);
    }

    @Override
    public void onBytesDownloaded(long size) {
        // Do nothing;
    }

    @Override
    public void onEtagReceived(String etag) {
        // Header values stay on downloadInfo until saveDownloadInfo writes them on error or
        // completion, where prepare reads them back next time.
        downloadInfo.setEtag(etag);
    }

    @Override
    public void onLastModifiedReceived(String lastModified) {
        downloadInfo.setLastModified(lastModified);
    }

    @Override
    public void onContentTypeReceived(String contentType) {
        downloadInfo.setMineType(contentType);
    }

    @Override
    public void onTotalSize(long totalSize) {
        ;
    }

    @Override
    public void onError(DownloadException.ErrorCode error) {
        // Cancels and unregisters first, then saves whatever header values arrived before the
        // callback is told.
        cancelDownload();
        saveDownloadInfo();
        // onError(null) is DownloadTask2's success signal; only a real error ends the download here.
        if (error != null && callback != null) {
            callback.onFinish(false);
        }
    }

    @Override
    public void onDownloadComplete() {
        downloader = null;
        // The finished flag is saved before the callbacks, so the next startDownload with the file
        // present skips the download.
        downloadInfo.setFinished(true);
        saveDownloadInfo();
        chmodApk();
        if (callback != null) {
            callback.onFinish(true);
        }
        // getFileName holds the apk path set in prepare, matching the StatusFlag posted for an
        // already finished file.
        EventBus.post(new StatusFlag(downloadInfo.getFileName(), running));
    }

    @Override
    public void onFileCreated(String path) {
        if (callback != null) {
            callback.onStart();
        }
    }

    @Override
    public void onFileBroken(String path) {
        // Unlike onError, the download info is not saved here.
        cancelDownload();
        if (callback != null) {
            callback.onFinish(false);
        }
    }

    /**
     * Mode 644 gives the owner read and write and everyone else read access; exec failures are
     * ignored and the process is not waited on.
     */
    private void chmodApk() {
        final String[] cmd = {"chmod", "644", downloadInfo.getFileName()};
        try {
            Runtime.getRuntime().exec(cmd);
        } catch (IOException e) {
            // Ignore it!
        }
    }

    private void prepare(UpdateInfo updateInfo) {
        String json = "";
        downloadInfo = new DownloadInfo();
        downloadInfo.setUrl(updateInfo.getDownloadUrl());
        downloadInfo.setFileName(updateInfo.getApkPath());
        // The JSON stored under down_info, or an empty string when none is saved, is handed to
        // fromJson after url and file name are set.
        json = getPrefs(updateInfo.getApkPath()).getString("down_info", "");
        downloadInfo.fromJson(json);
    }

    private SharedPreferences getPrefs(String url) {
        // The preferences file is chosen on the first call and cached, so later calls reuse it
        // whatever path they pass; an empty path gets a random UUID name instead of a digest.
        if (prefs == null) {
            String hashMD5 = TextUtils.isEmpty(url) ?
                    UUID.randomUUID().toString() : StringUtils.digestHex(url);
            prefs = appContext.
                    getSharedPreferences("downloadapk" + hashMD5, Context.MODE_PRIVATE);
        }
        return prefs;
    }

    private void saveDownloadInfo() {
        if (downloadInfo == null) {
            return;
        }
        SharedPreferences.Editor editor = getPrefs(downloadInfo.getFileName()).edit();
        editor.putString("down_info", downloadInfo.toJson());
        editor.apply();
    }

    public void setCallback(DownloadCallback downloadCallback) {
        this.callback = downloadCallback;
    }

    /**
     * True only when the current info reports finished, and false before any startDownload;
     * UpdateManager treats true as ready to install.
     */
    public boolean isDownloading() {
        return downloadInfo == null ? false : downloadInfo.isFinished();
    }

}
