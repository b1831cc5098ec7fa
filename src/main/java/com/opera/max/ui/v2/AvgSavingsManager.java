/*
 * Keeps per-app average savings values in private SharedPreferences and in a lazily loaded
 * in-memory map from stat name to a list of AppSavings, all held by one singleton. Readers go
 * through getStats or getMaxSavings, which call loadPrefs on first use. A change reported by the
 * application manager also triggers loadPrefs. When the average list is empty, loadDefaultStats
 * fills it from a bundled asset, keeping only apps that have a uid. StatsUploadTask fetches fresh
 * values in the background, and saveStats replaces both the stored preferences and the cached map
 * with a map of that shape.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.JsonReader;
import android.util.Pair;

import com.opera.max.BoostApplication;
import com.opera.max.util.IoUtils;
import com.opera.max.util.Logger;
import com.opera.max.util.ServerRequests;
import com.opera.max.util.StringUtils;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.ManagerObserver;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AvgSavingsManager {
	/**
	 * Immutable pair of a package and its savings value; every list in the stats map holds these,
	 * and hasEnoughActiveApps compares the value against REQUIRED_SAVINGS.
	 */
	public static class AppSavings {
		public final String packageName;
		public final float savings;

		public AppSavings(String packageName, float savings) {
			this.packageName = packageName;
			this.savings = savings;
		}
	}

	private static AvgSavingsManager instance;

	/**
	 * Synchronized so that two threads cannot build two managers, which would register two
	 * observers; only the first caller's context is used.
	 */
	public static synchronized AvgSavingsManager getInstance(Context context) {
		if (instance == null)
			instance = new AvgSavingsManager(context);
		return instance;
	}

	/**
	 * Names of the stats this manager handles, currently only avg_savings. They decide which lists
	 * loadPrefs creates, which stats the upload requests and which response entries are kept. A
	 * new set is built on each call.
	 */
	private static Set getKeys() {

		Set<String> strings = new HashSet<String>();
		strings.add(AVG_SAVINGS);
		return strings;
	}

	private SharedPreferences prefs;
	private ManagerObserver appListener;

	/**
	 * Null until the first loadPrefs or saveStats; getStats and getMaxSavings use that null to
	 * decide whether to load.
	 */
	private Map statsMap;

	/**
	 * Largest value read from the asset defaults; only loadDefaultStats assigns it.
	 */
	private float maxSavings;

	private AvgSavingsManager(Context context) {
		prefs = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// Reloads the cache from preferences whenever the application manager changes; the
		// observer stays registered for the life of the singleton.
		appListener = new ManagerObserver(context) {
			@Override
			public void onManagerChanged(ApplicationManager applicationManager) {
				loadPrefs();
			}
		};
		appListener.register();
	}

	/**
	 * True when no version was ever stored (the default of -1) or when it differs from VERSION;
	 * only saveStats writes the current VERSION.
	 */
	public boolean needsUpdate() {
		return prefs.getInt(PREF_VERSION, -1) != VERSION;
	}

	/**
	 * Prefers the "#max" value that saveStats writes for the average stat. Without it, the method
	 * falls back to maxSavings, which stays 0 unless loadDefaultStats has read the asset file.
	 */
	public float getMaxSavings() {
		String key = encodePrefKey(AVG_SAVINGS, PREF_MAX_KEY);
		if (prefs.contains(key))
			return prefs.getFloat(key, 0.0f);
		if (statsMap == null)
			loadPrefs();

		return maxSavings;
	}

	/**
	 * Example: {avg_savings: [(a, 0.4), (b, 0.7)]} stores "a"=0.4, "b"=0.7, "#max"=0.7 and
	 * "#version"=1.
	 */
	public void saveStats(Map map) {
		SharedPreferences.Editor editor = prefs.edit();
		// Clearing first drops apps that are absent from the new map, along with the old version
		// and maxima, which are written again below.
		editor.clear();
		for (Map.Entry<String, List<AppSavings>> entry : (Set<Map.Entry<String, List<AppSavings>>>)map.entrySet()) {
			String statName = entry.getKey();
			// Starts at zero, so a stat with an empty list, or with only negative values, stores 0
			// as its maximum.
			float statMaxSavings = 0.0f;
			for (AppSavings appSavings : entry.getValue()) {
				editor.putFloat(encodePrefKey(statName, appSavings.packageName), appSavings.savings);
				statMaxSavings = Math.max(statMaxSavings, appSavings.savings);
			}
			editor.putFloat(encodePrefKey(statName, PREF_MAX_KEY), statMaxSavings);
		}
		editor.putInt(PREF_VERSION, VERSION);
		// apply() writes asynchronously, while the cache below is updated at once, so readers see
		// the new data before it reaches disk.
		editor.apply();

		// The caller's map object itself becomes the cache, and loadDefaultStats may add to its
		// avg_savings list when that list is empty or missing.
		statsMap = map;
		loadDefaultStats();
	}

	/**
	 * Returns the cached list itself, so any change the caller makes also alters the cache.
	 */
	public List getAverageStats() {
		return getStats(AVG_SAVINGS);
	}

	private List getStats(String key) {
		if (statsMap == null)
			loadPrefs();
		return (List)statsMap.get(key);
	}

	/**
	 * Rebuilds the cache. It creates an empty list for each known stat, then decodes each
	 * preference key into a (stat, package) pair and appends that key's float value.
	 */
	private void loadPrefs() {
		statsMap = new HashMap();
		for (String key : (Set<String>)getKeys())
			statsMap.put(key, new ArrayList());
		for (String key : prefs.getAll().keySet()) {
			// Keys starting with "#" hold the version and the maxima, not app entries.
			if (!key.startsWith(PREF_HASH)) {
				Pair<String, String> pair = decodePrefKey(key);
				if (pair != null) {
					float savings = prefs.getFloat(key, 0.0f);
					List list = (List)statsMap.get(pair.first);
					// Keys whose stat is not in getKeys are ignored.
					if (list != null)
						list.add(new AppSavings(pair.second, savings));
				}
			}
		}

		loadDefaultStats();
	}

	/**
	 * Runs only when the average list is empty; a non-empty list is left untouched.
	 */
	private void loadDefaultStats() {
		if (getKeys().contains(AVG_SAVINGS)) {
			List defaultList = (List)statsMap.get(AVG_SAVINGS);
			if (defaultList == null) {
				defaultList = new ArrayList();
				statsMap.put(AVG_SAVINGS, defaultList);
			}
			if (defaultList.isEmpty()) {
				try {
					Map map = readAssetStats();

					// maxSavings covers every asset entry, including entries later dropped by the
					// MAX_ENTRIES cap.
					maxSavings = 0.0f;
					List list = new ArrayList();
					for (Map.Entry<String, Float> entry : (Set<Map.Entry<String, Float>>)map.entrySet()) {
						float savings = entry.getValue();
						list.add(new AppSavings(entry.getKey(), savings));
						if (savings > maxSavings)
							maxSavings = savings;
					}

					sortDescending(list);

					// Example: 14 usable asset lines keep the 10 largest after sorting, while 6
					// lines keep all 6.
					if (list.size() > MAX_ENTRIES)
						defaultList.addAll(list.subList(0, MAX_ENTRIES));
					else
						defaultList.addAll(list);
				} catch (IOException ex) {
					// The list stays empty on failure, so the next loadPrefs or saveStats tries
					// the asset again.
					Logger.error(TAG, "Could not load default stats for average savings");
				}
			}
		}
	}

	/**
	 * Maps package to value from the asset named avg_savings, which holds one "package value" pair
	 * per line. A line is skipped if it does not split into exactly two tokens, if its value is
	 * not a float, or if the application manager has no entry with a uid for its package. A
	 * repeated package keeps its last value. Example: "com.example.app 0.42" gives com.example.app
	 * → 0.42 when that app has a uid.
	 */
	private Map readAssetStats() throws IOException {
		Map map = new HashMap();

		InputStream inputStream = null;
		InputStreamReader inputStreamReader = null;
		BufferedReader reader = null;

		try {
			Context context = BoostApplication.getAppContext();
			ApplicationManager applicationManager = ApplicationManager.getInstance(context);

			inputStream = context.getAssets().open(AVG_SAVINGS);
			inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
			reader = new BufferedReader(inputStreamReader);

			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (!line.isEmpty()) {
					List<String> list = StringUtils.split(line, ' ', false);
					if (list.size() == 2) {
						String packageName = list.get(0);
						String savingsStr = list.get(1);
						ApplicationManager.AppEntry entry = applicationManager.getEntryForPackage(packageName, 0);
						if (entry != null && entry.hasUid()) {
							try {
								float savings = Float.parseFloat(savingsStr);
								map.put(packageName, savings);
							} catch (NumberFormatException e) {
								// do nothing
							}
						}
					}
				}
			}
		} finally {
			// Runs whether or not reading failed, closing the chain from the outermost wrapper
			// inward.
			IoUtils.closeQuietly(reader);
			IoUtils.closeQuietly(inputStreamReader);
			IoUtils.closeQuietly(inputStream);
		}

		return map;
	}

	/**
	 * defaultList selects the fixed list from getDefaultStats instead of the stored averages.
	 */
	public boolean hasActiveApps(Context context, boolean defaultList) {
		List list = defaultList ? getDefaultStats() : getAverageStats();
		return hasEnoughActiveApps(context, list);
	}

	/**
	 * Returns true as soon as MIN_APPS (3) entries have savings of at least 0.3 and belong to
	 * packages the application manager knows with a uid. Example: values 0.65, 0.49 and 0.31 for
	 * three such packages give true. If the third value were 0.29, the count would stop at 2 and
	 * the result would be false. An empty list gives false.
	 */
	private boolean hasEnoughActiveApps(Context context, List list) {
		ApplicationManager applicationManager = ApplicationManager.getInstance(context);
		int activeCount = 0;
		boolean result = false;
		for (AppSavings appSavings : (List<AppSavings>)list) {
			if (appSavings.savings >= REQUIRED_SAVINGS) {
				ApplicationManager.AppEntry entry = applicationManager.getEntryForPackage(appSavings.packageName, 0);
				if (entry != null) {
					if (entry.hasUid()) {
						++activeCount;
						if (activeCount >= MIN_APPS) {
							result = true;
							break;
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Builds a fresh list on each call, already in descending order, with every value at least
	 * REQUIRED_SAVINGS. So hasActiveApps with defaultList true depends only on how many of these
	 * five packages have a uid.
	 */
	public List getDefaultStats() {
		List defaultList = new ArrayList();
		defaultList.add(new AppSavings("com.google.android.youtube", 0.65f));
		defaultList.add(new AppSavings("com.android.chrome", 0.49f));
		defaultList.add(new AppSavings("com.google.android.videos", 0.46f));
		defaultList.add(new AppSavings("com.google.android.apps.plus", 0.44f));
		defaultList.add(new AppSavings("com.android.vending", 0.31f));
		return defaultList;
	}

	/**
	 * Sorts in place, largest first, by comparing rhs to lhs. Example: 0.2, 0.7, 0.5 becomes 0.7,
	 * 0.5, 0.2.
	 */
	private static void sortDescending(List list) {
		Collections.sort(list, new Comparator<AppSavings>() {
			@Override
			public int compare(AppSavings lhs, AppSavings rhs) {
				return Float.compare(rhs.savings, lhs.savings);
			}
		});
	}

	private static final String TAG = "AvgSavingsManager";
	private static final int VERSION = 1;
	/**
	 * Marks metadata keys (version and maxima) so that loadPrefs can skip them.
	 */
	private static final String PREF_HASH = "#";
	private static final String PREF_VERSION = PREF_HASH + "version";
	private static final String PREF_NAME = "com.opera.max.avg_savings";
	/**
	 * Separates package from stat name in the keys of every stat except avg_savings.
	 */
	private static final String PREF_SPLIT_TOKEN = "$";
	private static final String PREF_MAX_KEY = PREF_HASH + "max";

	/**
	 * Serves as both the stat name and the name of the asset file that holds the default values.
	 */
	private static final String AVG_SAVINGS = "avg_savings";

	/**
	 * Caps both the stored list and the default average list.
	 */
	private static final int MAX_ENTRIES = 10;
	private static final int MIN_APPS = 3;
	private static final float REQUIRED_SAVINGS = 0.3f;

	/**
	 * Off the main thread, sends the ids of apps with a uid and the requested stat names to the
	 * stats endpoint, then parses the per-app reply. The resulting map, or the exception, goes to
	 * the callback on the main thread.
	 */
	public static class StatsUploadTask extends AsyncTask<Void, Integer, Void> {

		public interface ResultCallback {
			public void onResult(Map map, Exception exception);
		}

		private Map results;
		private Exception error;
		private Context context;
		private ResultCallback listener;

		public StatsUploadTask(Context context, ResultCallback listener) {
			this.context = context.getApplicationContext();
			this.listener = listener;
		}

		@Override
		protected void onPreExecute() {
			// Obtains the ApplicationManager instance on the main thread, before doInBackground
			// uses it from a worker thread.
			ApplicationManager.getInstance(context);
		}

		@Override
		protected Void doInBackground(Void... voids) {
			uploadInBackground();
			return null;
		}

		/**
		 * Any exception is stored in error rather than thrown, whether it comes from the
		 * connection, from a bad response code or from parsing. results stays null if the failure
		 * happens before parsing completes.
		 */
		private void uploadInBackground() {

			try {
				ServerRequests.HttpRequest request = ServerRequests.newRequest(APP_STATS_URL_SPECIALTY, 2);

				request.setHeader("Content-Type", "application/json");

				OutputStream outputStream = request.openOutputStream(ServerRequests.HttpMethod.POST);
				Writer writer = new OutputStreamWriter(outputStream);
				Set keys = getKeys();
				// The body is {"apps": [package ids], "stats": ["avg_savings"]} followed by a
				// newline.
				String jsonString = buildRequestBody(keys);
				writer.write(jsonString);
				// Closing the writer flushes the body and closes the request stream before the
				// response is read.
				writer.close();

				ServerRequests.HttpResponse response = request.getResponse();
				response.checkResponseCode();
				results = parseStatsResponse(response, keys);
				for (Map.Entry entry : (Set<Map.Entry>)results.entrySet()) {
					String key = (String)entry.getKey();
					List list = (List)entry.getValue();
					// Only the average stat is sorted and cut to MAX_ENTRIES, matching what
					// loadDefaultStats keeps; other stats stay in response order.
					if (AVG_SAVINGS.equals(key)) {
						sortDescending(list);
						List subList = list.subList(0, Math.min(list.size(), MAX_ENTRIES));
						entry.setValue(subList);
					}
				}

			} catch (Exception ex) {
				error = ex;
			}
		}

		/**
		 * If a put fails, the error is logged and whatever was already added is still sent.
		 */
		private String buildRequestBody(Set keys) {
			JSONObject json = new JSONObject();
			try {
				json.put("apps", new JSONArray(getActiveAppIds()));
				json.put("stats", new JSONArray(keys));
			} catch (JSONException e) {
				Logger.error(TAG, "Unable to encode AvgStats POST data");
			}
			return json.toString() + "\n";
		}

		/**
		 * Collects the display package names of those entries, returned for flags 0, that have a
		 * uid.
		 */
		private List getActiveAppIds() {
			ApplicationManager applicationManager = ApplicationManager.getInstance(context);
			Set<ApplicationManager.AppEntry> entries = applicationManager.getPackagesByFlags(0);
			List<String> list = new ArrayList<String>(entries.size());
			for (ApplicationManager.AppEntry entry : entries) {
				if (entry.hasUid())
					list.add(entry.getDisplayPackage());
			}
			return list;
		}

		/**
		 * Expects an object keyed by package whose values are objects mapping stat name to number.
		 * Example: {"a":{"avg_savings":0.4,"x":1}} adds (a, 0.4) to the avg_savings list, while
		 * "x" is read and dropped. Each requested stat gets a list, which is empty if the stat is
		 * absent from the reply.
		 */
		private Map parseStatsResponse(IoUtils.StreamSource source, Set<String> keys) throws IOException {
			InputStream inputStream = source.open();
			Map statsMap = new HashMap<String, List>(keys.size());

			for (String key : keys)
				statsMap.put(key, new ArrayList());

			InputStreamReader inputStreamReader = null;
			BufferedInputStream bufferedInputStream = null;
			JsonReader jsonReader = null;
			try {
				bufferedInputStream = new BufferedInputStream(inputStream);
				// Each local is nulled once a wrapper owns it. The finally block then closes the
				// outermost object that was created, and still closes the inner one if wrapping
				// failed midway.
				inputStream = null;
				inputStreamReader = new InputStreamReader(bufferedInputStream, "UTF-8");
				bufferedInputStream = null;
				jsonReader = new JsonReader(inputStreamReader);
				inputStreamReader = null;
				jsonReader.setLenient(true);

				jsonReader.beginObject();
				while (jsonReader.hasNext()) {
					String packageName = jsonReader.nextName();
					jsonReader.beginObject();
					while (jsonReader.hasNext()) {
						String statKey = jsonReader.nextName();
						List list = (List)statsMap.get(statKey);
						// The value is consumed even for an unrequested stat, so the reader moves
						// on to the next name. A non-numeric value throws, and the task ends with
						// an error.
						float savings = (float)jsonReader.nextDouble();
						if (list != null)
							list.add(new AppSavings(packageName, savings));
					}
					jsonReader.endObject();
				}
				jsonReader.endObject();
			} finally {
				IoUtils.closeQuietly(jsonReader);
				IoUtils.closeQuietly(inputStreamReader);
				IoUtils.closeQuietly(bufferedInputStream);
				IoUtils.closeQuietly(inputStream);
			}

			return statsMap;
		}

		@Override
		protected void onPostExecute(Void result) {
			deliverResult(result);
		}

		/**
		 * Passes results and error as uploadInBackground left them; with a null listener the
		 * outcome is dropped.
		 */
		protected void deliverResult(Void result) {
			if (listener != null)
				listener.onResult(results, error);
		}

		private static final String APP_STATS_URL_SPECIALTY = "/app_stats";
	}

	// The average savings stat is stored under the bare key; other stats get a "$<stat>" suffix.
	private static String encodePrefKey(String key1, String key2) {
		// Example: ("avg_savings", "com.a") gives "com.a", ("foo", "com.a") gives "com.a$foo", and
		// ("avg_savings", "#max") gives "#max".
		return StringUtils.equalsNullSafe(key1, AVG_SAVINGS) ? key2 : key2 + PREF_SPLIT_TOKEN + key1;
	}

	/**
	 * Reverses encodePrefKey. A key without "$" is an average entry, so "com.a" gives
	 * (avg_savings, com.a), and "com.a$foo" gives (foo, com.a). A "$" at the start gives null, and
	 * so does one at the end, which is also logged; loadPrefs skips such keys.
	 */
	private static Pair<String, String> decodePrefKey(String key) {
		Pair<String, String> pair = null;
		int splitIndex = key.indexOf(PREF_SPLIT_TOKEN);
		if (splitIndex < 0)
			pair = new Pair(AVG_SAVINGS, key);
		else if (splitIndex != 0) {
			if (splitIndex + 1 == key.length())
				Logger.error(TAG, "decodePrefKey(): SPLIT_TOKEN was at end of the string");
			else
				pair = new Pair(key.substring(splitIndex + 1), key.substring(0, splitIndex));
		}
		return pair;
	}
}
