/*
 * Turns data messages from Firebase Cloud Messaging into system notifications. onMessageReceived
 * passes the data map to sendNotification, which reads ntitle, nbody, nchannel, nid, nwish and
 * picture_url. nchannel "reset" removes the stored "defernotification" object; any other channel
 * shows a notification unless that object already has an entry for the nid, and nid "1" is
 * recorded, so it is shown once until a reset and MainActivity stops sending welcome parameters.
 * Tapping opens MainActivity with WISH or UPDATEAPP extras when given.
 */
package com.valteren.akra;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    JSONSharedPreferences containerSP = new JSONSharedPreferences();
    /**
     * Stored object reloaded for each message; holds at most the nid 1 entry, since each save
     * writes a one-entry object.
     */
    JSONObject checkIfExist;
    JSONObject singleNotificationObj = new JSONObject();

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // Set here as well because the service can handle a message before MainActivity has run in
        // this process, and the preference and channel names need it.
        GlobalVar.PACKAGE_NAME = getApplicationContext().getPackageName();
        Map<String, String> params = remoteMessage.getData();
        try {
            sendNotification(params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendNotification(Map<String, String> remdata) throws JSONException {
        Bitmap icon = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher);

        Intent intent = new Intent(this, MainActivity.class);
        // Default tap action with request code 0; replaced below when a wish or update applies.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT); //0  requestid

        String ntitle = remdata.get("ntitle"),
                nbody = remdata.get("nbody"),
                nchannel = remdata.get("nchannel"),
                nid = remdata.get("nid"),
                nwish = remdata.get("nwish");

        // A message without nchannel throws AssertionError, which onMessageReceived does not catch
        // since it catches only JSONException.
        if (nchannel == null) {
            throw new AssertionError();
        }
        if (nchannel.equals("reset")) {
            containerSP.remove(getApplicationContext(), "pref_" + GlobalVar.PACKAGE_NAME, "defernotification");
        }
        if (!nchannel.equals("reset")) {
            // A per-nid action makes the intents of different nids unequal, so their
            // PendingIntents do not replace each other's extras.
            intent.setAction("defernotification_" + nid);
            singleNotificationObj = new JSONObject().put("defernotification_" + nid, nid);
            checkIfExist = containerSP.loadJSONObject(getApplicationContext(), "pref_" + GlobalVar.PACKAGE_NAME, "defernotification");
            // Only nid "1" is saved, so other ids show every time they arrive; nid 1 shows once
            // until a "reset" message removes the object.
            if (checkIfExist.isNull("defernotification_" + nid)) {
                if (nid.equals("1")) {
                    containerSP.saveJSONObject(getApplicationContext(), "pref_" + GlobalVar.PACKAGE_NAME, "defernotification", singleNotificationObj);
                }
                // NEW_TASK is needed to start an activity from a service; FLAG_UPDATE_CURRENT puts
                // the new extras on any matching PendingIntent.
                if (nwish != null) {
                    intent.putExtra("WISH", nwish);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    pendingIntent = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT); //1  requestid
                }
                if (nchannel == null) {
                    throw new AssertionError();
                }
                // With both nwish and update, the intent carries both extras and this request code
                // 2 PendingIntent, assigned last, is the one used.
                if (nchannel.equals("update")) {
                    intent.putExtra("UPDATEAPP", GlobalVar.PACKAGE_NAME);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    pendingIntent = PendingIntent.getActivity(this, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT); //2  requestid
                }

                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, nchannel)
                        .setContentTitle(ntitle)
                        .setContentText(nbody)
                        .setAutoCancel(true)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setContentIntent(pendingIntent)
                        .setContentInfo(ntitle)
                        .setOngoing(false)
                        .setLargeIcon(icon)
                        .setColor(Color.RED)
                        .setLights(Color.RED, 1000, 300)
                        .setDefaults(Notification.DEFAULT_VIBRATE)
                        .setSmallIcon(R.drawable.ic_drawer_small);

                // Big-text style is the default and is replaced only if the picture downloads; on
                // an IOException, including a malformed URL, the error is logged and the
                // text-style notification still shows.
                notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(nbody));
                try {
                    String picture_url = remdata.get("picture_url");
                    if (picture_url != null && !"".equals(picture_url)) {
                        URL url = new URL(picture_url);
                        try (InputStream pictureStream = url.openConnection().getInputStream()) {
                            Bitmap bigPicture = BitmapFactory.decodeStream(pictureStream);
                            notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bigPicture).setSummaryText(nbody));
                        }
                    }
                } catch (IOException e) {
                    String err = (e.getMessage() == null) ? "Error occur" : e.getMessage();
                    Log.e("NOPICTURE", err);
                }

                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Channel id is nchannel; creating a channel whose id already exists keeps the
                // importance and other behavior it was first given.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    CharSequence name = "channel_" + GlobalVar.PACKAGE_NAME;
                    String channelId = nchannel;
                    int importance = NotificationManager.IMPORTANCE_DEFAULT;

                    NotificationChannel channel = new NotificationChannel(channelId, name, importance);
                    channel.setDescription("Notification from " + GlobalVar.PACKAGE_NAME);
                    channel.setShowBadge(true);

                    channel.canShowBadge();
                    channel.enableLights(true);
                    channel.setLightColor(Color.RED);

                    channel.enableVibration(true);
                    channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500});

                    // channel id = nchannel, name = "channel_" + package, importance = default
                    notificationManager.createNotificationChannel(channel);
                }
                // nid is the notification id, so a message with the same nid replaces the earlier
                // notification; a non-numeric nid throws NumberFormatException here.
                notificationManager.notify(Integer.parseInt(nid), notificationBuilder.build());
            }
        }
    }
}
