package rs.paragraf.android.paragraflex.fcm;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import rs.paragraf.android.paragraflex.R;
import rs.paragraf.android.paragraflex.ui.LexActivity;
import rs.paragraf.android.paragraflex.ui.WebResourceActivity;

/**
 * Turns push messages into notifications, and opens the URL that a tapped notification carries.
 */
public class LexMessagingHelper {

    /**
     * Message data keys.
     */
    public static final String KEY_TITLE = "title";
    public static final String KEY_BODY = "body";
    public static final String KEY_URL = "url";

    private static final String CHANNEL_ID = "lex";

    /**
     * Every message uses the same id, so a new notification replaces the previous one.
     */
    private static final int NOTIFICATION_ID = 0;

    public LexMessagingHelper() {
    }

    /**
     * Posts a notification with the message's title and body. Tapping it starts LexActivity with
     * the message's URL in the extra "url". Without a title the app name is shown.
     */
    public void handleMessageReceived(Context context, RemoteMessage message) {
        Map<String, String> data = message.getData();
        String title = data.get(KEY_TITLE);
        if (title == null) {
            title = context.getString(R.string.app_name);
        }

        NotificationManager manager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notification_channel),
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }

        Intent intent = new Intent(context, LexActivity.class);
        intent.putExtra(KEY_URL, data.get(KEY_URL));
        // The message may arrive in a service, outside any task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, flags);

        builder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(data.get(KEY_BODY))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        // getNotification() is the form that exists on every supported API level.
        manager.notify(NOTIFICATION_ID, builder.getNotification());
    }

    /**
     * Opens the URL of a tapped notification in WebResourceActivity, titled with the app name.
     */
    public void handleBackgroundIntentUrl(Activity activity, String url) {
        Intent intent = new Intent(activity, WebResourceActivity.class);
        intent.putExtra(WebResourceActivity.KEY_BUNDLE_URL_RESOURCE, url);
        intent.putExtra(WebResourceActivity.KEY_BUNDLE_TITLE, activity.getString(R.string.app_name));
        activity.startActivity(intent);
    }
}
