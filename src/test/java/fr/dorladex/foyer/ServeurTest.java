package fr.dorladex.foyer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.webkit.CookieManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import serveur.ServeurFoyer;

/** Serveur's rules that the read receipts and the position posts rest on. */
@RunWith(RobolectricTestRunner.class)
public class ServeurTest {

    private ServeurFoyer serveur;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        serveur = Hote.serveur();
    }

    @After
    public void tearDown() throws Exception {
        serveur.stop();
        oublie();
    }

    private static void oublie() throws Exception {
        Field cached = Serveur.class.getDeclaredField("cached");
        cached.setAccessible(true);
        cached.set(null, null);
    }

    @Test
    public void postCarriesTheWebViewsIdentity() {
        assertEquals(200, Serveur.post(app, "/api/position", "{\"lat\":48.85661,\"lng\":2.35222,\"acc\":12}"));
        ServeurFoyer.Appel appel = serveur.accepted().get(0);
        assertEquals("s1", appel.session);
        assertEquals("d1", appel.device);
        assertTrue(appel.userAgent, appel.userAgent.endsWith(" FoyerApp"));
        assertEquals("fr.dorladex.foyer", appel.requestedWith);
    }

    @Test
    public void withoutBothSessionCookiesNothingIsSent() {
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().setCookie("https://localhost:8443", "home_session=s1");
        assertEquals(Serveur.SANS_SESSION, Serveur.post(app, "/api/messages/accuse", "{\"etat\":\"recu\"}"));
        assertTrue(serveur.accepted().isEmpty());
    }

    @Test
    public void theServersStatusIsPassedThrough() {
        assertEquals(400, Serveur.post(app, "/api/messages/accuse", "{\"etat\":\"lu\"}"));
        Hote.cookies("s1", "d2");
        assertEquals(409, Serveur.post(app, "/api/position", "{\"lat\":1.00000,\"lng\":2.00000,\"acc\":3}"));
        Hote.cookies("s9", "d1");
        assertEquals(401, Serveur.post(app, "/api/messages/accuse", "{\"etat\":\"recu\"}"));
    }

    @Test
    public void anUnreachableServerIsInjoignable() {
        serveur.stop();
        assertEquals(Serveur.INJOIGNABLE, Serveur.post(app, "/api/messages/accuse", "{\"etat\":\"recu\"}"));
    }

    @Test
    public void configComesFromTheAssetAndOnlyHttpsReplacesTheFallback() throws Exception {
        oublie();
        assertArrayEquals(new String[] {"https://localhost:8443", "FoyerApp"}, Serveur.config(app));
        assertEquals("https://localhost:8443/carte", Serveur.page(app, "/carte"));

        oublie();
        File apk = new File("target/tmp/http-config.apk");
        apk.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/capacitor.config.json"));
            zip.write("{\"server\":{\"url\":\"http://localhost:8080\"},\"appendUserAgent\":\"Autre\"}"
                    .getBytes(StandardCharsets.UTF_8));
        }
        AssetManager assets = AssetManager.class.getDeclaredConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getAbsolutePath());
        Context http = new ContextWrapper(app) {
            @Override public AssetManager getAssets() { return assets; }
        };
        assertArrayEquals(new String[] {"https://serveur.example", "Autre"}, Serveur.config(http));
    }
}
