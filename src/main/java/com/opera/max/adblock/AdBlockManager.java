/*
 * Keeps the VPN's ad blocking in step with the app: it holds the on/off state, the set of packages
 * exempt from blocking, the filter rules and the block statistics. checkForUpdates downloads a
 * config file and an encrypted zip rule list in the background and renames both to ".current".
 * downloadFilters then decrypts the current list, and applyFilters hands it, with a tag and the
 * enable state, to the VPN callback given to init. Block reports come in through
 * recordBlockedRequest and recordBlocked, which fold them into per-uid SparseIntArray counts
 * stored as strings in UserSettings. Rule and exemption pushes reach the VPN only between init and
 * release, because both check the stored callback.
 */
package com.opera.max.adblock;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.SparseIntArray;

import com.opera.max.BoostApplication;
import com.opera.max.core.UserSettings;
import com.opera.max.counters.state.VpnController;
import com.opera.max.statistics.AdBlockEvent;
import com.opera.max.statistics.DrarinoStatsReporter;
import com.opera.max.util.CallbackList;
import com.opera.max.util.CallbackWrapper;
import com.opera.max.util.CipherUtil;
import com.opera.max.util.FileUtils;
import com.opera.max.util.HttpProxyHelper;
import com.opera.max.util.IoUtils;
import com.opera.max.util.IterableUtils;
import com.opera.max.util.StringUtils;
import com.opera.max.util.ThreadUtil;
import com.opera.max.util.TimeRange;
import com.opera.max.vpn.NativeVPN;
import com.opera.max.vpn.VpnConfigManager;
import com.opera.max.web.ApplicationManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

public class AdBlockManager {

    /**
     * One row of the per-app block report: the uid the counts were keyed by, the summed block
     * count, and the app entry looked up for that uid, whose label and package name the getters
     * return.
     */
    public static class BlockedAppEntry {
        public int uid;
        public int blockCount;
        public ApplicationManager.AppEntry app;

        BlockedAppEntry(int uid, ApplicationManager.AppEntry app, int blockCount) {
            this.uid = uid;
            this.blockCount = blockCount;
            this.app = app;
        }

        public String getAppName() {
            return app.getLabel();
        }

        public String getPackageName() {
            return app.getPackageName();
        }
    }

    public interface FilterChangeListener {
        void onFiltersChanged();
    }

    public interface BlockCountListener {
        void onBlocked(int count);
    }

    /**
     * Adapts a FilterChangeListener to CallbackList, so that notifying filterListeners reaches
     * onFiltersChanged.
     */
    private class FilterChangeNotifier extends CallbackWrapper {
        public FilterChangeNotifier(FilterChangeListener l) {
            super(l);
        }

        @Override
        protected void invoke() {
            ((FilterChangeListener)getTarget()).onFiltersChanged();
        }
    }

    private class BlockCountNotifier extends CallbackWrapper {
        public BlockCountNotifier(BlockCountListener l) {
            super(l);
        }

        /**
         * Passes the blocks gathered since the last delivery, then zeroes pendingBlockCount so the
         * next notification starts from blocks counted after this one.
         */
        @Override
        protected void invoke() {
            ((BlockCountListener)getTarget()).onBlocked(pendingBlockCount);
            pendingBlockCount = 0;
        }
    }

    /**
     * Format of the "update time" value in the rule info file; checkUpdate only checks that it
     * parses, while parseUpdateInfo turns it into updateTime in epoch milliseconds.
     */
    private static String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";
    private static AdBlockManager instance;

    /**
     * Both lists hold the notifier wrappers above rather than the listeners themselves.
     */
    private final CallbackList filterListeners = new CallbackList();
    private final CallbackList countListeners = new CallbackList();

    /**
     * In-memory switch set by setEnabledFlag; ad blocking is on only when this flag and the user
     * setting are both true.
     */
    private boolean enabled = true;
    /**
     * True until applyFilters has handed a rule list to the VPN callback; downloadFilters starts a
     * load only while it is set, and a forced download sets it again.
     */
    private boolean updatePending = true;
    /**
     * Marks the exemption list as not yet sent; pushFilterList sends only while it is set, so
     * changes made before init are sent once the callback exists.
     */
    private boolean listDirty = true;
    /**
     * Package names for which blocking is turned off, loaded lazily from the stored whitelist;
     * null until loadDisabledApps runs.
     */
    private Set disabledApps = null;
    private VpnController.Callback callback;
    /**
     * Filled by parseUpdateInfo from the current info file: the rule list's publish time, its
     * download URL, its md5 and the tag sent with the rules.
     */
    private long updateTime = 0;
    private String updateUrl = "";
    private String updateMd5 = "";
    private String updateToken = "";
    /**
     * Blocks counted since BlockCountNotifier last delivered them.
     */
    private int pendingBlockCount = 0;
    /**
     * Elapsed-realtime stamp of the previous request, and the sum of counts seen inside the
     * current 500 ms burst.
     */
    private long lastRequestTime;
    private int burstCount;

    /**
     * At most one update check and one rule load run at a time; each task clears its own field in
     * onPostExecute.
     */
    private AsyncTask updateTask = null;
    private AsyncTask applyTask = null;

    /**
     * The day the daily counts belong to. dailyBlockCounts holds today's per-uid blocks,
     * totalBlockCounts the per-uid blocks of all earlier days, and appBlockCounts a separate
     * per-uid tally fed by recordBlocked.
     */
    TimeRange currentPeriod = null;
    private SparseIntArray dailyBlockCounts = null;
    private SparseIntArray totalBlockCounts = null;
    private SparseIntArray appBlockCounts = null;

    private AdBlockManager() {
    }

    /**
     * Creates the single instance on first use and loads both the daily/history statistics and the
     * per-app tally, so those count maps are non-null for later callers.
     */
    public static AdBlockManager getInstance() {
        if (instance == null) {
            instance = new AdBlockManager();
            instance.loadStats();
            instance.loadAppBlockCounts();
        }

        return instance;
    }

    public boolean isEnabled() {
        return enabled && UserSettings.getInstance().isAdBlockEnabled();
    }

    /**
     * Sends the combined state to the native VPN and tells filter listeners; callers invoke it
     * only when the combined state actually flips.
     */
    private void applyEnabled(boolean enabled) {
        // 2 turns ad blocking on, 1 pauses it
        NativeVPN.enableAdBlock(enabled ? 2 : 1);
        filterListeners.notifyCallbacks();
    }

    /**
     * Switches native blocking off and posts restoreAdBlock to run after the given delay; does
     * nothing when blocking is already off.
     */
    public void pauseFor(long milliSeconds) {
        if (isEnabled()) {
            NativeVPN.enableAdBlock(1);

            ThreadUtil.postDelayed3(new Runnable() {
                @Override
                public void run() {
                    restoreAdBlock();
                }
            }, milliSeconds);
        }
    }

    /**
     * Turns native blocking back on only when the user setting is on; the in-memory flag is not
     * consulted here.
     */
    public void restoreAdBlock() {
        if (UserSettings.getInstance().isAdBlockEnabled()) {
            NativeVPN.enableAdBlock(2);
        }
    }

    /**
     * Stores the user setting and pushes a change only if isEnabled changes as a result. For
     * example, with the in-memory flag false, turning the setting on leaves isEnabled false, so
     * nothing is sent.
     */
    public void setEnabled(boolean enabled) {
        boolean wasEnabled = isEnabled();

        UserSettings.getInstance().setAdBlockEnabled(enabled);

        if (wasEnabled != isEnabled()) {
            applyEnabled(isEnabled());
        }
    }

    /**
     * Works like setEnabled but for the in-memory flag, leaving the stored user setting untouched.
     */
    public void setEnabledFlag(boolean enabled) {
        boolean wasEnabled = isEnabled();

        this.enabled = enabled;

        if (wasEnabled != isEnabled()) {
            applyEnabled(isEnabled());
        }
    }

    /**
     * Maps package names to VPN uids and drops names for which appUid returns 0; the set removes
     * duplicate uids.
     */
    private Collection toAppIds(Collection packages) {
        Set ids = new HashSet();
        Iterator i = packages.iterator();

        while (i.hasNext()) {
            int id = VpnController.appUid((String)i.next());
            if (id != 0) {
                ids.add(id);
            }
        }

        return ids;
    }

    /**
     * blocked=true means blocking should apply, so the package leaves the exempt set;
     * blocked=false adds it. Only a real change marks the list dirty, sends the new uid list to
     * the VPN and stores the comma-joined names.
     */
    public void setAppBlocked(String packageName, boolean blocked) {
        loadDisabledApps();

        boolean changed = blocked ? disabledApps.remove(packageName) : disabledApps.add(packageName);

        if (changed) {
            listDirty = true;
            pushFilterList();
            UserSettings.getInstance().setAdBlockWhiteList(joinDisabledApps());
        }
    }

    /**
     * A package is blocked unless it is in the exempt set.
     */
    public boolean isAppBlocked(String packageName) {
        loadDisabledApps();
        return !disabledApps.contains(packageName);
    }

    /**
     * Adds to the per-app tally, which is kept apart from the daily and history counts. Unlike
     * recordBlockedRequest, it applies no burst folding or day rollover, and it saves on every
     * call. Uids with no entry or a placeholder id are ignored.
     */
    public void recordBlocked(int appId, int count) {
        ApplicationManager.AppEntry entry = ApplicationManager.getInstance(BoostApplication.getAppContext())
                .getEntryForUid(appId, 2);

        if (entry != null && !ApplicationManager.isPlaceholderUid(entry.getId())) {
            Integer appCount = appBlockCounts.get(entry.getId());
            appCount = (appCount == null ? 0 : appCount.intValue()) + count;
            appBlockCounts.put(entry.getId(), appCount);
            saveAppBlockCounts();
        }
    }

    /**
     * Counts blocked requests for today's statistics. Non-positive counts, unknown uids and
     * placeholder ids are dropped before any state is touched.
     */
    public void recordBlockedRequest(int appId, int count) {
        if (count > 0) {
            ApplicationManager.AppEntry entry = ApplicationManager.getInstance(BoostApplication.getAppContext())
                    .getEntryForUid(appId, 2);

            if (entry != null && !ApplicationManager.isPlaceholderUid(entry.getId())) {
                loadStats();

                // Day rollover: earlier-day daily counts are added into the history, cleared, and
                // both are saved. The period moves to today even when there was nothing to merge.
                if (!TimeRange.isToday(currentPeriod.getStart())) {
                    if (mergeCounts(dailyBlockCounts, totalBlockCounts)) {
                        dailyBlockCounts.clear();
                        saveStats(true);
                    }

                    currentPeriod = TimeRange.today();
                }

                long now = SystemClock.elapsedRealtime();

                // Blocks arriving within 500 ms of each other are collapsed into a single count
                if (now - lastRequestTime <= 500) {
                    // Example with counts of 1: the first request after a gap of more than 500 ms
                    // is counted. The next three close requests raise burstCount to 1, 2 and 3 and
                    // count nothing. The fifth makes it 4, which counts 1 and restarts the burst.
                    burstCount += count;

                    if (burstCount > 3) {
                        burstCount = 0;
                        count = 1;
                    } else {
                        count = 0;
                    }
                } else {
                    burstCount = 0;
                }

                // The stamp moves on every request, counted or not, so requests arriving every 400
                // ms stay one burst.
                lastRequestTime = now;

                // Only counted blocks reach the daily map, the pending total for listeners and the
                // statistics event. Only the daily string is saved here; the history is saved on
                // rollover.
                if (count > 0) {
                    Integer appCount = dailyBlockCounts.get(entry.getId());
                    appCount = (appCount == null ? 0 : appCount.intValue()) + count;
                    dailyBlockCounts.put(entry.getId(), appCount);
                    saveStats(false);

                    pendingBlockCount += count;
                    DrarinoStatsReporter.getInstance().recordEvent(new AdBlockEvent(count));
                }

                // Listeners are notified even when the burst folded this request to zero, in which
                // case the pending count they get may be 0.
                countListeners.notifyCallbacks();
            }
        }
    }

    /**
     * Applies the same day rollover as recordBlockedRequest before summing, so once the stored day
     * has passed it returns 0 until new blocks arrive.
     */
    public int getTodayBlockCount() {
        loadStats();

        if (!TimeRange.isToday(currentPeriod.getStart())) {
            if (mergeCounts(dailyBlockCounts, totalBlockCounts)) {
                dailyBlockCounts.clear();
                saveStats(true);
            }

            currentPeriod = TimeRange.today();
        }

        int count = 0;

        for (int i = 0; i < dailyBlockCounts.size(); ++i) {
            count += dailyBlockCounts.valueAt(i);
        }

        return count;
    }

    /**
     * Sums daily and history counts; no rollover is needed here because a rollover only moves
     * counts between the two maps.
     */
    public int getTotalBlockCount() {
        loadStats();

        int count = 0;

        for (int i = 0; i < dailyBlockCounts.size(); ++i) {
            count += dailyBlockCounts.valueAt(i);
        }

        for (int i = 0; i < totalBlockCounts.size(); ++i) {
            count += totalBlockCounts.valueAt(i);
        }

        return count;
    }

    /**
     * Builds one row per uid from the sum of the per-app tally, the history and today's counts, in
     * ascending uid order because SparseIntArray keeps its keys sorted. The tally is cloned so the
     * merges leave the stored maps unchanged.
     */
    public List getBlockedApps() {
        List apps = new ArrayList();
        ApplicationManager appManager = ApplicationManager.getInstance(BoostApplication.getAppContext());
        SparseIntArray allCount = appBlockCounts.clone();

        mergeCounts(totalBlockCounts, allCount);
        mergeCounts(dailyBlockCounts, allCount);

        for (int i = 0; i < allCount.size(); ++i) {
            int uid = allCount.keyAt(i);
            ApplicationManager.AppEntry a = appManager.getEntry(uid);
            apps.add(new BlockedAppEntry(uid, a, allCount.valueAt(i)));
        }

        return apps;
    }

    /**
     * Builds rows from today's and the history counts only, without the recordBlocked tally, then
     * orders them by app label ignoring case.
     */
    public List getBlockedAppsSorted() {
        loadStats();

        SparseIntArray allCount = new SparseIntArray(dailyBlockCounts.size() + totalBlockCounts.size() + 1);

        mergeCounts(dailyBlockCounts, allCount);
        mergeCounts(totalBlockCounts, allCount);

        List apps = new ArrayList();
        ApplicationManager appManager = ApplicationManager.getInstance(BoostApplication.getAppContext());

        for (int i = 0; i < allCount.size(); ++i) {
            int uid = allCount.keyAt(i);
            ApplicationManager.AppEntry a = appManager.getEntry(uid);
            apps.add(new BlockedAppEntry(uid, a, allCount.valueAt(i)));
        }

        Collections.sort(apps, new AppNameComparator());

        return apps;
    }

    /**
     * True when any uid has daily or history counts; the recordBlocked tally is not considered.
     */
    public boolean hasBlockedApps() {
        loadStats();

        return (dailyBlockCounts.size() + totalBlockCounts.size()) > 0;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    /**
     * Stores the VPN callback first, because the non-forced rule load from cached files and the
     * exemption push both depend on it being set.
     */
    public void init(Context context, VpnController.Callback callback) {
        this.callback = callback;
        downloadFilters(false);
        loadDisabledApps();
        pushFilterList();
    }

    /**
     * After this, rule and exemption pushes are skipped; updatePending stays set, so a later load
     * is still applied.
     */
    public void release() {
        callback = null;
    }

    public void addFilterListener(FilterChangeListener listener) {
        filterListeners.add(new FilterChangeNotifier(listener));
    }

    public void removeFilterListener(FilterChangeListener listener) {
        filterListeners.remove(listener);
    }

    public void addBlockCountListener(BlockCountListener listener) {
        countListeners.add(new BlockCountNotifier(listener));
    }

    public void removeBlockCountListener(BlockCountListener listener) {
        countListeners.remove(listener);
    }

    /**
     * Time at which checkForUpdates last started a check, whether or not it found an update.
     */
    public long getLastFilterCheck() {
        return UserSettings.getInstance().getAdBlockRuleUpdateTime();
    }

    /**
     * Does nothing while a check is running. The check time is recorded before any download, so a
     * failed check still counts as a check.
     */
    public void checkForUpdates() {
        if (updateTask == null) {
            UserSettings.getInstance().setAdBlockRuleUpdateTime(System.currentTimeMillis());
            // read here: the config's first use starts its sync, which needs this thread's looper
            final String cfgUrl = VpnConfigManager.getInstance().getConfig().adb.cfgUrl;

            updateTask = new AsyncTask() {

                // Runs on the main thread; a new rule pair forces a reload that replaces any load
                // in progress.
                protected void onUpdateChecked(Boolean result) {
                    updateTask = null;

                    if (result) {
                        downloadFilters(true);
                    }
                }

                // Runs on the worker thread. It fetches the info file, requires a non-empty update
                // time, url and md5 with a parsable time, and compares the md5 with the one in the
                // current info file. Only on a new md5 does it fetch the list, rename both
                // downloads to their ".current" names and return true.
                protected Boolean checkUpdate(Void... params) {
                    String infoFile = AdBlockManager.this.downloadFile(cfgUrl);

                    Map info = readInfoProperties(infoFile);
                    String updateDate = (String)info.get("update time");

                    if (TextUtils.isEmpty(updateDate)) {
                        return false;
                    }

                    String url = (String)info.get("url");

                    if (TextUtils.isEmpty(url)) {
                        return false;
                    }

                    String md5 = (String)info.get("md5");

                    if (TextUtils.isEmpty(md5)) {
                        return false;
                    }

                    SimpleDateFormat iso8061 = new SimpleDateFormat(DATE_PATTERN);

                    try {
                        // The parsed value is discarded; this only rejects an info file whose time
                        // does not match DATE_PATTERN.
                        iso8061.parse(updateDate).getTime();
                    } catch (ParseException e) {
                        e.printStackTrace();
                        return false;
                    }

                    // Reloads the fields from the installed info so updateMd5 is the md5 of the
                    // rules already in use; if no installed info parses, it keeps its last value.
                    parseUpdateInfo();

                    if (AdBlockManager.this.updateMd5.equals(md5)) {
                        return false;
                    }

                    String listFile = AdBlockManager.this.downloadFile(url);

                    if (TextUtils.isEmpty(listFile)) {
                        return false;
                    }

                    String cacheDir = FileUtils.getCacheDirPath(BoostApplication.getAppContext());
                    String infoFilePath = cacheDir + File.separator + infoFile;
                    String listFilePath = cacheDir + File.separator + listFile;

                    // These two renamed files become the current pair that parseUpdateInfo and
                    // loadFilters read.
                    FileUtils.moveFile(infoFilePath, AdBlockManager.this.currentFileName(infoFilePath));
                    FileUtils.moveFile(listFilePath, AdBlockManager.this.currentFileName(listFilePath));

                    return true;
                }

                @Override
                protected Object doInBackground(Object[] params) {
                    return checkUpdate((Void[])params);
                }

                @Override
                protected void onPostExecute(Object result) {
                    onUpdateChecked((Boolean)result);
                }
            };

            updateTask.execute(new Void[0]);
        }
    }

    /**
     * force cancels a running load and marks an update as pending, so freshly downloaded rules
     * replace whatever was being loaded. Without force, a load starts only if rules are still
     * pending and none is running.
     */
    private void downloadFilters(boolean force) {
        if (force) {
            updatePending = true;

            if (applyTask != null) {
                applyTask.cancel(true);
                applyTask = null;
            }
        }

        if (updatePending && applyTask == null) {

            applyTask = new AsyncTask() {

                private List filters;

                protected void onFiltersLoaded(Boolean result) {
                    applyTask = null;

                    // A failed load, for example when no cached list exists yet, triggers an
                    // update check; a successful one hands the rules to the VPN and tells filter
                    // listeners.
                    if (!result) {
                        checkForUpdates();
                    } else {
                        applyFilters(filters);
                        filterListeners.notifyCallbacks();
                    }
                }

                protected Boolean loadFilters(Void... params) {
                    // Reads the current info file to learn the list URL; that URL's file name plus
                    // ".current" is the cached list to decrypt.
                    if (!parseUpdateInfo()) {
                        return false;
                    }

                    String fileName = currentFileName(FileUtils.toFileName(updateUrl));

                    if (FileUtils.fileExists(FileUtils.getCacheDirPath(BoostApplication.getAppContext()) + File.separator + fileName)) {
                        filters = new ArrayList();
                        return readEncryptedList(fileName, filters);
                    }

                    return false;
                }

                @Override
                protected Object doInBackground(Object[] params) {
                    return loadFilters((Void[])params);
                }

                @Override
                protected void onPostExecute(Object result) {
                    onFiltersLoaded((Boolean)result);
                }
            };

            applyTask.execute(new Void[0]);
        }
    }

    /**
     * Sets the native state first, then sends the rules and the tag. updatePending is cleared only
     * after a callback has taken the rules, so a load finished before init is run again by init.
     */
    private void applyFilters(List filters) {
        if (callback != null) {
            NativeVPN.enableAdBlock(isEnabled() ? 2 : 1);
            callback.onCollection(filters);
            callback.onSetTag(updateToken);
            updatePending = false;
        }
    }

    /**
     * Loads rules from a plain text file, one per line, trimmed, skipping empty lines and lines
     * starting with '!'. A read error returns false and applies nothing; on success the rules go
     * through applyFilters.
     */
    public boolean loadFilterFile(File file) {
        List filters = new ArrayList();

        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), Charset.defaultCharset()));

            String line;

            while ((line = reader.readLine()) != null) {
                line = line.trim();

                if (!TextUtils.isEmpty(line) && line.charAt(0) != '!') {
                    filters.add(line);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            IoUtils.closeQuietly(reader);
        }

        applyFilters(filters);

        return true;
    }

    /**
     * Name under which an installed download is kept; for example, "rules" becomes
     * "rules.current".
     */
    private String currentFileName(String fileName) {
        return fileName + ".current";
    }

    /**
     * Reads the installed info file and sets updateTime, updateUrl, updateMd5 and updateToken in
     * that order. It returns false at the first missing or unparsable value, and fields set before
     * that point keep their new values.
     */
    private boolean parseUpdateInfo() {
        Map info = readInfoProperties(currentFileName(FileUtils.toFileName(
                        VpnConfigManager.getInstance().getConfig().adb.cfgUrl)));

        try {
            String updateDate = (String)info.get("update time");

            if (updateDate == null) {
                return false;
            }

            SimpleDateFormat iso8061 = new SimpleDateFormat(DATE_PATTERN);
            updateTime = iso8061.parse(updateDate).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }

        updateUrl = (String)info.get("url");

        if (TextUtils.isEmpty(updateUrl)) {
            return false;
        }

        updateMd5 = (String)info.get("md5");

        if (TextUtils.isEmpty(updateMd5)) {
            return false;
        }

        // The tag is "tk=tv"; for example, tk "a" and tv "b" give "a=b". If either is missing, the
        // tag is empty.
        String tagName = (String)info.get("tk");
        String tagValue = (String)info.get("tv");

        if (TextUtils.isEmpty(tagName) || TextUtils.isEmpty(tagValue)) {
            updateToken = "";
        } else {
            updateToken = tagName + "=" + tagValue;
        }

        return true;
    }

    /**
     * Parses key=value lines from a private app file into a sorted map, where a later line with
     * the same key wins. On a read error the lines read so far are returned, so an unreadable file
     * yields an empty map.
     */
    private Map readInfoProperties(String fileName) {
        Map infoProperties = new TreeMap();

        try {
            InputStream file = BoostApplication.getAppContext().openFileInput(fileName);
            InputStreamReader reader = new InputStreamReader(file);
            BufferedReader bufReader = new BufferedReader(reader);
            String line = null;

            while ((line = bufReader.readLine()) != null) {
                // Lines that do not split into exactly two parts on '=' are skipped.
                List prop = StringUtils.split(line, '=', false);
                if (prop.size() == 2) {
                    infoProperties.put(prop.get(0), prop.get(1));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return infoProperties;
    }

    /**
     * Decrypts the file with the AES cipher, unzips it and adds each non-empty line of the first
     * zip entry to rules. Returns true only when that entry is a file read to the end. A null
     * cipher, a directory entry or any exception gives false, and rules may then hold lines read
     * before the failure.
     */
    private boolean readEncryptedList(String fileName, List rules) {
        FileInputStream source = null;
        ZipInputStream file = null;

        try {
            Cipher cipher = CipherUtil.getAesCipher(false);

            if (cipher == null) {
                return false;
            }

            source = BoostApplication.getAppContext().openFileInput(fileName);
            file = new ZipInputStream(new CipherInputStream(source, cipher));

            // Only the first entry is read; any further entries are ignored.
            ZipEntry entry = file.getNextEntry();

            if (entry.isDirectory()) {
            } else {
                InputStreamReader reader = new InputStreamReader(file);
                BufferedReader bufReader = new BufferedReader(reader);
                String line = null;

                while ((line = bufReader.readLine()) != null) {
                    if (!line.isEmpty()) {
                        rules.add(line);
                    }
                }

                return true;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (ZipException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            IoUtils.closeQuietly(file);
            IoUtils.closeQuietly(source);
        }

        return false;
    }

    /**
     * Streams the response body into a private app file named after the URL and returns that name.
     * Every caught failure returns an empty string, because the name is set only after the
     * connection opened and I/O errors reset it.
     */
    private String downloadFile(String url)
    {
      if (TextUtils.isEmpty(url)) {
        return "";
      }
        
      InputStream inputStream = null;
      FileOutputStream fileStream = null;
      String resultFileName = "";

      try {
        URL urlConn = new URL(url);
        HttpURLConnection conn = HttpProxyHelper.openConnection(BoostApplication.getAppContext(), urlConn);

        conn.connect();
        inputStream = conn.getInputStream();

        resultFileName = FileUtils.toFileName(url);
        fileStream = BoostApplication.getAppContext().openFileOutput(resultFileName, Context.MODE_PRIVATE);
        int read = -1;
        byte[] buffer = new byte[1024];

        while ((read = inputStream.read(buffer)) != -1) {
            fileStream.write(buffer, 0, read);
        }

      } catch (MalformedURLException e) {
          e.printStackTrace();
      } catch (URISyntaxException e) {
          e.printStackTrace();
      } catch (IOException e) {
          e.printStackTrace();
          resultFileName = "";
      } finally {
          IoUtils.closeQuietly(inputStream);
          IoUtils.closeQuietly(fileStream);
      }

      return resultFileName;
    }

    /**
     * Joins exempt package names with a comma after each in set iteration order; for example, {a,
     * b} may give "a,b,". loadDisabledApps splits it back on commas.
     */
    private String joinDisabledApps() {
        String result = "";
        Iterator i = disabledApps.iterator();

        while (i.hasNext()) {
            result += (String)i.next() + ",";
        }

        return result;
    }

    /**
     * Runs once; later calls keep the in-memory set, which setAppBlocked keeps in step with the
     * stored whitelist.
     */
    private void loadDisabledApps() {
        if (disabledApps == null) {
            disabledApps = new HashSet();
            List list = StringUtils.split(UserSettings.getInstance().getAdBlockWhiteList(), ',', false);
            disabledApps.addAll(list);
        }
    }

    /**
     * Sends the exempt packages as a joined list of uids, leaving out packages without a uid.
     */
    private void pushFilterList() {
        if (callback != null && listDirty) {
            callback.onSetName(IterableUtils.join(toAppIds(disabledApps)));
            listDirty = false;
        }
    }

    /**
     * The daily string is "<period start>;<uid:count,...>", and the history string, written only
     * when asked, is the bare pair list. Nothing is written until loadStats has filled all three
     * fields.
     */
    private void saveStats(boolean saveTotalToo) {
        if (currentPeriod != null && dailyBlockCounts != null && totalBlockCounts != null) {
            String today = currentPeriod.getStart() + ";" + serializeCounts(dailyBlockCounts);
            UserSettings.getInstance().setAdBlockTodayCount(today);

            if (saveTotalToo) {
                String total = serializeCounts(totalBlockCounts);
                UserSettings.getInstance().setAdBlockHistory(total);
            }
        }
    }

    /**
     * Stores the recordBlocked tally in the same uid:count format.
     */
    private void saveAppBlockCounts() {
        if (appBlockCounts != null) {
            String totalPerApp = serializeCounts(appBlockCounts);
            UserSettings.getInstance().setAdBlockableApps(totalPerApp);
        }
    }

    private void loadAppBlockCounts() {
        if (appBlockCounts == null) {
            appBlockCounts = new SparseIntArray();
            String totalPerApp = UserSettings.getInstance().getAdBlockableApps();
            parseCounts(totalPerApp, appBlockCounts);
        }
    }

    /**
     * Writes "uid:count," for each entry in key order; for example, {10010:3, 10020:7} gives
     * "10010:3,10020:7,".
     */
    private String serializeCounts(SparseIntArray counts) {
        StringBuilder s = new StringBuilder();

        for (int it = 0; it < counts.size(); ++it) {
            s.append(counts.keyAt(it));
            s.append(":");
            s.append(counts.valueAt(it));
            s.append(",");
        }

        return s.toString();
    }

    /**
     * Reads both maps from settings when any of the three fields is missing. The period is set to
     * today; if the stored daily string belongs to an earlier day, its counts are moved into the
     * history at once.
     */
    private void loadStats() {
        if (currentPeriod == null || dailyBlockCounts == null || totalBlockCounts == null) {
            totalBlockCounts = new SparseIntArray();
            String total = UserSettings.getInstance().getAdBlockHistory();
            parseCounts(total, totalBlockCounts);

            dailyBlockCounts = new SparseIntArray();
            String today = UserSettings.getInstance().getAdBlockTodayCount();
            List separated = StringUtils.split(today, ';', false);
            currentPeriod = TimeRange.today();

            if (separated.size() == 2) {
                parseCounts((String)separated.get(1), dailyBlockCounts);

                // The first part is the stored period start in milliseconds. A daily string
                // without exactly two parts leaves the daily map empty.
                if (!TimeRange.isToday(Long.valueOf((String)separated.get(0)))) {
                    if (mergeCounts(dailyBlockCounts, totalBlockCounts)) {
                        dailyBlockCounts.clear();
                        saveStats(true);
                    }
                }
            }
        }
    }

    /**
     * Reverse of serializeCounts: puts each uid:count pair into counts, overwriting a uid already
     * present; pieces that do not split into two parts on ':' are ignored.
     */
    private void parseCounts(String total, SparseIntArray counts) {
        List separated = StringUtils.split(total, ',', false);
        Iterator it = separated.iterator();

        while (it.hasNext()) {
            List separatedPair = StringUtils.split((String)it.next(), ':', false);

            if (separatedPair.size() == 2) {
                counts.put(Integer.valueOf((String)separatedPair.get(0)), Integer.valueOf((String)separatedPair.get(1)));
            }
        }
    }

    /**
     * Adds every count in from onto the same uid in to, leaves from unchanged, and returns whether
     * from had any entries. For example, from {5:2} and to {5:3, 6:1} leave to as {5:5, 6:1} and
     * return true.
     */
    private boolean mergeCounts(SparseIntArray from, SparseIntArray to) {
        boolean mergedAny = false;

        for (int it = 0; it < from.size(); ++it) {
            Integer totalCount = to.get(from.keyAt(it));
            totalCount = (totalCount == null ? 0 : totalCount) + from.valueAt(it);
            to.put(from.keyAt(it), totalCount);
            mergedAny = true;
        }

        return mergedAny;
    }

    /**
     * Orders report rows by app label, ignoring case.
     */
    private static class AppNameComparator implements Comparator {

        @Override
        public int compare(Object c1, Object c2) {
            return compareByName((BlockedAppEntry)c1, (BlockedAppEntry)c2);
        }

        public int compareByName(BlockedAppEntry c1, BlockedAppEntry c2) {
            return StringUtils.compareIgnoreCase(c1.getAppName(), c2.getAppName());
        }
    }
}
