/*
 * Downloads one URL into a local file on its own background thread, resuming from the bytes
 * already on disk when allowed. Each pass of run() opens a connection, to the last redirect target
 * if one was recorded. It checks the status and reports headers to the listener, streams the body
 * into the file, then checks that the file opens as a zip before reporting completion. Every
 * failure is raised as a DownloadException, which run maps to a delayed retry (at most five, with
 * growing delays), a restart from zero or a listener callback. pause, resumeDownload and cancel
 * run on other threads and share the paused and interrupted flags under this object's monitor,
 * which checkInterrupted polls before every read.
 */
package com.opera.max.download;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.opera.max.BoostApplication;
import com.opera.max.download.DownloadException.ErrorCode;
import com.opera.max.util.IoUtils;
import com.opera.max.web.ConnectivityMonitor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

class DownloadTask2 extends Thread {
	/**
	 * Used for both the connect and the read timeout, in milliseconds.
	 */
	private static final int DEFAULT_TIMEOUT = 30 * 1000;
	/**
	 * Seed of the backoff sequence in scheduleRetry, so the first retry waits 1000 ms.
	 */
	private static final int DEFAULT_RETRY_INTERVAL = 1000;

	/**
	 * Every callback is invoked on the download thread itself, so implementations must hand work
	 * off to other threads themselves.
	 */
	public interface DownloadListener2 {
		// Called when download is successful
		void onDownloadComplete();

		// called when download file is created
		void onFileCreated(String path);

		// Called when download fails
		void onError(ErrorCode errorCode);

		// Called when download progress update
		void onProgressPercent(int percent);

		// Called when download progress update
		void onBytesDownloaded(long downloadedBytes);

		// Called when etag parsed
		void onEtagReceived(String etag);

		// Called when download total size ready
		void onTotalSize(long size);

		// Called when last modified header available
		void onLastModifiedReceived(String lastModified);

		// Called when Content-Type is available
		void onContentTypeReceived(String contentType);

		// Called when file broken
		void onFileBroken(String message);
	}

	private final String url;
	private final DownloadListener2 listener;
	private final File file;
	/**
	 * Validators from an earlier run; configureConnection sends one of them as If-Range when
	 * resuming.
	 */
	private final String etag;
	private final String lastModified;

	/**
	 * Byte offset reached in the file. It sets the Range header and decides between appending and
	 * truncating in writeStream.
	 */
	private long downloadedBytes = 0;
	/**
	 * Content-Length of the current response, -1 when the server sends none.
	 */
	private long contentLength;
	private long bytesReceivedThisRun = 0;

	private HttpURLConnection connection;
	/**
	 * Location of the last 3xx response, used by the next pass; run clears it after any other
	 * error.
	 */
	private String redirectUrl;
	private boolean interrupted;

	private boolean paused;

	private int retryCount;
	private long previousRetryDelay;
	private long retryDelay = DEFAULT_RETRY_INTERVAL;
	private boolean retryRequested;
	private long lastProgressTime;
	/**
	 * Size of the whole file, not just this response: contentLength plus the resumed offset, or
	 * -1.
	 */
	private long totalLength;

	DownloadTask2(DownloadListener2 listener, String path, boolean canResume, String url, String etag, String lastModified) {
		assert !TextUtils.isEmpty(path);
		assert !TextUtils.isEmpty(url);

		this.listener = listener;
		this.url = url;
		this.etag = etag;
		this.lastModified = lastModified;
		this.file = new File(path);
		// File.length() gives 0 for a missing file, so resuming with no file on disk starts at
		// offset 0.
		if (canResume) {
			this.downloadedBytes = file.length();
		} else {
			this.downloadedBytes = 0;
		}
	}

	/**
	 * With 1500 bytes on disk the request carries "Range: bytes=1500-". If-Range makes the server
	 * send the full file (200) instead of the tail when the validator no longer matches. The ETag
	 * is preferred over Last-Modified. Deflate is advertised only where downloadBody can decode
	 * it.
	 */
	private void configureConnection(String url) {
		connection.setConnectTimeout(DEFAULT_TIMEOUT);
		connection.setInstanceFollowRedirects(true);
		connection.setReadTimeout(DEFAULT_TIMEOUT);
		if (downloadedBytes > 0) {
			if (!TextUtils.isEmpty(etag)) {
				connection.setRequestProperty("If-Range", etag);
			} else if (!TextUtils.isEmpty(lastModified)) {
				connection.setRequestProperty("If-Range", lastModified);
			}
			connection.setRequestProperty("Range", "bytes=" + downloadedBytes + "-");
		}
		if (Build.VERSION.SDK_INT >= 9) {
			connection.setRequestProperty("Accept-Encoding", "gzip, identity, deflate");
		} else {
			connection.setRequestProperty("Accept-Encoding", "gzip, identity");
		}
	}

	/**
	 * Returns normally only for 200 and 206. Every other status throws a code that run maps to
	 * retry, restart or failure.
	 */
	private void handleResponseCode(int responseCode) throws DownloadException {
		switch (responseCode) {
		case HttpURLConnection.HTTP_OK: {
			// file has been modified, re-download in a usual way
			Context context = BoostApplication.getAppContext();
			if (DownloadUtil.isCmwapConnected(context)) {
				String contentType = connection.getContentType();
				if ((contentType != null) && "application/vnd.wap.wmlc".equalsIgnoreCase(DownloadUtil.firstSegment(contentType))) {
					throw new DownloadException(ErrorCode.DOWNLOAD_RESTART, "CMCC pushs vnd.wap.wmlc");
				}
			}

			// A full body replaces the partial copy, so the offset drops to 0. writeStream then
			// truncates instead of appending.
			if (downloadedBytes > 0) {
				downloadedBytes = 0;
				file.delete();
			}
			break;
		}

		case HttpURLConnection.HTTP_PARTIAL: {
			// normal respond
			break;
		}

		case HttpURLConnection.HTTP_MOVED_PERM:
		case HttpURLConnection.HTTP_MOVED_TEMP:
		// The stored Location is used by the retry that run schedules for HTTP_NEED_REDIRECT. An
		// empty Location leaves the previous target, or the original URL, in place.
		case 307: {
			String newLocation = connection.getHeaderField("Location");
			if (!TextUtils.isEmpty(newLocation)) {
				redirectUrl = newLocation;
			}
			throw new DownloadException(ErrorCode.HTTP_NEED_REDIRECT, "Got " + responseCode + ", need redirect");
		}

		case HttpURLConnection.HTTP_UNAUTHORIZED: {
			throw new DownloadException(ErrorCode.HTTP_AUTHENTICATE_FAILED, "Got " + responseCode + ", need basic authentication");
		}

		case 407: {
			throw new DownloadException(ErrorCode.PROXY_AUTHENTICATE_FAILED, "Got " + responseCode + ", need http proxy authentication");
		}

		// run answers this by deleting the file and starting again from offset 0.
		case 416: {
			// Range not satisfiable
			throw new DownloadException(ErrorCode.RANGE_NOT_SATISFIABLE, "Requested range is not satisfiable");
		}

		default:
			throw new DownloadException(ErrorCode.UNHANDLED_SERVER_STATUS, "Something error " + responseCode);
		}
	}

	private boolean fileExists() {
		return file != null && file.exists();
	}

	/**
	 * A new file holds nothing, so the offset is reset. This keeps writeStream from opening it in
	 * append mode.
	 */
	private void createFileIfMissing() throws DownloadException {
		if (!fileExists()) {
			try {
				file.createNewFile();
				downloadedBytes = 0;
			} catch (Exception e) {
				throw new DownloadException(ErrorCode.FILE_IOEXCEPTION, e.getMessage());
			}
			listener.onFileCreated(file.getAbsolutePath());
		}
	}

	/**
	 * handleIoException always throws, so the -1 placeholder never reaches handleResponseCode.
	 * ETag and Last-Modified are reported before the status check, even on responses that then
	 * fail. Content-Type is reported only for an accepted 200 or 206.
	 */
	private void checkResponseHeaders() throws DownloadException {
		int responseCode = -1;
		try {
			responseCode = connection.getResponseCode();
		} catch (IOException e) {
			handleIoException(e);
		}

		String etag = connection.getHeaderField("ETag");
		if (!TextUtils.isEmpty(etag)) {
			listener.onEtagReceived(etag);
		}

		String lastModified = connection.getHeaderField("Last-Modified");
		if (!TextUtils.isEmpty(lastModified)) {
			listener.onLastModifiedReceived(lastModified);
		}

		handleResponseCode(responseCode);

		// Content-Type
		String contentType = connection.getHeaderField("Content-Type");
		if (!TextUtils.isEmpty(contentType)) {
			listener.onContentTypeReceived(contentType);
		}
	}

	/**
	 * A URL that does not yield an HTTP connection (ClassCastException) or a bad request setup
	 * ends in UNHANDLED_ERROR, which run reports through onError without retrying.
	 */
	private void openConnection(String url) throws DownloadException {
		URL urlObj = null;
		try {
			urlObj = new URL(url);
		} catch (MalformedURLException e) {
			throw new DownloadException(ErrorCode.UNHANDLED_ERROR,
					"Generate URL failed");
		}
		try {
			connection = (HttpURLConnection) urlObj.openConnection();
			configureConnection(url);
			connection.connect();
			return;
		} catch (IllegalArgumentException e) {
		} catch (UnsupportedOperationException e) {
		} catch (ClassCastException e) {
		} catch (IOException e) {
			handleIoException(e);
		}
		throw new DownloadException(ErrorCode.UNHANDLED_ERROR,
				"Failed to establish net connection.");
	}

	/**
	 * With 1500 bytes on disk and a Content-Length of 500, totalLength is 2000. After a 200 the
	 * offset is already 0, so the total equals the Content-Length.
	 */
	private void downloadBody() throws DownloadException {
		InputStream inputStream = null;

		contentLength = connection.getContentLength();
		bytesReceivedThisRun = 0;

		totalLength = contentLength;
		if (totalLength != -1 && downloadedBytes > 0) {
			totalLength += downloadedBytes;
		}
		listener.onTotalSize(totalLength); // call it even -1

		createFileIfMissing();

		try {
			String encoding = connection.getHeaderField("Content-Encoding");
			if ("gzip".equalsIgnoreCase(encoding)) {
				inputStream = new GZIPInputStream(connection.getInputStream());
			} else if ("deflate".equalsIgnoreCase(encoding)
					&& Build.VERSION.SDK_INT >= 9) {
				inputStream = DeflateWrapper.wrapDeflate(connection
						.getInputStream());
			} else {
				inputStream = connection.getInputStream();
			}

			inputStream = new BufferedInputStream(inputStream);

			writeStream(inputStream);
		} catch (IOException e) {
			handleIoException(e);
		} finally {
			IoUtils.closeQuietly(inputStream);
		}
	}

	/**
	 * Called only when SDK_INT is at least 9, matching the Accept-Encoding choice in
	 * configureConnection.
	 */
	@TargetApi(9)
	private static class DeflateWrapper {
		public static InputStream wrapDeflate(InputStream inputStream) {
			// Decompresses a "deflate" encoded response body
			return new InflaterInputStream(inputStream);
		}
	}

	/**
	 * Checked before each write, so a file deleted mid-download fails with FILE_IOEXCEPTION. run
	 * retries that from the file's current length.
	 */
	private void checkFileExists() throws DownloadException {
		if (!file.exists()) {
			throw new DownloadException(DownloadException.ErrorCode.FILE_IOEXCEPTION, "FILE_NOT_EXISTS");
		}
	}

	/**
	 * Always throws. Without Wi-Fi the result is NET_WIFI_IS_OFF, which run reports without
	 * retrying; otherwise it is NET_IOEXCEPTION, which run retries.
	 */
	private void handleIoException(IOException e) throws DownloadException {
		ErrorCode errorCode = ErrorCode.NET_IOEXCEPTION;
		String errmsg = e.getMessage();

		Context context = BoostApplication.getAppContext();

		boolean isWifiAvailable = ConnectivityMonitor.getInstance(context).isWifiConnected();
		if (!isWifiAvailable) {
			errorCode = ErrorCode.NET_WIFI_IS_OFF;
			errmsg = "Wifi goes down";
		}
		throw new DownloadException(errorCode, errmsg);
	}

	/**
	 * End of stream counts as success only once this run's bytes reach contentLength. With
	 * contentLength 500 and the stream ending at 300, the result is DOWNLOAD_NEED_RETRY and the
	 * retry resumes from the file length. An unknown length of -1 accepts any end.
	 */
	private void writeStream(InputStream inputStream) throws DownloadException {
		FileOutputStream outputStream = null;
		OutputStream os = null;
		try {
			byte[] buffer = new byte[8192];
			int size = 0;

			// Appends after a partial copy; otherwise truncates any stale content.
			outputStream = new FileOutputStream(file, downloadedBytes > 0);
			os = new BufferedOutputStream(outputStream);
			while (true) {
				checkInterrupted();
				size = inputStream.read(buffer);
				if (size == -1) {
					if (bytesReceivedThisRun >= contentLength) {
						break;
					} else {
						throw new DownloadException(
								ErrorCode.DOWNLOAD_NEED_RETRY,
								"Error: size is -1, maybe end of stream");
					}
				} else {
					bytesReceivedThisRun += size;
					checkFileExists();
					os.write(buffer, 0, size);
					onBytesWritten(size);
				}
			}
		} catch (FileNotFoundException e) {
			throw new DownloadException(ErrorCode.FILE_IOEXCEPTION, e.getMessage());
		} catch (final SocketTimeoutException e) {
			handleIoException(e);
		} catch (SocketException e) {
			handleIoException(e);
		} catch (IOException e) {
			throw new DownloadException(ErrorCode.DOWNLOAD_NEED_RETRY, e.getMessage());
		} finally {
			// Closing the buffered stream also closes the file stream and flushes pending bytes
			// before scheduleRetry reads the file length. The raw stream is closed directly only
			// when the wrapper was never built.
			if (os == null) {
				IoUtils.closeQuietly(outputStream);
			}
			IoUtils.closeQuietly(os);
		}

		listener.onBytesDownloaded(downloadedBytes);
	}

	/**
	 * At most one update per 200 ms of wall-clock time. With 1000 of 2000 bytes the listener gets
	 * 50 percent. When the total is unknown it gets the byte count instead.
	 */
	private void onBytesWritten(int count) {
		downloadedBytes += count;
		long currentTime = System.currentTimeMillis();
		// Limit progress updates to one per 200ms
		if (currentTime - lastProgressTime >= 200) {
			lastProgressTime = currentTime;
			if (totalLength > 0)
				listener.onProgressPercent((int) (downloadedBytes * 100.0 / totalLength));
			else
				listener.onBytesDownloaded(downloadedBytes);
		}
	}

	@Override
	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

		// Reset only once per run, so the five-retry limit covers all passes together, redirects
		// included.
		resetRetryState();

		do {
			// Only scheduleRetry and the 416 branch set the flag again, so every other outcome
			// ends the loop.
			retryRequested = false;
			try {
				checkInterrupted();

				openConnection(redirectUrl != null ? redirectUrl : url);
				checkResponseHeaders();
				downloadBody();
				listener.onError(null);

				// Any exception here becomes FILE_BROKEN, including a ZipFile failure or one
				// thrown by onDownloadComplete. That is reported through onFileBroken with no
				// retry.
				try {
					if (!DownloadUtil.isValidZipFile(file)) {
						throw new DownloadException(ErrorCode.FILE_BROKEN, "no zip entry");
					}
					listener.onDownloadComplete();
				} catch (Exception e) {
					throw new DownloadException(ErrorCode.FILE_BROKEN, e.getMessage());
				}
			} catch (DownloadException e) {
				switch (e.errorCode) {
				case DOWNLOAD_RESTART:
					if (!scheduleRetry()) {
						listener.onError(e.errorCode);
					}
					break;

				case HTTP_NEED_REDIRECT:
					if (!scheduleRetry()) {
						listener.onError(e.errorCode);
					}
					break;

				case HTTP_AUTHENTICATE_FAILED:
					listener.onError(ErrorCode.HTTP_AUTHENTICATE_FAILED);
					break;

				case PROXY_AUTHENTICATE_FAILED:
					listener.onError(ErrorCode.HTTP_AUTHENTICATE_FAILED);
					break;

				case RANGE_NOT_SATISFIABLE:
					// Range not satisfiable
					file.delete();
					downloadedBytes = 0;
					retryRequested = true;
					break;

				case UNHANDLED_SERVER_STATUS:
				case NET_IOEXCEPTION:
				case DOWNLOAD_NEED_RETRY:
				case FILE_IOEXCEPTION:
					if (!scheduleRetry()) {
						listener.onError(e.errorCode);
					}
					break;

				case FILE_BROKEN:
					listener.onFileBroken(e.getMessage());
					break;

				default:
					listener.onError(e.errorCode);
					break;
				}
				// Any error other than a redirect sends the next pass back to the original URL.
				if (e.errorCode != ErrorCode.HTTP_NEED_REDIRECT) {
					redirectUrl = null;
				}
			} finally {
				IoUtils.disconnectQuietly(connection);
			}
		} while (retryRequested);
	}

	/**
	 * Blocks while paused until resumeDownload notifies. The loop re-checks the flag after every
	 * wakeup. An interrupt during the wait is treated as a cancel.
	 */
	private synchronized void checkInterrupted() throws DownloadException {
		while (true) {
			if (!paused) {
				break;
			}
			try {
				wait();
			} catch (InterruptedException e) {
				interrupted = true;
				break;
			}
		}

		if (interrupted) {
			throw new DownloadException(ErrorCode.INTERRUPTED, "Downloading has been interrupted!");
		}
	}

	/**
	 * Pauses the download task.
	 */
	synchronized void pause() {
		paused = true;
	}

	/**
	 * Cancels the download task.
	 */
	synchronized void cancel() {
		interrupted = true;
		if (paused) {
			interrupt();
		}
	}

	/**
	 * Resumes the paused download task.
	 */
	synchronized void resumeDownload() {
		if (paused) {
			paused = false;
			notifyAll();
		}
	}

	/**
	 * Sleep for specified milliseconds if greater than 0.
	 *
	 * @param time
	 *            milliseconds to sleep
	 */
	private void sleepBeforeRetry(long time) {
		// Waits on the monitor instead of sleeping, so a notifyAll from resumeDownload ends the
		// delay early. An interrupt is swallowed.
		if (time > 0) {
			try {
				synchronized (this) {
					wait(time);
				}
			} catch (InterruptedException ignore) {
			}
		}
	}

	private void resetRetryState() {
		retryCount = 0;
		previousRetryDelay = 0;
		retryDelay = DEFAULT_RETRY_INTERVAL;
	}

	/**
	 * Delays follow a Fibonacci sequence: 1000, 2000, 3000, 5000 and 8000 ms. The sixth call
	 * returns false and leaves retryRequested unset.
	 */
	private boolean scheduleRetry() {
		boolean retry = false;
		if (retryCount < 5) {
			retryRequested = true;
			retryCount++;

			// Calculate next retry delay using Fibonacci sequence
			// and 1 second initial delay
			long delay = retryDelay + previousRetryDelay;
			previousRetryDelay = retryDelay;
			retryDelay = delay;

			sleepBeforeRetry(delay);

			// If download has at least started, then restart from
			// current offset
			long newOffset = 0;
			// Resuming from what is on disk keeps bytes already written. A missing file restarts
			// at 0.
			if (fileExists()) {
				newOffset = file.length();
			}
			downloadedBytes = newOffset;
			retry = true;
		}

		return retry;
	}
}
