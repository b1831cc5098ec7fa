/*
 * Keeps a cache of pass icons, one entry per key, downloaded to private files. An index in
 * SharedPreferences maps each file name back to its key, so icons survive restarts. Construction
 * creates the icon folder, rebuilds entries from the index, and deletes any file the index does
 * not name. requestIcon creates or reuses a CacheEntry, which gives itself a temp file, records it
 * and starts an IconDownloadTask. The task downloads and decodes in the background and reports
 * back through IconCallback on the main thread. Each result is then posted through the EventQueue
 * to registered IconListeners as key plus drawable, or null on failure.
 */
package com.opera.max.pass;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.opera.max.util.EventQueue;
import com.opera.max.util.HostPort;
import com.opera.max.util.IconEventTask;
import com.opera.max.util.IoUtils;
import com.opera.max.util.Logger;
import com.opera.max.util.ServerRequests;
import com.opera.max.vpn.BoostProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PassIconCache {

    /**
     * Created lazily by getInstance; the context passed on that first call is the one kept.
     */
    private static PassIconCache instance;

    private Context appContext;

    private final String iconDir;

    /**
     * Maps each key, a URL template, to its CacheEntry; filled from the index at startup and by
     * requestIcon, and trimmed only by evict.
     */
    private final Map entries = new HashMap();

    /**
     * Cache-wide fallback drawable, set by the first entry that receives a fallback bitmap. Its
     * bitmap is then handed to every later download as the fallback, so fallback results share one
     * drawable.
     */
    private BitmapDrawable icon;

    private final SharedPreferences prefs;

    /**
     * One editor shared by saveEntry, removePref and loadIndex; each change is committed with
     * apply, which writes asynchronously.
     */
    private final SharedPreferences.Editor prefsEditor;

    private EventQueue dispatcher = new EventQueue();

    /**
     * Passed to each download as a resource id for the fallback image, used only when positive;
     * with the initial -1 only the shared bitmap can serve as fallback.
     */
    private int iconDensity = -1;

    /**
     * The order matters: the folder must exist before loadIndex checks files in it, and pruneFiles
     * must follow loadIndex because it keeps exactly the files the rebuilt entries name.
     */
    public PassIconCache(Context context) {
        appContext = context.getApplicationContext();
        iconDir = context.getFilesDir().getAbsolutePath() + File.separatorChar + "pass_icons";
        ensureDir();
        prefs = context.getApplicationContext().getSharedPreferences("com.opera.max.pass.icon.index", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        loadIndex();
        pruneFiles();
    }

    public static PassIconCache getInstance(Context context) {
        if (instance == null) {
            instance = new PassIconCache(context);
        }

        return instance;
    }

    public interface IconListener {
        void onIconReady(String key, BitmapDrawable icon);
    }

    public void addListener(IconListener listener) {
        dispatcher.add(new IconNotifier(listener));
    }

    public void removeListener(IconListener listener) {
        dispatcher.remove(listener);
    }

    /**
     * Wraps a listener for the EventQueue and turns each posted IconEvent back into an onIconReady
     * call; returning true reports the event as handled.
     */
    private static class IconNotifier extends IconEventTask {

        public static class IconEvent {
            public final String key;
            public final BitmapDrawable drawable;

            public IconEvent(String key, BitmapDrawable drawable) {
                this.key = key;
                this.drawable = drawable;
            }
        }

        public IconNotifier(IconListener listener) {
            super(listener);
        }

        @Override
        protected boolean handleMessage2(int eventId, int info1, int info2, Object object) {
            IconEvent event = (IconEvent)object;
            ((IconListener)getTarget()).onIconReady(event.key, event.drawable);
            return true;
        }
    }

    /**
     * True only for server-sourced sets whose entry holds a real downloaded icon; entries that
     * ended on the fallback image keep a null icon and so report false.
     */
    public boolean hasIcon(PassIconSet iconSet) {
        return iconSet != null && iconSet.getSource().isServer() && getIcon(iconSet.getUrl()) != null;
    }

    public BitmapDrawable getIcon(String key) {

        if (key != null) {
            CacheEntry entry = (CacheEntry) entries.get(key);
            if (entry != null) {
                return entry.getIcon();
            }
        }

        return null;
    }

    /**
     * Repeated requests for one key reuse the same entry, so a second call while a download runs
     * starts no other task; for an entry that already has its icon it re-sends that icon to
     * listeners.
     */
    public void requestIcon(String key) {

        assert key != null;

        if (key != null) {
            CacheEntry entry = (CacheEntry) entries.get(key);
            if (entry == null) {
                entry = new CacheEntry(key);
                entries.put(key, entry);
            }
            entry.load();
        }
    }

    /**
     * Cancels running downloads but keeps all entries; each cancelled task later clears its file
     * and index record, and a later load starts over.
     */
    public void cancelAll() {

        Iterator iter = entries.entrySet().iterator();
        while (iter.hasNext()) {
            CacheEntry entry = (CacheEntry) ((Map.Entry) iter.next()).getValue();
            entry.cancel();
        }
    }

    /**
     * Releases and drops every entry whose key is not in keysToKeep; a null set evicts all. With
     * removeIcons, entries still downloading first announce a null icon to listeners.
     */
    public void evict(Set keysToKeep, boolean removeIcons) {

        Iterator iter = entries.entrySet().iterator();
        while (iter.hasNext()) {
            CacheEntry entry = (CacheEntry) ((Map.Entry) iter.next()).getValue();
            // onComplete returns the entry's key.
            String iconKey = entry.onComplete();
            if (keysToKeep == null || !keysToKeep.contains(iconKey)) {
                entry.release(removeIcons);
                iter.remove();
            }
        }
    }

    private Bitmap getBitmap() {
        return icon != null ? icon.getBitmap() : null;
    }

    private BitmapDrawable getDrawable() {
        return icon;
    }

    private void setDrawable(BitmapDrawable icon) {
        this.icon = icon;
    }

    private int getIconDensity() {
        return iconDensity;
    }

    private String getIconDir() {
        return iconDir;
    }

    /**
     * Posts rather than calls, so listeners hear of results through the EventQueue; a null icon
     * means the load failed or the icon was removed.
     */
    private void notifyIcon(String key, BitmapDrawable icon) {
        dispatcher.post(new IconNotifier.IconEvent(key, icon), 0);
    }

    /**
     * Deletes every file in the icon folder whose name no entry holds, including a file whose key
     * was taken over by another file in loadIndex.
     */
    private void pruneFiles() {

        File dir = new File(getIconDir());
        File[] files = dir.listFiles();

        // listFiles returns null when the folder is missing or unreadable, in which case nothing
        // is pruned.
        assert files != null;

        if (files != null) {
            Set fileNames = new HashSet();
            Iterator iter = entries.values().iterator();
            while (iter.hasNext()) {
                CacheEntry entry = (CacheEntry)iter.next();
                if (entry.getFileName() != null) {
                    fileNames.add(entry.getFileName());
                }
            }

            for (File file : files) {
                if (!fileNames.contains(file.getName())) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Records file name to key so loadIndex can rebuild this entry after a restart; an entry
     * without a file is not stored.
     */
    private void saveEntry(CacheEntry entry) {
        if (entry.getFileName() != null) {
            prefsEditor.putString(entry.getFileName(), entry.onComplete());
            prefsEditor.apply();
        }
    }

    private void removePref(String fileName) {
        if (fileName != null) {
            prefsEditor.remove(fileName);
            prefsEditor.apply();
        }
    }

    /**
     * Rebuilds an entry for each indexed file still on disk and drops index records whose file is
     * gone. If two file names carry the same key, the one read later replaces the other in
     * entries, and pruneFiles then deletes the other's file.
     */
    private void loadIndex() {
        Map values = prefs.getAll();

        List keysToRemove = new ArrayList();

        if (values != null && values.size() > 0) {
            for (Map.Entry pair : (Set<Map.Entry>)values.entrySet()) {
                String fileName = (String)pair.getKey();
                String key = pair.getValue().toString();
                assert fileName != null && key != null;
                if (fileName != null && key != null) {
                    File file = new File(getIconDir() + File.separatorChar + fileName);
                    if (file.exists()) {
                        CacheEntry entry = new CacheEntry(key, fileName);
                        entries.put(key, entry);
                    } else {
                        keysToRemove.add(fileName);
                    }
                }
            }

            Iterator iter = keysToRemove.iterator();
            while (iter.hasNext()) {
                prefsEditor.remove((String)iter.next());
            }
            // Applied once after the loop, so all stale records leave the index in one commit.
            prefsEditor.apply();
        }
    }

    private void ensureDir() {
        // Ensure directory
        File dir = new File(getIconDir());
        if (!dir.exists()) {
            dir.mkdir();
        }
    }

    /**
     * On a connected network, restarts loads for entries with no running task and no file on disk,
     * which covers entries whose earlier attempt failed or fell back and so lost its file. Entries
     * that still have a file but no icon are not retried here.
     */
    public void onNetworkChanged(NetworkInfo networkInfo) {
        if (networkInfo != null && networkInfo.isConnected()) {
            Iterator iter = entries.entrySet().iterator();
            while (iter.hasNext()) {
                CacheEntry entry = (CacheEntry)((Map.Entry)iter.next()).getValue();
                if (!entry.isLoaded()) {
                    entry.load();
                }
            }
        }
    }

    /**
     * State of one key: file is the local copy (null until load creates one, and cleared after
     * failure, fallback or cancellation). icon is set only by a successful download, and loadTask
     * is non-null exactly while a task runs.
     */
    private class CacheEntry implements IconDownloadTask.IconCallback {

        private final String key;

        private File file;

        private BitmapDrawable icon;

        /**
         * Set when a running task is cancelled and reset by onLoadCancelled; while set, load
         * cannot start a task and marks pendingReload instead.
         */
        private boolean cancelled;

        /**
         * Asks onLoadCancelled to start a fresh load once the cancelled task has finished.
         */
        private boolean pendingReload;

        private IconDownloadTask loadTask;

        public CacheEntry(String key, String fileName) {
            this.key = key;
            file = new File(getIconDir() + File.separatorChar + fileName);
        }

        public CacheEntry(String key) {
            this.key = key;
        }

        public String onComplete() {
            return key;
        }

        public void cancel() {
            cancelTask();
        }

        /**
         * Deletes the file here only when no cancellation is pending; after cancelTask has
         * cancelled a task, that task's onCancelled deletes the file and clearFile removes the
         * index record.
         */
        public void release(boolean removeIcon) {
            if (isLoading()) {
                if (removeIcon) {
                    setIcon(null);
                }
            }

            cancelTask();

            if (!cancelled) {
                deleteFile();
            }
        }

        public String getFileName() {
            return file == null ? null : file.getName();
        }

        /**
         * An icon already present is re-sent to listeners. With no running task a download starts,
         * first creating and indexing a temp file if needed. A task being cancelled gets
         * pendingReload, so loading resumes after onLoadCancelled; a task running normally is left
         * to deliver its own result.
         */
        public void load() {

            pendingReload = false;

            if (icon == null) {
                if (!isLoading()) {
                    if (file == null) {
                        try {
                            // createTempFile adds a random part to the name, so each entry gets
                            // its own file. If it throws, file stays null and the task goes
                            // straight to the fallback path.
                            file = File.createTempFile("icon","",new File(getIconDir()));
                            saveEntry(this);
                        } catch (IOException ex) {}
                    }
                    startLoad();
                }
                else if (cancelled) {
                    pendingReload = true;
                }
            }
            else {
                setIcon(icon);
            }
        }

        public BitmapDrawable getIcon() {
            return icon;
        }

        /**
         * Counts a running task as loaded, so onNetworkChanged does not start a second one.
         */
        public boolean isLoaded() {
            return isLoading() || file != null && file.exists();
        }

        private void cancelTask() {
            if (loadTask != null) {
                loadTask.cancel(true);
                cancelled = true;
                pendingReload = false;
            }
        }

        private void setIcon(BitmapDrawable icon) {
            notifyIcon(key, icon);
        }

        private boolean isLoading() {
            return loadTask != null;
        }

        /**
         * Hands the task the entry's file, the fallback resource id, and the cache-wide fallback
         * bitmap as it stands now.
         */
        private void startLoad() {
            assert loadTask == null;
            if (loadTask != null) {
                loadTask.cancel(true);
            }
            loadTask = new IconDownloadTask(appContext, key, file, getIconDensity(), getBitmap(), this);
            loadTask.execute();
        }

        /**
         * Runs on the main thread; clearing loadTask lets later load calls start new tasks, and
         * keeping icon lets later requests re-send it without downloading.
         */
        @Override
        public void onIconLoaded(Bitmap bitmap) {
            loadTask = null;
            icon = new BitmapDrawable(appContext.getResources(),bitmap);
            setIcon(icon);
        }

        /**
         * The file is dropped from the entry and index, so isLoaded turns false and a later
         * network change retries. The first fallback bitmap becomes the shared drawable, which
         * later fallbacks reuse.
         */
        @Override
        public void onFallbackLoaded(Bitmap bitmap) {
            loadTask = null;
            clearFile();

            BitmapDrawable fallback = getDrawable();
            if (fallback == null) {
                fallback = new BitmapDrawable(appContext.getResources(),bitmap);
                setDrawable(fallback);
            }

            setIcon(fallback);
        }

        /**
         * Listeners get a null icon, and the file is forgotten so the entry can be retried.
         */
        @Override
        public void onLoadFailed() {
            loadTask = null;
            clearFile();
            setIcon(null);
        }

        /**
         * Reached after the task's onCancelled has deleted the file; cancelled is cleared before
         * the possible reload so load can start a new task.
         */
        @Override
        public void onLoadCancelled() {
            loadTask = null;
            clearFile();
            cancelled = false;
            if (pendingReload) {
                load();
            }
        }

        /**
         * Removes the file from disk, then from the entry and index through clearFile.
         */
        private void deleteFile() {
            if (file != null) {
                file.delete();
                clearFile();
            }
        }

        /**
         * Forgets the file without deleting it; removePref reads the name before file is set to
         * null.
         */
        private void clearFile() {
            if (file != null) {
                removePref(getFileName());
                file = null;
            }
        }

    }

    /**
     * doInBackground writes the file and sets decodedBitmap and usedFallback; onPostExecute then
     * reads them on the main thread and picks one callback. A cancelled task reports through
     * onCancelled instead.
     */
    private static class IconDownloadTask extends AsyncTask<Void,Void,Void> {

        public interface IconCallback {
            public void onIconLoaded(Bitmap bitmap);
            public void onFallbackLoaded(Bitmap bitmap);
            public void onLoadFailed();
            public void onLoadCancelled();
        }

        private final IconCallback entry;

        private final Context context;

        private final String iconKey;

        private final Bitmap fallbackBitmap;

        private final int targetDensity;

        private final int screenDensity;

        private final File file;

        private ServerRequests.ProxyConfig throttle = new ServerRequests.ProxyConfig();

        private Bitmap decodedBitmap;

        private boolean usedFallback;

        public IconDownloadTask(Context context, String iconKey, File file, int targetDensity, Bitmap fallback, IconCallback entry) {
            assert iconKey != null && file != null && entry != null;

            this.iconKey = iconKey;
            this.file = file;
            this.entry = entry;
            this.context = context;
            this.targetDensity = targetDensity;
            this.screenDensity = context.getResources().getDisplayMetrics().densityDpi;
            this.fallbackBitmap = fallback;
        }

        @Override
        protected Void doInBackground(Void... nothing) {
            // An existing non-empty file is decoded with no network access; only a missing or
            // empty file triggers a download. isCancelled is checked after the download and after
            // decoding, and each cancelled exit deletes the file.
            if (!isCancelled()) {

                boolean success = file != null;
                if (success && (!file.exists() || file.length() == 0)) {
                    success = downloadWithRetry();
                    if (!success) {
                        deleteFile();
                    }
                }

                if (isCancelled()) {
                    deleteFile();
                }
                else {
                    if (success) {
                        BitmapFactory.Options rescaledOptions = new BitmapFactory.Options();
                        rescaledOptions.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(file.getAbsolutePath(), rescaledOptions);

                        // The bounds-only decode gives the pixel width, from which a source
                        // density is derived, and wider images are scaled down to the screen
                        // density. Example: a 512-pixel-wide image gives 480, and on a 320 dpi
                        // screen it is decoded at 320/480, about 341 pixels wide; a 256-pixel
                        // image gives 240 and is decoded as is.
                        float scale = 0.9375f;
                        int densityDpi = (int)(rescaledOptions.outWidth * scale);
                        if (densityDpi > screenDensity) {
                            rescaledOptions = new BitmapFactory.Options();
                            rescaledOptions.inDensity = densityDpi;
                            rescaledOptions.inTargetDensity = screenDensity;
                            decodedBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), rescaledOptions);
                        }
                        else {
                            decodedBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                        }

                        // An undecodable file is deleted, so the next attempt downloads it again.
                        if (decodedBitmap == null) {
                            deleteFile();
                            success = false;
                        }
                    }

                    if (isCancelled()) {
                        deleteFile();
                    }
                    else {
                        // The shared bitmap wins over the resource id; if decoding that resource
                        // yields null, deliverResult reports failure.
                        if (!success && (fallbackBitmap != null || targetDensity > 0)) {
                            if (fallbackBitmap != null) {
                                decodedBitmap = fallbackBitmap;
                            }
                            else {
                                decodedBitmap = BitmapFactory.decodeResource(context.getResources(),targetDensity);
                            }
                            usedFallback = true;
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void nothing) {
            deliverResult(nothing);
        }

        /**
         * A decoded bitmap goes to onIconLoaded or onFallbackLoaded according to usedFallback; no
         * bitmap means onLoadFailed.
         */
        protected void deliverResult(Void result) {
            if (decodedBitmap != null) {
                if (usedFallback) {
                    entry.onFallbackLoaded(decodedBitmap);
                }
                else {
                    entry.onIconLoaded(decodedBitmap);
                }
            }
            else {
                entry.onLoadFailed();
            }
        }

        /**
         * AsyncTask calls this on the main thread instead of onPostExecute once the task is
         * cancelled, so a cancelled task never reports a bitmap.
         */
        @Override
        protected void onCancelled() {
            deleteFile();
            entry.onLoadCancelled();
        }

        private void deleteFile() {
            if (file != null && file.exists()) {
                file.delete();
            }
        }

        /**
         * Each placeholder in the key is replaced with the host or port of the address the proxy
         * config routes to; it runs on every attempt.
         */
        private String buildUrl() {
            HostPort routedAddress = throttle.getRoutedAddress();
            String url = iconKey.replace("%{turbo.host}", routedAddress.getHost());
            url = url.replace("%{turbo.port}", String.valueOf(routedAddress.getPort()));
            return url;
        }

        /**
         * Any Throwable from download is logged and passed to the proxy config, which decides
         * whether to try again. Each retry is a recursive call, so handleConnectionError alone
         * sets how many attempts are made.
         */
        private boolean downloadWithRetry() {

            boolean success = false;

            try {
                success = download();
            } catch (Throwable ex) {
                Logger.error("AppPassIcons", ex.getMessage());
                boolean retry = throttle.handleConnectionError(ex);
                if (retry) {
                    success = downloadWithRetry();
                }
            }

            return success;
        }

        /**
         * Sets a 30-second read timeout, the client id header and no keep-alive, then checks the
         * response before reading. If the task was cancelled meanwhile, it returns false without
         * writing. The connection is disconnected on every path.
         */
        private boolean download() throws IOException {

            HttpURLConnection connection = null;

            try {
                String url = buildUrl();

                connection = (HttpURLConnection) (new URL(url)).openConnection();
                connection.setReadTimeout(30000);
                connection.setRequestProperty("X-Opera-Id", BoostProperties.getInstance().clientId);
                IoUtils.disableKeepAlive((URLConnection)connection);

                ServerRequests.checkResponse(connection);

                if (!isCancelled()) {
                    return writeStream(connection.getInputStream(), file);
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return false;
        }

        /**
         * Copies in 1 KB chunks and returns true only when the stream ends. Cancellation between
         * chunks returns false, leaving a partial file that doInBackground then deletes.
         */
        private boolean writeStream(InputStream in, File file) {

            OutputStream out = null;

            boolean success = false;

            try {
                out = new FileOutputStream(file);
                int bytes = 0;
                byte[] buffer = new byte[1024];
                while (true) {
                    bytes = in.read(buffer);
                    // read returns -1 at end of stream.
                    if (bytes <= 0) {
                        success = true;
                        break;
                    }
                    if (isCancelled()) {
                        break;
                    }
                    out.write(buffer, 0, bytes);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A read or write error is reported as a failed write
                success = false;
            } finally {
                IoUtils.closeQuietly(out);
            }

            return success;
        }

    }

}
