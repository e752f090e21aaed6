package net.lormelix.util.fcm;

/**
 * Declares no methods; FCM ignores registration and its getter returns null.
 */
public interface CloudMsgReceivedListener {
}
