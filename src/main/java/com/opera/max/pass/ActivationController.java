/*
 * Tracks Pass activations that are in progress in one static registry shared by every controller,
 * keyed by Pass id. tryStartActivation or tryStartDownload records a pending entry and then calls
 * the subclass's doActivate or doDownload. finishActivation, or a PassManager update that lists
 * the Pass as active, completes the entry: it notifies the entry's listeners with an
 * ActivationResult and removes it. Ids of failed activations are kept in a set that is loaded
 * lazily from Settings2 and saved back as comma-separated text. That set is trimmed as Passes
 * become active or stop being available.
 */
package com.opera.max.pass;

import android.text.TextUtils;

import com.opera.max.ui.v2.Settings2;
import com.opera.max.util.StringUtils;
import com.opera.max.util.TimeRange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class ActivationController {

    // Called once a pending activation of one of this controller's Passes has succeeded
    protected abstract void onStarted();

    /**
     * Starts the download of the Pass.  Returns false if it could not be started, in which case
     * the pending entry is dropped again.
     */
    protected abstract boolean doDownload(Pass pass);

    /**
     * Starts the activation of the Pass.  Returns false if it could not be started, in which case
     * the pending entry is dropped again.
     */
    protected abstract boolean doActivate(Pass pass);

    /**
     * Stage a pending activation has reached; it is copied into a failed result so listeners can
     * tell where it stopped.
     */
    public enum ActivationState {
        UNSPECIFIED,
        ACTIVATING_DOWNLOAD_PASS,
        WAITING_FOR_APP_INSTALL,
        ACTIVATING_PASS
    }

    public enum PassType {
        STANDARD,
        APP_INSTALL;

        public boolean isAppInstall() {
            return this == APP_INSTALL;
        }
    }

    public interface ResultListener {
        void onResult(Pass pass, ActivationResult result);
    }

    /**
     * Outcome handed to listeners; it is created when the outcome is known, so its creation time
     * marks the end of the activation.
     */
    public static class ActivationResult {

        private final Status status;
        private final String message;
        /**
         * Stays UNSPECIFIED unless PendingEntry.dispatch copies the entry's stage into a failed
         * result.
         */
        private ActivationState state = ActivationState.UNSPECIFIED;
        private final long startTime;
        private long elapsed;

        public ActivationResult(Status status) {
            this.status = status;
            this.message = null;
            startTime = TimeRange.now();
        }

        public ActivationResult(Status status, String message) {
            this.status = status;
            this.message = message;
            startTime = TimeRange.now();
        }

        public Status getStatus() {
            return status;
        }

        public String getMessage() {
            return message;
        }

        public ActivationState getState() {
            return state;
        }

        /**
         * Stores the time from the pending entry's creation (since) to this result's creation,
         * e.g. entry at 10000 and result at 13500 give 3500; a result not newer than since gives 0
         * rather than a negative value.
         */
        public void markFinished(long since) {
            elapsed = startTime > since ? startTime - since : 0;
        }

        public long getElapsed() {
            return elapsed;
        }

        public enum Status {
            OK,
            SERVER_ERROR,
            NETWORK_ERROR,
            TIMEOUT;

            public boolean isOk() {
                return this == OK;
            }
        }
    }

    private static final ActivationRegistry registry = new ActivationRegistry();

    private static class ActivationRegistry {

        /**
         * At most one pending entry per Pass id; addEntry ignores an id already present.
         */
        private final Map<String, PendingEntry> entries = new HashMap<>();
        /**
         * Ids whose activation last failed, written to Settings2.recentlyFailedPassActivations as
         * comma-separated text whenever the set changes.
         */
        private final Set<String> waitingApps = new HashSet<>();
        /**
         * Set once the saved list has been read; stays false while Settings2 has no instance, so
         * loading is retried on the next use.
         */
        private boolean loaded;

        public boolean hasEntry(String passId) {
            return entries.containsKey(passId);
        }

        /**
         * A conflict is a different pending Pass with the same template; the same Pass pending
         * twice is caught by hasEntry instead.
         */
        public boolean hasConflict(Pass pass) {
            for (PendingEntry entry : entries.values()) {
                if (entry.pass.hasSameTemplate(pass) && !entry.pass.hasSameId(pass)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Unlike hasConflict this does not compare ids, so it also returns the Pass's own pending
         * entry; it returns the first match in map order, or null.
         */
        public Pass findConflict(Pass pass) {
            for (PendingEntry entry : entries.values()) {
                if (entry.pass.hasSameTemplate(pass)) {
                    return entry.pass;
                }
            }
            return null;
        }

        public void setState(String passId, ActivationState state) {
            PendingEntry entry = entries.get(passId);
            assert (entry != null);
            if (entry != null) {
                entry.setState(state);
            }
        }

        public ActivationState getState(String passId) {
            PendingEntry entry = entries.get(passId);
            return entry != null ? entry.getState() : null;
        }

        /**
         * If the id is already pending, nothing happens and the given listener is not added.
         */
        public void addEntry(Pass pass, ResultListener listener) {
            if (!hasEntry(pass.id)) {
                entries.put(pass.id, new PendingEntry(pass, listener));
            }
        }

        /**
         * On success, onStarted runs on the controller held by the Pass itself; on failure, the id
         * joins the failure set. Listeners run before removal, so during a callback the Pass still
         * reads as pending.
         */
        public void complete(String passId, ActivationResult result) {
            PendingEntry entry = entries.get(passId);
            assert (entry != null);
            if (entry != null) {
                if (result.status.isOk()) {
                    entry.pass.activation.onStarted();
                } else {
                    addWaiting(passId);
                }
                entry.dispatch(result);
                entries.remove(passId);
            }
        }

        public void setLabel(String passId, String label) {
            PendingEntry entry = entries.get(passId);
            assert (entry != null);
            if (entry != null) {
                entry.setLabel(label);
            }
        }

        public String getLabel(String passId) {
            PendingEntry entry = entries.get(passId);
            return (entry == null) ? null : entry.getLabel();
        }

        public void removeEntry(String passId) {
            entries.remove(passId);
        }

        public void clear() {
            entries.clear();
        }

        /**
         * First drops every id that is now active from the failure set, saving only if the set
         * changed. Then completes with OK each pending entry whose Pass is active, passing the
         * label stored by finishActivation as the message.
         */
        public void refresh(PassManager manager) {
            if (ensureLoaded()) {
                if (!waitingApps.isEmpty()) {
                    if (waitingApps.removeAll(manager.getActivePasses().getPassesById().keySet())) {
                        Settings2.getExistingInstance().recentlyFailedPassActivations.set(
                                TextUtils.join(",", waitingApps));
                    }
                }
            }
            if (!entries.isEmpty()) {
                List<Pass> activePasses = manager.getActivePasses().getPasses();
                // The loop walks the active list rather than the map, so complete can remove
                // entries while it runs.
                for (Pass pass : activePasses) {
                    if (entries.containsKey(pass.id)) {
                        complete(pass.id, new ActivationResult(ActivationResult.Status.OK,
                                getLabel(pass.id)));
                    }
                }
            }
        }

        /**
         * Keeps only failure ids that are still among the available Passes and saves when any were
         * removed; pending entries are untouched.
         */
        public void prune(PassManager manager) {
            if (ensureLoaded()) {
                if (!waitingApps.isEmpty()) {
                    if (waitingApps.retainAll(manager.getAvailablePasses().getPassesById().keySet())) {
                        Settings2.getExistingInstance().recentlyFailedPassActivations.set(
                                TextUtils.join(",", waitingApps));
                    }
                }
            }
        }

        public boolean addListener(String passId, ResultListener listener) {
            boolean result = false;
            PendingEntry entry = entries.get(passId);
            if (entry != null) {
                result = entry.addListener(listener);
            }
            return result;
        }

        /**
         * Returns false while Settings2 has no instance, since nothing could be loaded.
         */
        public boolean isWaiting(String passId) {
            return ensureLoaded() && waitingApps.contains(passId);
        }

        /**
         * Saves the whole set again, but only when the id is new.
         */
        private void addWaiting(String passId) {
            if (ensureLoaded() && !waitingApps.contains(passId)) {
                waitingApps.add(passId);
                Settings2.getExistingInstance().recentlyFailedPassActivations.set(
                        TextUtils.join(",", waitingApps));
            }
        }

        /**
         * Merges the saved comma-separated list into the set once; an empty value loads nothing
         * but still counts as loaded.
         */
        private boolean ensureLoaded() {
            if (!loaded) {
                Settings2 settings = Settings2.getExistingInstance();
                assert (settings != null);
                if (settings != null) {
                    String csv = settings.recentlyFailedPassActivations.get();
                    if (!StringUtils.isEmpty(csv)) {
                        waitingApps.addAll(StringUtils.split(csv, ',', false));
                    }
                    loaded = true;
                }
            }
            return loaded;
        }

        /**
         * Restarts through the download path of the Pass's own controller with no listener; an id
         * that is not among the available Passes is ignored.
         */
        public void retry(String passId) {
            Pass pass = (Pass) PassManager.getInstance().getAvailablePasses().getPassesById().get(passId);
            if (pass != null) {
                pass.activation.tryStartDownload(pass, null);
            }
        }

        /**
         * One activation in progress: its Pass, start time, listeners, current stage and the label
         * reported on completion.
         */
        private static class PendingEntry {

            private final Pass pass;
            private final long createdAt;
            private final List listeners = new ArrayList();
            private ActivationState state = ActivationState.UNSPECIFIED;
            private String label;

            public PendingEntry(Pass pass, ResultListener listener) {
                this.pass = pass;
                this.createdAt = TimeRange.now();
                addListener(listener);
            }

            /**
             * Every listener receives the same result object, with elapsed time measured from this
             * entry's creation.
             */
            public void dispatch(ActivationResult result) {
                if (!result.status.isOk()) {
                    result.state = state;
                }

                result.markFinished(createdAt);

                Iterator iter = listeners.iterator();
                while (iter.hasNext()) {
                    ResultListener handler = (ResultListener) iter.next();
                    handler.onResult(pass, result);
                }
            }

            public boolean setState(ActivationState state) {
                boolean result = false;
                assert (state != null);
                if (state != null) {
                    this.state = state;
                    result = true;
                }
                return result;
            }

            public ActivationState getState() {
                return state;
            }

            /**
             * Null and already registered listeners are refused with false, so each listener is
             * called once per result.
             */
            public boolean addListener(ResultListener listener) {
                boolean result = false;
                if (listener != null && !listeners.contains(listener)) {
                    listeners.add(listener);
                    result = true;
                }
                return result;
            }

            public void setLabel(String label) {
                this.label = label;
            }

            public String getLabel() {
                return label;
            }
        }

    }

    public static boolean isPending(String passId) {
        return registry.hasEntry(passId);
    }

    public static boolean hasConflict(Pass pass) {
        return registry.hasConflict(pass);
    }

    public static Pass findConflict(Pass pass) {
        return registry.findConflict(pass);
    }

    public static ActivationState getState(String passId) {
        return registry.getState(passId);
    }

    /**
     * True when the id is in the saved set of failed activations.
     */
    public static boolean isWaitingForInstall(String passId) {
        return registry.isWaiting(passId);
    }

    // Clears all references to pending activations
    public static void clearAll() {
        registry.clear();
    }

    // Notifies of a PassManager update
    static void onPassesUpdated(PassManager manager) {
        registry.refresh(manager);
    }

    // Forgets cached failures for Passes no longer available
    static void pruneWaiting(PassManager manager) {
        registry.prune(manager);
    }

    // Restarts the download of an available Pass
    static void retryPass(String passId) {
        registry.retry(passId);
    }

    // Tries to start the activation sequence for the Pass
    public final boolean tryStartActivation(Pass pass, ResultListener listener) {
        boolean result = false;
        // All three checks must pass: not already pending, no conflicting pending Pass with the
        // same template, and not marked unavailable. Otherwise false is returned and nothing
        // changes.
        if (!isPending(pass.id) && !hasConflict(pass) && isFree(pass)) {
            // The entry exists before doActivate runs, so the subclass can call setState and
            // addListener for this id inside it; if starting fails, the entry is removed without
            // notifying listeners.
            registry.addEntry(pass, listener);
            if (doActivate(pass)) {
                result = true;
            } else {
                registry.removeEntry(pass.id);
            }
        }
        return result;
    }

    // Like tryStartActivation(), but starts with the download of the Pass
    public final boolean tryStartDownload(Pass pass, ResultListener listener) {
        boolean result = false;
        // Same checks and order as tryStartActivation; retryPass restarts Passes through this
        // path.
        if (!isPending(pass.id) && !hasConflict(pass) && isFree(pass)) {
            registry.addEntry(pass, listener);
            if (doDownload(pass)) {
                result = true;
            } else {
                registry.removeEntry(pass.id);
            }
        }
        return result;
    }

    // Only Passes that are not marked unavailable can be activated
    public boolean isFree(Pass pass) {
        return !pass.status.isUnavailable();
    }

    // Protected methods allow subclasses to manipulate the registry when appropriate
    public final PassType type;

    /**
     * type records whether this controller handles standard or app-install Passes.
     */
    protected ActivationController(PassType type) {
        this.type = type;
    }

    protected static boolean addListener(String passId, ResultListener listener) {
        return registry.addListener(passId, listener);
    }

    // Finishes an activation, and refreshes PassManager if specified
    protected final void finishActivation(String passId, ActivationResult result, boolean refresh) {
        if (refresh) {
            // If the Pass is not yet in the active list, keep it pending with the result's
            // message as label; the refresh completes it once the Pass shows up as active.
            if (result.status.isOk() && !PassManager.getInstance().getActivePasses().getPassesById()
                    .containsKey(passId)) {
                registry.setLabel(passId, result.getMessage());
            } else {
                registry.complete(passId, result);
            }
            // Runs after either branch, so a later onPassesUpdated can find the Pass active and
            // complete the entry still pending under its label.
            PassManager.getInstance().refresh();
        } else {
            registry.complete(passId, result);
        }
    }

    // Sets the state of a pending activation
    protected final void setState(String passId, ActivationState state) {
        // The registry asserts the id is pending; an unknown id is otherwise ignored.
        registry.setState(passId, state);
    }
}
