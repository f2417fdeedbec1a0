package fr.dorladex.foyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 2: the main screen, as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void bridgeLoadsTheServerAndRegistersEveryPlugin() throws Exception {
        MainActivity activity = Hote.lance().get();
        Bridge bridge = activity.getBridge();

        assertEquals("https://localhost:8443", shadowOf(bridge.getWebView()).getLastLoadedUrl());
        for (String plugin : new String[] {"Alarme", "Reveil", "Systeme", "Dictee", "Position", "PushNotifications"}) {
            assertNotNull(plugin, bridge.getPlugin(plugin));
        }
        // A plugin answers the web app through the bridge.
        assertEquals(true, Hote.appel(activity, "Reveil", "check", null).getBoolean("success"));
    }
}
