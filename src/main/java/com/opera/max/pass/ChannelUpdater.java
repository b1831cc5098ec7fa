/*
 * Keeps a set of channels in step with a server. A background AsyncTask first fetches every
 * channel that has a dynamic id in one batched JSON request. It then walks all channels, fetching
 * those without a dynamic id one by one with conditional GETs, and parses each payload through the
 * channel's loadFromCache. Back on the main thread, successful states are written to the
 * ChannelStore and listeners receive the status. A ChannelLoader pins the server route from the
 * first response it sees, and a stored hash only counts when it was saved under that same route.
 */
package com.opera.max.pass;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.SparseArray;

import com.opera.max.util.ConnectionScheduler;
import com.opera.max.util.EventQueue;
import com.opera.max.util.IconEventTask;
import com.opera.max.util.IoUtils;
import com.opera.max.util.IoUtils.StreamSource;
import com.opera.max.util.Logger;
import com.opera.max.util.ServerRequests;
import com.opera.max.util.ServerRequests.HttpRequest;
import com.opera.max.util.ServerRequests.HttpResponse;
import com.opera.max.util.ServerRequests.RouteSet;
import com.opera.max.util.ServerRequests.ServerResponseException;
import com.opera.max.util.ServerRequests.WrongSlotException;
import com.opera.max.util.StringUtils;
import com.opera.max.util.TurboClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelUpdater extends ConnectionScheduler {
    private static final String LOG_TAG = "ChannelUpdater";

    /**
     * Must be non-empty, as the constructor asserts; every batch and result keeps this order.
     */
    private final StateLoader[] mChannels;
    private final ChannelStore mStore;
    /**
     * Non-null only while a run is in flight; onRun checks it so a second task is never started,
     * and onStop uses it to cancel.
     */
    private UpdateTask mUpdateTask;
    private final ListenerRegistry mListeners = new ListenerRegistry();

    public ChannelUpdater(String id, StateLoader[] channels, ChannelStore store) {
        super(id);
        assert (channels != null && channels.length > 0);
        mChannels = channels;
        mStore = store;
    }

    public enum UpdateStatus {
        SUCCESS_UP_TO_DATE,
        SUCCESS_CHANGED,
        ERROR;

        public boolean isChanged() {
            return this == SUCCESS_CHANGED;
        }
    }

    public interface UpdateListener {
        void onUpdateResult(UpdateStatus updateStatus, Exception error);
    }

    public void addListener(UpdateListener listener) {
        mListeners.register(listener);
    }

    public void removeListener(UpdateListener listener) {
        mListeners.remove(listener);
    }

    public interface ChannelStore {
        boolean isValidHash(StateLoader channel, String hash, String state, RouteSet route);

        String getHash(StateLoader channel);

        String resolveHash(StateLoader channel, String legacyHash);

        void saveState(StateLoader channel, Object state, String hash, RouteSet route);

        void retainChannels(Set<StateLoader> channels);

        void clearAll();

        RouteSet getServerVersion(StateLoader channel);

        String getStoredHash(StateLoader t, String code);
    }

    /**
     * Outcome of one run. SUCCESS_UP_TO_DATE and ERROR carry no channels; SUCCESS_CHANGED carries
     * every ChannelState of the batch, including unchanged ones whose hash is still null.
     */
    public static class UpdateResult {
        public final UpdateStatus status;
        public final Exception error;
        public final ChannelState[] channels;

        private UpdateResult() {
            status = UpdateStatus.SUCCESS_UP_TO_DATE;
            error = null;
            channels = null;
        }

        private UpdateResult(ChannelState[] channels) {
            this.status = UpdateStatus.SUCCESS_CHANGED;
            error = null;
            this.channels = channels;
        }

        private UpdateResult(Exception error) {
            this.status = UpdateStatus.ERROR;
            this.error = error;
            this.channels = null;
        }

        private static UpdateResult upToDate() {
            return new UpdateResult();
        }

        private static UpdateResult changed(ChannelState[] channels) {
            return new UpdateResult(channels);
        }

        /**
         * A throwable that is not an Exception is wrapped, so the error field always holds an
         * Exception.
         */
        private static UpdateResult failed(Throwable throwable) {
            return (throwable instanceof Exception)
                ? new UpdateResult((Exception) throwable)
                : new UpdateResult(new Exception(throwable))
                ;
        }
    }

    /**
     * channels holds one ChannelState per loader in input order; channelsById indexes only those
     * with a dynamic id, which are the ones served by the batched request.
     */
    private static class ChannelBatch {
        public final SparseArray<ChannelState> channelsById = new SparseArray<>();
        public final ChannelState[] channels;

        private ChannelBatch(StateLoader[] channels) {
            this.channels = new ChannelState[channels.length];
            for (int i = 0; i < channels.length; ++i) {
                this.channels[i] = new ChannelState(channels[i]);
                Integer id = channels[i].getDynamicId();
                if (id != null) {
                    channelsById.put(id, this.channels[i]);
                }
            }
        }

        public static ChannelBatch of(StateLoader[] channels) {
            return new ChannelBatch(channels);
        }

        /**
         * Keeps only loaders with a dynamic id, so both arrays of the resulting batch hold the
         * same states.
         */
        public static ChannelBatch ofEnabled(StateLoader[] channels) {
            ArrayList<StateLoader> enabled = new ArrayList<>();
            for (StateLoader c : channels) {
                if (c.getDynamicId() != null) {
                    enabled.add(c);
                }
            }
            return new ChannelBatch(enabled.toArray(new StateLoader[enabled.size()]));
        }
    }

    /**
     * Scratch state for one channel during one run; for batched channels the stream is also the
     * StreamSource handed to loadFromCache.
     */
    private static class ChannelState implements StreamSource {
        public final StateLoader channel;
        public Object state; // result of loadFromCache()
        public String hash; // Etag
        public InputStream stream; // data resulted from fetching dynamic content

        public ChannelState(StateLoader channel) {
            this.channel = channel;
        }

        @Override
        public InputStream open() {
            return stream;
        }
    }

    /**
     * Lets a caller drive an update from an HTTP response obtained elsewhere: update() parses that
     * response, and apply() then publishes the result.
     */
    public interface Updater {
        UpdateResult update(HttpResponse response) throws IOException;
        void apply(UpdateResult updateResult);
    }

    /**
     * Returns a fresh loader each time, so its route starts unset and is pinned by the response
     * passed to update().
     */
    public Updater reschedule() {
        return new ChannelLoader();
    }

    @Override
    protected void onRun() {
        if (mUpdateTask == null) {
            mUpdateTask = new UpdateTask();
            mUpdateTask.execute();
        }
    }

    @Override
    protected void onStop() {
        if (mUpdateTask != null) {
            // Once cancelled, AsyncTask calls onCancelled instead of onPostExecute, so a stopped
            // run never applies its result.
            mUpdateTask.cancel(true);
            mUpdateTask = null;
        }
    }
    private class UpdateTask extends AsyncTask<Void, Void, UpdateResult> {
        private final ChannelLoader mLoader = new ChannelLoader();

        @Override
        protected UpdateResult doInBackground(Void... unused) {
            return runUpdate();
        }

        @Override
        protected void onPostExecute(UpdateResult result) {
            onUpdateFinished(result);
        }

        /**
         * Runs on the background thread over all channels, not only the dynamic ones.
         */
        protected UpdateResult runUpdate() {
            return mLoader.updateChannels(ChannelBatch.of(mChannels));
        }

        /**
         * Runs on the main thread; mUpdateTask is cleared before apply so that a later onRun
         * starts a fresh task.
         */
        protected void onUpdateFinished(UpdateResult result) {
            assert mUpdateTask != null;
            if (mUpdateTask != null) {
                mUpdateTask = null;
                mLoader.apply(result);
            }
        }
    }

    private class ChannelLoader implements Updater {

        /**
         * The batched fetch runs first so that updateAll can see which streams arrived; a failure
         * here fails the whole run before any channel is saved.
         */
        public UpdateResult updateChannels(ChannelBatch batch) {
            if (batch.channelsById.size() > 0) {
                try {
                    fetchChannels(batch.channelsById);
                } catch (Throwable t) {
                    ServerRequests.logServerError(LOG_TAG, t);
                    return UpdateResult.failed(t);
                }
            }
            return updateAll(batch.channels);
        }

        /**
         * Null until the first response this loader sees pins it; it is written on the background
         * thread and read by apply on the main thread, hence volatile.
         */
        private volatile RouteSet serverVersion;

        @Override
        public UpdateResult update(HttpResponse response) throws IOException {
            ChannelBatch batch = ChannelBatch.ofEnabled(mChannels);
            // Runs even when no channel has a dynamic id, so the route still gets pinned and apply
            // can store states under it.
            checkServerVersion(response);
            if (batch.channelsById.size() > 0) {
                parseResponse(batch.channelsById, response);
            }
            return updateAll(batch.channels);
        }

        /**
         * True only when the traffic routing rules channel received a payload in this run;
         * updateChannel then tolerates WrongSlotException on individually fetched channels.
         */
        private boolean hasTrafficRoutingRules(ChannelState[] channels) {
            boolean result = false;
            for (ChannelState channelState : channels) {
                if (channelState.channel.getDynamicId() != null
                    && channelState.channel.getDynamicId() == TurboClient.DCChannelId.TRAFFIC_ROUTING_RULES.value
                    && channelState.stream != null) {
                    result = true;
                    break;
                }
            }
            return result;
        }

        /**
         * The first throw stops the loop, so later channels are not attempted. For example, with
         * three channels where the first changes and the second throws, the store is cleared and
         * the run reports ERROR.
         */
        private UpdateResult updateAll(ChannelState[] channels) {
            int changed = 0;
            boolean hasTrafficRoutingRules = hasTrafficRoutingRules(channels);
            for (ChannelState channelState : channels) {
                try {
                    if (updateChannel(channelState, hasTrafficRoutingRules)) {
                        ++changed;
                    }
                } catch (Throwable t) {
                    if (changed > 0) {
                        // Some channels were already updated before the failure; clear the store.
                        mStore.clearAll();
                    }
                    ServerRequests.logServerError(LOG_TAG, t);
                    return UpdateResult.failed(t);
                }
            }
            return (changed > 0)
                ? UpdateResult.changed(channels)
                : UpdateResult.upToDate();
        }

        public void apply(UpdateResult updateResult) {
            applyResult(updateResult, serverVersion);
        }

        /**
         * Returns true when new content was parsed and false when the channel is unchanged or
         * skipped; it throws when fetching or saving fails.
         */
        private boolean updateChannel(ChannelState state, boolean hasTrafficRoutingRules) throws IOException {

            boolean changed = true;
            if (state.channel.getDynamicId() != null) {

                if (state.stream != null) {
                    // The stream was already filled in by parseResponse().
                    saveHash(state, state, state.hash);
                } else {
                    // Skip endpoints without data blocks
                    changed = false;
                }

            } else {
                HttpRequest request = ServerRequests.newRequest(state.channel.getPath() + state.channel.getTag());

                // A hash counts only if it was stored under the current route, so a channel cached
                // for another route is fetched without If-None-Match.
                String hash = getHash(state.channel);
                if (hash != null) {
                    request.setHeader("If-None-Match", hash);
                }

                HttpResponse response = request.send().getResponse();
                boolean newVersion = checkServerVersion(response);
                // A 304 for a sent hash means nothing changed, unless this very response pinned
                // the route. Before pinning, getHash accepted a hash from any route; if that hash
                // is now rejected, the content is refetched unconditionally.
                if (hash != null && response.getResponseCode() == 304) {
                    if (newVersion && getHash(state.channel) == null) {
                        // Old server version in cache, but configured server version has changed.
                        // Force a fetch.
                        request = ServerRequests.newRequest(state.channel.getPath() + state.channel.getTag());
                        response = request.send().getResponse();
                        newVersion = checkServerVersion(response);
                    } else {
                        return false;
                    }
                }

                try {
                    response.checkResponseCode();
                } catch (WrongSlotException ex) {
                    ServerRequests.logServerError(LOG_TAG, ex);
                    // When fresh traffic routing rules were loaded in this run, a wrong-slot
                    // answer is only logged and the channel counts as unchanged.
                    if (hasTrafficRoutingRules) {
                        return false;
                    } else {
                        throw ex;
                    }
                }
                // The response itself serves as the StreamSource for this channel.
                saveHash(state, response, response.getHeader("Etag"));
            }
            return changed;
        }

        /**
         * Shared final step for both kinds of channel. It sets state.hash only on success, and
         * applyResult relies on that hash to pick which channels to save.
         */
        private void saveHash(
            ChannelState state,
            StreamSource content,
            String hash
        ) throws IOException {
            if (StringUtils.isEmpty(hash)) {
                // The server did not return an etag.
                hash = mStore.resolveHash(state.channel, hash);
            }
            // Empty hashes, even after resolveHash, are rejected, and so are hashes that matches()
            // can split into non-space, one whitespace run and non-space, such as "ab cd", " ab"
            // or "ab ". Each rejection throws ServerResponseException and fails the run.
            if (StringUtils.isEmpty(hash)) {
                String error = "Empty hash for channel=" + state.channel.getTag();
                Logger.error(LOG_TAG, error);
                throw new ServerResponseException(error);
            } else if (hash.matches("\\S*\\s+\\S*")) {
                // Reject hashes containing whitespace
                String error = "Whitespaces in hash for channel=" + state.channel.getTag();
                Logger.error(LOG_TAG, error);
                throw new ServerResponseException(error);
            }

            // loadFromCache receives the pinned route and the store; a null result counts as a
            // failed parse.
            state.state = saveState(state.channel, content, hash, serverVersion);
            if (state.state == null) {
                String error = "saveChannelState() failed for channel=" + state.channel.getTag();
                Logger.error(LOG_TAG, error);
                throw new ServerResponseException(error);
            } else {
                state.hash = hash;
            }
        }

        /**
         * Verify if serverVersion is initialized yet, and set it from the passed response if it isn't.
         *
         * @param response HTTP response to take serverVersion from if not initialized.
         * @return true if serverVersion just got set from response.
         */
        private boolean checkServerVersion(HttpResponse response) throws ServerResponseException {
            boolean changed = false;

            RouteSet channelServerVersion = response.getRoutingConfig().routes;
            if (serverVersion == null) {
                serverVersion = channelServerVersion;
                changed = true;
            } else if (!serverVersion.isSameRoute(channelServerVersion)) {
                // A mismatch schedules an immediate new run, then aborts this one; the exception
                // reaches updateChannels or updateAll and becomes an ERROR result.
                requestNow();
                throw new ServerResponseException("Server suddenly changed while updating channels");
            }
            return changed;
        }

        /**
         * Before the route is pinned, any hash with a recorded route is accepted; after pinning,
         * only hashes stored under the same route are accepted. An empty stored hash becomes null.
         */
        private String getHash(StateLoader tag) {
            String hash = null;
            RouteSet cacheServerVersion = mStore.getServerVersion(tag);
            if (cacheServerVersion != null
                && (serverVersion == null
                || cacheServerVersion.isSameRoute(serverVersion))) {
                hash = StringUtils.emptyToNull(mStore.getHash(tag));
            }
            return hash;
        }

        /**
         * Pairs come in ascending id order. Example: ids 3 and 7, where 3 has hash "abc" stored
         * under the current route and 7 has none, give "3=abc,7=0".
         */
        private String buildQuery(SparseArray<ChannelState> channelsById) {
            List<String> elements = new ArrayList<>();
            for (int i = 0; i < channelsById.size(); i++) {
                String hash = getHash(channelsById.valueAt(i).channel);
                elements.add(channelsById.keyAt(i) + "=" + (hash != null ? hash : "0"));
            }
            return TextUtils.join(",", elements);
        }

        /**
         * The first query may carry hashes from another route because serverVersion is still null.
         * Once the response pins the route, the query is rebuilt and sent again only if it
         * differs.
         */
        private void fetchChannels(SparseArray<ChannelState> channelsById)
            throws IOException {
            String query = buildQuery(channelsById);
            HttpResponse response = ServerRequests.fetchDynamicContent(query);

            boolean serverVersionUpdated = checkServerVersion(response);
            if (serverVersionUpdated) {
                // serverVersion just got set.
                // Rebuild the query with the newly obtained serverVersion,
                // but only refetch if it actually changed.
                String newQuery = buildQuery(channelsById);
                if (!StringUtils.equalsNullSafe(query, newQuery)) {
                    response = ServerRequests.fetchDynamicContent(newQuery);
                    checkServerVersion(response);
                }
            }

            parseResponse(channelsById, response);
        }

        private void parseResponse(SparseArray<ChannelState> channelsById, HttpResponse response)
            throws IOException {

            // On 304 the streams stay null, so updateChannel reports every batched channel as
            // unchanged.
            if (response.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
                return;
            }
            response.checkResponseCode();
            response.checkContentType("application/json", "text/json");
            // The Etag holds per-channel hashes as parameters keyed by channel id, which
            // findParamValue extracts.
            String rawEtag = response.getHeader("Etag");
            try {
                JSONObject json = new JSONObject(IoUtils.readString(response));
                // Each key is a dynamic channel id and its value a string payload; ids not in the
                // batch are ignored, and non-numeric keys are logged and skipped.
                Iterator<String> i = json.keys();
                while (i.hasNext()) {
                    String key = i.next();
                    try {
                        ChannelState channelState = channelsById.get(Integer.valueOf(key));
                        if (channelState != null) {
                            channelState.hash = ServerRequests.findParamValue(rawEtag, key);
                            // The payload is buffered in memory as UTF-8 bytes so loadFromCache
                            // can read it later through open().
                            channelState.stream = new ByteArrayInputStream(
                                json.getString(key).getBytes("UTF-8"));
                        }
                    } catch (NumberFormatException ex) {
                        Logger.error(LOG_TAG, "Could not convert dynamic key to integer, key=", key);
                    }
                }
            } catch (JSONException ex) {
                throw new IOException("JSON error", ex);
            }
        }

        private Object saveState(StateLoader channel, StreamSource data, String hash, RouteSet version) throws IOException {
            return channel.loadFromCache(data, hash, version, mStore);
        }
    }

    /**
     * Runs on the main thread, and does nothing unless onRunFinished returns true for this
     * result's error.
     */
    private void applyResult(UpdateResult result, RouteSet serverVersion) {
        if (onRunFinished(result.error)) {
            if (result.status.isChanged()) {
                assert (serverVersion != null);
                assert (result.channels != null);
                Set<StateLoader> enabledChannels = new HashSet<>(result.channels.length);
                // Channels with a null hash, such as unchanged or skipped ones, are neither saved
                // nor included in retainChannels.
                for (ChannelState state : result.channels) {
                    if (state.hash != null) { // Only successful loads have a hash
                        mStore.saveState(state.channel, state.state, state.hash, serverVersion);
                        enabledChannels.add(state.channel);
                    }
                }
                assert (!enabledChannels.isEmpty());
                mStore.retainChannels(enabledChannels);
            }

            // Listeners hear every outcome that passes onRunFinished, errors included.
            mListeners.dispatchResult(result);
        }
    }

    /**
     * Results are posted with message code 0, and each ListenerAdapter unwraps them for its
     * listener.
     */
    private static class ListenerRegistry extends EventQueue {
        public void register(UpdateListener listener) {
            add(new ListenerAdapter(listener));
        }

        public void dispatchResult(UpdateResult result) {
            post(result, 0);
        }
    }

    private static class ListenerAdapter extends IconEventTask {
        public ListenerAdapter(UpdateListener listenerIcon) {
            super(listenerIcon);
        }

        @Override
        protected boolean handleMessage2(int what, int arg1, int arg2, Object obj) {
            // obj is always the UpdateResult posted by dispatchResult.
            UpdateResult result = (UpdateResult) obj;
            ((UpdateListener) getTarget()).onUpdateResult(result.status, result.error);
            return true;
        }
    }
}
