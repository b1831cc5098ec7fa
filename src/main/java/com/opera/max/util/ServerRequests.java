/*
 * Holds the server-communication helpers. HTTP status codes and the server info header are turned
 * into a typed exception hierarchy, and requests get their identifying headers through
 * TurboClient. Key=value fields of the info header can be parsed, and proxy routing is tracked. A
 * singleton ConnectionManager counts connections per host key, pins each key to one accepted
 * target host, and holds the current ProxyConfig; replacing that config notifies the registered
 * callbacks. RouteSet pairs the configured primary server with an optional suggested route and
 * persists both per slot in SharedPreferences. ProxyConfig chooses the route in use and falls back
 * to other routes on connection errors.
 */
package com.opera.max.util;

import android.content.SharedPreferences;
import android.os.Looper;
import android.text.TextUtils;

import com.opera.max.ServerConfig;
import com.opera.max.vpn.BoostProperties;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.channels.UnresolvedAddressException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ServerRequests {
    /**
     * 200 passes, 503 is classified from the info header, and any other code throws
     * HttpErrorException with that code; for example 404 gives HttpErrorException(404).
     */
    public static void checkResponse(HttpURLConnection conn) throws IOException {
        int responseCode = conn.getResponseCode();
        if (responseCode == 503) {
            String serverInfo = conn.getHeaderField("X-Opera-Info");
            throwForServerInfo(serverInfo);
        } else if (responseCode != 200) {
            throw new HttpErrorException(responseCode);
        }
    }

    /**
     * Always throws. The header is checked by substring, e=3 before e=7, and a missing header or
     * one with neither field gives a plain 503 HttpErrorException.
     */
    private static void throwForServerInfo(String serverInfo) throws HttpErrorException {
        if (serverInfo == null) {
            throw new HttpErrorException(503);
        } else if (serverInfo.contains("e=3")) {
            throw new WrongSlotException();
        } else if (serverInfo.contains("e=7")) {
            throw new GeoBlockedException();
        } else {
            throw new HttpErrorException(503);
        }
    }

    /**
     * The three blocked/slot subclasses extend HttpErrorException, so they must be tested before
     * it or they would be logged as a bare code.
     */
    public static void logServerError(String tag, Throwable e) {
        if (e instanceof GeoBlockedException) {
            Logger.error(tag, "Server error=503 (GEO_IP_BLOCKED)");
        } else if (e instanceof ImeiBlockedException) {
            Logger.error(tag, "Server error=503 (IMEI_BLOCKED)");
        } else if (e instanceof WrongSlotException) {
            Logger.error(tag, "Server error=503 (WRONG_SLOT)");
        } else if (e instanceof HttpErrorException) {
            Logger.error(tag, "Server error=", String.valueOf(((HttpErrorException)e).httpCode));
        } else {
            Logger.error(tag, String.valueOf(e));
        }
    }

    // ----------------------------------------------------------------------------------------
    // Server request handling
    // ----------------------------------------------------------------------------------------
    public abstract static class HttpRequest {
        public abstract HttpRequest sendWithMethod(HttpMethod method) throws IOException;

        public HttpRequest send() throws IOException {
            return sendWithMethod(HttpMethod.GET);
        }

        public abstract HttpRequest setHeader(String name, String value);
        public abstract OutputStream openOutputStream(HttpMethod method) throws IOException;
        public abstract HttpResponse getResponse() throws IOException;
    }

    public abstract static class HttpResponse implements IoUtils.StreamSource {
        public abstract int getResponseCode() throws IOException;
        public abstract String getHeader(String name);
        public abstract ProxyConfig getRoutingConfig();

        /**
         * Same classification as checkResponse, but read through this response's own accessors.
         */
        public void checkResponseCode() throws IOException {
            int responseCode = getResponseCode();
            if (responseCode == 503) {
                String serverInfo = getHeader("X-Opera-Info");
                throwForServerInfo(serverInfo);
            } else if (responseCode != 200) {
                throw new HttpErrorException(responseCode);
            }
        }

        /**
         * An empty header is reported as null, the same as a missing one.
         */
        public String getContentType() {
            return StringUtils.emptyToNull(getHeader("Content-Type"));
        }

        /**
         * Each expected value is compared with StringUtils.equalsNullSafe and the first match
         * returns; when nothing matches, including when no values are passed, it throws with the
         * actual type.
         */
        public void checkContentType(String... expected) throws WrongContentTypeException {
            String contentType = getContentType();
            for (String s : expected) {
                if (StringUtils.equalsNullSafe(s, contentType)) {
                    return; // ok
                }
            }
            throw new WrongContentTypeException(contentType, expected);
        }
    }

    /**
     * Parts are joined with ", "; null is returned when there are none so newRequest sends no info
     * header.
     */
    private static String buildInfoHeader(int timeout) {
        List<String> parts = new ArrayList<String>();

        int infoFlags = getInfoFlags();
        if (infoFlags != 0) {
            parts.add("f=" + infoFlags);
        }

        if (parts.isEmpty()) {
            return null;
        } else {
            return TextUtils.join(", ", parts);
        }
    }

    private static int getInfoFlags() {
        int infoFlags = 0;
        return infoFlags;
    }

    public static HttpRequest newRequest(String path) throws IOException {
        return newRequest(path, 0);
    }

    public static HttpRequest newRequest(String path, int timeout) throws IOException {
        return newRequest(path, timeout, 0);
    }

    /**
     * The X-Op header carries the package name from BoostProperties; the info header is added only
     * when buildInfoHeader returns text.
     */
    public static HttpRequest newRequest(String path, int timeout, long ifModifiedSince) throws IOException {
        HttpRequest request = TurboClient.getInstance().makeRequest(path, ifModifiedSince);
        request.setHeader("X-Op", BoostProperties.getInstance().packageName);
        String infoHeader = buildInfoHeader(timeout);
        if (infoHeader != null) request.setHeader("X-Opera-Info", infoHeader);
        return request;
    }

    /**
     * The etag is sent as If-None-Match; the response is returned unchecked for the caller to
     * inspect.
     */
    public static HttpResponse fetchDynamicContent(String etag) throws IOException {
        return newRequest("/dyncontentdata.json")
                .setHeader("If-None-Match", etag)
                .send()
                .getResponse();
    }

    /**
     * Takes the text after the first key= up to a space, comma or the end. Example: "f=2, e=7"
     * with key "e" finds "e=" at 5, so the value starts at 7 and ends at 8, giving "7". Returns
     * null for null input or a missing key, and "" for an empty value.
     */
    public static String findParamValue(String serverInfo, String key) {
        if (serverInfo != null) {
            String keyLabel = key + "=";
            int keyPos = serverInfo.indexOf(keyLabel);
            if (keyPos >= 0) {
                int valInd = keyPos + keyLabel.length();
                char c;
                int endInd = valInd;
                while (endInd < serverInfo.length() && (c = serverInfo.charAt(endInd)) != ' ' && c != ',') {
                    endInd++;
                }
                return serverInfo.substring(valInd, endInd);
            }
        }
        return null;
    }

    // ----------------------------------------------------------------------------------------
    // ConnectionManager
    // ----------------------------------------------------------------------------------------
    public interface ConnectionCallback {
        void onConnectionChanged();
    }

    public static ConnectionManager getConnectionManager() {
        return ConnectionManager.getInstance();
    }

    public static class ConnectionManager {
        /**
         * Created lazily under the class lock in getInstance.
         */
        private static ConnectionManager instance;
        /**
         * Keyed by normalized host, so null and blank hosts share the "" entry.
         */
        private final Map<String, HostEntry> hostManagers = new HashMap<String, HostEntry>();
        /**
         * Starts at ServerConfig.INITIAL_NODE; setNode stores null for blank input.
         */
        private String node;
        private ProxyConfig proxyConfig;
        /**
         * Notified by resetProxyConfig when the effective config changes.
         */
        private final CallbackList listenerQueue;

        private ConnectionManager() {
            node = ServerConfig.INITIAL_NODE;
            listenerQueue = new CallbackList();
        }

        public static synchronized ConnectionManager getInstance() {
            if (instance == null) {
                instance = new ConnectionManager();
                // Set inside the synchronized getInstance, so no caller sees the instance without
                // a config.
                instance.proxyConfig = new ProxyConfig();
            }
            return instance;
        }

        /**
         * Null or whitespace-only becomes ""; other values are kept untrimmed.
         */
        private static String normalizeHost(String host) {
            return (host == null || host.trim().isEmpty()) ? "" : host;
        }

        public synchronized String getHost(String host) {
            HostEntry hostManager = hostManagers.get(normalizeHost(host));
            return hostManager != null ? hostManager.getHost() : null;
        }

        /**
         * Example: ("a","x",0) creates the entry, pins x and counts one Java connection;
         * ("a","y",1) is then rejected and counts nothing; ("a",null,1) is accepted without a host
         * check and counts one VPN connection. A new entry is stored only when accepted.
         */
        public synchronized boolean registerConnection(String host, String host2, int mode) {
            boolean accepted;
            host = normalizeHost(host);
            HostEntry hostManager = hostManagers.get(host);

            if (hostManager != null) {
                accepted = hostManager.tryRegister(host2, mode);
            } else {
                hostManager = new HostEntry(host);
                if (hostManager.tryRegister(host2, mode)) {
                    accepted = true;
                    hostManagers.put(host, hostManager);
                } else {
                    accepted = false;
                }
            }
            return accepted;
        }

        /**
         * The entry is dropped once both counts reach zero, so a later registration may pin a
         * different host.
         */
        public synchronized void unregisterConnection(String host, int mode) {
            host = normalizeHost(host);
            HostEntry hostManager = hostManagers.get(host);
            if (hostManager != null) {
                hostManager.unregister(mode);
                if (hostManager.getConnectionCount() == 0) {
                    Logger.debug("ServerConnection", "OperaHostManager(", host, ") has 0 connections - clearing");
                    hostManagers.remove(host);
                }
            }
        }

        /**
         * Every entry's VPN count is zeroed, then entries with no Java connections left are
         * removed.
         */
        public synchronized void removeIdleHosts() {
            Iterator<Map.Entry<String, HostEntry>> iter = hostManagers.entrySet().iterator();
            while (iter.hasNext()) {
                HostEntry hostManager = iter.next().getValue();
                hostManager.resetVpnConnections();
                if (hostManager.getConnectionCount() == 0) {
                    Logger.debug("ServerConnection", "OperaHostManager(", hostManager.hostKey, ") has 0 connections - clearing");
                    iter.remove();
                }
            }
        }

        /**
         * Stores the trimmed node, or null when blank.
         */
        public synchronized void setNode(String node) {
            if (node == null || node.trim().isEmpty()) {
                node = null;
            } else {
                node = node.trim();
            }
            this.node = node;
        }

        public synchronized String getNode() {
            return node;
        }

        /**
         * Rebuilds the config from the current routes and notifies listeners only if the routes,
         * the route in use or the routed address differ.
         */
        public synchronized void resetProxyConfig() {
            ProxyConfig oldConfig = proxyConfig;
            proxyConfig = new ProxyConfig();
            if (!proxyConfig.isSameConfig(oldConfig)) {
                listenerQueue.notifyCallbacks();
            }
        }

        public synchronized HostPort getDefaultRoute() {
            return null;
        }

        public synchronized String getClusterName() {
            return null;
        }

        public synchronized void switchCluster(String clusterName) {
            Logger.error("ServerConnection", "Cluster switching not supported");
        }

        /**
         * The callback is wrapped with the given looper; ListenerTask.invoke calls
         * onConnectionChanged. Removal is by the callback object.
         */
        public void addListener(ConnectionCallback callback, Looper looper) {
            listenerQueue.add(new ListenerTask(callback, looper));
        }

        public void removeListener(ConnectionCallback callback) {
            listenerQueue.remove(callback);
        }

        private static class ListenerTask extends CallbackWrapper {
            public ListenerTask(ConnectionCallback callback, Looper looper) {
                super(callback, looper);
            }

            @Override
            protected void invoke() {
                ((ConnectionCallback)getTarget()).onConnectionChanged();
            }
        }

        /**
         * Pins the first non-blank, trimmed host2 registered under a host key, and keeps separate
         * counts for mode 0 (Java) and any other mode (VPN).
         */
        private static class HostEntry {
            private final String hostKey;
            private String acceptedHost;
            private int javaConnections;
            private int vpnConnections;

            public HostEntry(String host) {
                this.hostKey = host;
            }

            public String getHost() {
                Logger.debug("ServerConnection", "OperaHostManager(", hostKey, ") getHost() => ", acceptedHost);
                return acceptedHost;
            }

            /**
             * Case-sensitive match against the pinned host.
             */
            public boolean acceptHost(String host2) {
                if (acceptedHost == null) {
                    Logger.debug("ServerConnection", "OperaHostManager(", hostKey, ") accepted new host: ", host2);
                    acceptedHost = host2;
                    return true;
                } else if (acceptedHost.equals(host2)) {
                    Logger.debug("ServerConnection", "OperaHostManager(", hostKey, ") accepted matching host: ", host2);
                    return true;
                } else {
                    Logger.debug("ServerConnection", "OperaHostManager(", hostKey, ") rejected host: ", host2);
                    return false;
                }
            }

            /**
             * A blank host2 skips pinning and is still counted.
             */
            public boolean tryRegister(String host2, int mode) {
                if (host2 != null && !host2.trim().isEmpty()) {
                    host2 = host2.trim();
                    if (!acceptHost(host2)) {
                        return false;
                    }
                }

                if (mode == 0) {
                    javaConnections++;
                } else {
                    vpnConnections++;
                }

                return true;
            }

            /**
             * Counts never go below zero; an extra unregister is logged and ignored.
             */
            public void unregister(int mode) {
                if (mode == 0) {
                    if (javaConnections > 0) {
                        javaConnections--;
                    } else {
                        Logger.error("ServerConnection", "OperaHostManager tried to unregister a non-counted Java connection");
                    }
                } else {
                    if (vpnConnections > 0) {
                        vpnConnections--;
                    } else {
                        Logger.error("ServerConnection", "OperaHostManager tried to unregister a non-counted VPN connection");
                    }
                }
            }

            public int getConnectionCount() {
                return vpnConnections + javaConnections;
            }

            public void resetVpnConnections() {
                vpnConnections = 0;
            }
        }
    }

    /**
     * The suggested route is dropped when it matches the primary, so it is either null or a
     * distinct route.
     */
    public static class RouteSet {
        public final HostPort primary;
        public final HostPort suggested;

        /**
         * The primary comes from BoostProperties.server and the suggested one from the connection
         * manager's default route.
         */
        public RouteSet() {
            HostPort suggested = getConnectionManager().getDefaultRoute();
            this.primary = BoostProperties.getInstance().server.toNetAddress();
            this.suggested = primary.matches(suggested) ? null : suggested;
        }

        public RouteSet(HostPort primary, HostPort suggested) {
            this.primary = primary;
            this.suggested = primary.matches(suggested) ? null : suggested;
        }

        /**
         * The suggested route wins when present.
         */
        public HostPort getActiveRoute() {
            return suggested != null ? suggested : primary;
        }

        public boolean isSameRoute(RouteSet other) {
            return other != null && primary.matches(other.primary) &&
                    (suggested == null ? other.suggested == null : suggested.matches(other.suggested));
        }

        /**
         * Keys are slot + "_server" and slot + "_suggested_server"; for example slot "s1" gives
         * "s1_server".
         */
        public static void removeSaved(SharedPreferences.Editor editor, String slot) {
            editor.remove(prefKey(slot, false));
            editor.remove(prefKey(slot, true));
        }

        /**
         * A null suggested route removes its key, so loadRoutes cannot read a stale value.
         */
        public void saveRoutes(SharedPreferences.Editor editor, String slot) {
            editor.putString(prefKey(slot, false), primary.toHostString());
            String suggestedKey = prefKey(slot, true);
            if (suggested != null) {
                editor.putString(suggestedKey, suggested.toHostString());
            } else {
                editor.remove(suggestedKey);
            }
        }

        /**
         * Returns null when no primary was saved; a saved suggested route without a primary is
         * ignored.
         */
        public static RouteSet loadRoutes(SharedPreferences prefs, String slot) {
            String primaryStr = prefs.getString(prefKey(slot, false), null);
            String suggestedStr = prefs.getString(prefKey(slot, true), null);

            return primaryStr != null ? new RouteSet(
                    HostPort.parseWithDefaultPort(primaryStr, false),
                    suggestedStr != null ? HostPort.parseWithDefaultPort(suggestedStr, false) : null) :
                    null;
        }

        private static String prefKey(String slot, boolean suggested) {
            return slot + (suggested ? "_suggested_server" : "_server");
        }
    }

    /**
     * primaryRoute is the route in use, either routes.primary or routes.suggested; routedAddress
     * is the address actually used, starting as that route's override.
     */
    public static class ProxyConfig {
        public final RouteSet routes;
        private HostPort primaryRoute;
        private HostPort routedAddress;

        public ProxyConfig() {
            this.routes = new RouteSet();
            this.primaryRoute = routes.getActiveRoute();
            this.routedAddress = primaryRoute.resolveOverride();
        }

        /**
         * The copy shares the same RouteSet and HostPort objects.
         */
        private ProxyConfig(ProxyConfig that) {
            this.routes = that.routes;
            this.primaryRoute = that.primaryRoute;
            this.routedAddress = that.routedAddress;
        }

        public HostPort getPrimaryRoute() {
            return primaryRoute;
        }

        public HostPort getRoutedAddress() {
            return routedAddress;
        }

        /**
         * Reference comparison: true only while the suggested object itself is in use.
         */
        public boolean isSuggestedActive() {
            return primaryRoute == routes.suggested;
        }

        /**
         * Keeps the suggested route only while it is the one in use.
         */
        public RouteSet snapshotRoutes() {
            return new RouteSet(routes.primary, isSuggestedActive() ? routes.suggested : null);
        }

        public ProxyConfig copy() {
            return new ProxyConfig(this);
        }

        /**
         * Eligible errors are HTTP errors other than geo or IMEI blocking (WrongSlotException
         * qualifies as an HttpErrorException), socket errors and unresolved hosts. True means a
         * different address is now set and the connection can be retried.
         */
        public boolean handleConnectionError(Throwable error) {
            if (((error instanceof ServerRequests.HttpErrorException &&
                    !(error instanceof ServerRequests.GeoBlockedException) &&
                    !(error instanceof ServerRequests.ImeiBlockedException)) ||
                    error instanceof SocketException ||
                    error instanceof UnknownHostException ||
                    error instanceof UnresolvedAddressException) &&
                    switchRoute()) {
                Logger.debug("ServerConnection", "ProxyConfig reconfigure: cause=", error.toString(),
                        " routedAddress=", routedAddress.toHostString());
                return true;
            }
            return false;
        }

        public void resetRoutes() {
            primaryRoute = routes.getActiveRoute();
            routedAddress = primaryRoute.resolveOverride();
        }

        /**
         * First the same route's default-label address is tried in place of the override; if it is
         * already in use and the suggested route is active, the primary route with its override is
         * used; otherwise there is nothing left and it returns false. Example: on the suggested
         * route, a failing override moves to the default label, and a second failure moves to the
         * primary.
         */
        private boolean switchRoute() {
            HostPort newRoutedAddress = primaryRoute.withDefaultLabel();
            if (!newRoutedAddress.matches(routedAddress)) {
                routedAddress = newRoutedAddress;
                return true;
            } else if (primaryRoute == routes.suggested) {
                ConnectionManager cm = getConnectionManager();
                cm.switchCluster(null);
                primaryRoute = routes.primary;
                routedAddress = primaryRoute.resolveOverride();
                return true;
            }
            return false;
        }

        /**
         * All three parts must match; comparing with null is false.
         */
        public boolean isSameConfig(ProxyConfig that) {
            return that != null && this.routes.isSameRoute(that.routes) &&
                    this.primaryRoute.matches(that.primaryRoute) &&
                    this.routedAddress.matches(that.routedAddress);
        }
    }

    // ----------------------------------------------------------------------------------------
    // Exceptions
    // ----------------------------------------------------------------------------------------
    public static class ServerException extends IOException {
        public ServerException(String msg) {
            super(msg);
        }
    }

    public static class ServerResponseException extends ServerException {
        public ServerResponseException(String msg) {
            super(msg);
        }
    }

    /**
     * All three subclasses below carry code 503 and are told apart only by type.
     */
    public static class HttpErrorException extends ServerException {
        public final int httpCode;

        public HttpErrorException(int httpCode) {
            super("Server HTTP error " + httpCode);
            this.httpCode = httpCode;
        }
    }

    /**
     * Thrown for e=7 in the info header; ConnectionScheduler retries it only after a network
     * change.
     */
    public static class GeoBlockedException extends HttpErrorException {
        public GeoBlockedException() {
            super(503);
        }
    }

    public static class ImeiBlockedException extends HttpErrorException {
        public ImeiBlockedException() {
            super(503);
        }
    }

    public static class WrongSlotException extends HttpErrorException {
        public WrongSlotException() {
            super(503);
        }
    }

    public static class WrongContentTypeException extends ServerResponseException {
        public final String contentType;
        public final String[] expectedTypes;

        public WrongContentTypeException(String contentType, String[] expectedTypes) {
            super("wrong content type: " + contentType + ", expected: " + TextUtils.join(" or ", expectedTypes));
            this.contentType = StringUtils.nullToEmpty(contentType);
            this.expectedTypes = expectedTypes;
        }
    }

    /**
     * send() uses GET.
     */
    public static enum HttpMethod {
        GET, POST, HEAD
    }
}
