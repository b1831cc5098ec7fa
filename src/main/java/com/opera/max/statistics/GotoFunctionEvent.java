package com.opera.max.statistics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports that the user went to a feature and where from. The constants are lower case because
 * they go out by name, for example "wifi_protect" and "notif_bar".
 */
public class GotoFunctionEvent extends StatisticEvent {

    public enum GotoFeature {
        timeline,
        ad_block,
        app_management,
        setting,
        share,
        traffic_query,
        traffic_recharge,
        upgrade,
        user_feedback,
        wifi_protect
    }

    public enum GotoWhere {
        home_page,
        side_bar,
        notif_bar
    }

    private GotoFeature feature;
    private GotoWhere where;

    /**
     * Both arguments must be non-null: toJson calls name() on them, and only JSONException is
     * caught there.
     */
    public GotoFunctionEvent(GotoFeature feature, GotoWhere where) {
        super("goto_function");
        this.feature = feature;
        this.where = where;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = null;
        try {
            json = super.toJson();

            // The constant's name is what goes out, so renaming a constant changes the reported
            // value; reordering them does not.
            json.put("feature", feature.name());
            json.put("where", where.name());
        } catch (JSONException e) {
            json = null;
        }
        return json;
    }
}
