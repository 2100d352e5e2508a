/*
 * Runs each user-facing job of the more-game module end to end under Robolectric, starting from
 * the launcher activity, with the server and helpers of MoreGameTestBase. Each test drives the app
 * through its controller and then checks the resulting views, dialogs, started intents,
 * notifications, broadcasts and log lines.
 */
package lb.moregame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.fenvabex.game.AppActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import wj.utils.R;
import wj.utils.WJUtils;

/** One test a job of the more-game module, from the launcher activity on. */
public class MoreGameJobsTest extends MoreGameTestBase {

    @Test
    public void startFetchesTheListAndShowsTheButton() {
        // The fixture lists three apps; the banner and shortcut lists are separate, each with its
        // own order and subset.
        LBMoreGameData data = startWithData();

        assertEquals(List.of("icepuzzle", "snowracer", "frostfarm"), ids(data.getAppInfoList()));
        assertEquals(List.of("snowracer", "icepuzzle"), ids(data.getBannerInfoList()));
        assertEquals(List.of("frostfarm"), ids(data.getShortcutInfoList()));
        assertEquals(2, data.getNotificationInfoList().size());
        assertSame(activity, WJUtils.getInstance().getActivity());
        LBMoreGameButton button = LBMoreGameButton.getInstance();
        // The button is attached to the same layout that the activity handed to WJUtils.
        assertSame(WJUtils.getInstance().getAbsLayout(), button.getParent());
        assertEquals(View.VISIBLE, button.getVisibility());
        // the download notification's intent opens the dialog
        controller.newIntent(new Intent(activity, AppActivity.class).putExtra("openMoreGame", true));
        // Waiting for this log line makes sure the dialog has built its UI before the test
        // inspects it.
        waitForLog("view init ui", 1);
        assertTrue(ShadowDialog.getLatestDialog() instanceof LBMoreGameDialog);
    }

    @Test
    public void nextStartReadsTheCachedListWithoutNetwork() {
        startWithData();
        stopServerNow();

        // A fresh data center is used, not the singleton, so with the server down the list can
        // only come from the on-disk cache.
        LBMoreGameData cached = new LBMoreGameDataCenter().getCurrentMoreGameData();

        // this game's own entry stays (no app id given) and sorts last: it is installed
        assertEquals(List.of("icepuzzle", "snowracer", "frostfarm", "winterparty"), ids(cached.getAppInfoList()));
    }

    @Test
    public void buttonTurnsThroughTheIconsAndHidesOnPause() throws Exception {
        LBMoreGameData data = startWithData();
        LBMoreGameButton button = LBMoreGameButton.getInstance();
        ImageButton image = button.findViewById(R.id.lbmoregame_button_image);
        // showingAppId is private. Reflection reads the app the button starts with, and its index
        // decides which icon comes next.
        Field showing = LBMoreGameButton.class.getDeclaredField("showingAppId");
        showing.setAccessible(true);
        int first = ids(data.getAppInfoList()).indexOf((String) showing.get(button));
        LBMoreGameData.AppInfo firstApp = data.getAppInfoList().get(first);
        waitFor(() -> showsIcon(image, firstApp));

        // Five seconds of looper time should move the button on by one app.
        idleFor(5000);

        // The index wraps over the three listed apps: a first index of 2 gives app 0 next.
        LBMoreGameData.AppInfo nextApp = data.getAppInfoList().get((first + 1) % 3);
        waitFor(() -> showsIcon(image, nextApp));
        controller.pause();
        // On pause the button is detached from the layout, and on resume it is attached again and
        // visible.
        assertNull(button.getParent());
        controller.resume();
        assertSame(WJUtils.getInstance().getAbsLayout(), button.getParent());
        assertEquals(View.VISIBLE, button.getVisibility());
    }

    private static boolean showsIcon(ImageButton image, LBMoreGameData.AppInfo app) {
        // sameAs compares size, config and pixels, so a different bitmap object holding the same
        // icon still passes.
        return app.getIconBitmapCache() != null && image.getDrawable() instanceof BitmapDrawable
            && ((BitmapDrawable) image.getDrawable()).getBitmap().sameAs(app.getIconBitmapCache());
    }

    @Test
    public void dialogOpensFromTheButtonAndCloses() {
        ListView list = openDialog();
        Dialog dialog = ShadowDialog.getLatestDialog();

        assertTrue(dialog instanceof LBMoreGameDialog);
        assertTrue(logged("more-game dialog opened"));
        // These event numbers show up in the call_cpp_back log: 68 after the dialog opens and 69
        // after it closes.
        assertTrue(logged("event:68"));
        // banner row, ad row, then two apps a row in landscape
        assertEquals(4, list.getAdapter().getCount());
        // Row 0 hosts the banner: the banner scroll view's parent is the row's first child.
        assertSame(dialog.findViewById(R.id.lbmoregame_view_banner_scrollview).getParent(),
            ((ViewGroup) list.getChildAt(0)).getChildAt(0));
        // With three apps two to a row, row 2 is full and row 3 holds the third app in its first
        // cell.
        ViewGroup appRow = (ViewGroup) list.getChildAt(2);
        assertEquals(View.VISIBLE, appRow.getChildAt(1).getVisibility());
        assertEquals(View.VISIBLE, ((ViewGroup) list.getChildAt(3)).getChildAt(0).getVisibility());

        dialog.findViewById(R.id.lbmoregame_dialog_close_button).performClick();

        assertFalse(dialog.isShowing());
        assertTrue(logged("event:69"));
    }

    @Test
    public void bannerShowsADotAPageAndMovesOnEveryThreeSeconds() {
        ListView list = openDialog();
        LBMoreGameBannerView banner = ShadowDialog.getLatestDialog().findViewById(R.id.lbmoregame_view_banner_scrollview);
        ViewGroup top = (ViewGroup) banner.getParent();
        // The banner's container gains its dot strip as a third child.
        waitFor(() -> top.getChildCount() == 3);
        ViewGroup dots = (ViewGroup) top.getChildAt(2);
        // There is one dot per banner entry, two in the fixture, and the white dot marks the page
        // on screen.
        assertEquals(2, dots.getChildCount());
        assertEquals(R.drawable.moregame_dot_white, dotResource(dots, 0));

        idleFor(3000);

        // After three seconds the white dot has moved to the second page.
        assertEquals(R.drawable.moregame_dot_gray, dotResource(dots, 0));
        assertEquals(R.drawable.moregame_dot_white, dotResource(dots, 1));
        // a tap on a banner acts as its download button: Ice Puzzle's Get opens its store page
        ViewGroup block = (ViewGroup) ((ViewGroup) banner.getChildAt(0)).getChildAt(1);
        ((ViewGroup) block.getChildAt(1)).getChildAt(0).performClick();
        assertEquals("market://details?id=com.example.icepuzzle", nextStarted().getDataString());
    }

    private static int dotResource(ViewGroup dots, int index) {
        return shadowOf(((ImageView) dots.getChildAt(index)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void downloadButtonsOpenTheStoreOrDownloadAndInstall() {
        ListView list = openDialog();
        LBMoreGameDownloadButton get = downloadButtonOf(list, "Ice Puzzle");
        // Ice Puzzle's button is Get and opens its market URL, while Snow Racer's is Download and
        // fetches an APK from the test server.
        assertEquals(LBMoreGameDownloadButton.ButtonStatus.Get, get.getStatus());
        tap(get);
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.icepuzzle", store.getDataString());

        LBMoreGameDownloadButton download = downloadButtonOf(list, "Snow Racer");
        assertEquals(LBMoreGameDownloadButton.ButtonStatus.Download, download.getStatus());
        tap(download);
        // The status turns Downloading right after the tap.
        assertEquals(LBMoreGameDownloadButton.ButtonStatus.Downloading, download.getStatus());
        Intent[] install = new Intent[1];
        // The install intent is the next activity started; the one-element array lets the lambda
        // hand it out.
        waitFor(() -> (install[0] = nextStarted()) != null);

        // The file is named after the app id with its version, snowracer-2, and its length matches
        // the served APK.
        File apk = new File(apkDir(), "snowracer-2.apk");
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertEquals(apk.getPath(), install[0].getData().getPath());
        assertEquals(new File("stubs/server/apk/snowracer.apk").length(), apk.length());
        idleFor(1000);
        // Once the download has settled, the button shows Install for the finished file.
        assertEquals(LBMoreGameDownloadButton.ButtonStatus.Install, download.getStatus());
    }

    @Test
    public void serviceNotifiesDuringADownloadAndCleansUpOnCancel() {
        // apkGate is only released after the second tap, so the cancel lands while the partial
        // file exists.
        apkGate = new CountDownLatch(1);
        ListView list = openDialog();
        LBMoreGameDownloadButton download = downloadButtonOf(list, "Snow Racer");
        tap(download);
        waitFor(() -> notifications().size() == 1);
        Notification notification = notifications().get(0);
        assertEquals("Downloading", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Snow Racer", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification opens AppActivity with openMoreGame set, which is the extra AppActivity
        // checks before showing the dialog.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AppActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("openMoreGame", false));
        // Bytes go into the .nohttp file while the download runs, so its existence shows the
        // download has begun.
        File partial = new File(apkDir(), "snowracer-2.apk.nohttp");
        waitFor(partial::exists);

        // A second tap on a Downloading button cancels the download.
        tap(download);
        apkGate.countDown();

        // Cancelling removes the notification and the partial file, leaves no APK behind and
        // resets the button to Download.
        waitFor(() -> notifications().isEmpty() && !partial.exists());
        assertFalse(new File(apkDir(), "snowracer-2.apk").exists());
        assertEquals(LBMoreGameDownloadButton.ButtonStatus.Download, download.getStatus());
    }

    @Test
    public void notificationsShowInTurnAndPlayOpensTheUrl() {
        startWithData();
        assertEquals("New: Ice Puzzle", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // A second update shows the next notification in turn.
        updateAgain(activity, 2);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Snow Racer", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The looper runs once so that the click's work is done before the started intent is read.
        idleFor(0);
        assertEquals("http://127.0.0.1:18765/apk/snowracer.apk", nextStarted().getDataString());
    }

    @Test
    public void shortcutIsCreatedOnceAndRemovedAfterInstall() {
        startWithData();
        // Frost Farm is the one shortcut entry, so exactly one install broadcast is expected.
        waitFor(() -> broadcasts("com.android.launcher.action.INSTALL_SHORTCUT").size() == 1);
        Intent created = broadcasts("com.android.launcher.action.INSTALL_SHORTCUT").get(0);
        assertEquals("Frost Farm", created.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));

        installPackage("com.example.frostfarm");
        updateAgain(activity, 2);

        // After Frost Farm is installed, the next update sends one uninstall broadcast and no
        // second install.
        assertEquals(1, broadcasts("com.android.launcher.action.INSTALL_SHORTCUT").size());
        assertEquals(1, broadcasts("com.android.launcher.action.UNINSTALL_SHORTCUT").size());
    }

    @Test
    public void adViewStandsInTheSecondRow() {
        ListView list = openDialog();
        View ad = new View(activity);
        View otherAd = new View(activity);

        // The ad view is placed in row 1 inside one container; a new view replaces the old one,
        // which is detached.
        LBMoreGameDataCenter.getInstance().setNativeAdView(ad);
        assertSame(list.getChildAt(1), ad.getParent().getParent());
        LBMoreGameDataCenter.getInstance().setNativeAdView(otherAd);
        assertNull(ad.getParent());
        assertSame(list.getChildAt(1), otherAd.getParent().getParent());
        // Passing null removes the current ad view from the row.
        LBMoreGameDataCenter.getInstance().setNativeAdView(null);
        assertNull(otherAd.getParent());
    }
}
