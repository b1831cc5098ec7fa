/*
 * Static helpers for the download thread: detect an active cmwap mobile connection, cut a header
 * value at its first semicolon, and check that a file opens and iterates as a zip archive.
 */
package com.opera.max.download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.opera.max.util.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public final class DownloadUtil {

	private static final Pattern semicolonPattern = Pattern.compile(";");

	/**
	 * Returns true only when the active network is mobile and its extra info equals "cmwap",
	 * ignoring case. With no active network it returns false.
	 */
	public static boolean isCmwapConnected(Context applicationContext) {
		boolean ret = false;
		ConnectivityManager cManager = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cManager.getActiveNetworkInfo();
		if (ni == null) {
			return ret;
		} else {
			if ((ni.getType() == ConnectivityManager.TYPE_MOBILE) && "cmwap".equalsIgnoreCase(ni.getExtraInfo())) {
				return true;
			} else {
				return ret;
			}
		}
	}

	/**
	 * "application/zip; charset=x" becomes "application/zip". An input of just ";" splits into no
	 * elements, so it is returned unchanged.
	 */
	public static String firstSegment(String string) {
		String result = null;
		String[] splitString = semicolonPattern.split(string);
		if (splitString.length >= 1) {
			result = splitString[0].trim();
		} else {
			result = string;
		}

		return result;
	}

	/**
	 * Two readers check the file: ZipFile reads the central directory, and ZipInputStream walks
	 * the local entry headers. An archive with no entries returns false. Read errors propagate as
	 * IOException, and both readers are closed in the finally block.
	 */
	public static boolean isValidZipFile(final File file) throws IOException {
		ZipFile zipFile = null;
		ZipInputStream zipInput = null;
		try {
			zipFile = new ZipFile(file);
			zipInput = new ZipInputStream(new FileInputStream(file));
			ZipEntry entry = zipInput.getNextEntry();
			if (entry != null) {
				while (entry != null) {
					InputStream in = zipFile.getInputStream(entry);
					IoUtils.closeQuietly(in);
					entry = zipInput.getNextEntry();
				}
				return true;
			} else {
				return false;
			}
		} finally {
			IoUtils.closeQuietly(zipFile);
			IoUtils.closeQuietly(zipInput);
		}
	}

}
