/*
 * Holds one process-wide set of proxy and direct-routing settings, loaded once by init from a
 * properties file in the app's private files directory and written back to that same file. init
 * creates the single instance and fills it from the file, or from built-in values when no file can
 * be read; getInstance returns null until init has run. The fields are public and volatile, so
 * other threads read them directly. saveIfInitialized re-reads the file and overwrites the four
 * persisted keys with the current field values. ServerAddress keeps a host:port string and splits
 * it on demand.
 */
package com.opera.max.vpn;

import android.content.Context;
import android.content.pm.PackageManager;

import com.opera.max.util.DeviceInfo;
import com.opera.max.util.HostPort;
import com.opera.max.util.IoUtils;
import com.opera.max.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class BoostProperties {
    // Singleton
    private static BoostProperties instance = null;
    /**
     * Name of the file under Context.getFilesDir(); the readers and writeProperties all use this
     * same name.
     */
    private static final String fileName = "boost.properties";

    public volatile boolean flagF;
    public volatile boolean flagG;
    public volatile boolean flagH;
    public volatile String clientId;
    public volatile ServerAddress server;
    public volatile long expiredTime;
    public volatile boolean enabled;
    public volatile Map cache = new HashMap();
    public volatile String[] directPackageNames = new String[0];
    /**
     * TTL in milliseconds, 86400000 being 24 hours; loadTtl replaces it, and loadExpiredTime adds
     * it to the current time when no stored expiry exists.
     */
    public volatile long directTimeExpiredTtl = 86400000;
    /**
     * Absolute expiry in epoch milliseconds, starting at construction time plus one day;
     * loadExpiredTime overwrites it.
     */
    public volatile long directTimeExpired = new Date().getTime() + 86400000L;
    public String packageName;

    /**
     * Fallback for when openFileInput fails: creates the file if it is absent, so loading yields
     * an empty Properties instead of failing. Returns null if creating or opening throws.
     */
    private static InputStream openPropertiesStream(Context context) {
        InputStream propertiesFileStream = null;
        try {
            File configFile = new File(context.getFilesDir(), fileName);
            if (!configFile.exists())
                configFile.createNewFile();
            propertiesFileStream = new FileInputStream(configFile);
        } catch (Exception e) {
            Logger.wtf("BoostProperties", e);
        }
        return propertiesFileStream;
    }

    /**
     * Returns the parsed file, an empty Properties for an empty file, or null when no stream
     * opened or load threw; the stream is closed on both the success and the failure path.
     */
    private static Properties loadProperties(Context context) {
        InputStream loadPropStream = null;
        try {
            loadPropStream = context.openFileInput(fileName);
        } catch (FileNotFoundException ignore) {
            // The file does not exist on first run, so fall back to creating it.
            loadPropStream = openPropertiesStream(context);
        }
        Properties prop = null;
        if (loadPropStream != null) {
            prop = new Properties();
            try {
                prop.load(loadPropStream);
            } catch (IOException e) {
                Logger.wtf("BoostProperties", e);
                prop = null;
            }
            IoUtils.closeQuietly(loadPropStream);
        }

        return prop;
    }

    /**
     * Builds the server address from a fixed host; since that host has no colon, ServerAddress
     * appends port 443. Any exception ends the process with exit code -1.
     */
    private void initServer(Properties prop) {
        try {
            String host = null;
            if (null == host) {
                host = "proxy.example";
            }
            server = new ServerAddress(host);

        } catch (Exception e) {
            Logger.wtf("BoostProperties", e);
            System.exit(-1);
        }
    }

    private void resetExpiredTime(Properties prop) {
        expiredTime = 0L;
    }

    private void enableFlagF(Properties prop) {

        flagF = true;
    }

    private void enableFlagG(Properties prop) {

        flagG = true;
    }

    private void disableFlagH(Properties prop) {

        flagH = false;
    }

    /**
     * Reports whether the stored file lacks turbo.clientId, which tells init to write the file
     * back; clientId is set to a freshly generated value in either case.
     */
    private boolean isClientIdMissing(Context context, Properties prop) {
        String clientIdStr = prop.getProperty("turbo.clientId", null);
        clientId = generateClientId();
        return null == clientIdStr;
    }


    /**
     * Concatenates the device unique id with itself, so "ab12" becomes "ab12ab12".
     */
    private static String generateClientId() {
        String clientIdStr = DeviceInfo.getUniqueId();
        return clientIdStr + clientIdStr;
    }

    /**
     * Returns null until init has been called.
     */
    public synchronized static BoostProperties getInstance() {

        return instance;
    }

    /**
     * Only the first call does any work; later calls return at once, even when given a different
     * Context.
     */
    public synchronized static void init(Context context) {
        // load the information only once in the whole lifecycle of this app.
        if (null == instance) {
            instance = new BoostProperties();
            instance.packageName = context.getPackageName();
            Properties prop = loadProperties(context);
            if (null != prop) {
                // Must run before writeProperties, because it sets clientId, which is stored under
                // turbo.clientId.
                boolean writeBack = instance.isClientIdMissing(context, prop);

                instance.initServer(prop);
                instance.resetExpiredTime(prop);

                // loadTtl must come before loadExpiredTime, which adds directTimeExpiredTtl to the
                // current time when no expiry is stored.
                instance.loadPackageNames(prop);
                instance.loadTtl(prop);
                instance.loadExpiredTime(prop);
                instance.enableFlagF(prop);
                instance.enableFlagG(prop);
                instance.disableFlagH(prop);
                instance.setEnabled(isVersionMatch(context));

                // The file is rewritten here only when it lacked the client id; otherwise it stays
                // as read until saveIfInitialized.
                if (writeBack)
                    instance.writeProperties(context, prop);
            } else {
                // no properties could be loaded, use defaults
                instance.flagF = true;
                instance.flagG = true;
                instance.clientId = generateClientId();
                try {
                    instance.server = new ServerAddress("proxy.example");
                } catch (Exception e) {
                    Logger.wtf("BoostProperties", e);
                    System.exit(-1);
                }
                instance.expiredTime = 0L;
            }
        }
    }

    /**
     * Takes the app's versionCode, drops its last two digits and keeps the next four; the result
     * is true only when those four are all zero. Example: 1234567 gives 12345 % 10000 = 2345, so
     * false; 1000099 gives 10000 % 10000 = 0, so true. If the package lookup fails, the code stays
     * 0 and the result is true.
     */
    private static boolean isVersionMatch(Context context) {
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        int appVersionCode = (versionCode / 100) % 10000;
        return appVersionCode == 0;
    }

    private void setEnabled(boolean isVersionMatch) {
        this.enabled = isVersionMatch;
    }

    /**
     * Reads direct.time.expired.ttl as a long and defaults to one day in milliseconds; a value
     * that is not a valid long ends the process.
     */
    private void loadTtl(Properties prop) {
        try {
            String tmp = prop.getProperty("direct.time.expired.ttl", null);
            directTimeExpiredTtl = (null != tmp) ? Long.parseLong(tmp) : 86400000;
        } catch (Exception e) {
            Logger.error("BoostProperties", "Please check your direct.time.expired.tt propperty.");
            Logger.wtf("BoostProperties", e);
            System.exit(-1);
        }
    }

    /**
     * Uses the stored absolute expiry if present, otherwise now plus directTimeExpiredTtl; a
     * malformed number ends the process.
     */
    private void loadExpiredTime(Properties prop) {
        try {
            String tmp = prop.getProperty("direct.time.expired", null);
            directTimeExpired = (null != tmp) ? Long.parseLong(tmp) :
                    (new Date().getTime() + directTimeExpiredTtl);
        } catch (Exception e) {
            Logger.error("BoostProperties", "Please check your direct.time.expired propperty.");
            Logger.wtf("BoostProperties", e);
            System.exit(-1);
        }
    }

    /**
     * Strips all whitespace, then splits on commas, so " a, b ,c" gives {"a","b","c"}. A missing
     * key gives the empty string, and splitting that yields one empty element, not an empty array.
     */
    private void loadPackageNames(Properties prop) {
        try {
            String tmp = prop.getProperty("direct.package.names", "");
            tmp = tmp.replaceAll("\\s+", "");
            directPackageNames = tmp.split(",");
        } catch (Exception e) {
            Logger.error("BoostProperties", "Please check your direct.package.names propperty.");
            Logger.wtf("BoostProperties", e);
            System.exit(-1);
        }
    }

    /**
     * Appends a comma after every name, so {"a","b"} becomes "a,b,". On reading back, String.split
     * drops trailing empty strings, so loadPackageNames recovers {"a","b"}.
     */
    private String joinPackageNames() {
        StringBuilder sb = new StringBuilder();
        for (String tmp : directPackageNames) {
            sb.append(tmp);
            sb.append(',');
        }
        return sb.toString();
    }

    /**
     * Writes the current fields over the file only when the file can be read and init has already
     * created the instance. Other keys in the file survive, because the loaded Properties is
     * updated in place.
     */
    public synchronized static void saveIfInitialized(Context context) {
        Properties prop = loadProperties(context);
        BoostProperties singleton = getInstance();
        if (null != prop && null != singleton) {
            singleton.writeProperties(context, prop);
        }
    }

    /**
     * Sets the four persisted keys on the given Properties and stores the whole set. MODE_PRIVATE
     * replaces the file's previous contents. On a failed open or store the error is logged and the
     * labeled break leaves the block, while finally still closes the stream.
     */
    private void writeProperties(Context context, Properties prop) {
        switch_back:
        if (null != prop) {
            prop.setProperty("turbo.clientId", clientId);
            prop.setProperty("direct.package.names", joinPackageNames());
            prop.setProperty("direct.time.expired", Long.toString(directTimeExpired));
            prop.setProperty("direct.time.expired.ttl", Long.toString(directTimeExpiredTtl));
            FileOutputStream os = null;
            try {
                os = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                prop.store(os, null);
            } catch (Exception e) {
                Logger.wtf("BoostProperties", e);
                break switch_back;
            } finally {
                IoUtils.closeQuietly(os);
            }
        }
    }


    /**
     * Reads referrer.id straight from the file on each call and needs no init; it returns the
     * empty string when the key or the file is unavailable.
     */
    synchronized public static String getReferrerId(Context context) {
        Properties prop = loadProperties(context);
        if (null != prop)
            return prop.getProperty("referrer.id", "");
        else
            return "";
    }

    /**
     * The address is normalized by setAddress to contain a colon. All accessors are synchronized
     * on the instance, so a concurrent setAddress is never seen half done.
     */
    public static class ServerAddress {
        private String address;

        private ServerAddress(String address) {
            this.setAddress(address);
        }

        synchronized public String getAddress() {
            return this.address;
        }

        /**
         * Returns everything before the first colon, or the whole string when there is no colon or
         * it comes first; "h:8080" gives "h".
         */
        synchronized public String getHost() {
            String host;
            int separator = this.address.indexOf(":");
            host = ((separator > 0) ? this.address.substring(0, separator) : this.address);
            return host;
        }

        /**
         * Parses the text after the first colon, so "h:8080" gives 8080. A non-numeric part such
         * as "h:x" or "h:80:1", or having no separator, yields 443. After a successful parse, the
         * labeled break skips the fallback assignment.
         */
        synchronized public int getPort() {
            int port;
            int separator = this.address.indexOf(':');
            switch_back:
            if (separator > 0) {
                try {
                    port = Integer.valueOf(this.address.substring(separator + 1, this.address
                            .length()));
                    break switch_back;
                } catch (NumberFormatException e) {
                }
                port = 443;
            } else
                port = 443;

            return port;
        }

        synchronized public HostPort toNetAddress() {
            HostPort hp = HostPort.create(getHost(), getPort(), false);
            return hp;
        }

        /**
         * Appends ":443" only when there is no colon after the first character, so "h" becomes
         * "h:443" and "h:80" is kept; ":80" also gets the suffix.
         */
        synchronized public void setAddress(String address) {
            int separator = address.indexOf(":");
            if (separator > 0) {
                this.address = address;
            } else {
                this.address = address + ":443";
            }
        }
    }
}
