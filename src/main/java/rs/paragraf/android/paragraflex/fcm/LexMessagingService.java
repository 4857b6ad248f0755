/*
 * Receives each incoming Firebase Cloud Messaging push message and passes it, together with this
 * service, to a new LexMessagingHelper for handling.
 */
package rs.paragraf.android.paragraflex.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * {@link FirebaseMessagingService} za primanje novih obavestenja.
 */

public class LexMessagingService extends FirebaseMessagingService {
    public LexMessagingService() {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        LexMessagingHelper lexMessagingHelper = new LexMessagingHelper();
        lexMessagingHelper.handleMessageReceived(this, remoteMessage);
    }
}
