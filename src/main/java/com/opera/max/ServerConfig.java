/*
 * Build-time server settings. Every named string setting is null. SERVERS is exposed as an empty
 * array, while a fixed list of server entries is kept private.
 */
package com.opera.max;

public class ServerConfig {

    public static final String INITIAL_NODE = null;
    public static final String REFERRER = null;
    public static final String MANUFACTURER_RESTRICTION = null;
    public static final String FORCED_MCC_MNC = null;
    public static final String DEBUG_PING_MSISDN_HEADER_NAME = null;
    public static final String DEBUG_PING_MSISDN_HEADER_VALUE = null;
    public static final String EXTRA_HEADERS = null;
    private static final String[] EMPTY_SERVERS = new String[0];
    /**
     * Each entry has the form name@host:port; the name before "@" may contain spaces, and every
     * port is 443.
     */
    private static final String[] SERVER_LIST = {
        "global-max@server1.example:443",
        "boost-demo-test@server2.example:443",
        "test-max-test@server3.example:443",
        "test-max2-test@server4.example:443",
        "test-global-max@server5.example:443",
        "dev-max-test@server6.example:443",
        "dev2-max-test@server7.example:443",
        "dev3-max-test@server8.example:443",
        "dev4-max-test@server9.example:443",
        "Odra DC@server10.example:443",
        "Hopper DC@server11.example:443",
        "Singa DC@server12.example:443",
        "Seattle DC@server13.example:443",
        "test-rocket@server14.example:443"};

    public static final String MODES_API_ENABLED_PACKAGES = null;

    /**
     * Points at the shared zero-length array, so code that iterates SERVERS finds no entries.
     */
    public static final String[] SERVERS = EMPTY_SERVERS;

}
