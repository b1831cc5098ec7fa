/*
 * Starts ad app downloads on the default DownLoader and keeps pending ads in AdCache so they can
 * later be paused, resumed or restarted one by one. Each package's ReportModel moves from the
 * download map to the install map when DownloadMgr signals a finished download ("down_success"),
 * and leaves the install map on install ("install_success"). Progress events from DownloadMgr go
 * to a per-app Messenger registered in down, keyed by the hash of package name plus download URL.
 * A single shared instance is created on first getInstance, which also registers both listeners on
 * DownloadMgr.
 */
package com.cmcm.picks.down;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.Log;

import com.cmcm.common.Logger;
import com.cmcm.common.Reporter;
import com.cmcm.common.TaskRunner;
import com.cmcm.picks.data.AdCache;
import com.cmcm.picks.data.AdDownloadInfo;
import com.cmcm.picks.data.AdFactory;
import com.cmcm.picks.data.AdInfo;
import com.cmcm.picks.down.inter.DownLoaderListener;
import com.cmcm.picks.down.inter.DownloadMgr;
import com.cmcm.picks.down.logic.basic.DownloadProgressListener;
import com.cmcm.picks.init.DownloaderProvider;
import com.cmcm.picks.init.InstallTracker;
import com.cmcm.picks.init.PicksConfig;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownLoadHelper {
	private static DownLoadHelper mInstance = null;
	private Map mDownAds; // 等待下载的广告,会在下载完成后被remove
	private Map mInstallAds; // 等待安装的广告,会在安装完成后被remove
	private IDownLoader mDownLoader = null;
	/**
	 * Auto-install choice of the last download restarted by resumeAllDownLoadTask, reused when a
	 * finished download chains the next resume.
	 */
	private boolean mIsResumeAutoInstall = false;
	/**
	 * Maps app id to the Messenger that receives its progress; every read and write is done while
	 * synchronized on the map itself.
	 */
	private final Map mmapMsgr = new HashMap();


	private DownLoadHelper(Context mContext) {
		Logger.log("picks_download", "enter DownLoadHelper");
		mDownLoader = DownloaderProvider.getInstance().getDownLoader();
		// Construction throws unless no downloader is provided and PicksConfig enables the default
		// one, so this helper only ever drives its own DownLoader.
		if (mDownLoader != null || !PicksConfig.getInstance().isDefaultDownloaderEnabled()) {
			throw new IllegalStateException(
					"Please use PicksMob.getInstance().setDownLoader(com.cmcm.picks.down.IDownLoader downloader) to set the downloader");
		}
		mDownLoader = new DownLoader(mContext);
		DownloadMgr.getInstanse(mContext).setDownderListener(
				new MyDownLoaderListener());
		DownloadMgr.getInstanse(mContext).setDownloadProgressCallBack(
				new MyDownloadProgress());
	}

	/**
	 * The context matters only on first creation; later calls return the existing instance
	 * whatever context they pass.
	 */
	public static DownLoadHelper getInstance(Context mContext) {
		if (mInstance == null) {
			synchronized (DownLoadHelper.class) {
				if (mInstance == null) {
					mInstance = new DownLoadHelper(mContext);
					return mInstance;
				}
			}
		}
		return mInstance;
	}

	public void clear() {
		if (mDownLoader != null) {
			mDownLoader.clear();
		}
	}

	public void down(AdDownloadInfo down, String posid, boolean donwAtOnce, boolean isAutoInstall) {
		down(down, posid, donwAtOnce, isAutoInstall, null);
	}

	public void down(AdDownloadInfo down, String posid, boolean donwAtOnce, boolean isAutoInstall,
			Messenger msgr) {
		int appId = getAppID(down);
		// 记录监听
		if (msgr != null && appId != 0) {
			synchronized (mmapMsgr) {
				mmapMsgr.put(appId, msgr);
			}
		}

		InstallTracker.getInstance().trackDownload(appId);

		AdInfo info = createAd(down);
		// The report model is registered before the download starts so reportDown finds it when
		// completion arrives; rf is empty here.
		addDownLoadReportTask(down.getPkgName(), new ReportModel("", info, posid));

		if (donwAtOnce) {
			// Immediate downloads always auto-install whatever isAutoInstall says, and are
			// recorded in AdCache under posid so getWaitDownApps returns them later.
			mDownLoader.startDown(down, posid, down.getAppName(), true);

			AdInfo installAd = AdFactory.create(down
					.getPkgName(), -1);
			installAd.setPkgUrl(down.getDownloadUrl());
			installAd.setTitle(down.getAppName());
			installAd.setCreateTime(System.currentTimeMillis());
			AdCache.getInstance().addAd(posid, installAd);
		} else {
			mDownLoader.startDown(down, posid, down.getAppName(), isAutoInstall);
		}
	}

	private AdInfo createAd(AdDownloadInfo down) {
		AdInfo ad = new AdInfo();
		ad.setPkg(down.getPkgName());
		ad.setReportTag(down.getReportTag());
		ad.setReportExtra(down.getReportExtra());
		return ad;
	}

	/**
	 * Matches the id DownLoader assigns: package "a" and URL "b" give "ab".hashCode() = 97*31 + 98
	 * = 3105.
	 */
	private int getAppID(AdDownloadInfo down) {
		int appId = 0;
		if (down != null && !TextUtils.isEmpty(down.getPkgName())
				&& !TextUtils.isEmpty(down.getDownloadUrl())) {
			appId = (down.getPkgName() + down.getDownloadUrl()).hashCode();
		}
		return appId;
	}

	
	/**
	 * For valid cached ads with isNeedDownLoad set, the first one without a finished APK is
	 * restarted and the scan stops, so downloads resume one at a time; already downloaded ones are
	 * dropped from the cache. Invalid ads are removed, and their notification is cancelled only
	 * when a context is given.
	 */
	public void resumeAllDownLoadTask(final boolean isAutoInstall,
			final Context context,final boolean isNeedDownLoad) {
		getWaitDownApps(new GetWaitAppsListener() {
			@Override
			public void onQueryOver(List infos) {
				if (infos != null && infos.size() > 0) {
					for (Object obj : infos) {
						AdInfo info = (AdInfo) obj;
						if (info != null) {
							if (info.isValid()) {
								AdDownloadInfo down = new AdDownloadInfo(
										info.getTitle(), info.getPkg(),
										info.getPkgUrl(), info.getReportTag(),
										info.getReportExtra());

								if (isNeedDownLoad) {
									if (getInstance(context).getDownedApkFile(down,
											info.getPosid()) == null) {
										 Log.e("dev_tag", "DownloadService  222");
										mIsResumeAutoInstall = isAutoInstall;
										down(down, info.getPosid(), false, isAutoInstall);
										return;
									}
									AdCache.getInstance().removeAd(info.getPkg());
								}
							} else {
								if (context != null) {
									NotificationManager nm = (NotificationManager) context
											.getSystemService(Context.NOTIFICATION_SERVICE);
									// Cancels the notification under the same id that DownLoader
									// uses as the notify id.
									nm.cancel((info.getPkg() + info.getPkgUrl()).hashCode());
								}

								AdCache.getInstance().removeAd(info.getPkg());
							}
						}
					}
				}
			}
		});
	}

	/**
	 * Both the cache query and the listener run inside the Runnable handed to TaskRunner.execute,
	 * so results arrive through the callback, not as a return value.
	 */
	public void getWaitDownApps(final GetWaitAppsListener listener) {
		TaskRunner.execute(new Runnable() {
			public void run() {
				List list = AdCache.getInstance().getAds();
				if (listener != null) {
					listener.onQueryOver(list);
				}
			}
		});
	}

	public static interface GetWaitAppsListener {
		public void onQueryOver(List list);
	}

	/**
	 * Only the first cached ad with a matching package is stopped; an unknown package does
	 * nothing.
	 */
	public void pause(final String pkgName) {
		getWaitDownApps(new GetWaitAppsListener() {
			@Override
			public void onQueryOver(List list) {
				if (list != null && list.size() > 0) {
					for (Object obj : list) {
						AdInfo info = (AdInfo) obj;
						if (info != null && info.getPkg().equals(pkgName)) {
							 AdDownloadInfo down = new AdDownloadInfo(
							 info.getTitle(), info.getPkg(), info.getPkgUrl(), info.getReportTag(),
							 info.getReportExtra());
							
							 Log.e("dev_tag", info.getTitle() + " is pause");
							 mDownLoader.stopDown(down);
							return;
						}
					}
				}
			}
		});
	}

	/**
	 * Restarts the first matching cached ad with an empty position id and auto-install on.
	 */
	public void resume(final String pkgName) {
		getWaitDownApps(new GetWaitAppsListener() {
			@Override
			public void onQueryOver(List list) {
				if (list != null && list.size() > 0) {
					for (Object obj : list) {
						AdInfo info = (AdInfo) obj;
						if (info != null && info.getPkg().equals(pkgName)) {
							AdDownloadInfo down = new AdDownloadInfo(
							info.getTitle(), info.getPkg(), info.getPkgUrl(), info.getReportTag(),
							info.getReportExtra());
							Log.e("dev_tag", info.getTitle() + " is resume");
							down(down, "", false, true);
							break;
						}
					}
				}
			}
		});
	}

	public File getDownedApkFile(AdDownloadInfo down, String posId) {
		return mDownLoader.isDowned(down, posId);
	}

	/**
	 * The first model per package wins, so a repeated down call before completion keeps the
	 * original report data.
	 */
	public void addDownLoadReportTask(String packId, ReportModel model) {
		if (mDownAds == null) {
			mDownAds = new HashMap();
		}
		if (!mDownAds.containsKey(packId)) {
			mDownAds.put(packId, model);
		}
	}

	/**
	 * Unlike the download map, this overwrites any earlier model for the package.
	 */
	public void addInstallReportTask(String packId, ReportModel model) {
		if (mInstallAds == null) {
			mInstallAds = new HashMap();
		}
		//添加安装监听
		InstallTracker.getInstance().watchInstall(packId);
		mInstallAds.put(packId, model);
	}

	/**
	 * Removing the entry lets the success report fire at most once per registration; a package
	 * with no pending model is ignored.
	 */
	public void reportDown(String packId) {
		if (mDownAds != null) {
			ReportModel model = (ReportModel) mDownAds.remove(packId);
			if (model != null) {
				Reporter.report("down_success", model.getAd(), model.getPosid(), model.getRf());
				//下载完成后,添加安装监测
				addInstallReportTask(packId, model);
			}
		}
	}

	public void reportInstall(String packId) {
		if (mInstallAds != null) {
			ReportModel model = (ReportModel) mInstallAds.remove(packId);
			if (model != null) {
				Reporter.report("install_success", model.getAd(), model.getPosid(), model.getRf());
				InstallTracker.getInstance().removeInstall(packId);
			}
		}
	}

	private class MyDownLoaderListener implements DownLoaderListener {

		@Override
		public void downLoadComplete(final String packId) {
			TaskRunner.post(new Runnable() {
				@Override
				public void run() {
					// The model moves to the install map before the cache entry goes, then the
					// next pending download starts with a null context, so invalid entries found
					// here lose their cache record but keep their notification.
					reportDown(packId);
					// 清除缓存
					AdCache.getInstance().removeAd(packId);
					//自动开启后续下载
					resumeAllDownLoadTask(mIsResumeAutoInstall, null,true);
				}
			});
		}

		@Override
		public void installComplete(final String packId) {
			TaskRunner.post(new Runnable() {
				@Override
				public void run() {
					reportInstall(packId);
				}
			});
		}
	}

	private class MyDownloadProgress implements DownloadProgressListener {
		@Override
		public void onProgress(int appId, int state, int progress, String downloadUrl) {
			onCallBack(appId, state, progress, downloadUrl);
		}

		/**
		 * The fourth argument is onProgress's downloadUrl, so the "pkg" bundle entry carries the
		 * URL, or "" when null.
		 */
		private void onCallBack(int appID, int state, int progress, String pkg) {
			Messenger msgr = null;
			// 取出对应的Messenger,把进度发给app
			synchronized (mmapMsgr) {
				msgr = (Messenger) mmapMsgr.get(appID);
			}
			if (msgr != null) {
				Bundle data = new Bundle();
				data.putInt("state", state);
				data.putInt("progress", progress);
				data.putString("pkg", pkg == null ? "" : pkg);
				Message msg = Message.obtain();
				msg.what = 4;
				msg.setData(data);
				try {
					msgr.send(msg);
				} catch (Exception e) {
					if (Logger.debug) {
						e.printStackTrace();
					}
				}

				// State 0 means still running; any other state ends delivery and drops the
				// messenger, so later events for this id are not forwarded.
				if (state != 0) {
					synchronized (mmapMsgr) {
						mmapMsgr.remove(Integer.valueOf(appID));
					}
				}
			}

			// 监听安装状态
			if (state != 0) {
				// Only state 1 reaches InstallTracker as a successful finish; every other non-zero
				// state counts as unsuccessful.
				InstallTracker.getInstance().onDownloadFinished(appID, 1 == state);
			}
		}
	}
}
