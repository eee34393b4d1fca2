/*
 * Drives the app once under Robolectric the way a device would meet it: the content providers
 * first, then an optional offline network, then each FCM data message handed to the messaging
 * service, then a launch of MainActivity with the given extras. After each step it prints what
 * resulted: the notification each message posted, the version label, the URL the WebView loaded,
 * any toast, showing dialog or started activity, and the unique welcome work with its stored
 * input. Nothing is asserted, so the printed lines are the whole result.
 */
package com.valteren.akra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.startup.InitializationProvider;
import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.impl.WorkManagerImpl;

import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric as Android would, from the system properties that the README
 * names: -Doffline=true, -Dextras=KEY=value,... (a tapped notification's launch extras) and
 * -Dmessage=key=value,...;... (FCM data messages, delivered in order before the launch). It
 * prints what came of it. Not a test: the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AkraStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Android creates the manifest's content providers before anything else runs.
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        Robolectric.setupContentProvider(InitializationProvider.class);
        if (Boolean.getBoolean("offline")) {
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        }
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (String message : System.getProperty("message", "").split(";")) {
            if (message.isEmpty()) {
                continue;
            }
            // Each message is a comma list of key=value pairs that becomes the data map; for
            // example nid=5,ntitle=Hi gives {nid=5, ntitle=Hi}.
            RemoteMessage remoteMessage = new RemoteMessage.Builder("akra@fcm.googleapis.com").setData(pairs(message)).build();
            // nid picks the notification slot to watch; a message without nid is checked against
            // slot 0.
            int nid = Integer.parseInt(remoteMessage.getData().getOrDefault("nid", "0"));
            // The notification is read before and after delivery and compared by reference, so one
            // left by an earlier message with the same nid is not taken for a new post.
            Notification before = shadowOf(notificationManager).getNotification(nid);
            Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(remoteMessage);
            Notification posted = shadowOf(notificationManager).getNotification(nid);
            System.out.println("message " + message + "\n  " + (posted != before ? describe(posted) : "posted no notification"));
        }

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Every pair becomes a String extra; for example -Dextras=WISH=5 adds WISH with the value
        // "5".
        pairs(System.getProperty("extras", "")).forEach(launch::putExtra);
        System.out.println("launch with extras " + launch.getExtras());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Runs whatever the launch left queued on the main looper, so the state printed below
        // reflects it.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("version label: " + ((TextView) activity.findViewById(R.id.textVersion)).getText());
        System.out.println("WebView loaded: " + shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that was shown and dismissed is still the latest one, so only a dialog still
        // showing is printed.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + shadowOf(dialog).getTitle());
        }
        // Reads the first activity the app started, if any, with the action, data and package it
        // was aimed at.
        Intent started = shadowOf(app).getNextStartedActivity();
        if (started != null) {
            System.out.println("started activity: " + started.getAction() + " " + started.getData() + " in " + started.getPackage());
        }
        // The unique-work query returns a future; get() blocks until its list of infos is ready.
        WorkManagerImpl workManager = WorkManagerImpl.getInstance(app);
        for (WorkInfo info : workManager.getWorkInfosForUniqueWork("fcmworker_onstart").get()) {
            // Room refuses queries on the main thread.
            Data input = Executors.newSingleThreadExecutor().submit(
                    () -> workManager.getWorkDatabase().workSpecDao().getWorkSpec(info.getId().toString()).input).get();
            System.out.println("work fcmworker_onstart " + info.getState() + " " + info.getTags() + " input " + input);
        }
    }

    /**
     * Builds one line from the notification's channel, title, text and style template, plus the
     * component and extras of the intent its tap would send.
     */
    private static String describe(Notification notification) {
        return "notification on channel " + notification.getChannelId()
                + ": " + notification.extras.getString(Notification.EXTRA_TITLE)
                + " / " + notification.extras.getString(Notification.EXTRA_TEXT)
                + ", style " + notification.extras.getString(Notification.EXTRA_TEMPLATE)
                + ", tap opens " + shadowOf(notification.contentIntent).getSavedIntent().getComponent().getShortClassName()
                + " with extras " + shadowOf(notification.contentIntent).getSavedIntent().getExtras();
    }

    /**
     * Splits on commas, then at the first '=', so a value may hold '=' but not ','; pieces without
     * '=' are dropped, and a repeated key keeps its last value in its first position. For example
     * "a=1,b,c=x=y" gives {a=1, c=x=y}, and an empty string gives an empty map.
     */
    private static Map<String, String> pairs(String text) {
        Map<String, String> pairs = new LinkedHashMap<>();
        for (String pair : text.split(",")) {
            if (pair.contains("=")) {
                pairs.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
        }
        return pairs;
    }
}
