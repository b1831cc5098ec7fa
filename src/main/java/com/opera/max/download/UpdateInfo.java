/*
 * Update description received from the server. parse fills it from a JSON object, deriving the
 * check interval and a local apk path. The Parcelable members copy every field after the parent's
 * own state. DownloadManager reads its apk path, url, etag and md5, and UpdateManager compares its
 * version code with the installed one.
 */
package com.opera.max.download;

import android.os.Parcel;
import android.os.Parcelable;

import com.opera.max.BoostApplication;
import com.opera.max.profile.RefreshInterval;
import com.opera.max.util.DeviceInfo;
import com.opera.max.util.StorageUtils;
import com.opera.max.util.StringUtils;

import java.io.File;

import org.json.JSONObject;

public class UpdateInfo extends RefreshInterval {

    /**
     * Constant names are used verbatim as JSON keys through name(), so renaming a constant changes
     * the key that is read.
     */
    private enum Key {
        pingInterval,
        updateTitle,
        description,
        notification,
        url,
        versionCode,
        showCancel,
        allowUpgrade,
        apkMd5
    }

    public UpdateInfo() {
    }

    private String apkPath;

    private String downloadUrl;

    private String etag;

    private String md5;

    private int versionCode;

    private String title;

    private String description;

    private String notification;

    private boolean showCancel;

    private boolean allowUpgrade;

    private String apkMd5;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getEtag() {
        return etag;
    }

    public String getNotification() {
        return notification;
    }

    public void setNotification(String notification) {
        this.notification = notification;
    }

    public String getApkPath() {
        return apkPath;
    }

    public void setApkPath(String apkPath) {
        this.apkPath = apkPath;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getMd5() {
        return md5;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    /**
     * Read order must match writeToParcel exactly, starting with the parent's fields; booleans
     * travel as ints where 1 means true.
     */
    private UpdateInfo(Parcel source) {
        super(source);
        apkPath = source.readString();
        downloadUrl = source.readString();
        etag = source.readString();
        md5 = source.readString();
        versionCode = source.readInt();
        title = source.readString();
        description = source.readString();
        notification = source.readString();
        allowUpgrade = (source.readInt() == 1);
        showCancel = (source.readInt() == 1);
        apkMd5 = source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(apkPath);
        dest.writeString(downloadUrl);
        dest.writeString(etag);
        dest.writeString(md5);
        dest.writeInt(versionCode);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(notification);
        dest.writeInt(allowUpgrade ? 1 : 0);
        dest.writeInt(showCancel ? 1 : 0);
        dest.writeString(apkMd5);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        @Override
        public UpdateInfo createFromParcel(Parcel source) {
            return new UpdateInfo(source);
        }

        @Override
        public UpdateInfo[] newArray(int size) {
            return new UpdateInfo[size];
        }
    };

    @Override
    public boolean parse(String jsonStr) {
        try {
            JSONObject json = new JSONObject(jsonStr);
            // Optional text fields keep their previous values when their key is missing.
            if (json.has(Key.description.name())) {
                setDescription(json.getString(Key.description.name()));
            }
            if (json.has(Key.notification.name())) {
                setNotification(json.getString(Key.notification.name()));
            }
            if (json.has(Key.updateTitle.name())) {
                setTitle(json.getString(Key.updateTitle.name()));
            }
            // showCancel and allowUpgrade default to true when absent; allowUpgrade is true only
            // for the int 1, so 0 or 2 disables it.
            if (json.has(Key.showCancel.name())) {
                setShowCancel(json.getBoolean(Key.showCancel.name()));
            } else {
                setShowCancel(true);
            }
            if (json.has(Key.allowUpgrade.name())) {
                setAllowUpgrade(json.getInt(Key.allowUpgrade.name()) == 1);
            } else {
                setAllowUpgrade(true);
            }
            // ping interval is given in minutes
            setIntervalMillis(json.optLong(Key.pingInterval.name(), 2880L) * 60000L);
            // The interval set above defaults to 2880 minutes, 2880 * 60000 = 172800000 ms. url
            // and apkMd5 are required: getString throws when either is absent, parse returns
            // false, and fields set before the throw stay set.
            setDownloadUrl(json.getString(Key.url.name()));
            // A missing versionCode falls back to the installed app's code, which hasNewVersion
            // never treats as newer.
            setVersionCode(json.optInt(Key.versionCode.name(), DeviceInfo.getVersionCode()));
            setApkMd5(json.getString(Key.apkMd5.name()));
            // The path derives from apkMd5, so the same package hash always maps to the same file
            // and an earlier download can be found again.
            setApkPath(buildApkPath(getApkMd5()));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Places the file in the app data directory, named by the hex digest of the given hash plus
     * .apk.
     */
    private static String buildApkPath(String hash) {
        File file = new File(StorageUtils.getDataDir(BoostApplication.getAppContext()),
                StringUtils.digestHex(hash) + ".apk");
        return file.getAbsolutePath();
    }

    public boolean isShowCancel() {
        return showCancel;
    }

    public void setShowCancel(boolean showCancel) {
        this.showCancel = showCancel;
    }

    public boolean isAllowUpgrade() {
        return allowUpgrade;
    }

    public void setAllowUpgrade(boolean allowUpgrade) {
        this.allowUpgrade = allowUpgrade;
    }

    public String getApkMd5() {
        return apkMd5;
    }

    public void setApkMd5(String apkMd5) {
        this.apkMd5 = apkMd5;
    }

}
