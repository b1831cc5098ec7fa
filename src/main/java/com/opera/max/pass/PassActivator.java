/*
 * Drives one pass activation against the pass store as a small state machine. Each request runs as
 * a PassStatusTask on the thread pool; its onPostExecute reads the x-transaction-status reply and
 * calls one of the on* handlers, which set the state and either start the next request, open a
 * hidden WebView redirect page, schedule a poll, or end with listener.onResult or
 * listener.onError. The transaction id returned by each reply is kept in passId and sent with
 * later confirm and status requests. Redirects are limited to three and pending replies to five
 * per activator, and reset stops the request, redirect page and timers together.
 */
package com.opera.max.pass;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.JsonReader;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.opera.max.BoostApplication;
import com.opera.max.util.IoFailureException;
import com.opera.max.util.IoUtils;
import com.opera.max.util.RepeatableTask;
import com.opera.max.util.ServerRequests;

import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PassActivator {

	/**
	 * onStateChanged fires on each intermediate state change; onResult follows SUCCESS or
	 * ALREADY_ACTIVE, and onError follows a failed request, a FAIL reply or a hit limit.
	 */
	public interface PassListener {
		void onStateChanged();

		void onResult(boolean hasUpdates);

		void onError(Exception e);
	}

	protected enum ActivationState {
		NONE, ACTIVATE, CONFIRMATION_NEEDED, CONFIRM, REDIRECT, CHECKING_STATUS, PENDING, SUCCESS,
	}

	protected enum TransactionStatus {
		SUCCESS("SUCCESS"), ALREADY_ACTIVE("ALREADY_ACTIVE"), CONFIRMATION("CONFIRMATION"), REDIRECT(
				"REDIRECT"), FAIL("FAIL"), PENDING("PENDING"), UNKNOWN(null);

		private final String wireValue;

		private TransactionStatus(String wireValue) {
			this.wireValue = wireValue;
		}

		/**
		 * Matches case-insensitively, so "pending" gives PENDING; null or an unmatched value gives
		 * UNKNOWN, because UNKNOWN's own null wire value is skipped in the loop.
		 */
		public static TransactionStatus fromWireValue(String wireValue) {
			for (TransactionStatus ts : TransactionStatus.values()) {
				if (ts.wireValue != null && ts.wireValue.equalsIgnoreCase(wireValue)) {
					return ts;
				}
			}

			return TransactionStatus.UNKNOWN;
		}
	}

	protected final Pass pass;
	private final PassListener listener;
	protected ActivationState state;
	protected Pass confirmationPass;
	protected String passId;
	protected WebView webView;
	/**
	 * Neither counter is ever reset, so the limits apply to the whole life of this activator, not
	 * to one request.
	 */
	private int redirectCount;
	private int pendingCount;

	protected AsyncTask task;
	protected Exception error;

	public PassActivator(Pass pass, PassListener listener) {
		this.pass = pass;
		this.listener = listener;
		this.state = ActivationState.NONE;
	}

	public Pass getPass() {
		return pass;
	}

	/**
	 * Only works from NONE, so an activator starts at most one flow; after cancel the state is
	 * SUCCESS and this returns false.
	 */
	public boolean activate() {
		if (state == ActivationState.NONE) {
			task = buildActivateRequest(pass.id).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR);
			state = ActivationState.ACTIVATE;
			return true;
		}

		return false;
	}

	/**
	 * With passId still null, the first status query carries only the template id.
	 */
	public boolean checkStatus() {
		if (state == ActivationState.NONE) {
			queryStatus();
			return true;
		}

		return false;
	}

	protected void onActivated(String passId, boolean upToDate) {
		this.passId = passId;
		stopRedirectPage();
		state = ActivationState.SUCCESS;
		listener.onResult(upToDate);
	}

	/**
	 * SUCCESS doubles as the terminal state here: activate, checkStatus and confirm all refuse to
	 * start from it, and onRedirectFinished no longer queries status.
	 */
	public void cancel() {
		if (state != ActivationState.SUCCESS) {
			reset();
			state = ActivationState.SUCCESS;
		}
	}

	private void cancelRequest() {
		if (task != null) {
			task.cancel(true);
			task = null;
		}
	}

	private void stopRedirectPage() {
		cancelRedirectTimeout();

		if (webView != null) {
			webView.stopLoading();
			webView = null;
		}
	}

	/**
	 * Confirmation is sent right away, so the listener sees CONFIRMATION_NEEDED and then CONFIRM
	 * in two separate notifications.
	 */
	protected void onConfirmationNeeded(String passId, Pass confirmationPass) {
		this.passId = passId;
		this.confirmationPass = confirmationPass;
		state = ActivationState.CONFIRMATION_NEEDED;

		notifyListener();

		confirm();
	}

	public void confirm() {
		if (state == ActivationState.CONFIRMATION_NEEDED) {
			task = buildConfirmRequest(pass.id, passId).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR);
			state = ActivationState.CONFIRM;

			notifyListener();
		}
	}

	/**
	 * Trace: first and third redirects always restart the page and timeout; on the second, a
	 * still-open WebView keeps loading its current page and only the state is set; a fourth
	 * redirect fails with an error instead.
	 */
	protected void onRedirect(String passId, final String redirectUrl,
			final String finalUrl) {
		this.passId = passId;

		redirectCount += 1;
		if (redirectCount > 3) {
			onError(passId, new IoFailureException("Too many redirect attempts."));
		} else {
			if (webView == null || redirectCount != 2) {
				stopRedirectPage();

				startRedirectTimeout();
				loadRedirectPage(redirectUrl, finalUrl);
			}

			state = ActivationState.REDIRECT;
			notifyListener();
		}
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("SetJavaScriptEnabled")
	private void loadRedirectPage(final String url, final String finalUrl) {
		Context context = BoostApplication.getAppContext();

		webView = new WebView(context);

		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setUserAgentString("OperaMax");

		webView.setWebViewClient(new WebViewClient() {
			@SuppressWarnings("deprecation")
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (finalUrl != null && finalUrl.equalsIgnoreCase(url)) {
					onRedirectFinished();
					return true;
				}

				return false;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				onRedirectFinished();
			}

		});

		webView.loadUrl(url);
	}

	private RepeatableTask redirectTimeout = new RepeatableTask() {

		@Override
		protected void execute2() {
			onRedirectTimeout();
		}
	};

	/**
	 * The value is 30000 milliseconds, that is 30 seconds.
	 */
	private void startRedirectTimeout() {
		redirectTimeout.postDelayed2(30000);
	}

	private void cancelRedirectTimeout() {
		redirectTimeout.cancel2();
	}

	/**
	 * The state check skips the status query once cancel, an error or a newer state has moved the
	 * activator off REDIRECT.
	 */
	protected void onRedirectFinished() {
		stopRedirectPage();

		if (state == ActivationState.REDIRECT) {
			queryStatus();
		}
	}

	/**
	 * Unlike onRedirectFinished, this queries status without checking the state.
	 */
	protected void onRedirectTimeout() {
		queryStatus();
	}

	/**
	 * Overwrites task without cancelling the previous one; callers reach here only after the
	 * earlier task has delivered its result or from a timer.
	 */
	private void queryStatus() {
		task = buildStatusRequest(pass.id, passId).executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR);
		state = ActivationState.CHECKING_STATUS;

		notifyListener();
	}

	/**
	 * Example: reason "template active" with reasonPassId "p7" reports "template active p7", then
	 * asks ActivationController to retry pass p7 after the listener has seen the error.
	 */
	protected void onFailed(String passId, String reason,
			String reasonPassId) {
		this.passId = passId;

		if (!TextUtils.isEmpty(reasonPassId)) {
			reason += " " + reasonPassId;
		}

		onError(passId, new IoFailureException(reason));

		if (!TextUtils.isEmpty(reasonPassId)) {
			ActivationController.retryPass(reasonPassId);
		}
	}

	/**
	 * The state is left as it was; only the redirect page and its timeout are stopped before the
	 * listener is told.
	 */
	protected void onError(String passId, Exception e) {
		this.passId = passId;
		this.error = e;

		stopRedirectPage();

		listener.onError(e);
	}

	/**
	 * The sixth PENDING reply fails the flow. A non-positive retryAfter falls back to 60000 ms,
	 * although parseRetryAfter already rejects such values before this point.
	 */
	protected void onPending(String passId, final long retryAfter) {
		this.passId = passId;

		pendingCount += 1;
		if (pendingCount > 5) {
			onError(passId, new IoFailureException("Too many pending requests."));
			return;
		}

		schedulePoll(retryAfter <= 0 ? 60000 : retryAfter);

		state = ActivationState.PENDING;
		notifyListener();
	}

	private RepeatableTask pollTimer = new RepeatableTask() {

		@Override
		protected void execute2() {
			onPollTimeout();
		}
	};

	private void schedulePoll(final long retryAfter) {
		pollTimer.postDelayed2(retryAfter);
	}

	private void cancelPoll() {
		pollTimer.cancel2();
	}

	private void onPollTimeout() {
		queryStatus();
	}

	/**
	 * Covers all three ways a callback can still arrive: the running request, the redirect page
	 * with its timeout, and the poll timer.
	 */
	protected void reset() {
		cancelRequest();
		stopRedirectPage();
		cancelPoll();
	}

	private void notifyListener() {
		listener.onStateChanged();
	}

	/**
	 * Ids are concatenated into the query string as given, without encoding.
	 */
	private PassStatusTask buildActivateRequest(String templateId) {
		String requestUrl = "/pass_store/activate?id="
				+ templateId;

		return new PassStatusTask(requestUrl, templateId);
	}

	private PassStatusTask buildConfirmRequest(String templateId,
			String transactionId) {
		String requestUrl = "/pass_store/confirm?id="
				+ templateId
				+ "&tid="
				+ transactionId;

		return new PassStatusTask(requestUrl, templateId, transactionId);
	}

	/**
	 * Example: templateId "abc" with transaction id "t1" gives
	 * "/pass_store/tr_status?id=abc&tid=t1"; a null or empty id leaves out the tid parameter.
	 */
	private PassStatusTask buildStatusRequest(String templateId,
			String transationId) {
		String url;

		if (TextUtils.isEmpty(transationId)) {
			url = "/pass_store/tr_status?id="
					+ templateId;
		} else {
			url = "/pass_store/tr_status?id="
					+ templateId
					+ "&tid="
					+ transationId;
		}

		return new PassStatusTask(url, templateId, transationId);
	}

	/**
	 * Does the HTTP call and parsing in doInBackground, storing results in fields that
	 * onPostExecute then reads on the main thread; any exception is kept in error instead of being
	 * thrown.
	 */
	private class PassStatusTask extends AsyncTask<Void, Void, Void> {

		private final ChannelUpdater.Updater store;

		private final String url;
		private final String passId;
		private String transactionId;

		private TransactionStatus status;
		private ChannelUpdater.UpdateResult response;
		private Exception error;
		private Pass pass;
		private String redirectUrl;
		private String finalUrl;
		private String reason;
		private String reasonPassId;
		private long retryAfter;

		PassStatusTask(String url, String passId) {
			this(url, passId, null);
		}

		/**
		 * The updater is obtained when the task is built, so store.update in the background and
		 * store.apply on the main thread use the same instance.
		 */
		PassStatusTask(String url, String passId, String transactionId) {
			this.url = url;
			this.passId = passId;
			this.transactionId = transactionId;

			this.store = PassManager.getInstance()
					.getPassManager()
					.reschedule();
		}

		@Override
		protected Void doInBackground(Void... params) {
			return requestStatus(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			onStatusResult(result);
		}

		/**
		 * A non-200 reply becomes an IoFailureException carrying the "status" header; every other
		 * branch depends on the x-transaction-status header.
		 */
		protected Void requestStatus(Void... params) {
			try {
				ServerRequests.HttpResponse response = ServerRequests.newRequest(url).send().getResponse();
				if (response.getResponseCode() != HttpURLConnection.HTTP_OK) {
					String text = response.getHeader("status");
					throw new IoFailureException("Wrong response code:" + text);
				}

				String headerStatus = response.getHeader("x-transaction-status");
				this.status = TransactionStatus.fromWireValue(headerStatus);

				// Replaces the id passed to the constructor with the one returned by the server,
				// which may be null if the header is absent.
				transactionId = response.getHeader("x-transaction-id");

				switch (status) {
				case CONFIRMATION:
					parseConfirmation(response);
					break;
				case SUCCESS:
				case ALREADY_ACTIVE:
					storeResponse(response);
					break;
				case REDIRECT:
					parseRedirect(response);
					break;
				case PENDING:
					parseRetryAfter(response);
					break;
				case FAIL:
					parseFailure(response);
					break;
				case UNKNOWN:
					throw new IoFailureException("Wrong status:"
							+ headerStatus);
				}
			} catch (Exception e) {
				this.error = e;
			}

			return null;
		}

		/**
		 * An IOException here leaves response null, which onStatusResult then reports to
		 * onActivated as up to date.
		 */
		private void storeResponse(ServerRequests.HttpResponse response) {
			try {
				this.response = store.update(response);
			} catch (IOException e) {
			}
		}

		private void parseRedirect(ServerRequests.HttpResponse response) throws IOException {
			try {
				String content = IoUtils.readString(response);
				JSONObject json = new JSONObject(content);

				this.redirectUrl = json.getString("redirect_url");
				this.finalUrl = json.optString("final_url", null);
			} catch (JSONException e) {
				throw new IoFailureException(e);
			}
		}

		/**
		 * The body must be a JSON object whose first name is "pass"; the reader is then handed to
		 * Pass to parse that value.
		 */
		private void parseConfirmation(ServerRequests.HttpResponse response)
				throws IOException {
			JsonReader reader = null;

			try {
				String content = IoUtils.readString(response);
				reader = new JsonReader(new StringReader(content));
				reader.beginObject();

				String name = reader.nextName();
				if (!"pass".equals(name)) {
					throw new IoFailureException("No confirmation pass");
				}

				pass = new Pass(reader, null, null, 0);
			} catch (Pass.PassException e) {
				throw new IoFailureException(e);
			} finally {
				IoUtils.closeQuietly(reader);
			}
		}

		/**
		 * An empty body gives reason ">unknown<"; for "template active" or "template pending" the
		 * first entry of pass_ids is kept as the pass to retry.
		 */
		private void parseFailure(ServerRequests.HttpResponse response) throws IOException {
			try {
				String content = IoUtils.readString(response);

				if (TextUtils.isEmpty(content)) {
					reason = ">unknown<";
				} else {
					JSONObject json = new JSONObject(content);
					reason = json.getString("reason");

					if ("template active".equals(reason)
							|| "template pending".equals(reason)) {
						JSONArray ids = json.getJSONArray("pass_ids");
						if (ids.length() > 0) {
							reasonPassId = ids.getString(0);
						}
					}
				}
			} catch (JSONException e) {
				throw new IoFailureException(e);
			}
		}

		/**
		 * The header holds seconds: "30" becomes 30000 ms. A missing, non-numeric or non-positive
		 * value leaves retryAfter at 0 and throws.
		 */
		private void parseRetryAfter(ServerRequests.HttpResponse response)
				throws IoFailureException {
			retryAfter = 0;

			String wireValue = response.getHeader("x-retry-after");
			if (!TextUtils.isEmpty(wireValue)) {
				try {
					retryAfter = Integer.parseInt(wireValue) * 1000L;
				} catch (NumberFormatException e) {
				}
			}

			if (retryAfter <= 0) {
				throw new IoFailureException(
						"Missing or wrong x-retry-after header: "
								+ wireValue);
			}
		}

		/**
		 * Clearing task first means a handler that starts the next request can store its new task
		 * without it being wiped afterwards.
		 */
		protected void onStatusResult(Void result) {
			if (!this.isCancelled()) {
				task = null;

				if (error != null) {
					onError(transactionId, error);
				} else {
					switch (status) {
					case SUCCESS:
					case ALREADY_ACTIVE:
						if (response != null) {
							store.apply(response);
						}
						// true reaches the listener when no update response was stored.
						onActivated(transactionId, response == null);
						break;
					case CONFIRMATION:
						onConfirmationNeeded(transactionId, pass);
						break;
					case REDIRECT:
						onRedirect(transactionId, redirectUrl, finalUrl);
						break;
					case FAIL:
						onFailed(transactionId, reason, reasonPassId);
						break;
					case PENDING:
						onPending(transactionId, retryAfter);
						break;
					// UNKNOWN never arrives here, since requestStatus throws for it and the error
					// branch runs instead.
					default:
						break;
					}
				}
			}
		}
	}
}
