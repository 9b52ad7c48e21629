package net.norrevex.ipetjames;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import net.norrevex.launchingpad.LaunchingPad;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;

/**
 * The start (README), not part of the test run: MainActivity under Robolectric as its Android
 * host, the stand-in servers behind the proxy setting, the main looper run for some seconds and
 * the app's log printed, what reached Unity included.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        StandInServer.start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Run.idle(3000);

        // The full-screen ad ends, as on a device, and the banner follows.
        ShadowActivity.IntentForResult ad = shadowOf(activity).getNextStartedActivityForResult();
        if (ad != null) {
            shadowOf(activity).receiveResult(ad.intent, Activity.RESULT_OK, null);
        }
        // Unity opens the launching pad, and the player closes it.
        activity.StartMoreGames();
        Run.idle(5000);
        LaunchingPad.Hide();
        Run.idle(1000);
        controller.pause().stop().destroy();
    }
}
