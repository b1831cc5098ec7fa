package com.opera.max.permanent;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.opera.eternity.AppConfig;
import com.opera.eternity.ProcessGuard;
import com.opera.eternity.UmderLauncher;
import com.opera.max.util.IoUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class DaemonHelper {

    public static void initProcessGuard(Context context) {
        if (Build.VERSION.SDK_INT >= 21) {
            AppConfig config = buildConfig(context);
            ProcessGuard processGuard = ProcessGuard.getInstance();
            processGuard.init(context, config);
        }
    }

    public static void startDaemon(Context context) {
        if (Build.VERSION.SDK_INT >= 21) {
            if (isMainProcess(context)) {
                PermanentService.launch(context);
            }
        } else {
            if (isMainProcess(context)) {  // main process
                PermanentService.launch(context);
            } else {
                String workerAction = context.getPackageName() + ".action.DAEMON";
                UmderLauncher.startWorker(context, workerAction);
            }
        }
    }

    public static boolean isMainProcess(Context context) {
        String processName = readCmdline();
        if (TextUtils.isEmpty(processName)) {
            processName = lookupProcessName(context);
        }
        return processName == null || processName.equals(context.getPackageName());
    }

    public static String readCmdline() {
        String ret = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream("/proc/self/cmdline");
            byte[] buffer = new byte[64];
            int byteCount = fis.read(buffer);
            if (byteCount > 0) {
                ret = new String(buffer, 0, byteCount, "UTF-8").trim();
            }
        } catch (IOException ignore) {
        } finally {
            IoUtils.closeQuietly(fis);
        }
        return ret;
    }

    private static String lookupProcessName(Context context) {
        String ret = null;
        List<ActivityManager.RunningAppProcessInfo> runningApps = null;
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            runningApps = am.getRunningAppProcesses();
        } catch (Throwable ignore) {
        }
        if (runningApps != null) {
            int pid = android.os.Process.myPid();
            for (ActivityManager.RunningAppProcessInfo process : runningApps) {
                if (process.pid == pid) {
                    ret = process.processName;
                    break;
                }
            }
        }
        return ret;
    }

    private static AppConfig buildConfig(Context context) {
        final String appPkg = context.getPackageName();
        final String daemonProc = appPkg + ":ete1";
        final String daemonService = PermanentService.class.getCanonicalName();
        final String daemonReceiver = R1Receiver.class.getCanonicalName();
        final String serviceProc = appPkg + ":ete2";
        final String serviceService = S2Service.class.getCanonicalName();
        final String serviceReceiver = R2Receiver.class.getCanonicalName();
        return new AppConfig(appPkg,
                daemonProc, daemonService, daemonReceiver,
                serviceProc, serviceService, serviceReceiver,
                null);
    }
}
