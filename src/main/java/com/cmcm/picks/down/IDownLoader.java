package com.cmcm.picks.down;

import com.cmcm.picks.data.AdDownloadInfo;

import java.io.File;

/**
 * Pluggable downloader; ids derived inside must stay consistent across start, stop and lookup for
 * the same download.
 */
public interface IDownLoader {
	
	/**
	 * 开始下载
	 * @param down 下载参数实体
	 * @param posid 广告位ID
	 * @param mAdName 应用名
	 * @param isSilent 是否自动安装
	 */
	public void startDown(AdDownloadInfo down,String posid,String mAdName,boolean isSilent);
	
	/**
	 * 停止下载
	 * @param down 下载参数实体
	 */
	public void stopDown(AdDownloadInfo down);
	
	/**
	 * 下载是否完成
	 * @return 已下载的apk文件
	 */
	public File isDowned(AdDownloadInfo down,String posid);
	
	/**
	 * 清除通知
	 */
	public void clear();
}
