/*
 * Keeps a cached set of installed package names and hands a downloaded APK to the system
 * installer. refreshPackageList rebuilds the set and isAppInstalled extends it. refreshPackageList
 * also stores the application context that isAppInstalled later uses, so it has to run first.
 */
package lb.moregame;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import wj.utils.WJLog;

//已安装应用的查询以及APK的安装
public class LBMoreGameApkInstaller {

    private static Context appContext;

    private static Set<String> installedPackages = new HashSet<String>();

    //重新读取已安装的应用列表
    public static void refreshPackageList(Context context) {
        appContext = context.getApplicationContext();
        Set<String> packages = new HashSet<String>();
        for (PackageInfo info : appContext.getPackageManager().getInstalledPackages(0)) {
            packages.add(info.packageName);
        }
        // The new set is built aside and only swapped in once it is complete.
        installedPackages = packages;
    }

    //列表中没有的再向系统确认一次，以便发现读取列表之后才安装的应用
    public static boolean isAppInstalled(String packageName) {
        if (packageName == null || packageName.length() == 0) {
            return false;
        }
        if (installedPackages.contains(packageName)) {
            return true;
        }
        try {
            appContext.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        // A hit from the system is cached, so the next lookup for that name skips the package
        // manager.
        installedPackages.add(packageName);
        return true;
    }

    //打开系统安装界面安装apk; a file that is not the listed app's package is deleted instead
    public static void installApk(Context context, String apkPath, String packageName) {
        WJLog.LOGD("lbmoregame install " + packageName + ": " + apkPath);
        PackageInfo archive = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
        // An unreadable archive, such as an error page saved as the APK, yields null and is
        // deleted just like a file from a different package.
        if (archive == null || !archive.packageName.equals(packageName)) {
            new File(apkPath).delete();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
        // This flag is required to start an activity from a context that may not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
