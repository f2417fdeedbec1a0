package fr.dorladex.foyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1: the app start, as Android creates the Application. */
@RunWith(RobolectricTestRunner.class)
public class FoyerAppTest {

    @Test
    public void startMakesTheCurrentChannelsDropsTheBareOnesAndListensForUnlocks() {
        FoyerApp app = (FoyerApp) RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // An older install left bare channels; the next launch removes them.
        nm.createNotificationChannel(new NotificationChannel("messages", "Messages", NotificationManager.IMPORTANCE_HIGH));
        nm.createNotificationChannel(new NotificationChannel("discret", "Discret", NotificationManager.IMPORTANCE_LOW));
        app.onCreate();

        for (String id : new String[] {"rappels2", "messages2", "taches2"}) {
            assertNotNull(id, nm.getNotificationChannel(id));
        }
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, nm.getNotificationChannel("taches2").getImportance());
        assertNull(nm.getNotificationChannel("messages"));
        assertNull(nm.getNotificationChannel("discret"));
        assertFalse(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_USER_PRESENT)).isEmpty());
    }
}
