/*
 * Base for loaders that hold one piece of server state: a state string compared against its
 * default, the route set it came with, and a parsed holder handed to subclasses through setHolder.
 * Each instance is bound to exactly one source, a dynamic id or a path. Loads may notify
 * listeners, each wrapped to run on its own looper. Subclasses supply parseJson; parseState and
 * loadFromCache turn stored text into a holder and reject it when the store's hash check fails.
 */
package com.opera.max.pass;

import android.os.Looper;
import android.util.JsonReader;

import com.opera.max.util.CallbackList;
import com.opera.max.util.CallbackWrapper;
import com.opera.max.util.IoUtils;
import com.opera.max.util.ListenerHandle;
import com.opera.max.util.Logger;
import com.opera.max.util.ServerRequests;
import com.opera.max.util.StringUtils;
import com.opera.max.util.Task;
import com.opera.max.web.LocaleUtils;

import java.io.IOException;
import java.io.StringReader;

public abstract class StateLoader {
    private final String tag;
    private final String defaultState;
    private String currentState;
    private final Integer dynamicId;
    private final String path;
    private ServerRequests.RouteSet cacheConfig;

    protected final CallbackList listeners = new CallbackList();

    public interface LoadCallback {
        void onComplete();
    }

    private static class CallbackTask extends CallbackWrapper {

        public CallbackTask(LoadCallback callback, Looper looper) {
            super(callback, looper);
        }

        @Override
        protected void invoke() {
            ((LoadCallback) getTarget()).onComplete();
        }
    }

    protected StateLoader(
            String tag,
            Integer dynamicId,
            String path) {
        this(tag, "", dynamicId, path);
    }

    protected StateLoader(
            String tag,
            String defaultState,
            Integer dynamicId,
            String path) {
        this.tag = tag;
        this.defaultState = defaultState;
        this.currentState = defaultState;
        this.dynamicId = dynamicId;
        this.path = path;

        // Exactly one of dynamicId and path must be set; both or neither throws, after the fields
        // are already assigned.
        if (dynamicId == null && path == null ||
                dynamicId != null && path != null) {
            throw new RuntimeException("Need one of dynamicId or path to be set!");
        }
    }

    public String getTag() {
        return tag;
    }

    public String getPath() {
        return path;
    }

    public Integer getDynamicId() {
        return dynamicId;
    }

    public String getCurrentState() {
        return currentState;
    }

    public ServerRequests.RouteSet getCacheConfig() {
        return cacheConfig;
    }

    /**
     * True once a load has set a state other than the default; the comparison handles null.
     */
    public boolean hasChanged() {
        return !StringUtils.equalsNullSafe(currentState, defaultState);
    }

    protected abstract Object setHolder(Object data);

    /**
     * The callback is bound to the calling thread's looper.
     */
    public Task addListener(LoadCallback listener) {
        return addListener(listener, Looper.myLooper());
    }

    public Task addListener(LoadCallback listener, Looper looper) {
        listeners.add(new CallbackTask(listener, looper));
        return new ListenerHandle(listeners, listener);
    }

    public void removeListener(LoadCallback listener) {
        listeners.remove(listener);
    }

    /**
     * State and route set are updated before setHolder so the subclass sees them; loadWithFlag
     * does the same work without touching either.
     */
    public Object loadWithState(Object holder, String state, ServerRequests.RouteSet cacheConfig, boolean notify) {
        assert holder != null && state != null && cacheConfig != null;

        currentState = state;
        this.cacheConfig = cacheConfig;

        Object ret = setHolder(holder);

        if (notify) {
            listeners.notifyCallbacks();
        }

        return ret;
    }

    public Object loadWithFlag(Object holder, boolean notify) {

        assert holder != null;

        Object ret = setHolder(holder);
        if (notify) {
            listeners.notifyCallbacks();
        }
        return ret;
    }

    /**
     * Any language code that is missing or not exactly two characters long falls back to English,
     * so a code such as fil yields en.
     */
    public static String getLocale() {
        String locale = LocaleUtils.getLanguage();
        if (locale == null || locale.length() != 2) {
            locale = "en"; // Fall back on English
        }
        return locale;
    }

    protected abstract Object parseJson(JsonReader reader, ServerRequests.RouteSet cacheConfig);

    protected Object parseState(String stateText, ServerRequests.RouteSet cacheConfig) {

        assert stateText != null;

        JsonReader reader = null;
        StringReader textReader = null;

        try {
            textReader = new StringReader(stateText);
            reader = new JsonReader(textReader);
            // Nulled once the JsonReader owns it, so finally closes only the reader; if the
            // JsonReader constructor throws, the text reader is still closed.
            textReader = null;

            return parseJson(reader, cacheConfig);
        } catch (Throwable ex) {
            Logger.error(tag, "Failed to get channel state from string, error=", ex.getMessage());
        } finally {
            IoUtils.closeQuietly(reader);
            IoUtils.closeQuietly(textReader);
        }

        return null;
    }

    /**
     * getStoredHash turns the raw stored text into the text to parse. A parsed holder is kept only
     * if isValidHash accepts it against serverHash; otherwise the whole store is cleared and null
     * is returned. Read errors from the source propagate as IOException.
     */
    protected Object loadFromCache(IoUtils.StreamSource source, String serverHash, ServerRequests.RouteSet cacheConfig, ChannelUpdater.ChannelStore channelStore) throws IOException {

        String text = channelStore.getStoredHash(this, IoUtils.readString(source));

        Object holder = parseState(text, cacheConfig);

        // Make sure that stored holder corresponds
        // with the holder returned by the server
        if (holder != null) {
            if (!channelStore.isValidHash(this, text, serverHash, cacheConfig)) {
                channelStore.clearAll();
                holder = null;
            }
        }

        return holder;
    }

}
