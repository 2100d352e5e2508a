/*
 * Holds one lazily created singleton with the activity, layout and game interface that init
 * stores, plus a paused flag. Its static helpers all reach the platform through that stored
 * activity, so init has to run before preferences, analytics events, URLs, dialogs, metadata,
 * screen size, orientation or storage paths are used. Metadata lookups fall back to an empty
 * Bundle, so their getters return the caller's default when nothing is declared.
 */
package wj.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.AbsoluteLayout;

import com.umeng.analytics.MobclickAgent;

import java.io.File;

//游戏与更多游戏模块之间的工具单例，游戏启动时通过init传入activity、布局和接口
public class WJUtils {

    private static final String PREFERENCES_NAME = "wjutils";

    private static WJUtils instance = null;

    private Activity activity;
    private AbsoluteLayout absLayout;
    private WJUtilsInterface gameInterface;
    /**
     * AppActivity sets this from onPause and onResume; it is false until the first pause.
     */
    private boolean appPaused;

    /**
     * The instance is created on the first call, and every caller shares that one instance.
     */
    public static WJUtils getInstance() {
        if (instance == null) {
            instance = new WJUtils();
        }
        return instance;
    }

    public void init(Activity activity, AbsoluteLayout absLayout, WJUtilsInterface gameInterface) {
        this.activity = activity;
        this.absLayout = absLayout;
        this.gameInterface = gameInterface;
    }

    public Activity getActivity() {
        return activity;
    }

    public AbsoluteLayout getAbsLayout() {
        return absLayout;
    }

    public WJUtilsInterface getInterface() {
        return gameInterface;
    }

    public boolean isAppPaused() {
        return appPaused;
    }

    public void setAppPaused(boolean appPaused) {
        this.appPaused = appPaused;
    }

    public static int readSharedPreferencesInt(String key, int defValue) {
        // This throws if init has not run yet, because the activity is still null.
        return getInstance().activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getInt(key, defValue);
    }

    public static void writeSharedPreferencesInt(String key, int value) {
        // All int settings share one private preferences file. apply writes to disk in the
        // background, but a read right after it already sees the new value.
        getInstance().activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            .edit().putInt(key, value).apply();
    }

    /**
     * @param event "事件id" 或 "事件id,标签"
     */
    public static void umengEvent(String event) {
        // The event splits at the first comma only: "level,3,a" gives id "level" and label "3,a",
        // and with no comma the id is sent alone.
        int idx = event.indexOf(',');
        if (idx < 0) {
            MobclickAgent.onEvent(getInstance().activity, event);
        } else {
            MobclickAgent.onEvent(getInstance().activity, event.substring(0, idx), event.substring(idx + 1));
        }
    }

    public static void openURL(String url) {
        try {
            getInstance().activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            WJLog.LOGE("open url failed: " + url);
        }
    }

    /**
     * @param msg "标题|内容"
     */
    public static void showMsgDialog(String msg) {
        // Limit 2 keeps any later bars in the message: "T|a|b" gives title "T" and message "a|b",
        // and without a bar the message is empty.
        String[] parts = msg.split("\\|", 2);
        new AlertDialog.Builder(getInstance().activity)
            .setTitle(parts[0])
            .setMessage(parts.length > 1 ? parts[1] : "")
            .setPositiveButton(android.R.string.ok, null)
            .show();
    }

    private static Bundle getMetaData() {
        Activity activity = getInstance().activity;
        try {
            Bundle metaData = activity.getPackageManager()
                .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // metaData is null when the manifest declares no meta-data; returning an empty Bundle
            // keeps the callers' defaults working.
            return metaData != null ? metaData : new Bundle();
        } catch (PackageManager.NameNotFoundException e) {
            return new Bundle();
        }
    }

    public static int getMetaDataInt(String name, int defValue) {
        return getMetaData().getInt(name, defValue);
    }

    //本包所针对的商店（AndroidManifest.xml中的PLATFORM_STORE_NAME）
    public static String getPlatformStoreName() {
        return getMetaData().getString("PLATFORM_STORE_NAME", "");
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static Point getScreenSize() {
        DisplayMetrics dm = getInstance().activity.getResources().getDisplayMetrics();
        return new Point(dm.widthPixels, dm.heightPixels);
    }

    public static int dip2px(Context context, float dpValue) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 25 dip at density 1.5 is 37.5,
        // plus 0.5 gives 38.
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int px2dip(Context context, float pxValue) {
        // The same rounding applies in the other direction: 38 px at density 1.5 is 25.33, plus
        // 0.5 truncates to 25.
        return (int) (pxValue / context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static boolean isLandscape() {
        return getInstance().activity.getResources().getConfiguration().orientation
            == Configuration.ORIENTATION_LANDSCAPE;
    }

    //本应用文件下名为name的目录，不存在则创建
    public static String getSDCardPath(String name) {
        Activity activity = getInstance().activity;
        // getExternalFilesDir returns null when shared storage is unavailable. In that case the
        // internal files directory is used, and the folder has to be created here, whereas
        // getExternalFilesDir creates its own.
        File dir = activity.getExternalFilesDir(name);
        if (dir == null) {
            dir = new File(activity.getFilesDir(), name);
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /**
     * Stand-in for the bridge to the game's C++ engine, which is not part of this module: it only
     * logs what it is given.
     */
    public static void call_cpp_back(int what, String param, int eventId) {
        WJLog.LOGD("call_cpp_back what:" + what + " param:" + param + " event:" + eventId);
    }
}
