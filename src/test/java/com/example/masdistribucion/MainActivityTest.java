/*
 * Robolectric tests of MainActivity's login flow against a local AppServer, started fresh on a
 * free port before each test and stopped after it. Each test types credentials, clicks login and
 * polls the main looper until the activity finishes or a toast appears. It then checks the started
 * Web intent, the saved preferences, the toasts or the loaded URL. The server address goes into
 * the "server" system property, and the loaded URL is expected to begin with it.
 */
package com.example.masdistribucion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import appserver.AppServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which the next line reads back from the
        // server's address.
        server = AppServer.start(0);
        System.setProperty("server", "http://localhost:" + server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private MainActivity login(String username, String password) throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.emailT)).setText(username);
        ((EditText) activity.findViewById(R.id.passwordT)).setText(password);
        activity.findViewById(R.id.botonLogin).performClick();
        // At most 200 passes of 25 ms, about five seconds. Each pass idles the paused main looper
        // so that work posted to it runs. The loop stops early once the activity finishes or any
        // toast appears.
        for (int i = 0; i < 200 && !activity.isFinishing() && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    @Test
    public void knownUserOpensWebAndIsSaved() throws Exception {
        MainActivity activity = login("ana", "clave1");
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Web.class.getName(), web.getComponent().getClassName());
        assertEquals("ana", web.getStringExtra("username"));
        assertEquals("clave1", web.getStringExtra("password"));
        // Mode 0 is MODE_PRIVATE, so this opens the activity's own preferences file where the
        // login result is expected.
        SharedPreferences saved = activity.getPreferences(0);
        assertTrue(saved.getBoolean("success", false));
        assertEquals("1", saved.getString("id_user", null));
        assertEquals("ana", saved.getString("username", null));
    }

    @Test
    public void wrongPasswordShowsToastAndOpensNothing() throws Exception {
        MainActivity activity = login("ana", "otra");
        assertEquals("Usuario y/o contraseña inválidos, intente de nuevo", ShadowToast.getTextOfLatestToast());
        // A rejected login is expected to empty both input fields.
        assertEquals(0, ((EditText) activity.findViewById(R.id.emailT)).length());
        assertEquals(0, ((EditText) activity.findViewById(R.id.passwordT)).length());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void savedLoginGoesToWebUntilLogOut() throws Exception {
        // Logs in once so the login is saved, then takes that Web intent off the queue so the next
        // check sees only the intent started by the fresh activity below.
        shadowOf(login("ana", "clave1")).getNextStartedActivity();
        // With a saved login, a new MainActivity is expected to start Web straight away without
        // any click.
        Intent intent = shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getNextStartedActivity();
        Web web = Robolectric.buildActivity(Web.class, intent).setup().get();
        // Plain ASCII credentials pass through Uri.encode unchanged, so the expected URL holds
        // them as typed.
        assertEquals(System.getProperty("server") + "/public/AppRequest/AppRequest.php?option=web&user=ana&password=clave1",
                shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
        web.findViewById(R.id.botonCerrar).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
        assertTrue(web.isFinishing());
        // After the close button cleared the saved data, a fresh MainActivity stays open instead
        // of forwarding to Web.
        assertFalse(Robolectric.buildActivity(MainActivity.class).setup().get().isFinishing());
    }

    @Test
    public void unreachableServerShowsToast() throws Exception {
        // Stopping the server first makes the request fail. The app should then show the error
        // toast and leave no dialog showing.
        server.stop(0);
        login("ana", "clave1");
        assertEquals("Error al consultar, intente de nuevo", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
