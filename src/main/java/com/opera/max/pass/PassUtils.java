/*
 * Pass helpers for the server-side reset, the status shown for a pass, and matching a pass's app
 * names against installed apps. resetPasses starts ResetPassesTask, which sends the request off
 * the main thread and, on success, refreshes PassManager and clears ActivationController.
 * getStatus merges active passes, pending activation conflicts and the available catalogue into
 * one PassStatus. PassFilter compiles the names once and rebuilds its result sets only when the
 * app snapshot version changes.
 */
package com.opera.max.pass;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.opera.max.util.ServerRequests;
import com.opera.max.web.ApplicationManager;
import com.drarino.safedata.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class PassUtils {
    public interface ResetCallback {
        /**
         * Called when the operation completes.
         * @param success True if active passes were reset successfully.
         */
        void onFinished(boolean success);
    }

    /**
     * Sends the request in doInBackground; the toast, the refresh and the callback happen in
     * onPostExecute, which AsyncTask runs on the main thread.
     */
    private static class ResetPassesTask extends AsyncTask<Void, Void, Boolean> {
        private final Context context;
        private final ResetCallback listener;

        public ResetPassesTask(Context context, ResetCallback listener) {
            // Only the application context is kept, so the task holds no reference to the caller's
            // context while the request runs.
            this.context = context.getApplicationContext();
            this.listener = listener;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Only an HTTP 200 reply counts as success, and any exception is printed and leaves
            // FALSE. ret is always one of the two Boolean constants, so the reference comparisons
            // in onPostExecute are enough.
            Boolean ret = Boolean.FALSE;
            try {
                if (ServerRequests.newRequest("/pass_store/clear")
                        .send()
                        .getResponse()
                        .getResponseCode() == 200) {
                    ret = Boolean.TRUE;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return ret;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result == Boolean.TRUE) {
                Toast.makeText(context, R.string.v2_app_pass_active_passes_reset_success,
                        Toast.LENGTH_LONG).show();
                PassManager.getInstance(context).refresh();
                ActivationController.clearAll();
            } else {
                Toast.makeText(context, R.string.v2_app_pass_active_passes_reset_fail,
                        Toast.LENGTH_LONG).show();
            }

            if (listener != null) {
                listener.onFinished(result == Boolean.TRUE);
            }
        }
    }

    public static void resetPasses(Context appContext,
            final ResetCallback callback) {
        new ResetPassesTask(appContext, callback).execute();
    }

    /**
     * Active passes are scanned first: an active one with the same id gives ACTIVE and stops, and
     * the first active one sharing the template gives TEMPLATE_ACTIVE. Without either, a pending
     * activation conflict gives TEMPLATE_PENDING. Unless the result is ACTIVE, a matching entry in
     * the available catalogue then decides: null when SuggestionFilter rejects it, UNAVAILABLE
     * when its status says so, AVAILABLE only if nothing was set. A template-active pass that the
     * filter rejects therefore ends as null, as does a pass found nowhere with no conflict.
     */
    public static PassStatus getStatus(PassManager passManager, Pass pass) {
        PassStatus status = null;

        for (Pass p : passManager.getActivePasses().getPasses()) {
            if (p.getState().isActive()) {
                if (pass.hasSameId(p)) {
                    status = PassStatus.ACTIVE;
                    break;
                }
                if (status == null && pass.hasSameTemplate(p)) {
                    status = PassStatus.TEMPLATE_ACTIVE;
                }
            }
        }

        if (status != PassStatus.ACTIVE && status != PassStatus.TEMPLATE_ACTIVE) {
            if (ActivationController.hasConflict(pass)) {
                status = PassStatus.TEMPLATE_PENDING;
            }
        }

        if (status != PassStatus.ACTIVE) {
            Pass availablePass = passManager.getAvailablePasses().getPassesById().get(pass.id);
            if (availablePass != null) {
                if (!SuggestionFilter.isAvailable(availablePass, passManager)) {
                    status = null;
                } else if (availablePass.status.isUnavailable()) {
                    status = PassStatus.UNAVAILABLE;
                } else if (status == null) {
                    status = PassStatus.AVAILABLE;
                }
            }
        }

        return status;
    }

    public enum PassStatus { ACTIVE, TEMPLATE_ACTIVE, AVAILABLE, UNAVAILABLE, TEMPLATE_PENDING;

        public boolean isActive() {
            return this == ACTIVE;
        }

        public boolean isTemplateActive() {
            return this == TEMPLATE_ACTIVE;
        }

        public boolean isTemplatePending() {
            return this == TEMPLATE_PENDING;
        }

        public boolean isTemplate() {
            return this == TEMPLATE_ACTIVE
                    || this == TEMPLATE_PENDING
            ;
        }

        public boolean isAvailable() {
            return this == AVAILABLE;
        }

        public boolean isUnavailable() {
            return this == UNAVAILABLE;
        }
    }

    /**
     * Resolves a pass's app names against an app snapshot. appIds gets every matched app,
     * activePackages only the package names of matched apps with internet access, and exactNames
     * the plain names left after update's filtering.
     */
    public static class PassFilter {
        private final Set<String> activePackages = new HashSet<String>();
        private final Set<String> exactNames = new HashSet<String>();
        private final Set<Integer> appIds = new HashSet<Integer>();
        private final List<Pattern> patterns = new ArrayList<Pattern>();
        private final List<String> names = new ArrayList<String>();
        private final List<String> plainNames = new ArrayList<String>();
        private long lastVersion = -1;

        /**
         * Names containing '*' are compiled as regular expressions, and one that fails to compile
         * is kept as a literal name. Names made only of letters, digits, '_' and '.' also go to
         * plainNames. So "com.example.*" becomes a pattern, while "com.example.app" lands in both
         * names and plainNames.
         */
        public PassFilter(Pass pass) {
            Pattern plainStringPattern = Pattern.compile("^[a-zA-Z0-9_.]+$");

            for (String name : pass.appNames) {
                boolean added = false;
                if (name.indexOf('*') >= 0) {
                    try {
                        Pattern pattern = Pattern.compile(name);
                        if (pattern != null) {
                            patterns.add(pattern);
                            added = true;
                        }
                    } catch (Exception e) {
                    }
                }
                if (!added)
                    names.add(name);
                if (plainStringPattern.matcher(name).matches()) {
                    plainNames.add(name);
                }
            }
        }

        public Set<String> getActivePackages() {
            return activePackages;
        }

        public Set<String> getExactNames() {
            return exactNames;
        }

        public Set<Integer> getAppIds() {
            return appIds;
        }
        /**
         * Rebuilds only when the snapshot version differs from lastVersion, which starts at -1 so
         * the first call with any other version rebuilds. The sets are cleared and refilled in
         * place, so callers holding them see the new contents.
         */
        public void update(ApplicationManager.AppSnapshot apps) {
            if (lastVersion != apps.getVersion()) {
                lastVersion = apps.getVersion();
                activePackages.clear();
                exactNames.clear();
                appIds.clear();
                Map<String, ApplicationManager.AppEntry> packageMap = apps.getPackageMap();
                Map<String, ApplicationManager.AppEntry> groupMap = apps.getGroupMap();

                // Each pattern is tested against single packages and app groups alike; for a
                // matched group with internet access, all of its package names become active.
                for (Pattern pattern : patterns) {
                    for (ApplicationManager.AppEntry entry : packageMap.values()) {
                        if (entry.matchesPattern(pattern)) {
                            appIds.add(ApplicationManager.getAppInfo(entry).getId());
                            if (entry.hasInternetAccess()) {
                                activePackages.add(entry.getPackageName());
                            }
                        }
                    }
                    for (ApplicationManager.AppEntry entry : groupMap.values()) {
                        if (entry.matchesPattern(pattern)) {
                            appIds.add(ApplicationManager.getAppInfo(entry).getId());
                            if (entry.hasInternetAccess()) {
                                activePackages.addAll(entry.getPackageNames());
                            }
                        }
                    }
                }

                // exactNames starts as every plain name. A name that matches a group entry is
                // dropped, and then any name now among the active packages is dropped too. With
                // plain names {a.b, g.x, c.d}, where g.x is a group, a.b an installed package with
                // internet access and c.d unknown, only c.d remains.
                exactNames.addAll(plainNames);

                for (String name: names) {
                    ApplicationManager.AppEntry pkg = packageMap.get(name);
                    if (pkg != null) {
                        appIds.add(ApplicationManager.getAppInfo(pkg).getId());
                        if (pkg.hasInternetAccess()) {
                            activePackages.add(pkg.getPackageName());
                        }
                    }

                    ApplicationManager.AppEntry entry = groupMap.get(name);
                    if (entry != null) {
                        appIds.add(ApplicationManager.getAppInfo(entry).getId());
                        if (entry.hasInternetAccess()) {
                            activePackages.addAll(entry.getPackageNames());
                        }
                    }

                    if (entry != null) {
                        exactNames.remove(name);
                    }
                }

                exactNames.removeAll(activePackages);
            }
        }
    }
}
