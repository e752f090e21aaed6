/*
 * Drives FCMMessagingService under Robolectric by building it and feeding handleIntent the intents
 * the messaging host sends. The tests check that a new token is stored and read back through FCM,
 * and that a data message reaches a registered listener as a map and also goes out as an app-local
 * broadcast carrying the data as JSON. setUp drops the cached shared preferences so token storage
 * uses this test's application. tearDown unregisters the listener and clears the token, so the
 * static FCM state starts empty in the next test.
 */
package net.lormelix.util.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FcmTest {

    /** The service as the messaging host runs it: created, then handed the host's intent. */
    private static FCMMessagingService startService() {
        // create() runs the service's onCreate; tests then call handleIntent on the instance
        // directly, with no onStartCommand involved.
        return Robolectric.buildService(FCMMessagingService.class).create().get();
    }

    @Before
    public void setUp() {
        // Preferences of this test's application, not the ones an earlier test cached.
        net.lormelix.util.AppBase.sharedPrefs = null;
    }

    @After
    public void tearDown() {
        FCM.registerOnCloudMsgReceivedListener(null);
        FCM.setCloudMsgToken(null);
    }

    @Test
    public void newTokenFromTheHostIsKept() {
        // Null at the start because tearDown clears the token after every test and setUp drops the
        // cached preferences.
        assertNull(FCM.getCloudMsgToken(null));
        // The NEW_TOKEN action with a token extra is how the messaging library hands a fresh
        // registration token to handleIntent.
        startService().handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-1"));
        assertEquals("token-1", FCM.getCloudMsgToken(null));
    }

    @Test
    public void dataMessageReachesTheListenerAndTheBroadcast() throws Exception {
        // A one-element array lets the lambda store the map it receives, since a lambda may only
        // capture effectively final locals.
        final Map<String, Object>[] received = new Map[1];
        FCM.registerOnCloudMsgReceivedListener(message -> received[0] = message);

        // A RECEIVE intent with a message id and sender is taken as a data message; the test
        // expects title, body and collapse_key all inside the data map.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
        message.putExtra("google.message_id", "msg-1");
        message.putExtra("from", "1234");
        message.putExtra("collapse_key", "news");
        message.putExtra("title", "Hello");
        message.putExtra("body", "World");
        startService().handleIntent(message);

        assertNotNull(received[0]);
        Map<?, ?> data = (Map<?, ?>) received[0].get("data");
        assertEquals("Hello", data.get("title"));
        assertEquals("World", data.get("body"));
        assertEquals("news", data.get("collapse_key"));

        Application app = ApplicationProvider.getApplicationContext();
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // Robolectric records every broadcast of the application, so the list is filtered by
        // action and the last match kept.
        Intent sent = null;
        for (Intent intent : broadcasts)
            if (FCMParent.ACTION_FCM_RECEIVED_MSG.equals(intent.getAction()))
                sent = intent;
        assertNotNull(sent);
        // With the package set to the app's own, the broadcast reaches only receivers inside this
        // app.
        assertEquals(app.getPackageName(), sent.getPackage());
        JSONObject json = new JSONObject(sent.getStringExtra("data"));
        assertEquals("Hello", json.getString("title"));
        assertEquals("World", json.getString("body"));
        assertEquals("news", json.getString("collapse_key"));
    }

    @Test
    public void messageWithoutListenerIsStillBroadcast() {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
        message.putExtra("google.message_id", "msg-2");
        message.putExtra("from", "1234");
        message.putExtra("k", "v");
        startService().handleIntent(message);

        Application app = ApplicationProvider.getApplicationContext();
        // Exactly one matching broadcast is expected: without a listener the message is neither
        // dropped nor sent twice.
        int count = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (FCMParent.ACTION_FCM_RECEIVED_MSG.equals(intent.getAction()))
                count++;
        assertEquals(1, count);
    }
}
