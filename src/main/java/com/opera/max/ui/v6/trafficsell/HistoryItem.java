/*
 * Mutable record of a name, a phone number, a selection flag and a millisecond timestamp. A nested
 * comparator orders records newest first. The phone autofill view also sets the selection flag on
 * a blank record so that the record marks the trailing "clear history" row in its dropdown.
 */
package com.opera.max.ui.v6.trafficsell;

import java.util.Comparator;

class HistoryItem {

    private String name;
    private String phone;
    private boolean selected;
    private long timestamp;

    public HistoryItem(String name, String phone) {
        this.name = name;
        this.phone = phone;
        // When no timestamp is given, the record is stamped with the current wall-clock time in
        // milliseconds.
        this.timestamp = System.currentTimeMillis();
    }

    public HistoryItem(String name, String phone, long timestamp) {
        this.name = name;
        this.phone = phone;
        this.timestamp = timestamp;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public static class HistoryComparator implements Comparator<HistoryItem> {
        @Override
        public int compare(HistoryItem item1, HistoryItem item2) {
            // A larger timestamp sorts first: for timestamps 100 and 200, compare returns 1, which
            // puts the 200 item ahead. Equal timestamps never return 0; they give -1 in either
            // order.
            return item1.getTimestamp() < item2.getTimestamp() ? 1 : -1;
        }
    }
}
