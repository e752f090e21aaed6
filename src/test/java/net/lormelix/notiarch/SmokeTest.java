package net.lormelix.notiarch;

import static org.junit.Assert.assertEquals;

import androidx.test.core.app.ApplicationProvider;
import android.app.Application;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        Application app = ApplicationProvider.getApplicationContext();
        assertEquals("Notification Archive", app.getString(R.string.app_name));
    }
}
