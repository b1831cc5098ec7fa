package com.opera.max.global.sdk.modes;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class contains information about a particular mode and its state.
 */
public class ModeEntry implements Parcelable {
    private final String tag;
    private final String name;
    private final boolean enabled;

    /**
     * Creates a new mode entry
     *
     * @param tag The tag of the mode
     * @param name A display name for the mode
     * @param enabled True if the mode is enabled
     */
    public ModeEntry(String tag, String name, boolean enabled) {
        this.tag = tag;
        this.name = name;
        this.enabled = enabled;
    }

    /**
     * @return A copy of this object with the enabled value replaced
     */
    public ModeEntry withEnabled(boolean enabled) {
        // Entries are immutable, so changes produce a new instance sharing the same tag.
        return new ModeEntry(tag, name, enabled);
    }

    /**
     * @return A copy of this object with the name value replaced
     */
    public ModeEntry withName(String name) {
        return new ModeEntry(tag, name, enabled);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match fromParcel; adding a field means appending it to both.
        dest.writeString(tag);
        dest.writeString(name);
        dest.writeInt(enabled ? 1 : 0);
    }

    public static final Creator<ModeEntry> CREATOR = new Creator<ModeEntry>() {
        @Override
        public ModeEntry createFromParcel(Parcel in) {
            return fromParcel(in);
        }

        @Override
        public ModeEntry[] newArray(int size) {
            return new ModeEntry[size];
        }
    };

    /**
     * Reads fields in the order writeToParcel wrote them: tag, name, then the enabled int. Any
     * read failure yields null instead of an exception, so createFromParcel can return null.
     */
    public static ModeEntry fromParcel(Parcel in) {
        try {
            String tag = in.readString();
            String name = in.readString();
            // Only exactly 1 maps to true; writeToParcel writes 1 or 0, so any other int also
            // reads as disabled.
            boolean enabled = in.readInt() == 1;
            return new ModeEntry(tag, name, enabled);
        } catch (Exception exception) {
            return null;
        }
    }

    @Override
    public String toString() {
        return getClass().getName() + " [tag=" + tag + ", name=" + name + ", enabled=" + enabled + "]";
    }
}
