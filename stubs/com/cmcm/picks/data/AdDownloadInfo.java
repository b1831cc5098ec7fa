// Stand-in for the CM picks SDK's download request, com.cmcm.picks.data.AdDownloadInfo: the real SDK
// is not served by any registry.
package com.cmcm.picks.data;

public class AdDownloadInfo {
    private final String mAppName;
    private final String mPkgName;
    private final String mDownloadUrl;
    private final String mReportTag;
    private final String mReportExtra;

    public AdDownloadInfo(String appName, String pkgName, String downloadUrl, String reportTag,
            String reportExtra) {
        mAppName = appName;
        mPkgName = pkgName;
        mDownloadUrl = downloadUrl;
        mReportTag = reportTag;
        mReportExtra = reportExtra;
    }

    public String getAppName() {
        return mAppName;
    }

    public String getPkgName() {
        return mPkgName;
    }

    public String getDownloadUrl() {
        return mDownloadUrl;
    }

    public String getReportTag() {
        return mReportTag;
    }

    public String getReportExtra() {
        return mReportExtra;
    }
}
