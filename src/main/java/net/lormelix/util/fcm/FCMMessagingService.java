package net.lormelix.util.fcm;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import net.lormelix.util.HJSON;
import net.lormelix.util.Log;

/**
 * Service for receiving FCM messages and passing them to the registered listener and as a broadcast.
 */
public class FCMMessagingService extends FirebaseMessagingService {
    private final static String TAG = "FCMMessagingService";

    /**
     * Called when message is received (foreground).
     * @param message Remote message the has been received
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        if(data != null)
            data.put("collapse_key", message.getCollapseKey());
        Log.v(TAG, "onMessageReceived, data: " + data);

        CloudMsgReceivedListener listener = FCM.getRegisteredOnCloudMsgReceivedListener();
        if (listener != null){
            HashMap<String, Object> message_map = new HashMap<>();
            message_map.put("data", data);
            // The listener gets a map whose only key is "data".
            listener.OnCloudMsgReceive(message_map);
        }

        // If the JSON conversion fails, it is only logged and no broadcast is sent; the listener
        // has already been called.
        try {
            Intent intent = new Intent("net.lormelix.util.fcm.ACTION_FCM_RECEIVED_MSG");
            // Limits delivery to this app's own receivers.
            intent.setPackage(getPackageName());
            intent.putExtra("data", HJSON.toJSON(data).toString());
            sendBroadcast(intent);
        }catch (Exception e){
            Log.e(TAG, "onMessageReceived, Exception: " + e.getMessage());
        }
    }

    /**
     * Called when Token is being received, or refreshed.
     * @param token New token
     */
    @Override
    public void onNewToken(String token) {
        Log.v(TAG, "onNewToken: " + token);
        if(token != null)
            FCM.setCloudMsgToken(token);

        // Called even for a null token; only storing the token is skipped.
        FCM.sendRegistrationIdToBackend(token);
    }
}
