/*
 * Runs a native VPN loop on its own thread and keeps it in step with settings, network and app
 * changes by writing encoded commands into a pipe. start reads the per-network values, registers a
 * network monitor and a direct-mode listener, checks the default IPs, then creates the pipe and
 * thread; any failure posts retryTask, which tears everything down and tells the host through
 * onRoutesChanged. Callbacks from the settings controller and the network listener mostly compare
 * with a cached value and write only on change. stop closes the pipe and joins the thread before
 * it releases the monitor, listeners and managers.
 */
package com.opera.max.vpn;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import com.opera.max.adblock.AdBlockManager;
import com.opera.max.counters.state.VpnSettings;
import com.opera.max.util.RepeatableTask;
import com.opera.max.util.TurboClient;
import com.opera.max.web.DirectedAppsManager;
import com.opera.max.web.DirectedHostsManager;
import com.opera.max.web.VpnAppFilter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collection;

/**
 * Bridges counters.state.VpnController callbacks to a native loop thread. Settings changes are encoded and written to
 * a pipe whose read end the loop owns. Cached fields remember the last value sent so that
 * unchanged values are not written again.
 */
public class VpnController implements com.opera.max.counters.state.VpnController.Callback {
    /**
     * The triple last written by pushLimits; startThread seeds it with the values passed to the
     * loop.
     */
    private int activeFirst;
    private int activeSecond;
    private int activeThird;
    /**
     * Both arrays are kept sorted and start empty, so the first non-empty list always differs and
     * is written.
     */
    private int[] lastExcludedIps;
    private int[] lastIncludedIps;
    private boolean directEnabled;
    private boolean lastConnected;
    private boolean optionFlag;
    /**
     * -1 matches what NetworkChangeReceiver.getNetworkType returns when no network is connected.
     */
    private int lastNetworkType;
    /**
     * The mobile and wifi triples are both kept so the current* methods can switch between them by
     * networkMonitor.isActive() without rereading settings.
     */
    private int mobileFirst;
    private int mobileSecond;
    private int mobileThird;
    private int wifiFirst;
    private int wifiSecond;
    private int wifiThird;
    private int lastSetting;
    private boolean enabledFlag;
    /**
     * Index 0 is the read end, whose fd goes to the native loop; index 1 is the write end used by
     * writeToPipe. Null while no loop is running.
     */
    private ParcelFileDescriptor[] pipes;
    private Thread loopThread;
    /**
     * Set only by onChanged, and passed to VpnStatsDispatcher.stopCollecting in stop.
     */
    private boolean stopRequested;

    private NetworkChangeReceiver networkMonitor;
    private final VpnHost host;
    /**
     * Only these two modes feed computeDirect, so changes to other modes are ignored.
     */
    private final VpnSettings.DirectModeListener modeListener = new VpnSettings.DirectModeListener() {
        @Override
        public void onDirectModeChanged(VpnSettings.DirectMode mode, boolean currentState) {
            if (mode == VpnSettings.DirectMode.DIRECT_MODE_ON_MOBILE
                    || mode == VpnSettings.DirectMode.DIRECT_MODE_ON_WIFI) {
                VpnController.this.onReset();
            }
        }
    };

    /**
     * Every failure path posts this task: it closes the pipe and joins the thread, cancels itself,
     * then notifies the host.
     */
    private final RepeatableTask retryTask = new RepeatableTask() {
        @Override
        protected void execute2() {
            VpnController.this.teardown();
            VpnController.this.host.onRoutesChanged();
        }
    };

    public interface VpnHost {
        Context getContext();

        boolean checkDefaultIps(String str, String str2);

        boolean isAllowed(int i, int i2);

        void onRoutesChanged();

        boolean protectSocket(Socket socket);

        int onExcludedChanged();
    }

    public VpnController(VpnHost host) {
        // startThread overwrites this before the loop starts, so the value only matters until
        // then.
        this.lastConnected = true;
        this.lastNetworkType = -1;
        this.lastExcludedIps = new int[0];
        this.lastIncludedIps = new int[0];
        this.host = host;
    }

    public void start() {
        Context context = this.host.getContext();
        // All six values are read up front so later switches between networks need no further
        // reads.
        this.mobileFirst = com.opera.max.counters.state.VpnController.imageQuality(context, true);
        this.mobileSecond = com.opera.max.counters.state.VpnController.videoQuality(context, true);
        this.mobileThird = com.opera.max.counters.state.VpnController.audioQuality(context, true);
        this.wifiFirst = com.opera.max.counters.state.VpnController.imageQuality(context, false);
        this.wifiSecond = com.opera.max.counters.state.VpnController.videoQuality(context, false);
        this.wifiThird = com.opera.max.counters.state.VpnController.audioQuality(context, false);
        this.networkMonitor = new NetworkChangeReceiver(context);
        this.networkMonitor.setListener(this.networkCallback);
        this.lastNetworkType = this.networkMonitor.getNetworkType();
        this.enabledFlag = com.opera.max.counters.state.VpnController.isArEnabled(context);
        VpnSettings.getInstance(context).addListener(this.modeListener);

        // Both IPs stay as initialized unless VpnSettings.isLegacy is set; the second is looked up
        // only when isModern is set as well.
        String str = "";
        String str2 = "";
        if (VpnSettings.isLegacy) {
            try {
                str = NativeVPN.getDefaultIp(false);
                if (VpnSettings.isModern) {
                    str2 = NativeVPN.getDefaultIp(true);
                }
            } catch (Throwable ignored) {
                retry();
                return;
            }
        }

        // startThread runs only when the host accepts the IPs; it creates the thread without
        // starting it, so stats collection begins before the loop runs and the managers attach
        // after.
        if (this.host.checkDefaultIps(str, str2) && startThread()) {
            VpnStatsDispatcher.startCollecting(context, this);
            this.loopThread.start();
            DirectedAppsManager.getInstance().attach(context, this);
            DirectedHostsManager.getInstance().attach(context, this);
            AdBlockManager.getInstance().init(context, this);
        } else {
            retry();
        }
    }

    public void stop() {
        Context context = this.host.getContext();
        // The pipe is closed and the loop thread joined before the listeners and managers are
        // released.
        teardown();
        VpnStatsDispatcher.stopCollecting(context, this.stopRequested);
        AdBlockManager.getInstance().release();
        VpnSettings.getInstance(context).removeListener(this.modeListener);
        // Null when stop runs without a prior start, or a second time.
        if (this.networkMonitor != null) {
            this.networkMonitor.unregister(context);
            this.networkMonitor = null;
        }
        DirectedAppsManager.getInstance().detach();
        DirectedHostsManager.getInstance().detach();
        BoostProperties.saveIfInitialized(context);
    }

    @Override
    public boolean isAllowed(int first, int second) {
        return this.host.isAllowed(first, second);
    }

    @Override
    public boolean isSocketAllowed(Socket socket) {
        return this.host.protectSocket(socket);
    }

    @Override
    public void onChanged() {
        // The teardown is posted through retryTask rather than done on the calling thread.
        this.stopRequested = true;
        this.retryTask.post2();
    }

    @Override
    public void onSetCollection(Collection values) {
        writeToPipe(NativeVPN.encodeStringList(values));
    }

    @Override
    public void onSetTag(String value) {
        writeToPipe(NativeVPN.encodeStringOp105(value));
    }

    @Override
    public void onRefresh() {
        resendRoutes();
    }

    @Override
    public void onStop() {
        pushExcludedRoutes();
    }

    @Override
    public int compareApps(String first, String second) {
        // -1 when the host rejects the pair; otherwise the host's onExcludedChanged value.
        return this.host.checkDefaultIps(first, second) ? this.host.onExcludedChanged() : -1;
    }

    @Override
    public void onName(String msg) {
        writeToPipe(NativeVPN.encodeString(msg));
    }

    @Override
    public void onSetName(String value) {
        writeToPipe(NativeVPN.encodeStringOp13(value));
    }

    @Override
    public void onRelease() {
        int currentTurboVersion = com.opera.max.counters.state.VpnController.turboVersion();
        // lastSetting starts as the version passed to the loop, so only a later change is written.
        if (this.lastSetting != currentTurboVersion) {
            this.lastSetting = currentTurboVersion;
            writeToPipe(NativeVPN.encodeByteOp15(currentTurboVersion));
        }
    }

    @Override
    public void onSetLevels(int[] values) {
        writeToPipe(NativeVPN.encodeIntsOp101(values));
    }

    @Override
    public void onIds(int[] values) {
        writeToPipe(NativeVPN.encodeIntsOp10(values));
    }

    @Override
    public void onUids(boolean enabled, int[] ids) {
        sendProxyFlags(enabled, ids);
    }

    @Override
    public void onBytes(byte[] bytes) {
        writeToPipe(NativeVPN.encodeBytes(bytes));
    }

    private void retry() {
        this.retryTask.post2();
    }

    private void refreshNetworkType() {
        int type = this.networkMonitor.getNetworkType();
        // For example, going from -1 to a connected type resends the routes, while a repeated
        // broadcast with the same type writes nothing.
        if (type != this.lastNetworkType) {
            this.lastNetworkType = type;
            resendRoutes();
        }
    }

    private void resendRoutes() {
        pushIncludedRoutes(false);
    }

    private void pushIncludedRoutes(boolean forced) {
        // Nothing is sent, and the cache is left alone, while disconnected or while VpnAppFilter
        // says the VPN should be used.
        if (this.networkMonitor.isConnected() && !VpnAppFilter.getInstance(this.host.getContext()).shouldUseVpn()) {
            int[] connectedApps = com.opera.max.counters.state.VpnController.installedUids(this.networkMonitor.isActive());
            // Sorting makes the comparison ignore order: {5, 3} and {3, 5} count as equal.
            Arrays.sort(connectedApps);
            // forced writes even an unchanged list; only sendProxyFlags passes true.
            if (!Arrays.equals(this.lastIncludedIps, connectedApps) || forced) {
                writeToPipe(NativeVPN.encodeInts(connectedApps));
                this.lastIncludedIps = connectedApps;
            }
        }
    }

    private void sendProxyFlags(boolean enabled, int[] excluded) {
        // The flags are always written, but the forced route push happens only when enabled turns
        // from true to false.
        writeToPipe(NativeVPN.encodeIntsOptional(enabled, excluded));
        if (this.enabledFlag != enabled) {
            this.enabledFlag = enabled;
            if (!enabled) {
                pushIncludedRoutes(true);
            }
        }
    }

    private void pushExcludedRoutes() {
        int[] allApps = com.opera.max.counters.state.VpnController.allUids();
        Arrays.sort(allApps);
        if (!Arrays.equals(this.lastExcludedIps, allApps)) {
            writeToPipe(NativeVPN.encodeIntsOp11(allApps));
            this.lastExcludedIps = allApps;
        }
    }

    @Override
    public void onReset() {
        // Compared against the value startThread gave the loop, so only a real change is written.
        boolean flag = computeDirect();
        if (flag != this.directEnabled) {
            this.directEnabled = flag;
            writeToPipe(NativeVPN.encodeBool1(this.directEnabled));
        }
    }

    public void refreshConnected() {
        // Public because the network callback and outside callers both run it; it writes only on
        // change.
        boolean connected = isTunnelConnected();
        if (connected != this.lastConnected) {
            this.lastConnected = connected;
            writeToPipe(NativeVPN.encodeBool6(connected));
        }
    }

    @Override
    public void onEnabled(boolean enabled) {
        writeToPipe(NativeVPN.encodeBool3(enabled));
    }

    @Override
    public void onUpdate() {
        boolean enabled = com.opera.max.counters.state.VpnController.isBoostActive();
        if (this.optionFlag != enabled) {
            this.optionFlag = enabled;
            writeToPipe(NativeVPN.encodeBool16(enabled));
        }
    }

    @Override
    public void onSetEnabled(boolean enabled) {
        writeToPipe(NativeVPN.encodeBool4(enabled));
    }

    @Override
    public void onLevel(int value) {
        writeToPipe(NativeVPN.encodeInt(value));
    }

    @Override
    public void onSetting(int value, boolean mobile) {
        // The value is stored for its network kind, and pushLimits writes only if the selected
        // triple changes: changing a wifi value while isActive() is true writes nothing now and
        // takes effect when the network switches.
        if (mobile) {
            this.mobileFirst = value;
        } else {
            this.wifiFirst = value;
        }
        pushLimits();
    }

    @Override
    public void onBlocked(int value, boolean mobile) {
        if (mobile) {
            this.mobileSecond = value;
        } else {
            this.wifiSecond = value;
        }
        pushLimits();
    }

    @Override
    public void onSetImage(int value, boolean mobile) {
        if (mobile) {
            this.mobileThird = value;
        } else {
            this.wifiThird = value;
        }
        pushLimits();
    }

    private boolean computeDirect() {
        Context context = this.host.getContext();
        boolean active = this.networkMonitor.isActive();
        // The mobile direct setting applies when isActive() is true, the wifi one otherwise.
        return (active && com.opera.max.counters.state.VpnController.isDirectMobile(context))
                || (!active && com.opera.max.counters.state.VpnController.isDirectWifi(context));
    }

    @Override
    public void onFlush() {
        byte[] packed = NativeVPN.encodeSparseStringArray(com.opera.max.counters.state.VpnController.uidNames(true));
        // encodeSparseStringArray returns null if writing the frame fails. In that case
        // only the route updates follow.
        if (packed != null) {
            writeToPipe(packed);
        }
        // Routes are pushed whether or not the names frame was written.
        resendRoutes();
        pushExcludedRoutes();
    }

    @Override
    public void onSetIds(int[] values) {
        writeToPipe(NativeVPN.encodeIntsOp103(values));
    }

    @Override
    public void onCollection(Collection values) {
        writeToPipe(NativeVPN.encodeStringListOp104(values));
    }

    private boolean isTunnelConnected() {
        return this.networkMonitor.isConnected();
    }

    /**
     * isActive() true selects the mobile value, false the wifi value; the same rule holds for the
     * two methods below.
     */
    private int currentFirst() {
        return this.networkMonitor.isActive() ? this.mobileFirst : this.wifiFirst;
    }

    private int currentSecond() {
        return this.networkMonitor.isActive() ? this.mobileSecond : this.wifiSecond;
    }

    private int currentThird() {
        return this.networkMonitor.isActive() ? this.mobileThird : this.wifiThird;
    }

    private void pushLimits() {
        int first = currentFirst();
        int second = currentSecond();
        int third = currentThird();
        // A change in any one of the three rewrites the whole triple.
        if (this.activeFirst != first || this.activeSecond != second || this.activeThird != third) {
            this.activeFirst = first;
            this.activeSecond = second;
            this.activeThird = third;
            writeToPipe(NativeVPN.encodeThreeInts(first, second, third));
        }
    }

    private void teardown() {
        closePipes();
        this.retryTask.cancel2();
    }

    private boolean startThread() {
        try {
            // createPipe returns the read end at index 0 and the write end at index 1.
            this.pipes = ParcelFileDescriptor.createPipe();
            // Caches are seeded before the thread exists so later change checks compare against
            // exactly what the loop starts with.
            this.directEnabled = computeDirect();
            this.lastConnected = isTunnelConnected();
            this.activeFirst = currentFirst();
            this.activeSecond = currentSecond();
            this.activeThird = currentThird();
            this.lastSetting = com.opera.max.counters.state.VpnController.turboVersion();
            this.optionFlag = com.opera.max.counters.state.VpnController.isBoostActive();
            // Final copies are captured so the thread starts with these values even if the fields
            // change before it runs.
            final boolean directStored = this.directEnabled;
            final boolean connectedStored = this.lastConnected;
            final int firstStored = this.activeFirst;
            final int secondStored = this.activeSecond;
            final int thirdStored = this.activeThird;
            final int storedSetting = this.lastSetting;
            final boolean storedFlag = this.optionFlag;
            // Runs the native VPN loop; a non-zero result schedules a restart.
            this.loopThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    int code = 0;
                    try {
                        // BoostProperties are read on the loop thread when it runs, not when
                        // startThread is called.
                        int expires = (int) BoostProperties.getInstance().expiredTime;
                        boolean firstOption = BoostProperties.getInstance().flagF;
                        boolean secondOption = BoostProperties.getInstance().flagG;
                        boolean thirdOption = BoostProperties.getInstance().flagH;
                        ChannelChecksums tracker = com.opera.max.counters.state.VpnController.tracker();
                        String version = tracker.getVersion();
                        int[] checksums = tracker.getChecksums();
                        // The tracker must supply at least two checksums; a shorter array throws
                        // and ends up as code 1 below.
                        int firstChecksum = checksums[0];
                        int secondChecksum = checksums[1];
                        TurboClient.HelloProperties props = new TurboClient.HelloProperties();
                        code = NativeVPN.runLoop(VpnController.this.host.onExcludedChanged(),
                                VpnController.this.pipes[0].getFd(),
                                BoostProperties.getInstance().clientId, firstStored,
                                secondStored, thirdStored, expires, directStored, connectedStored,
                                firstOption, secondOption, storedFlag, thirdOption, version, firstChecksum,
                                secondChecksum, props.brand, props.platform,
                                props.product, props.version, props.device, props.mcc, props.mnc,
                                props.getPackedExtras(), storedSetting);
                    } catch (Throwable throwable) {
                        // Any throwable, native or Java, becomes a non-zero code and so schedules
                        // a retry.
                        code = 1;
                    } finally {
                        // Runs whether the loop returns or throws.
                        com.opera.max.counters.state.VpnController.resetTurbo();
                    }
                    if (code != 0) {
                        VpnController.this.retry();
                    }
                }
            });
            // Registered only once the thread exists; closePipes unregisters only when loopThread
            // is set, so the two calls pair up.
            com.opera.max.counters.state.VpnController.setCallback(this, true);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private void closePipes() {
        // The write end is closed first, so a reader on pipes[0] sees end of stream; the join
        // below then blocks until the loop thread ends.
        if (this.pipes != null && this.pipes[1] != null) {
            try {
                this.pipes[1].close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            this.pipes[1] = null;
        }
        if (this.loopThread != null) {
            // Unregistered only when a thread was created, matching the setCallback(true) in
            // startThread.
            com.opera.max.counters.state.VpnController.setCallback(this, false);
            try {
                this.loopThread.join();
            } catch (InterruptedException e2) {
                e2.printStackTrace();
            }
            this.loopThread = null;
        }
        // The read end is closed only after the join, since the loop thread was given its fd.
        if (this.pipes != null) {
            if (this.pipes[0] != null) {
                try {
                    this.pipes[0].close();
                } catch (IOException e3) {
                    e3.printStackTrace();
                }
                this.pipes[0] = null;
            }
            this.pipes = null;
        }
    }

    // Sends an encoded command to the native loop through the write end of the pipe.
    private void writeToPipe(byte[] data) {
        // Writes are dropped while no pipe exists; callers such as onReset still update their
        // caches first.
        if (this.pipes != null && this.pipes[1] != null) {
            try {
                FileOutputStream pipeStream = new FileOutputStream(this.pipes[1].getFileDescriptor());
                // Not closed: the stream does not own the pipe's descriptor, and closing it would
                // close the pipe on a JVM, where a stream closes the descriptor it was made from.
                pipeStream.write(data);
                pipeStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each of the four steps writes only when its own cached value changes, so a broadcast that
     * changes nothing sends nothing.
     */
    private NetworkChangeReceiver.NetworkListener networkCallback = new NetworkChangeReceiver.NetworkListener() {
        @Override
        public void onNetworkChanged(NetworkChangeReceiver monitor) {
            VpnController.this.onReset();
            VpnController.this.refreshConnected();
            VpnController.this.refreshNetworkType();
            VpnController.this.pushLimits();
        }
    };
}
