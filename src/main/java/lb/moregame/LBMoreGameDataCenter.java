/*
 * Holds the single in-memory copy of the more-games catalogue and refreshes it from an XML feed.
 * updateMoreGameData first loads any cached copy through getCurrentMoreGameData, then queues a
 * network request. The request's listener parses the reply, drops disk-cached icons whose version
 * changed, shows a notification, creates the shortcut and notifies every registered callback. The
 * parsed data, the busy flag and the app id removed from each parse are shared fields, so
 * thisAppId must be set before a parse for that removal to apply. It also keeps an externally
 * supplied native ad view and tells one listener when it changes.
 */
package lb.moregame;

import android.view.View;

import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.OnResponseListener;
import com.yolanda.nohttp.Request;
import com.yolanda.nohttp.RequestQueue;
import com.yolanda.nohttp.Response;
import com.yolanda.nohttp.cache.CacheMode;
import com.yolanda.nohttp.cache.DiskCacheStore;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import wj.utils.WJLog;
import wj.utils.WJUtils;

//更多游戏大厅数据中心单例，主要用于为界面提供数据概念层实体
public class LBMoreGameDataCenter {

    /**
     * 静态单例数据
     */
    private final static int DOWNLOAD_QUEUE_SIZE = 5;

    /**
     * Shared by the network update and the cache-only read, so both reach the same cached entry.
     */
    private final static String XML_CACHE_KEY = "moregamexml";

    private static LBMoreGameDataCenter instance = null;

    /**
     * Set just before a request is queued and cleared in the failure and finish callbacks and at
     * the start of onSucceed; while true, further updateMoreGameData calls return at once, so only
     * one feed request is in flight.
     */
    private boolean isUpdatingXml;

    /**
     * Passed to removeAllThisAppId on every parse; updateMoreGameData sets it before its cache
     * read so that read also drops this app's own entries.
     */
    private String thisAppId = "";

    /**
     * Built with DOWNLOAD_QUEUE_SIZE and also lent to other callers through addRequestQueue, so
     * they share its limit.
     */
    private RequestQueue requestQueue;

    /**
     * Null until a cache read or network reply is parsed; once set, getCurrentMoreGameData returns
     * it without touching the cache.
     */
    private LBMoreGameData currentMoreGameData;

    /**
     * Each callback stays registered across updates until removed, and is called on every
     * successful update.
     */
    private List<UpdateMoreGameXmlDataCallback> updateMoreGameCallbackList =
        new ArrayList<UpdateMoreGameXmlDataCallback>();


    /**
     * Every branch clears isUpdatingXml, so the next updateMoreGameData call is accepted whatever
     * the outcome.
     */
    private OnResponseListener<String> updateXmlListener = new OnResponseListener<String>() {
        @Override
        public void onStart(int what) {
        }

        @Override
        public void onSucceed(int what, Response<String> response) {

            isUpdatingXml = false;

            boolean isFromCache = response.isFromCache();

            WJLog.LOGD("lbmoregame update moregame xml succeed, fromcache:" + isFromCache);

            LBMoreGameData oldData = currentMoreGameData;
            LBMoreGameData newData;

            // A cached reply while data is already in memory reuses that object instead of parsing
            // again; then oldData and newData are the same object, so the icon check below finds
            // no version change.
            if (isFromCache && oldData != null) {
                //如果是从cache加载,就不用重新解析
                newData = oldData;

            } else {
                String xmlString = response.get();
                newData = parseMoreGameDataFromString(xmlString);
                currentMoreGameData = newData;
            }

            // Example: if app id A had iconVersion 3 in the old data and 4 in the new, the old
            // icon URL is removed from the disk cache so that entry can no longer be served for
            // it.
            if (oldData != null) {
                //检查Icon的Cache删除逻辑
                checkAppIconUrlCache(newData.getAppInfoList(), oldData.getAppInfoList());
                checkAppIconUrlCache(newData.getBannerInfoList(), oldData.getBannerInfoList());
            }

            //显示下一条通知
            if (!WJUtils.getInstance().isAppPaused()) {
                // Skipped while the app is paused; shortcut creation below runs in either case.
                newData.showNextNotificationMsg();
            }
            //创建快捷方式
            newData.createShortcutOnce();

            // Callbacks get both cached and fresh results; isFromCache lets them tell which.
            invokeUpdateMoreGameXmlCallbackCompleted(newData, isFromCache);
        }

        @Override
        public void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis) {
            // Only the flag is reset; currentMoreGameData keeps whatever was loaded before.
            isUpdatingXml = false;
            WJLog.LOGD("lbmoregame update moregame xml failed:" + exception.getMessage());
        }

        @Override
        public void onFinish(int what) {
            // Resetting here as well leaves the flag cleared whichever outcome callback ran first.
            isUpdatingXml = false;
        }
    };

    /**
     * 更新更多游戏XML文档的对应接口及辅助类
     */
    public interface UpdateMoreGameXmlDataCallback {
        public void onCompleted(LBMoreGameData newData, boolean isFromCache);
    }


    public LBMoreGameDataCenter() {
        WJLog.LOGD("lbmoregame datacenter create.");
        requestQueue = NoHttp.newRequestQueue(DOWNLOAD_QUEUE_SIZE);
    }

    /**
     * The installer's package list is refreshed only on the call that creates the instance.
     */
    public static LBMoreGameDataCenter getInstance() {
        if (instance == null) {
            instance = new LBMoreGameDataCenter();
            LBMoreGameApkInstaller.refreshPackageList(WJUtils.getInstance().getActivity());
        }
        return instance;
    }

    /**
     * 更新更多游戏xml文档数据
     *
     * @param xmlUrl xml文档地址
     * @param thisAppId 游戏appid
     */
    public void updateMoreGameData(String xmlUrl, String thisAppId) {
        // A LBMOREGAME_VERSION meta-data value below 2, or none at all since the default is 0,
        // shows an error dialog and skips the update.
        if (WJUtils.getMetaDataInt("LBMOREGAME_VERSION", 0) < 2) {
            WJUtils.showMsgDialog("错误|请在AndroidManifest.xml中使用新的MoreGame配置!");
            return;
        }

        // A second call while a request is pending is dropped along with its url and appId.
        if (isUpdatingXml) {
            return;
        }

        // Set before the cache read below so the cached catalogue is parsed without this app's own
        // entry.
        this.thisAppId = thisAppId;

        //先获取当前,再开启更新线程
        getCurrentMoreGameData();

        WJLog.LOGD("lbmoregame update: " + xmlUrl);

        isUpdatingXml = true;

        Request<String> request = NoHttp.createStringRequest(xmlUrl);

        request.setCacheKey(XML_CACHE_KEY);
        // In DEFAULT mode a reply may be served from the cache, which onSucceed detects through
        // isFromCache.
        request.setCacheMode(CacheMode.DEFAULT);

        // The what code 0 is not read by updateXmlListener.
        requestQueue.add(0, request, updateXmlListener);
    }


    public String getThisAppId() {
        return thisAppId;
    }

    /**
     * 查看更多游戏是否已经初始化
     */
    public boolean isMoregameEnabled() {

        // On the first call this may read and parse the disk cache synchronously.
        LBMoreGameData data = getCurrentMoreGameData();

        if (data == null || data.getAppInfoList().size() <= 0) {
            //还没初始化, 部分平台不显示。
            String platformName=  WJUtils.getPlatformStoreName();
            // With no loaded apps the feature is hidden only for these four store names; every
            // other store still reports enabled.
            if(platformName.equals("360") || platformName.equals("4399")  ||
                    platformName.equals("Huawei") || platformName.equals("GOOGLE_PLAY"))
            {
                return  false;
            }
            return true;
        }

        //有数据就打开
        return true;
    }

    /**
     * Lets other classes run their requests on this same queue.
     */
    public <T> void addRequestQueue(int what, Request<T> request, OnResponseListener<T> onResponseListener) {
        requestQueue.add(what, request, onResponseListener);
    }

    public void addUpdateMoreGameXmlCallback(UpdateMoreGameXmlDataCallback callback) {
        if (callback != null) {
            updateMoreGameCallbackList.add(callback);
        }
    }

    public void removeUpdateMoreGameXmlCallback(UpdateMoreGameXmlDataCallback callback) {
        updateMoreGameCallbackList.remove(callback);
    }

    public void removeAllUpdateMoreGameXmlCallback() {
        updateMoreGameCallbackList.clear();
    }

    /**
     * Called only from onSucceed; callbacks run in the order they were added.
     */
    private void invokeUpdateMoreGameXmlCallbackCompleted(LBMoreGameData data, boolean isFromCache) {
        for (UpdateMoreGameXmlDataCallback callback : updateMoreGameCallbackList) {
            callback.onCompleted(data, isFromCache);
        }
    }

    //获取当前的更多游戏数据,如果内存中没有，就从缓存中获取一个。
    public LBMoreGameData getCurrentMoreGameData() {
        if (currentMoreGameData != null) {
            return currentMoreGameData;
        }

        // ONLY_READ_CACHE limits this blocking request to the entry stored under XML_CACHE_KEY,
        // the key updateMoreGameData saves under.
        Request<String> request = NoHttp.createStringRequest("http://anything");
        request.setCacheKey(XML_CACHE_KEY);
        request.setCacheMode(CacheMode.ONLY_READ_CACHE);

        Response<String> response = NoHttp.startRequestSync(request);
        // With no cached entry, as before the first successful update, this returns null and
        // leaves currentMoreGameData null so the next call tries the cache again.
        if (!response.isSucceed()) {
            WJLog.LOGD("lbmoregame no xml data.");
            return null;
        }

        WJLog.LOGD("lbmoregame get xml from cache.");

        String xmlString = response.get();
        currentMoreGameData = parseMoreGameDataFromString(xmlString);

        return currentMoreGameData;
    }

    /**
     * For each new entry, old entries with the same app id are scanned; a differing iconVersion
     * removes the old icon URL from the disk cache, and break stops the scan of old entries for
     * that new entry.
     */
    private void checkAppIconUrlCache(List<? extends LBMoreGameData.AppInfo> newAppInfo,
                                      List<? extends LBMoreGameData.AppInfo> oldAppInfo) {
        for (LBMoreGameData.AppInfo newInfo : newAppInfo) {
            for (LBMoreGameData.AppInfo oldInfo : oldAppInfo) {
                if (newInfo.getAppID().equals(oldInfo.getAppID())) {
                    //清除图标CACHE
                    if (newInfo.getIconVersion() != oldInfo.getIconVersion()) {
                        DiskCacheStore.INSTANCE.remove(oldInfo.getIconUrl());
                        break;
                    }
                }
            }
        }
    }

    private LBMoreGameData parseMoreGameDataFromString(String xmlString) {

        WJLog.LOGD("lbmoregame parse xml");

        // Created before parsing so that entries read before an error are still kept.
        LBMoreGameData newData = new LBMoreGameData();

        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            XMLParser contentHandler = new XMLParser(newData);

            InputStream is = new ByteArrayInputStream(xmlString.getBytes());
            parser.parse(is, contentHandler);
            is.close();

        } catch (Exception e) {
            // Any parse or number-format error is only logged; the caller still gets the partly
            // filled object, never null.
            WJLog.LOGD("lbmoregame parse xml error: " + e.getMessage());
        }

        //移除本游戏自身的数据并排序
        newData.removeAllThisAppId(thisAppId);
        // Sorting runs after removal, so it covers only the entries that remain.
        newData.sortAppInfoList();

        return newData;
    }


    //外部传入的广告view
    private OnNativeAdViewChangedCallback nativeAdViewCallback = null;

    private View nativeAdView = null;

    public View getNativeAdView() {
        return nativeAdView;
    }

    /**
     * The callback fires only when a different reference is set, including a change to or from
     * null.
     */
    public void setNativeAdView(View nativeAdView) {
        if (this.nativeAdView != nativeAdView) {
            this.nativeAdView = nativeAdView;
            if (nativeAdViewCallback != null) {
                nativeAdViewCallback.onNativeAdViewChanged(nativeAdView);
            }
        }
    }

    public interface OnNativeAdViewChangedCallback {
        public void onNativeAdViewChanged(View adView);
    }

    /**
     * Only one listener is kept; setting another replaces the previous one.
     */
    public void setOnNativeAdViewChangedCallback(OnNativeAdViewChangedCallback callback) {
        this.nativeAdViewCallback = callback;
    }

    /**
     *  用于解析更多游戏XML文档的XMLHandler
     */
    private static class XMLParser extends DefaultHandler {

        /**
         * Cleared at every start tag and filled by characters(), so endElement reads only text
         * seen since the most recent opening tag.
         */
        private StringBuilder sbLastTagText = new StringBuilder();
        private LBMoreGameData moreGameData;
        private LBMoreGameData.AppInfo lastAppInfo;
        private LBMoreGameData.NotificationInfo lastNotifiInfo;
        /**
         * Stays set until another section tag opens, so an item tag is recognised only inside the
         * section last opened.
         */
        private APP_CATEGORY lastAppCategory;

        /**
         * Decides whether endElement writes fields into lastAppInfo or lastNotifiInfo.
         */
        private boolean isAppTag;//true为AppInfo、BannerInfo或ShortcutInfo，false为NotificationInfo

        //应用种类
        private enum APP_CATEGORY {APPS, BANNERS, SHORTCUTS, NOTIFICATIONS}

        public XMLParser(LBMoreGameData moreGameData) {
            this.moreGameData = moreGameData;
        }

        @Override
        public void startDocument() throws SAXException {

        }

        //不加载外部实体
        @Override
        public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException {
            // Every external entity reference resolves to empty text, so no outside file or URL is
            // read during parsing.
            return new InputSource(new StringReader(""));
        }


        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
                throws SAXException {

            // Text of the previous element must not leak into this one.
            sbLastTagText.setLength(0);

            if ("apps".equals(localName)) {
                lastAppCategory = APP_CATEGORY.APPS;
            } else if ("banners".equals(localName)) {
                lastAppCategory = APP_CATEGORY.BANNERS;
            } else if ("shortcuts".equals(localName)) {
                lastAppCategory = APP_CATEGORY.SHORTCUTS;
            } else if ("notifications".equals(localName)) {
                lastAppCategory = APP_CATEGORY.NOTIFICATIONS;
            }

            // Example: an app tag inside apps creates an AppInfo in the app list, while an app tag
            // inside banners matches no branch and is ignored.
            if (lastAppCategory == APP_CATEGORY.APPS && "app".equals(localName)) {
                isAppTag = true;
                lastAppInfo = new LBMoreGameData.AppInfo();
                moreGameData.getAppInfoList().add(lastAppInfo);
            } else if (lastAppCategory == APP_CATEGORY.BANNERS && "banner".equals(localName)) {
                isAppTag = true;
                // Banner and shortcut entries are held through lastAppInfo, so endElement fills
                // them with the same field setters as apps.
                lastAppInfo = new LBMoreGameData.BannerInfo();
                moreGameData.getBannerInfoList().add((LBMoreGameData.BannerInfo) lastAppInfo);
            } else if (lastAppCategory == APP_CATEGORY.SHORTCUTS && "shortcut".equals(localName)) {
                isAppTag = true;
                lastAppInfo = new LBMoreGameData.ShortcutInfo();
                moreGameData.getShortcutInfoList().add((LBMoreGameData.ShortcutInfo) lastAppInfo);
            } else if (lastAppCategory == APP_CATEGORY.NOTIFICATIONS && "notification".equals(localName)) {
                isAppTag = false;
                lastNotifiInfo = new LBMoreGameData.NotificationInfo();
                moreGameData.getNotificationInfoList().add(lastNotifiInfo);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {

            String lastTagText = sbLastTagText.toString().trim();

            // appUrl and appID go to the notification when the latest item was a notification, and
            // to the app-like item otherwise.
            if (isAppTag) {
                if ("iconUrl".equals(localName) || "bannerUrl".equals(localName)) {
                    lastAppInfo.setIconUrl(lastTagText);
                } else if ("iconVersion".equals(localName)) {
                    // Non-numeric text makes Integer.parseInt throw, which ends the whole parse
                    // and is logged by parseMoreGameDataFromString.
                    lastAppInfo.setIconVersion(Integer.parseInt(lastTagText));
                } else if ("cellIndex".equals(localName)) {
                    lastAppInfo.setCellIndex(Integer.parseInt(lastTagText));
                } else if ("appName".equals(localName)) {
                    lastAppInfo.setAppName(lastTagText);
                } else if ("appID".equals(localName)) {
                    lastAppInfo.setAppID(lastTagText);
                } else if ("appDescription".equals(localName)) {
                    lastAppInfo.setAppDescription(lastTagText);
                } else if ("appUrl".equals(localName)) {
                    lastAppInfo.setAppUrl(lastTagText);
                } else if ("launchUrl".equals(localName)) {
                    lastAppInfo.setLaunchUrl(lastTagText);
                } else if ("urlIsApk".equals(localName)) {
                    // Only the exact text 1 means true; anything else, including the word true,
                    // gives false.
                    lastAppInfo.setUrlIsApk("1".equals(lastTagText));
                }
            } else {
                if ("title".equals(localName)) {
                    lastNotifiInfo.setTitle(lastTagText);
                } else if ("content".equals(localName)) {
                    lastNotifiInfo.setContent(lastTagText);
                } else if ("appUrl".equals(localName)) {
                    lastNotifiInfo.setAppUrl(lastTagText);
                } else if ("appID".equals(localName)) {
                    lastNotifiInfo.setAppID(lastTagText);
                }
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            // SAX may split one text node over several calls, so pieces are appended rather than
            // assigned.
            sbLastTagText.append(ch, start, length);
        }
    }
}
