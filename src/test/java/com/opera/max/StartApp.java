package com.opera.max;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.opera.max.adblock.RuleServer;
import com.opera.max.ads.AdServer;
import com.opera.max.core.dualsim.DualSimReportServer;
import com.opera.max.crashhandler.CrashServer;
import com.opera.max.download.UpdateServer;
import com.opera.max.pass.PassServer;
import com.opera.max.pass.PassTests;
import com.opera.max.permanent.PermanentService;
import com.opera.max.ping.StatServer;
import com.opera.max.profile.ServerUrls;
import com.opera.max.statistics.StatsServer;
import com.opera.max.ui.v2.StartDevice;
import com.opera.max.ui.v6.trafficsell.PaymentServer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedLooper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * Starts the app the way the launcher does: Robolectric creates the manifest's Application, then
 * this opens the MAIN/LAUNCHER activity (or -Dactivity=class with -Dextras=k=v,...) and prints
 * what the screen shows. Run: mvn -q test -Dtest=StartApp [-Dactivity=...] [-Dextras=...] [-Dclick=...]
 * The app's servers are the replacements in stubs/, on this machine, with the catalogues in stubs/data/.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * Order matters: permissions and the stub servers' URLs are in place before any app code runs,
     * the introduction is marked done before the first screen is built, and started services run
     * before any screen opens.
     */
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // the user has granted the app what its manifest asks for
        String[] permissions = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        // requestedPermissions is null when the manifest asks for none; granting is then skipped.
        if (permissions != null) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        }
        // Runs first, so the app's first reads of the ServerUrls preferences already find the stub
        // URLs.
        startServers(context);
        String name = System.getProperty("activity", "");
        if (!name.isEmpty()) {
            // a screen other than the launcher's is one the user reaches after the introduction
            StartDevice.introductionDone(context);
        }
        // the process starts as on a device: the keep-alive service that DaemonHelper.startDaemon launches
        PermanentService.launch(context);
        // Runs the services started so far, and their first background answers, before any screen
        // exists.
        settle();
        Intent intent;
        if (name.isEmpty()) {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(context.getPackageName());
            // The first launcher activity the package resolves to; get(0) throws if the manifest
            // declares none.
            ResolveInfo info = context.getPackageManager().queryIntentActivities(main, 0).get(0);
            intent = main.setClassName(context, info.activityInfo.name);
        } else {
            intent = new Intent().setClassName(context, name);
        }
        // Each extra is key=value; an entry with no '=' or an empty key (eq <= 0) is skipped, so
        // an unset property (split to [""]) adds nothing. Only the first '=' splits, so "u=a=b"
        // gives the value "a=b". Example: -Dextras=tab=2,new=true puts int 2 and boolean true.
        for (String pair : System.getProperty("extras", "").split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String key = pair.substring(0, eq), value = pair.substring(eq + 1);
                if (value.equals("true") || value.equals("false")) {
                    intent.putExtra(key, Boolean.parseBoolean(value));
                } else if (value.matches("-?\\d+")) {
                    intent.putExtra(key, Integer.parseInt(value));
                } else {
                    intent.putExtra(key, value);
                }
            }
        }
        // Type parameters are erased, so this cast checks nothing; the name is the resolved or
        // given component.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = open(cls, intent);
        // getNextStartedActivity removes the intent from the shadow's queue, so each started
        // screen is seen once.
        Intent next = shadowOf(activity).getNextStartedActivity();
        // a screen that only hands on (finishes at once, starting the next): the system opens the next
        while (activity.isFinishing() && next != null && next.getComponent() != null) {
            System.out.println("== " + activity.getClass().getName() + " -> " + next.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Class<? extends Activity> nextCls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            activity = open(nextCls, next);
            next = shadowOf(activity).getNextStartedActivity();
        }
        // Nothing is left to show, but what the servers were asked is still printed.
        if (activity.isFinishing() && next == null) {
            System.out.println("== " + activity.getClass().getName() + " finished");
            printRequests();
            return;
        }
        // the user's taps, by the views' id names (-Dclick=a,b); background answers come in meanwhile
        for (String click : System.getProperty("click", "").split(",")) {
            if (!click.isEmpty()) {
                activity.findViewById(activity.getResources().getIdentifier(click, "id", context.getPackageName()))
                        .performClick();
            }
            settle();
        }
        System.out.println("== " + activity.getClass().getName() + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView(), "");
        // The screen the shown one started; this run does not open it.
        if (next != null) {
            System.out.println("== started: " + next.getComponent());
        }
        printRequests();
    }

    /** Creates the screen; as the system does, only one that did not finish in onCreate is started, resumed and shown. */
    private static Activity open(Class<? extends Activity> cls, Intent intent) {
        // Only create() comes first, because a screen that finishes in onCreate must not be
        // started or resumed.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).create();
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible().topActivityResumed(true);
        }
        // Runs work the screen posted, so the caller sees any activity it started from there.
        shadowOf(getMainLooper()).idle();
        return controller.get();
    }

    /**
     * One line per server, in REQUESTS order (the servers array, then turbo), with the printed
     * requests cut to 300 characters plus "...".
     */
    private static void printRequests() {
        for (Map.Entry<String, Collection<?>> server : REQUESTS.entrySet()) {
            String asked = String.valueOf(server.getValue());
            System.out.println("== server " + server.getKey() + ": " + server.getValue().size() + " request(s) "
                    + (asked.length() > 300 ? asked.substring(0, 300) + "..." : asked));
        }
    }

    /** What each of the app's servers (their replacements in stubs/) was asked, by its ServerUrls key. */
    private static final Map<String, Collection<?>> REQUESTS = new LinkedHashMap<String, Collection<?>>();

    /** Brings up the replacements of the app's servers and points the app at them, as the tests do. */
    private static void startServers(Context context) throws Exception {
        // The first line is RuleServer's first argument (the list's time, as in
        // AdBlockFilterTest), and the rest are rules, one per line. An empty file fails at get(0).
        List<String> rules = Files.readAllLines(Paths.get("stubs/data/adblock-rules.txt"));
        RuleServer ruleServer = new RuleServer(rules.get(0), rules.subList(1, rules.size()));
        UpdateServer updateServer = new UpdateServer();
        StatsServer statsServer = new StatsServer();
        AdServer adServer = new AdServer(read("ads.json"));
        CrashServer crashServer = new CrashServer();
        StatServer pingServer = new StatServer();
        PaymentServer paymentServer = new PaymentServer(read("payment.json"));
        DualSimReportServer dualSimServer = new DualSimReportServer();
        // Flat triples of ServerUrls key, stub URL, and the collection the stub records into. The
        // loop steps by 3, so every entry needs all three, in this order.
        Object[] servers = {"general", ruleServer.url("/profile/general"), ruleServer.paths,
                "upgrade", updateServer.url("/profile/upgrade"), updateServer.requests,
                "stats", statsServer.url(), statsServer.reports,
                "ads", adServer.url("/ads"), adServer.requests,
                "crash", crashServer.url(), crashServer.uploads,
                "startup_ping", pingServer.url(), pingServer.reports,
                "payment", paymentServer.url(), paymentServer.requests,
                "dual_sim", dualSimServer.url(), dualSimServer.reports};
        SharedPreferences.Editor settings = context.getSharedPreferences(ServerUrls.PREFS_NAME, Context.MODE_PRIVATE).edit();
        for (int i = 0; i < servers.length; i += 3) {
            settings.putString((String) servers[i], (String) servers[i + 1]);
            REQUESTS.put((String) servers[i], (Collection<?>) servers[i + 2]);
        }
        // commit writes at once, so the URLs are stored before any app code reads them.
        settings.commit();
        // the VPN profile of an earlier sync, as on the tests' device: ad blocking's list is on the rule server
        context.getSharedPreferences("profile_sync", Context.MODE_PRIVATE).edit().putString("com.opera.max.vpn.VpnConfig.json",
                ruleServer.generalProfile()).commit();
        // The pass server is not among the URL preferences; it is wired through
        // PassTests.useServer. It is recorded last, so it prints last.
        PassServer passServer = new PassServer();
        JSONArray passes = new JSONArray(read("passes.json"));
        for (int i = 0; i < passes.length(); i++) {
            passServer.offer(passes.getJSONObject(i).toString());
        }
        PassTests.useServer(context, passServer);
        REQUESTS.put("turbo", passServer.requests);
    }

    /**
     * Runs the main looper's work for two seconds, as the background work's answers come in, and
     * the services the app starts, as the system does.
     */
    private static void settle() throws Exception {
        // Twenty rounds in which each poll waits up to 100 ms for a message: about two seconds for
        // background threads to post their results.
        ShadowPausedLooper main = Shadow.extract(getMainLooper());
        for (int i = 0; i < 20; i++) {
            main.poll(100);
            main.idle();
            // Robolectric only records startService, so each started service is built and started
            // here. Services they start in turn are taken up by the same loop.
            for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                @SuppressWarnings("unchecked")
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(service.getComponent().getClassName());
                // Flags 0 and startId 1 every time; a service started twice is built anew each
                // time.
                Robolectric.buildService(cls, service).create().startCommand(0, 1);
            }
        }
    }

    private static String read(String name) throws Exception {
        // Read as UTF-8, relative to the working directory, like the rules file.
        return new String(Files.readAllBytes(Paths.get("stubs/data", name)), "UTF-8");
    }

    /**
     * A view that is not VISIBLE is skipped with its whole subtree. Only views with an id name
     * deepen the indent by two spaces. A TextView with empty text prints only when it has an id
     * name.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views without an id (NO_ID is -1) print without a name.
        String id = view.getId() > 0 ? idName(view) : "";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + id + " \"" + ((TextView) view).getText() + "\"");
        } else if (view instanceof WebView) {
            System.out.println(indent + id + " (WebView " + ((WebView) view).getUrl() + ")");
        } else if (!id.isEmpty()) {
            System.out.println(indent + id + " (" + view.getClass().getSimpleName() + ")");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), id.isEmpty() ? indent : indent + "  ");
            }
        }
    }

    /**
     * Ids with no resource entry, such as generated ones, make getResourceEntryName throw; those
     * views then print as unnamed.
     */
    private static String idName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }
}
