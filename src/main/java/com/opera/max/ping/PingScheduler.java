/*
 * Runs registered ping tasks as HTTP POSTs of their JSON payload and reschedules itself from the
 * tasks' next times. flushDueTasks checks connectivity, collects due tasks and passes them to
 * sendBatch, which sends them one after another on a new thread. Each result is applied to its
 * task on the UI thread, and non-recurring tasks that succeed are removed. After a batch, or when
 * nothing is due, scheduleNextRun posts flushDueTasks for the earliest next time; when offline,
 * pendingRetry waits for onConnectivityChanged.
 */
package com.opera.max.ping;

import android.content.Context;
import android.net.NetworkInfo;

import com.opera.max.BoostApplication;
import com.opera.max.util.HttpProxyHelper;
import com.opera.max.util.ThreadUtil;
import com.opera.max.web.ConnectivityMonitor;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import cz.msebera.android.httpclient.params.HttpParams;

import java.util.Vector;

public class PingScheduler implements ConnectivityMonitor.ConnectivityListener {

    private final Vector<PingTask> tasks = new Vector<>();
    private final int timeoutMillis = 60000;
    private Context context = null;

    private boolean pendingRetry;

    private volatile boolean sending = false;
    private boolean paused = false;

    public PingScheduler(Context context) {
        this.context = context;
    }

    public void addTask(PingTask task) {
        assert !tasks.contains(task);
        this.tasks.add(task);
    }

    /**
     * Blocking, and called only from the batch thread. Success means exactly HTTP 200; any
     * exception (a JSONException from buildPayload included) or an AssertionError counts as
     * failure. Once a client was created, its connection manager is shut down in every case.
     */
    private boolean sendTask(PingTask task) {

        boolean success = false;

        HttpPost request = new HttpPost(task.getUrl());
        HttpParams params = request.getParams();
        // Connect and read timeouts are both 60 s.
        HttpConnectionParams.setConnectionTimeout(params, timeoutMillis);
        HttpConnectionParams.setSoTimeout(params, timeoutMillis);
        request.setParams(params);

        HttpClient client = null;
        try {
            String payload = task.buildPayload();
            assert payload != null;
            StringEntity json = new StringEntity(payload, "UTF-8");
            json.setContentType("application/json; charset=UTF-8");
            request.setEntity(json);

            client = new DefaultHttpClient();
            HttpProxyHelper.applyProxy(client, context, request.getURI());

            HttpResponse response = client.execute(request);
            success = response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
        } catch (Exception e) {
        } catch (AssertionError e) {
        } finally {
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
        }

        return success;
    }

    public void flushDueTasks() {

        // While offline the run is skipped, and onConnectivityChanged retries once a connected network
        // is reported.
        if (paused)
            return;

        // wait for proper network condition if it's not satisfied
        ConnectivityMonitor cm = ConnectivityMonitor.getInstance(BoostApplication.getAppContext());
        // Marks the run as pending so that onConnectivityChanged can trigger it; no timer is
        // scheduled on this path.
        if (!cm.isConnected()) {
            pendingRetry = true;
            return;
        }

        pendingRetry = false;

        // build the list of pending tasks
        Vector<PingTask> pendingTasks = new Vector<>();
        // Each task decides whether it is due; for BackoffPingTask that means a non-negative next
        // time that is not in the future.
        for (PingTask task : tasks)
            if (task.isDue())
                pendingTasks.add(task);

        sendBatch(pendingTasks);
    }

    private void sendBatch(final Vector<PingTask> batch) {
        // With nothing due, the next run is still scheduled so later due times are picked up; with
        // no tasks at all, nothing is scheduled.
        if (batch.size() == 0) {
            if (tasks.size() > 0)
                scheduleNextRun();

            return;
        }

        // send pending tasks
        this.sending = true;
        new Thread(new Runnable() {
            @Override
            public void run() {

                ThreadUtil.setBackgroundPriority();

                // Tasks are sent in sequence, and each result is posted on its own, so a later
                // task's HTTP call can overlap the UI-thread update of an earlier one.
                for (final PingTask task : batch) {
                    final boolean success = sendTask(task);
                    // Set the task state on the UI thread
                    ThreadUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (success) {
                                task.onSuccess();
                                if (!task.isRecurring())
                                    tasks.remove(task);
                            } else
                                task.onFailure();
                        }
                    });
                }

                sending = false;
                // Posted after every result runnable, so with FIFO delivery each task's next time
                // is already updated when scheduleNextRun reads it.
                ThreadUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onBatchDone();
                    }
                });
            }
        }).start();
    }

    private void onBatchDone() {
        scheduleNextRun();
    }

    /**
     * Takes the smallest delay among tasks with a non-negative next time, capped at one year, and
     * an overdue task makes it 0. Example: now=1000 with next times 5000, -1 and 3000 gives
     * runIn=2000. If every task is at -1, a run is still posted after one year.
     */
    private void scheduleNextRun() {

        if (tasks.size() <= 0)
            return;

        long now = System.currentTimeMillis();
        long runIn = 365L * 24 * 60 * 60 * 1000;

        for (PingTask task : tasks) {
            long runAt = task.getNextTime();
            if (runAt < 0)
                continue;

            long delay = runAt - now;
            if (delay <= 0)
                runIn = 0;
            else if (runIn > delay)
                runIn = delay;
        }

        if (runIn >= 0) {
            ThreadUtil.postDelayed3(new Runnable() {
                @Override
                public void run() {
                    flushDueTasks();
                }
            }, runIn);
        }
    }

    @Override
    public void onConnectivityChanged(NetworkInfo networkInfo) {
        // Acts only if an earlier flush was skipped for lack of connectivity; null network info is
        // ignored.
        if (pendingRetry && networkInfo != null && networkInfo.isConnected())
            flushDueTasks();
    }
}
