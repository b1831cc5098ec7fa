/*
 * Keeps a local history of up to 25 recently seen passes, each stored as a Base64 file in a
 * private cache directory, encrypted when both CipherUtil ciphers are available. addCacheIds
 * writes each pass object of a JSON response to a file named by its content hash and tags the
 * object with that name; storePasses later records those names with timestamps. Each change goes
 * through LoadPassesTask: its background half merges, trims and persists the entry list in
 * SharedPreferences and parses the cached files. Its main-thread half rebuilds the passes list and
 * calls the listener, and parsed passes are tied to the locale they were read under.
 */
package com.opera.max.pass;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Base64OutputStream;
import android.util.JsonReader;
import android.util.Pair;

import com.opera.max.util.CipherUtil;
import com.opera.max.util.IoUtils;
import com.opera.max.util.Logger;
import com.opera.max.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class PassesHistory {
    /**
     * Locale of the last applied snapshot, which checkVersion compares with the current one to
     * decide on a reload.
     */
    private String version = OperatorInfo.getLocale();
    private final Context context;
    private final PassesListener listener;
    private final SharedPreferences prefs;
    private final SharedPreferences.Editor prefsEditor;
    private final File cacheDir;
    private final Cipher encryptor;
    private final Cipher decryptor;

    private PassesSnapshot snapshot;
    private final List<Pass> passes = new ArrayList<Pass>();

    public interface PassesListener {
        public void onLoaded();
    }

    public PassesHistory(Context context, PassesListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;

        prefs = this.context.getSharedPreferences("passes.history", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        Cipher enCipher = CipherUtil.getBlowfishCipher(true);
        Cipher deCipher = CipherUtil.getBlowfishCipher(false);
        // Encryption is used only when both ciphers could be created; otherwise files are written
        // and read as plain Base64.
        boolean enabled = enCipher != null && deCipher != null;
        encryptor = !enabled? null:enCipher;
        decryptor = !enabled? null:deCipher;

        cacheDir = new File(context.getFilesDir(), "pass_cache");
        if (!cacheDir.exists()) {
            cacheDir.mkdir();
        }

        // Starts the first background load with no new entries, so getPasses stays empty until
        // that task finishes.
        saveEntries();
    }
    /**
     * Only passes with a non-empty localCache are recorded, each paired with its timestamp. They
     * are counted first so the array is sized exactly, and nothing is started when none qualify.
     */
    public void storePasses(List<Pair<Pass,Long>> passes) {
        if (!passes.isEmpty()) {
            int size = 0;
            for (Pair<Pass, Long> entry : passes) {
                if (!StringUtils.isEmpty(entry.first.localCache)) {
                    size++;
                }
            }

            if (size > 0) {
                CacheEntry[] entries = new CacheEntry[size];
                int i = 0;
                for (Pair<Pass, Long> entry : passes) {
                    if (!StringUtils.isEmpty(entry.first.localCache)) {
                        entries[i++] = new CacheEntry(entry.first.localCache, entry.second);
                    }
                }

                saveEntries(entries);
            }
        }
    }

    public List<Pass> getPasses() {
        return passes;
    }

    public void checkVersion() {
        if (!version.equals(OperatorInfo.getLocale())) {
            saveEntries();
        }
    }

    /**
     * Each element of the passes array is serialized, hashed with MD5 and written to a file named
     * by the hex hash, then tagged with that name under __local_cache. Any failure prints the
     * stack trace and returns the original string unchanged, because json is reassigned only after
     * the loop.
     */
    public String addCacheIds(String json) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            JSONObject rootObject = new JSONObject(json);
            JSONArray passes = rootObject.getJSONArray("passes");
            int count = passes.length();
            for (int i = 0; i < count; i++) {
                JSONObject pass = passes.getJSONObject(i);
                byte[] buffer = pass.toString().getBytes("UTF-8");

                // digest resets the MessageDigest, so each pass is hashed on its own. The %032x
                // format keeps leading zeros, so every name has 32 characters.
                byte[] messageDigest = md.digest(buffer);

                BigInteger number = new BigInteger(1, messageDigest);
                String hashtext = String.format(Locale.US,"%032x", number);

                File file = cacheFile(hashtext);
                writeFile(file, buffer);

                pass.put("__local_cache", hashtext);
            }

            json = rootObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return json;
    }

    private void saveEntries(CacheEntry... entries) {
        new LoadPassesTask().execute(entries);
    }


    /**
     * Reuses passes already parsed when the snapshot's locale equals the current one; after a
     * locale change every pass is re-read from its file under the new locale. Keys whose file is
     * missing or unreadable map to null, which apply skips.
     */
    private void rebuildCache() {
        String version = OperatorInfo.getLocale();

        Map<String, Pass> oldPasses = new HashMap<String, Pass>();
        if (snapshot.version.equals(version)) {
            oldPasses.putAll(snapshot.passesByKey);
        } else {
            snapshot.version = version;
        }

        snapshot.passesByKey.clear();
        for (CacheEntry entry : snapshot.entries) {
            String key = entry.key;
            Pass pass;
            if (oldPasses.containsKey(key)) {
                pass = oldPasses.get(key);
            } else {
                pass = readPass(cacheFile(key), version, entry.timestamp);
            }

            snapshot.passesByKey.put(key, pass);
        }
    }

    /**
     * Parses the persisted "key,timestamp;" list and drops items without exactly two fields or
     * with a non-numeric timestamp. The list is written back only if trimming removed something.
     */
    private void loadEntries() {
        snapshot.entries.clear();
        String serializedEntries = prefs.getString("entries", null);
        List<String> entries = StringUtils.split(serializedEntries, ';', false);
        for (String entry: entries) {
            List<String> values = StringUtils.split(entry, ',', false);
            if (values.size() == 2) {
                try {
                    String key = values.get(0);
                    long timestamp = Long.parseLong(values.get(1));
                    snapshot.entries.add(new CacheEntry(key, timestamp));
                } catch (NumberFormatException e) {}
            }
        }

        if (trimEntries()) {
            persistEntries();
        }
    }

    /**
     * A new entry replaces any with the same key, so storing a pass again updates its timestamp
     * instead of duplicating it; the backward loop keeps indexes valid while removing.
     */
    public void addEntries(CacheEntry... entries) {
        if (entries != null && entries.length > 0) {
            for (CacheEntry entry : entries) {
                for (int i = snapshot.entries.size() - 1; i >= 0; i--) {
                    if (snapshot.entries.get(i).key.equals(entry.key)) {
                        snapshot.entries.remove(i);
                    }
                }
                snapshot.entries.add(entry);
            }
            trimEntries();
            persistEntries();
        }
    }

    /**
     * Sorts newest first and drops from the end until 25 remain, so with 27 entries the two oldest
     * go. Returns whether anything was removed.
     */
    private boolean trimEntries() {
        Collections.sort(snapshot.entries);
        boolean trimmed = false;
        while (!snapshot.entries.isEmpty() && snapshot.entries.size() > 25) {
            trimmed = true;
            int pos = snapshot.entries.size() - 1;
            snapshot.entries.remove(pos);
        }

        return trimmed;
    }

    private void persistEntries() {
        StringBuilder entries = new StringBuilder();
        for (CacheEntry entry : snapshot.entries) {
            entries.append(entry.key)
                    .append(',')
                    .append(entry.timestamp)
                    .append(';');
        }

        prefsEditor.putString("entries", entries.toString()).apply();
    }

    /**
     * Orders by timestamp, newest first, then by key, so (a,200), (c,200), (b,100) sort as a, c,
     * b.
     */
    private static class CacheEntry implements Comparable {
        public final String key;
        public final long timestamp;

        public CacheEntry(String key, long timestamp) {
            this.key = key;
            this.timestamp = timestamp;
        }

        public int compareWith(CacheEntry other) {
            return timestamp > other.timestamp ? -1 : timestamp < other.timestamp ? 1 : key.compareTo(other.key);
        }

        @Override
        public int compareTo(Object o) {
            return compareWith((CacheEntry) o);
        }
    }

    private static class PassesSnapshot {
        public final List<CacheEntry> entries = new ArrayList<CacheEntry>();;
        public final Map<String, Pass> passesByKey = new HashMap<String, Pass>();;
        public String version;

        public PassesSnapshot(String version) {
            this.version = version;
        }

        @Override
        public Object clone() {
            return copy();
        }

        /**
         * Shallow copy: a new list and map holding the same CacheEntry and Pass objects, so the
         * main thread gets collections that a later background run does not alter.
         */
        public PassesSnapshot copy() {
            PassesSnapshot copy = new PassesSnapshot(version);

            copy.entries.addAll(entries);
            copy.passesByKey.putAll(passesByKey);

            return copy;
        }
    }

    private class LoadPassesTask extends AsyncTask<CacheEntry, Void, PassesSnapshot>  {
        /**
         * Creates the snapshot and reads the persisted entries only on the first run; later runs
         * merge into the existing snapshot.
         */
        protected PassesSnapshot load(CacheEntry... entries) {
            if (snapshot == null) {
                snapshot = new PassesSnapshot(OperatorInfo.getLocale());
                loadEntries();
            }

            addEntries(entries);
            rebuildCache();

            PassesSnapshot snapshot = PassesHistory.this.snapshot.copy();

            return snapshot;
        }

        /**
         * Runs on the main thread and rebuilds passes in entry order, newest first, skipping keys
         * that failed to parse. The listener is skipped only when the list was empty both before
         * and after.
         */
        protected void apply(PassesSnapshot snapshot) {
            version = snapshot.version;
            boolean empty = passes.isEmpty();
            passes.clear();

            for (CacheEntry entry : snapshot.entries) {
                Pass pass = snapshot.passesByKey.get(entry.key);

                if (pass != null) {
                    passes.add(pass);
                }
            }

            if (listener != null) {
                if (!empty || !passes.isEmpty()) {
                    listener.onLoaded();
                }
            }
        }

        @Override
        protected PassesSnapshot doInBackground(CacheEntry[] params) {
            return load(params);
        }

        @Override
        protected void onPostExecute(PassesSnapshot snapshot) {
            apply(snapshot);
        }
    }

    private File cacheFile(String key) {
        File file = new File(cacheDir, key);
        return file;
    }

    /**
     * An existing file is left as it is, since its name is the hash of its content. Bytes pass
     * through the cipher first and then Base64 into the file. out is set to null only after a
     * successful close, so on any failure the finally block closes the stream and deletes the
     * partial file.
     */
    private void writeFile(File file, byte[] data) throws IOException {
        if (file.exists()) {
            return;
        }
        OutputStream out = new FileOutputStream(file);
        try {
            out = new Base64OutputStream(out, Base64.NO_WRAP);

            if (encryptor != null) {
                out = new CipherOutputStream(out, encryptor);
            }

            out.write(data);

            out.close();
            out = null;
        } finally {
            IoUtils.closeQuietly(out);
            if (out != null) {
                file.delete();
            }
        }
    }

    /**
     * Reverses writeFile by reading the file, decoding Base64 and then decrypting, and parses the
     * JSON as a Pass under the given locale and timestamp. Each stream variable is cleared once a
     * wrapper takes it over, so finally closes only the outermost stream built so far. Any error
     * is logged and yields null.
     */
    private Pass readPass(File file, String key, long timestamp) {
        if (!file.exists()) {
            return null;
        }

        InputStream inputStream = null;
        Pass pass = null;

        JsonReader reader = null;
        InputStreamReader streamReader = null;
        BufferedInputStream in = null;
        try {
            in = new BufferedInputStream(inputStream = new FileInputStream(file));
            InputStream is = inputStream = new Base64InputStream(in, Base64.NO_WRAP);
            if (decryptor != null) {
                inputStream = new CipherInputStream(is, decryptor);
            }

            streamReader = new InputStreamReader(inputStream, "UTF-8");
            inputStream = null;

            reader = new JsonReader(streamReader);
            streamReader = null;
            pass = new Pass(reader, key, null, timestamp);
        } catch (Throwable e) {
            Logger.error("PassesHistory", "Failed to get pass from cache, error=", e.getMessage());
        } finally {
            IoUtils.closeQuietly(reader);
            IoUtils.closeQuietly(streamReader);
            IoUtils.closeQuietly(inputStream);
        }

        return pass;
    }
}
