/*
 * Robolectric tests that send C2DM broadcasts to the application and check the receiver's effects.
 * TryToRegisterAPNS returns 1 when the registration id reached the server and 0 otherwise.
 * StandInServer keeps each registration query as a map, and Run.idle gives the receiver time to
 * run.
 */
package net.norrevex.ipetjames;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Only the query this URL receives is checked.
     */
    private static final String REGISTER_URL = "http://games.app-server.example/ipet_james/RegisterC2DM";

    private ActivityController<MainActivity> controller;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private void registration(String extra, String value) throws Exception {
        // One extra per broadcast, so each one exercises a single branch of onReceive.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra(extra, value));
        Run.idle(20);
    }

    @Test
    public void registrationReachesTheServerOnlyOnceAnIdIsKnown() throws Exception {
        MainActivity activity = controller.get();
        // No id has been received yet, so RegisterC2DM returns false without a request.
        assertEquals(0, activity.TryToRegisterAPNS(REGISTER_URL, "udid-1"));

        registration("registration_id", "reg-42");
        // An error after an id leaves the id in place, so the next call still sends reg-42.
        registration("error", "SERVICE_NOT_AVAILABLE");
        assertEquals(1, activity.TryToRegisterAPNS(REGISTER_URL, "udid-1"));
        // The newest entry is the request just made.
        Map<String, String> sent = StandInServer.registrations.get(StandInServer.registrations.size() - 1);
        assertEquals("udid-1", sent.get("udid"));
        assertEquals("reg-42", sent.get("token"));
        assertEquals("android", sent.get("platform"));

        // Unregistering clears the id, so registering falls back to 0 with no request.
        registration("unregistered", "net.norrevex.ipetjames");
        assertEquals(0, activity.TryToRegisterAPNS(REGISTER_URL, "udid-1"));
    }

    @Test
    public void pushedMessageShowsAsNotificationOne() throws Exception {
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "James misses you"));
        Run.idle(20);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // C2dm_BroadcastReceiver always posts with id 1.
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals("James misses you", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
