/*
 * Robolectric tests of MainActivity's startup, of the calls Unity makes on it (alerts, spinner,
 * analytics events, ads) and of VoiceMan's idle timer. start sets the TelephonyManager device id
 * before the activity is set up, and StandInServer's paidIds decides which ids count as paid.
 * Assertions read logs through Run and the "ad_hide" value in the "james" preferences. Work
 * finishing on other threads is awaited with Run.until and Run.idle, which advance the main
 * looper.
 */
package net.norrevex.ipetjames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;

import kr.co.uplusad.dmpcontrol.LGUDMPAdView;

import net.norrevex.launchingpad.LaunchingPad;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Assigned by start; every test calls start, and tearDown relies on it.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private MainActivity start(String deviceId) {
        controller = Robolectric.buildActivity(MainActivity.class);
        // Set before setup() because setup runs onCreate, which would otherwise see no chosen id.
        shadowOf((TelephonyManager) controller.get().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(deviceId);
        return controller.setup().get();
    }

    private int adHide(MainActivity activity) {
        // -1 is the default, so it separates "never stored" from the stored 0 and 1.
        return activity.getSharedPreferences("james", Activity.MODE_PRIVATE).getInt("ad_hide", -1);
    }

    /** Runs the unpaid check through to the banner that follows the full-screen ad. */
    private LGUDMPAdView bannerAfterFullscreenAd(MainActivity activity) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        // Allows up to 5 s for the activity's paid check before the full-screen ad is launched for
        // result.
        assertTrue(Run.until(() -> shadow.peekNextStartedActivityForResult() != null, 5000));
        ShadowActivity.IntentForResult fullscreen = shadow.getNextStartedActivityForResult();
        // The launch is identified by this request code together with the full-screen action.
        assertEquals(1088, fullscreen.requestCode);
        assertEquals(LGUDMPAdView.ACTION_FULLSCREEN, fullscreen.intent.getAction());
        // Returning RESULT_OK ends the full-screen ad; the banner must then be in the view tree.
        shadow.receiveResult(fullscreen.intent, Activity.RESULT_OK, null);
        LGUDMPAdView banner = findBanner(activity.getWindow().getDecorView());
        assertNotNull(banner);
        return banner;
    }

    /**
     * Depth-first search of the view tree that returns the first LGUDMPAdView found, or null.
     */
    private static LGUDMPAdView findBanner(View view) {
        if (view instanceof LGUDMPAdView) {
            return (LGUDMPAdView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                LGUDMPAdView found = findBanner(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void startSetsUpTheAppAndOpensTheAnalyticsSession() {
        MainActivity activity = start("device-1");
        assertNotNull(VoiceMan.GetInstance());
        assertNotNull(IAPModule.GetInstance());
        // Each getNextStartedService call takes the next queued service intent, so this asserts
        // BillingService started before the C2DM REGISTER request.
        assertEquals(BillingService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertEquals("com.google.android.c2dm.intent.REGISTER", shadowOf(activity).getNextStartedService().getAction());
        assertNotNull(LaunchingPad.mMainView);
        // The session opens with the activity's start and closes on stop.
        assertTrue(Run.log("FlurryAgent").contains("onStartSession YOUR_FLURRY_API_KEY"));
        controller.pause().stop();
        assertTrue(Run.log("FlurryAgent").contains("onEndSession"));
        // Brought back to resumed so tearDown's pause, stop and destroy run from a valid state.
        controller.start().resume();
    }

    @Test
    public void alertViewButtonsSendTheirResultToUnity() throws Exception {
        MainActivity activity = start("device-1");
        // The positive button reports "other" and the negative one "cancel"; the user data comes
        // back as a JSON object under user_data.
        activity.AlertView("Title", "Message", "No", "Yes", "james", "OnAlert", "{\"id\":3}");
        // The dialog appears only after the main looper runs, hence the idle.
        Run.idle(50);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Message", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Run.idle(50);
        assertFalse(dialog.isShowing());

        activity.AlertView("Title", "Message", "No", "Yes", "james", "OnAlert", "{\"id\":4}");
        Run.idle(50);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Run.idle(50);

        assertTrue(Run.unity().contains("UnitySendMessage(james, OnAlert, {\"result\":\"other\",\"user_data\":{\"id\":3}})"));
        assertTrue(Run.unity().contains("UnitySendMessage(james, OnAlert, {\"result\":\"cancel\",\"user_data\":{\"id\":4}})"));
    }

    @Test
    public void activityIndicatorShowsAndHidesTheSpinner() throws Exception {
        MainActivity activity = start("device-1");
        activity.ShowActivityIndicator();
        Run.idle(50);
        // The latest dialog is expected to be a ProgressDialog carrying the "Waiting.." message.
        android.app.ProgressDialog spinner = (android.app.ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        assertEquals("Waiting..", shadowOf(spinner).getMessage().toString());
        activity.HideActivityIndicator();
        Run.idle(50);
        assertFalse(spinner.isShowing());
    }

    @Test
    public void logAnalyticsEventPassesItsJsonParams() {
        MainActivity activity = start("device-1");
        activity.LogAnalyticsEvent("feed", "{\"food\":\"fish\",\"count\":2}");
        // Empty params log the bare event name, while invalid JSON logs no event at all.
        activity.LogAnalyticsEvent("pet", "");
        activity.LogAnalyticsEvent("broken", "{food");
        java.util.List<String> events = Run.log("FlurryAgent");
        // Map order is not fixed, so either key order is accepted.
        assertTrue(events.contains("logEvent feed {count=2, food=fish}") || events.contains("logEvent feed {food=fish, count=2}"));
        assertTrue(events.contains("logEvent pet"));
        assertFalse(events.stream().anyMatch(e -> e.startsWith("logEvent broken")));
    }

    @Test
    public void unpaidUserGetsTheFullscreenAdThenTheBannerThatFollowsPauseAndResume() throws Exception {
        MainActivity activity = start("device-unpaid");
        LGUDMPAdView banner = bannerAfterFullscreenAd(activity);
        // An unpaid device stores 0.
        assertEquals(0, adHide(activity));
        assertEquals("AD YOUR_UPLUS_BANNER_SLOT_ID", banner.getText().toString());
        controller.pause();
        // Pausing destroys the banner and resuming brings it back.
        assertTrue(banner.isDestroyed());
        controller.resume();
        assertFalse(banner.isDestroyed());
    }

    @Test
    public void paidUserIsStoredAndShownNoAd() throws Exception {
        StandInServer.paidIds.add("device-paid");
        MainActivity activity = start("device-paid");
        // A paid device stores 1, and 100 ms later no full-screen ad has been started.
        assertTrue(Run.until(() -> adHide(activity) == 1, 5000));
        Run.idle(100);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void noAnswerFromTheServerShowsAdsAndAsksAgainNextStart() throws Exception {
        // An HTTP proxy on port 1 makes the request fail; ads are still shown and ad_hide stays -1
        // (unset).
        System.setProperty("http.proxyPort", "1");
        try {
            MainActivity activity = start("device-1");
            assertTrue(Run.until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, 5000));
            assertEquals(-1, adHide(activity));
        } finally {
            // StandInServer.start runs again, as in setUp, whatever the test's outcome.
            StandInServer.start();
        }
    }

    @Test
    public void adsToggleUntilHiddenForGood() throws Exception {
        MainActivity activity = start("device-unpaid");
        LGUDMPAdView banner = bannerAfterFullscreenAd(activity);
        View container = (View) banner.getParent();
        activity.hideAd();
        Run.idle(20);
        // hideAd and showAd toggle the banner's parent container, not the banner itself.
        assertEquals(View.GONE, container.getVisibility());
        activity.showAd();
        Run.idle(20);
        assertEquals(View.VISIBLE, container.getVisibility());

        activity.hideAdPermanentely();
        Run.idle(20);
        assertEquals(View.GONE, container.getVisibility());
        // hideAdPermanentely stores 1; afterwards neither showAd nor pause and resume bring the
        // container or banner back.
        assertEquals(1, activity.CheckAdHide());
        activity.showAd();
        controller.pause().resume();
        Run.idle(20);
        assertEquals(View.GONE, container.getVisibility());
        assertTrue(banner.isDestroyed());
    }

    @Test
    public void idleTimerKeepsTheScreenOnWhileDisabled() throws Exception {
        MainActivity activity = start("device-1");
        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        VoiceMan.GetInstance().DisableIdleTimer();
        Run.idle(20);
        // Masking with the flag ignores any other window flags that are set.
        assertEquals(keepOn, activity.getWindow().getAttributes().flags & keepOn);
        VoiceMan.GetInstance().EnableIdleTimer();
        Run.idle(20);
        assertEquals(0, activity.getWindow().getAttributes().flags & keepOn);
    }
}
