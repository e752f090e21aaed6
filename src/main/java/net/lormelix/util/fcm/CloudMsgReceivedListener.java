package net.lormelix.util.fcm;

import java.util.Map;

/**
 * Receives the cloud messages, registered with FCM.registerOnCloudMsgReceivedListener.
 */
public interface CloudMsgReceivedListener {
    /**
     * @param message map whose "data" entry holds the message data (with its "collapse_key")
     */
    void OnCloudMsgReceive(Map<String, Object> message);
}
