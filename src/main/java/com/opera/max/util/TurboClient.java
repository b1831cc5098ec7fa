/*
 * Opens one multiplexed SPDY-style connection to a proxy server and runs HTTP requests over it as
 * numbered streams. makeRequest gets or creates the current Session and blocks until that
 * session's background thread has connected, sent its hello and channel states, and had the
 * server's host accepted. It then returns a Request bound to a fresh odd stream id. The native
 * MiniSpdyParser encodes outgoing frames and turns incoming bytes into callbacks on Session, which
 * wake requests through semaphores and feed response bodies into queued input streams. Timers on a
 * per-session control thread enforce connect and idle deadlines and watch connectivity, while
 * server-pushed channel data is stored as checksums and forwarded to the main thread.
 */
package com.opera.max.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;

import com.opera.max.BoostApplication;
import com.opera.max.counters.state.ProxyHub;
import com.opera.max.ui.v2.AppSettings;
import com.opera.max.ui.v2.Settings2;
import com.opera.max.util.ServerRequests.ProxyConfig;
import com.opera.max.vpn.BoostProperties;
import com.opera.max.web.ConnectionBlocker;
import com.opera.max.web.ConnectivityMonitor;
import com.opera.max.web.PreinstallHandler;
import com.opera.max.web.RoamingMonitor;
import com.opera.max.web.ServerPing;
import com.opera.max.web.WebUsageManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Process-wide singleton that holds at most one current session, plus a set of sessions detached
 * from that slot that may still need killing; the public and slot-changing methods are
 * synchronized on the instance, and the private helpers are only called from those.
 */
public class TurboClient {
    private static TurboClient instance = null;

    /**
     * Sessions detached from the current slot, kept so the next getOrCreateSession can kill them;
     * trackSession adds and removes entries.
     */
    private final Set sessions = new HashSet();
    private Session session;
    /**
     * Null when TLS setup failed in the constructor; openSocket then refuses TLS connections with
     * a GeneralSecurityException.
     */
    private final SSLContext sslContext;

    /**
     * Turns a failed state check into an IOException, so protocol misuse reaches callers through
     * the same exception path as I/O errors.
     */
    private static void checkCondition(boolean condition, String error) throws IOException {
        if (!condition) {
            throw new IOException(error);
        }
    }

    /**
     * A timeout of zero or less waits without limit, otherwise the wait gives up after that many
     * milliseconds; interruption is reported as IOException and, as with any caught
     * InterruptedException, the thread's interrupt flag is left cleared.
     */
    private static void acquireWithTimeout(Semaphore semaphore, long timeout) throws IOException {
        try {
            if (timeout > 0L) {
                if (!semaphore.tryAcquire(timeout, TimeUnit.MILLISECONDS)) {
                    throw new IOException("acquire semaphore timeout");
                }
            } else {
                semaphore.acquire();
            }
        } catch (InterruptedException e) {
            throw new IOException("acquire semaphore was interrupted");
        }
    }

    /**
     * Lazily created on first use; synchronized on the class so concurrent first calls get the
     * same instance.
     */
    public static synchronized TurboClient getInstance() {
        if (instance == null) {
            instance = new TurboClient();
        }

        return instance;
    }

    /**
     * Blocks in connectSession until the session is ready or has failed. The returned request
     * already carries the scheme, host and url pseudo-headers, with the host taken from the
     * session's primary route; the caller adds headers and then calls sendWithMethod or
     * openOutputStream. Any IOException is logged and rethrown unchanged.
     */
    public ServerRequests.HttpRequest makeRequest(String url, long timeout) throws IOException {
        Logger.debug("TurboClient", "makeRequest: ", url);
        try {
            Session session = this.connectSession();
            // The semaphore starts with no permits; handleHeaders releases one when the response
            // headers arrive, and getResponse waits for it.
            Request request = new Request(new Semaphore(0), timeout, session, session.allocateStreamId());
            request.headers.put("scheme", "http");
            request.headers.put("host", session.config.getPrimaryRoute().getHost());
            request.headers.put("url", url);
            return request;
        } catch (IOException e) {
            Logger.error("TurboClient", "IOException in makeRequest: ", e, " cause: ", e.getCause());
            throw e;
        }
    }

    /**
     * Same path as Session.handleDCChannel, but for channel data that arrives from outside the
     * socket: stores the checksum for the channel and posts the body to the main thread. LAST only
     * terminates lists and is ignored; unlike handleDCChannel, a null body is passed on as null.
     */
    public static void notifyPush2(DCChannelId id, int checksum, byte[] body) {
        Logger.debug("TurboClient", "notifyPush(): id=", id, ", checksum=", checksum,
                ", data=", body, ", length=", body != null ? body.length : 0);
        if (id != DCChannelId.LAST) {
            DCChannelState state = DCChannelState.update(id, checksum);
            DCChannelMessage message = new DCChannelMessage(state, body);
            postToApp(message);
        }
    }

    /**
     * Runs ServerPing.startPing on the main handler, so message consumers never run on the
     * caller's thread, which for handleDCChannel is the session's socket reader.
     */
    private static void postToApp(final DCChannelMessage message) {
        MainHandler.getInstance().getHandler().post(new Runnable() {
            public void run() {
                ServerPing.startPing(message);
            }
        });
    }

    /**
     * The TLS context trusts only the single embedded CA from createTrustManagerFactory, not the
     * system store. A setup failure is logged rather than thrown, so the singleton is still
     * created and sessions without TLS still work.
     */
    private TurboClient() {
        SSLContext ssl;

        try {
            ssl = SSLContext.getInstance("TLS");
            TrustManagerFactory tmf = createTrustManagerFactory();
            ssl.init(null, tmf.getTrustManagers(), null);
        } catch (GeneralSecurityException e) {
            Logger.error("TurboClient", "Could not set up ssl context:", e);
            ssl = null;
        }

        sslContext = ssl;
    }

    /**
     * Called by the idle timer. idle is true only when the session is still the current one: a
     * detached session is killed at its next check, and the current one only after its idle
     * deadline has passed. The slot is cleared only when the current session was actually
     * released.
     */
    private synchronized void releaseSession(Session session) {
        boolean idle = (this.session == session);
        if (session.tryRelease(idle) && idle) {
            this.session = null;
        }
    }


    /**
     * Called by the connect timer every 15 s; once checkConnectTimeout has killed a session that
     * missed its deadline, the slot is freed so the next makeRequest builds a new session.
     */
    private synchronized void clearTimedOutSession(Session session) {
        if (session.checkConnectTimeout() && this.session == session) {
            this.session = null;
        }
    }

    /**
     * remove, or a session that is already killed, drops it from the detached set; otherwise it is
     * remembered so killAllSessions can end it later.
     */
    private void trackSession(Session session, boolean remove) {
        if (remove || session.killed) {
            this.sessions.remove(session);
        } else {
            this.sessions.add(session);
        }
    }

    /**
     * Kills every detached session that is not yet killed. It runs at the start of
     * getOrCreateSession, so detached sessions are killed no later than the next request.
     */
    private void killAllSessions() {
        Iterator<Session> i = sessions.iterator();
        while (i.hasNext()) {
            Session s = i.next();
            if (!s.killed) s.kill();
        }
        this.sessions.clear();
    }

    /**
     * Detaches the current session and posts a kill with no delay on its control thread. A session
     * not yet killed is first added to the detached set, so the next getOrCreateSession kills it
     * if the posted kill has not run.
     */
    public synchronized void closeSession() {
        if (session != null) {
            trackSession(session, session.killed);
            session.scheduleKill(0);
            session = null;
        }
    }

    /**
     * kill true forgets the session in the detached set, and false keeps it there for a later
     * kill; either way it stops being the current session, so no new request is handed to it.
     */
    private synchronized void removeSession(Session session, boolean kill) {
        trackSession(session, kill);
        if (session == this.session) {
            this.session = null;
        }
    }

    /**
     * The current session is reused only while its hello properties still match (same SIM MCC/MNC
     * and same extras) and a freshly read ProxyConfig equals the copy taken when the session was
     * built; in that case its idle deadline, if armed, is pushed back three minutes. Otherwise the
     * old session is killed and a new one is built, which starts its threads and begins connecting
     * before this returns.
     */
    private synchronized Session getOrCreateSession() throws IOException {
        Session result;

        killAllSessions();

        ProxyConfig proxyConfig = new ProxyConfig();

        if (this.session != null) {
            if (this.session.hello.isValid() && proxyConfig.isSameConfig(this.session.configCopy)) {
                this.session.refreshIdleTimer();
                return this.session;
            } else {
                this.session.kill();
                this.session = null;
            }
        }

        // If the constructor throws, the IOException propagates and the slot stays null, because
        // it was already cleared or empty.
        this.session = new Session(proxyConfig);
        result = this.session;

        return result;
    }

    /**
     * Not synchronized, so other callers can use the instance while this thread waits for the
     * handshake. setReady reports the outcome either as ready with no error or as an error, which
     * is rethrown here wrapped in an IOException.
     */
    private Session connectSession() throws IOException {
        Session proxySession = getOrCreateSession();

        try {
            proxySession.waitReady();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }

        if (proxySession.error != null) {
            throw new IOException(proxySession.error);
        }

        if (!proxySession.ready) {
            throw new IOException("Could not make a session for an unknown reason");
        }

        return proxySession;
    }

    /**
     * Builds an in-memory keystore holding one embedded X.509 certificate under a fixed alias and
     * initialises a default-algorithm factory from it, so peer chains are validated against that
     * certificate alone. A keystore IOException is rewrapped as GeneralSecurityException, so the
     * constructor has one failure type to handle.
     */
    private static TrustManagerFactory createTrustManagerFactory() throws GeneralSecurityException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory
                .getDefaultAlgorithm());

        Certificate caCert = CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(
                        ("-----BEGIN CERTIFICATE-----\n" +
                                "MIIDkDCCAngCCQDCjQXPn8LQxDANBgkqhkiG9w0BAQsFADCBiTELMAkGA1UEBhMC\n" +
                                "Q04xEDAOBgNVBAgMB0JlaUppbmcxCzAJBgNVBAcMAkJKMQ8wDQYDVQQKDAZPdXBl\n" +
                                "bmcxFjAUBgNVBAsMDUxpdSBMaWFuZyBCYW8xEDAOBgNVBAMMB3NoaWhhb2YxIDAe\n" +
                                "BgkqhkiG9w0BCQEWEXNoaWhhb2ZAb3BlcmEuY29tMB4XDTE2MDYyMDA4MDc1OFoX\n" +
                                "DTI2MDYxODA4MDc1OFowgYkxCzAJBgNVBAYTAkNOMRAwDgYDVQQIDAdCZWlKaW5n\n" +
                                "MQswCQYDVQQHDAJCSjEPMA0GA1UECgwGT3VwZW5nMRYwFAYDVQQLDA1MaXUgTGlh\n" +
                                "bmcgQmFvMRAwDgYDVQQDDAdzaGloYW9mMSAwHgYJKoZIhvcNAQkBFhFzaGloYW9m\n" +
                                "QG9wZXJhLmNvbTCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBALosXot4\n" +
                                "nBCnrrS7SgEa+BErO3COUmJrp7IwO871HADX2x/PLgcnD944QOXlhCVx1skjUlX2\n" +
                                "d7QHpyloIhASlzdkRjL4g+miSGJeGL04Wtg9shoH55yj9h4H5L1DXLEMjFNlikum\n" +
                                "huRTdP52rFOav9zZ8YCAT47lNZ+QAnIuoxShIcorKyUvYiexOYVuZ528RHwGWuKx\n" +
                                "OaTDzT7nW7R1Sab8+jdCsH23HnZfl8nMan9zRDAwMaUN34RjRfSv2+fv2/hqU+3v\n" +
                                "DzgvrBgYR0RNnJxJgvKlQBgeaIExjF9TBQjaTXxy4V3ZTss7uJC1BfhjjiJwFLGy\n" +
                                "b+cN+kKWiBy3TXcCAwEAATANBgkqhkiG9w0BAQsFAAOCAQEAHTYYKd1amCkez7+H\n" +
                                "MdMvwDiF34LCqgVGwEAc0HCep9WRk3M+8aCwwegmYH6YPmYoKZgbaz48DMSOmnd1\n" +
                                "40XmHTlHKl7nkZhg8ukIiu0yW5ZUHCcwUWfBwhbVYS2uwixe1uwegFF0A4Z1UtUw\n" +
                                "fNqTfImg/Ym2EFLpQ2hWFejHHWqPVuF9u/BvdftCo5UNp9PSDo2sKthOkr9JYX03\n" +
                                "o137L+zxgVkVePLphyh2EiRuN0de+3gNBClwgy4oYN3Ym8mcK/XFG68Oh1KhXp4/\n" +
                                "fkjjihvgMu9PBXkcGCiVazci5RPRazEq3DFPOmTTHfWxydryqpwKTbh8Qg3ZPXT8\n" +
                                "GkaIUA==\n" +
                                "-----END CERTIFICATE-----").getBytes()
                ));

        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty keystore instead of reading one from a stream.
            keyStore.load(null);
            keyStore.setCertificateEntry("TURBO_CA", caCert);
            tmf.init(keyStore);
        } catch (IOException e) {
            throw new GeneralSecurityException(e);
        }

        return tmf;
    }

    /**
     * Callers treat a null result as no network: getNetworkType maps it to -1 and toConnectionType
     * to 0.
     */
    private static NetworkInfo getActiveNetworkInfo() {
        ConnectivityMonitor connectivityMonitor = ConnectivityMonitor.getInstance(BoostApplication.getAppContext());
        return connectivityMonitor.getNetworkInfo();
    }

    /**
     * -1 is the no-network marker that openSocket and handleInitError test for.
     */
    private static int getNetworkType(NetworkInfo networkInfo) {
        return networkInfo != null ? networkInfo.getType() : -1;
    }

    private static int getCurrentNetworkType() {
        return getNetworkType(getActiveNetworkInfo());
    }

    public static int getConnectionType() {
        NetworkInfo networkInfo = getActiveNetworkInfo();
        return toConnectionType(networkInfo);
    }

    /**
     * Maps the network to the code sent to the server: 1 for ethernet, 2 for Wi-Fi, and 3, 4 or 5
     * for mobile on 2G, 3G or 4G. No network, any other type, or a mobile generation outside those
     * three gives 0. For example, a mobile network that the roaming monitor reports as 3G yields
     * 4.
     */
    private static int toConnectionType(NetworkInfo networkInfo) {
        int result = 0;

        if (networkInfo != null) {
            switch (networkInfo.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    result = 2;
                    break;

                case ConnectivityManager.TYPE_MOBILE:
                    RoamingMonitor.NetworkType networkType = RoamingMonitor.getInstance(BoostApplication.getAppContext()).getNetworkType();
                    if (networkType == RoamingMonitor.NetworkType.NETWORK_TYPE_2G) {
                        result = 3;
                    } else if (networkType == RoamingMonitor.NetworkType.NETWORK_TYPE_3G) {
                        result = 4;
                    } else if (networkType == RoamingMonitor.NetworkType.NETWORK_TYPE_4G) {
                        result = 5;
                    }
                    break;

                case ConnectivityManager.TYPE_ETHERNET:
                    result = 1;
                    break;
            }
        }

        return result;
    }

    /**
     * Snapshot of the client identity sent in the hello frame. The SIM operator codes and extras
     * are captured at construction, and isValid compares them with fresh values, so a SIM change
     * or a change in extras makes getOrCreateSession replace the session.
     */
    public static class HelloProperties {
        public final String uid;
        public final String brand;
        public final String platform;
        public final String product;
        public final String version;
        public final String device;
        public final String mcc;
        public final String mnc;
        private final Map extras;

        public HelloProperties() {
            BoostProperties props = BoostProperties.getInstance();
            Pair<String, String> mccmnc = getMccMnc();
            uid = props.clientId;
            brand = "safedata_1_0";
            platform = "android";
            product = props.packageName;
            version = getVersion();
            device = Build.MANUFACTURER + " " + Build.MODEL;
            mcc = mccmnc.first;
            mnc = mccmnc.second;
            extras = getExtras();
        }

        /**
         * Always holds install_referrer (possibly null) and pass_version "2", plus debug headers
         * from the setting, given as key:value pairs separated by '|'. For example "A:
         * 1|B:2|bad|:x" adds A=1 and B=2, because entries without a colon or with an empty key are
         * dropped. Later keys overwrite earlier ones, including the two fixed ones.
         */
        private Map getExtras() {
            Map map = new HashMap();
            String referrer = getReferrer();
            map.put("install_referrer", referrer);
            map.put("pass_version", String.valueOf(2));

            String debugHeaders = Settings2.getExistingInstance().debugExtraHeaders.get();
            if (!TextUtils.isEmpty(debugHeaders)) {
                // The pipe is escaped because split takes a regular expression, where an unescaped
                // | means alternation.
                String[] headers = debugHeaders.split("\\|");
                for (String header : headers) {
                    int p = header.indexOf(':');
                    if (p >= 0) {
                        String key = header.substring(0, p).trim();
                        String value = header.substring(p + 1).trim();
                        if (!key.isEmpty()) {
                            map.put(key, value);
                        }
                    }
                }
            }
            return map;
        }

        /**
         * Reads fresh values on every call, so each check repeats the SIM lookup and rebuilds the
         * extras map, including the referrer and the debug-header setting. MCC and MNC may be null
         * on both sides, because getMccMnc returns nulls for a missing or oddly sized operator
         * string.
         */
        public boolean isValid() {
            Pair<String, String> mccmnc = getMccMnc();
            return StringUtils.equalsNullSafe(mcc, mccmnc.first)
                    && StringUtils.equalsNullSafe(mnc, mccmnc.second)
                    && extras.equals(getExtras());
        }

        /**
         * Returns null if the package manager cannot find the app's own package.
         */
        private static String getVersion() {
            String version = null;
            try {
                Context context = BoostApplication.getAppContext();
                PackageManager pm = context.getPackageManager();
                PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
                version = info.versionName;
            } catch (PackageManager.NameNotFoundException e) {
            }
            return version;
        }

        /**
         * Splits the SIM operator string into its first three characters as MCC and the remainder
         * as MNC, for example "123456" gives ("123", "456") and "12345" gives ("123", "45"); a
         * null string, or any length other than 5 or 6, gives (null, null).
         */
        private static Pair<String, String> getMccMnc() {
            String mcc = null;
            String mnc = null;
            SimCardTracker simCardTracker = SimCardTracker.getInstance(BoostApplication.getAppContext());
            String operatorPair = simCardTracker.getSimOperator();
            if (operatorPair != null && (operatorPair.length() == 5 || operatorPair.length() == 6)) {
                mcc = operatorPair.substring(0, 3);
                mnc = operatorPair.substring(3);
            }
            return Pair.create(mcc, mnc);
        }

        /**
         * URL-decodes the stored referrer as UTF-8. If decoding fails the raw value is kept, and
         * null passes through unchanged.
         */
        private static String getReferrer() {
            String referrer = PreinstallHandler.getInstance(BoostApplication.getAppContext()).getReferrer();

            if (referrer != null) {
                try {
                    referrer = URLDecoder.decode(referrer, "UTF-8");
                } catch (Exception e) {
                }
            }

            return referrer;
        }

        /**
         * Serialises extras as a flat list of length-prefixed strings: a 4-byte count of twice the
         * entry count, then each key and value as a 4-byte length followed by its bytes in the
         * platform default charset. Integers use native byte order. For example, the single entry
         * a=bc packs as count 2, length 1, 'a', length 2, 'b', 'c', which is 15 bytes. Null or
         * empty strings are written as length 0 with no bytes.
         */
        public byte[] getPackedExtras() {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] counter = new byte[4];
            ByteBuffer counterBuffer = ByteBuffer.wrap(counter);
            counterBuffer.order(ByteOrder.nativeOrder());

            try {
                ((Buffer) counterBuffer).rewind();
                // Counts strings, not pairs: two for each entry.
                counterBuffer.putInt(extras.size() * 2);
                buffer.write(counter);
                Iterator<?> i = extras.entrySet().iterator();
                while (i.hasNext()) {
                    Map.Entry<String, String> entry = (Map.Entry<String, String>) i.next();
                    String key = entry.getKey();
                    if (TextUtils.isEmpty(key)) {
                        ((Buffer) counterBuffer).rewind();
                        counterBuffer.putInt(0);
                        buffer.write(counter);
                    } else {
                        ((Buffer) counterBuffer).rewind();
                        counterBuffer.putInt(key.getBytes().length);
                        buffer.write(counter);
                        buffer.write(key.getBytes());
                    }
                    String value = entry.getValue();
                    if (TextUtils.isEmpty(value)) {
                        ((Buffer) counterBuffer).rewind();
                        counterBuffer.putInt(0);
                        buffer.write(counter);
                    } else {
                        ((Buffer) counterBuffer).rewind();
                        counterBuffer.putInt(value.getBytes().length);
                        buffer.write(counter);
                        buffer.write(value.getBytes());
                    }
                }
                return buffer.toByteArray();
            } catch (Exception e) {
                ((Buffer) counterBuffer).rewind();
                counterBuffer.putInt(0);
                return counter;
            }
        }
    }

    /**
     * Pairs a channel id with the checksum of the data the client holds for it. Only the pass and
     * routing channels have persisted checksums in AppSettings, and every other channel reports 0.
     */
    public static class DCChannelState {
        public final DCChannelId id;
        public final int checksum;

        private DCChannelState(DCChannelId id, int checksum) {
            this.id = id;
            this.checksum = checksum;
        }

        public static DCChannelState getEmpty(DCChannelId id) {
            return new DCChannelState(id, 0);
        }

        /**
         * Reads the stored checksum for the two persisted channel groups and narrows the setting
         * value to int.
         */
        public static DCChannelState get(DCChannelId id) {
            int checksum = 0;
            switch (id) {
                case ACTIVE_PASSES:
                case ACTIVE_PASSES_SYNC:
                    checksum = (int) AppSettings.getSettings().activePassesChecksum.get();
                    break;
                case TRAFFIC_ROUTING_RULES:
                case TRAFFIC_ROUTING_SYNC:
                    checksum = (int) AppSettings.getSettings().trafficRoutingChecksum.get();
                    break;
                default:
                    break;
            }
            return new DCChannelState(id, checksum);
        }

        /**
         * Persists the new checksum for the pass and routing channels, so the next
         * sendDCChannelStates reports it; other channels are only wrapped, not stored.
         */
        public static DCChannelState update(DCChannelId id, int checksum) {
            switch (id) {
                case ACTIVE_PASSES:
                case ACTIVE_PASSES_SYNC:
                    AppSettings.getSettings().activePassesChecksum.set(checksum);
                    break;
                case TRAFFIC_ROUTING_RULES:
                case TRAFFIC_ROUTING_SYNC:
                    AppSettings.getSettings().trafficRoutingChecksum.set(checksum);
                    break;
                default:
                    break;
            }
            return new DCChannelState(id, checksum);
        }
    }

    /**
     * Payload handed to ServerPing on the main thread; data is never null from handleDCChannel but
     * may be null from notifyPush2.
     */
    public static class DCChannelMessage {
        public final DCChannelState state;
        public final byte[] data;

        public DCChannelMessage(DCChannelState state, byte[] data) {
            this.state = state;
            this.data = data;
        }
    }

    /**
     * Thrown by handleHost when the accepted host cannot be used; handleInitError retries it
     * unconditionally, as long as the session is not killed, has a network and is not yet ready.
     */
    public static class SessionException extends IOException {
        public SessionException(String message) {
            super(message);
        }
    }

    /**
     * Wire values of the data channels; all eight values are distinct. LAST terminates the state
     * list sent by sendDCChannelStates and is ignored when received.
     */
    public enum DCChannelId {
        TRAFFIC_ROUTING_RULES(0),
        HTTP_PING(1),
        TIME_SYNC(2),
        ACTIVE_PASSES(3),
        ACTIVE_PASSES_SYNC(4),
        TRAFFIC_ROUTING_SYNC(5),
        LAST(0xFE),
        TEST(0xFF);

        public final int value;

        /**
         * Linear search over the eight constants; returns null for an unknown value so
         * handleDCChannel can drop it.
         */
        static public DCChannelId find(int value) {
            for (DCChannelId id : DCChannelId.values()) {
                if (id.value == value) return id;
            }

            return null;
        }

        private DCChannelId(int val) {
            value = val;
        }
    };

    /**
     * One proxy connection. This Thread is the socket reader, and a separate HandlerThread runs
     * timers and connectivity callbacks. The reader connects, sends hello and channel states, then
     * feeds socket bytes to the parser under the session monitor, so parser callbacks run on the
     * reader holding that monitor. socketLock, connectLock, idleLock and readyLock guard the
     * socket, the connect deadline, the idle deadline and readiness respectively.
     */
    private static class Session extends Thread implements MiniSpdySession {
        public final ProxyConfig config;
        /**
         * configCopy is taken at construction; getOrCreateSession compares it with a fresh config,
         * and the primary host is read from it. config is the instance passed to
         * handleConnectionError and resetRoutes on retries.
         */
        public final ProxyConfig configCopy;
        public final HelloProperties hello;
        /**
         * error and ready are written together in setReady under readyLock.
         */
        public volatile Throwable error;
        public volatile boolean ready;
        /**
         * VPN state sampled in openSocket; handleHost and handleInitError compare against it to
         * detect a change during the connect.
         */
        private boolean vpnEnabled;
        private volatile boolean killed;
        /**
         * Network type captured when the socket was opened, -1 for none; a later mismatch means
         * the session was built on a different network.
         */
        private volatile int networkType;
        private volatile int connectionType;
        private final boolean useSsl;
        private volatile Socket socket;
        /**
         * Result of shouldRouteSocket for the current socket; it decides whether traffic is
         * counted by a TrafficReporter.
         */
        private boolean socketProtected;
        private volatile OutputStream outputStream;
        private final Object socketLock = new Object();
        private final Object connectLock = new Object();
        /**
         * 0 means no connect deadline is armed; otherwise it is an elapsedRealtime instant in
         * milliseconds.
         */
        private long connectDeadline;
        private final RepeatableTask connectTimer;
        private final Object idleLock = new Object();
        /**
         * 0 means the idle timer is stopped; otherwise it is the elapsedRealtime instant at which
         * an idle session may be released.
         */
        private volatile long idleDeadline;
        private final RepeatableTask idleTimer;
        private final RepeatableTask killTimer;
        private final ControlThread controlThread = new ControlThread();
        /**
         * Client stream ids start at 1 and step by 2, so they are odd: 1, 3, 5 and so on.
         */
        private final AtomicInteger streamIdCounter = new AtomicInteger(1);
        /**
         * requests maps stream id to a request still waiting for headers, and streams maps stream
         * id to a body stream still receiving data; the idle state depends on both being empty.
         */
        private final SparseArray requests = new SparseArray<Request>();
        private final SparseArray streams = new SparseArray<Request.ResponseDataStream>();

        /**
         * Registered in handleHost. Any VPN state change detaches the session so the next request
         * builds a new one; this session keeps running until it is killed.
         */
        private final ProxyHub.StateListener vpnListener = new ProxyHub.StateListener() {

            @Override
            public void onStateChanged(boolean newEnabled) {
                getInstance().removeSession(Session.this, killed);
            }
        };

        private final MiniSpdyParser parser = new MiniSpdyParser(this);

        /**
         * The control thread is started first because the timers need its looper;
         * HandlerThread.getLooper blocks until the looper is prepared and returns null if the
         * thread is not alive. run() is launched by start() only after all three timers exist, and
         * it begins connecting.
         */
        public Session(ProxyConfig newConfig) throws IOException {
            config = newConfig;
            configCopy = newConfig.copy();
            hello = new HelloProperties();

            BoostProperties bp = BoostProperties.getInstance();
            // bp.flagG selects whether the proxy socket is wrapped in TLS.
            useSsl = bp.flagG;

            controlThread.start();
            Looper looper = controlThread.getLooper();
            if (looper == null) {
                throw new IOException("Control thread looper is null");
            }
            controlThread.looper = looper;
            // Periodic connect-deadline check, posted by startConnectTimer and re-posted by
            // checkConnectTimeout.
            connectTimer = new RepeatableTask(looper) {
                @Override
                protected void execute2() {
                    getInstance().clearTimedOutSession(Session.this);
                }
            };
            // Periodic idle check; releaseSession decides between releasing and re-posting.
            idleTimer = new RepeatableTask(looper) {
                @Override
                protected void execute2() {
                    getInstance().releaseSession(Session.this);
                }
            };
            // Delayed kill used by closeSession and updateConnectionState; it forgets the session
            // in the detached set and closes it.
            killTimer = new RepeatableTask(looper) {
                @Override
                protected void execute2() {
                    getInstance().removeSession(Session.this, true);
                    kill();
                }
            };
            start();
        }

        /**
         * Atomic, so concurrent makeRequest calls always get distinct ids.
         */
        public int allocateStreamId() {
            return streamIdCounter.getAndAdd(2);
        }

        /**
         * The endpoint sent is what the connection manager maps the primary host to, and the
         * packed extras travel with the hello properties. It runs under the session monitor, and
         * the frame reaches the socket only when the following flushOutput drains the parser.
         */
        private void sendHello2() {
            String primaryEndpoint = ServerRequests.getConnectionManager().getHost(configCopy.routes.primary.getHost());
            Logger.debug("TurboClient", "sendHello: ", hello, " host: ", primaryEndpoint);
            parser.sendHello(hello, primaryEndpoint, connectionType, hello.getPackedExtras());
        }

        /**
         * Reports the client's checksum for each of the three subscribed channels, followed by a
         * LAST entry with checksum 0 as terminator. For example, stored routing checksum 7 and
         * passes checksum 9 send [TRAFFIC_ROUTING_SYNC 7, ACTIVE_PASSES_SYNC 9, HTTP_PING 0, LAST
         * 0].
         */
        private void sendDCChannelStates() {
            DCChannelState[] states = new DCChannelState[dcChannelIds.length + 1];

            for (int i = 0; i < dcChannelIds.length; ++i) {
                states[i] = DCChannelState.get(dcChannelIds[i]);
            }

            states[dcChannelIds.length] = DCChannelState.getEmpty(DCChannelId.LAST); // terminate

            parser.sendDCChannels(states);
        }

        /**
         * Every send path and every waiting reader checks this after taking the monitor, so once
         * kill has run they fail instead of touching the closed socket.
         */
        public void checkNotKilled() throws IOException {
            if (killed) {
                throw new IOException("SPDY session is killed");
            }
        }

        @Override
        public void stopStream(int streamId) {
            Logger.debug("TurboClient", "stopStream ", streamId);
        }

        /**
         * Called by the parser when the server names its host, which completes the handshake. Each
         * failed check throws SessionException, which handleInitError retries unless the session
         * is killed. A false cancelConnectTimer means the deadline was already cleared, and a VPN
         * state or network type that differs from openSocket's values means the socket was opened
         * on stale routing. On success the idle timer and connectivity monitoring start, and
         * waiting makeRequest callers are woken.
         */
        @Override
        public void handleHost(String host) throws SessionException {
            Logger.debug("TurboClient", "handleHost: " + host + " => authenticated turbo2");
            if (!cancelConnectTimer()) {
                throw new SessionException("timeout");
            }

            ProxyHub vpn = ProxyHub.getInstance();

            // Passes the opposite of the VPN state seen at connect; a false return is treated as
            // the state having changed in the meantime.
            if (!vpn.registerListener(vpnListener, !vpnEnabled)) {
                Logger.debug("TurboClient", "VPN running state changed while connecting to Turbo - re-connect");
                throw new SessionException("vpn state change");
            }

            int networkType = getCurrentNetworkType();
            if (this.networkType != networkType) {
                Logger.debug("TurboClient", "Network type changed while connecting to Turbo - re-connect");
                throw new SessionException("wrong network type");
            }

            if (!ServerRequests.getConnectionManager().registerConnection(configCopy.routes.primary.getHost(), host, 0)) {
                throw new SessionException("could not register host");
            }

            startIdleTimer();
            controlThread.setRunning(true);
            setReady(null);
        }

        /**
         * Unknown ids and the LAST terminator are dropped. A null body becomes an empty array, so
         * consumers always get a non-null array from this path, and the checksum is persisted
         * before the message is posted.
         */
        @Override
        public void handleDCChannel(int id, int checksum, byte[] body) {
            DCChannelId channelId = DCChannelId.find(id);

            Logger.debug("TurboClient", "handleDCChannel ", channelId, " checksum=", checksum,
                    " size=", body != null ? body.length : 0, " data=", body);

            if (channelId == null || channelId == DCChannelId.LAST) {
                return;
            }

            if (body == null) {
                body = new byte[0];
            }

            DCChannelState state = DCChannelState.update(channelId, checksum);
            DCChannelMessage message = new DCChannelMessage(state, body);
            postToApp(message);
        }

        /**
         * Pushed streams are only logged; nothing is stored or delivered for them.
         */
        @Override
        public void handlePushedStream(int id, int associatedId, boolean fin, Map headers) {
            Logger.debug("TurboClient", "handlePushedStream", id, headers);
        }

        /**
         * Matches the reply to its waiting request by stream id and ignores unknown ids. With fin
         * set, the response has no body, so no data stream is created and open() returns an empty
         * stream. Otherwise the request's semaphore is reused by the body stream, and the stream
         * is registered for later data frames. The request gets its response before its semaphore
         * is released, so getResponse never wakes to a null response.
         */
        @Override
        public void handleHeaders(int id, boolean fin, Map headers, int sizeHint) {
            if (headers == null) {
                headers = new HashMap();
            }
            Request request = (Request) requests.get(id);
            Logger.debug("TurboClient", "handleHeaders id=", id, " foundReq=", request != null, " finished=", fin, " headers=", headers, " dataSize=", sizeHint);
            if (request != null) {
                Request.Response response = new Request.Response(this, id, headers, fin ? null : request.semaphore, request.timeoutMs);
                requests.remove(id);
                request.response = response;

                if (!fin) {
                    streams.put(id, response.dataStream);
                }

                updateIdleState();
                request.semaphore.release();
            }
        }

        /**
         * Frames for streams that are not registered (already finished, removed after a timeout,
         * or never opened) are dropped. On fin the stream is unregistered before its data is
         * queued, so the session can count as idle while the consumer still has queued bytes to
         * read.
         */
        @Override
        public void handleDataFrame(int id, boolean fin, byte[] data) {
            if (data == null) {
                data = new byte[0];
            }
            Request.ResponseDataStream dataStream = (Request.ResponseDataStream) streams.get(id);
            Logger.debug("TurboClient", "handleDataFrame id=", id, " stream=", dataStream != null, " finished=", fin, " size=", data.length);
            if (dataStream != null) {
                if (fin) {
                    streams.remove(id);
                    updateIdleState();
                }

                dataStream.offerData(data, fin);
            }
        }

        /**
         * Called when getResponse times out. A request still waiting for headers is dropped; if
         * the headers already arrived, its body stream is dropped instead, so late frames for that
         * id are ignored.
         */
        public void removeRequest(Request request) {
            synchronized (this) {
                if (requests.get(request.streamId) == request) {
                    requests.remove(request.streamId);
                    updateIdleState();
                } else if (request.response != null && request.response.dataStream != null) {
                    removeResponseStream(request.response.dataStream);
                }
            }
        }

        /**
         * The identity check keeps a stale stream object from removing a different stream that is
         * registered under the same id.
         */
        public void removeResponseStream(Request.ResponseDataStream dataStream) {
            synchronized (this) {
                if (streams.get(dataStream.streamId) == dataStream) {
                    streams.remove(dataStream.streamId);
                    updateIdleState();
                }
            }
        }

        /**
         * Runs on the control thread on connectivity or roaming changes and from the keep-alive
         * task. A change of network type, including to none (-1), retires the session: it is
         * detached, monitoring stops, and a kill is scheduled 30 s later. Otherwise only the
         * connection type is refreshed; for example, a mobile network moving from 3G to 4G changes
         * 4 to 5, which is reported to the server.
         */
        private void updateConnectionState() {
            NetworkInfo networkInfo = getActiveNetworkInfo();
            int networkType = getNetworkType(networkInfo);
            if (networkType != this.networkType) {
                // Passing killed, which is false for a live session, keeps it in the detached set,
                // so a request made before the 30-second kill fires ends it sooner.
                getInstance().removeSession(this, killed);
                controlThread.setRunning(false);
                scheduleKill(30 * 1000L);
            } else {
                int cType = toConnectionType(networkInfo);
                setConnectionType(cType);
            }
        }

        /**
         * The compare-and-set happens under the monitor, while the send takes the monitor again
         * inside sendConnectionType2. Send failures, including those from a killed session, are
         * logged and swallowed, so a connectivity callback never throws.
         */
        private void setConnectionType(int cType) {
            synchronized (this) {
                if (cType == this.connectionType) {
                    return;
                }

                this.connectionType = cType;
            }

            try {
                sendConnectionType2(this.connectionType);
            } catch (Throwable e) {
                Logger.error("TurboClient", "Could not send connection type ", connectionType);
            }
        }

        /**
         * The request is registered and the idle timer disarmed before the headers frame is
         * encoded; holding the monitor throughout keeps the reader's parser.input from running
         * between these steps. noBody marks the headers frame as final.
         */
        public void sendRequest2(Request request, boolean noBody) throws IOException {
            synchronized (this) {
                checkNotKilled();
                requests.put(request.streamId, request);
                updateIdleState();
                parser.sendRequest(request.streamId, request.headers, noBody);
                flushOutput();
            }
        }

        /**
         * close() of the request body stream calls this with endOfStream true and no data to end
         * the stream.
         */
        public void sendData(int streamId, boolean endOfStream, byte[] data) throws IOException {
            synchronized (this) {
                checkNotKilled();
                parser.sendDataFrame(streamId, endOfStream, data);
                flushOutput();
            }
        }

        private void sendConnectionType2(int cType) throws IOException {
            synchronized (this) {
                checkNotKilled();
                this.parser.sendConnectionType(cType);
                flushOutput();
            }
        }

        /**
         * Cancels any pending scheduled kill and marks the session killed, so every later
         * checkNotKilled fails. It then closes the socket under socketLock to unblock a pending
         * read, and interrupts the reader to cut short a sleep in waitForVpnSettle. It neither
         * frees the slot nor wakes waiters itself; run() does that through handleInitError and
         * cleanup once the read fails.
         */
        public void kill() {
            Logger.debug("TurboClient", "Session.kill()");
            cancelKill();
            killed = true;
            synchronized (socketLock) {
                closeSocket();
            }
            interrupt();
        }

        /**
         * Returns at once if the outcome is already known; otherwise it waits for the notifyAll in
         * setReady.
         */
        public void waitReady() throws InterruptedException {
            synchronized (readyLock) {
                if (!ready && error == null) {
                    readyLock.wait();
                }
            }
        }

        /**
         * A null error means success; any other value records the failure and clears ready. Either
         * way every waiter is woken.
         */
        private void setReady(Throwable error) {
            synchronized (readyLock) {
                this.error = error;
                ready = error == null;
                readyLock.notifyAll();
            }
        }

        private final Object readyLock = new Object();

        /**
         * The 60-second deadline is checked in 15-second steps, so a stalled connect is noticed on
         * about the fourth check.
         */
        private static final long CONNECT_TIMEOUT = 60 * 1000; // total time to establish the connection
        private static final long CONNECT_TIMEOUT_CHECK_PERIOD = 15 * 1000;

        /**
         * Skipped once the session is killed, so a dying session never re-arms the timer.
         */
        private void startConnectTimer() {
            synchronized (connectLock) {
                if (!killed) {
                    connectDeadline = SystemClock.elapsedRealtime() + CONNECT_TIMEOUT;
                    connectTimer.postDelayed2(CONNECT_TIMEOUT_CHECK_PERIOD);
                }
            }
        }

        /**
         * Returns true only if a deadline was armed, which lets handleHost tell that it beat the
         * timeout; a second call returns false.
         */
        private boolean cancelConnectTimer() {
            boolean result = false;
            synchronized (connectLock) {
                if (connectDeadline > 0) {
                    connectDeadline = 0;
                    connectTimer.cancel2();
                    result = true;
                }
            }
            return result;
        }

        /**
         * Kills the session and returns true once the deadline has passed; before that it re-posts
         * itself for another check 15 s later.
         */
        private boolean checkConnectTimeout() {
            boolean result = false;
            synchronized (connectLock) {
                if (connectDeadline > 0) {
                    if (SystemClock.elapsedRealtime() >= connectDeadline) {
                        Logger.debug("TurboClient", "Timed out while connecting to Turbo");
                        connectDeadline = 0;
                        connectTimer.cancel2();
                        kill();
                        result = true;
                    } else {
                        connectTimer.postDelayed2(CONNECT_TIMEOUT_CHECK_PERIOD);
                    }
                }
            }
            return result;
        }

        /**
         * An idle session is kept for three minutes, with the first check 10 s after arming and
         * later checks every 30 s.
         */
        private static final long IDLE_TIMEOUT = 3 * 60 * 1000;
        private static final long IDLE_TIMEOUT_CHECK_PERIOD = 10 * 1000;

        private void startIdleTimer() {
            synchronized (idleLock) {
                idleDeadline = SystemClock.elapsedRealtime() + IDLE_TIMEOUT;
                idleTimer.postDelayed2(IDLE_TIMEOUT_CHECK_PERIOD);
            }
        }

        private void cancelIdleTimer() {
            synchronized (idleLock) {
                idleTimer.cancel2();
                idleDeadline = 0;
            }
        }

        /**
         * Idle means no request is waiting for headers and no body stream is open. Entering idle
         * arms the three-minute deadline and leaving idle disarms it, so tryRelease never releases
         * an active session. Repeated calls in the same state do nothing.
         */
        private void updateIdleState() {
            synchronized (idleLock) {
                boolean idle = requests.size() == 0 && streams.size() == 0;
                if (idle && idleDeadline == 0) {
                    startIdleTimer();
                } else if (!idle && idleDeadline > 0) {
                    cancelIdleTimer();
                }
            }
        }

        /**
         * Only pushes the deadline back when it is armed, so reusing a busy session does not start
         * the idle timer.
         */
        public void refreshIdleTimer() {
            synchronized (idleLock) {
                if (idleDeadline > 0) {
                    startIdleTimer();
                }
            }
        }

        /**
         * With the deadline armed, the session is released (timer cancelled, session killed) when
         * the deadline has passed or when it is no longer current; otherwise the next check comes
         * 30 s later. For example, a current session that goes idle at t=0 is checked at about 10,
         * 40, 70, 100, 130 and 160 s, and is killed at the 190 s check.
         */
        public boolean tryRelease(boolean idle) {
            synchronized (idleLock) {
                boolean release = false;

                if (idleDeadline > 0) {
                    if (SystemClock.elapsedRealtime() >= idleDeadline || !idle) {
                        cancelIdleTimer();
                        kill();
                        release = true;
                    } else {
                        idleTimer.postDelayed2(IDLE_TIMEOUT_CHECK_PERIOD * 3);
                    }
                }

                return release;
            }
        }

        /**
         * Skipped for a session that is already killed, so no kill is queued for it.
         */
        private void scheduleKill(long delay) {
            if (!this.killed) {
                killTimer.postDelayed2(delay);
            }
        }

        private void cancelKill() {
            killTimer.cancel2();
        }

        /**
         * Drains everything the parser has encoded into one array and writes it with a single
         * write and flush; with nothing pending, no socket I/O happens. Sent bytes are counted
         * only when a TrafficReporter exists for this socket. Every caller holds the session
         * monitor.
         */
        private void flushOutput() throws IOException {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            parser.output(buffer);
            int count = buffer.size();
            if (count > 0) {
                if (trafficReporter != null) {
                    trafficReporter.addTraffic(0, count);
                }
                outputStream.write(buffer.toByteArray());
                outputStream.flush();
            }
        }

        /**
         * Final teardown at the end of run(). It detaches and forgets the session, kills it, and
         * undoes the host registration only if the handshake had succeeded. It then releases the
         * semaphore of every blocked requester and body reader; each of them then fails in
         * checkNotKilled. The native parser state is freed under the monitor, and the control
         * thread is stopped last, which drops its pending timers.
         */
        private void cleanup() {
            cancelConnectTimer();

            ProxyHub vpn = ProxyHub.getInstance();
            vpn.unregisterListener(vpnListener);

            // kill the session
            getInstance().removeSession(this, true);
            kill();

            if (ready) {
                ServerRequests.getConnectionManager().unregisterConnection(configCopy.routes.primary.getHost(), 0);
            }

            synchronized (this) {
                IoUtils.closeQuietly(outputStream);

                cancelIdleTimer();

                for (int i = 0; i < requests.size(); i++) {
                    Request r = (Request) requests.valueAt(i);
                    r.semaphore.release();
                }

                requests.clear();

                for (int i = 0; i < streams.size(); i++) {
                    Request.ResponseDataStream s = (Request.ResponseDataStream) streams.valueAt(i);
                    s.semaphore.release();
                }

                streams.clear();

                parser.nativeCleanup();
            }

            controlThread.stopThread();
        }

        /**
         * Size in bytes of each socket read in readLoop.
         */
        private static final int bufferSize = 1024;

        /**
         * Callers hold socketLock, so a close never races with connect swapping in a new socket.
         */
        private void closeSocket() {
            if (socket != null && !socket.isClosed()) {
                try {
                    socket.close();
                } catch (IOException e) {
                    Logger.error("TurboClient", "problem closing socket");
                }
            }
        }

        /**
         * Polls once a second, up to 10 times (about 10 s), until isVpnStateConsistent holds, and
         * stops early when the session is killed. An interrupt only cuts the current sleep short;
         * when kill caused it, killed is already set, so the loop exits at once.
         */
        private void waitForVpnSettle() {
            int count = 0;
            while (!killed && count < 10) {
                if (isVpnStateConsistent()) {
                    break;
                }

                ++count;
                Logger.debug("TurboClient", "waiting for VPN state to settle: attempt #", count);

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            }
        }

        /**
         * Only applies when auto-start is enabled. Returns false when the blocker state equals VPN
         * activity: blocked, or no blocker yet, while the VPN is active, or unblocked while it is
         * inactive. For example, an inactive VPN with an unblocked blocker gives false == false,
         * so waitForVpnSettle keeps waiting.
         */
        private static boolean isVpnStateConsistent() {
            if (AppSettings.isAutoStart(BoostApplication.getAppContext())) {
                ConnectionBlocker connectionBlocker = ConnectionBlocker.getInstanceIfCreated();
                if ((connectionBlocker == null || connectionBlocker.isBlocked()) ==
                        ProxyHub.getInstance().isActive()) {
                    return false;
                }
            }

            return true;
        }

        /**
         * Decides whether run() reconnects. A killed session or one with no network never retries
         * and fails waiters if it is not ready yet, and an error after readiness is only logged
         * and ends the session. Before readiness, a SessionException always retries; otherwise
         * handleConnectionError may adjust the config and ask for a retry, and failing that, a VPN
         * state change since connect resets the routes and retries. Only when none of these apply
         * are waiters failed with the original error.
         */
        private boolean handleInitError(Throwable e) {
            boolean retry = false;

            if (killed) {
                if (!ready) {
                    setReady(new IOException("SPDY session is killed"));
                }
            } else if (networkType == -1) {
                if (!ready) {
                    setReady(new IOException("No network connection"));
                }
            } else if (ready) {
                Logger.error("TurboClient", "Got Exception while ready " + e.toString());
            } else {
                Logger.error("TurboClient", "Initialization error: ", e, " trace: ", Log.getStackTraceString(e));

                if (e instanceof SessionException) {
                    Logger.debug("TurboClient", "Host was not accepted for some reason - simply close and retry");
                    retry = true;
                } else if (config.handleConnectionError(e)) {
                    Logger.debug("TurboClient", "retrying with reconfigured ProxyConfig");
                    retry = true;
                } else {
                    if (vpnEnabled != ProxyHub.getInstance().isActive()) {
                        config.resetRoutes();
                        retry = true;
                    } else {
                        Logger.error("TurboClient", "Unable to recover");
                        setReady(e);
                    }
                }
            }

            return retry;
        }

        /**
         * retry starts at 1 and each retryable failure adds one back, so the loop repeats until an
         * attempt fails without a retry or readLoop returns. The parser is reset under the monitor
         * before the next attempt so no half-parsed frame carries over.
         */
        @Override
        public void run() {
            Logger.debug("TurboClient", "run");
            InputStream input;
            int retry = 1;

            while (retry-- > 0) {
                input = null;

                try {
                    connect();

                    input = socket.getInputStream();
                    readLoop(input);
                } catch (Throwable e) {
                    if (handleInitError(e)) {
                        synchronized (this) {
                            parser.reset();
                            ++retry;
                        }
                    }
                } finally {
                    // Each attempt closes its input stream; the socket itself is closed by
                    // closeSocket on the next connect or in kill.
                    IoUtils.closeQuietly(input);
                }
            }

            cleanup();
        }

        /**
         * The route is chosen and the VPN state allowed to settle before the 60-second deadline is
         * armed, so settling time does not count against it. The socket is opened under socketLock
         * after a killed check, so a concurrent kill either prevents the open or closes the new
         * socket. Hello, channel states and the flush then go out under the monitor as one batch.
         */
        private void connect() throws IOException, GeneralSecurityException {
            // Clears any deadline left from a previous attempt before it is re-armed below.
            cancelConnectTimer();

            HostPort hostPort = config.getRoutedAddress();

            waitForVpnSettle();

            IoUtils.closeQuietly(outputStream);
            outputStream = null;

            startConnectTimer();

            synchronized (socketLock) {
                checkNotKilled();
                closeSocket();

                socket = openSocket(hostPort.getHost(), hostPort.getPort());
                // A new reporter is made for each socket, and none when the socket is not routed,
                // so those bytes are not recorded.
                trafficReporter = socketProtected ? new TrafficReporter() : null;
            }

            checkNotKilled();

            outputStream = socket.getOutputStream();

            synchronized (this) {
                sendHello2();
                sendDCChannelStates();
                flushOutput();
            }
        }

        private volatile TrafficReporter trafficReporter;

        /**
         * Reads up to 1024 bytes at a time and feeds each chunk to the parser under the monitor,
         * so frame callbacks run here; any replies the parser produced are flushed afterwards. End
         * of stream before the handshake is raised as an error so handleInitError can retry, while
         * after the handshake it ends the loop normally. A negative parser result ends the loop
         * and fails waiters if the session is not ready yet.
         */
        private void readLoop(InputStream input) throws IOException {
            byte[] buffer = new byte[bufferSize];
            int chunkSize;
            while (true) {
                checkNotKilled();

                // may block for some time
                chunkSize = input.read(buffer, 0, buffer.length);

                if (chunkSize < 0) {
                    if (!ready) {
                        throw new SocketException("connect timeout");
                    }

                    Logger.debug("TurboClient", "Session: read result negative, socket closed");
                    break;
                } else if (chunkSize == 0) {
                    continue; // no data
                }

                // Received bytes are counted before parsing, so they are recorded even if the
                // parser then fails.
                if (trafficReporter != null) {
                    trafficReporter.addTraffic(chunkSize, 0);
                }

                checkNotKilled();

                synchronized (this) {
                    if (this.parser.input(new ByteArrayInputStream(buffer, 0, chunkSize)) < 0) {
                        Logger.error("TurboClient", "SPDY parser failed to read input");
                        if (!ready) {
                            setReady(new IOException("SPDY parser failed to read input"));
                        }
                        break;
                    }
                    flushOutput();
                }
            }
        }

        /**
         * Records the network type, connection type and VPN state at connect time for the later
         * comparisons in handleHost and updateConnectionState. The socket comes from a
         * SocketChannel and is passed to shouldRouteSocket before it connects. With TLS, the
         * connected plain socket is wrapped with autoClose true, so closing the TLS socket also
         * closes the plain one, and the handshake happens on the first read or write. On any
         * failure the socket is closed and the error rethrown.
         */
        private Socket openSocket(String host, int port) throws IOException, GeneralSecurityException {
            Socket socket = SocketChannel.open().socket();

            try {
                NetworkInfo networkInfo = getActiveNetworkInfo();
                networkType = getNetworkType(networkInfo);
                if (networkType == -1) {
                    throw new IOException("No network connection");
                }
                connectionType = toConnectionType(networkInfo);

                ProxyHub vpn = ProxyHub.getInstance();
                vpnEnabled = vpn.isActive();
                Logger.debug("TurboClient", "Session: connecting to address " + host
                        + " vpn state is " + vpnEnabled);

                socketProtected = vpn.shouldRouteSocket(socket);
                Logger.debug("TurboClient", "socketProtected=", socketProtected);

                socket.connect(new InetSocketAddress(host, port));

                if (useSsl) {
                    SSLContext sslc = getInstance().sslContext;
                    if (sslc == null) {
                        throw new GeneralSecurityException("Cannot secure the connection");
                    }

                    socket = sslc.getSocketFactory().createSocket(socket, host, port, true);
                }
            } catch (Throwable e) {
                if (socket != null) {
                    socket.close();
                }
                throw e;
            }

            return socket;
        }

        /**
         * Batches byte counts and records them against the app's own package after a 5-second
         * delay on the main handler. The first count after a flush schedules that flush, and later
         * counts only add to it. For example, 300 bytes sent and then 1200 received within the
         * window are recorded as one usage entry of (300, 1200).
         */
        private static class TrafficReporter {
            private static class TrafficCounts {
                public long sent;
                public long received;

                public TrafficCounts(long sent, long received) {
                    this.sent = sent;
                    this.received = received;
                }

                public void add(long sent, long received) {
                    this.sent += sent;
                    this.received += received;
                }
            }

            private TrafficCounts pendingCounts;

            private final Runnable flushTask = new Runnable() {
                @Override
                public void run() {
                    TrafficCounts counts = takePendingCounts();

                    if (counts != null) {
                        WebUsageManager webUsageManager = WebUsageManager.getInstance(BoostApplication.getAppContext());
                        BoostProperties p = BoostProperties.getInstance();
                        webUsageManager.recordUsageForApp(p.packageName, counts.sent, counts.received);
                    }
                }
            };

            /**
             * Clearing the pending counts lets the next addTraffic schedule a fresh flush.
             */
            private synchronized TrafficCounts takePendingCounts() {
                TrafficCounts result = pendingCounts;
                pendingCounts = null;
                return result;
            }

            /**
             * Negative values are clamped to 0, and a call that adds nothing returns early so no
             * empty flush is scheduled.
             */
            public synchronized void addTraffic(long sent, long received) {
                if (sent < 0) {
                    sent = 0;
                }

                if (received < 0) {
                    received = 0;
                }

                if (sent == 0 && received == 0) {
                    return;
                }

                if (pendingCounts == null) {
                    pendingCounts = new TrafficCounts(sent, received);
                    MainHandler.getInstance().getHandler().postDelayed(flushTask, TRAFFIC_REPORT_DELAY);
                } else {
                    pendingCounts.add(sent, received);
                }
            }
        }

        private static final long TRAFFIC_REPORT_DELAY = 5000;

        /**
         * HandlerThread whose looper runs the connect, idle and kill timers and, while running,
         * the connectivity and roaming listeners and the keep-alive task, all of which call back
         * into the session.
         */
        private class ControlThread extends HandlerThread {
            private boolean running;
            /**
             * Set by the Session constructor right after start, before any timer or listener uses
             * it.
             */
            private volatile Looper looper;
            private RepeatableTask keepAliveHandler;

            public ControlThread() {
                super("TurboCtrl");
            }

            private final ConnectivityMonitor.ConnectivityListener connectivityListener = new ConnectivityMonitor.ConnectivityListener() {
                @Override
                public void onConnectivityChanged(NetworkInfo newInfo) {
                    updateConnectionState();
                }
            };

            private final RoamingMonitor.RoamingListener networkTypeListener = new RoamingMonitor.RoamingListener() {
                @Override
                public void onRoamingChanged() {
                    updateConnectionState();
                }
            };

            private final Object lock = new Object();

            /**
             * Turning on registers both listeners on this thread's looper and posts the keep-alive
             * task once; turning off cancels and drops that task and unregisters the listeners. A
             * call with the current value does nothing, and lock keeps concurrent calls from doing
             * both.
             */
            public void setRunning(boolean enable) {
                synchronized (lock) {
                    if (enable && !running) {
                        running = true;

                        Context context = BoostApplication.getAppContext();

                        ConnectivityMonitor.getInstance(context).addListener(connectivityListener, looper);
                        RoamingMonitor.getInstance(context).addListenerOnLooper(networkTypeListener, looper);

                        keepAliveHandler = new RepeatableTask(looper) {
                            @Override
                            protected void execute2() {
                                updateConnectionState();
                            }
                        };

                        keepAliveHandler.post2();
                    } else if (!enable && running) {
                        running = false;

                        keepAliveHandler.cancel2();
                        keepAliveHandler = null;

                        Context context = BoostApplication.getAppContext();

                        RoamingMonitor.getInstance(context).removeListener(networkTypeListener);
                        ConnectivityMonitor.getInstance(context).removeListener(connectivityListener);
                    }
                }
            }

            /**
             * Looper.quit discards messages still queued, so pending timers on this looper never
             * run afterwards.
             */
            public void stopThread() {
                setRunning(false);
                quit();
            }
        }

        /**
         * Channels whose state is announced at connect, in this order, before the LAST terminator.
         */
        private static final DCChannelId[] dcChannelIds = {DCChannelId.TRAFFIC_ROUTING_SYNC,
                DCChannelId.ACTIVE_PASSES_SYNC,
                DCChannelId.HTTP_PING};

    }

    /**
     * One HTTP exchange on a stream. state is 0 before sending, 1 while the request body stream is
     * open and 2 once fully sent; getResponse requires 2. sent makes only the first getResponse
     * wait for headers, so later calls return the same response without blocking.
     */
    private static class Request extends ServerRequests.HttpRequest {
        public final Map headers = new HashMap();
        public final Semaphore semaphore;
        public final long timeoutMs;
        public volatile Response response;
        private final Session owner;
        private boolean sent;
        private int state = 0; // 0: not sent, 1: sending body, 2: sent
        public final int streamId;

        public Request(Semaphore semaphore, long timeout, Session owner, int streamId) {
            this.semaphore = semaphore;
            this.timeoutMs = timeout;
            this.owner = owner;
            this.streamId = streamId;
        }

        @Override
        public ServerRequests.HttpRequest setHeader(String key, String value) {
            // Keys are lowercased with Locale.US so the result does not depend on the device
            // locale, for example the Turkish dotless i.
            headers.put(key.toLowerCase(Locale.US), value);
            return this;
        }

        @Override
        public ServerRequests.HttpRequest sendWithMethod(ServerRequests.HttpMethod method) throws IOException {
            sendHeaders(method, false);
            state = 2;
            return this;
        }

        @Override
        public OutputStream openOutputStream(ServerRequests.HttpMethod method) throws IOException {
            sendHeaders(method, true);
            state = 1;
            return new OutputStream() {
                @Override
                public void write(byte[] buffer, int offset, int count) throws IOException {
                    if (offset < 0 || count < 0 || offset + count > buffer.length) {
                        throw new IndexOutOfBoundsException();
                    }

                    if (count != 0) {
                        // A write of a whole array sends that array directly, and a partial write
                        // sends a copy of just the slice.
                        if (offset == 0 && count == buffer.length) {
                            owner.sendData(streamId, false, buffer);
                        } else {
                            owner.sendData(streamId, false, Arrays.copyOfRange(buffer, offset, offset + count));
                        }
                    }
                }

                @Override
                public void write(int oneByte) throws IOException {
                    byte[] buffer = {(byte) oneByte};
                    write(buffer, 0, buffer.length);
                }

                @Override
                public void close() throws IOException {
                    owner.sendData(streamId, true, null);
                    state = 2;
                }
            };
        }

        /**
         * Allowed only before anything was sent; the method pseudo-header is added last, so it
         * replaces any value a caller set.
         */
        private void sendHeaders(ServerRequests.HttpMethod method, boolean hasData) throws IOException {
            checkCondition(this.state == 0, "wrong state");
            headers.put("method", method.toString());
            Logger.debug("TurboClient", "sendToSession id=", streamId, " headers=", headers, " hasData=", hasData);
            owner.sendRequest2(this, !hasData);
        }

        /**
         * The first call waits up to timeoutMs for the headers, or forever when that is 0 or less.
         * On timeout the request is removed so late headers are dropped, and the exception
         * propagates; later calls skip the wait and fail with "response not found". A killed
         * session also fails here, which is how cleanup's semaphore release becomes an error for
         * the caller.
         */
        @Override
        public ServerRequests.HttpResponse getResponse() throws IOException {
            checkCondition(this.state == 2, "request is not sent");

            if (!sent) {
                sent = true;
                try {
                    acquireWithTimeout(semaphore, timeoutMs);
                } catch (IOException e) {
                    owner.removeRequest(this);
                    response = null;
                    throw e;
                }
            }

            synchronized (owner) {
                owner.checkNotKilled();
                checkCondition(response != null, "response not found");
                return response;
            }
        }

        /**
         * Header keys are lowercased once here, so getHeader lookups are case-insensitive.
         */
        public static class Response extends ServerRequests.HttpResponse {
            private final Session session;
            private final Map headerMap;
            public final ResponseDataStream dataStream;
            private InputStream inputStream;

            public Response(Session session, int streamId, Map headers, Semaphore semaphore, long timeoutMs) {
                this.session = session;
                // A response whose headers ended the stream gets a null semaphore and therefore no
                // body stream.
                this.dataStream = semaphore != null ? new ResponseDataStream(session, streamId, semaphore, timeoutMs) : null;
                headerMap = new HashMap();
                for (Object object : headers.entrySet()) {
                    Map.Entry<String, String> header = (Map.Entry<String, String>) object;
                    headerMap.put(header.getKey().toLowerCase(Locale.US), header.getValue());
                }
            }

            @Override
            public int getResponseCode() throws IOException {
                int result;
                String status = getHeader("status");
                try {
                    status = status.split(" ")[0];
                    result = Integer.parseInt(status);
                } catch (Throwable t) {
                    throw new IOException("unable to parse SPDY headers");
                }

                return result;
            }

            @Override
            public String getHeader(String key) {
                return (String) headerMap.get(key.toLowerCase(Locale.US));
            }

            @Override
            public InputStream open() {
                if (inputStream == null) {
                    String contentEncoding = getHeader("content-encoding");
                    if (dataStream == null) {
                        inputStream = new ByteArrayInputStream(new byte[0]);
                    } else if ("deflate".equals(contentEncoding)) {
                        inputStream = new InflaterInputStream(dataStream);
                    } else {
                        inputStream = dataStream;
                    }
                }

                return inputStream;
            }

            @Override
            public ServerRequests.ProxyConfig getRoutingConfig() {
                return session.config;
            }
        }

        /**
         * Blocking InputStream over data frames queued by the reader thread. Each offered frame
         * adds one permit and the final frame adds one more, so the last fill finds the queue
         * empty and complete and marks end of stream. For example, frames A and B (fin) give three
         * permits: the fills return A, then B, then -1.
         */
        public static class ResponseDataStream extends InputStream {
            private final int streamId;
            private final Session session;
            private final Semaphore semaphore;
            private final long timeoutMs;
            /**
             * complete is set by the reader thread; finished is set only by the consumer and makes
             * further fills return false at once.
             */
            private volatile boolean complete;
            private byte[] buffer;
            private int readPos;
            private final LinkedList queue = new LinkedList();
            private boolean finished;

            public ResponseDataStream(Session session, int streamId, Semaphore semaphore, long timeout) {
                this.session = session;
                this.streamId = streamId;
                this.semaphore = semaphore;
                this.timeoutMs = timeout;
                buffer = new byte[0];
            }

            /**
             * After a refill this recurses, so a zero-length frame simply triggers another fill.
             */
            @Override
            public int read() throws IOException {
                if (readPos < buffer.length) {
                    return buffer[readPos++] & 0xFF;
                } else if (fillBuffer()) {
                    return read();
                } else {
                    return -1;
                }
            }

            @Override
            public int read(byte[] output, int offset, int count) throws IOException {
                if (offset < 0 || count < 0 || offset + count > output.length) {
                    throw new IndexOutOfBoundsException();
                }

                int result;

                if (count == 0) {
                    result = 0;
                } else {
                    int remaining = buffer.length - readPos;
                    int bytesToRead = Math.min(count, remaining);
                    if (bytesToRead > 0) {
                        System.arraycopy(buffer, readPos, output, offset, bytesToRead);
                        readPos += bytesToRead;
                        result = bytesToRead;
                    } else if (fillBuffer()) {
                        result = read(output, offset, count);
                    } else {
                        result = -1;
                    }
                }

                return result;
            }

            /**
             * Waits for one permit with the request's timeout, then takes the next frame. A
             * timeout unregisters the stream so later frames are dropped and marks it finished, so
             * later reads return -1 without waiting; a killed session also marks it finished. A
             * permit with an empty queue that is not complete is reported as an error.
             */
            private boolean fillBuffer() throws IOException {
                boolean result = false;

                if (!finished) {
                    try {
                        acquireWithTimeout(semaphore, timeoutMs);
                    } catch (IOException e) {
                        session.removeResponseStream(this);
                        finished = true;
                        throw e;
                    }

                    try {
                        synchronized (session) {
                            session.checkNotKilled();
                        }
                    } catch (IOException e) {
                        finished = true;
                        throw e;
                    }

                    synchronized (queue) {
                        if (!queue.isEmpty()) {
                            buffer = (byte[]) queue.poll();
                            readPos = 0;
                            result = true;
                        } else if (complete) {
                            finished = true;
                        } else {
                            throw new IOException("Synchronization error");
                        }
                    }
                }

                return result;
            }

            /**
             * The frame is queued before the permit is released, both under the queue lock, so a
             * woken reader always finds it. The final frame releases twice: once for its data and
             * once to signal the end.
             */
            public void offerData(byte[] data, boolean fin) {
                synchronized (queue) {
                    queue.offer(data);

                    semaphore.release();
                    if (fin) {
                        complete = true;
                        semaphore.release();
                    }
                }
            }
        }
    }

    /**
     * JNI bridge to the native SPDY framer; nativeHandle is never touched from Java. After
     * construction Session calls it only under its own monitor, follows each batch of send calls
     * with output into a byte buffer that is then written to the socket, and feeds socket bytes to
     * input, which calls back into the MiniSpdySession given here.
     */
    public static class MiniSpdyParser {
        private long nativeHandle;

        public MiniSpdyParser(MiniSpdySession session) {
            nativeInit(session);
        }

        private native void nativeInit(MiniSpdySession session);

        /**
         * readLoop treats a negative result as a parse failure and ends the session.
         */
        public native int input(InputStream is);

        public native int output(OutputStream os);

        public native void reset();

        public native void sendRequest(int streamId, Map headers, boolean fin);

        public native void sendDataFrame(int streamId, boolean fin, byte[] data);

        public native void sendConnectionType(int connectionType);

        public native void sendDCChannels(DCChannelState[] states);

        public native void sendHello(HelloProperties properties, String primaryEndpoint, int connectionType, byte[] extras);

        public native void nativeCleanup();
    }

    /**
     * Callbacks the parser makes from inside input, so they run on the session's reader thread
     * while it holds the session monitor.
     */
    public static interface MiniSpdySession {
        public void stopStream(int streamId);

        public void handleHost(String endpoint) throws SessionException;

        public void handleDCChannel(int id, int checksum, byte[] body);

        public void handlePushedStream(int streamId, int associatedStreamId, boolean fin, Map headers);

        public void handleHeaders(int streamId, boolean fin, Map headers, int sizeHint);

        public void handleDataFrame(int streamId, boolean fin, byte[] data);
    }
}
