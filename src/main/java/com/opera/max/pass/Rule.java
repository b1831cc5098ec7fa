/*
 * Turns one JSON rule object into a single comma-separated record of nine fields (host, path, ip,
 * uids, protocol, port, slot, stealth slot, type), which RuleSetLoader joins with ';' into its
 * serialized rule set. The constructor checks and normalizes the input, resolves the app filter to
 * a '+'-joined list of uids from an ApplicationManager snapshot, and builds that record once.
 * After that the record is only edited in place: setPaced appends or strips a trailing pacing
 * field, and matchesApp re-resolves uids against a newer snapshot and rewrites the fourth field.
 * isUsable decides whether the record is emitted at all.
 */
package com.opera.max.pass;

import android.net.Uri;
import android.text.TextUtils;
import android.util.JsonReader;

import com.opera.max.util.JsonUtils;
import com.opera.max.util.Logger;
import com.opera.max.util.StringUtils;
import com.opera.max.web.ApplicationManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class Rule {
    /**
     * Pass ids from the rule's "pass" array; duplicates and nulls are dropped with a warning.
     */
    private final Set<String> passIds = new HashSet<>();
    private final Set<String> matchedIds = new HashSet<>();

    /**
     * Raw app filter after the "." substitution; null means the rule is not limited to any app.
     */
    private final String appFilter;
    /**
     * Current '+'-joined, sorted uids for appFilter, or null when it resolves to none; kept equal
     * to the fourth field of packed.
     */
    protected String uids;
    /**
     * The packed record; RuleSetLoader reads it directly for serialization and slot selection.
     */
    protected String packed;

    public final String slot;
    public final String stealthSlot;
    public final String pacing;
    /**
     * True while ",pacing" is appended to packed.
     */
    private boolean paced;

    public Rule(JsonReader reader, ApplicationManager.AppSnapshot snapshot) throws IOException {
        String host = null;
        String path = null;
        String ip = null;
        String app = null;
        String protocol = null;
        String port = null;
        String slot = null;
        String pacing = null;
        String stealth = null;
        // A missing or unreadable type stays 0; unknown keys are skipped below.
        int type = 0;

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("host")) {
                host = JsonUtils.readNullableString(reader);
            } else if (name.equals("path")) {
                path = JsonUtils.readNullableString(reader);
            } else if (name.equals("ip")) {
                ip = JsonUtils.readNullableString(reader);
            } else if (name.equals("app")) {
                app = JsonUtils.readNullableString(reader);
            } else if (name.equals("protocol")) {
                protocol = JsonUtils.readNullableString(reader);
            } else if (name.equals("port")) {
                port = JsonUtils.readNullableString(reader);
            } else if (name.equals("pass")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    String id = JsonUtils.readNullableString(reader);
                    if (id != null) {
                        if (!passIds.add(id))
                            Logger.warn("Rule", "Consumed duplicate pass id=", id);
                    } else {
                        Logger.warn("Rule", "Consumed empty pass id");
                    }
                }
                reader.endArray();
            } else if (name.equals("slot")) {
                slot = JsonUtils.readNullableString(reader);
            } else if (name.equals("stealth_mode_slot")) {
                stealth = JsonUtils.readNullableString(reader);
            } else if (name.equals("pacing")) {
                pacing = JsonUtils.readNullableString(reader);
            } else if (name.equals("type")) {
                type = JsonUtils.readIntOrDefault(reader, 0);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        if (slot == null) {
            throw new IOException("Missing rule slot!");
        }

        if (path != null) {
            // Uri.encode escapes ',' and ';' among other characters, so a path cannot break the
            // field or record boundaries of the packed format.
            path = Uri.encode(path);
        }

        // Ports may only be digits, commas and hyphens, e.g. "80,8000-8080"; commas become '+' so
        // the list fits in one comma-separated field, giving "80+8000-8080".
        if (port != null) {
            for (int i = 0; i < port.length(); i++) {
                char c = port.charAt(i);
                if ((c == ',') || (c == '-') || (c >= '0' && c <= '9'))
                    continue;
                throw new IOException("Invalid port format=" + port);
            }
            port = port.replace(',', '+');
        }

        // A filter of "." stands for the outer manager's own package name.
        if (app != null && app.equals(".")) {
            app = snapshot.getOuterManager().getPackageName();
        }

        // host, ip and slot go into packed unescaped, so a ',' or ';' in them would shift fields;
        // such rules are rejected.
        if (RuleSetLoader.hasAnyDivider(host, ip, slot)) {
            throw new IOException("Rule is incompatible with packed format host=" + host + " ip=" + ip + " slot=" + slot);
        }

        this.slot = slot;
        this.stealthSlot = stealth;
        this.pacing = pacing;
        appFilter = app;
        uids = resolveUids(appFilter, snapshot);
        // The resolved uids, not the package name, fill the app position of the record.
        packed = packFields(host, path, ip, uids, protocol, port, this.slot, stealth, type);
    }

    /**
     * Toggles the trailing pacing field; it does nothing if the state is unchanged or the rule has
     * no pacing. Removal cuts exactly ',' plus pacing.length() characters off the end, which holds
     * because replaceUids only edits the fourth field. Example: pacing "p1" turns "...,0" into
     * "...,0,p1" and back.
     */
    public void setPaced(boolean paced) {
        if (paced != this.paced && pacing != null) {
            this.paced = paced;
            if (paced) {
                packed += "," + pacing;
            } else {
                packed = packed.substring(0, packed.length() - ",".length() - pacing.length());
            }
        }
    }

    public boolean hasPacing() {
        return pacing != null;
    }

    public boolean isPaced() {
        return paced;
    }

    /**
     * A rule is emitted only if it has no pass ids or the matched set differs in size from the
     * pass id set, and, when it names an app, that app resolved to at least one uid.
     */
    public boolean isUsable() {
        return (passIds.isEmpty() || passIds.size() != matchedIds.size())
            && (appFilter == null || uids != null);
    }

    /**
     * Re-resolves uids against a newer snapshot; returns true only when the result differs from
     * the stored uids and the packed record was rewritten.
     */
    public boolean matchesApp(ApplicationManager.AppSnapshot snapshot) {
        String uids = resolveUids(appFilter, snapshot);
        return !StringUtils.equalsNullSafe(this.uids, uids) && replaceUids(uids);
    }

    private static String resolveUids(String appFilter, ApplicationManager.AppSnapshot snapshot) {
        String uids = null;

        if (appFilter != null) {
            Pattern pattern = null;

            // Only a filter containing '*' is treated as a regular expression; if it fails to
            // compile, pattern stays null and the filter falls back to an exact key lookup.
            if (appFilter.indexOf('*') >= 0) {
                try {
                    pattern = Pattern.compile(appFilter);
                } catch (Exception ex) {
                    Logger.error("Rule", "Failed to compile rule app pattern=", appFilter);
                }
            }

            Set<Integer> uidSet = new HashSet<>();

            String packageName = snapshot.getOuterManager().getPackageName();
            // Both the package map and the group map are searched, and the set collapses uids
            // shared by several entries.
            addMatchingUids(uidSet, snapshot.getPackageMap(), pattern, appFilter);
            addMatchingUids(uidSet, snapshot.getGroupMap(), pattern, appFilter);
            // Adds this process's uid when the filter names or matches the outer manager's
            // package; && binds tighter than ||, so an exact name match counts even when a pattern
            // was compiled.
            if (pattern != null && pattern.matcher(packageName).matches() || appFilter.equals(packageName)) {
                uidSet.add(android.os.Process.myUid());
            }

            if (!uidSet.isEmpty()) {
                if (uidSet.size() == 1) {
                    uids = uidSet.iterator().next().toString();
                } else {
                    // Several uids are sorted so the string is stable across snapshots, e.g.
                    // {10123, 10045} becomes "10045+10123", which lets matchesApp detect a change
                    // by string comparison.
                    List<Integer> uidList = new ArrayList<>(uidSet.size());
                    uidList.addAll(uidSet);
                    Collections.sort(uidList);
                    uids = TextUtils.join("+", uidList);
                }
            }
        }

        // Null when there is no filter or nothing matched.
        return uids;
    }

    /**
     * With a pattern, every entry that has a uid and whose matchesPattern accepts the pattern is
     * added; without one, only the entry keyed exactly by appFilter.
     */
    private static void addMatchingUids(Set<Integer> uidSet, Map<String, ApplicationManager.AppEntry> appMap, Pattern pattern, String appFilter) {
        if (pattern != null) {
            for (ApplicationManager.AppEntry entry : appMap.values()) {
                if (entry.hasUid() && entry.matchesPattern(pattern)) {
                    uidSet.add(entry.getUid());
                }
            }
        } else {
            ApplicationManager.AppEntry entry = appMap.get(appFilter);
            if (entry != null && entry.hasUid()) {
                uidSet.add(entry.getUid());
            }
        }
    }

    /**
     * Missing optional fields become empty strings, so the record always has nine fields and eight
     * commas, which replaceUids and the pattern in RuleSetLoader.selectSlot depend on.
     */
    private static String packFields(String host, String path, String ip, String app, String protocol, String port, String slot, String stealth, int type) {
        assert(!StringUtils.isEmpty(slot));
        return StringUtils.nullToEmpty(host)
            + "," + StringUtils.nullToEmpty(path)
            + "," + StringUtils.nullToEmpty(ip)
            + "," + StringUtils.nullToEmpty(app)
            + "," + StringUtils.nullToEmpty(protocol)
            + "," + StringUtils.nullToEmpty(port)
            + "," + slot
            + "," + StringUtils.nullToEmpty(stealth)
            + "," + Integer.toString(type);
    }

    // Replaces the fourth packed field (uids) in place.
    private boolean replaceUids(String uids) {
        boolean replaced = false;

        // iComma counts the commas passed and lastComma holds the latest one; at the fourth comma
        // lastComma is the third, so the text between them is swapped. Example:
        // "h,,,10045,tcp,..." with "10045+10123" becomes "h,,,10045+10123,tcp,...". Returns false
        // only with fewer than four commas, which packFields rules out.
        for (int iComma = 0, lastComma = 0, i = 0; i < packed.length(); i++) {
            char c = packed.charAt(i);
            if (c == ',') {
                if (iComma == 3) {
                    packed = packed.substring(0, lastComma + 1)
                        + uids + packed.substring(i);
                    this.uids = uids;
                    replaced = true;
                    break;
                }
                iComma++;
                lastComma = i;
            }
        }

        return replaced;
    }
}
