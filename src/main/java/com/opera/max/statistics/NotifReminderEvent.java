package com.opera.max.statistics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports what happened to a reminder notification (shown, clicked, swiped away), with its kind.
 */
public class NotifReminderEvent extends StatisticEvent {

    public enum NotifType {
        DATA_ALERT_NOTIF(1),
        DATA_ALERT_MANY_APPS_NOTIF(2);

        int code;

        NotifType(int code) {
            this.code = code;
        }
    }

    public enum NotifAction {
        DISPLAY(1),
        CLICKED(2),
        CANCELED(3);

        int code;

        NotifAction(int code) {
            this.code = code;
        }
    }

    private NotifType type;
    private NotifAction action;

    /**
     * type and action must be non-null; toJson catches only JSONException, so a null would throw
     * out of it.
     */
    public NotifReminderEvent(NotifType type, NotifAction action) {
        super("notif_reminder");
        this.type = type;
        this.action = action;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = null;
        try {
            json = super.toJson();

            // The numeric codes go out, not the names, so a code must keep its number once it has
            // been sent; renaming a constant is harmless.
            json.put("notif_type", type.code);
            json.put("action", action.code);
        } catch (JSONException e) {
            json = null;
        }
        return json;
    }
}
