/*
 * Loads ads for the configured slot ids through one background task at a time. The task builds a
 * JSON request from the config and from device values read when the client is constructed. It may
 * first read per-slot cached ads, then POSTs the request, downloads the images each returned ad
 * needs, and writes each ad's JSON back to its slot cache. Results reach the listener on the main
 * thread: onAdsLoaded or onAdFailed after a network fetch, onCancelled after cancel, and a cache
 * failure through PostResultRunnable. The client holds its task in fetchTask. load does nothing
 * while a task is held, and clearTask or cancel release it.
 */
package com.drarino.ad.client;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.opera.max.util.IoUtils;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AdClientImpl implements AdLoader {
    private static String TAG = "ClientImp";

    private final List slotIds;
    private final Map extraHeaders;
    private final String requestId;
    private final int connectTimeout;
    private final int readTimeout;
    private final Context context;

    private final String url;

    private final String deviceUuid;
    private final String imei;
    private final String androidId;
    private final String packageName;
    private final String ipAddress;

    /**
     * The running task, or null when none is running; a non-null value makes load a no-op.
     */
    private AdFetchTask fetchTask = null;

    AdClientImpl(RequestConfig config) {
        this.slotIds = config.getSlotIds();
        this.extraHeaders = config.getExtraHeaders();
        this.requestId = config.getRequestId();
        this.connectTimeout = config.getConnectTimeout();
        this.readTimeout = config.getReadTimeout();
        this.context = config.getContext();

        this.url = config.getUrl();


        // getUuid also saves the id to shared preferences and external storage, so constructing a
        // client does file I/O on the calling thread.
        this.deviceUuid = DeviceInfo.getUuid(context);
        this.imei = DeviceInfo.getImei(context);
        this.androidId = DeviceInfo.getAndroidId(context);
        this.packageName = DeviceInfo.getPackageName(context);
        this.ipAddress = DeviceInfo.getIpAddress2(context);
    }

    @Override
    public void load(AdListener listener) {
        // A second load while a task is held is dropped, and its listener is never called.
        if(fetchTask == null) {
            fetchTask = new AdFetchTask(listener, this, LoadPolicy.NETWORK_RESOURCE_ONLY);
            // THREAD_POOL_EXECUTOR runs this task in parallel with other AsyncTasks instead of
            // queuing it behind them on the default serial executor.
            fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void cancel() {
        // Clearing the field lets the next load start a new task; the old one reports
        // through onCancelled, not onAdsLoaded.
        if(fetchTask != null && !fetchTask.isCancelled()) {
            // Passing true allows the background thread to be interrupted, which can abort a
            // blocking network read.
            fetchTask.cancel(true);
            fetchTask = null;
        }

    }

    /**
     * Called on the main thread when the task finishes or is cancelled, so a later load can
     * start again.
     */
    void clearTask() {
        fetchTask = null;
    }

    List getSlotIds() {
        return slotIds;
    }

    Map getExtraHeaders() {
        return extraHeaders;
    }

    String getRequestId() {
        return requestId;
    }

    String getUrl() {
        return this.url;
    }

    String getImei() {
        return imei;
    }

    String getAndroidId() {
        return androidId;
    }

    String getIpAddress() {
        return ipAddress;
    }

    String getPackageName() {
        return packageName;
    }

    int getConnectTimeout() {
        return connectTimeout;
    }

    int getReadTimeout() {
        return readTimeout;
    }

    Context getContext() {
        return context;
    }


    /**
     * Performs one load. listener, cachedAds and cacheError are package-visible because
     * PostResultRunnable reads them on the main thread.
     */
    static class AdFetchTask extends AsyncTask<Void, Void, Void> {
        /**
         * Lets doInBackground post the cache-stage result to the main thread before the task
         * finishes.
         */
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private final String requestUrl;
        final AdListener listener;
        private final AdClientImpl client;
        private final JSONObject requestBody;
        private final LoadPolicy loadMode;
        /**
         * Ads from the network response; cleared on any fetch failure, so the listener never
         * receives a partial list.
         */
        private List adList = new ArrayList();
        List cachedAds = new ArrayList();

        /**
         * A private copy of the extra headers, or null when there are none; it is applied to the
         * ad request and to every image download.
         */
        private Map headers;
        private Throwable fetchError;
        Throwable cacheError;
        /**
         * Slot ids captured at construction; the cache stage iterates over them, and an empty list
         * ends the background work.
         */
        private List pendingSlotIds = new ArrayList();

        AdFetchTask(AdListener listener, AdClientImpl client, LoadPolicy loadMode) {
            this.listener = listener;
            this.client = client;

            // The ad server's address comes from the request config.
            this.requestUrl = client.getUrl();

            // The body is built on the constructing thread, so every device value in it is fixed
            // when the task is created.
            this.requestBody = buildRequestBody(client);

            pendingSlotIds.addAll(client.getSlotIds());
            
            Map sourceHeaders = client.getExtraHeaders();
            if(sourceHeaders != null && !sourceHeaders.isEmpty()) {
                this.headers = new HashMap(sourceHeaders);
            }

            this.loadMode = loadMode;
        }

        /**
         * Produces {"request_id", "api_version":{1,3,0}, "device":{os, imei, android_id,
         * app_package_name, ip}, "adslots":[{"id":slot}, ...]}. With org.json, putting a null
         * value leaves that key out. After a JSONException the stack trace is printed and the
         * partly filled object is returned.
         */
        private JSONObject buildRequestBody(AdClientImpl client) {
            JSONObject requestBody = new JSONObject();
            try {
                requestBody.put("request_id", client.getRequestId());

                JSONObject apiVersion = new JSONObject();
                apiVersion.put("major", 1);
                apiVersion.put("minor", 3);
                apiVersion.put("micro", 0);
                requestBody.put("api_version", apiVersion);

                JSONObject device = new JSONObject();
                device.put("os", "ANDROID");
                device.put("imei", client.getImei());
                device.put("android_id", client.getAndroidId());
                device.put("app_package_name", client.getPackageName());
                device.put("ip", client.getIpAddress());

                requestBody.put("device", device);

                JSONArray adSlots = new JSONArray();
                for(String slotId : (List<String>) client.getSlotIds()){
                    JSONObject slot = new JSONObject();
                    slot.put("id", slotId);
                    adSlots.put(slot);
                }
                requestBody.put("adslots", adSlots);

            }catch (JSONException e) {
                e.printStackTrace();
            }

            return requestBody;
        }

        /**
         * Each call posts a new PostResultRunnable; it is called from the background thread.
         */
        private void scheduleCallback() {
            mainHandler.post(new PostResultRunnable(this));
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A task cancelled before it starts skips all work; onCancelled then reports it.
            if (isCancelled()) {
                return null;
            }
            Log.d(TAG, "doInBackground");

            // With no client or no slot ids nothing is fetched, and onPostExecute reports
            // onAdsLoaded with an empty list, because fetchError is still null.
            if(client == null) {
                return null;
            }else {
                if(pendingSlotIds.size() <= 0) {
                    return null;
                }
            }

            //load the cache ads
            if(loadMode.usesLocalResource()) {
                try {
                    for(Object slotId:  pendingSlotIds) {
                        AdCache cache = AdCache.get(client.getContext(), (String)slotId);
                        String adInfo = cache.read();
                        if(TextUtils.isEmpty(adInfo)) {
                            throw new CacheMissException("no ad information cache");
                        }
                        // Try to parse the ad.
                        AdInfo info = new AdInfo();
                        boolean hasParsed = info.parse(adInfo);
                        if(hasParsed) {
                            // Cached ads still go through toAdMaterial, so their images are
                            // downloaded over the network again.
                            cachedAds.add(toAdMaterial(info, false));
                        }
                    }
                } catch (Throwable cacheError) {
                    cachedAds.clear();
                    this.cacheError=cacheError;
                } finally {
                    // A cache-only load without cached ads reports the cache error and stops here.
                    if(!cachedAds.isEmpty()) {
                        // With cached ads the posted runnable does nothing, because it only
                        // reports an empty cache; the network fetch still follows.
                        scheduleCallback();
                    }else {
                        if(loadMode.isLocalOnly()) {
                            scheduleCallback();
                            return null;
                        }
                    }
                }
            }


            // Network stage; it runs unless the cache stage returned early.
            HttpURLConnection conn = null;
            InputStream in = null;
            InputStreamReader inputStreamReader = null;

            try {
                URL url = new URL(requestUrl);
                conn = ConnectionFactory.open(client.getContext(),url);
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
                conn.setRequestProperty("Accept", "application/json;charset=utf-8");


                //write the extra headers
                if (this.headers != null && !this.headers.isEmpty()) {
                    // Extra headers are set after the content headers, so a header with the same
                    // name replaces Content-Type or Accept.
                    for (Map.Entry entry : (Set<Map.Entry>) this.headers.entrySet()) {
                        conn.setRequestProperty((String) entry.getKey(), (String) entry.getValue());
                    }
                }

                //set the timeouts and write the request body
                conn.setConnectTimeout(client.getConnectTimeout());
                // Both timeouts must be set before getOutputStream, because that call opens the
                // connection.
                conn.setReadTimeout(client.getReadTimeout());

                DataOutputStream ds = new DataOutputStream(conn.getOutputStream());
                ds.writeBytes(requestBody.toString());
                ds.flush();
                ds.close();

                // Read the response
                final int responseCode = conn.getResponseCode();
                Log.d(TAG, "ResponseCode:"+responseCode);

                // Any status other than 200, including other 2xx codes, becomes fetchError as an
                // HttpStatusException.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new HttpStatusException(responseCode, conn.getResponseMessage());
                }

                in = conn.getInputStream();
                inputStreamReader = new InputStreamReader(in, "UTF-8");
                StringBuilder response = new StringBuilder("");

                // Read the response body.
                char[] buffer = new char[1024];
                int rsz;
                rsz = inputStreamReader.read(buffer);
                // The reader fills up to 1024 chars at a time; it returns -1 at end of stream,
                // which stops the loop.
                while (rsz > 0) {
                    response.append(buffer, 0, rsz);
                    rsz = inputStreamReader.read(buffer);
                }

                Log.d(TAG, "response:"+response.toString());

                // Try to parse the ad.
                List adInfos = AdParser.parseAds(response.toString());
                // If no ad information is fetched, return the error.
                if(adInfos.isEmpty()) {
                    // Thrown so that the catch below records it as fetchError, the same as any
                    // other failure.
                    throw new Throwable("no ad fetched!");
                }

                // An ad's images are downloaded before its JSON is cached. If a later ad fails,
                // adList is cleared, but the cache entries already written for earlier ads stay.
                for(AdInfo adInfo : (List<AdInfo>) adInfos) {
                    adList.add(toAdMaterial(adInfo, true));
                    //cache the material
                    AdCache.get(client.getContext(), adInfo.adSlotId).write(adInfo.json);
                    // The write only takes effect on the slot's cache once commit is called.
                    AdCache.get(client.getContext(), adInfo.adSlotId).commit();
                }

            } catch(Throwable fetchError) {
                adList.clear();
                this.fetchError = fetchError;
            } finally {
                // Runs on success and on failure, so the connection and streams are released
                // either way.
                if (conn != null) {
                    conn.disconnect();
                }
                IoUtils.closeQuietly(in);
                IoUtils.closeQuietly(inputStreamReader);
            }

            return null;
        }

        /**
         * Builds the ad according to adInfo.type. "material_meta" downloads the media and logo
         * bitmaps, but only when their addresses are non-empty. "meta_group" downloads one
         * thumbnail per group entry. "html_snippet" needs no download. Any other type throws. A
         * failed download throws and fails the whole ad. The result gets the request id through
         * applyMacro.
         */
        private AdMaterial toAdMaterial(AdInfo adInfo, boolean remote) throws Throwable {
            AdMaterial ad = null;
            if("material_meta".equals(adInfo.type)) {
                Bitmap big = null;
                Bitmap lite = null;
                if(!TextUtils.isEmpty(adInfo.media)) {
                    big = downloadBitmap(adInfo.media);
                    if(big == null) {
                        throw new Throwable("failed to download the bitmap");
                    }
                }
                if(!TextUtils.isEmpty(adInfo.logo)) {
                    lite = downloadBitmap(adInfo.logo);
                    if(lite == null) {
                        throw new Throwable("failed to download the bitmap");
                    }
                }

                ad = new AdMaterial(adInfo, big, lite)
                    .applyMacro(client.getRequestId());

            } else if("meta_group".equals(adInfo.type)) {
                List<AdMaterial.MaterialItem> items = new ArrayList<>();
                // A null item list gives a group with no items.
                for(int j = 0; adInfo.groupItems != null && j < adInfo.groupItems.size(); j ++) {
                    AdInfo.AdGroupEntry element = (AdInfo.AdGroupEntry) adInfo.groupItems.get(j);

                    // Unlike media and logo, an entry's address is not checked for emptiness; an
                    // empty or bad address makes downloadBitmap return null, which fails the ad.
                    Bitmap thumbnail = downloadBitmap(element.media);
                    if (thumbnail == null) {
                        throw new Throwable("failed to download the bitmap");
                    }
                    AdMaterial.MaterialItem item = new AdMaterial.MaterialItem(element, thumbnail);
                    items.add(item);
                }

                ad = new AdMaterial(adInfo, items)
                    .applyMacro(client.getRequestId());

            } else if("html_snippet".equals(adInfo.type)) {
                ad = new AdMaterial(adInfo)
                    .applyMacro(client.getRequestId());
                
            } else {
                throw new Throwable("failed to fetchAdResource");
            }

            return ad;
        }

        /**
         * Sends a default GET with the same extra headers and timeouts as the ad request. Returns
         * null on any Exception, including the IOException getInputStream throws for an error
         * status, and when the data cannot be decoded as an image.
         */
        private Bitmap downloadBitmap(final String adAddress) {
            Bitmap downloadBitmap = null;
            InputStream in = null;
            HttpURLConnection conn = null;

            try {
                URL url = new URL(adAddress);
                conn = ConnectionFactory.open(client.getContext(), url);

                if (this.headers != null && !this.headers.isEmpty()) {
                    for (Map.Entry entry : (Set<Map.Entry>) this.headers.entrySet()) {
                        conn.setRequestProperty((String) entry.getKey(), (String) entry.getValue());
                    }
                }

                conn.setConnectTimeout(client.getConnectTimeout());
                conn.setReadTimeout(client.getReadTimeout());

                in = conn.getInputStream();
                downloadBitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                downloadBitmap = null;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
                IoUtils.closeQuietly(in);
            }

            return downloadBitmap;
        }

        /**
         * Runs on the main thread through onPostExecute. The client's task is always cleared.
         * Local-only loads report nothing here; their cache failure is reported by
         * PostResultRunnable.
         */
        protected void deliverResult(Void v) {
            if(client != null) {
                client.clearTask();
            }
            if(listener != null && !loadMode.isLocalOnly()) {
                if(fetchError != null) {
                    listener.onAdFailed(fetchError);
                } else {
                    listener.onAdsLoaded(adList);
                }
            }
        }

        protected void deliverCancel(Void v) {
            // cancel has already nulled fetchTask, and a newer task may have been stored since, so
            // the field is cleared only while it still points to this task.
            if(client != null && client.fetchTask == this) {
                client.clearTask();
            }
            if(listener != null) {
                listener.onCancelled();
            }
        }

        @Override
        protected void onPostExecute(Void v) {
            deliverResult(v);
        }

        @Override
        protected void onCancelled(Void v) {
            deliverCancel(v);
        }
    }

}
