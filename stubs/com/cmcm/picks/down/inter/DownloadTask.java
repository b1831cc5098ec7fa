// Stand-in for the CM picks SDK's download task, com.cmcm.picks.down.inter.DownloadTask: the real
// SDK is not served by any registry.
package com.cmcm.picks.down.inter;

public class DownloadTask {
    private int mAppID;
    private String mAppName;
    private String mPkgName;
    private String mDownloadUrl;
    private int mNotifyID;
    private boolean mIsShowNotifyProcess;
    private boolean mIsAutoInstall;
    private String mPosid;

    public int getAppID() {
        return mAppID;
    }

    public void setAppID(int appID) {
        mAppID = appID;
    }

    public String getAppName() {
        return mAppName;
    }

    public void setAppName(String appName) {
        mAppName = appName;
    }

    public String getPkgName() {
        return mPkgName;
    }

    public void setPkgName(String pkgName) {
        mPkgName = pkgName;
    }

    public String getDownloadUrl() {
        return mDownloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        mDownloadUrl = downloadUrl;
    }

    public int getNotifyID() {
        return mNotifyID;
    }

    public void setNotifyID(int notifyID) {
        mNotifyID = notifyID;
    }

    public boolean isShowNotifyProcess() {
        return mIsShowNotifyProcess;
    }

    public void setIsShowNotifyProcess(boolean show) {
        mIsShowNotifyProcess = show;
    }

    public boolean isAutoInstall() {
        return mIsAutoInstall;
    }

    public void setIsAutoInstall(boolean autoInstall) {
        mIsAutoInstall = autoInstall;
    }

    public String getPosid() {
        return mPosid;
    }

    public void setPosid(String posid) {
        mPosid = posid;
    }
}
