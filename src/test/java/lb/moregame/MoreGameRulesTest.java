/*
 * Checks the rules and error paths beneath the more-game jobs. These cover app id parsing, the
 * sort order of installed apps, the notification cursor, shortcut states, and resumed, finished or
 * refused downloads. They also cover a start with no data, an old module version, a new icon
 * version and a portrait screen. Several tests build LBMoreGameData by hand after a start with no
 * data, so only the rule under test acts.
 */
package lb.moregame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.yolanda.nohttp.cache.DiskCacheStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import wj.utils.R;
import wj.utils.WJUtils;

/** The rules, branches and error paths that the jobs rest on. */
public class MoreGameRulesTest extends MoreGameTestBase {

    private static final File SERVED_APK = new File("stubs/server/apk/snowracer.apk");

    /** Starts the app with the more-game server answering 404, so no data comes. */
    private void startWithoutData() {
        // Waiting for the failure log keeps the test from going on before the update has given up.
        overrides.put("/moregame.xml", "");
        startApp();
        waitForLog("update moregame xml failed", 1);
    }

    private static LBMoreGameData.AppInfo app(LBMoreGameData.AppInfo info, String id, String packageName) {
        info.setAppID(id);
        info.setAppName(id);
        info.setAppUrl("market://details?id=" + packageName);
        // A launch URL is the package, a bar, then the activity class to start.
        info.setLaunchUrl(packageName + "|" + packageName + ".MainActivity");
        return info;
    }

    private static void notification(LBMoreGameData data, String id, String title) {
        LBMoreGameData.NotificationInfo info = new LBMoreGameData.NotificationInfo();
        info.setAppID(id);
        info.setTitle(title);
        info.setAppUrl("market://details?id=" + id);
        data.getNotificationInfoList().add(info);
    }

    private static String latestAlertTitle() {
        return org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void appIdDropsTheVersionAndTheChannel() {
        LBMoreGameData.AppInfo info = new LBMoreGameData.AppInfo();
        // "snowracer-2:google" gives id "snowracer" and channel id "snowracer-2": the part after
        // the colon is dropped, and the id also stops at the dash.
        info.setAppID("snowracer-2:google");
        assertEquals("snowracer", info.getAppID());
        assertEquals("snowracer-2", info.getAppIDChannel());
        // With the dash at index 0, the id keeps the whole string, while the channel id still
        // drops the colon part.
        info.setAppID("-2:google");
        assertEquals("-2:google", info.getAppID());
        assertEquals("-2", info.getAppIDChannel());
        LBMoreGameData.NotificationInfo notification = new LBMoreGameData.NotificationInfo();
        // Notification ids lose the version in the same way.
        notification.setAppID("snowracer-2");
        assertEquals("snowracer", notification.getAppID());
    }

    @Test
    public void installedAppsSortAfterTheOthers() {
        installPackage("com.example.icepuzzle");
        LBMoreGameData data = startWithData();
        // Installing Ice Puzzle moves it from first to last, and the others keep their order.
        assertEquals(List.of("snowracer", "frostfarm", "icepuzzle"), ids(data.getAppInfoList()));
    }

    @Test
    public void notificationCursorWrapsAndSkipsInstalledApps() {
        startWithoutData();
        LBMoreGameData data = new LBMoreGameData();
        data.getAppInfoList().add(app(new LBMoreGameData.AppInfo(), "snowracer-2", "com.example.snowracer"));
        notification(data, "icepuzzle-1", "Ice");
        notification(data, "snowracer-2", "Snow");
        // Cursor 5 is past the two notifications, so it wraps to the first one, Ice, and is saved
        // as 1.
        WJUtils.writeSharedPreferencesInt("notifNo", 5);

        assertTrue(data.showNextNotificationMsg());
        assertEquals("Ice", latestAlertTitle());
        assertEquals(1, WJUtils.readSharedPreferencesInt("notifNo", 0));

        installPackage("com.example.snowracer");
        // Cursor 1 points at Snow, whose app is now installed, so it is skipped and Ice shows
        // again; the saved cursor stays 1.
        assertTrue(data.showNextNotificationMsg());
        assertEquals("Ice", latestAlertTitle());
        assertEquals(1, WJUtils.readSharedPreferencesInt("notifNo", 0));

        data.getNotificationInfoList().remove(0);
        // With only the installed Snow left, nothing can show: false is returned and no new dialog
        // appears.
        assertFalse(data.showNextNotificationMsg());
        assertEquals("Ice", latestAlertTitle());
    }

    @Test
    public void shortcutStatesActOnlyOnce() {
        startWithoutData();
        LBMoreGameData data = new LBMoreGameData();
        data.getShortcutInfoList().add((LBMoreGameData.ShortcutInfo) app(new LBMoreGameData.ShortcutInfo(), "frostfarm-5", "com.example.frostfarm"));

        // Each stored state is paired with an install state that sends no broadcast, and the last
        // value written, 2, is left as it is.
        WJUtils.writeSharedPreferencesInt("shortCut_frostfarm", 1);
        data.createShortcutOnce();
        installPackage("com.example.frostfarm");
        WJUtils.writeSharedPreferencesInt("shortCut_frostfarm", 0);
        data.createShortcutOnce();
        WJUtils.writeSharedPreferencesInt("shortCut_frostfarm", 2);
        data.createShortcutOnce();

        assertTrue(broadcasts("com.android.launcher.action.INSTALL_SHORTCUT").isEmpty());
        assertTrue(broadcasts("com.android.launcher.action.UNINSTALL_SHORTCUT").isEmpty());
        assertEquals(2, WJUtils.readSharedPreferencesInt("shortCut_frostfarm", 0));
    }

    @Test
    public void partialDownloadContinuesFromWhereItStopped() throws IOException {
        startWithData();
        byte[] apk = Files.readAllBytes(SERVED_APK.toPath());
        // Writing the first 100 bytes of the served APK as a partial file makes the button report
        // Continue.
        try (FileOutputStream out = new FileOutputStream(new File(apkDir(), "snowracer-2.apk.nohttp"))) {
            out.write(apk, 0, 100);
        }
        LBMoreGameDownloadButton button = downloadButtonOf(clickButton(), "Snow Racer");
        assertEquals(LBMoreGameDownloadButton.ButtonStatus.Continue, button.getStatus());

        tap(button);
        waitFor(() -> nextStarted() != null);

        // The finished file must equal the served APK byte for byte.
        assertTrue(java.util.Arrays.equals(apk, Files.readAllBytes(new File(apkDir(), "snowracer-2.apk").toPath())));
    }

    @Test
    public void finishedDownloadInstallsOnTap() throws IOException {
        startWithData();
        File apk = new File(apkDir(), "snowracer-2.apk");
        // A complete APK already in place makes the button Install, and a tap installs it without
        // downloading.
        Files.copy(SERVED_APK.toPath(), apk.toPath());
        LBMoreGameDownloadButton button = downloadButtonOf(clickButton(), "Snow Racer");
        assertEquals(LBMoreGameDownloadButton.ButtonStatus.Install, button.getStatus());

        tap(button);

        Intent install = nextStarted();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk.getPath(), install.getData().getPath());
    }

    @Test
    public void downloadThatIsNotTheListedAppIsNotInstalled() {
        // The server answers the APK path with an HTML page, which the installer cannot read as an
        // archive, so it deletes the file and starts nothing.
        overrides.put("/apk/snowracer.apk", "<html>502 Bad Gateway</html>");
        LBMoreGameDownloadButton button = downloadButtonOf(openDialog(), "Snow Racer");

        tap(button);
        // Waiting for the installer's log line makes sure the package check has run before the
        // asserts.
        waitForLog("lbmoregame install", 1);

        assertNull(nextStarted());
        assertFalse(new File(apkDir(), "snowracer-2.apk").exists());
    }

    @Test
    public void installedAppOpensTheGame() {
        installPackage("com.example.icepuzzle");
        startWithData();
        LBMoreGameDownloadButton button = downloadButtonOf(clickButton(), "Ice Puzzle");
        // An installed app's button is Open, and a tap starts the activity named in its launch
        // URL.
        assertEquals(LBMoreGameDownloadButton.ButtonStatus.Open, button.getStatus());

        tap(button);

        assertEquals("com.example.icepuzzle.MainActivity", nextStarted().getComponent().getClassName());
    }

    @Test
    public void listedStoreHidesTheButtonWithoutData() {
        // A store name declared in the meta-data, together with no data, disables the module and
        // leaves the button detached and invisible.
        metaData().putString("PLATFORM_STORE_NAME", "GOOGLE_PLAY");
        startWithoutData();
        assertFalse(LBMoreGameDataCenter.getInstance().isMoregameEnabled());
        assertNull(LBMoreGameButton.getInstance().getParent());
        assertEquals(View.INVISIBLE, LBMoreGameButton.getInstance().getVisibility());
    }

    @Test
    public void buttonWithoutDataOpensTheDefaultUrl() {
        startWithoutData();
        // With no store name and no data, the button opens the default URL instead of a dialog.
        LBMoreGameButton.getInstance().findViewById(R.id.lbmoregame_button_image).performClick();
        assertEquals(activity.getString(R.string.moregame_def_url), nextStarted().getDataString());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void versionBelow2ShowsAnErrorAndFetchesNothing() {
        // Module version 1 is below the required 2, so an error dialog shows and no update is ever
        // logged.
        metaData().putInt("LBMOREGAME_VERSION", 1);
        startApp();
        // A second of looper time gives any update that would start the chance to do so before the
        // checks.
        idleFor(1000);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        assertFalse(logged("lbmoregame update:"));
        assertNull(LBMoreGameDataCenter.getInstance().getCurrentMoreGameData());
    }

    @Test
    public void newIconVersionDropsTheCachedIcon() throws IOException {
        LBMoreGameData data = startWithData();
        String iconUrl = data.getAppInfoByAppId("icepuzzle").getIconUrl();
        String otherIconUrl = data.getAppInfoByAppId("snowracer").getIconUrl();
        // Both icons must be cached before the version change, so that dropping only one of them
        // can be seen.
        waitFor(() -> DiskCacheStore.INSTANCE.get(iconUrl) != null && DiskCacheStore.INSTANCE.get(otherIconUrl) != null);
        String xml = new String(Files.readAllBytes(new File("stubs/server/moregame.xml").toPath()), "UTF-8");
        // "$12" is group 1 followed by a literal 2, which turns Ice Puzzle's iconVersion from 1 to
        // 2.
        overrides.put("/moregame.xml", xml.replaceFirst("(icons/icepuzzle.png</iconUrl>\\s*<iconVersion>)1", "$12"));
        // Serving no icon keeps a refetch from filling the dropped entry again.
        overrides.put("/icons/icepuzzle.png", "");

        updateAgain(activity, 2);

        // Only the icon whose version changed is removed from the disk cache.
        assertNull(DiskCacheStore.INSTANCE.get(iconUrl));
        assertTrue(DiskCacheStore.INSTANCE.get(otherIconUrl) != null);
    }

    @Test
    @Config(qualifiers = "port")
    public void portraitListsOneAppARow() {
        startWithData();
        ListView list = clickButton();
        // Portrait gives one app per row: the banner row, the ad row and three app rows make 5.
        assertEquals(5, list.getAdapter().getCount());
        ViewGroup row = (ViewGroup) list.getChildAt(2);
        assertEquals(1, row.getChildCount());
    }
}
