/*
 * Turns each incoming Firebase Cloud Messaging notification payload into a local system
 * notification, looking up its icon, title and body in this app's own resources by name. The
 * static counter NOTIFICATION_ID is seeded from the clock when the service is created. It serves
 * as the notification id and the pending-intent request code, and on Android O and later as the
 * channel id too. It is bumped after each message so the next one gets new values. Payload details
 * are logged after posting, and the received and sent callbacks also hand off to the base class.
 */
package tw.com.ralmefen.bncblegateway.Firebase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Objects;

import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Static, so one counter is shared by every instance in the process; onCreate overwrites it
     * and onMessageReceived advances it.
     */
    static public int NOTIFICATION_ID = 1;

    @Override
    public void onCreate() {
        super.onCreate();
        // Dividing milliseconds by 1000 gives a seconds count that fits in an int, so each new
        // service instance starts its ids from a fresh base.
        NOTIFICATION_ID = (int)(System.currentTimeMillis()/1000);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        if (remoteMessage.getNotification() == null) {
            super.onMessageReceived(remoteMessage);
            return;
        }
        // A message without a notification payload shows nothing. The icon name is looked up as
        // a drawable in this package.
        String icon = Objects.requireNonNull(remoteMessage.getNotification()).getIcon();
        // getIdentifier returns 0 when no drawable has that name, and that 0 then becomes the
        // small icon.
        int resourceID = getResources().getIdentifier(icon, "drawable", getPackageName());

        String titleRes = remoteMessage.getNotification().getTitleLocalizationKey();
        // The title key is looked up as a string resource and filled by String.format. The cast to
        // Object[] spreads the String[] across the format arguments instead of passing it as one
        // argument; for example, a resource "Door %1$s opened" with args ["Front"] gives "Door
        // Front opened".
        String title = String.format(this.getString(getResources().getIdentifier(titleRes, "string", getPackageName())),
                (Object[]) remoteMessage.getNotification().getTitleLocalizationArgs());

        String bodyRes = remoteMessage.getNotification().getBodyLocalizationKey();
        String bodyString = String.format(this.getString(getResources().getIdentifier(bodyRes, "string", getPackageName())),
                (Object[]) remoteMessage.getNotification().getBodyLocalizationArgs());

        Intent intent = new Intent();
        // The click action becomes an implicit intent action, so a tap opens whichever activity
        // declares that action in its intent filter.
        intent.setAction(remoteMessage.getNotification().getClickAction());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Using NOTIFICATION_ID as the request code keeps the pending intents of different
        // messages apart; FLAG_ONE_SHOT lets each one fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, NOTIFICATION_ID /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. Each message creates its own channel whose
        // id is the current NOTIFICATION_ID, shown under the app name.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String Channel_ID = String.valueOf(NOTIFICATION_ID);
            String Channel_Name = getString(R.string.app_name);
            int Importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(Channel_ID, Channel_Name, Importance);
            // Configure the notification channel.
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);
            notificationChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The channel id here must match the channel created above; below API 26 no channel is
        // created and the id has no effect.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this,String.valueOf(NOTIFICATION_ID))
                .setSmallIcon(resourceID)
                .setContentTitle(title)
                .setContentText(bodyString)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                .setNumber(0)
                .setChannelId(String.valueOf(NOTIFICATION_ID));

        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());

        ShowMessenge.DbgLog(getClass().getSimpleName(), "onMessageReceived: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            ShowMessenge.DbgLog(getClass().getSimpleName(), "getData(): " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            ShowMessenge.DbgLog(getClass().getSimpleName(), "getTitleLocalizationKey(): " + remoteMessage.getNotification().getTitleLocalizationKey());
            if (remoteMessage.getNotification().getTitleLocalizationArgs() != null) {
                for (String titleArgs : remoteMessage.getNotification().getTitleLocalizationArgs()) {
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "title: " + titleArgs);
                }
            }
            ShowMessenge.DbgLog(getClass().getSimpleName(), "getBodyLocalizationKey(): " + remoteMessage.getNotification().getBodyLocalizationKey());
            if (remoteMessage.getNotification().getBodyLocalizationArgs() != null) {
                for (String bodyArgs : remoteMessage.getNotification().getBodyLocalizationArgs()) {
                    ShowMessenge.DbgLog(getClass().getSimpleName(), "body(): " + bodyArgs);
                }
            }
            ShowMessenge.DbgLog(getClass().getSimpleName(), "getIcon(): " + remoteMessage.getNotification().getIcon());
            ShowMessenge.DbgLog(getClass().getSimpleName(), "getClickAction(): " + remoteMessage.getNotification().getClickAction());
        }
        // Incremented only after posting, so the next message gets a new id, request code and
        // channel instead of replacing this notification.
        NOTIFICATION_ID = NOTIFICATION_ID+1;
        super.onMessageReceived(remoteMessage);
    }

    @Override
    public void onMessageSent(String s) {
        super.onMessageSent(s);
        ShowMessenge.DbgLog(getClass().getSimpleName(), "onMessageSent(): " + s);
    }
}
