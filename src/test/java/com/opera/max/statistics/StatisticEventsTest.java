package com.opera.max.statistics;

import com.opera.max.web.TestDevice;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StatisticEventsTest {

    private static String fields(StatsServer server, String name) throws Exception {
        JSONObject event = server.event(name);
        event.remove("timestamp");
        return event.toString();
    }

    /**
     * Each event class, recorded as its callers record it, reaches the stats server as one object
     * of the report's events with its fields as codes or names; of an aggregate event only the
     * newest goes.
     */
    @Test
    public void eventsReachServerAsObjects() throws Exception {
        final StatsServer server = new StatsServer();
        TestDevice.useServer("stats", server.url());
        DrarinoStatsReporter reporter = DrarinoStatsReporter.getInstance();
        reporter.recordEvent(new AdEvent(AdEvent.AdAction.CLICKED_AD, AdEvent.AdSource.LIEBAO));
        reporter.recordEvent(new CardEvent(CardEvent.CardType.RECHARGE, CardEvent.CardAction.POSITIVE_CLICK));
        reporter.recordEvent(new AdBlockEvent(3));
        reporter.recordEvent(new BoostEvent(BoostEvent.BoostType.BOOST_WIFI, BoostEvent.BoostWhere.NOTIFICATION_BAR));
        reporter.recordEvent(new GotoFunctionEvent(GotoFunctionEvent.GotoFeature.wifi_protect, GotoFunctionEvent.GotoWhere.notif_bar));
        reporter.recordEvent(new SettingChangeEvent(SettingChangeEvent.SavingRatioLevel.HIGH));
        reporter.recordEvent(new NotifReminderEvent(NotifReminderEvent.NotifType.DATA_ALERT_NOTIF, NotifReminderEvent.NotifAction.CLICKED));
        reporter.recordEvent(new SysPrivilegeEvent(SysPrivilegeEvent.PrivilegeType.REQUEST_PRIVILEGE_APP_USAGE));
        reporter.recordEvent(new TrafficQueryEvent("8986", "Plan", null, "SIM 1", TrafficQueryEvent.Result.FAILED));
        reporter.recordEvent(new TurboServerErrorEvent(TurboServerErrorEvent.ErrorType.DNS_FAILED, 1, "turbo.host", "", null));
        reporter.report(new StatisticEvent(StatisticEvent.StatisticEventName.PREDICT_SAVING_APPS, StatisticEvent.StatisticEventAction.DISPLAY));
        reporter.recordEvent(new WifiProtectTimeEvent(10, 100));
        reporter.recordEvent(new WifiProtectTimeEvent(20, 300));
        reporter.start();
        ShadowLooper.idleMainLooper(1, TimeUnit.HOURS);
        TestDevice.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.reportCount() == 1;
            }
        });

        assertEquals(12, server.reports.get(0).getJSONArray("events").length());
        assertEquals("{\"name\":\"ad\",\"action\":4,\"source\":4}", fields(server, "ad"));
        assertEquals("{\"name\":\"card\",\"card_type\":16,\"action\":2}", fields(server, "card"));
        assertEquals("{\"name\":\"ad_block\",\"count\":3}", fields(server, "ad_block"));
        assertEquals("{\"name\":\"boost\",\"boost_type\":2,\"where\":2}", fields(server, "boost"));
        assertEquals("{\"name\":\"goto_function\",\"feature\":\"wifi_protect\",\"where\":\"notif_bar\"}", fields(server, "goto_function"));
        assertEquals("{\"name\":\"setting_change\",\"item\":2,\"value\":3}", fields(server, "setting_change"));
        assertEquals("{\"name\":\"notif_reminder\",\"notif_type\":1,\"action\":2}", fields(server, "notif_reminder"));
        assertEquals("{\"name\":\"sys_privilege\",\"privilege\":2}", fields(server, "sys_privilege"));
        assertEquals("{\"name\":\"traffic_query\",\"iccid\":\"8986\",\"plan_name\":\"Plan\",\"display_name\":\"SIM 1\",\"result\":0}", fields(server, "traffic_query"));
        assertEquals("{\"name\":\"turbo_server_error\",\"error_type\":1,\"net_type\":1,\"host\":\"turbo.host\"}", fields(server, "turbo_server_error"));
        assertEquals("{\"name\":\"predict_saving_apps\",\"action\":1}", fields(server, "predict_saving_apps"));
        assertEquals("{\"name\":\"wifi_protect_time\",\"time\":20,\"data\":300}", fields(server, "wifi_protect_time"));
        server.stop();
    }
}
