// Stand-in for the CM picks SDK's ad record, com.cmcm.picks.data.AdInfo: the real SDK is not served
// by any registry.
package com.cmcm.picks.data;

import android.text.TextUtils;

public class AdInfo {
    private String mPkg;
    private String mPkgUrl;
    private String mTitle;
    private String mPosid;
    private String mReportTag;
    private String mReportExtra;
    private int mMtType;
    private long mCreateTime;

    public String getPkg() {
        return mPkg;
    }

    public void setPkg(String pkg) {
        mPkg = pkg;
    }

    public String getPkgUrl() {
        return mPkgUrl;
    }

    public void setPkgUrl(String pkgUrl) {
        mPkgUrl = pkgUrl;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getPosid() {
        return mPosid;
    }

    public void setPosid(String posid) {
        mPosid = posid;
    }

    public String getReportTag() {
        return mReportTag;
    }

    public void setReportTag(String reportTag) {
        mReportTag = reportTag;
    }

    public String getReportExtra() {
        return mReportExtra;
    }

    public void setReportExtra(String reportExtra) {
        mReportExtra = reportExtra;
    }

    public void setMtType(int mtType) {
        mMtType = mtType;
    }

    public void setCreateTime(long createTime) {
        mCreateTime = createTime;
    }

    /** A record can be downloaded again only while it names both its package and its URL. */
    public boolean isValid() {
        return !TextUtils.isEmpty(mPkg) && !TextUtils.isEmpty(mPkgUrl);
    }
}
