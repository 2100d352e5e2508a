package com.fenvabex.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import lb.moregame.LBMoreGameApkDownloadService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's start (README): runs the app's launcher activity under Robolectric and keeps the main
 * looper running for -Dapp.seconds seconds, printing the app's log. Robolectric does not create a
 * service on bindService, so the host builds the real download service and registers its binder.
 * Not a test: surefire's default pattern leaves it out; run it with -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    /** The host's part of a start: the download service's binder, then the activity, then the service. */
    public static ActivityController<AppActivity> start() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<LBMoreGameApkDownloadService> service = Robolectric.buildService(LBMoreGameApkDownloadService.class);
        // Registered before the activity is built, so a bindService made while it starts gets this
        // service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, LBMoreGameApkDownloadService.class), service.get().onBind(null));
        ActivityController<AppActivity> activity = Robolectric.buildActivity(AppActivity.class).setup();
        service.create();
        return activity;
    }

    @Test
    public void run() throws InterruptedException {
        // Robolectric's log goes to stdout, so the app's WJLog output is printed.
        ShadowLog.stream = System.out;
        ActivityController<AppActivity> activity = start();
        // Defaults to 15 seconds; -Dapp.seconds=60 runs for one minute.
        long end = System.currentTimeMillis() + Long.getLong("app.seconds", 15) * 1000;
        while (System.currentTimeMillis() < end) {
            // Each pass moves the paused main looper 50 ms of fake time and sleeps 50 ms of real
            // time. Posted delays and work from background threads then both advance at about
            // wall-clock rate.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // Runs the activity's onPause and the rest of its shutdown before the run ends.
        activity.pause().stop().destroy();
    }
}
