/*
 * Carries the ad, position id and rf for one download or install report, stamped with its creation
 * time.
 */
package com.cmcm.picks.down;

import com.cmcm.picks.data.AdInfo;

/**
 * 用于上报的广告实体
 * 
 */
public class ReportModel {

	// 广告
	private AdInfo ad;

	// 广告id
	private String posid;

	// 上报的RF
	private String rf;

	private long createTime;

	ReportModel(String rf, AdInfo ad, String posid) {
		this.rf = rf;
		this.ad = ad;
		this.posid = posid;
		this.createTime = System.currentTimeMillis();
	}

	ReportModel() {
	}

	public AdInfo getAd() {
		return ad;
	}

	public void setAd(AdInfo ad) {
		this.ad = ad;
	}

	public String getPosid() {
		return posid;
	}

	public void setPosid(String posid) {
		this.posid = posid;
	}

	public String getRf() {
		return rf;
	}

	public void setRf(String rf) {
		this.rf = rf;
	}

	// 有效期是1小时
	public boolean isAvailable() {
		// Available for 3,600,000 ms after construction; the no-argument constructor leaves
		// createTime 0, so such a model is never available.
		if (System.currentTimeMillis() - this.createTime < 1 * 60 * 60 * 1000) {
			return true;
		}
		return false;
	}
}
