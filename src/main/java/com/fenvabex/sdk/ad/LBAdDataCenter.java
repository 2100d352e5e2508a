/*
 * Loads, caches and refreshes interstitial campaign data that arrives as JSON, and tells
 * registered callbacks when a refresh lands. The shared instance keeps the parsed result in
 * currentData. getCurrentData fills it lazily from the HTTP cache entry stored under
 * JSON_CACHE_KEY. updateAdData sends a network request under the same key, so each reply both
 * rewrites that cache entry and reaches updateJsonListener. The listener parses the JSON through
 * parseJsonStringData, parseJsonCampaign and parseJsonImage, swaps currentData and calls each
 * callback in turn. The isUpdating flag keeps at most one update request in flight.
 */
package com.fenvabex.sdk.ad;

import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.OnResponseListener;
import com.yolanda.nohttp.Request;
import com.yolanda.nohttp.RequestQueue;
import com.yolanda.nohttp.Response;
import com.yolanda.nohttp.cache.CacheMode;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LBAdDataCenter {
    private static LBAdDataCenter instance = null;
    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static LBAdDataCenter getInstance(){
        if(instance == null){
            instance = new LBAdDataCenter();
        }
        return instance;
    }
    private static final String JSON_CACHE_KEY = "LBAD_JSON_CACHE";
    private boolean isUpdating;
    private LBAdData currentData;
    private List<UpdateDataCallback> updateCallbackList = new ArrayList<UpdateDataCallback>();
    /**
     * Queue sized 5, shared by ad updates and by any request passed in through addRequestQueue.
     */
    private RequestQueue requestQueue = NoHttp.newRequestQueue(5);

    /**
     * Ignored while an earlier update is still pending. getCurrentData runs first so that
     * currentData holds the cached copy before the reply arrives; onSucceed then compares against
     * it and can reuse it when the reply comes from cache.
     */
    public void updateAdData(String requestUrl) {
        if (!isUpdating) {
            getCurrentData();
            Utils.LogDebug("lbad update: " + requestUrl);
            isUpdating = true;
            Request<String> request = NoHttp.createStringRequest(requestUrl);
            // Using the same key as getCurrentData means a successful fetch replaces the entry
            // that later cache-only reads return.
            request.setCacheKey(JSON_CACHE_KEY);
            request.setCacheMode(CacheMode.DEFAULT);
            // The value 0 reaches the listener's methods as what, and the listener never inspects
            // it.
            requestQueue.add(0, request, updateJsonListener);
        }
    }

    /**
     * The what value is handed back to the listener so that requests sharing this queue can be
     * told apart.
     */
    public <T> void addRequestQueue(int what, Request<T> request, OnResponseListener<T> listener){
        requestQueue.add(what, request, listener);
    }

    public void cancelAllRequest(){
        requestQueue.cancelAll();
    }
    public void addUpdateCallback(UpdateDataCallback callback) {
        if (callback != null) {
            updateCallbackList.add(callback);
        }
    }

    public void removeUpdateCallback(UpdateDataCallback callback) {
        updateCallbackList.remove(callback);
    }

    public void removeAllUpdateCallback() {
        updateCallbackList.clear();
    }

    /**
     * Callbacks run in the order they were added. A callback added twice runs twice, because the
     * list keeps duplicates.
     */
    private void invokeUpdateCallbackCompleted(LBAdData newData, boolean iscache) {
        for (UpdateDataCallback callback : updateCallbackList) {
            callback.onCompleted(newData, iscache);
        }
    }

    /**
     * Returns the in-memory copy if there is one. Otherwise it does a synchronous cache-only read
     * on the calling thread and parses the result. It returns null when nothing is cached, and
     * later calls then try the cache again.
     */
    public LBAdData getCurrentData() {
        if (currentData != null) {
            return currentData;
        }

        // With ONLY_READ_CACHE the answer comes from the entry under JSON_CACHE_KEY, so the key,
        // not the URL, selects the data.
        Request<String> request = NoHttp.createStringRequest("http://anything");
        request.setCacheKey(JSON_CACHE_KEY);
        request.setCacheMode(CacheMode.ONLY_READ_CACHE);
        Response<String> response = NoHttp.startRequestSync(request);
        if (!response.isSucceed()) {
            // no cache data.
            Utils.LogDebug("lbad no cache data.");
            return null;
        }

        Utils.LogDebug("lbad get data from cache.");
        String json = response.get();
        currentData = parseJsonStringData(json);
        return currentData;
    }

    private OnResponseListener<String> updateJsonListener = new OnResponseListener<String>() {
        @Override
        public void onStart(int what) {
        }

        @Override
        public void onSucceed(int what, Response<String> response) {
            // Cleared here as well as in onFinish, so a new update can start.
            isUpdating = false;
            boolean isfromcache = response.isFromCache();
            LBAdData oldData = currentData;
            LBAdData newData;
            // Parses when the reply came from the network, or came from cache while nothing was
            // held in memory. Example: updateAdData has already loaded the cached copy through
            // getCurrentData, so a cache-served reply reuses oldData and nothing is parsed again.
            if (!isfromcache || oldData == null) {
                String json = response.get();
                newData = parseJsonStringData(json);
                currentData = newData;

                if (oldData != null) {
                    // Hands the previous data to the new data so it can check its image URLs
                    // against the old set.
                    newData.checkImageUrlCache(oldData);
                }
            } else {
                // 使用最新的缓存
                newData = oldData;
            }

            Utils.LogDebug("lbad update succeed, fromcache:" + isfromcache + ", interstitial count:" + newData.getInterstitialCampaignList().size());
            // fromCache lets each callback tell a network refresh apart from a cache replay.
            invokeUpdateCallbackCompleted(newData, isfromcache);
        }

        @Override
        public void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis) {
            // A failure leaves currentData unchanged and calls no callback.
            isUpdating = false;
            Utils.LogError("lbad update failed:" + exception.getMessage());
        }

        @Override
        public void onFinish(int what) {
            isUpdating = false;
        }
    };

    /**
     * Always returns a non-null object. A missing "interstitial" object gives an empty one. A
     * JSONException partway through is logged, and the method returns the campaigns added before
     * the error, unsorted, because the sort is skipped.
     */
    private LBAdData parseJsonStringData(String jsonStr) {
        LBAdData adData = new LBAdData();
        JSONTokener jsonTokener = new JSONTokener(jsonStr);
        try {
            JSONObject jsonObjectInterstitial = new JSONObject(jsonTokener).optJSONObject("interstitial");
            if (jsonObjectInterstitial == null) {
                return adData;
            }

            JSONArray jsonArrayCampaign = jsonObjectInterstitial.getJSONArray("campaign");
            JSONObject jsonObjectCampaign;
            for (int i = 0; i < jsonArrayCampaign.length(); i++) {
                jsonObjectCampaign = jsonArrayCampaign.getJSONObject(i);
                adData.getInterstitialCampaignList().add(parseJsonCampaign(jsonObjectCampaign));
            }

            adData.sortInterstitialByPriority();

        } catch (JSONException e) {
            e.printStackTrace();
            Utils.LogError("lbad parse json error:" + e.getMessage());
        }
        return adData;
    }

    /**
     * "id", "appId" and "images" are required: a missing one throws and ends the whole parse in
     * parseJsonStringData. The other fields fall back to 0, an empty string or false. Example:
     * urlIsApk 1 gives true, while 0 or a missing value gives false.
     */
    private LBAdData.InterstitialCampaignInfo parseJsonCampaign(JSONObject json) throws JSONException {
        LBAdData.InterstitialCampaignInfo campaign = new LBAdData.InterstitialCampaignInfo();
        campaign.setCampaignId(json.getInt("id"));
        campaign.setCampaignPriority(json.optInt("priority"));
        campaign.setCampaignFrequency(json.optInt("frequency"));
        campaign.setAppId(json.getString("appId"));
        campaign.setAppName(json.optString("appName"));
        campaign.setLaunchUrl(json.optString("launchUrl"));
        campaign.setAppUrl(json.optString("appUrl"));
        campaign.setUrlIsApk(json.optInt("urlIsApk") == 1);

        JSONArray jsonArrayImage = json.getJSONArray("images");
        JSONObject jsonObjectImage;
        LBAdData.InterstitialCampaignInfo.ImageInfo imageInfo;
        for (int i = 0; i < jsonArrayImage.length(); i++) {
            jsonObjectImage = jsonArrayImage.getJSONObject(i);
            imageInfo = new LBAdData.InterstitialCampaignInfo.ImageInfo();
            campaign.getImageList().add(imageInfo);
            imageInfo.setImageId(jsonObjectImage.getInt("id"));
            // "id" and "percentage" are required. "portrait" and "landscape" may be absent, and
            // each absent one leaves that image null.
            imageInfo.setImageShowPercentage(jsonObjectImage.getInt("percentage"));
            imageInfo.setPortraitImage(parseJsonImage(jsonObjectImage.optJSONObject("portrait")));
            imageInfo.setLandscapeImage(parseJsonImage(jsonObjectImage.optJSONObject("landscape")));
        }

        return campaign;
    }

    /**
     * Returns null for a null object. Inside a present object, "url" is required and "version"
     * defaults to 0.
     */
    private LBAdData.InterstitialCampaignInfo.ImageInfo.Image parseJsonImage(JSONObject json) throws JSONException {
        LBAdData.InterstitialCampaignInfo.ImageInfo.Image image = null;
        if (json != null) {
            image = new LBAdData.InterstitialCampaignInfo.ImageInfo.Image();
            image.setImageUrl(json.getString("url"));
            image.setImageVersion(json.optInt("version"));
        }
        return image;
    }
    /**
     * Called by invokeUpdateCallbackCompleted after each successful update, with the data now held
     * as current.
     */
    public interface UpdateDataCallback {
        void onCompleted(LBAdData data, boolean fromCache);
    }
}
