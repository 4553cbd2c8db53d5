/*
 * Covers the options features against the central server. The chat opens by swiping from the right
 * screen edge, is sent to the server, and receives an answer that raises a notification. The
 * system page shows connection details. Location tracking sends a GPS position once the requested
 * permissions are granted. Server-side effects are read from chat.log in the test folder and by
 * SQL queries. chatAnApp pushes a line from the server side over HTTP.
 */
package com.calviren.mexxgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Chat mit der Zentrale, Systemprotokoll, Ortung. */
@RunWith(RobolectricTestRunner.class)
public class JobOptionenTest extends AppTestBasis {

    @Test public void chatVomRandSendenUndEmpfangen() throws Exception {
        // The permission is granted before login so the incoming answer is allowed to post a
        // notification.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Daten.chatHinweis = null;   // der Hinweis-Haken hängt sonst an der Anwendung eines früheren Tests
        anmelden(PASSWORT);
        klick("OK");
        // Wischen vom rechten Rand nach links öffnet das Seitenfenster mit dem Chat.
        float x = a.getResources().getDisplayMetrics().widthPixels - 3, y = 200;
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x - UI.dp(a, 80), y, 0));
        warte(500);
        View f = fenster();
        assertNotNull(text(f, "Chat"));

        tippe(feld(f, 0), "Grüße von der Baustelle");
        klickIn(f, "Senden");
        Path chat = ordner.getRoot().toPath().resolve("chat.log");
        // The server logs each line as sender, tab, text. lies returns "" until the file exists,
        // so polling just retries.
        assertTrue("Zentrale bekam den Chat nicht", warteBis(() -> lies(chat).contains("von Station 5\tGrüße von der Baustelle"), 30000));

        chatAnApp("Rückruf bis 14 Uhr");
        assertTrue("Antwort nicht im Fenster", warteBis(() -> text(f, "Rückruf bis 14 Uhr") != null, 30000));
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        // The answer must have posted a notification under id 4711, with the chat text as its
        // body.
        Notification n = shadowOf(nm).getNotification(4711);
        assertNotNull("keine Benachrichtigung", n);
        assertEquals("Rückruf bis 14 Uhr", n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test public void systemprotokollUnterOptionen() throws Exception {
        // The log is cleared first, so its contents come only from this login.
        MXProtokoll.leeren();
        anmelden(PASSWORT);
        klick("OK");
        klick("Optionen");
        klick("System");
        String p = protokoll();
        assertTrue(p, p.contains("Firma 1234567 · Station 5 @ 127.0.0.1:8080"));
        assertTrue(p, p.contains("✓ angenommen"));
    }

    @Test public void ortungSendetPositionAnDieZentrale() throws Exception {
        anmeldenMitNeuerDb();
        klick("Optionen");
        klick("Ortung");
        klick("Interval");
        klick("5 Minuten");
        // Picking "5 Minuten" stores the int 5 in Konfig, and the row shows "5".
        assertEquals(5, Konfig.ortungIntervalMin(a));
        assertNotNull("Zeile zeigt den Wert", text(wurzel(), "5"));
        // Ohne Freigabe fragt die App; der Nutzer erlaubt.
        ShadowActivity.PermissionsRequest frage = shadowOf(a).getLastRequestedPermission();
        assertNotNull("keine Frage nach der Freigabe", frage);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(frage.requestedPermissions);
        // The result array has two GRANTED entries, so the app sees every requested permission
        // allowed.
        a.onRequestPermissionsResult(frage.requestCode, frage.requestedPermissions, new int[] {
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
        // A simulated GPS fix. The server check formats LATITUDE to six decimals, and LONGITUDE >
        // 8.54 picks this row.
        Location ort = new Location(LocationManager.GPS_PROVIDER);
        ort.setLatitude(47.376887);
        ort.setLongitude(8.541694);
        ort.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(ort);
        assertTrue("Position nicht in der Zentrale", warteBis(() -> "47.376887".equals(zentraleWert(
                "SELECT printf('%.6f', LATITUDE) FROM ADR_LOCATION WHERE LONGITUDE > 8.54")), 30000));
    }

    /** Wie die Zentrale eine Chat-Zeile an Station 5 schickt (Haken des Stand-ins). */
    private static void chatAnApp(String text) throws Exception {
        // Posts the text as a UTF-8 body to the chat endpoint for station 5. Any status other than
        // 200 fails the test.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8080/stub/chat?station=5").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) { o.write(text.getBytes(StandardCharsets.UTF_8)); }
        assertEquals(200, c.getResponseCode());
    }

    private static String lies(Path p) {
        // A missing file or any read error yields "", keeping the polling condition false rather
        // than throwing.
        try { return Files.exists(p) ? Files.readString(p) : ""; } catch (Exception e) { return ""; }
    }
}
