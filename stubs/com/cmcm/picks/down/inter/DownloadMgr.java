// Stand-in for the CM picks SDK's download manager, com.cmcm.picks.down.inter.DownloadMgr: the real
// SDK is not served by any registry. It fetches each task's URL into the app's files, resuming a
// stopped download from where it stopped, and reports progress, completion and installs.
package com.cmcm.picks.down.inter;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.cmcm.picks.down.logic.basic.DownloadProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DownloadMgr {
    private static final int STATE_RUNNING = 0;
    private static final int STATE_DONE = 1;
    private static final int STATE_FAILED = 2;
    private static final int STATE_STOPPED = 3;

    private static DownloadMgr sInstance;

    private final Context mContext;
    private final File mDir;
    private final Map<Integer, DownloadTask> mRunning = new HashMap<Integer, DownloadTask>();
    private final Set<Integer> mNotifyIds = new HashSet<Integer>();
    private DownLoaderListener mListener;
    private DownloadProgressListener mProgressListener;

    private DownloadMgr(Context context) {
        mContext = context.getApplicationContext();
        mDir = new File(mContext.getFilesDir(), "picks_download");

        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addDataScheme("package");
        mContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                DownLoaderListener listener = mListener;
                if (listener != null && intent.getData() != null) {
                    listener.installComplete(intent.getData().getSchemeSpecificPart());
                }
            }
        }, filter);
    }

    public static synchronized DownloadMgr getInstanse(Context context) {
        if (sInstance == null) {
            sInstance = new DownloadMgr(context);
        }
        return sInstance;
    }

    public void setDownderListener(DownLoaderListener listener) {
        mListener = listener;
    }

    public void setDownloadProgressCallBack(DownloadProgressListener listener) {
        mProgressListener = listener;
    }

    /** Starts the task on its own thread; a task whose id is already running is ignored. */
    public void addTask(final DownloadTask task) {
        synchronized (mRunning) {
            if (mRunning.containsKey(task.getAppID())) {
                return;
            }
            mRunning.put(task.getAppID(), task);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(task);
            }
        }, "picks-download").start();
    }

    /** Stops a running task; its partial file stays so a later addTask resumes it. */
    public void cancelTask(int appId, String pkgName) {
        synchronized (mRunning) {
            mRunning.remove(appId);
        }
    }

    /** The finished APK of the task, or null while it is missing or incomplete. */
    public File isApkFileExist(DownloadTask task) {
        File apk = apkFile(task);
        return apk.exists() ? apk : null;
    }

    public void clearNotifications() {
        NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        synchronized (mNotifyIds) {
            for (Integer id : mNotifyIds) {
                nm.cancel(id);
            }
            mNotifyIds.clear();
        }
    }

    private File apkFile(DownloadTask task) {
        return new File(mDir, task.getPkgName() + ".apk");
    }

    private boolean isRunning(DownloadTask task) {
        synchronized (mRunning) {
            return mRunning.get(task.getAppID()) == task;
        }
    }

    private void download(DownloadTask task) {
        File part = new File(mDir, task.getPkgName() + ".apk.part");
        int state = STATE_FAILED;
        int progress = 0;
        HttpURLConnection conn = null;
        InputStream in = null;
        FileOutputStream out = null;
        try {
            mDir.mkdirs();
            long done = part.exists() ? part.length() : 0;
            conn = (HttpURLConnection) new URL(task.getDownloadUrl()).openConnection();
            if (done > 0) {
                conn.setRequestProperty("Range", "bytes=" + done + "-");
            }
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                done = 0;
            } else if (code != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("HTTP " + code);
            }
            long total = conn.getContentLength() < 0 ? -1 : done + conn.getContentLength();
            in = conn.getInputStream();
            out = new FileOutputStream(part, done > 0);
            byte[] buffer = new byte[8192];
            int read;
            state = STATE_STOPPED;
            while (isRunning(task) && (read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                done += read;
                int percent = total > 0 ? (int) (done * 100 / total) : 0;
                if (percent != progress) {
                    progress = percent;
                    report(task, STATE_RUNNING, progress);
                }
            }
            if (isRunning(task)) {
                out.close();
                out = null;
                if (!part.renameTo(apkFile(task))) {
                    throw new IOException("cannot store " + apkFile(task));
                }
                state = STATE_DONE;
                progress = 100;
            }
        } catch (IOException e) {
            state = STATE_FAILED;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
            if (conn != null) {
                conn.disconnect();
            }
            synchronized (mRunning) {
                if (mRunning.get(task.getAppID()) == task) {
                    mRunning.remove(task.getAppID());
                }
            }
        }

        report(task, state, progress);
        if (state == STATE_DONE) {
            if (mListener != null) {
                mListener.downLoadComplete(task.getPkgName());
            }
            if (task.isAutoInstall()) {
                install(task);
            }
        }
    }

    private void report(DownloadTask task, int state, int progress) {
        if (mProgressListener != null) {
            mProgressListener.onProgress(task.getAppID(), state, progress, task.getDownloadUrl());
        }
        if (task.isShowNotifyProcess()) {
            Notification notification = new Notification.Builder(mContext)
                    .setSmallIcon(state == STATE_RUNNING ? android.R.drawable.stat_sys_download
                            : android.R.drawable.stat_sys_download_done)
                    .setContentTitle(task.getAppName())
                    .setProgress(100, progress, false)
                    .setOngoing(state == STATE_RUNNING)
                    .build();
            ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE))
                    .notify(task.getNotifyID(), notification);
            synchronized (mNotifyIds) {
                mNotifyIds.add(task.getNotifyID());
            }
        }
    }

    private void install(DownloadTask task) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apkFile(task)), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            mContext.startActivity(intent);
        } catch (RuntimeException e) {
            // No installer to hand the file to, or the platform refuses a file URI.
        }
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }
}
