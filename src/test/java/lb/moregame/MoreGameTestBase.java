/*
 * Base for Robolectric tests of the more-game module: before each test it sets five static fields
 * of module classes to null and starts an HttpServer inside the JVM on the port named in the
 * moregame_xml_url string. The server answers from a test's override bodies first, else from files
 * under the folder in the server.root property, default stubs/server. Tests launch the app through
 * startApp, startWithData or openDialog, then use waitFor and waitForLog. These run the main
 * looper while the server and network threads work, so callbacks posted to it get delivered. The
 * other helpers read Robolectric shadows for logs, started activities, broadcasts, notifications
 * and package data, and apkGate lets a test stall an APK download halfway through.
 */
package lb.moregame;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvabex.game.AppActivity;
import com.fenvabex.game.AppLauncher;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import wj.utils.R;
import wj.utils.WJUtils;

/**
 * Starts the app as AppLauncher does, against the stand-in server's files (stubs/server) served
 * in the JVM on the settings' port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MoreGameTestBase {

    /** Bodies served instead of the files, by path; "" answers 404. */
    protected static final Map<String, String> overrides = new ConcurrentHashMap<String, String>();
    /** When set, an APK is sent in two halves, the second once the gate opens. */
    protected static volatile CountDownLatch apkGate;

    private HttpServer server;
    protected ActivityController<AppActivity> controller;
    protected AppActivity activity;

    @Before
    public void startServer() throws Exception {
        // Field.set with a null target works here only because these fields are static; clearing
        // them keeps an instance, dialog or toast from an earlier test from carrying over.
        for (String[] field : new String[][] {{"LBMoreGameDataCenter", "instance"}, {"LBMoreGameButton", "instance"},
                {"LBMoreGameDialog", "dialog"}, {"LBMoreGameData", "notificationDialog"}, {"LBMoreGameListColView", "toast"}}) {
            Field f = Class.forName("lb.moregame." + field[0]).getDeclaredField(field[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        overrides.clear();
        apkGate = null;
        // The app's own requests go to this URL's port, so binding the server there makes them
        // reach it; a URL with no explicit port gives -1, which InetSocketAddress rejects.
        int port = URI.create(RuntimeEnvironment.getApplication().getString(R.string.moregame_xml_url)).getPort();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        File root = new File(System.getProperty("server.root", "stubs/server"));
        // Runs on the server's thread for every path: a non-null override wins, and an empty
        // override or a missing file both leave an empty body.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body;
            String override = overrides.get(path);
            if (override != null) {
                body = override.getBytes(StandardCharsets.UTF_8);
            } else {
                File file = new File(root, path);
                body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            }
            // A zero-length body, whether from an empty override or an empty file, is answered 404
            // with no body (length -1).
            if (body.length == 0) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                CountDownLatch gate = apkGate;
                // Only .apk paths are split, and only while a gate is set; a 1001-byte body sends
                // 500 bytes, waits, then sends 501, so the client sees the full promised length
                // and a stalled transfer.
                int half = gate != null && path.endsWith(".apk") ? body.length / 2 : body.length;
                out.write(body, 0, half);
                out.flush();
                if (half < body.length) {
                    // Blocks this server thread until the test counts the gate down; an interrupt
                    // is rethrown as IOException because the handler may only throw that.
                    gate.await();
                    out.write(body, half, body.length - half);
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Opens a still-set gate first, so a handler blocked in await can finish before the server
        // stops.
        if (apkGate != null) {
            apkGate.countDown();
        }
        server.stop(0);
    }

    protected void stopServerNow() {
        server.stop(0);
    }

    protected void startApp() {
        controller = AppLauncher.start();
        activity = controller.get();
    }

    /** Starts the app and waits until the XML has been fetched and parsed. */
    protected LBMoreGameData startWithData() {
        startApp();
        // Count 1 waits for the first success log, so the data center's current data is read only
        // after one update has been fetched and parsed.
        waitForLog("update moregame xml succeed", 1);
        return LBMoreGameDataCenter.getInstance().getCurrentMoreGameData();
    }

    protected static void waitForLog(String text, int count) {
        // Matches log messages by substring, and count lets a caller wait for the nth match, as
        // updateAgain does with its running total.
        waitFor(() -> ShadowLog.getLogsForTag("wjutils").stream().filter(l -> l.msg.contains(text)).count() >= count);
    }

    /** Runs the main looper while the network threads answer, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        // Uses a 10-second wall-clock deadline, then AssertionError. Each round idles the main
        // looper, running what worker threads have posted, and then sleeps 10 ms so those threads
        // can move on.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A final idle runs tasks posted alongside the one that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        // Advances Robolectric's clock instead of sleeping, running main-looper tasks that fall
        // due within the given milliseconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static List<String> ids(List<? extends LBMoreGameData.AppInfo> infos) {
        List<String> ids = new ArrayList<String>();
        for (LBMoreGameData.AppInfo info : infos) {
            ids.add(info.getAppID());
        }
        return ids;
    }

    static boolean logged(String text) {
        return ShadowLog.getLogsForTag("wjutils").stream().anyMatch(l -> l.msg.contains(text));
    }

    static Intent nextStarted() {
        // Removes the intent it returns, so each call gives the next started activity, or null
        // once none are left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<Intent>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    /** Starts the app, taps the more-game button and waits for the dialog's list. */
    ListView openDialog() {
        startWithData();
        return clickButton();
    }

    static ListView clickButton() {
        LBMoreGameButton.getInstance().findViewById(R.id.lbmoregame_button_image).performClick();
        waitForLog("view init ui", 1);
        // Lets delayed main-looper work after the init log run for 100 ms of Robolectric time
        // before the latest dialog's list is read.
        idleFor(100);
        return ShadowDialog.getLatestDialog().findViewById(R.id.lbmoregame_dialog_listview);
    }

    static LBMoreGameDownloadButton downloadButtonOf(ListView list, String appName) {
        // Searches from child 2 on, skipping the list's first two children; each row is taken as a
        // ViewGroup of columns, each with a title and a download view. AssertionError carrying the
        // name means no shown column matched.
        for (int i = 2; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                View col = row.getChildAt(j);
                TextView title = col.findViewById(R.id.lbmoregame_view_app_title);
                if (appName.contentEquals(title.getText())) {
                    return col.findViewById(R.id.lbmoregame_view_app_download);
                }
            }
        }
        throw new AssertionError(appName);
    }

    static void tap(View view) {
        // Sends a down and an up at (1,1) with zero times, so the view's own touch handling runs,
        // unlike performClick.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    static void installPackage(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Registers the package with the shadow package manager, so the app's lookups find it as
        // installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The application's manifest meta-data, as the app reads it. */
    static Bundle metaData() {
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        // Returns the Bundle of the shadow's internal package info rather than a copy, so a test
        // can change meta-data before startApp.
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .getInternalMutablePackageInfo(packageName).applicationInfo.metaData;
    }

    static void updateAgain(AppActivity activity, int updates) {
        // Asks for another update with the app's own URL and app-id strings; updates is the
        // running total of success logs, e.g. 2 after startWithData plus one call.
        LBMoreGameDataCenter.getInstance().updateMoreGameData(
            activity.getString(R.string.moregame_xml_url), activity.getString(R.string.moregame_app_id));
        waitForLog("update moregame xml succeed", updates);
    }

    static File apkDir() {
        return new File(WJUtils.getSDCardPath("apk"));
    }

    static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }
}
