/*
 * Static helpers for stream, file and connection I/O: reading a whole stream into a string,
 * copying between streams and files, deleting and recreating directory trees, and closing
 * resources while swallowing errors. The higher-level helpers delegate to lower ones: readString
 * goes through readAll, and the copy helpers go through copyStream. Each helper closes only the
 * resources it opened itself.
 */
package com.opera.max.util;

import android.database.Cursor;
import android.os.ParcelFileDescriptor;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.nio.channels.Selector;
import java.util.Scanner;
import java.util.zip.ZipFile;

public class IoUtils {

	public static interface StreamSource {
		// Supplies the stream read by IoUtils.readString()
		public abstract InputStream open();
	}

	private static final Class[] resourceTypes = new Class[] {
			ZipFile.class,
			Socket.class,
			ServerSocket.class,
			DatagramSocket.class,
			Selector.class,
			Scanner.class
	};

	public static String readString(StreamSource source) throws IOException {
		return readString(source, "UTF-8");
	}

	/**
	 * The encoding name goes to InputStreamReader, so an unknown name throws
	 * UnsupportedEncodingException before anything is read, and that exception reaches the caller
	 * after the finally block runs.
	 */
	public static String readString(StreamSource source, String encoding) throws IOException {
		InputStream in = source.open();
		InputStreamReader streamReader = null;
		try {
			streamReader = new InputStreamReader(in, encoding);
			return readAll(streamReader);
		}
		finally {
			// Closing the reader also closes the stream it wraps, so in the normal path one close
			// is enough.
			closeQuietly(streamReader);
			if (streamReader == null) {
				// The reader was never created, so the stream is closed directly
				closeQuietly(in);
			}
		}
	}

	public static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			}
			catch (Exception e) {
				// Ignore exceptions
			}
		}
	}

	public static void closeQuietly(Cursor cursor) {
		if (cursor != null) {
			try {
				cursor.close();
			}
			catch (Exception e) {
				// Ignore exceptions
			}
		}
	}

	public static void closeQuietly(ParcelFileDescriptor fd) {
		if (fd != null) {
			try {
				fd.close();
			}
			catch (Exception e) {
				// Ignore exceptions
			}
		}
	}

	/**
	 * Unlike the single-argument version, this one swallows only IOException and
	 * IllegalStateException; any other runtime exception from close ends the loop and propagates.
	 */
	public static void closeQuietly(Closeable... closeables) {
		for (Closeable closeable : closeables) {
			if (closeable != null) {
				try {
					closeable.close();
				}
				catch (IOException e) {
					// Ignore exceptions
				}
				catch (IllegalStateException e) {
					// Ignore exceptions
				}
			}
		}
	}

	public static void closeQuietly(ZipFile zipFile) {
		if (zipFile != null) {
			try {
				zipFile.close();
			}
			catch (IOException e) {
				// Ignore exception
			}
		}
	}

	/**
	 * Reads up to 16K chars per call and appends them until read returns -1, so the whole content
	 * is held in memory; the reader is left open for the caller.
	 */
	public static String readAll(Reader reader) throws IOException {
		final char[] buf = new char[16 * 1024];
		StringBuilder builder = new StringBuilder();

		int bytesRead;

		while (true) {
			bytesRead = reader.read(buf, 0, buf.length);
			if (bytesRead < 0) {
				return builder.toString();
			}
			builder.append(buf, 0, bytesRead);
		}
	}

	/**
	 * Returns false for a null, missing or non-directory argument, so a plain file is never
	 * deleted. Failures on single children are ignored and show only as a false result when the
	 * still non-empty directory cannot be deleted.
	 */
	public static boolean deleteRecursively(File directory) {
		if (directory != null && directory.exists() && directory.isDirectory()) {
			File[] children = directory.listFiles();
			for (int i = 0; i < children.length; i++) {
				if (children[i].isDirectory()) {
					deleteRecursively(children[i]);
				}
				else {
					children[i].delete();
				}
			}

			return directory.delete();
		}
		else {
			return false;
		}
	}

	/**
	 * Succeeds only if the directory is removed (when present) and then created with its parents.
	 * A plain file at the path makes deleteRecursively return false, so nothing is created.
	 */
	public static boolean recreateDirectory(File directory) {
		if (directory == null) {
			return false;
		}

		boolean deleted = true;
		if (directory.exists()) {
			deleted = deleteRecursively(directory);
		}
		if (deleted) {
			return directory.mkdirs();
		}
		return false;
	}

	/**
	 * Copies in 8 KB chunks until read reports end of stream; neither stream is flushed or closed,
	 * which stays with the caller.
	 */
	public static void copyStream(InputStream input, OutputStream output) throws IOException {
		byte[] buf = new byte[8192];
		int len;
		while ((len = input.read(buf)) > 0) {
			output.write(buf, 0, len);
		}
	}

	/**
	 * Creates or truncates the target file and always closes it, but leaves the input stream open.
	 */
	public static void copyToFile(InputStream input, File out) throws IOException {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(out);
			copyStream(input, fos);
		}
		finally {
			closeQuietly(fos);
		}
	}

	/**
	 * Always closes the file stream it opens; the output stream stays open for the caller.
	 */
	public static void copyFileTo(File file, OutputStream output) throws IOException {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			copyStream(fis, output);
		}
		finally {
			closeQuietly(fis);
		}
	}

	public static void disableKeepAlive(URLConnection conn) {
		// The Connection: close header is set only below API 18. setRequestProperty throws
		// IllegalStateException once the connection is open, and that is caught and logged.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
			try {
				conn.setRequestProperty("Connection", "close"); // disable keep-alive
			}
			catch (Exception e) {
				Logger.debug("IOUtils", "Failed to set Connection: close");
			}
		}
	}

	public static void disconnectQuietly(HttpURLConnection conn) {
		if (conn != null) {
			try {
				conn.disconnect();
			}
			catch (Throwable e) {
				// ignore all exceptions
			}
		}
	}

}
