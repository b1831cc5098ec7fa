/*
 * Loads a JSON rule set of rules, slots and pacing weights through the StateLoader base, turns it
 * into a RuleSetState, and serializes that state into a ';'-separated string built from Slot and
 * Rule records. parseJson builds the state and setHolder installs it; the volatile state reference
 * is replaced whole instead of having its fields reassigned, so each reader sees one consistent
 * set. refresh re-resolves rule uids in place when the ApplicationManager snapshot id changes.
 * selectSlot picks, at load time, the slot address that findSlotAddress later hands out for the
 * matching route, and the divider helpers guard the values that go into packed records.
 */
package com.opera.max.pass;

import android.content.Context;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.Pair;

import com.opera.max.util.HostPort;
import com.opera.max.util.Logger;
import com.opera.max.util.ServerRequests;
import com.opera.max.util.StringUtils;
import com.opera.max.util.SystemUtil;
import com.opera.max.web.ApplicationManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RuleSetLoader extends StateLoader {
    private final ApplicationManager appManager;
    private volatile RuleSetState state;

    /**
     * Holder with final fields for one loaded rule set; timestamp is the ApplicationManager
     * snapshot id the rule uids were last resolved against.
     */
    private static class RuleSetState {
        public final String key;
        public final List<Rule> rules;
        public final List<Slot> slots;
        public final Map<String, String> pacingMap;
        public final long timestamp;
        /**
         * Route id and slot address chosen by selectSlot, or null.
         */
        public final Pair<String, HostPort> pair;

        /**
         * Empty initial state; its null key makes serialize return an empty string until a set is
         * loaded.
         */
        public RuleSetState(long timestamp) {
            key = null;
            rules = new ArrayList<>();
            slots = new ArrayList<>();
            pacingMap = new HashMap<>();
            this.timestamp = timestamp;
            this.pair = null;
        }

        public RuleSetState(String key, List<Rule> rules, List<Slot> slots, Map<String, String> pacingMap,
                            long timestamp, Pair<String, HostPort> pair) {
            this.key = key;
            this.rules = rules;
            this.slots = slots;
            this.pacingMap = pacingMap;
            this.timestamp = timestamp;
            this.pair = pair;
        }
    }

    /**
     * ',' separates fields and ';' separates records in the packed format, so a value containing
     * either cannot be packed.
     */
    public static boolean hasDivider(String s) {
        return s != null && (s.indexOf(",") >= 0 || s.indexOf(";") >= 0);
    }

    public static boolean hasAnyDivider(String... args) {
        if (args != null) {
            for (String arg : args) {
                if (hasDivider(arg))
                    return true;
            }
        }
        return false;
    }

    /**
     * Index of the first ',' or ';', or -1; e.g. "ab;c,d" gives 2.
     */
    public static int dividerIndex(String s) {
        if (s == null) return -1;

        int index = s.indexOf(",");
        int index2 = s.indexOf(";");

        return index >= 0 && (index2 < 0 || index < index2)
            ? index
            : index2;

    }

    /**
     * Starts with an empty state stamped with the current snapshot id, so refresh has nothing to
     * do until the app list changes.
     */
    public RuleSetLoader(Context context, String token, Integer diagnosticId) {
        super(token, diagnosticId, null);
        appManager = ApplicationManager.getInstance(context);
        state = new RuleSetState(appManager.getSnapshot().getId());
    }

    /**
     * Layout is key;;slot;...;;pacing;...;;rule;..., with empty fields marking the section breaks.
     * If no rule is usable only "key;;" is produced, so slots and pacing are dropped too; with no
     * loaded key the result is empty. Example: one slot "254,,0", no pacing and one rule give
     * "key;;254,,0;;;packed;".
     */
    public String serialize() {
        if (!StringUtils.isEmpty(state.key)) {
            StringBuilder sb = new StringBuilder();
            sb.append(state.key + ";" + ";");

            boolean anyUsableRule = false;
            for (Rule rule : state.rules) {
                if (rule.isUsable()) {
                    anyUsableRule = true;
                    break;
                }
            }

            if (anyUsableRule) {
                for (Slot slot : state.slots) {
                    sb.append(slot.getConfig() + ";");
                }

                sb.append(";");

                for (String pacingEntry : state.pacingMap.values()) {
                    sb.append(pacingEntry + ";");
                }

                sb.append(";");

                for (Rule rule : state.rules) {
                    if (rule.isUsable()) {
                        sb.append(rule.packed + ";");
                    }
                }
            }

            return sb.toString();
        } else {
            return "";
        }
    }

    /**
     * Collects the uids of usable rules whose pacing is switched on, and returns null rather than
     * an empty set when there are none. A uid that fails to parse skips the rest of that rule's
     * uids but not other rules.
     */
    public Set<Integer> getUids() {
        Set<Integer> uidSet = null;

        for (Rule rule : state.rules) {
            if (rule.isUsable() && rule.hasPacing() && rule.isPaced() && !StringUtils.isEmpty(rule.uids)) {
                try {
                    List<String> uids = StringUtils.split(rule.uids, '+', false);
                    for (String uid : uids) {
                        Integer uidInt = Integer.valueOf(uid);
                        if (uidSet == null) uidSet = new HashSet<>();

                        uidSet.add(uidInt);
                    }
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }
            }
        }

        return uidSet;
    }

    /**
     * Returns the address chosen at load time only while the caller's route id is the one that was
     * active then; otherwise null.
     */
    public HostPort findSlotAddress(String routeId) {
        Pair<String, HostPort> pair = this.state.pair;

        return pair != null
            ? StringUtils.equalsNullSafe(routeId, pair.first)
                ? pair.second
                : null
            : null;
    }

    private static Slot findSlot(List<Slot> slots, String slotId) {
        if (slotId != null) {
            for (Slot slot : slots) {
                if (slotId.equals(slot.slotId)) {
                    return slot;
                }
            }
        }

        return null;
    }

    /**
     * Chooses the slot of the best usable rule for this process on the active route. The pattern
     * accepts records whose host is empty or the route id, whose path and ip are empty, and whose
     * uids field is empty or holds this process's uid as one '+'-separated entry. A host match
     * scores 1 and a uid match 2, so an app-specific rule beats a route-specific one; rank 0 is
     * never chosen and ties keep the earlier rule. Example: "routeA,,,10045+10123,..." with own
     * uid 10123 on routeA ranks 3.
     */
    public static Pair<String, HostPort> selectSlot(List<Rule> rules, List<Slot> slots,
                                                    ServerRequests.RouteSet routeSet) {
        Pair<String, HostPort> pair = null;
        try {
            String routeId = routeSet.getActiveRoute().getId();

            Pattern pattern = Pattern.compile(String.format(Locale.US,
                "^(%s)?,,,((?:\\d+\\+)*%s(?:\\+\\d+)*)?,(.+)?,,.*",
                Pattern.quote(routeId), Integer.toString(android.os.Process.myUid()))
            );

            int maxRank = 0;
            Rule bestRule = null;
            for (Rule rule : rules) {
                if (rule.isUsable()) {
                    Matcher matcher = pattern.matcher(rule.packed);
                    if (matcher.matches()) {
                        int rank = 0;
                        if (matcher.group(1) != null) rank++;
                        if (matcher.group(2) != null) rank += 2;

                        if (rank > maxRank) {
                            maxRank = rank;
                            bestRule = rule;
                        }
                    }
                }
            }

            Slot bestSlot = bestRule != null ? findSlot(slots, bestRule.slot) : null;
            pair = bestSlot != null ? Pair.create(routeId, bestSlot.getAddress()) : null;
        } catch (Throwable ex) {
            // Ignore
        }

        return pair;
    }

    /**
     * Acts only when the snapshot id has moved on. matchesApp comes first in the condition and
     * changed last, so every rule is re-resolved; changed turns true if any rule got new uids and
     * is usable. Rules are updated in place, then a new state with the same lists and the new
     * timestamp is published, and listeners are told only on synchronous refreshes.
     */
    public void refresh(boolean synchronously) {
        ApplicationManager.AppSnapshot snapshot = appManager.getSnapshot();
        if (state.timestamp != snapshot.getId()) {
            boolean changed = false;

            for (Rule rule : state.rules) {
                changed = rule.matchesApp(snapshot) && rule.isUsable()
                    || changed;
            }

            state = new RuleSetState(state.key, state.rules, state.slots, state.pacingMap, snapshot.getId(), state.pair);

            if (changed && synchronously)
                listeners.notifyCallbacks();
        }
    }

    @Override
    protected Object parseJson(JsonReader reader, ServerRequests.RouteSet routeSet) {
        // One snapshot is taken so that every rule resolves uids against the same app list and the
        // state carries its id.
        ApplicationManager.AppSnapshot snapshot = appManager.getSnapshot();
        // Slot host names come from the primary route, with the suggested route's host as the
        // override when there is one.
        Slot.HostName hostName = new Slot.HostName(routeSet.primary.toHostString());
        Slot.HostName suggested = routeSet.suggested != null ? new Slot.HostName(routeSet.suggested.toHostString()) : null;

        List<Rule> rules = null;
        List<Slot> slots = null;
        Map<String, String> pacingMap = null;

        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("rules")) {
                    rules = readRules(reader, snapshot);
                } else if (name.equals("slots")) {
                    slots = readSlots(reader, hostName, suggested);
                } else if (name.equals("pacing")) {
                    pacingMap = readPacing(reader);
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
        } catch (Throwable ex) {
            Logger.error(getTag(), "Failed to load rules, error=", ex.getMessage());
            return null;
        }

        // Absent sections become empty so later steps need no null checks.
        if (rules == null) rules = new ArrayList<>();
        if (slots == null) slots = new ArrayList<>();
        if (pacingMap == null) pacingMap = new HashMap<>();

        // Declared slots must have unique ids; a single duplicate rejects the set.
        Set<String> idSet = new HashSet<>();
        for (Slot slot : slots) {
            if (!idSet.add(slot.slotId)) {
                Logger.error(getTag(), "Duplicates found for slot=", slot.slotId);
                return null;
            }
        }

        // Rules may name slots that were not declared; addSlot creates them so that every rule's
        // slot and stealth slot is in the list.
        for (Rule rule : rules) {
            addSlot(rule.slot, slots, idSet, hostName, suggested);

            if (rule.stealthSlot != null) {
                addSlot(rule.stealthSlot, slots, idSet, hostName, suggested);
            }

            // A rule is paced only if its pacing name is a key of the pacing section.
            if (rule.hasPacing() && pacingMap.containsKey(rule.pacing)) {
                rule.setPaced(true);
            }
        }

        Pair<String, HostPort> pair = selectSlot(rules, slots, routeSet);
        // The primary host becomes the state key that serialize writes first.
        return new RuleSetState(routeSet.primary.getHost(), rules, slots, pacingMap, snapshot.getId(), pair);
    }

    /**
     * Id "254" gets the serverless default slot; any other undeclared id gets a server name
     * derived from the route host and the id.
     */
    private static void addSlot(String slotId, List<Slot> slots, Set<String> idSet, Slot.HostName hostName, Slot.HostName suggested) {
        if (!idSet.contains(slotId)) {
            Slot slot = slotId.equals("254")
                ? Slot.createDefault()
                : Slot.create(slotId, hostName, suggested);

            slots.add(slot);
            idSet.add(slotId);
        }
    }

    @Override
    protected Object setHolder(Object data) {
        assert (data != null && data instanceof RuleSetState);
        // Installs the RuleSetState built by parseJson with a single volatile write.
        state = (RuleSetState) data;
        return null;
    }

    private static List<Rule> readRules(JsonReader reader, ApplicationManager.AppSnapshot snapshot) throws IOException {
        List<Rule> rules = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            rules.add(new Rule(reader, snapshot));
        }
        reader.endArray();
        return rules;
    }

    private static List<Slot> readSlots(JsonReader reader, Slot.HostName hostName, Slot.HostName hostNameOverride) throws IOException {
        List<Slot> slots = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            Slot slot = new Slot(reader, hostName, hostNameOverride);
            slots.add(slot);
        }
        reader.endArray();
        return slots;
    }

    /**
     * Maps each pacing name to "name|entries", e.g. "fast" with entries "2:1.5,7:0.5" becomes
     * "fast|2:1.5,7:0.5"; names with no entries are logged and left out.
     */
    private static Map<String, String> readPacing(JsonReader reader) throws IOException {
        Map<String, String> map = new HashMap<>();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();

            String entries = readEntries(reader);
            if (!StringUtils.isEmpty(entries)) {
                String packed = name + "|" + entries;
                map.put(name, packed);
            } else {
                Logger.error("Pacing", "Empty pacing config found!");
            }
        }
        reader.endObject();
        return map;
    }

    /**
     * Reads an object of id-to-weight pairs, keeps the first three in reading order and then sorts
     * them by id; further pairs are still consumed so the reader stays aligned. Example:
     * {"7":0.5,"2":1.5} gives "2:1.5,7:0.5", and an empty object gives an empty string.
     */
    public static String readEntries(JsonReader reader) throws IOException {
        List<PacingWeight> weights = new ArrayList<>(3);

        reader.beginObject();
        while (reader.hasNext()) {
            PacingWeight weight = PacingWeight.read(reader);
            if (weights.size() < 3) {
                weights.add(weight);
            }
        }
        reader.endObject();

        Collections.sort(weights);

        return TextUtils.join(",", weights);
    }

    private static class PacingWeight implements Comparable<Object> {
        public final int id;
        public final double weight;

        @Override
        public int compareTo(Object o) {
            return compareRank((PacingWeight)o);
        }

        public static PacingWeight read(JsonReader reader) throws IOException {
            // Keys must be decimal integers; any other name throws NumberFormatException, which
            // parseJson's catch turns into a rejected rule set when reached from there.
            int id = Integer.valueOf(reader.nextName());
            double weight = reader.nextDouble();
            return new PacingWeight(id, weight);
        }

        private PacingWeight(int id, double weight) {
            this.id = id;
            this.weight = weight;
        }

        @Override
        public String toString() {
            return String.valueOf(id) + ":" + weight;
        }

        /**
         * Orders by id only; the weights play no part in the order.
         */
        public int compareRank(PacingWeight other) {
            return SystemUtil.compareLongs(this.id, other.id);
        }
    }
}
