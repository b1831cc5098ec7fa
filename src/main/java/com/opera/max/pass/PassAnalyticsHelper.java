/*
 * Turns pass activation results into analytics events. putPassInfo and createPassInfo fill the
 * pass id and type dimensions that pass events start from. reportActivation adds outcome details
 * to such a map and logs one event, plus a separate system timing entry when an elapsed time was
 * measured.
 */
package com.opera.max.pass;

import android.content.Context;

import com.opera.max.pass.ActivationController.ActivationResult;
import com.opera.max.pass.ActivationController.ActivationState;
import com.opera.max.util.StatisticsTracker;

import java.util.HashMap;
import java.util.Map;

public class PassAnalyticsHelper {

    /**
     * Writes into the caller's map and overwrites earlier values under the same two keys; the type
     * is stored by its enum name.
     */
    public static void putPassInfo(Map parameters, Pass pass) {
        parameters.put(StatisticsTracker.DimensionKey.APP_PASS_ID, pass.id);
        parameters.put(StatisticsTracker.DimensionKey.APP_PASS_TYPE, pass.type.name());
    }

    public static final Map createPassInfo(Pass pass) {
        HashMap parameters = new HashMap();
        putPassInfo(parameters, pass);
        return parameters;
    }

    /**
     * Adds error, message and timing details straight into the caller's map, so a map reused
     * across calls keeps keys such as ERROR_CODE from an earlier failure.
     */
    public static void reportActivation(Context context, ActivationResult result,
            Map parameters) {
        StatisticsTracker.EventName eventName;

        if (result.getStatus().isOk()) {
            eventName = StatisticsTracker.EventName.APP_PASS_ACTIVATION;
        } else {
            eventName = StatisticsTracker.EventName.APP_PASS_ACTIVATION_FAILED;
            StatisticsTracker.Outcomes.NetworkError networkError;
            // Any failing status other than TIMEOUT or SERVER_ERROR is reported as NETWORK_ERROR.
            switch (result.getStatus()) {
                case TIMEOUT:
                    networkError = StatisticsTracker.Outcomes.NetworkError.TIMEOUT;
                    break;
                case SERVER_ERROR:
                    networkError = StatisticsTracker.Outcomes.NetworkError.SERVER_ERROR;
                    break;
                default:
                    networkError = StatisticsTracker.Outcomes.NetworkError.NETWORK_ERROR;
            }
            parameters.put(StatisticsTracker.DimensionKey.ERROR_CODE, networkError.name());

            // The progress dimension is added only for failures whose state is known.
            ActivationState state = result.getState();
            if (state != null) {
                parameters.put(StatisticsTracker.DimensionKey.PROGRESS, state.name());
            }
        }

        // The message is attached for successful results too, not only for failures.
        String msg = result.getMessage();
        if (msg != null) {
            parameters.put(StatisticsTracker.DimensionKey.ERROR_META, msg);
        }

        // Stays null when the elapsed time is zero, so the event is then logged without metrics
        // and no system timing entry is written.
        Map metrics = null;
        long ms = result.getElapsed();
        if (ms != 0) {
            metrics = new HashMap<>();
            metrics.put(StatisticsTracker.MetricKey.TIME_DIFF, (float) ms);

            StatisticsTracker.PassStatus timingType;
            if (result.getStatus().isOk()) {
                timingType = StatisticsTracker.PassStatus.APP_PASS_ACTIVATION;
            } else {
                timingType = StatisticsTracker.PassStatus.APP_PASS_ACTIVATION_FAILED;
            }
            StatisticsTracker.logSysTiming(context, StatisticsTracker.PassType.PASS, timingType, ms);
        }

        StatisticsTracker.logVpnActionWithParams(context, eventName, parameters, metrics);
    }
}
