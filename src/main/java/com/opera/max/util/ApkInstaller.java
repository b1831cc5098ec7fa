package com.opera.max.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.opera.max.BoostApplication;

import java.io.File;

/**
 * Hands a downloaded APK to the system's package installer.
 */
public class ApkInstaller {

    public static void install(String apkPath) {
        Context context = BoostApplication.getAppContext();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
