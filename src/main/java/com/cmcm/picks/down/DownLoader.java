/*
 * Puts the shared DownloadMgr behind IDownLoader: startDown builds a DownloadTask and queues it,
 * isDowned builds an equivalent task and asks for its APK, and stopDown cancels by id. The id is
 * recomputed from package and URL on every call, so the three stay matched only while those two
 * values are unchanged.
 */
package com.cmcm.picks.down;

import android.content.Context;

import com.cmcm.picks.data.AdDownloadInfo;
import com.cmcm.picks.down.inter.DownloadMgr;
import com.cmcm.picks.down.inter.DownloadTask;

import java.io.File;

/**
 * Default IDownLoader backed by DownloadMgr; every task uses the hash of the package and URL as
 * both app id and notify id.
 */
public class DownLoader implements IDownLoader{

	private Context mContext;
	
	public DownLoader(Context context){
		mContext = context;
	}
	
	@Override
	public void startDown(AdDownloadInfo down,String posid, String mAdName, boolean isSilent) {

		// Progress notification is always shown; isSilent only sets auto-install, and the shown
		// name comes from mAdName, not from the download info.
		DownloadTask downladTaskInfo = new DownloadTask();
		downladTaskInfo.setAppID((down.getPkgName() + down.getDownloadUrl()).hashCode());
		downladTaskInfo.setAppName(mAdName);
        downladTaskInfo.setPkgName(down.getPkgName());
        downladTaskInfo.setDownloadUrl(down.getDownloadUrl());
        downladTaskInfo.setNotifyID((down.getPkgName() + down.getDownloadUrl()).hashCode());
        downladTaskInfo.setIsShowNotifyProcess(true);
        downladTaskInfo.setIsAutoInstall(isSilent);
        downladTaskInfo.setPosid(posid);
		
		DownloadMgr.getInstanse(mContext).addTask(downladTaskInfo);
	}

	@Override
	public File isDowned(AdDownloadInfo down,String posid) {

		 // Mirrors startDown's task, with the name taken from the download info and auto-install
		 // forced, so the manager can look up the file; DownLoadHelper reads a null result as not
		 // yet downloaded.
		 DownloadTask downladTaskInfo = new DownloadTask();
		 
		 downladTaskInfo.setAppID((down.getPkgName() + down.getDownloadUrl()).hashCode());
		 downladTaskInfo.setAppName(down.getAppName());
		 downladTaskInfo.setPkgName(down.getPkgName());
		 downladTaskInfo.setDownloadUrl(down.getDownloadUrl());
		 downladTaskInfo.setNotifyID((down.getPkgName() + down.getDownloadUrl()).hashCode());
		 downladTaskInfo.setIsShowNotifyProcess(true);
		 downladTaskInfo.setIsAutoInstall(true);
		 downladTaskInfo.setPosid(posid);
		 return DownloadMgr.getInstanse(mContext).isApkFileExist(downladTaskInfo);
	}

	@Override
	public void clear() {
		DownloadMgr.getInstanse(mContext).clearNotifications();
		
	}

	@Override
	public void stopDown(AdDownloadInfo down) {
		if (down != null) {
			 // Cancels by the same id startDown assigned; a null download is ignored.
			 int id = (down.getPkgName() + down.getDownloadUrl()).hashCode();
			 DownloadMgr.getInstanse(mContext).cancelTask(id, down.getPkgName());
		}	
	}

}
