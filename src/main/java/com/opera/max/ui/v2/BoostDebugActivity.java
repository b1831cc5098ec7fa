/*
 * Builds a debug screen that reads and edits VPN flags, proxy server and turbo node, operator
 * identity, cobranding reloads and traffic-package usage, mostly by wiring each widget in onCreate
 * to a setter on shared singletons such as BoostProperties, Settings2 and the connection manager.
 * onCreate first binds toggles and buttons, then fills device info, sets up the operator controls,
 * and loads the current traffic packages into sumPackage and idlePackage before the two usage
 * spinners read them. While the VPN is not enabled, turboStateListener refreshes the cluster, node
 * and operator fields on every connection change. Edited usage values are written back only in
 * finish. onDestroy flushes BoostProperties and drops any pending handler posts.
 */
package com.opera.max.ui.v2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.opera.max.BoostApplication;
import com.opera.max.ServerConfig;
import com.opera.max.ui.v2.debug.TrafficSettingsDialog;
import com.opera.max.ui.v2.debug.TrafficGeneratorActivity;
import com.opera.max.ui.v6.ShowOffWindow;
import com.opera.max.ui.v6.lockscreen.LockScreenManager;
import com.opera.max.core.dualsim.SimManager;
import com.opera.max.core.traffic_package.QueryResult;
import com.opera.max.core.traffic_package.TrafficManager;
import com.opera.max.core.traffic_package.plan.OperatorUtils;
import com.opera.max.core.traffic_package.plan.PackageTracker;
import com.opera.max.counters.state.VpnController;
import com.opera.max.download.UpdateManager;
import com.opera.max.adblock.AdBlockManager;
import com.opera.max.pass.ChannelUpdater;
import com.opera.max.pass.CobrandingManager;
import com.opera.max.pass.PassManager;
import com.opera.max.pass.PassUtils;
import com.opera.max.util.MemoryMonitorService;
import com.opera.max.util.OperatorUtil;
import com.opera.max.util.ServerRequests;
import com.opera.max.util.SimCardTracker;
import com.opera.max.util.StringUtils;
import com.opera.max.util.ThreadUtil;
import com.opera.max.util.ToastUtils;
import com.opera.max.util.TurboClient;
import com.opera.max.util.Logger;
import com.opera.max.vpn.BoostProperties;
import com.opera.max.vpn.VpnConfigManager;
import com.opera.max.web.BackgroundUsageMonitor;
import com.opera.max.web.ConnectionRetry;
import com.opera.max.web.PreinstallHandler;
import com.opera.max.web.VpnStateManager;
import com.drarino.safedata.R;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Single debug screen; most widget state is written straight into global singletons as the user
 * edits, so there is little per-instance state beyond the fields below.
 */
public class BoostDebugActivity extends android.support.v7.app.AppCompatActivity {
    /**
     * Sum-traffic snapshot taken by loadTrafficPackages; the sum spinner displays it and
     * saveUsageFields compares edits against it to decide whether anything changed.
     */
    private QueryResult.QuotaItem sumPackage;
    /**
     * Idle-traffic counterpart of sumPackage, read by the idle spinner and by saveUsageFields in
     * the same way.
     */
    private QueryResult.QuotaItem idlePackage;
    /**
     * Route seen on the last operator lookup; loadOperatorName skips a new lookup when the current
     * route matches it, unless forced.
     */
    private ServerRequests.RouteSet lastOperatorState;
    /**
     * Operator widgets are cached by setupOperatorControls so setOperatorBusy and the operator
     * callbacks can reach them without repeated lookups.
     */
    private EditText operatorNameEdit;
    private ProgressBar progressBar;
    private TextView clearOperatorButton;
    private TextView setOperatorButton;
    /**
     * Created lazily by getHandler and cleared in onDestroy so queued runnables do not run after
     * the screen is gone.
     */
    private Handler handler;

    /**
     * Opens this screen and plays the slide-forward transition; finish plays the matching
     * slide-back transition.
     */
    public static void start(Activity activity) {
        Intent intent = new Intent(activity, BoostDebugActivity.class);
        activity.startActivity(intent);
        UiUtils.animateSlideForward(activity);
    }

    /**
     * new Handler() binds to the calling thread's Looper, so the first call must come from a
     * looper thread; here it is reached only from a click listener on the main thread.
     */
    private Handler getHandler() {
        if (handler == null) {
            handler = new Handler();
        }
        return handler;
    }

    /**
     * Registered on the main looper in onCreate, so these callbacks may touch views directly.
     */
    private final ServerRequests.ConnectionCallback turboStateListener = new ServerRequests.ConnectionCallback() {

        @Override
        public void onConnectionChanged() {
            // The suggested-cluster field is null-checked before its text is replaced with the
            // current turbo id.
            EditText editText = (EditText) findViewById(R.id.suggested_cluster_address_edit);
            if (editText != null) {
                editText.setText(VpnController.turboId());
            }
            editText = (EditText) findViewById(R.id.turbo_node_name_edit);
            editText.setText(ServerRequests.getConnectionManager().getNode());
            // Not forced, so the operator lookup runs again only when the route actually changed
            // since the last lookup.
            loadOperatorName(false);
        }
    };

    /**
     * One-shot helper that reports a cobranding reload. start waits 3000 ms, then onRequestStarted
     * registers reloadCallback and forces the scheduler to run. Either forceRun returns false and
     * the listener gets null status at once, or the first update result arrives through
     * onReloadStatus. In both paths stop unregisters everything before the caller's listener is
     * notified, so later scheduler results are not reported. No reference is returned; the pending
     * post and the listener registration keep the instance reachable.
     */
    private static class CobrandingReloader {
        private final ChannelUpdater passManager;
        /**
         * Bound to the thread that builds the reloader, which is the main thread when it is
         * started from the button click.
         */
        private final Handler handler = new Handler();
        private final Context context;
        private final ChannelUpdater.UpdateListener listener;

        /**
         * Runs once the delay set in start has passed, and begins the request from there.
         */
        private final Runnable timeoutTask = new Runnable() {
            @Override
            public void run() {
                onRequestStarted();
            }
        };

        private final ChannelUpdater.UpdateListener reloadCallback = new ChannelUpdater.UpdateListener() {
            @Override
            public void onUpdateResult(ChannelUpdater.UpdateStatus status, Exception exception) {
                onReloadStatus(status, exception);
            }
        };

        public static void reload(Context parent, ChannelUpdater.UpdateListener listener) {
            new CobrandingReloader(parent, listener).start();
        }

        private CobrandingReloader(Context context, ChannelUpdater.UpdateListener listener) {
            // Only the application context is kept, so the pending post and the toasts do not hold
            // on to the activity after it closes.
            this.context = context.getApplicationContext();
            this.listener = listener;
            this.passManager = CobrandingManager.getInstance(this.context).getScheduler();
        }

        private void onRequestStarted() {
            String message;
            // The listener is registered before forceRun, so a result delivered at once is not
            // missed. If the update does not start, it is removed again in stop().
            passManager.addListener(reloadCallback);
            // forceRun returning false means no update was started, so the callback would never
            // fire; it is removed and the caller is told right away with a null status so it can
            // restore its button.
            if (!passManager.forceRun()) {
                message = context.getResources().getString(R.string.debug_reload_cobranding_not_started_toast);
                stop();
                if (listener != null)
                    listener.onUpdateResult(null, null);
            } else {
                message = context.getResources().getString(R.string.debug_reload_cobranding_started_toast);
            }
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }

        /**
         * Appends the status name to the status toast text, then unregisters and forwards both
         * status and exception unchanged to the caller.
         */
        private void onReloadStatus(ChannelUpdater.UpdateStatus status, Exception exception) {
            String message = context.getResources().getString(R.string.debug_reload_cobranding_status_toast);
            Toast.makeText(context, message + status.toString(), Toast.LENGTH_SHORT).show();
            stop();
            if (listener != null)
                listener.onUpdateResult(status, exception);
        }

        /**
         * The 3000 ms delay is also formatted into the start toast, so that resource string must
         * take one numeric argument; with the value here the toast shows 3000.
         */
        private void start() {
            long timeoutMillis = 3000;
            handler.postDelayed(timeoutTask, timeoutMillis);
            String message = String.format(context.getResources().getString(R.string.debug_reload_cobranding_start_toast), timeoutMillis);
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }

        /**
         * Clears both the result callback and the pending delayed start, so no further callbacks
         * reach the caller's listener once this has run.
         */
        private void stop() {
            passManager.removeListener(reloadCallback);
            handler.removeCallbacks(timeoutTask);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.debug_view);

        // Each flag toggle writes its BoostProperties field and pushes the value to VpnController
        // right away; BoostProperties is saved to storage in onDestroy.
        ToggleButton toggleButton = (ToggleButton) findViewById(R.id.pcap_record_toggle);
        toggleButton.setChecked(BoostProperties.getInstance().flagH);
        toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                BoostProperties.getInstance().flagH = b;
                VpnController.setGeoLimit(b);
            }
        });

        toggleButton = (ToggleButton) findViewById(R.id.direct_mode_toggle);
        // Direct-mode toggles show the current effective state. While the VPN is enabled they are
        // disabled with a read-only label and get no listener, so that state cannot be changed
        // from here.
        toggleButton.setChecked(VpnController.isDirectMobile(this));

        if (VpnController.isEnabled()) {
            toggleButton.setEnabled(false);
            TextView textView = (TextView) findViewById(R.id.direct_mode_mobile_toggle_label);
            textView.setText(R.string.debug_direct_mode_on_mobile_read_only);
        } else {
            toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Only the stored setting changes here; nothing is pushed to the running VPN.
                    Settings2.getInstance(compoundButton.getContext()).setBooleanSetting(Settings2.BooleanSetting.VPN_DIRECT_MODE_ON_MOBILE, b);
                }
            });
        }

        toggleButton = (ToggleButton) findViewById(R.id.direct_on_free_network_toggle);
        toggleButton.setChecked(VpnController.isDirectWifi(this));

        if (VpnController.isEnabled()) {
            toggleButton.setEnabled(false);
            TextView textView = (TextView) findViewById(R.id.direct_mode_wifi_toggle_label);
            textView.setText(R.string.debug_direct_mode_on_free_network_read_only);
        } else {
            toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    Settings2.getInstance(compoundButton.getContext()).setBooleanSetting(Settings2.BooleanSetting.VPN_DIRECT_MODE_ON_WIFI, b);
                }
            });
        }

        toggleButton = (ToggleButton) findViewById(R.id.spdy_mode_toggle);
        toggleButton.setChecked(BoostProperties.getInstance().flagF);
        toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                BoostProperties.getInstance().flagF = b;
                VpnController.setMobileEnabled(b);
            }
        });

        // Changing this flag makes sure the VPN is started and closes the current TurboClient
        // session.
        toggleButton = (ToggleButton) findViewById(R.id.spdy_secure_toggle);
        toggleButton.setChecked(BoostProperties.getInstance().flagG);

        toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                BoostProperties.getInstance().flagG = b;
                VpnStateManager.getInstance(BoostDebugActivity.this).getActions().ensureStarted();
                TurboClient.getInstance().closeSession();
            }
        });

        // Heap dump runs on a worker thread; see MemoryDumpListener.
        View button = findViewById(R.id.debug_memdump_button);
        button.setOnClickListener(new MemoryDumpListener());

        final TextView resetButton = (TextView) findViewById(R.id.debug_first_connection_retry_button);
        // Once the first connection has completed, the retry button becomes a disabled "done"
        // label; otherwise each click asks ConnectionRetry to try again.
        if (ConnectionRetry.getInstance().isFirstConnectionDone()) {
            resetButton.setText(R.string.debug_label_done);
            resetButton.setEnabled(false);
        } else {
            resetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ConnectionRetry.getInstance().retry();
                }
            });
        }

        // Button is disabled and relabelled while the reset runs, and restored in the callback
        // whatever its result.
        final TextView resetPasses = (TextView) findViewById(R.id.debug_reset_active_passes_button);
        resetPasses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetPasses.setText(R.string.debug_label_resetting);
                resetPasses.setEnabled(false);
                PassUtils.resetPasses(view.getContext(), new PassUtils.ResetCallback() {
                    @Override
                    public void onFinished(boolean passes) {
                        resetPasses.setText(R.string.debug_label_reset);
                        resetPasses.setEnabled(true);
                    }
                });
            }
        });

        // Reload button stays disabled until CobrandingReloader notifies reloadListener, which
        // happens both when the reload cannot start and when a result arrives.
        final TextView reloadCobranding = (TextView) findViewById(R.id.debug_reload_cobranding_button);
        reloadCobranding.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reloadCobranding.setText(R.string.debug_label_reloading);
                reloadCobranding.setEnabled(false);
                ChannelUpdater.UpdateListener reloadListener = new ChannelUpdater.UpdateListener() {
                    @Override
                    public void onUpdateResult(ChannelUpdater.UpdateStatus status, Exception exception) {
                        reloadCobranding.setText(R.string.debug_label_reload);
                        reloadCobranding.setEnabled(true);
                    }
                };
                CobrandingReloader.reload(BoostDebugActivity.this, reloadListener);
            }
        });

        toggleButton = (ToggleButton) findViewById(R.id.bg_alerts_debug_toggle);
        toggleButton.setChecked(Settings2.getInstance(this).bgUsageAlertsDebug.get());
        toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Settings2.getInstance(BoostDebugActivity.this).bgUsageAlertsDebug.set(b);
            }
        });

        // Sets both stored ignore times to 0 and clears the alert history, so background-usage
        // alerts start again from an empty record.
        TextView tv = (TextView) findViewById(R.id.debug_reset_bg_usage_ignored);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Settings2.getInstance(BoostDebugActivity.this).appBlockingIgnoredBgUsageTimes.set(0L);
                Settings2.getInstance(BoostDebugActivity.this).dailyIgnoredBgUsageTimes.set(0L);
                BackgroundUsageMonitor.getInstance(BoostDebugActivity.this).clearAlertHistory();
                String text = getString(R.string.debug_success);
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
            }
        });

        // Throws from a posted runnable rather than inside the click handler, so the failure
        // happens on a later main-thread message instead of in the click dispatch.
        findViewById(R.id.debug_make_crash).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // emulate contract violation to simulate crash
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        View v = null;
                        v.performClick();
                    }
                });
            }
        });

        // Sends the task to the background first and shows the show-off window 100 ms later, so it
        // appears over whatever is in front.
        findViewById(R.id.debug_showoff).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveTaskToBack(true);
                showDelayedToast(100);
            }

            private void showDelayedToast(int delay) {
                ThreadUtil.postDelayed3(new Runnable() {
                    @Override
                    public void run() {
                        // "200K" is a fixed sample amount formatted into the savings text.
                        String text = BoostApplication.getAppContext().getString(R.string.v2_showoff_saving, "200K");
                        ShowOffWindow.getInstance().show(text);
                    }
                }, delay);
            }
        });

        findViewById(R.id.debug_showoff_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShowoffSettings();
            }
        });
        findViewById(R.id.show_lock_screen_notification).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LockScreenManager.getInstance().showNextCard();
            }
        });

        // Reads pcm.json from the public Documents directory; the toast reports whether
        // VpnConfigManager accepted it as a config file.
        findViewById(R.id.load_local_pcm_cfg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File base = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
                File file = new File(base, "pcm.json");
                if (VpnConfigManager.getInstance().isConfigFile(file)) {
                    ToastUtils.showToast(BoostDebugActivity.this, "load local pcm file success!", 0);
                } else {
                    String msg = "load local pcm file failed, chech the path " + file.getAbsolutePath();
                    ToastUtils.showToast(BoostDebugActivity.this, msg, 0);
                }
            }
        });
        // Same pattern for an ad-block rule file named drarino.rule; success depends only on what
        // loadFilterFile returns.
        findViewById(R.id.load_local_adb_rule).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File base = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
                File file = new File(base, "drarino.rule");
                if (AdBlockManager.getInstance().loadFilterFile(file)) {
                    ToastUtils.showToast(BoostDebugActivity.this, "load local adb rules success!", 0);
                } else {
                    ToastUtils.showToast(BoostDebugActivity.this, "load local adb rules failed, check the path: /sdcard/Documents/drarino.rule", 0);
                }
            }
        });
        // Same pattern for upgrade.json, passed to UpdateManager.loadUpdateInfo.
        findViewById(R.id.load_local_upgrade_cfg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File base = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
                File file = new File(base, "upgrade.json");
                if (UpdateManager.getInstance().loadUpdateInfo(file)) {
                    ToastUtils.showToast(BoostDebugActivity.this, "load local upgrade config success!", 0);
                } else {
                    ToastUtils.showToast(BoostDebugActivity.this, "load local upgrade config failed, check the path: /sdcard/Documents/upgrade.json", 0);
                }
            }
        });

        // loadTrafficPackages must run before the spinner setups, because a Spinner reports its
        // initial selection after layout and those listeners read sumPackage and idlePackage.
        showDeviceInfo();
        setupOperatorControls();
        loadTrafficPackages();
        setupSumUsageSpinner(); 
        setupIdleUsageSpinner();

        Toolbar toolbar = (Toolbar) findViewById(R.id.v2_toolbar);
        UiUtils.setupToolbar(this, toolbar);

        // Listener is only registered while the VPN is not enabled; onDestroy removes it under the
        // same check.
        if (!VpnController.isEnabled()) {
            ServerRequests.getConnectionManager().addListener(turboStateListener, Looper.getMainLooper());
        }
    }

    /**
     * Shows the traffic settings dialog through the support fragment manager with no tag.
     */
    private void showShowoffSettings() {
        TrafficSettingsDialog f = new TrafficSettingsDialog();
        f.show(getSupportFragmentManager(), null);
    }

    /**
     * Clearing focus first fires the focus-loss listeners of any field being edited, so their
     * values are stored before BoostProperties is saved below.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        View focus = getCurrentFocus();
        if (focus != null)
            focus.clearFocus();
        if (!VpnController.isEnabled()) {
            ServerRequests.getConnectionManager().removeListener(turboStateListener);
        }
        BoostProperties.saveIfInitialized(this);
        if (handler != null) {
            // Drops every queued message on the lazily created handler, including a pending crash
            // runnable.
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.v2_menu_debug_view, menu);
        return true;
    }

    /**
     * Home closes the screen; the other entries open their own debug activities; anything else,
     * including a null item, goes to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item != null) {
            switch (item.getItemId()) {
                case android.R.id.home:
                    finish();
                    return true;

                case R.id.v2_menu_debug_view_item_ui_debug:
                    UiDebugActivity.start(BoostDebugActivity.this);
                    return true;

                case R.id.v2_menu_debug_view_item_notifications:
                    NotificationDebugActivity.start(BoostDebugActivity.this);
                    return true;

                case R.id.v2_menu_debug_view_item_traffic_generator:
                    TrafficGeneratorActivity.start(BoostDebugActivity.this);
                    return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows version as "versionName (versionCode)", for example "2.3 (45)", and falls back to
     * 0.1.0 when the package lookup fails.
     */
    private void showDeviceInfo() {
        String versionNumber = "0.1.0";

        try {
            PackageInfo packageInfo =
                    getPackageManager().getPackageInfo(getPackageName(), 0);
            versionNumber = packageInfo.versionName + " ("
                    + packageInfo.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
        }

        setTextById(R.id.debug_version_number, versionNumber);
        setTextById(R.id.debug_mcc_mnc, SimCardTracker.getInstance(this).getSimOperator());
        // A null referrer is shown as "-".
        setTextById(R.id.debug_referrer,
                PreinstallHandler.getInstance(this).getReferrer() == null ? "-" : PreinstallHandler.getInstance(this).getReferrer());
        // Latency text is filled before setupLatencyField adds its watcher, so this initial value
        // is not parsed back and pushed again.
        setTextById(R.id.debug_artificial_latency,
                Long.toString(BoostProperties.getInstance().expiredTime));

        // These three fields are saved back to Settings2 on focus loss or on the Done action; see
        // bindSettingField.
        bindSettingField(R.id.debug_ping_msisdn_header_name, Settings2.getExistingInstance().debugPingMsisdnHeaderName);
        bindSettingField(R.id.debug_ping_msisdn_header_value, Settings2.getExistingInstance().debugPingMsisdnHeaderValue);
        bindSettingField(R.id.debug_extra_headers, Settings2.getExistingInstance().debugExtraHeaders);

        setupLatencyField();
        setupClusterSpinner();
        setupMemoryMonitorToggle();
        setupTurboNodeField();
    }

    /**
     * Switch reflects whether the monitor alarm is set. If starting fails, setChecked(false)
     * re-enters this listener with false, which calls stopMonitoring before the toast is shown.
     */
    void setupMemoryMonitorToggle() {
        Switch monitorSwitch = (Switch) findViewById(R.id.debug_memory_monitor_tbtn);
        monitorSwitch.setChecked(MemoryMonitorService.isAlarmSet(BoostDebugActivity.this));
        monitorSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    if (!MemoryMonitorService.startMonitoring(BoostDebugActivity.this.getApplicationContext())) {
                        compoundButton.setChecked(false);
                        Toast.makeText(BoostDebugActivity.this.getApplicationContext(), "Can't create output file.", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    MemoryMonitorService.stopMonitoring(BoostDebugActivity.this.getApplicationContext());
                }
            }
        });
    }

    /**
     * Every keystroke is applied immediately, with no need to press Done.
     */
    void setupLatencyField() {
        EditText editText = (EditText) findViewById(R.id.debug_artificial_latency);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty or non-numeric text parses to 0: "250" stores 250 and sets level 250,
                // while "25x" or "" stores 0. The int cast keeps only the low 32 bits of larger
                // numbers.
                long n = 0;

                try {
                    n = Long.parseLong(s.toString());
                } catch (NumberFormatException ignored) {
                }
                Logger.info("BoostDebugActivity", "Artificial latency: ", s);
                BoostProperties.getInstance().expiredTime = n;
                VpnController.setLevel((int) n);
            }
        });
    }

    /**
     * Node field is applied only on the Done action; returning false lets the IME's default Done
     * handling continue.
     */
    void setupTurboNodeField() {
        final EditText editText = (EditText) findViewById(R.id.turbo_node_name_edit);
        editText.setText(ServerRequests.getConnectionManager().getNode());
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String address = StringUtils.emptyToNull(editText.getText().toString().trim());
                    if (address != null && address.indexOf(":") <= 0) {
                        address += ":12419"; // Default port when none is given.
                    }

                    final String newAddress = address;

                    // The node is changed, the VPN started and the session closed only when the
                    // address differs from the current node and the VPN is off; otherwise only the
                    // field text is rewritten.
                    if (!StringUtils.equalsNullSafe(address, ServerRequests.getConnectionManager().getNode()) &&
                            !VpnController.isEnabled()) {
                        ServerRequests.getConnectionManager().setNode(address);
                        VpnStateManager.getInstance(BoostDebugActivity.this).getActions().ensureStarted();
                        TurboClient.getInstance().closeSession();
                    }

                    // Posted so the rewrite and focus clear run after the editor action has
                    // finished being handled.
                    editText.post(new Runnable() {
                        @Override
                        public void run() {
                            editText.setText(newAddress);
                            editText.clearFocus();
                        }
                    });
                }
                return false;
            }
        });
    }

    /**
     * Position 0 of the adapter is the custom entry. indexOfValue returns 0 for an address not in
     * the list, so an unknown stored address shows as custom with its field editable.
     */
    void setupClusterSpinner() {
        Spinner spinner = (Spinner) findViewById(R.id.debug_clusters_name);
        EditText editText = (EditText) findViewById(R.id.cluster_address_edit);
        ServerAdapter adapter = new ServerAdapter(this, ServerConfig.SERVERS);
        spinner.setAdapter(adapter);

        String result = BoostProperties.getInstance().server.getAddress();
        int offset = adapter.indexOfValue(result);
        spinner.setSelection(offset, false);

        editText.setText(result);
        editText.setEnabled(offset == 0);
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // On losing focus an enabled, non-empty field becomes the server address and the
                // proxy config is reset; empty text leaves the previous address in place.
                if (!hasFocus && editText.isEnabled()) {
                    String text = editText.getText().toString();
                    if (!StringUtils.isEmpty(text)) {
                        BoostProperties.getInstance().server.setAddress(text);
                        ServerRequests.getConnectionManager().resetProxyConfig();
                    }
                }
            }
        });

        // Shows the current turbo id as read-only text; turboStateListener keeps it up to date.
        final EditText suggestedClusterEditText = (EditText) findViewById(R.id.suggested_cluster_address_edit);
        suggestedClusterEditText.setText(VpnController.turboId());
        suggestedClusterEditText.setEnabled(false);
        suggestedClusterEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    String text = suggestedClusterEditText.getText().toString();

                    VpnController.setTurboId(text);
                }
            }
        });

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                // Choosing custom clears the field for typing but does not change the stored
                // address until the field loses focus. Any other entry is stored and applied at
                // once.
                if (position == 0) {
                    editText.setEnabled(true);
                    editText.setText("");
                } else {
                    editText.setEnabled(false);
                    String server = adapter.getValue(position);
                    editText.setText(server);
                    BoostProperties.getInstance().server.setAddress(server);
                    ServerRequests.getConnectionManager().resetProxyConfig();
                }
            }

            @Override
            public void onNothingSelected(AdapterView parent) {
            }
        });
    }

    /**
     * Losing window focus clears focus from the cluster field, which triggers its focus listener
     * and stores a typed custom address.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (!hasFocus) {
            EditText editText = (EditText) findViewById(R.id.cluster_address_edit);
            editText.clearFocus();
        }
    }

    /**
     * Expects id to refer to a TextView or a subclass such as EditText.
     */
    void setTextById(int id, String text) {
        TextView textView = (TextView) findViewById(id);
        textView.setText(text);
    }

    /**
     * Writes the preference on focus loss and on Done, so a value is stored even if the user
     * leaves without pressing Done. Returning false keeps the default Done handling.
     */
    void bindSettingField(int id, final Settings2.StringPref setting) {
        final EditText field = (EditText) findViewById(id);
        field.setText(setting.get());
        field.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    setting.set(field.getText().toString());
                }
            }
        });

        field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    setting.set(v.getText().toString());
                }

                return false;
            }
        });
    }

    /**
     * Usage fields are saved here, not in onDestroy, because they are only read back when the user
     * leaves the screen through finish.
     */
    @Override
    public void finish() {
        super.finish();
        saveUsageFields();
        UiUtils.animateSlideBack(this);
    }

    /**
     * Heap dumps block, so the dump runs on a new thread. UI changes are posted through the view's
     * handler: the button is disabled before the dump and re-enabled afterwards, whether it
     * succeeded or threw IOException. The file goes in the app's external files directory.
     */
    private final class MemoryDumpListener implements View.OnClickListener {
        @Override
        public void onClick(final View view) {
            File logDir = view.getContext().getExternalFilesDir(null);
            if (logDir != null) {
                // Stamp has minute resolution, so two dumps in the same minute get the same file
                // name.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmm", Locale.US);
                String dateStr = sdf.format(new Date());
                String dumpPath = String.format(Locale.US,
                        "%s/debug-dump-%s.hprof", logDir.getAbsolutePath(), dateStr);

                final Handler handler = view.getHandler();

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                view.setEnabled(false);
                            }
                        });

                        try {
                            Debug.dumpHprofData(dumpPath);
                            final String message = String.format(view.getResources().getString(R.string.debug_dumped_to), dumpPath);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(view.getContext(), message, Toast.LENGTH_SHORT).show();
                                }
                            });
                        } catch (IOException e) {
                            Logger.error("BoostDebugActivity", "Failed to dump memory!");
                            e.printStackTrace();
                        }

                        handler.post(new Runnable() {
                            @Override
                        public void run() {
                                view.setEnabled(true);
                            }
                        });
                    }
                }).start();
            } else {
                // getExternalFilesDir returns null when external storage is unavailable; no dump
                // is attempted then.
                Toast.makeText(view.getContext(), "Can't create output file.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Shows the progress bar and locks the operator widgets during a lookup; the null checks let
     * it run even if the widgets are not bound yet.
     */
    private void setOperatorBusy(boolean busy) {
        if (progressBar != null)
            progressBar.setVisibility(busy ? View.VISIBLE : View.GONE);
        if (clearOperatorButton != null)
            clearOperatorButton.setEnabled(!busy);
        if (setOperatorButton != null)
            setOperatorButton.setEnabled(!busy);
        if (operatorNameEdit != null)
            operatorNameEdit.setEnabled(!busy);
    }

    /**
     * Both buttons run async OperatorUtil tasks. Each path refreshes passes and requests a
     * cobranding update, and busy mode ends either directly or through the loadOperatorName
     * callback.
     */
    private void setupOperatorControls() {
        operatorNameEdit = (EditText) findViewById(R.id.debug_operator_name);
        progressBar = (ProgressBar) findViewById(R.id.debug_progress_bar);
        clearOperatorButton = (TextView) findViewById(R.id.debug_clear_operator);
        setOperatorButton = (TextView) findViewById(R.id.debug_set_operator);

        clearOperatorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setOperatorBusy(true);
                OperatorUtil.create(getApplicationContext(), new OperatorUtil.OperatorCallback() {
                    @Override
                    public void onSuccess(String networkName) {
                        // On success busy mode is not cleared here; the forced reload below clears
                        // it when the lookup finishes.
                        loadOperatorName(true);
                        PassManager.getInstance(BoostDebugActivity.this).refresh();
                        CobrandingManager.getInstance(BoostDebugActivity.this).getScheduler().requestAsap();
                    }

                    @Override
                    public void onFailure() {
                        setOperatorBusy(false);
                        Toast.makeText(getApplicationContext(), "Couldn't clear data", Toast.LENGTH_LONG).show();
                        PassManager.getInstance(BoostDebugActivity.this).refresh();
                        CobrandingManager.getInstance(BoostDebugActivity.this).getScheduler().requestAsap();
                    }
                }).execute();
            }
        });

        setOperatorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The name is URL-encoded as UTF-8 before being sent, for example "My Net" becomes
                // "My+Net", and on success the encoded form is written back into the field.
                String networkName = operatorNameEdit.getText().toString();
                String encoded;
                try {
                    encoded = URLEncoder.encode(networkName, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Toast.makeText(getApplicationContext(),
                            "URLEncoder couldn't encode arguments: (" + networkName + ", UTF-8)",
                            Toast.LENGTH_LONG).show();
                    return;
                }
                final String encodedName = encoded;

                setOperatorBusy(true);
                OperatorUtil.createWithQuery(getApplicationContext(), encoded, new OperatorUtil.OperatorCallback() {
                    @Override
                    public void onSuccess(String networkName) {
                        setOperatorBusy(false);
                        operatorNameEdit.setText(encodedName);
                        Toast.makeText(getApplicationContext(), getString(R.string.debug_success), Toast.LENGTH_SHORT).show();
                        PassManager.getInstance(BoostDebugActivity.this).refresh();
                        CobrandingManager.getInstance(BoostDebugActivity.this).getScheduler().requestAsap();
                    }

                    @Override
                    public void onFailure() {
                        Toast.makeText(getApplicationContext(), getString(R.string.debug_failure), Toast.LENGTH_SHORT).show();
                        // On failure the field is reloaded with the operator name currently
                        // reported, which also ends busy mode.
                        loadOperatorName(true);
                        PassManager.getInstance(BoostDebugActivity.this).refresh();
                        CobrandingManager.getInstance(BoostDebugActivity.this).getScheduler().requestAsap();
                    }
                }).execute();
            }
        });
        loadOperatorName(true);
    }

    /**
     * A fresh RouteSet captures the current route. An unforced call with the same route as last
     * time does nothing, so repeated connection callbacks do not start duplicate lookups.
     */
    private void loadOperatorName(boolean force) {
        ServerRequests.RouteSet routeSet = new ServerRequests.RouteSet();

        if (force || !routeSet.isSameRoute(lastOperatorState)) {
            lastOperatorState = routeSet;

            setOperatorBusy(true);
            OperatorUtil.createDetails(getApplicationContext(), new OperatorUtil.OperatorCallback() {
                @Override
                public void onSuccess(String networkName) {
                    setOperatorBusy(false);
                    operatorNameEdit.setText(networkName);
                }

                @Override
                public void onFailure() {
                    setOperatorBusy(false);
                    // A failed lookup leaves the field empty.
                    operatorNameEdit.setText("");
                    Toast.makeText(getApplicationContext(), getString(R.string.debug_failure), Toast.LENGTH_SHORT).show();
                }
            }).execute();
        }
    }

    /**
     * Takes a one-time snapshot of the usage for the current SIM state; later changes are not
     * reflected until the screen is reopened.
     */
    private void loadTrafficPackages() {
        int state = SimManager.getInstance().getSimStateValue();
        QueryResult result = TrafficManager.getInstance().getQuery(state).getUsage();
        sumPackage = result.getSumItem();
        idlePackage = result.getIdleItem();
    }

    /**
     * Spinner entries are added in UsageType order, so a position maps directly to
     * UsageType.values()[position].
     */
    private void setupSumUsageSpinner() {
        final EditText editText = (EditText) findViewById(R.id.debug_sum_usage_kb);
        Spinner spinner = (Spinner) findViewById(R.id.debug_sum_usage_kb_caption);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.v6_debug_usage_spinner_item);
        for (UsageType ut : UsageType.values()) {
            adapter.add("Sum Traffic - " + ut.name() + " (KB)");
        }
        spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                if (position >= 0 && position < UsageType.values().length) {
                    String value = "";

                    // Each value is shown only if it passes its QueryResult check (positive total,
                    // valid left, non-negative used); otherwise the field is blank.
                    if (UsageType.values()[position] == UsageType.TOTAL) {
                        value = QueryResult.isPositive(sumPackage.total)
                                ? String.valueOf(sumPackage.total) : "";
                    } else if (UsageType.values()[position] == UsageType.LEFT) {
                        value = QueryResult.isValid(sumPackage.left)
                                ? String.valueOf(sumPackage.left) : "";
                    } else if (UsageType.values()[position] == UsageType.USED) {
                        value = QueryResult.isNonNegative(sumPackage.used)
                                ? String.valueOf(sumPackage.used) : "";
                    }

                    editText.setText(value);
                }
            }

            @Override
            public void onNothingSelected(AdapterView parent) {
            }
        });
    }

    /**
     * Mirror of the sum spinner for idle traffic, reading idlePackage.
     */
    private void setupIdleUsageSpinner() {
        final EditText editText = (EditText) findViewById(R.id.debug_idle_usage_kb);
        Spinner spinner = (Spinner) findViewById(R.id.debug_idle_usage_kb_caption);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.v6_debug_usage_spinner_item);
        for (UsageType ut : UsageType.values()) {
            adapter.add("Idle Traffic - " + ut.name() + " (KB)");
        }
        spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                if (position >= 0 && position < UsageType.values().length) {
                    String value = "";

                    if (UsageType.values()[position] == UsageType.TOTAL) {
                        value = QueryResult.isPositive(idlePackage.total)
                                ? String.valueOf(idlePackage.total) : "";
                    } else if (UsageType.values()[position] == UsageType.LEFT) {
                        value = QueryResult.isValid(idlePackage.left)
                                ? String.valueOf(idlePackage.left) : "";
                    } else if (UsageType.values()[position] == UsageType.USED) {
                        value = QueryResult.isNonNegative(idlePackage.used)
                                ? String.valueOf(idlePackage.used) : "";
                    }

                    editText.setText(value);
                }
            }

            @Override
            public void onNothingSelected(AdapterView parent) {
            }
        });
    }

    /**
     * Integer.MIN_VALUE marks a quantity as not set. The typed number is parsed into total or
     * itotal and then moved to left or used according to the spinner type, and an unchanged value
     * is reset to MIN_VALUE. Example: sum spinner on LEFT, field "500", snapshot left 300, gives
     * left 500, total MIN_VALUE and a write.
     */
    private void saveUsageFields() {
        Spinner sumSpinner = (Spinner) findViewById(R.id.debug_sum_usage_kb_caption);
        UsageType sumType = UsageType.values()[sumSpinner.getSelectedItemPosition()];
        EditText sumEdit = (EditText) findViewById(R.id.debug_sum_usage_kb);
        String sumValue = sumEdit.getText().toString().trim();
        Spinner idleSpinner = (Spinner) findViewById(R.id.debug_idle_usage_kb_caption);
        UsageType idleType = UsageType.values()[idleSpinner.getSelectedItemPosition()];
        EditText idleEdit = (EditText) findViewById(R.id.debug_idle_usage_kb);
        String idleValue = idleEdit.getText().toString().trim();

        boolean setSumValue = false;
        int total = Integer.MIN_VALUE;
        int used = Integer.MIN_VALUE;
        int left = Integer.MIN_VALUE;
        boolean setIdleValue = false;
        int itotal = Integer.MIN_VALUE;
        int iused = Integer.MIN_VALUE;
        int ileft = Integer.MIN_VALUE;

        try {
            // Blank text skips parsing and leaves MIN_VALUE; non-numeric text throws and the catch
            // leaves the remaining values as they are.
            if (!TextUtils.isEmpty(sumValue))
                total = Integer.parseInt(sumValue);
            if (!TextUtils.isEmpty(idleValue)) {
                setIdleValue = true;
                itotal = Integer.parseInt(idleValue);
            }
        } catch (NumberFormatException ignored) {
        }

        if (sumType.isTotal() && total != sumPackage.total) {
            setSumValue = true;
        } else if (sumType.isLeft() && total != sumPackage.left) {
            left = total;
            total = Integer.MIN_VALUE;
            setSumValue = true;
        } else if (sumType.isUsed() && total != sumPackage.used) {
            used = total;
            total = Integer.MIN_VALUE;
            setSumValue = true;
        } else {
            total = Integer.MIN_VALUE;
        }

        // Idle changes set the same setSumValue flag, so a change on either spinner triggers the
        // single write below.
        if (idleType.isTotal() && itotal != idlePackage.total) {
            setSumValue = true;
        } else if (idleType.isLeft() && itotal != idlePackage.left) {
            ileft = itotal;
            itotal = Integer.MIN_VALUE;
            setSumValue = true;
        } else if (idleType.isUsed() && itotal != idlePackage.used) {
            iused = itotal;
            itotal = Integer.MIN_VALUE;
            setSumValue = true;
        } else {
            itotal = Integer.MIN_VALUE;
        }

        if (setSumValue) {
            int state = SimManager.getInstance().getSimStateValue();
            PackageTracker tracker = TrafficManager.getInstance().getQuery(state);

            // Both items go through applyPackageLimit for the current SIM state before their
            // total, used and left are passed to the tracker.
            QueryResult.QuotaItem s = new QueryResult.QuotaItem(
                    "", total, used, left, 0, QueryResult.ItemType.SUM, true, null);
            OperatorUtils.applyPackageLimit(state, s);

            QueryResult.QuotaItem i = new QueryResult.QuotaItem(
                    "", itotal, iused, ileft, 0, QueryResult.ItemType.IDLE, setIdleValue, null);
            OperatorUtils.applyPackageLimit(state, i);

            tracker.setUserUsage(true, s.total, s.used, s.left, true,
                                i.total, i.used, i.left, setIdleValue);
        }
    }

    /**
     * Lists servers as "label@address" strings, with a leading "custom@" entry whose value is
     * empty. Label and value are split at the first "@", so "name@host:443" gives label "name" and
     * value "host:443"; an item without "@" is both its own label and its own value.
     */
    private static class ServerAdapter extends BaseAdapter {

        final List<String> items = new ArrayList<>();
        final LayoutInflater inflater;

        ServerAdapter(Context context, String[] servers) {
            this.inflater = LayoutInflater.from(context);
            this.items.add("custom@");
            this.items.addAll(Arrays.asList(servers));
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Closed spinner shows only the right-aligned label; the dropdown rows show the label over
         * the value.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
            }

            TextView textView = (TextView) view.findViewById(android.R.id.text1);
            textView.setGravity(Gravity.RIGHT);
            textView.setText(getLabel(position));
            return view;
        }

        @Override
        public View getDropDownView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
            }

            TextView textView = (TextView) view.findViewById(android.R.id.text1);
            textView.setText(getLabel(position));
            textView = (TextView) view.findViewById(android.R.id.text2);
            textView.setText(getValue(position));
            return view;
        }

        public String getLabel(int position) {
            String item = items.get(position);
            int offset = item.indexOf("@");
            if (offset != -1) {
                return item.substring(0, offset);
            } else {
                return item;
            }
        }

        public String getValue(int position) {
            String item = items.get(position);
            int offset = item.indexOf("@");
            if (offset != -1) {
                item = item.substring(offset + 1, item.length());
            }
            return item;
        }

        /**
         * Returns the first item whose value part equals the given value, or 0 (custom) when
         * nothing matches. An empty value also resolves to 0, because "custom@" ends with "@".
         */
        public int indexOfValue(String value) {
            int offset = 0;
            for (int i = 0, n = items.size(); i < n; ++i) {
                String item = items.get(i);
                if (item.endsWith("@" + value) || item.equals(value)) {
                    offset = i;
                    break;
                }
            }
            return offset;
        }
    }

    /**
     * Declaration order fixes the spinner positions used by both usage spinners and by
     * saveUsageFields.
     */
    private enum UsageType {
        TOTAL,
        LEFT,
        USED;

        private boolean isTotal() {
            return this == TOTAL;
        }

        private boolean isUsed() {
            return this == USED;
        }

        private boolean isLeft() {
            return this == LEFT;
        }
    }
}
