/*
 * Returns the app's own signing certificates, each encoded with toCharsString and joined with no
 * separator, for native callers through the UsedByNative marks.
 */
package com.opera.max.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.opera.max.BoostApplication;

@UsedByNative
public class PackageUtils {
	private static final String TAG = PackageUtils.class.getSimpleName();

	@UsedByNative
	public static String getPackageSignatures() {
		Context context = BoostApplication.getAppContext();
		PackageManager pm = context.getPackageManager();
		StringBuilder strBuild = new StringBuilder();
		// Stays null only if the package manager cannot find this package; a null signatures array
		// yields an empty string.
		String retValue = null;

		try {
			PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(),
					PackageManager.GET_SIGNATURES);
			if (packageInfo.signatures != null) {
				for (Signature signature : packageInfo.signatures) {
					strBuild.append(signature.toCharsString());
				}
			}
			retValue = strBuild.toString();
		} catch (PackageManager.NameNotFoundException e) {
			// ignore
		}

		return retValue;
	}

	/**
	 * Static helpers only; no instances.
	 */
	private PackageUtils() {
	}
}
