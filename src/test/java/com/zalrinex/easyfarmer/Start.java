package com.zalrinex.easyfarmer;

import android.Manifest;
import android.app.Activity;
import android.app.Application;

import com.zalrinex.easyfarmer.ui.FlashActivity;
import com.zalrinex.easyfarmer.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: under Robolectric, with the backend replacement running, opens the launcher screen as a
 * first-time user, agrees to the privacy dialog, allows the permission and prints each screen it reaches.
 * Run: mvn -q test -Dtest=Start -Dtest.quiet=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        AppRun.server();
        System.out.println("backend replacement at " + System.getProperty("easyfarmer.server"));
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front, so the permission step goes through without a real prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity screen = Robolectric.buildActivity(FlashActivity.class).setup().get();
        System.out.println(AppRun.describe(screen));
        System.out.println("dialog: " + AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        AppRun.clickInDialog("同意");
        // Five hops at most, so a chain that never reaches MainActivity still ends.
        for (int i = 0; i < 5 && !(screen instanceof MainActivity); i++) {
            AppRun.waitStarted(screen);
            screen = AppRun.next(screen);
            // Each screen gets 1.5 s to load before it is printed.
            AppRun.settle(1500);
            System.out.println(AppRun.describe(screen));
        }
    }
}
