/*
 * Keeps one operator co-branding package current for the app. Downloaded zip packages are unpacked
 * into per-hash directories under private storage, and each directory's cobranding.json is parsed
 * into an OperatorBranding. At startup the last saved hash is restored from SharedPreferences on a
 * background task and loaded into a ZipChannel. A ChannelUpdater then schedules further updates
 * through the ChannelStore callbacks. While the manager is active, connection changes request an
 * update and locale changes reload the current hash off the main thread. Parsed brandings are
 * cached weakly by hash for getCoBranding.
 */
package com.opera.max.pass;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.JsonReader;

import com.opera.max.OperatorBranding;
import com.opera.max.ui.v2.Settings2;
import com.opera.max.util.CallbackList;
import com.opera.max.util.CallbackWrapper;
import com.opera.max.util.IoUtils;
import com.opera.max.util.Logger;
import com.opera.max.util.RepeatableTask;
import com.opera.max.util.ServerRequests;
import com.opera.max.util.StringUtils;
import com.opera.max.web.LocaleUtils;
import com.opera.max.web.WebUsageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class CobrandingManager implements StateLoader.LoadCallback {
    /**
     * Returned for a null or "0" hash, and in place of any branding that fails to load, so
     * getCoBranding never returns null.
     */
    private static final OperatorBranding DEFAULT_BRANDING = OperatorBranding.fromHash("");
    private static CobrandingManager sInstance;

    private final File storageDir;
    private final Context context;
    private final ZipChannel cobrandingPass;
    private final SharedPreferences prefs;
    private final ChannelUpdater passScheduler;

    private boolean active;
    private boolean backgroundEnabled;
    private boolean foregroundEnabled;

    /**
     * Holds weak references so a branding nobody else holds can be collected; cleared references
     * stay as keys until putCached refills them. Access is guarded by synchronizing on the map
     * itself.
     */
    private HashMap<String, WeakReference<OperatorBranding>> cache = new HashMap<>();

    private final CallbackList<OnCoBrandingChangedListener> listeners = new CallbackList<>();

    /**
     * Registered only while active; a locale change can make the loaded branding's language stale,
     * so the current state is reloaded.
     */
    private final LocaleUtils.LocaleListener localeListener = new LocaleUtils.LocaleListener() {
        @Override
        public void onLocaleChanged() {
            refresh();
        }
    };

    /**
     * Posted once on each activation to run a refresh on the main looper, and cancelled on
     * deactivation.
     */
    private final RepeatableTask refreshHandler = new RepeatableTask(Looper.getMainLooper()) {
        @Override
        protected void execute2() {
            refresh();
        }
    };

    /**
     * Registered on the main looper only while active; any connectivity change asks the scheduler
     * to check for a new package at once.
     */
    private final ServerRequests.ConnectionCallback notifierListener = new ServerRequests.ConnectionCallback() {
        @Override
        public void onConnectionChanged() {
            passScheduler.requestAsap();
        }
    };

    private final ChannelUpdater.ChannelStore passCallbacks = new ChannelUpdater.ChannelStore() {
        @Override
        public void clearAll() {

        }

        @Override
        public boolean isValidHash(StateLoader pass, String serverHash, String version, ServerRequests.RouteSet prefs) {
            return false;
        }

        // Maps a null or empty hash to "0", the default branding's hash; e.g. "" becomes "0" while
        // "ab12" is kept as is.
        @Override
        public String resolveHash(StateLoader pass, String hash) {
            return StringUtils.isEmpty(hash) ? "0" : hash;
        }

        @Override
        public String getStoredHash(StateLoader pass, String nextHash) {
            return nextHash;
        }

        // The hash the scheduler treats as current is the one last written by saveRecent, or null
        // if nothing was saved.
        @Override
        public String getHash(StateLoader pass) {
            return getRecentHash(pass);
        }

        @Override
        public ServerRequests.RouteSet getServerVersion(StateLoader pass) {
            return ServerRequests.RouteSet.loadRoutes(prefs, "cobranding.recent");
        }

        // Applies the downloaded value straight to the loader together with its hash and routes.
        @Override
        public void saveState(StateLoader pass, Object value, String hash, ServerRequests.RouteSet prefs) {
            pass.loadWithState(value, hash, prefs, true);
        }

        // Runs only when this manager's channel is among the retained ones; the start place from
        // the package is copied into settings before checking whether a reload is needed.
        @Override
        public void retainChannels(Set<StateLoader> allLocks) {
            if (allLocks.contains(cobrandingPass)) {
                Settings2.getInstance(context).startPlace.set(cobrandingPass.getData().getStartPlace());
                refresh();
            }
        }
    };

    /**
     * Both init and getInstance create the instance lazily under the class lock, so at most one
     * manager exists.
     */
    public static synchronized void init(Context context) {
        if (sInstance == null)
            sInstance = new CobrandingManager(context);
    }

    public static synchronized CobrandingManager getInstance(Context context) {
        if (sInstance == null)
            sInstance = new CobrandingManager(context);
        return sInstance;
    }

    /**
     * Unlike getInstance, never creates the manager; returns null before the first init or
     * getInstance call.
     */
    public static synchronized CobrandingManager instanceOrNull() {
        return sInstance;
    }

    /**
     * Creates the manager if needed and returns whatever the channel currently holds.
     */
    public static OperatorBranding currentCoBranding(Context context) {
        return getInstance(context).cobrandingPass.getData();
    }

    public static OperatorBranding defaultCoBranding() {
        return DEFAULT_BRANDING;
    }

    private CobrandingManager(Context context) {
        // Keeps the application context so the long-lived singleton does not hold a shorter-lived
        // context.
        this.context = context.getApplicationContext();
        // May be null when the files directory is unavailable; getDirFor then yields null for
        // every hash, and install fails.
        storageDir = getStorageDir();
        prefs = this.context.getSharedPreferences("com.opera.max.cobranding", Context.MODE_PRIVATE);
        cobrandingPass = new ZipChannel("cobrand");
        cobrandingPass.addListener(this, Looper.getMainLooper());
        passScheduler = new ChannelUpdater("cobrand", new StateLoader[]{cobrandingPass},
                passCallbacks);
        // Restoring the saved branding runs on an AsyncTask so disk reads and JSON parsing stay
        // off the calling thread.
        new RecentRestoreTask().execute(cobrandingPass);
    }

    /**
     * Has three paths: a cached branding whose language still matches is returned as is. A cached
     * one with another language is re-parsed from its own directory. A miss is parsed fresh from
     * the hash directory. Any failure logs and falls back to the default branding.
     */
    public OperatorBranding getCoBranding(String hash) {
        if (hash == null || hash.equals("0"))
            return defaultCoBranding();

        OperatorBranding operator = getCached(hash);
        if (operator != null) {
            if (matchesLocale(operator))
                return operator;
            operator = loadFromStorage(operator);
        } else {
            operator = loadCoBranding(hash);
        }

        if (operator != null)
            putCached(hash, operator);
        else {
            Logger.error("CustomizationManager", "Couldn't load a co-branding for hash: " + hash +
                    " Returning a default co-branding.");
            operator = defaultCoBranding();
        }
        return operator;
    }

    /**
     * Re-reads cobranding.json from the directory of an already loaded branding, passing the old
     * branding to the parser; any exception yields null.
     */
    private OperatorBranding loadFromStorage(OperatorBranding branding) {
        OperatorBranding operator = null;

        JsonReader reader = null;
        try {
            reader = new JsonReader(new
                    InputStreamReader(openConfigStream(branding.getStorageDir()), "UTF-8"));
            operator = new OperatorBranding(reader, branding);
        } catch (Exception e) {
            Logger.error("CustomizationManager", "Couldn't load co-branding");
            operator = null;
        } finally {
            IoUtils.closeQuietly(reader);
        }

        return operator;
    }

    private void putCached(String hash, OperatorBranding branding) {
        synchronized (cache) {
            // Fills only a missing or cleared slot; a still-reachable entry for the same hash is
            // kept.
            if (getCached(hash) == null)
                cache.put(hash, new WeakReference<>(branding));
        }
    }

    private OperatorBranding getCached(String hash) {
        synchronized (cache) {
            WeakReference<OperatorBranding> ref = cache.get(hash);
            return ref != null ? ref.get() : null;
        }
    }

    private File getStorageDir() {
        File appDir = context.getFilesDir();
        // Resolves to <files>/cobranding, the root for all per-hash package directories.
        return appDir == null ? null : new File(appDir, "cobranding");
    }

    public void addListener(OnCoBrandingChangedListener listener) {
        // Each listener is wrapped so a notification delivers the channel's current branding.
        listeners.add(new ChangeNotifier(listener));
    }

    public void removeListener(OnCoBrandingChangedListener listener) {
        listeners.remove(listener);
    }

    public ChannelUpdater getScheduler() {
        return passScheduler;
    }

    /**
     * Fails with an IOException when there is no storage root or the hash is null; otherwise
     * unpacks into the directory named by the hash.
     */
    public void install(IoUtils.StreamSource data, String hash) throws IOException {
        File entityDir = getDirFor(hash);
        if (entityDir == null)
            throw new IOException("Storage failure");
        installInto(data, entityDir, hash);
    }

    private void installInto(IoUtils.StreamSource data, File entityDir, String hash) throws IOException {
        try {
            unpackZip(entityDir, data);
        } catch (Throwable e) {
            clearStorage(hash); // clean up on error
            throw e;
        }
    }

    /**
     * Always parses from disk without consulting the cache. Returns null when the hash is null,
     * the directory is missing, or reading or parsing the config fails.
     */
    public OperatorBranding loadCoBranding(String hash) {
        OperatorBranding operator = null;

        File entityDir = getDirFor(hash);
        if (entityDir != null && entityDir.exists()) {
            JsonReader reader = null;
            try {
                reader = new JsonReader(new
                        InputStreamReader(openConfigStream(entityDir), "UTF-8"));
                operator = new OperatorBranding(entityDir, context.getResources(), hash, reader);
            } catch (Exception e) {
                Logger.error("CustomizationManager", "Couldn't load co-branding (hash: " + hash + ") " +
                        "from a storage sub-dir: " + entityDir.getAbsolutePath() + "\n" + e.toString());
                operator = null;
            } finally {
                IoUtils.closeQuietly(reader);
            }
        }

        return operator;
    }

    private File getDirFor(String hash) {
        // E.g. hash "ab12" maps to <files>/cobranding/ab12.
        return hash == null || storageDir == null ? null : new File(storageDir, hash);
    }

    private void unpackZip(File entityDir, IoUtils.StreamSource data) throws IOException {
        InputStream is = null, bis = null;
        try {
            is = data.open();

            // The target is wiped and recreated after the source opens, so a new package never
            // mixes with files from an earlier one.
            if (!IoUtils.recreateDirectory(entityDir))
                throw new IOException("Could not prepare co-branding storage directory.");

            bis = new ZipInputStream(is);

            // Entry paths are compared in canonical form so ".." segments and links are resolved
            // before the check.
            String rootPath = entityDir.getCanonicalPath();
            ZipEntry ze;
            while ((ze = ((ZipInputStream) bis).getNextEntry()) != null) {
                Logger.debug("CustomizationManager", "Unpacking: " + ze.getName());
                // Need to create directories if not exists, or it will generate an Exception...
                File file = new File(entityDir, ze.getName());
                // Entries must stay inside the storage directory
                String filePath = file.getCanonicalPath();
                // Requiring the root plus a separator also rejects siblings sharing a prefix. With
                // root .../cobranding/ab12, the entry "../ab123/x" resolves to
                // .../cobranding/ab123/x, which fails the check, and the whole unpack aborts.
                if (!filePath.equals(rootPath) && !filePath.startsWith(rootPath + File.separator))
                    throw new IOException("Zip entry outside of storage directory: " + ze.getName());
                if (ze.isDirectory()) {
                    Logger.debug("CustomizationManager", "ZipEntry is a directory.");
                    file.mkdirs();
                } else {
                    Logger.debug("TAG", "ZipEntry is a file.");
                    IoUtils.copyToFile(bis, file);
                }
                ((ZipInputStream) bis).closeEntry();
            }
        } finally {
            IoUtils.closeQuietly(is);
            IoUtils.closeQuietly(bis);
        }
    }

    /**
     * Opens <dir>/cobranding.json. A null directory is reported as FileNotFoundException, which
     * both callers catch along with parse errors.
     */
    private static InputStream openConfigStream(File entityDir) throws FileNotFoundException {
        if (entityDir == null)
            throw new FileNotFoundException("Suplied directory is null.");

        File config = new File(entityDir, "cobranding.json");
        return new FileInputStream(config);
    }

    protected void clearStorage(String hash) {
        IoUtils.deleteRecursively(getDirFor(hash));
    }

    public void setRunning(boolean isRunning) {
        // Background running is tracked separately from foreground use.
        updateActive(isRunning, false);
    }

    /**
     * Keeps one flag per source and stays active while either is set; e.g. foreground true, then
     * background false, leaves the manager active.
     */
    public void updateActive(boolean isActive, boolean fromForeground) {
        if (fromForeground)
            foregroundEnabled = isActive;
        else
            backgroundEnabled = isActive;
        applyActive(foregroundEnabled || backgroundEnabled);
    }

    /**
     * Acts only on a real transition, so listeners are never registered twice or removed when
     * absent; teardown runs in reverse order of setup.
     */
    private void applyActive(boolean isActive) {
        if (active != isActive) {
            active = isActive;
            if (active) {
                ServerRequests.getConnectionManager().addListener(notifierListener, Looper.getMainLooper());
                LocaleUtils.getInstance().addListener(localeListener);
                refreshHandler.post2();
                passScheduler.start();
            } else {
                passScheduler.stop();
                refreshHandler.cancel2();
                LocaleUtils.getInstance().removeListener(localeListener);
                ServerRequests.getConnectionManager().removeListener(notifierListener);
            }
        }
    }

    private void refresh() {
        // Skips work when the channel reports it is up to date; otherwise its current state hash
        // is reloaded in the background.
        if (!cobrandingPass.isUpToDate())
            new CobrandingApplyTask().execute(cobrandingPass);
    }

    private String getRecentHash(StateLoader pass) {
        return prefs.getString("cobranding.recent_hash", null);
    }

    /**
     * The routes parameter shadows the prefs field, hence this.prefs. Hash and routes are written
     * in one editor and committed synchronously, and the commit result is returned.
     */
    protected boolean saveRecent(StateLoader pass, String encoded, ServerRequests.RouteSet prefs) {
        SharedPreferences.Editor edit = this.prefs.edit();
        edit.putString("cobranding.recent_hash", encoded);
        prefs.saveRoutes(edit, "cobranding.recent");
        return edit.commit();
    }

    /**
     * Removes both the hash and the routes, so the next restore finds nothing and starts from
     * scratch.
     */
    private void clearRecent(StateLoader pass) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove("cobranding.recent_hash");
        ServerRequests.RouteSet.removeSaved(edit, "cobranding.recent");
        edit.commit();
    }

    private static class PassValue {
        public final StateLoader pass;
        public final Object value;

        public PassValue(StateLoader pass, Object value) {
            this.pass = pass;
            this.value = value;
        }
    }

    /**
     * Loads on a background thread and applies in onPostExecute on the main thread. Loading is all
     * or nothing: if any loader's value fails, the list becomes null and the current branding is
     * left untouched.
     */
    private class CobrandingApplyTask extends AsyncTask<StateLoader, Void, List<PassValue>> {
        @Override
        protected List<PassValue> doInBackground(StateLoader... params) {
            return loadAll(params);
        }

        @Override
        protected void onPostExecute(List<PassValue> values) {
            applyLoaded(values);
        }

        protected List<PassValue> loadAll(StateLoader... passes) {
            List<PassValue> loaded = new ArrayList<>(passes.length);
            for (StateLoader pass : passes) {
                Object value = loadForHash(pass, pass.getCurrentState());
                if (value == null) {
                    loaded = null;
                    break;
                }
                loaded.add(new PassValue(pass, value));
            }
            return loaded;
        }

        protected void applyLoaded(List<PassValue> loaded) {
            if (loaded != null) {
                for (PassValue value : loaded) {
                    value.pass.loadWithFlag(value.value, true);
                }
            }
        }
    }

    private static class RecentEntry {
        public final String hash;
        public final ServerRequests.RouteSet prefs;
        public final Object value;
        public final StateLoader pass;

        public RecentEntry(StateLoader pass, String hash, ServerRequests.RouteSet prefs, Object value) {
            this.pass = pass;
            this.hash = hash;
            this.prefs = prefs;
            this.value = value;
        }
    }

    /**
     * Same pattern as CobrandingApplyTask, but for the saved hash. After applying, refresh reloads
     * if the channel still is not up to date, e.g. after a locale change.
     */
    private class RecentRestoreTask extends AsyncTask<StateLoader, Void, List<RecentEntry>> {
        @Override
        protected List<RecentEntry> doInBackground(StateLoader... params) {
            return loadAll(params);
        }

        @Override
        protected void onPostExecute(List<RecentEntry> values) {
            applyRecent(values);
        }

        protected List<RecentEntry> loadAll(StateLoader... passes) {
            List<RecentEntry> loaded = new ArrayList<>(passes.length);
            for (StateLoader pass : passes) {
                RecentEntry entry = loadRecent(pass);
                if (entry == null) {
                    loaded = null;
                    break;
                }
                loaded.add(entry);
            }
            return loaded;
        }

        protected void applyRecent(List<RecentEntry> loaded) {
            if (loaded != null) {
                for (RecentEntry value : loaded) {
                    value.pass.loadWithState(value.value, value.hash, value.prefs, true);
                }
                refresh();
            }
        }

        private RecentEntry loadRecent(StateLoader pass) {
            String hash = getRecentHash(pass);
            ServerRequests.RouteSet prefs = ServerRequests.RouteSet.loadRoutes(CobrandingManager.this.prefs, "cobranding.recent");
            // A hash without routes, or routes without a hash, is treated as unusable. The saved
            // record is cleared so it is not retried on every start.
            if (hash == null || prefs == null) {
                clearRecent(pass);
                return null;
            }
            Object value = loadForHash(pass, hash);
            // An unloadable saved package, e.g. a deleted or corrupt directory, is also forgotten.
            if (value == null) {
                clearRecent(pass);
                return null;
            }
            return new RecentEntry(pass, hash, prefs, value);
        }
    }

    /**
     * Hash "0" yields a holder for the default branding without touching disk; any other hash is
     * parsed from storage, and null means it could not be loaded. The loader must be a ZipChannel
     * or the cast throws.
     */
    private Object loadForHash(StateLoader pass, String hash) {
        Object value = null;
        if ("0".equals(hash))
            value = ((ZipChannel) pass).createHolder(defaultCoBranding());
        else {
            OperatorBranding cobranding = loadCoBranding(hash);
            if (cobranding != null)
                value = ((ZipChannel) pass).createHolder(cobranding);
        }
        return value;
    }

    @Override
    public void onComplete() {
        // Listeners hear about a new branding only while active, but the network monitor is told
        // about every completed load.
        if (active)
            listeners.notifyCallbacks();
        WebUsageManager.getInstance(context).getNetworkMonitor().onAccountChanged(cobrandingPass.getData());
    }

    /**
     * The default hash and brandings without a language always match. Otherwise the language must
     * equal StateLoader's locale; e.g. "de" against "fr" fails and forces a reload.
     */
    private boolean matchesLocale(OperatorBranding branding) {
        return "0".equals(branding.getHash()) || branding.getLanguage() == null ||
                StateLoader.getLocale().equals(branding.getLanguage());
    }

    private class ChangeNotifier extends CallbackWrapper<OnCoBrandingChangedListener> {
        public ChangeNotifier(OnCoBrandingChangedListener listener) {
            super(listener);
        }
        @Override
        protected void invoke() {
            // Reads the channel's data when the callback runs, not when notification was
            // requested.
            getTarget().onCoBrandingChanged(cobrandingPass.getData());
        }
    }

    public interface OnCoBrandingChangedListener {
        void onCoBrandingChanged(OperatorBranding branding);
    }
}
