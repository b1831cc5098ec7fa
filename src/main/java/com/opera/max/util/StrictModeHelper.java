/*
 * setEnabled(true) allows disk reads on the calling thread and saves the prior policy, and
 * setEnabled(false) restores it. The saved policy is static, so repeated enables keep only the
 * first one.
 */
package com.opera.max.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.StrictMode;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
class StrictModeHelper extends PlatformCompat {

	private static StrictMode.ThreadPolicy policyBackup = null;
	private static StrictMode.ThreadPolicy diskReadsPolicy = null;

	@Override
	public void setEnabled(boolean enable) {
		if (Build.VERSION.SDK_INT >= 9) {

			if (enable) {
				if (diskReadsPolicy == null) {
					diskReadsPolicy = StrictMode.allowThreadDiskReads();
				}
			} else {
				if (diskReadsPolicy != null) {
					StrictMode.setThreadPolicy(diskReadsPolicy);
					diskReadsPolicy = null;
				}
			}
		}
	}

}
