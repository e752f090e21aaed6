package net.lormelix.notiarch;

/**
 * Receives progress lines while the database is recovered (DBManager.recoverDatabase).
 */
public interface SettingsCallback {
    void onProgress(String status);
}
