/*
 * Runs as a bound Android service that downloads APK files for other apps. It keeps one shared
 * ongoing notification listing the apps whose downloads are running. When a download finishes, it
 * logs a stats event and starts the install. Clients bind, call init with a Context, then call
 * getApkStatus for an app id; that call creates the DownloadInfo and its download request, which
 * startDownloadApk, cancelDownloadApk and installApk need before they can act. Per-app state lives
 * in downloadInfoMap, keyed by app id. Queue callbacks carry each entry's index as what and are
 * routed back by scanning for that index. notificationAppNameList holds the apps whose connection
 * opened and which have not yet finished, failed or been cancelled; it drives both the
 * notification text and haveDownloadingTask.
 */
package lb.moregame;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.yolanda.nohttp.Headers;
import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.download.DownloadListener;
import com.yolanda.nohttp.download.DownloadQueue;
import com.yolanda.nohttp.download.DownloadRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import wj.utils.R;
import wj.utils.WJLog;
import wj.utils.WJUtils;

public class LBMoreGameApkDownloadService extends Service {
    private static final int NOTIFI_ID = 3105;
    private static final int DOWNLOAD_QUEUE_SIZE = 5;
    /**
     * Init is only the starting value. initDownloadInfo replaces Init, DownloadCompleted and
     * DownloadContinue by checking the request against disk. Downloading is set only by
     * startDownloadApk. The listener moves entries to DownloadCompleted, DownloadContinue or None.
     */
    public enum ApkStatus
    {
        Init,
        None,
        DownloadCompleted,
        DownloadContinue,
        Downloading,
    }
    public static class DownloadInfo
    {
        public ApkStatus apkStatus = ApkStatus.Init;
        /**
         * The last progress value reported by the queue. It is set to 100 on finish and reset to 0
         * on cancel.
         */
        public int percent;
        /**
         * Set when onStart fires. Until then getDownloadPercent reports 0, so a percent left over
         * from an earlier attempt stays hidden until the new connection opens.
         */
        public boolean isConnectOpened;
        public String packageName;
        public String appName;
        public DownloadRequest downloadRequest;
        /**
         * Passed to the download queue as what, and matched by findDownloadInfo(int) to route
         * callbacks back to this entry.
         */
        public int index;
    }

    public class DownloadBinder extends Binder
    {
        /**
         * Each callback looks up its entry by what and does nothing for an unknown value.
         */
        private DownloadListener downloadListener = new DownloadListener() {
            @Override
            public void onStart(int what, boolean isResume, long rangeSize, Headers headers, long allCount) {
                DownloadInfo downloadInfo = findDownloadInfo(what);
                if (downloadInfo != null) {
                    downloadInfo.isConnectOpened = true;
                    // Each start adds one name to the notification list. Finish, error and cancel
                    // each remove one.
                    showDownloadNotification(downloadInfo.appName);
                }
            }

            @Override
            public void onProgress(int what, int progress, long fileCount) {
                DownloadInfo downloadInfo = findDownloadInfo(what);
                if (downloadInfo != null) {
                    downloadInfo.percent = progress;
                }
            }

            @Override
            public void onFinish(int what, String filePath) {
                DownloadInfo downloadInfo = findDownloadInfo(what);
                if (downloadInfo != null) {
                    downloadInfo.percent = 100;
                    downloadInfo.apkStatus = ApkStatus.DownloadCompleted;
                    hideDownloadNotification(downloadInfo.appName);

                    // 下载统计
                    Map<String,String> maps = new HashMap<String,String>();
                    maps.put("appName", downloadInfo.appName);
                    maps.put("device", WJUtils.getDeviceModel());
                    maps.put("action", "autoInstallApk");
                    // Uses the context given to init, so init must run before any download
                    // finishes.
                    MobclickAgent.onEvent(context, "moregame", maps);

                    // Installs from the path the queue reports. installApk instead rebuilds the
                    // path from the request.
                    LBMoreGameApkInstaller.installApk(context, filePath, downloadInfo.packageName);
                }
            }

            @Override
            public void onDownloadError(int what, Exception exception) {
                DownloadInfo downloadInfo = findDownloadInfo(what);
                if (downloadInfo != null) {
                    hideDownloadNotification(downloadInfo.appName);
                    // Any progress keeps the entry resumable. Example: failing at 40% gives
                    // DownloadContinue, while failing before any progress gives None.
                    downloadInfo.apkStatus = downloadInfo.percent > 0 ? ApkStatus.DownloadContinue : ApkStatus.None;
                    Toast.makeText(context, exception.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancel(int what) {
                DownloadInfo downloadInfo = findDownloadInfo(what);
                if (downloadInfo != null) {
                    hideDownloadNotification(downloadInfo.appName);

                    // Deletes the file named after the target with a ".nohttp" suffix. Together
                    // with percent 0 and status None, this leaves the entry as if it had never
                    // been downloaded.
                    File f=new File( downloadInfo.downloadRequest.getFileDir(), downloadInfo.downloadRequest.getFileName() + ".nohttp");
                    if (f.exists()) {
                       f.delete();
                    }
                    downloadInfo.percent = 0;
                    downloadInfo.apkStatus = ApkStatus.None;
                }
            }
        };


        /**
         * Creates the entry and its request the first time appId is seen, naming the file appName
         * plus ".apk" in apkPath. Later calls reuse the entry and ignore the url, package and name
         * they pass. The disk check is skipped while the entry is Downloading or None, so a
         * running download keeps its status.
         */
        private DownloadInfo initDownloadInfo(String appId, String url, String appPackageName, String appName)
        {
            DownloadInfo downloadInfo = downloadInfoMap.get(appId);
            if (downloadInfo == null) {
                downloadInfo = new DownloadInfo();
                // Takes the map size before the put, minus 1. The first entry gets -1, the second
                // 0, and so on, so each entry gets a distinct value.
                downloadInfo.index = downloadInfoMap.size() - 1;
                downloadInfo.packageName = appPackageName;
                downloadInfoMap.put(appId, downloadInfo);
                downloadInfo.downloadRequest = NoHttp.createDownloadRequest(url, apkPath, appName + ".apk", true, false);
            }

            if (downloadInfo.apkStatus == ApkStatus.Init || downloadInfo.apkStatus == ApkStatus.DownloadCompleted || downloadInfo.apkStatus == ApkStatus.DownloadContinue) {

                // Maps the request's disk check: 1 gives DownloadContinue, 2 gives
                // DownloadCompleted, and any other value gives None.
                switch (downloadInfo.downloadRequest.checkBeforeStatus())
                {
                    default:
                        downloadInfo.apkStatus = ApkStatus.None;
                        break;
                    case 1:
                        downloadInfo.apkStatus = ApkStatus.DownloadContinue;
                        break;
                    case 2:
                        downloadInfo.apkStatus = ApkStatus.DownloadCompleted;
                        break;
                }
            }
            return downloadInfo;
        }

        private DownloadInfo findDownloadInfo(String appId)
        {
            return downloadInfoMap.get(appId);
        }

        /**
         * Scans every entry in turn and returns null when no index matches.
         */
        private DownloadInfo findDownloadInfo(int downloadWhat)
        {
            DownloadInfo downloadInfo = null;
            for (DownloadInfo info : downloadInfoMap.values()) {
                if (info.index == downloadWhat) {
                    downloadInfo = info;
                    break;
                }
            }
            return downloadInfo;
        }

        /**
         * Must run before any notification or install, since those use this context.
         */
        public void init(Context activityContext)
        {
            context = activityContext;
        }

        /**
         * On the first call for an id, this also registers the app; the other id-based methods can
         * find it only after that.
         */
        public ApkStatus getApkStatus(String appId, String appUrl, String appPackage, String appName)
        {
            DownloadInfo downloadInfo = initDownloadInfo(appId, appUrl, appPackage, appName);
            return downloadInfo.apkStatus;
        }

        /**
         * Does nothing for an unknown id, or unless the status is DownloadContinue or None. That
         * stops an entry that is Downloading or DownloadCompleted from being queued twice. The
         * appName given here replaces the stored one and is the name shown in the notification.
         */
        public void startDownloadApk(String appId, String appName)
        {
            DownloadInfo downloadInfo = findDownloadInfo(appId);
            if (downloadInfo != null) {
                if(downloadInfo.apkStatus == ApkStatus.DownloadContinue || downloadInfo.apkStatus == ApkStatus.None) {
                    downloadInfo.appName = appName;
                    downloadInfo.isConnectOpened = false;
                    downloadInfo.apkStatus = ApkStatus.Downloading;
                    downloadQueue.add(downloadInfo.index, downloadInfo.downloadRequest, downloadListener);
                }
            }
        }

        /**
         * True from a download's onStart until its finish, error or cancel removes its name.
         */
        public boolean haveDownloadingTask()
        {
            return notificationAppNameList.size() > 0;
        }

        /**
         * Resets percent and status immediately rather than waiting for onCancel.
         */
        public void cancelDownloadApk(String appId)
        {
            DownloadInfo downloadInfo = findDownloadInfo(appId);
            if (downloadInfo != null) {
                downloadInfo.percent = 0;
                downloadInfo.apkStatus = ApkStatus.None;
                downloadInfo.downloadRequest.cancel(true);
            }
        }

        /**
         * Skipped once onDestroy has cleared downloadQueue. Besides clearing the queue, it cancels
         * each entry's request directly.
         */
        public void cancelAllDownload()
        {
            if (downloadQueue != null) {
                downloadQueue.cancelAll();
                for (DownloadInfo info : downloadInfoMap.values()) {
                    info.downloadRequest.cancel(true);
                }
            }
        }

        /**
         * Returns 0 for an unknown id and before the connection opens.
         */
        public int getDownloadPercent(String appId)
        {
            int percent = 0;
            DownloadInfo downloadInfo = findDownloadInfo(appId);
            if (downloadInfo != null && downloadInfo.isConnectOpened) {
                percent = downloadInfo.percent;
            }
            return percent;
        }

        /**
         * Builds the path from the request's directory, a "/" and the file name. It checks neither
         * the status nor whether the file exists.
         */
        public void installApk(String appId)
        {
            DownloadInfo downloadInfo = findDownloadInfo(appId);
            if (downloadInfo != null) {
                String fileName = downloadInfo.downloadRequest.getFileDir() + "/" + downloadInfo.downloadRequest.getFileName();
                LBMoreGameApkInstaller.installApk(context, fileName, downloadInfo.packageName);
            }
        }
    }

    /**
     * One binder per service instance. Every bound client shares it, and with it the same map and
     * queue.
     */
    private DownloadBinder binder = new DownloadBinder();
    private DownloadQueue downloadQueue;
    private Context context;
    private Notification notification;
    private String apkPath;
    private Map<String, DownloadInfo> downloadInfoMap = new HashMap<String, DownloadInfo>();
    private List<String> notificationAppNameList = new ArrayList<String>();

    @Override
    public void onCreate() {
        WJLog.LOGD("lbmoregame service oncreate.");
        super.onCreate();
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears any notification left from an earlier run of the service, since the new instance
        // starts with an empty list.
        notificationManager.cancel(NOTIFI_ID);
        init();
    }

    private void init()
    {
        WJLog.LOGD("lbmoregame service init.");
        downloadQueue = NoHttp.newDownloadQueue(DOWNLOAD_QUEUE_SIZE);
        apkPath = WJUtils.getSDCardPath("apk");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        WJLog.LOGD("lbmoregame service onstartcommand:" + startId);
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        WJLog.LOGD("lbmoregame service ondestroy.");
        // Cancels downloads before dropping the queue. Once downloadQueue is null, later
        // cancelAllDownload calls skip.
        binder.cancelAllDownload();
        downloadQueue = null;
        removeNotification();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private void showDownloadNotification(String appName)
    {
        notificationAppNameList.add(appName);
        refreshDownloadNotification();
    }

    /**
     * Removes only the first matching name, so two running downloads with the same name need two
     * hides. An absent name causes no refresh.
     */
    private void hideDownloadNotification(String appName)
    {
        int index = notificationAppNameList.indexOf(appName);
        if (index != -1) {
            notificationAppNameList.remove(index);
            refreshDownloadNotification();
        }
    }

    /**
     * Example: the list ["A", "B"] gives the title string plus " 2 " plus the suffix string, with
     * the text "A, B". A single app gives the plain title and its name. An empty list removes the
     * notification.
     */
    private void refreshDownloadNotification()
    {
        if (notificationAppNameList.size() != 0) {
            String title = context.getResources().getString(R.string.moregame_notifi_title);
            if (notificationAppNameList.size() > 1) {
                title += " " + notificationAppNameList.size() + " " + context.getResources().getString(R.string.moregame_notifi_title_suffix);
            }
            String msg = "";
            for (int i = 0; i < notificationAppNameList.size(); i++) {
                if (i == 0) {
                    msg = notificationAppNameList.get(i);
                } else {
                    msg += ", " + notificationAppNameList.get(i);
                }
            }
            showNotification(title, msg);
        } else {
            removeNotification();
        }
    }

    private void showNotification(String title, String message)
    {
        int appIcon = context.getApplicationInfo().icon;
        String packageName = context.getPackageName();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        final String launcherActivityClass = intent.getComponent().getClassName();
        Class launcherClass = null;
        try {
            launcherClass = Class.forName(launcherActivityClass);
        } catch (ClassNotFoundException e) {
        }
        Intent notificationIntent = new Intent(this, launcherClass);
        // The "openMoreGame" extra and the SINGLE_TOP and CLEAR_TOP flags bring an existing
        // launcher activity forward with this extra instead of stacking a new one.
        notificationIntent.putExtra("openMoreGame", true);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_UPDATE_CURRENT lets each refresh replace the extras of an already issued
        // PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification = new Notification.Builder(context)
                .setSmallIcon(appIcon)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(contentIntent)
                .getNotification();
        // FLAG_NO_CLEAR stops the user from dismissing it, so only removeNotification takes it
        // away.
        notification.flags |= Notification.FLAG_NO_CLEAR;

        NotificationManager notificationManager = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Every refresh reuses NOTIFI_ID, so it replaces the one notification instead of adding
        // another.
        notificationManager.notify(NOTIFI_ID, notification);
    }

    private void removeNotification()
    {
        // Acts only once a notification has been built. The field is not reset afterwards, so
        // later calls cancel again.
        if (notification != null) {
            stopForeground(true);
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(NOTIFI_ID);
        }
    }
}
