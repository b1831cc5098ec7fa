/*
 * PassManager is a process-wide singleton that keeps three state loaders (active passes, available
 * passes and traffic routing rules) in sync with stored and server data. On creation a background
 * task restores each loader from a Base64, optionally Blowfish-encrypted, JSON file plus a stored
 * string and route set in SharedPreferences. If anything is missing it wipes all three and falls
 * back to a bundled asset. A ChannelUpdater then drives updates, calling back into
 * passManagerListener to persist new data and react to changed channels. While enabled by either
 * the user or the background flag, it listens to connection, locale, application, server-time,
 * icon and settings events. It turns these into pass-state re-evaluation, reloads and forced
 * update runs, fanning results out through its callback queues.
 */
package com.opera.max.pass;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Base64OutputStream;
import android.util.JsonReader;
import android.util.Pair;

import com.opera.max.pass.Pass.PassState;
import com.opera.max.ui.v2.AppSettings;
import com.opera.max.ui.v2.Settings2;
import com.opera.max.util.CallbackList;
import com.opera.max.util.CallbackWrapper;
import com.opera.max.util.CipherUtil;
import com.opera.max.util.EventQueue;
import com.opera.max.util.IconEventTask;
import com.opera.max.util.IoUtils;
import com.opera.max.util.ListenerHandle;
import com.opera.max.util.Logger;
import com.opera.max.util.RepeatableTask;
import com.opera.max.util.ServerRequests;
import com.opera.max.util.ServerRequests.ConnectionCallback;
import com.opera.max.util.ServerRequests.RouteSet;
import com.opera.max.util.StringUtils;
import com.opera.max.util.Task;
import com.opera.max.util.TurboClient;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.AppWhitelist;
import com.opera.max.web.LocaleUtils;
import com.opera.max.web.ManagerObserver;
import com.opera.max.web.ServerTimeManager;
import com.opera.max.web.WebUsageManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

public class PassManager {
    private static PassManager instance;

    /**
     * Callback list that remembers a one-time completion: complete() notifies only on its first
     * call, and any callback added after that is invoked immediately, so late subscribers still
     * see the event.
     */
    private static class CallbackQueue extends CallbackList {
        private boolean completed;

        /**
         * Routes every add through addCallback so the late-invoke rule applies; the cast means
         * only CompletionTask instances can be added here.
         */
        @Override
        public void add(CallbackWrapper callback) {
            addCallback((CompletionTask) callback);
        }

        /**
         * Synchronized together with complete(), so a callback is invoked either by
         * notifyCallbacks or here, not both and not neither.
         */
        public synchronized void addCallback(CompletionTask callback) {
            super.add(callback);
            if (completed)
                callback.invoke();
        }

        public synchronized void complete() {
            if (!completed) {
                completed = true;
                notifyCallbacks();
            }
        }
    }

    public interface CompletionListener {
        void onComplete();
    }

    private static class CompletionTask extends CallbackWrapper {
        @Override
        protected void invoke() {
            ((CompletionListener) getTarget()).onComplete();
        }

        protected CompletionTask() {
            super(null);
        }
    }

    /**
     * Completed by DefaultStateTask.applyAll once the initial restore finishes, whether or not any
     * state was actually restored.
     */
    private final CallbackQueue completionQueue = new CallbackQueue();

    /**
     * Carries pass state changes; PassStateTask receives the pass together with the state's
     * ordinal.
     */
    private EventQueue activeStateCallbacks = new EventQueue();
    /**
     * Carries icon-ready URLs for available passes to PassChangeListener targets.
     */
    private EventQueue availableStateCallbacks = new EventQueue();

    private final Context context;
    private final ServerTimeManager serverTimeManager;
    private final SharedPreferences preferences;
    private final PassPopupManager notifier;
    private final Cipher cipherEncrypt;
    private final Cipher cipherDecrypt;
    private final OperatorInfo activePasses;
    private final OperatorInfo availablePasses;
    private final RuleSetLoader trafficRoutingPass;
    private final ChannelUpdater passes;
    private final PassesHistory passLocalizer;
    private final ManagerObserver applicationListener;
    private final PassIconCache passCache;

    /**
     * Set only by setEnabled(..., true); combined with backgroundEnabled by OR to decide whether
     * the manager is active.
     */
    private boolean userEnabled;
    /**
     * Also passed to loaders on every load and refresh, and gates PassesHistory notifications and
     * icon-work cancellation.
     */
    private boolean backgroundEnabled;
    /**
     * What applyEnabled last applied, so registration and unregistration each run once per
     * transition.
     */
    private boolean active;

    /**
     * Only the first call's context is used; later calls return the existing instance and ignore
     * their argument.
     */
    public static synchronized PassManager getInstance(Context context) {
        if (instance == null)
            instance = new PassManager(context);

        return instance;
    }

    /**
     * Returns null until getInstance(Context) has been called once.
     */
    public static synchronized PassManager getInstance() {
        return instance;
    }

    private PassManager(Context context) {
        this.context = context.getApplicationContext();
        preferences = this.context.getSharedPreferences("com.opera.max.passman", Context.MODE_PRIVATE);
        serverTimeManager = ServerTimeManager.getInstance(this.context);
        notifier = new PassPopupManager(context);

        // Encryption is used only when both ciphers are available
        Cipher encrypt = CipherUtil.getBlowfishCipher(true);
        Cipher decrypt = CipherUtil.getBlowfishCipher(false);
        // Dropping both ciphers when either is unavailable keeps writeFile and parseStream
        // symmetrical: data is either encrypted and decrypted, or stored as plain Base64 in both
        // directions.
        if (encrypt == null || decrypt == null) {
            encrypt = null;
            decrypt = null;
        }
        cipherEncrypt = encrypt;
        cipherDecrypt = decrypt;

        // Registered only while active; any application change re-evaluates pass states and
        // traffic routing.
        applicationListener = new ManagerObserver(context) {
            @Override
            public void onManagerChanged(ApplicationManager application) {
                updatePassStates();
                updateTrafficRouting();
            }
        };

        // The tags "active_passes" and "available_passes" double as the file name and preferences
        // key, and are what isActiveSource and isAvailableSource match on.
        activePasses = new OperatorInfo(context, "active_passes", TurboClient.DCChannelId.ACTIVE_PASSES.value);
        availablePasses = new OperatorInfo(context, "available_passes", "/pass_store/");
        // The "trafficRouting" tag is the only one openDefaultStream has a bundled asset for.
        trafficRoutingPass = new RuleSetLoader(context, "trafficRouting", TurboClient.DCChannelId.TRAFFIC_ROUTING_RULES.value);

        // PassesHistory load events reach mainCallbacks only while the background flag is set.
        passLocalizer = new PassesHistory(this.context, new PassesHistory.PassesListener() {
            @Override
            public void onLoaded() {
                if (backgroundEnabled)
                    mainCallbacks.notifyCallbacks();
            }
        });

        passCache = PassIconCache.getInstance(context);

        // Restores saved state of the three loaders off the calling thread; applyAll later loads
        // it into them, runs the first state evaluation and completes completionQueue.
        new DefaultStateTask().execute(activePasses, availablePasses, trafficRoutingPass);

        // The updater is given the same three loaders and uses passManagerListener as its
        // persistence and change store; applyEnabled starts and stops it.
        passes = new ChannelUpdater("passes", new StateLoader[] {
                activePasses, availablePasses, trafficRoutingPass
        }, passManagerListener);

        // Receives every pass state change from recordState and every offer change from
        // recordInactive.
        passStore = new PassEventListener(this.context);
    }

    public Context getContext() {
        return context;
    }

    public ServerTimeManager getServerTimeManager() {
        return serverTimeManager;
    }

    public OperatorInfo getActivePasses() {
        return activePasses;
    }

    public OperatorInfo getAvailablePasses() {
        return availablePasses;
    }

    public RuleSetLoader getTrafficRoutingPass() {
        return trafficRoutingPass;
    }

    /**
     * Drops a listener that waits for the first load to complete.
     */
    public void removeListener(CompletionListener listener) {
        completionQueue.remove(listener);
    }

    /**
     * Holds PassesListener wrappers that are notified when PassesHistory finishes loading.
     */
    private final CallbackList mainCallbacks = new CallbackList();

    public Task addPassesListener(PassesHistory.PassesListener listener) {
        mainCallbacks.add(new LocaleCallbackTask(listener));
        return new ListenerHandle(mainCallbacks, listener);
    }

    public void removePassesListener(PassesHistory.PassesListener listener) {
        mainCallbacks.remove(listener);
    }

    public List<Pass> getPassList() {
        return passLocalizer.getPasses();
    }

    /**
     * A call without the foreground argument sets the background flag.
     */
    public void setEnabled(boolean enabled) {
        setEnabled(enabled, false);
    }

    /**
     * Each caller's flag is kept separately, so the manager stays active while either wants it.
     * Example: setEnabled(true, true) then setEnabled(false) leaves userEnabled true, and
     * applyEnabled(true) changes nothing.
     */
    public void setEnabled(boolean enabled, boolean foreground) {
        if (foreground)
            this.userEnabled = enabled;
        else
            this.backgroundEnabled = enabled;

        applyEnabled(userEnabled || backgroundEnabled);
    }

    /**
     * Enabling registers listeners, posts the locale and screen tasks, starts the updater and
     * syncs server time. Disabling undoes the same steps in reverse order.
     */
    private void applyEnabled(boolean enabled) {
        if (active != enabled) {
            active = enabled;
            notifier.setEnabled(enabled);
            final AppWhitelist whitelist = AppWhitelist.getInstance();
            if (enabled) {
                ServerRequests.getConnectionManager().addListener(screenStateListener, Looper.getMainLooper());
                LocaleUtils.getInstance().addListener(localeListener);
                applicationListener.register();
                localeTask.post2();
                screenTask.post2();
                passes.start();
                applyServerTimeState(true);
                passCache.addListener(bitmapListener);
                trafficRoutingPass.addListener(whitelist);
                AppSettings.getSettings().addListener(uiListener);
                // Called after the whitelist is attached to the traffic routing loader.
                whitelist.onComplete();
            } else {
                AppSettings.getSettings().removeListener(uiListener);
                trafficRoutingPass.removeListener(whitelist);
                passCache.removeListener(bitmapListener);
                applyServerTimeState(false);
                passes.stop();
                screenTask.cancel2();
                localeTask.cancel2();
                applicationListener.unregister();
                LocaleUtils.getInstance().removeListener(localeListener);
                ServerRequests.getConnectionManager().removeListener(screenStateListener);
                // applyEnabled(false) only happens when both flags are false, so this always
                // passes the background check and cancels icon work if no change listeners remain.
                saveAvailablePassSet();
            }
        }
    }

    /**
     * Makes the channel updater run now instead of waiting for its schedule.
     */
    public void refresh() {
        passes.forceRun();
    }


    /**
     * An active pass's own state wins, except that an expired active pass which is still on offer
     * reports PASS_INACTIVE. Examples: active EXPIRED and offered gives PASS_INACTIVE; active
     * EXPIRED and not offered gives PASS_EXPIRED; offered only gives PASS_INACTIVE; unknown id
     * gives null.
     */
    public PassState getPassState(String id) {
        Pass active = activePasses.getPassesById().get(id);
        Pass offer = availablePasses.getPassesById().get(id);
        PassState state;

        if (active != null) {
            state = active.getState();
            if (state != PassState.PASS_EXPIRED || offer == null)
                return state;
        }

        if (offer == null)
            return null;
        else
            return PassState.PASS_INACTIVE;
    }

    /**
     * Returns a handle tied to activeStateCallbacks and this listener.
     */
    public Task addListener(PassStateListener listener) {
        activeStateCallbacks.add(new PassStateTask(listener));
        return new ListenerHandle(activeStateCallbacks, listener);
    }

    public void removeListener(PassStateListener listener) {
        activeStateCallbacks.remove(listener);
    }

    public void addListener(PassChangeListener listener) {
        availableStateCallbacks.add(new PassChangeTask(listener));
    }

    /**
     * Removing a change listener may leave nobody needing icons, so pending icon work is
     * re-checked here.
     */
    public void removeListener(PassChangeListener listener) {
        availableStateCallbacks.remove(listener);
        saveAvailablePassSet();
    }


    public ChannelUpdater getPassManager() {
        return passes;
    }

    /**
     * Only cancels all PassIconCache work, and only when the background flag is off and no
     * PassChangeListener is registered.
     */
    private void saveAvailablePassSet() {
        if (!backgroundEnabled) {
            if (availableStateCallbacks.isEmpty()) {
                PassIconCache.getInstance(context).cancelAll();
            }
        }
    }

    /**
     * Collects the image URL of every current offer, skipping passes without an image or URL, and
     * hands the set to the icon cache's evict.
     */
    private void updateCompletionSet() {
        final Set<String> urls = new HashSet<String>(availablePasses.getPasses().size());

        for (Pass pass : availablePasses.getPasses()) {
            if (pass.getImage() != null && pass.getImage().getUrl() != null) {
                urls.add(pass.getImage().getUrl());
            }
        }

        PassIconCache.getInstance(context).evict(urls, true);
    }

    /**
     * A loader is re-read from disk only if it has passes but is not current. When both are stale
     * they share one task; when neither is, no task runs. The history version check always runs.
     */
    private void reloadPasses() {
        boolean reloadActive = !activePasses.hasNoPasses() && !activePasses.isCurrent();
        boolean reloadOffers = !availablePasses.hasNoPasses() && !availablePasses.isCurrent();

        LoadTask task = new LoadTask();

        if (reloadActive && reloadOffers)
            task.execute(activePasses, availablePasses);
        else if (reloadActive)
            task.execute(activePasses);
        else if (reloadOffers)
            task.execute(availablePasses);

        passLocalizer.checkVersion();
    }

    /**
     * Resets the proxy configuration, refreshes routing rules against the background flag, then
     * forces an update if any cached route config is out of date.
     */
    private void onScreenOn() {
        ServerRequests.getConnectionManager().resetProxyConfig();
        updateTrafficRouting();
        checkPassExpiry();
    }

    private void onSettingsChanged() {
        reloadPasses();
        updatePassStates();
    }

    private void updateTrafficRouting() {
        trafficRoutingPass.refresh(backgroundEnabled);
    }

    private void updatePassStates() {
        activePasses.refresh(backgroundEnabled);
        availablePasses.refresh(backgroundEnabled);
    }

    /**
     * Compares a newly built RouteSet with each loader's cached config; any single mismatch forces
     * an immediate update run.
     */
    private void checkPassExpiry() {
        final RouteSet route = new RouteSet();
        if (!route.isSameRoute(activePasses.getCacheConfig()) ||
                !route.isSameRoute(availablePasses.getCacheConfig()) ||
                !route.isSameRoute(trafficRoutingPass.getCacheConfig())) {
            passes.forceRun();
        }
    }

    /**
     * Defers to refreshTask, which runs on the main looper.
     */
    private void notifyPassChanged() {
        refreshTask.post2();
    }

    /**
     * Enabling also evaluates pass states right away. Disabling removes both the change listener
     * and any scheduled ticks.
     */
    private void applyServerTimeState(boolean active) {
        if (active) {
            serverTimeManager.addListener(serverTimeListener);
            updateActiveState();
        } else {
            serverTimeManager.removeListener(serverTimeListener);
            serverTimeManager.cancel(serverTimeTickListener);
        }
    }

    /**
     * Cancels earlier ticks first so the schedule reflects only the current active list. Each pass
     * with a positive expiring-soon time gets one tick; passes with zero or negative times get
     * none.
     */
    private void scheduleServerTimeUpdates() {
        serverTimeManager.cancel(serverTimeTickListener);
        List<Pass> passes = activePasses.getPasses();
        if (passes != null) {
            for (Pass p : passes) {
                long time = p.getExpiringSoonTime();
                if (time > 0)
                    serverTimeManager.schedule(time, serverTimeTickListener);
            }
        }
    }

    /**
     * Runs on enable, on server-time changes and ticks, after the initial restore and after active
     * passes change.
     */
    private void updateActiveState() {
        List<Pass> passes = activePasses.getPasses();

        if (passes != null) {
            boolean expired = false;

            for (Pass pass : passes) {
                // refreshPassState comes first in the condition, so every pass is updated even
                // after an expired one has been found.
                if (refreshPassState(pass) && !expired && pass.getState().isExpired())
                    expired = true;
            }

            // A pass that just turned expired reloads usage data and asks the updater for new data
            // as soon as possible.
            if (expired) {
                notifyDataUsage();

                this.passes.requestAsap();
            }
        }

        scheduleServerTimeUpdates();
    }

    /**
     * Returns true only when updateState reports a change, after recording it.
     */
    private boolean refreshPassState(Pass pass) {
        boolean changed = false;

        if (pass.updateState()) {
            recordState(pass, pass.getState());
            changed = true;
        }

        return changed;
    }

    private void recordState(Pass pass, PassState state) {
        passStore.onPassStateChanged(pass, state);

        // The ordinal travels as the event id and PassStateTask turns it back into a PassState
        // with values()[id].
        activeStateCallbacks.post(pass, state.ordinal());
    }

    private void recordInactive(Pass pass, PassState state) {
        passStore.reportInactivePass(pass, state);
    }

    /**
     * Handles the result of loadWithState: null does nothing. Active-pass changes are recorded as
     * state changes, followed by one usage reload. Offer changes are reported as inactive passes.
     * Any other loader's result, such as traffic routing, is ignored.
     */
    private void applyLoaded(StateLoader loader, Object loaded) {
        assert (loader != null);

        if (loaded != null) {
            assert (loaded instanceof OperatorInfo.PassChanges);
            if (loaded instanceof OperatorInfo.PassChanges) {
                OperatorInfo.PassChanges changes = (OperatorInfo.PassChanges) loaded;
                if (isActiveSource(loader)) {
                    for (OperatorInfo.PassChanges.PassChange change : changes.getChanges()) {
                        recordState(change.pass, change.status);
                    }
                    notifyDataUsage();
                } else if (isAvailableSource(loader)) {
                    for (OperatorInfo.PassChanges.PassChange change : changes.getChanges()) {
                        recordInactive(change.pass, change.status);
                    }
                }
            }
        }
    }

    /**
     * No usage manager may exist yet; the reload is then skipped.
     */
    private void notifyDataUsage() {
        WebUsageManager manager = WebUsageManager.getCurrentInstance();
        if (manager != null)
            manager.reloadStore();
    }

    private PassEventListener passStore;
    private final LocaleUtils.LocaleListener localeListener = new LocaleUtils.LocaleListener() {
        @Override
        public void onLocaleChanged() {
            reloadPasses();
        }
    };
    /**
     * Posted on enable and cancelled on disable; re-reads stale passes and refreshes states.
     */
    private final RepeatableTask localeTask = new RepeatableTask() {
        @Override
        protected void execute2() {
            onSettingsChanged();
        }
    };
    private final RepeatableTask screenTask = new RepeatableTask() {
        @Override
        protected void execute2() {
            onScreenOn();
        }
    };
    private final ServerTimeManager.ServerTimeListener serverTimeListener = new ServerTimeManager.ServerTimeListener() {
        @Override
        public void onServerTimeChanged() {
            updateActiveState();
        }
    };
    /**
     * Fires at the expiring-soon times scheduled in scheduleServerTimeUpdates.
     */
    private final ServerTimeManager.TimeDueCallback serverTimeTickListener = new ServerTimeManager.TimeDueCallback() {
        @Override
        public void onTimeDue(long time) {
            updateActiveState();
        }
    };
    private final ConnectionCallback screenStateListener = new ConnectionCallback() {
        @Override
        public void onConnectionChanged() {
            checkPassExpiry();
        }
    };

    /**
     * Only changes to the traffic routing or active passes checksum keys force an update; other
     * string keys are ignored.
     */
    private final Settings2.NoOpListener uiListener = new Settings2.NoOpListener() {
        @Override
        public void onStringChanged(String key) {
            final Settings2 settings = AppSettings.getSettings();
            if (settings.trafficRoutingChecksum.matches(key) || settings.activePassesChecksum.matches(key))
                refresh();
        }
    };

    /**
     * Persistence and change hooks used by the channel updater, keyed by each loader's tag.
     */
    private final ChannelUpdater.ChannelStore passManagerListener = new ChannelUpdater.ChannelStore() {

        @Override
        public String resolveHash(StateLoader channel, String hash) {
            return hash;
        }

        // For the active channel the stored hash is extended with PassesHistory cache ids; other
        // channels keep it unchanged.
        @Override
        public String getStoredHash(StateLoader channel, String hash) {
            if (isActiveSource(channel))
                hash = passLocalizer.addCacheIds(hash);

            return hash;
        }

        // Persists the channel: the file is written first, and the preferences string and routes
        // are saved only if that succeeded. False from either makes the hash invalid.
        @Override
        public boolean isValidHash(StateLoader channel, String hash, String hash2, RouteSet route) {
            return writeFile(channel, hash) && writeState(channel, hash2, route);
        }

        @Override
        public String getHash(StateLoader channel) {
            return readStoredString(channel);
        }

        @Override
        public RouteSet getServerVersion(StateLoader channel) {
            return RouteSet.loadRoutes(preferences, channel.getTag());
        }

        @Override
        public void clearAll() {
            clearChannel(activePasses);
            clearChannel(availablePasses);
            clearChannel(trafficRoutingPass);
        }

        // The active list is captured before loading so notifyChanges can compare the previous
        // passes against the newly loaded ones.
        @Override
        public void saveState(StateLoader channel, Object loaded, String stringData, RouteSet route) {
            List<Pass> active_v1 = null;

            if (isActiveSource(channel)) {
                active_v1 = activePasses.getPasses();
            }

            final Object parsed = channel.loadWithState(loaded, stringData, route, backgroundEnabled);
            applyLoaded(channel, parsed);

            if (isActiveSource(channel)) {
                notifyChanges(active_v1);
            }
        }

        // For each previously active pass that is gone, or whose activation time changed, records
        // an end time. That time is the current server time, capped at activation plus duration
        // when the pass has a duration. Example: activation 1000, duration 500, server time 2000
        // gives 1500. A replacement pass, if any, is stored instead of the old one.
        private void notifyChanges(List<Pass> active_v1) {
            final List<Pair<Pass, Long>> expired = new ArrayList<>();
            final Map<String, Pass> active_v0 = activePasses.getPassesById();
            final Map<String, Pass> updates = activePasses.getReplacedPasses();

            // Report new passes | changed expiration time
            for (Pass pass2 : active_v1) {
                final Pass p1 = active_v0.get(pass2.id);
                if (p1 != null && pass2.activationTime == p1.activationTime)
                    continue;

                long expiration = serverTimeManager.getServerTimeMillis();
                if (pass2.hasDuration())
                    expiration = Math.min(pass2.activationTime + pass2.duration, expiration);

                Pass actual = updates.get(pass2.id);
                if (actual == null)
                    actual = pass2;

                expired.add(Pair.create(actual, expiration));
            }

            passLocalizer.storePasses(expired);
        }

        // Reacts per changed loader. Either pass channel triggers one reload and state refresh.
        // Active passes also re-evaluate expiry and post refreshTask. Routing re-runs the
        // screen-on checks. Offers prune icons and waiting activations.
        @Override
        public void retainChannels(Set<StateLoader> channels) {
            if (channels.contains(activePasses) || channels.contains(availablePasses))
                onSettingsChanged();

            if (channels.contains(activePasses)) {
                updateActiveState();
                notifyPassChanged();
            }

            if (channels.contains(trafficRoutingPass)) {
                onScreenOn();
            }

            if (channels.contains(availablePasses)) {
                updateCompletionSet();
                ActivationController.pruneWaiting(PassManager.this);
            }
        }

        // Deletes the channel's file, stored string and saved routes; commit is synchronous, so a
        // following restore sees the wipe.
        private void clearChannel(StateLoader loader) {
            final String tag = loader.getTag();
            final SharedPreferences.Editor editor = preferences.edit();
            context.getFileStreamPath(tag).delete();
            editor.remove(tag);
            RouteSet.removeSaved(editor, tag);

            editor.commit();
        }
    };

    /**
     * Null icons are not broadcast; listeners receive only the URL of a ready icon.
     */
    private PassIconCache.IconListener bitmapListener = new PassIconCache.IconListener() {
        @Override
        public void onIconReady(String url, BitmapDrawable icon) {
            if (icon != null)
                availableStateCallbacks.post(url, 0);
        }
    };

    /**
     * Runs on the main looper. If any active passes were replaced, the updater is asked for fresh
     * data as soon as possible.
     */
    private final RepeatableTask refreshTask = new RepeatableTask(Looper.getMainLooper()) {
        @Override
        protected void execute2() {
            ActivationController.onPassesUpdated(PassManager.this);

            final Map<String, Pass> updated = activePasses.getReplacedPasses();
            if (!updated.isEmpty())
                passes.requestAsap();
        }
    };

    public String formatPrice(Pass pass) {
        return availablePasses.formatPrice(pass);
    }

    /**
     * Matches by tag string, so these must equal the tags given in the constructor.
     */
    private boolean isActiveSource(StateLoader source) {
        return source.getTag().equals("active_passes");
    }

    private boolean isAvailableSource(StateLoader source) {
        return source.getTag().equals("available_passes");
    }

    private String readStoredString(StateLoader channel) {
        return preferences.getString(channel.getTag(), null);
    }

    /**
     * Returns the commit result, so a failed preferences write makes isValidHash fail.
     */
    private boolean writeState(StateLoader channel, String string, RouteSet route) {

        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString(channel.getTag(), string);
        route.saveRoutes(editor, channel.getTag());

        return editor.commit();
    }

    /**
     * Any exception, or a missing file, yields null, which callers treat as no saved state.
     */
    private Object readFile(StateLoader channel, RouteSet route) {
        try {
            final File file = context.getFileStreamPath(channel.getTag());
            if (file.exists())
                return parseStream(new FileInputStream(file), channel, route);
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Layers buffering, Base64 decoding, optional decryption and UTF-8 text under a JsonReader,
     * the inverse of writeFile. Errors are logged and give null; the wrappers are closed outermost
     * first.
     */
    private Object parseStream(InputStream content, StateLoader channel, RouteSet route) {
        InputStream is = null;
        Reader reader = null;
        JsonReader jr = null;
        try {
            is = new BufferedInputStream(content);
            is = new Base64InputStream(is, Base64.NO_WRAP);
            if (cipherDecrypt != null)
                is = new CipherInputStream(is, cipherDecrypt);

            reader = new InputStreamReader(is, "UTF-8");
            jr = new JsonReader(reader);

            return channel.parseJson(jr, route);
        } catch (Throwable t) {
            Logger.error(channel.getTag(), "Failed to get channel state from file, error=", t.getMessage());
        } finally {
            IoUtils.closeQuietly(jr);
            IoUtils.closeQuietly(reader);
            IoUtils.closeQuietly(is);
        }

        return null;
    }

    /**
     * Writes through UTF-8, optional encryption and Base64 into a private app file.
     */
    private boolean writeFile(StateLoader channel, String stringData) {
        OutputStream os = null;
        OutputStream os2 = null;
        Writer writer = null;

        try {
            os2 = context.openFileOutput(channel.getTag(), Context.MODE_PRIVATE);
            os = new Base64OutputStream(os2, Base64.NO_WRAP);

            if (cipherEncrypt != null)
                os = new CipherOutputStream(os, cipherEncrypt);

            writer = new OutputStreamWriter(os, "UTF-8");
            writer.write(stringData);
            // Closing inside the try flushes the cipher's final block and the Base64 tail, so a
            // failure there is caught and returns false instead of reporting success.
            writer.close();

            return true;
        } catch (Throwable t) {
            Logger.error(channel.getTag(), "Failed to save channel, error=", t.getMessage());
        } finally {
            IoUtils.closeQuietly(writer);
            IoUtils.closeQuietly(os);
            IoUtils.closeQuietly(os2);
        }

        return false;
    }

    private class DefaultStateTask extends AsyncTask<StateLoader, Object, List<PassSnapshot>> {
        @Override
        protected void onPostExecute(List<PassSnapshot> result) {
            applyAll(result);
        }

        @Override
        protected List<PassSnapshot> doInBackground(StateLoader... params) {
            return loadAll(params);
        }

        /**
         * All or nothing: if any channel lacks a usable snapshot, all stored channel data is wiped
         * and bundled defaults are loaded instead. Example: both pass channels restore but the
         * routing file is missing, so clearAll runs and only defaults are returned.
         */
        protected List<PassSnapshot> loadAll(StateLoader... channels) {
            final List<PassSnapshot> loaded = new ArrayList<PassSnapshot>(channels.length);

            for (StateLoader channel : channels) {
                final PassSnapshot data = readSnapshot(channel);
                if (data == null) {
                    passManagerListener.clearAll();
                    return loadDefaults(channels);
                } else {
                    loaded.add(data);
                }
            }
            return loaded;
        }

        /**
         * Default snapshots carry no text or routes and are loaded with loadWithFlag. A null list
         * loads nothing, but completionQueue is completed either way.
         */
        protected void applyAll(List<PassSnapshot> states) {
            if (states != null) {
                for (PassSnapshot state : states) {
                    if (state.text == null || state.routes == null)
                        state.loader.loadWithFlag(state.data, backgroundEnabled);
                    else
                        state.loader.loadWithState(state.data, state.text, state.routes, backgroundEnabled);
                }

                onSettingsChanged();
                updateActiveState();
                onScreenOn();
            }
            completionQueue.complete();
        }

        /**
         * Needs both the stored string and saved routes before the file is read; a file that fails
         * to parse also gives null.
         */
        private PassSnapshot readSnapshot(StateLoader loader) {
            final String text = readStoredString(loader);
            final RouteSet route = RouteSet.loadRoutes(preferences, loader.getTag());
            if (text != null && route != null) {
                Object parsed = readFile(loader, route);
                if (parsed != null)
                    return new PassSnapshot(loader, text, route, parsed);
            }

            return null;
        }

        /**
         * Only the traffic routing channel has an asset, and it goes through the same decoding as
         * saved files with an empty route set. Returns null when nothing parsed.
         */
        private List<PassSnapshot> loadDefaults(StateLoader... channels) {
            final RouteSet blank = new RouteSet();
            List<PassSnapshot> defaults = null;

            for (StateLoader channel : channels) {
                InputStream is = openDefaultStream(channel);
                if (is != null) {
                    Object parsed = parseStream(is, channel, blank);
                    if (parsed != null) {
                        if (defaults == null)
                            defaults = new ArrayList<PassSnapshot>();
                        defaults.add(new PassSnapshot(channel, null, null, parsed));
                    }
                }
            }

            return defaults;
        }

        private InputStream openDefaultStream(StateLoader channel) {
            try {
                if (StringUtils.equalsNullSafe(channel.getTag(), "trafficRouting"))
                    return context.getAssets().open("trs");
            } catch (Exception e) {
                Logger.error(channel.getTag(), "Failed to get default state stream");
            }

            return null;
        }
    }

    /**
     * One restored channel; text and routes are null for bundled defaults.
     */
    private static class PassSnapshot {
        public final StateLoader loader;
        public final String text;
        public final RouteSet routes;
        public final Object data;

        public PassSnapshot(StateLoader loader, String text, RouteSet routes, Object data) {
            this.loader = loader;
            this.text = text;
            this.routes = routes;
            this.data = data;
        }
    }

    /**
     * Re-reads stale loaders from disk; if any one lacks routes or a readable file, the whole
     * result is null and nothing is applied.
     */
    private class LoadTask extends AsyncTask<StateLoader, Object, List<LoadedPass>> {

        @Override
        protected void onPostExecute(List<LoadedPass> result) {
            applyStates(result);
        }

        @Override
        protected List<LoadedPass> doInBackground(StateLoader... params) {
            return loadStates(params);
        }

        protected List<LoadedPass> loadStates(StateLoader... channels) {

            List<LoadedPass> result = new ArrayList<LoadedPass>(channels.length);

            for (StateLoader channel : channels) {
                RouteSet route = RouteSet.loadRoutes(preferences, channel.getTag());

                if (route != null) {
                    Object data = readFile(channel, route);
                    if (data != null) {
                        result.add(new LoadedPass(channel, data));
                        continue;
                    }
                }

                return null;
            }

            return result;
        }

        /**
         * After loading, states are refreshed against the background flag.
         */
        protected void applyStates(List<LoadedPass> channels) {
            if (channels != null) {
                for (LoadedPass channel : channels) {
                    channel.loader.loadWithFlag(channel.data, backgroundEnabled);
                }

                updatePassStates();
            }
        }
    }

    private static class LoadedPass {
        public final StateLoader loader;
        public final Object data;

        public LoadedPass(StateLoader loader, Object data) {
            this.loader = loader;
            this.data = data;
        }
    }

    /**
     * Adapts a PassesListener to the callback list, calling onLoaded when notified.
     */
    private static class LocaleCallbackTask extends CallbackWrapper {

        public LocaleCallbackTask(PassesHistory.PassesListener listener) {
            super(listener);
        }

        @Override
        protected void invoke() {
            ((PassesHistory.PassesListener) getTarget()).onLoaded();
        }
    }

    /**
     * Delivers the event parameter to the listener as the icon URL string.
     */
    private static class PassChangeTask extends IconEventTask {
        public PassChangeTask(PassChangeListener listener) {
            super(listener);
        }

        @Override
        protected boolean handleMessage2(int type, int id, int val, Object param) {
            ((PassChangeListener) getTarget()).onPassChanged((String) param);
            return true;
        }
    }

    /**
     * Delivers the event parameter as the pass and maps the id back to its PassState.
     */
    private static class PassStateTask extends IconEventTask {
        public PassStateTask(PassStateListener listener) {
            super(listener);
        }

        @Override
        protected boolean handleMessage2(int type, int id, int val, Object param) {
            ((PassStateListener) getTarget()).onPassStateChanged((Pass) param, PassState.values()[id]);
            return true;
        }
    }

    public static interface PassStateListener {
        public void onPassStateChanged(Pass pass, PassState state);
    }

    public static interface PassChangeListener {
        public void onPassChanged(String url);
    }
}
