/*
 * Models saved network records and the groups of records that share a passphrase. Each
 * SavedNetwork with a non-empty passphrase asks a RecordFactory for its NetworkGroup, at
 * construction and again when update changes the passphrase. NetworkGroup holds records by id and
 * derives a display name, a priority and flags from them. Both types write themselves with
 * serialize and parse that text back in their string constructors; a parsed NetworkGroup starts
 * with no records, since only its id and key are written.
 */
package com.opera.max.web;

import android.util.SparseArray;

import com.opera.max.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class SavedNetworks {
    /**
     * Records live in a SparseArray keyed by record id, so loops over valueAt visit them in
     * ascending id order; the field named ssid holds the passphrase the records share.
     */
    public static class NetworkGroup {
        private final int groupId;
        private final SparseArray<SavedNetwork> records = new SparseArray<SavedNetwork>();
        private final String ssid;

        /**
         * Takes the record's passphrase as the group key and stores the record; the assert checks
         * for a non-null passphrase only when assertions are enabled.
         */
        public NetworkGroup(int groupId, SavedNetwork record) {
            super();
            assert record != null && record.getPassphrase() != null;
            this.groupId = groupId;
            this.ssid = record.getPassphrase();
            records.append(record.getId(), record);
        }

        /**
         * Parses the groupId;ssid form from serialize, splitting at the first semicolon so the key
         * may itself contain semicolons. For example "12;home" gives id 12 and key "home", while
         * ";home", "12;", text with no semicolon or a non-numeric id such as "x;home" throw
         * IllegalArgumentException.
         */
        public NetworkGroup(String serialization) {
            super();
            if (serialization == null)
                throw new IllegalArgumentException();

            int ix = serialization.indexOf(';');
            if (ix <= 0 || ix == serialization.length() - 1)
                throw new IllegalArgumentException();

            this.ssid = serialization.substring(ix + 1);
            try {
                this.groupId = Integer.parseInt(serialization.substring(0, ix));
            } catch (NumberFormatException nfe) {
                throw new IllegalArgumentException();
            }
        }

        public String serialize() {
            return String.valueOf(groupId) + ";" + ssid;
        }

        public int getGroupId() {
            return groupId;
        }

        public String getSsid() {
            return ssid;
        }

        /**
         * Picks the alt passphrase of the first record with a nonzero priority, then that of the
         * first record without one, both in ascending id order, and falls back to the group key
         * when none has an alt passphrase or the group is empty.
         */
        public String getDisplayName() {
            if (records.size() != 0) {
                for (int i = 0; i < records.size(); i++) {
                    SavedNetwork record = records.valueAt(i);
                    if (record.hasPriority() && record.getAltPassphrase() != null) {

                        // Return first prioritized record with an alt passphrase
                        return record.getAltPassphrase();
                    }
                }

                for (int i = 0; i < records.size(); i++) {
                    SavedNetwork record = records.valueAt(i);
                    if (!record.hasPriority() && record.getAltPassphrase() != null) {
                        // Return first non-prioritized record with an alt passphrase
                        return record.getAltPassphrase();
                    }
                }
            }

            return ssid; // if no record in the group has an alt passphrase
        }

        /**
         * Returns the first nonzero priority in ascending id order, not the highest; records with
         * ids 3 and 7 holding priorities 0 and 5 give 5, and an empty group gives 0.
         */
        public int getPriority() {
            int ret = 0;
            for (int i = 0; i < records.size(); i++) {
                int priority = records.valueAt(i).getPriority();
                if (priority != 0) {
                    ret = priority;   // first record with a priority value
                    break;
                }
            }

            return ret;
        }

        /**
         * The loop alone would pass for an empty group, so the final check makes an empty group
         * report false.
         */
        public boolean isEnabledForAll() {
            for (int i = 0; i < records.size(); i++) {
                if (!records.valueAt(i).isEnabled())
                    return false;
            }

            return !isEmpty();
        }

        public boolean hasAutoJoin() {
            for (int i = 0; i < records.size(); i++) {
                if (records.valueAt(i).isAutoJoin())
                    return true;
            }

            return false;
        }

        /**
         * Copies the records into a new list, so changing that list leaves the group unchanged.
         */
        public List<SavedNetwork> getRecords() {
            List<SavedNetwork> list = new ArrayList<SavedNetwork>();
            for (int i = 0; i < records.size(); i++) {
                list.add(records.valueAt(i));
            }

            return list;
        }

        public boolean isEmpty() {
            return records.size() == 0;
        }

        /**
         * Requires a new id and a passphrase equal to the group key, checked only by assert;
         * without assertions, put replaces any record with the same id.
         */
        public void addRecord(SavedNetwork record) {
            assert records.get(record.getId()) == null && record.getPassphrase() != null &&
                    record.getPassphrase().equals(ssid);

            records.put(record.getId(), record);
        }

        public void removeRecord(SavedNetwork record) {
            records.remove(record.getId());
        }
    }

    /**
     * Supplies the NetworkGroup for a record that has a passphrase; SavedNetwork calls it from
     * both constructors and from update, each time after the passphrase is stored.
     */
    public static abstract class RecordFactory {
        protected abstract NetworkGroup createGroup(SavedNetwork record);
    }

    /**
     * One saved network entry; empty name and passphrase strings are stored as null, and group is
     * assigned only while a passphrase is present.
     */
    public static class SavedNetwork {
        private final int id;
        private final String ssid;
        private String name;
        private boolean enabled;
        private boolean autoJoin;
        private int priority;
        private String passphrase;
        private String altPassphrase;
        private NetworkGroup group;

        /**
         * The alt passphrase is kept only when a passphrase is present, and createGroup runs after
         * every other field is set.
         */
        public SavedNetwork(int id, String ssid, String name, boolean enabled, boolean autoJoin, int priority, String passphrase,
                            String altPassphrase, RecordFactory groupFactory) {
            super();
            assert !StringUtils.isEmpty(ssid);
            this.id = id;
            this.ssid = ssid;
            this.name = StringUtils.emptyToNull(name);
            this.enabled = enabled;
            this.autoJoin = autoJoin;
            this.priority = priority;
            this.passphrase = StringUtils.emptyToNull(passphrase);
            if (this.passphrase != null) {
                this.altPassphrase = StringUtils.emptyToNull(altPassphrase);
                this.group = groupFactory.createGroup(this);
            }
        }

        /**
         * Parses the serialize format: the first character is the separator, and the rest splits
         * into seven or eight fields, namely id, ssid, name, enabled, priority, passphrase, alt
         * passphrase and an optional autoJoin that defaults to true. Input of 12 characters or
         * fewer, a wrong field count, an empty ssid or a non-numeric id or priority throws
         * IllegalArgumentException.
         */
        public SavedNetwork(String serialization,
                            RecordFactory groupFactory) {
            super();

            if (serialization == null || serialization.length() <= 12)
                throw new IllegalArgumentException();

            char separator = serialization.charAt(0);
            List<String> parts = StringUtils.split(serialization.substring(1), separator, true);
            if (parts.size() != 7 && parts.size() != 8)
                throw new IllegalArgumentException();

            try {
                this.id = Integer.parseInt(parts.get(0));
                this.ssid = parts.get(1);
                if (this.ssid.isEmpty())
                    throw new IllegalArgumentException();

                this.name = StringUtils.emptyToNull(parts.get(2));
                // Boolean.parseBoolean yields false for any text other than true in any letter
                // case, so a malformed flag does not throw.
                this.enabled = Boolean.parseBoolean(parts.get(3));
                this.priority = Integer.parseInt(parts.get(4));
                this.passphrase = StringUtils.emptyToNull(parts.get(5));
                this.altPassphrase = StringUtils.emptyToNull(parts.get(6));
                if (parts.size() == 8) {
                    this.autoJoin = Boolean.parseBoolean(parts.get(7));
                } else {
                    this.autoJoin = true;
                }
            } catch (NumberFormatException nfe) {
                throw new IllegalArgumentException();
            }

            if (passphrase != null) {
                this.group = groupFactory.createGroup(this);
            }
        }

        public String serialize() {
            // First generate a string of the field values
            String stringToEscape = String.valueOf(id) +
                    ssid +
                    StringUtils.nullToEmpty(name) +
                    String.valueOf(enabled) +
                    String.valueOf(priority) +
                    StringUtils.nullToEmpty(passphrase) +
                    StringUtils.nullToEmpty(altPassphrase) +
                    String.valueOf(autoJoin);

            // Use the lowest non-zero char that does not occur in the values as the separator
            // before each field and after the last one, so StringUtils.split() can parse it back.
            int ix = 1;
            while (ix <= Character.MAX_VALUE) {
                if (stringToEscape.indexOf((char) ix) == -1)
                    break;

                ix++;
            }
            char separator = (char) ix;

            return String.valueOf(separator) +
                    String.valueOf(id) + separator +
                    ssid + separator +
                    StringUtils.nullToEmpty(name) + separator +
                    String.valueOf(enabled) + separator +
                    String.valueOf(priority) + separator +
                    StringUtils.nullToEmpty(passphrase) + separator +
                    StringUtils.nullToEmpty(altPassphrase) + separator +
                    String.valueOf(autoJoin) + separator;
        }

        public int getId() {
            return id;
        }

        public String getSsid() {
            return ssid;
        }

        public String getName() {
            return !StringUtils.isEmpty(name) ? name : ssid;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public boolean isAutoJoin() {
            return autoJoin;
        }

        public int getPriority() {
            return priority;
        }

        public String getPassphrase() {
            return passphrase;
        }

        public String getAltPassphrase() {
            return altPassphrase;
        }

        public boolean hasPriority() {
            return priority != 0;
        }

        public void clearPriority() {
            priority = 0;
        }

        /**
         * Applies the new values and returns true if any of them differed from the stored ones;
         * empty strings become null as in the constructor, and a new alt passphrase is dropped
         * when the new passphrase is null.
         */
        public boolean update(String name, boolean enabled, boolean autoJoin, int priority, String passphrase, String altPassphrase, RecordFactory groupFactory) {
            String newName = StringUtils.emptyToNull(name);
            String newPassphrase = StringUtils.emptyToNull(passphrase);
            String newAltPassphrase = newPassphrase == null ? null : StringUtils.emptyToNull(altPassphrase);
            boolean result = false;

            if (!StringUtils.equalsNullSafe(this.name, newName)) {
                this.name = newName;
                result = true;
            }

            if (this.enabled != enabled) {
                this.enabled = enabled;
                result = true;
            }

            if (this.autoJoin != autoJoin) {
                this.autoJoin = autoJoin;
                result = true;
            }

            if (this.priority != priority) {
                this.priority = priority;
                result = true;
            }

            // A passphrase change moves the record: it leaves its old group first, and the factory
            // is asked for a new group only after the new passphrase is stored. The alt passphrase
            // is updated later, so createGroup still sees the previous one.
            if (!StringUtils.equalsNullSafe(this.passphrase, newPassphrase)) {
                if (this.passphrase != null) {
                    this.group.removeRecord(this);
                    this.group = null;
                }
                this.passphrase = newPassphrase;
                if (this.passphrase != null) {
                    this.group = groupFactory.createGroup(this);
                }
                result = true;
            }

            if (!StringUtils.equalsNullSafe(this.altPassphrase, newAltPassphrase)) {
                this.altPassphrase = newAltPassphrase;
                result = true;
            }

            return result;
        }
    }

}
