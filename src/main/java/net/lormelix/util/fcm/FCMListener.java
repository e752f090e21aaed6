/*
 * Empty interface with no methods, so implementing it requires nothing.
 */
package net.lormelix.util.fcm;

public interface FCMListener {
}
