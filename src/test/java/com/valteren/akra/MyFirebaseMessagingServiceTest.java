/*
 * Feeds FCM data maps straight into MyFirebaseMessagingService.onMessageReceived and inspects the
 * shadow NotificationManager. The tests check the channel, title, text, style and tap intent of
 * the posted notifications, the picture fetched from a local listener, and the rule that
 * notification 1 is shown only once. For that rule the service's record in the app's preferences
 * is checked, then a launch that enqueues welcome work without post parameters, then a reset
 * message that clears the record. setUp gives each test a fresh app and service through TestApp.
 */
package com.valteren.akra;

import static com.valteren.akra.TestApp.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.work.Data;

import com.google.firebase.messaging.RemoteMessage;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    private NotificationManager notificationManager;
    private MyFirebaseMessagingService service;

    @Before
    public void setUp() throws Exception {
        TestApp.prepare();
        notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        service = Robolectric.setupService(MyFirebaseMessagingService.class);
    }

    @Test
    public void messageBecomesANotificationThatOpensTheApp() {
        receive("ntitle", "Hello", "nbody", "Welcome back", "nchannel", "news", "nid", "5");
        Notification notification = notification(5);
        assertEquals("news", notification.getChannelId());
        assertNotNull(notificationManager.getNotificationChannel("news"));
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Welcome back", notification.extras.getString(Notification.EXTRA_TEXT));
        // A message without picture_url uses the big-text style.
        assertEquals(Notification.BigTextStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
        Intent tap = tapIntent(5);
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // With no nwish and the news channel, the tap only opens MainActivity, with no extras.
        assertNull(tap.getExtras());

        receive("ntitle", "Sale", "nbody", "Look", "nchannel", "news", "nid", "6", "nwish", "7");
        // nwish becomes a WISH extra, and the update channel adds UPDATEAPP with the package name;
        // these are the extras MainActivity is tested to route.
        assertEquals("7", tapIntent(6).getStringExtra("WISH"));
        receive("ntitle", "New version", "nbody", "Update", "nchannel", "update", "nid", "7");
        assertEquals("com.valteren.akra", tapIntent(7).getStringExtra("UPDATEAPP"));
    }

    @Test
    public void pictureUrlGivesABigPictureUnlessTheFetchFails() throws Exception {
        // A real PNG from the app's resources, read by a relative path, so the module directory
        // has to be the working directory.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/mipmap/ic_launcher.png"));
        try (TestApp.Listener picture = new TestApp.Listener(200, png);
             TestApp.Listener missing = new TestApp.Listener(404, new byte[0])) {
            receive("ntitle", "Look", "nbody", "A picture", "nchannel", "news", "nid", "8", "picture_url", picture.url());
            // The picture was fetched with a GET request.
            assertEquals("GET", picture.method);
            assertEquals(Notification.BigPictureStyle.class.getName(), notification(8).extras.getString(Notification.EXTRA_TEMPLATE));

            receive("ntitle", "Look", "nbody", "No picture", "nchannel", "news", "nid", "9", "picture_url", missing.url());
            // A 404 leaves no picture, so the notification falls back to big text instead of not
            // being posted.
            assertEquals(Notification.BigTextStyle.class.getName(), notification(9).extras.getString(Notification.EXTRA_TEMPLATE));
        }
    }

    @Test
    public void notificationOneIsShownOnce() throws Exception {
        // No MainActivity has run in this process before these messages.
        receive("ntitle", "News", "nbody", "Today", "nchannel", "news", "nid", "2");
        // The earlier nid=2 message sets no record; only nid=1 adds defernotification_1.
        receive("ntitle", "Welcome", "nbody", "Hi", "nchannel", "news", "nid", "1");
        assertNotNull(notification(1));
        SharedPreferences prefs = app.getSharedPreferences("pref_com.valteren.akra", Context.MODE_PRIVATE);
        assertEquals("{\"defernotification_1\":\"1\"}", prefs.getString("defernotification", null));

        // Clearing the shown notifications means a later null for id 1 shows it was not posted
        // again.
        notificationManager.cancelAll();
        receive("ntitle", "Welcome", "nbody", "Hi", "nchannel", "news", "nid", "1");
        assertNull(notification(1));
        receive("ntitle", "News", "nbody", "Tomorrow", "nchannel", "news", "nid", "2");
        assertNotNull(notification(2));

        // With the record in place, the launch enqueues welcome work that carries only status,
        // which MyWorker finishes without posting.
        TestApp.launch();
        Data input = TestApp.welcomeWorkInput();
        assertEquals("start", input.getString("status"));
        assertNull(input.getString("postparams"));
        assertNull(input.getString("posturl"));

        receive("nchannel", "reset");
        assertFalse(prefs.contains("defernotification"));
        // The one notification left is the second nid=2 message; the reset message posts none.
        assertEquals(1, shadowOf(notificationManager).size());
    }

    /**
     * Pairs alternate key and value, so the call needs an even number of arguments; for example
     * ("nid", "5") gives {nid=5}.
     */
    private void receive(String... data) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < data.length; i += 2) {
            map.put(data[i], data[i + 1]);
        }
        service.onMessageReceived(new RemoteMessage.Builder("akra@fcm.googleapis.com").setData(map).build());
    }

    private Notification notification(int id) {
        return shadowOf(notificationManager).getNotification(id);
    }

    private Intent tapIntent(int id) {
        return shadowOf(notification(id).contentIntent).getSavedIntent();
    }
}
