/*
 * Receives Firebase Cloud Messaging data messages and acts on the payload's "message" field. A
 * payload that carries "adsUrl" becomes a notification that opens that URL. Any other payload
 * plays the default notification tone and then does one of four things: starts
 * SynchronizationService, sends an in-process payment broadcast, shows a plain notification, or
 * logs it as unknown. Both notification builders share the channelId field and notification id 0.
 * Token refreshes are passed to RegistrationIntentService, which fetches and uploads the token
 * itself.
 */
package com.rallalin.ireappro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.rallalin.ireappro.sync.SynchronizationService;

import java.util.Map;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class MyGcmListenerService extends FirebaseMessagingService {

    /**
     * Channel id shared by both notification paths; on Android O and later the channel is created
     * under this id before every notify, and repeating the call with the same id does not add a
     * second channel.
     */
    private String channelId = "ireappos";

    /**
     * Builds and posts a single high-priority notification whose big-text style shows the full
     * message when expanded; the tap intent has no action or target set.
     */
    private void showNotification(String message) {
        Intent intent = new Intent();
        PendingIntent pendingIntent;
        // From Android 12 (S) a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is
        // added only on those versions.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        else
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder;

        // The builder is created without a channel; PRIORITY_MAX only affects versions before O,
        // while on O and later the channel's IMPORTANCE_HIGH decides how it is shown.
        notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(),
                            R.drawable.ic_launcher))
                    .setContentTitle("iREAP POS Pro")
                    .setContentText(message)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // On O and later a notification must name an existing channel, so the channel is created
        // before notify is called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId(channelId);
            CharSequence channelName = getString(R.string.channel_desc);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Id 0 is also used by showLinkNotification, so each new notification replaces whichever
        // one is currently shown.
        notificationManager.notify(0, notificationBuilder.build());
    }

    /**
     * Same flow as showNotification, but tapping opens adsUrl with ACTION_VIEW; the URL is parsed
     * without any check.
     */
    private void showLinkNotification(String message, String adsUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(adsUrl));

        PendingIntent pendingIntent = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        else
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(),
                            R.drawable.ic_launcher))
                    .setContentTitle("iReap POS Pro")
                    .setContentText(message)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId(channelId);
            CharSequence channelName = getString(R.string.channel_desc);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        notificationManager.notify(0, notificationBuilder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try{
            String from = remoteMessage.getFrom();
            // Only the data map is read; the notification part of the RemoteMessage is never used.
            Map<String, String> dd = remoteMessage.getData();
            String message = dd.get("message");
            String adsUrl = dd.get("adsUrl");
            new StringBuilder().append("From: ").append(from);
            new StringBuilder().append("Message: ").append(message);
            new StringBuilder().append("adsUrl: ").append(adsUrl);
            // The presence of adsUrl alone selects the ad path, so message may be null and the
            // notification then has no text.
            if(adsUrl != null) //This is for ad purpose
                showLinkNotification(message, adsUrl);
            else {
                //This is for common purpose
                //Notification tone
                try {
                    // The tone plays for every non-ad payload, unknown ones included, before the
                    // message is dispatched; a failure is only logged and dispatch continues.
                    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                    r.play();
                } catch (Exception e) {
                    Log.e("MyGcmListenerService", "error when play notification tone");
                }

                // "update" is matched case-sensitively, unlike the payment messages. When the
                // "reset" preference is true, the sync service is started with
                // SYNC_SPECIFIC_KEY=RESET_DATA. The preference is not cleared here, so each later
                // "update" asks for a reset again.
                if("update".equals(message))
                {
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
                    boolean resetData = pref.getBoolean("reset", false);
                    if(resetData) {
                        Intent sync = new Intent(this, SynchronizationService.class);
                        sync.putExtra("SYNC_SPECIFIC_KEY", "RESET_DATA");
                        startService(sync);
                    }
                    else
                        startService(new Intent(this, SynchronizationService.class));
                }
                else if("ping".equals(message))
                    showNotification("Ping received");
                else if ("paymentnotif".equalsIgnoreCase(message)) {
                    // Extras copy order_id, trx_id and status from the payload; a key missing from
                    // the payload becomes a null extra. LocalBroadcastManager delivers only to
                    // receivers registered in this process.
                    Intent ib = new Intent("payment_notification");
                    ib.putExtra("order_id", dd.get("order_id"));
                    ib.putExtra("trx_id", dd.get("trx_id"));
                    ib.putExtra("status", dd.get("status"));
                    LocalBroadcastManager.getInstance(this).sendBroadcast(ib);
                }
                else if(message != null && message.startsWith("content:"))
                {
                    // Drops the 8-character "content:" prefix, e.g. "content:Stock low" shows
                    // "Stock low"; the prefix match is case-sensitive.
                    message = message.substring(8);
                    showNotification(message);
                }
                else if(message != null && message.equalsIgnoreCase("in-app-onboarding"))
                {
                    // Onboarding starts a plain sync with no extra, whatever the "reset"
                    // preference holds.
                    Intent sync = new Intent(this, SynchronizationService.class);
                    startService(sync);
                }
                else if ("xendit_paymentnotif".equalsIgnoreCase(message)) {
                    Intent ib = new Intent("payment_xendit_notification");
                    ib.putExtra("id", dd.get("id"));
                    ib.putExtra("status", dd.get("status"));
                    LocalBroadcastManager.getInstance(this).sendBroadcast(ib);
                }
                else
                    Log.e("MyGcmListenerService", "unknown message");
            }
        }
        catch (Exception e)
        {
            // Any exception in dispatch, including from startService or the notification calls, is
            // logged without its stack trace and swallowed.
            Log.e("MyGcmListenerService", "on message received error");
        }
    }

    @Override
    public void onNewToken(String token) {
        // The new token is not passed along; the started service fetches the current token from
        // FirebaseMessaging on its own.
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
