/*
 * Shows the details screen for a single pass. It resolves the pass from the launching intent,
 * fills in the title, icon, description and terms, and wires the activate, share, open-app and
 * install-app buttons. Activation requests from the button and from the roaming and confirm
 * dialogs all end in startActivation. That method hands the pass to its activation object and
 * shows a progress dialog, and a 1.5-second timer plus the result listener decide when success or
 * an error is shown. While the screen is resumed it listens to pass, server-time, app-manager and
 * connectivity changes; most of these trigger refreshAll, which recomputes the buttons, the
 * subtitle or live usage, the countdown and up to two suggested passes. The resumed flag gates
 * every fragment lookup, and onPause removes the listeners, the usage monitor and any open dialog.
 */
package com.opera.max.ui.v2.pass;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.WrapperListAdapter;

import com.opera.max.pass.ActivationController;
import com.opera.max.pass.AppInstallPass;
import com.opera.max.pass.Pass;
import com.opera.max.pass.PassAnalyticsHelper;
import com.opera.max.pass.PassIconSet;
import com.opera.max.pass.PassManager;
import com.opera.max.pass.PassUtils;
import com.opera.max.pass.PassesHistory;
import com.opera.max.pass.StateLoader;
import com.opera.max.pass.SuggestionFilter;
import com.opera.max.ui.v2.ExpandableWebLayout;
import com.opera.max.ui.v2.ExpandedListView;
import com.opera.max.ui.v2.FloatingActionButton;
import com.opera.max.ui.v2.UiUtils;
import com.opera.max.ui.v2.VisibilityContract;
import com.opera.max.ui.v2.dialogs.AppChooserDialog;
import com.opera.max.ui.v2.dialogs.UsageAccessDialog;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.DataSizeFormatter;
import com.opera.max.util.Duration;
import com.opera.max.util.IntentUtils;
import com.opera.max.util.RepeatableTask;
import com.opera.max.util.StatisticsTracker;
import com.opera.max.util.StringUtils;
import com.opera.max.util.Task;
import com.opera.max.util.TimeRange;
import com.opera.max.util.TimeRangeUtils;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.AppIntents;
import com.opera.max.web.ConnectivityMonitor;
import com.opera.max.web.ConnectionBlocker;
import com.opera.max.web.ManagerObserver;
import com.opera.max.web.RoamingMonitor;
import com.opera.max.web.ServerTimeManager;
import com.opera.max.web.VpnUtils;
import com.opera.max.web.WebMonitors;
import com.opera.max.web.WebUsageManager;
import com.drarino.safedata.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Handles three dialog callbacks besides its own screen: the roaming "get anyway" choice, the
 * premium activation confirmation, and cancelling the usage-access prompt.
 */
public class AppPassDetailActivity extends VpnUtils.VpnPermissionActivity
        implements UsageAccessDialog.CancelCallback, RoamingDialog.GetAnywayListener, ActivationConfirmDialog.ActivationConfirmListener {

    /**
     * These views are looked up in onCreate, and only after a pass has been found. When no pass
     * matches, onCreate returns before any of them is assigned.
     */
    private TextView titleView;
    private TextView subtitleView;
    private ImageView iconView;
    private TextView activateButton;
    private LinearLayout postActivationButtons;
    private TextView shareButton;
    private TextView openAppButton;
    private TextView installAppButton;
    private PassCountDownView countDownView;
    private ExpandableWebLayout descriptionLayout;
    private ExpandableWebLayout termsLayout;
    private View othersHeader;
    private ExpandedListView othersList;

    /**
     * Looked up lazily by updateFloatingButton, the first time the blocked state it tracks
     * changes.
     */
    private FloatingActionButton floatingButton;
    /**
     * Holds the ContextSource name from the intent extra, or null. findPass reads it to prefer
     * active passes, and getAnalyticsParams reports it.
     */
    private String launchContext;
    private Pass pass;
    /**
     * Built around the shown pass and refreshed with each application-manager snapshot. It
     * supplies the active packages, exact package names and app ids that drive the buttons and the
     * usage query.
     */
    private PassUtils.PassFilter passActions;
    private PassManager passManager;
    /**
     * Non-null only while the pass is shown as active and has both app ids and a time range.
     * setDetailsVisible detaches it and sets it to null before building a new one.
     */
    private WebMonitors.TotalMonitor usageQuery;
    /**
     * Holds the last ConnectionBlocker.isBlocked() value seen by updateFloatingButton; true means
     * blocked. It starts false, so nothing happens until the first blocked reading.
     */
    private boolean wasConnected;
    /**
     * True between onResume and onPause. Fragment lookups, dialog display and dismissal are
     * skipped when it is false.
     */
    private boolean resumed;
    /**
     * Set to true just before the toolbar's home action finishes this screen.
     */
    protected boolean navigatingUp;
    /**
     * Built once on the first blocked-connection tap and reused after that. cancelToast hides it
     * and clears it so the next tap builds a fresh one.
     */
    private Toast activationToast;
    /**
     * Non-null while an activation started from this screen is waiting for its result. The
     * listener clears it once the result is handled.
     */
    private ActivationController.ResultListener activationCallback;
    /**
     * Non-null while the 1.5-second post-dialog timer is pending. Together with activationCallback
     * and ActivationController.isPending, it stops a second activation from starting.
     */
    private RepeatableTask activationTimer;
    /**
     * Registered on SHOW and unregistered on HIDE. It is created in onCreate because it needs
     * passActions to exist first.
     */
    private ManagerObserver appManagerListener;

    private int primaryColor;
    private int primaryDarkColor;

    private String zeroUsageText;
    private String moreUsageText;
    /**
     * Splits moreUsageText around its "%1$s" placeholder so the formatted size can be inserted as
     * a styled span. It stays null when the string has no placeholder. For example, "Used %1$s"
     * becomes ("Used ", "").
     */
    private Pair<String, String> usageTextParts;

    /**
     * An HTML page wrapper with a single %s slot, used for both the description and the terms.
     * String.format inserts the text as-is, so the content must already be valid HTML.
     */
    private final String descriptionFormat = "<!DOCTYPE html><html><body style=\"margin: 0;" +
            " font-size: 12px; line-height: 16px; color: #777777; padding: 0; " +
            "@font-face: {font-family: sans-serif-thin} \">%s</body></html>";

    /**
     * Wraps the unavailable message in a bold block, which is placed ahead of the detailed
     * description.
     */
    private final String boldTitleFormat = "<div style=\"padding-bottom: 6px;" +
            "font-weight: bold;\">%s</div>";

    /**
     * Added to both the active and the available pass loaders, so a load from either one redraws
     * the whole screen.
     */
    private final StateLoader.LoadCallback passDataListener = new StateLoader.LoadCallback() {
        @Override
        public void onComplete() {
            refreshAll();
        }
    };

    /**
     * Only the suggestion list depends on pass history, so this listener refreshes just that list.
     */
    private final PassesHistory.PassesListener passExpiryListener = new PassesHistory.PassesListener() {
        @Override
        public void onLoaded() {
            refreshOthers();
        }
    };

    private final ServerTimeManager.ServerTimeListener serverTimeListener = new ServerTimeManager.ServerTimeListener() {
        @Override
        public void onServerTimeChanged() {
            refreshAll();
        }
    };

    /**
     * Redraws for any pass state change, without checking which pass changed.
     */
    private final PassManager.PassStateListener passStateListener = new PassManager.PassStateListener() {
        @Override
        public void onPassStateChanged(Pass pass, Pass.PassState passState) {
            refreshAll();
        }
    };
    /**
     * Fires while usageQuery is attached and rewrites only the subtitle with the new totals.
     */
    private final WebMonitors.Notifier usageChangeListener = new WebMonitors.Notifier() {
        @Override
        public void onMonitorChanged(WebMonitors.Monitor monitor) {
            updateUsageText();
        }
    };

    /**
     * Holds the tasks returned by the addListener calls in subscribe. refreshAll executes each of
     * them, and only unsubscribe empties the list.
     */
    private final List<Task> subscriptions = new ArrayList<>();
    private final IconLoadListener iconLoadListener = new IconLoadListener();
    /**
     * Registered in onResume and removed in onPause. It keeps the floating button in step with the
     * blocked state.
     */
    private final ConnectionBlocker.Listener connectivityListener = new ConnectionBlocker.Listener() {
        @Override
        public void onChanged() {
            updateFloatingButton();
        }
    };

    /**
     * Scheduled by showActivationSuccess to close the success dialog after a delay.
     * dismissSuccessFragment cancels it each time it runs.
     */
    private final RepeatableTask hideTimer = new RepeatableTask() {
        @Override
        protected void execute2() {
            dismissSuccessFragment();
        }
    };

    /**
     * Opens a new details screen for whichever suggested pass was tapped.
     */
    private final PassGridAdapter.TicketClickListener ticketClickListener = new PassGridAdapter.TicketClickListener() {
        @Override
        public void onTicketClick(AppPassTicketWidget widget, Pass p) {
            openPass(p);
        }
    };

    public AppPassDetailActivity() {
        super(false);
    }

    /**
     * Can be overridden so that subclasses open related passes differently. By default it launches
     * this activity with the details context source.
     */
    protected void startDetailsFor(String passID) {
        start(this, passID, StatisticsTracker.ContextSource.CONTEXT_FROM_DETAILS);
    }

    /**
     * When true, finish skips the slide-back animation and updateFloatingButton does nothing.
     */
    protected boolean isEmbedded() {
        return false;
    }

    /**
     * When true, a successful activation finishes this screen, and the standalone flag is passed
     * on to the success activity.
     */
    protected boolean isStandalone() {
        return false;
    }

    /**
     * Reached after the user accepts the roaming warning. Premium passes still go through the
     * confirmation dialog before activation.
     */
    @Override
    public void onGetAnyway() {
        if (pass.type.isPremium()) {
            ActivationConfirmDialog.showActivationConfirm(this, pass.id);
        } else {
            startActivation(this);
        }
    }

    @Override
    public void onActivationConfirmed() {
        startActivation(this);
    }

    /**
     * Adds the pass details to the inherited parameters. The launch context is added only when it
     * is non-empty.
     */
    @Override
    protected Map getAnalyticsParams() {
        Map params = super.getAnalyticsParams();
        PassAnalyticsHelper.putPassInfo(params, pass);
        if (!StringUtils.isEmpty(launchContext)) {
            params.put(StatisticsTracker.DimensionKey.LAUNCH_CONTEXT, launchContext);
        }
        return params;
    }

    /**
     * Resolves the pass first, because everything that follows reads it. Without a pass the
     * activity finishes before inflating any layout.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        passManager = PassManager.getInstance(this);
        // Read before findPass, because findPass uses it to choose its search order.
        launchContext = getIntentExtra(EXTRA_LAUNCH_CONTEXT, intent);
        String passId = getIntentExtra(EXTRA_PASS_ID, intent);

        if (passId != null) {
            pass = findPass(passId);
        }

        // A missing extra or an unknown id ends the screen here. onDestroy still runs after this,
        // which is why getOthersAdapter returns null when othersList is unset.
        if (pass == null) {
            finish();
            return;
        }

        zeroUsageText = getString(R.string.v2_app_pass_active_data_usage_zero);
        moreUsageText = getString(R.string.v2_app_pass_active_data_usage_more);
        // Locates the literal placeholder so the text on either side can surround a styled size
        // span in updateUsageText.
        int dataSizePosition = moreUsageText.indexOf("%1$s");
        if (dataSizePosition >= 0) {
            usageTextParts = Pair.create(moreUsageText.substring(0, dataSizePosition),
                    moreUsageText.substring(dataSizePosition + "%1$s".length()));
        }

        // Must exist before appManagerListener, because that listener updates it on every
        // snapshot.
        this.passActions = new PassUtils.PassFilter(this.pass);

        appManagerListener = new ManagerObserver(this) {
            @Override
            public void onManagerChanged(ApplicationManager sender) {
                passActions.update(sender.getSnapshot());
                refreshAll();
            }
        };

        setContentView(R.layout.v2_activity_app_pass_details);
        // These colours tint the action bar and also seed the floating button's state.
        primaryColor = getResources().getColor(R.color.v2_material_green_primary);
        primaryDarkColor = getResources().getColor(R.color.v2_material_green_primary_dark);

        Toolbar toolbar = (Toolbar) findViewById(R.id.v2_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        UiUtils.applyActionBarColors(this, primaryColor, primaryDarkColor);

        titleView = (TextView) findViewById(R.id.v2_app_pass_details_title);
        subtitleView = (TextView) findViewById(R.id.v2_app_pass_details_subtitle);
        iconView = (ImageView) findViewById(R.id.v2_app_pass_details_icon);
        activateButton = (TextView) findViewById(R.id.v2_app_pass_details_activate_button);
        postActivationButtons = (LinearLayout) findViewById(R.id.v2_app_pass_details_post_activation_buttons);
        shareButton = (TextView) findViewById(R.id.v2_app_pass_details_share_app_button);
        openAppButton = (TextView) findViewById(R.id.v2_app_pass_details_open_app_button);
        installAppButton = (TextView) findViewById(R.id.v2_app_pass_details_install_app_button);
        countDownView = (PassCountDownView) findViewById(R.id.v2_app_pass_details_count_down);
        descriptionLayout = (ExpandableWebLayout) findViewById(R.id.v2_app_pass_description);
        termsLayout = (ExpandableWebLayout) findViewById(R.id.v2_app_pass_terms);
        othersHeader = findViewById(R.id.v2_app_pass_details_others_header);
        othersList = (ExpandedListView) findViewById(R.id.v2_app_pass_details_others);
        othersList.setFocusable(false);

        // enableTransitionType and the CHANGING type need API 16. The two expandable web layouts
        // listen to the transition so they can follow height animations.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            LinearLayout layout = (LinearLayout) findViewById(R.id.v2_layout_root);
            LayoutTransition transition = new LayoutTransition();
            transition.disableTransitionType(LayoutTransition.CHANGE_APPEARING);
            transition.disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
            transition.enableTransitionType(LayoutTransition.CHANGING);
            transition.addTransitionListener(descriptionLayout);
            transition.addTransitionListener(termsLayout);
            layout.setLayoutTransition(transition);
        }

        titleView.setText(pass.name);
        PassUtils.PassStatus status = PassUtils.getStatus(passManager, pass);
        // A null status is treated as not unavailable, so the icon is shown in colour.
        boolean gray = status != null && status.isUnavailable();
        Drawable image = pass.getDrawableOrGrayscale(this, PassIconSet.IconSize.SMALL,
                PassIconSet.IconValidity.VALID, false, gray);
        // When no cached icon exists, this starts listening for pass changes, asks the pass to
        // cache its image, and fetches again with the fourth argument set to true.
        // IconLoadListener swaps in the real icon when a matching change arrives.
        if (image == null) {
            iconLoadListener.setListening(true);
            pass.cacheImage(this);
            image = pass.getDrawableOrGrayscale(this, PassIconSet.IconSize.SMALL,
                    PassIconSet.IconValidity.VALID, true, gray);
        }

        iconView.setImageDrawable(image);

        activateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PassUtils.PassStatus passStatus = PassUtils.getStatus(passManager, pass);

                if (passStatus == null)
                    return;

                Context context = v.getContext();

                // An available pass starts a new activation only if nothing is in flight from this
                // screen or the controller. The checks run in order: blocked connection, roaming,
                // no mobile data, premium confirmation, then a direct start.
                if (passStatus.isAvailable()) {
                    if (activationCallback == null && activationTimer == null &&
                            !ActivationController.isPending(pass.id)) {
                        if (ConnectionBlocker.getInstance(context).isBlocked()) {
                            // The toast is placed above the floating-button area, using the FAB
                            // area dimension as its bottom offset.
                            if (activationToast == null) {
                                String text = context.getString(R.string.v2_connect_to_get_pass, pass.name);
                                activationToast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
                                activationToast.setGravity(Gravity.BOTTOM, activationToast.getXOffset(),
                                        getResources().getDimensionPixelSize(R.dimen.v2_fab_area_size));
                            }
                            activationToast.show();

                            // When the last reading was already blocked, the button is showing, so
                            // it is highlighted. Otherwise updateFloatingButton sees the new
                            // blocked state and shows it.
                            if (wasConnected)
                                floatingButton.highlight();
                            else
                                updateFloatingButton();

                            return;
                        } else if (RoamingMonitor.getInstance(AppPassDetailActivity.this).isRoaming()) {
                            RoamingDialog.showRoamingDialog(AppPassDetailActivity.this);
                        } else if (!ConnectivityMonitor.getInstance(context).isMobileConnected()) {
                            MobileRequiredDialog.showMobileRequired(AppPassDetailActivity.this);
                        } else if (pass.type.isPremium()) {
                            ActivationConfirmDialog.showActivationConfirm(AppPassDetailActivity.this, pass.id);
                        } else {
                            startActivation(v.getContext());
                        }
                    } else if (pass.activation.type.isAppInstall() && ActivationController.getState(pass.id) ==
                            ActivationController.ActivationState.WAITING_FOR_APP_INSTALL) {
                        ((AppInstallPass) pass.activation).showInstallPrompt(context, pass);
                    } else {
                        // This runs when an activation is already in flight and is not waiting for
                        // an app install.
                        Toast.makeText(context, R.string.v2_app_pass_activation_in_progress,
                                Toast.LENGTH_LONG).show();
                    }
                } else if (passStatus.isTemplateActive()) {
                    // Names the first active pass that shares this pass's template; the loop stops
                    // at the first match.
                    for (Object item : passManager.getActivePasses().getPasses()) {
                        Pass activePass = (Pass) item;
                        if (activePass.hasSameTemplate(pass)) {
                            Toast.makeText(context,
                                    context.getString(R.string.v2_app_pass_another_pass_active,
                                            pass.name, activePass.name), Toast.LENGTH_LONG).show();
                            break;
                        }
                    }
                } else if (passStatus.isTemplatePending()) {
                    // Asks the controller which pending pass conflicts. No toast is shown when it
                    // returns null.
                    Pass otherPass = ActivationController.findConflict(pass);

                    if (otherPass != null) {
                        Toast.makeText(context,
                                context.getString(R.string.v2_app_pass_another_pass_active,
                                        pass.name, otherPass.name), Toast.LENGTH_LONG).show();
                    }

                } else if (passStatus.isUnavailable()) {
                    // A server-provided message takes precedence. The generic text naming the pass
                    // is used only when that message is empty.
                    String message = StringUtils.isEmpty(pass.unavailableInfo.message)
                            ? context.getString(R.string.v2_app_pass_unavailable, pass.name)
                            : pass.unavailableInfo.message;

                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                }
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsTracker.logUiAction(AppPassDetailActivity.this,
                        StatisticsTracker.EventName.APP_PASS_SHARE_CLICKED);
                shareApp();
            }
        });

        openAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes a copy of the active package names to the chooser.
                AppChooserDialog.showChooser(AppPassDetailActivity.this, new ArrayList(passActions.getActivePackages()));
            }
        });

        installAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the store page for the first name the set yields. An empty set does
                // nothing.
                Set<String> names = passActions.getExactNames();
                if (!names.isEmpty()) {
                    String packageId = names.iterator().next();
                    IntentUtils.openMarket(v.getContext(), packageId);
                }
            }
        });

        StringBuilder description = new StringBuilder();

        // An unavailable pass gets its message as a bold heading above the normal description.
        if (pass.status.isUnavailable()) {
            String message = StringUtils.isEmpty(pass.unavailableInfo.message)
                    ? getString(R.string.v2_app_pass_unavailable, pass.name)
                    : pass.unavailableInfo.message;

            description.append(String.format(boldTitleFormat, message));
        }

        description.append(pass.detailedDescription);

        // The whole description section is hidden when neither an unavailable message nor a
        // description produced any text.
        if (description.length() > 0) {
            String html = String.format(descriptionFormat, description);
            descriptionLayout.setHtml(html);
        } else {
            findViewById(R.id.v2_app_pass_details_description_section).setVisibility(View.GONE);
        }

        // A null terms value hides the terms section, and setHtml is then skipped.
        findViewById(R.id.v2_app_pass_details_terms_and_condition_section).setVisibility(
                pass.termsAndConditions == null ? View.GONE : View.VISIBLE);

        if (pass.termsAndConditions != null) {
            String termsHtml = String.format(descriptionFormat, pass.termsAndConditions);
            termsLayout.setHtml(termsHtml);
        }

        // Fills the suggestion list once at creation. Later changes reuse this adapter through
        // refreshOthers.
        final List<Pass> otherPasses = getOtherPasses();
        PassGridAdapter othersListAdapter = new PassGridAdapter(LayoutInflater.from(this),
                otherPasses, ticketClickListener);
        othersList.setAdapter(othersListAdapter);
        setOthersVisible(!otherPasses.isEmpty());
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.v2_menu_share, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up action finishes this screen and brings the launcher to the front, clearing any
        // activities above it.
        if (item != null && item.getItemId() == android.R.id.home) {
            navigatingUp = true;
            finish();
            Intent i = AppIntents.buildLauncherIntent(this, false);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            return true;
        } else if (item != null && item.getItemId() == R.id.v2_menu_share) {
            StatisticsTracker.logUiAction(this, StatisticsTracker.EventName.APP_PASS_ACTIONBAR_SHARE_CLICKED);
            shareApp();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Shares this specific pass only when the available list holds it and its status is available.
     * Otherwise it falls back to the generic share.
     */
    private void shareApp() {
        Pass availablePass = (Pass) passManager.getAvailablePasses().getPassesById().get(pass.id);

        if (availablePass != null && availablePass.status.isAvailable()) {
            IntentUtils.shareSpecificApp(this, pass);
        } else {
            IntentUtils.shareAppPass(this);
        }
    }

    /**
     * Uses the same in-flight guard as the activate button, because the dialog callbacks call this
     * method directly.
     */
    private void startActivation(final Context context) {
        if (activationCallback == null && activationTimer == null && !ActivationController.isPending(pass.id)) {
            // On success, it skips showing success when the progress dialog is up and the
            // 1.5-second timer is still pending. The timer later sees activationCallback cleared
            // and shows success then. For example, a result at 400 ms shows success at 1500 ms,
            // while a result at 3000 ms shows it immediately.
            final ActivationController.ResultListener activationListener = new ActivationController.ResultListener() {
                @Override
                public void onResult(Pass pass, ActivationController.ActivationResult result) {
                    if (result.getStatus().isOk()) {
                        if (findSuccessFragment() == null || activationTimer == null) {
                            showActivationSuccess();
                        }
                    } else {
                        showActivationError();
                    }

                    Map params = getAnalyticsParams();
                    PassAnalyticsHelper.reportActivation(AppPassDetailActivity.this, result, params);
                    activationCallback = null;
                }
            };

            // Mobile connectivity is checked again here, because the roaming and confirm dialogs
            // can arrive after the network has changed.
            if (!ConnectivityMonitor.getInstance(context).isMobileConnected()) {
                MobileRequiredDialog.showMobileRequired(AppPassDetailActivity.this);
            } else if (pass.activation.tryStartActivation(pass, activationListener)) {
                activationCallback = activationListener;
                if (findSuccessFragment() == null) {
                    // findSuccessFragment and dismissSuccessFragment look up this same tag.
                    new ActivationDialog(pass).show(getSupportFragmentManager(), "PassActivationProgressSuccessFragment");
                    if (activationTimer == null) {
                        activationTimer = new RepeatableTask() {
                            @Override
                            protected void execute2() {
                                activationTimer = null;
                                if (activationCallback == null)
                                    showActivationSuccess();
                            }
                        };
                        // Keeps the progress dialog on screen for at least 1.5 seconds before
                        // success can replace it.
                        activationTimer.postDelayed2(1500);
                    }
                }
            } else {
                showActivationError();
            }

        } else if (pass.activation.type.isAppInstall() && ActivationController.getState(pass.id) ==
                ActivationController.ActivationState.WAITING_FOR_APP_INSTALL) {

            ((AppInstallPass) pass.activation).showInstallPrompt(context, pass);
        } else {
            Toast.makeText(context, R.string.v2_app_pass_activation_in_progress,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns null when the screen is paused or finishing. It first flushes pending transactions
     * in a loop so that a dialog shown a moment earlier can be found by tag.
     */
    private ActivationDialog findSuccessFragment() {
        ActivationDialog fragment = null;

        if (resumed && !isFinishing()) {
            while (getSupportFragmentManager().executePendingTransactions()) {
            }
            Fragment f = getSupportFragmentManager().findFragmentByTag("PassActivationProgressSuccessFragment");
            fragment = (f == null) ? null : (ActivationDialog) f;
        }

        return fragment;

    }

    /**
     * Dismisses the dialog only while resumed, but always cancels hideTimer so a later delayed
     * dismiss cannot fire.
     */
    private void dismissSuccessFragment() {
        if (resumed) {
            while (getSupportFragmentManager().executePendingTransactions()) {
            }
            Fragment f = getSupportFragmentManager().findFragmentByTag("PassActivationProgressSuccessFragment");
            if (f != null) {
                ((ActivationDialog) f).dismiss();
            }
        }

        hideTimer.cancel2();
    }

    private void cancelActivationTimer() {
        if (activationTimer != null) {
            activationTimer.cancel2();
            activationTimer = null;
        }
    }

    /**
     * Picks where success is shown. A standalone screen finishes itself. Otherwise the progress
     * dialog is reused or created and marked as successful. If there is no dialog, because the
     * screen is paused, finishing or standalone, a separate success activity is started.
     */
    private void showActivationSuccess() {
        cancelActivationTimer();
        ActivationDialog dialog = null;

        if (isStandalone()) {
            dismissSuccessFragment();
            finish();
        } else {
            dialog = findSuccessFragment();

            if (dialog == null && resumed && !isFinishing()) {
                dialog = new ActivationDialog(pass);
                dialog.show(getSupportFragmentManager(), "PassActivationProgressSuccessFragment");
            }
        }

        if (dialog != null) {
            dialog.markSuccess();
            // The delay is 1500 ms, extended to 4000 ms when ActivationDialog finds an app intent
            // for the pass.
            long delay = 1500;
            if (ActivationDialog.getAppIntent(this, pass) != null)
                delay += 2500;

            if (delay > 0)
                hideTimer.postDelayed2(delay);
            return;

        } else {
            // App-install passes get the install success screen with the pass duration as a plural
            // label. Other passes get the generic success screen for 4000 ms.
            if (pass.activation.type.isAppInstall()) {
                AppInstallSuccessActivity.start(this, pass.id,
                        String.format(getString(R.string.v2_label_install_app_pass_activation_success),
                                Duration.fromMillis(pass.duration).getPluralLabel(this)));
            } else {
                PassActivationSuccessActivity.start(this, pass.id, 4000, isStandalone());
            }
        }
    }

    /**
     * Closes any progress dialog and stops the timer, so a late success cannot override the error.
     * A paused screen shows the error as an activity instead of a dialog.
     */
    private void showActivationError() {
        dismissSuccessFragment();
        cancelActivationTimer();
        if (resumed && !isFinishing())
            new ActivationErrorDialog(pass.name).show(getSupportFragmentManager(), null);
        else
            PassActivationErrorActivity.start(this, pass.name);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before SHOW so that fragment lookups triggered by the refresh are allowed.
        resumed = true;
        onLifecycleEvent(VisibilityContract.VisibilityAction.SHOW);
        ConnectionBlocker.getInstance(this).addListener(connectivityListener);
        updateFloatingButton();
        UsageAccessDialog.showIfNeeded(this, UsageAccessDialog.LaunchContext.PASSES);
    }

    @Override
    protected void onPause() {
        super.onPause();
        cancelToast();
        // Runs before resumed becomes false, because dismissSuccessFragment only dismisses while
        // resumed.
        dismissSuccessFragment();
        ConnectionBlocker.getInstance(this).removeListener(connectivityListener);
        onLifecycleEvent(VisibilityContract.VisibilityAction.HIDE);
        resumed = false;
    }

    @Override
    protected void onDestroy() {
        onLifecycleEvent(VisibilityContract.VisibilityAction.REMOVE);
        super.onDestroy();
    }

    /**
     * onUsageAccessCancelled calls super.finish directly and so skips this slide-back animation.
     */
    @Override
    public void finish() {
        super.finish();
        if (!isEmbedded()) {
            UiUtils.animateSlideBack(this);
        }
    }

    /**
     * Returns null when the intent, its extras or the key is missing.
     */
    private String getIntentExtra(String name, Intent intent) {
        String result = null;
        if (intent != null && intent.getExtras() != null) {
            result = intent.getExtras().getString(name);
        }
        return result;
    }

    /**
     * When launched from the my-passes list, an active entry is preferred. After that the lookup
     * tries the available passes, then the active passes, then a linear scan of the full pass list
     * by id. For example, an id found only in the full list is returned by the scan, and an id
     * found nowhere yields null.
     */
    private Pass findPass(String passId) {
        Pass result = null;

        if (StringUtils.equalsNullSafe(this.launchContext, StatisticsTracker.ContextSource.CONTEXT_FROM_MY_PASSES.name())) {
            result = (Pass) passManager.getActivePasses().getPassesById().get(passId);
            if (result != null && result.getState().isActive())
                return result;
        }

        result = (Pass) passManager.getAvailablePasses().getPassesById().get(passId);

        if (result == null) {
            result = (Pass) passManager.getActivePasses().getPassesById().get(passId);
            if (result == null) {
                for (Object item : passManager.getPassList()) {
                    Pass pass = (Pass) item;
                    if (pass.id.equals(passId)) {
                        result = pass;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Sets the buttons for three cases: no status hides everything, an active pass shows the
     * countdown and post-activation buttons, and any other status shows the activate button.
     */
    private void updateButtons() {
        PassUtils.PassStatus status = PassUtils.getStatus(passManager, pass);
        if (status == null) {
            countDownView.setVisibility(View.GONE);
            activateButton.setVisibility(View.GONE);
            postActivationButtons.setVisibility(View.GONE);
            openAppButton.setVisibility(View.GONE);
            installAppButton.setVisibility(View.GONE);
        } else if (status.isActive()) {
            countDownView.setVisibility(View.VISIBLE);
            activateButton.setVisibility(View.GONE);
            postActivationButtons.setVisibility(View.VISIBLE);
            // Installed packages show Open. Known package names that are not installed show
            // Install. With neither, Open is made INVISIBLE, which keeps its space in the row.
            if (!passActions.getActivePackages().isEmpty()) {
                openAppButton.setVisibility(View.VISIBLE);
                installAppButton.setVisibility(View.GONE);
            } else if (!passActions.getExactNames().isEmpty()) {
                openAppButton.setVisibility(View.GONE);
                installAppButton.setVisibility(View.VISIBLE);
            } else {
                openAppButton.setVisibility(View.INVISIBLE);
                installAppButton.setVisibility(View.GONE);
            }
        } else {
            countDownView.setVisibility(View.GONE);
            activateButton.setVisibility(View.VISIBLE);
            postActivationButtons.setVisibility(View.GONE);
            openAppButton.setVisibility(View.GONE);
            installAppButton.setVisibility(View.GONE);

            if (status.isUnavailable()) {
                CharSequence text = StringUtils.isEmpty(pass.unavailableInfo.button)
                        ? getText(R.string.v2_app_pass_unavailable_activation_button)
                        : pass.unavailableInfo.button;

                activateButton.setText(text);
            } else {
                // An available pass shows its formatted price on the button.
                activateButton.setText(passManager.formatPrice(pass));
            }


            // Template-blocked and unavailable passes get a grey background instead of the green
            // button.
            activateButton.setBackgroundResource(status.isTemplate() || status.isUnavailable() ?
                    R.color.v2_light_grey : R.drawable.v2_button_green_rectangle);
        }

        applyPassStatus(status);

        // The countdown runs only when it is visible and an active entry for this id exists.
        // Otherwise it is reset.
        if (UiUtils.isVisible(countDownView)) {
            Pass activePass = (Pass) passManager.getActivePasses().getPassesById().get(pass.id);
            if (activePass != null)
                countDownView.setupCountDown(activePass);
        } else {
            countDownView.resetCountDown();
        }
    }

    /**
     * Drives the subtitle and the usage monitor. An active pass shows live usage only when
     * setDetailsVisible managed to build a query. Other passes show their duration and data cap,
     * for example a formatted duration, then ", ", then the cap size as a span.
     */
    private void applyPassStatus(PassUtils.PassStatus status) {
        int subVis = View.VISIBLE;
        if (status == null) {
            setDetailsVisible(false);
            subtitleView.setVisibility(View.GONE);
        } else if (status.isActive()) {
            setDetailsVisible(true);

            if (usageQuery == null) {
                subVis = View.GONE;
            }

            subtitleView.setVisibility(subVis);
        } else {
            setDetailsVisible(false);

            SpannableStringBuilder builder = new SpannableStringBuilder();

            // A duration of zero or less shows the non-expiring label instead of a time.
            if (pass.duration > 0) {
                builder.append(TimeRangeUtils.formatDuration(this, pass.duration, false, false));
            } else {
                builder.append(getString(R.string.v2_app_pass_not_expirable_time));
            }

            // The cap is added only when it is positive, with a comma separator when text is
            // already present.
            if (pass.dataCap > 0) {
                if (builder.length() > 0)
                    builder.append(", ");

                DataSizeFormatter.appendSpan(builder, DataSizeFormatter.formatBytesWithUnit(pass.dataCap),
                        DataSizeFormatter.relativeSizeSpan());
            }

            if (builder.length() <= 0) {
                subVis = View.GONE;
            }

            subtitleView.setVisibility(subVis);

            subtitleView.setText(builder);
        }
    }

    /**
     * Always detaches the previous monitor first, so repeated refreshes never leave two attached.
     * A new query is built only for an active entry with non-empty app ids and a time range, and
     * it counts mobile traffic only.
     */
    private void setDetailsVisible(boolean active) {
        if (usageQuery != null) {
            usageQuery.detach();
            usageQuery = null;
        }

        if (active) {
            Pass activePass = (Pass) passManager.getActivePasses().getPassesById().get(pass.id);
            if (activePass != null) {
                Set uids = passActions.getAppIds();
                TimeRange range = activePass.getTimeRange();
                if (!uids.isEmpty() && range != null) {
                    usageQuery = WebUsageManager.getInstance(this).fetchWeeklyStats(range,
                            WebMonitors.TrafficFilter.forUids(uids, TimelineDataMode.Mobile.getCarriers()),
                            usageChangeListener);
                    usageQuery.setEnabled(true);

                    // Fills the subtitle right away instead of waiting for the first monitor
                    // notification.
                    updateUsageText();
                }
            }
        }
    }

    /**
     * Uses received bytes with overhead. With parts ("Used ", "") and some positive total, the
     * subtitle reads "Used " followed by the styled size. Without parts, the unformatted text is
     * shown, and a total of zero or less shows the zero text.
     */
    private void updateUsageText() {
        if (usageQuery != null) {
            WebMonitors.TrafficTotals totals = usageQuery.getTotals();
            long usageBytes = totals.getRxWithOverhead();

            if (usageBytes > 0) {
                if (usageTextParts != null) {
                    SpannableStringBuilder b = new SpannableStringBuilder();
                    b.append(usageTextParts.first);
                    DataSizeFormatter.appendSpan(b, DataSizeFormatter.formatBytesWithUnit(usageBytes), DataSizeFormatter.relativeSizeSpan());
                    b.append(usageTextParts.second);
                    subtitleView.setText(b, TextView.BufferType.SPANNABLE);
                } else {
                    String textToDisplay = moreUsageText;
                    subtitleView.setText(textToDisplay);
                }
            } else {
                subtitleView.setText(zeroUsageText);
            }
        }
    }

    /**
     * Runs the stored subscription tasks, then redraws the buttons, subtitle and suggestions.
     */
    private void refreshAll() {
        disposeSubscriptions();
        updateButtons();
        refreshOthers();
    }

    /**
     * Does nothing until the list has an adapter.
     */
    private void refreshOthers() {
        PassGridAdapter othersListAdapter = getOthersAdapter();
        if (othersListAdapter != null) {
            final List<Pass> otherPasses = getOtherPasses();
            othersListAdapter.setPasses(otherPasses);
            setOthersVisible(!otherPasses.isEmpty());
        }
    }

    /**
     * Acts only when the blocked state differs from the last reading. Since that reading starts
     * false, the button is not even looked up until a blocked state is seen. Tapping it cancels
     * the toast and opens the blocking dialog.
     */
    private void updateFloatingButton() {
        if (!isEmbedded()) {
            ConnectionBlocker connectionBlocker = ConnectionBlocker.getInstance(this);
            boolean blocked = connectionBlocker.isBlocked();
            if (wasConnected != blocked) {
                wasConnected = blocked;
                if (floatingButton == null) {
                    floatingButton = (FloatingActionButton) findViewById(R.id.v2_fab);
                    floatingButton.setState(new FloatingActionButton.FabState(
                            R.drawable.v2_fab_cloud, primaryColor, primaryDarkColor,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    cancelToast();
                                    ConnectionBlocker connectionBlocker = ConnectionBlocker.getInstance(
                                            AppPassDetailActivity.this);
                                    connectionBlocker.showBlockingDialog(AppPassDetailActivity.this,
                                            AppPassDetailActivity.this, null);
                                }
                            }), false);
                }

                if (blocked) {
                    floatingButton.show();
                } else {
                    floatingButton.hide();
                }

            }
        }
    }

    private void cancelToast() {
        if (activationToast != null) {
            activationToast.cancel();
            activationToast = null;
        }
    }

    /**
     * Asks for three suggestions relative to this pass and removes the first one that is this pass
     * or shares its template. It then keeps at most two. For example, [self, B, C] becomes [B, C],
     * and [B, C, D] becomes [B, C].
     */
    private List<Pass> getOtherPasses() {
        List<Pass> passList = SuggestionFilter.getSuggestions(passManager,
                Arrays.asList(pass), 3);
        for (int i = 0; i < passList.size(); ++i) {
            Pass pass = passList.get(i);
            if (this.pass.id.equals(pass.id) || this.pass.hasSameTemplate(pass)) {
                passList.remove(i);
                break;
            }
        }

        // subList returns a view backed by the suggestion list, not a copy.
        return passList.size() > 2 ? passList.subList(0, 2) : passList;
    }

    private void setOthersVisible(boolean visible) {
        othersHeader.setVisibility(visible ? View.VISIBLE : View.GONE);
        othersList.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The forward slide is applied after starting the new details screen.
     */
    private void openPass(Pass pass) {
        startDetailsFor(pass.id);
        UiUtils.animateSlideForward(this);
    }

    /**
     * Registers five listeners and keeps each returned task for disposeSubscriptions.
     */
    private void subscribe() {
        subscriptions.add(passManager.getActivePasses().addListener(passDataListener));
        subscriptions.add(passManager.getAvailablePasses().addListener(passDataListener));
        subscriptions.add(passManager.addListener(passStateListener));
        subscriptions.add(passManager.addPassesListener(passExpiryListener));
        subscriptions.add(passManager.getServerTimeManager().addListener(serverTimeListener));
    }

    /**
     * Clears the stored tasks and then removes the same five listeners directly.
     */
    private void unsubscribe() {
        subscriptions.clear();
        passManager.getActivePasses().removeListener(passDataListener);
        passManager.getAvailablePasses().removeListener(passDataListener);
        passManager.removeListener(passStateListener);
        passManager.removePassesListener(passExpiryListener);
        passManager.getServerTimeManager().removeListener(serverTimeListener);
    }

    private void disposeSubscriptions() {
        for (Task task : subscriptions) {
            task.execute();
        }
    }

    /**
     * SHOW refreshes passActions from a fresh snapshot before subscribing and redrawing, so the
     * buttons reflect the installed apps. HIDE undoes the subscriptions and stops the countdown
     * and usage monitor. REMOVE stops icon listening. The suggestions adapter is told about every
     * action.
     */
    private void onLifecycleEvent(VisibilityContract.VisibilityAction action) {
        switch (action) {
            case SHOW: {
                appManagerListener.register();
                passActions.update(
                        ApplicationManager.getInstance(this).getSnapshot());
                subscribe();
                refreshAll();
                break;
            }

            case HIDE: {
                unsubscribe();
                countDownView.resetCountDown();
                setDetailsVisible(false);
                appManagerListener.unregister();
                break;
            }

            case REMOVE: {
                iconLoadListener.setListening(false);
                break;
            }
        }

        // Null on the early-finish path, where no adapter was ever set.
        PassGridAdapter othersListAdapter = getOthersAdapter();
        if (othersListAdapter != null) {
            othersListAdapter.onScreenEvent(action);
        }
    }

    /**
     * The list may wrap the adapter, for example when headers are added, so a non-PassGridAdapter
     * is unwrapped through WrapperListAdapter.
     */
    private PassGridAdapter getOthersAdapter() {
        if (othersList == null)
            return null;

        PassGridAdapter othersListAdapter = null;
        ListAdapter adapter = othersList.getAdapter();
        if (adapter != null) {
            if (adapter instanceof PassGridAdapter) {
                othersListAdapter = (PassGridAdapter) adapter;
            } else {
                othersListAdapter = (PassGridAdapter) ((WrapperListAdapter) adapter).getWrappedAdapter();
            }
        }

        return othersListAdapter;

    }

    /**
     * Waits for the pass's icon to finish caching, then swaps in the real image once. The
     * registered flag makes repeated setListening calls harmless.
     */
    private class IconLoadListener implements PassManager.PassChangeListener {

        private boolean registered;

        @Override
        public void onPassChanged(String key) {
            // Acts only on changes whose key matches this pass's app. It uses the same grayscale
            // rule as onCreate, then stops listening.
            if (pass.matchesAppName(key)) {
                PassUtils.PassStatus status = PassUtils.getStatus(passManager, pass);
                boolean gray = status != null && status.isUnavailable();
                Drawable img = pass.getDrawableOrGrayscale(AppPassDetailActivity.this,
                        PassIconSet.IconSize.SMALL, PassIconSet.IconValidity.VALID, true, gray);
                iconView.setImageDrawable(img);
                setListening(false);
            }
        }

        public void setListening(boolean isActive) {
            if (isActive && !registered) {
                passManager.addListener(this);
                registered = true;
            } else if (!isActive && registered) {
                passManager.removeListener(this);
                registered = false;
            }
        }

    }

    /**
     * Entry point for opening a pass. The source's enum name is stored so findPass can compare it
     * with ContextSource names.
     */
    public static void start(Context context, String passId, StatisticsTracker.ContextSource source) {
        Intent intent = new Intent(context, AppPassDetailActivity.class);
        intent.putExtra(EXTRA_PASS_ID, passId);
        intent.putExtra(EXTRA_LAUNCH_CONTEXT, source.name());
        context.startActivity(intent);
    }

    private static final String EXTRA_PASS_ID = "pass_id";

    private static final String EXTRA_LAUNCH_CONTEXT = "launch_context";
    @Override
    public void onUsageAccessCancelled() {
        // Calls super.finish to skip the slide-back animation, then opens the home screen in place
        // of this one.
        super.finish();
        startActivity(AppIntents.buildHomeIntent(this));
    }
}
