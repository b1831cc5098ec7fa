package com.opera.max.statistics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports a setting the user changed: a switch with its new state, or the savings level.
 */
public class SettingChangeEvent extends StatisticEvent {

    public enum SettingItem {
        SAVING_TOGGLE(1),
        SAVING_RATIO(2),
        NOTIFICATION_BAR(3),
        LOCKSCREEN_NOTIFY(4),
        HINT_BG_BIG_USAGE(5),
        SHOWOFF_SAVING(6),
        SHOWOFF_ADBLOCK(7);

        int code;

        SettingItem(int code) {
            this.code = code;
        }
    }

    public enum SavingRatioLevel {
        CLOSE(0),
        LOW(1),
        NORMAL(2),
        HIGH(3);

        int code;

        SavingRatioLevel(int code) {
            this.code = code;
        }
    }

    private SettingItem item;
    /** The switch state as 1 or 0, or the savings level's code. */
    private int value;

    /**
     * A switch sends 1 for on and 0 for off. SAVING_RATIO given here would send 0 or 1 where a
     * level code is expected; levels use the other constructor.
     */
    public SettingChangeEvent(SettingItem item, boolean enabled) {
        super("setting_change");
        this.item = item;
        this.value = enabled ? 1 : 0;
    }

    /**
     * This constructor always reports SAVING_RATIO, so its value is read as a level code from 0 to
     * 3, not as a switch state.
     */
    public SettingChangeEvent(SavingRatioLevel level) {
        super("setting_change");
        this.item = SettingItem.SAVING_RATIO;
        this.value = level.code;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = null;
        try {
            json = super.toJson();

            json.put("item", item.code);
            json.put("value", value);
        } catch (JSONException e) {
            json = null;
        }
        return json;
    }
}
