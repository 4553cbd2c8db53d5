package com.calviren.mexxgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Anmeldeseite, Chat- und System-Reiter des Seitenfensters, Arbeitszeit-Raster. */
@RunWith(RobolectricTestRunner.class)
public class SeitenAnmeldungTest {
    private MainActivity a;

    @Before public void start() {
        // Nie den voreingestellten Server: nur 127.0.0.1.
        RuntimeEnvironment.getApplication().getSharedPreferences("mx.konfig", 0).edit()
                .putString("ip", "127.0.0.1").putString("benutzer", "").commit();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        warte(2500);   // Startbild, dann die Anmeldeseite
    }

    @Test public void anmeldungFuehrtZuLoginZurueckUndOffline() {
        View w = wurzel();
        assertNotNull(text(w, "Offline arbeiten"));
        // Die Felder der Server-Seite stehen auf der Anmeldeseite und schreiben nach Konfig.
        EditText benutzer = (EditText) feld(w, 1);
        benutzer.setText("1234567");
        assertEquals("1234567", Konfig.benutzer(a));
        assertEquals("127.0.0.1", ((EditText) feld(w, 0)).getText().toString());

        klick("Anmelden");
        assertNotNull("SeiteLogin liegt oben", text(wurzel(), "Neue DB"));
        klick("Abbrechen");
        assertNotNull("Abbrechen führt zur Anmeldeseite", text(wurzel(), "Offline arbeiten"));

        Daten.online = true;
        klick("Offline arbeiten");
        assertNotNull("Hauptmenü", text(wurzel(), "Beenden"));
        assertFalse(Daten.online);
        assertTrue(Konfig.angemeldet(a));
        assertEquals("1234567", MXDatenbank.mobilKey);
        // Beenden führt wieder zur Anmeldeseite, ohne selbst anzumelden.
        klick("Beenden");
        assertNotNull(text(wurzel(), "Offline arbeiten"));
        assertFalse(Konfig.angemeldet(a));
    }

    @Test public void seitenfensterZeigtChatUndProtokollLaufend() {
        Daten.chatLeeren();
        Daten.chatEmpfangen("Guten Morgen");
        a.seitenfensterZeigen(true);
        warte(300);
        View f = fenster();
        assertNotNull(text(f, "Guten Morgen"));
        // Eine im Hintergrund eingegangene Nachricht erscheint ohne Neuaufbau des Fensters.
        Daten.chatEmpfangen("Bitte Rückruf");
        warte(1100);
        assertNotNull(text(f, "Bitte Rückruf"));
        // Offline lehnt chatSenden ab: nichts wird als gesendet vermerkt, die Eingabe bleibt.
        Daten.online = false;
        EditText eingabe = (EditText) feld(f, 0);
        eingabe.setText("Hallo");
        klickIn(f, "Senden");
        assertEquals(2, Daten.chatVerlauf.size());
        assertEquals("Hallo", eingabe.getText().toString());

        a.seitenfensterZeigen(false);
        warte(300);
        View s = fenster();
        MXProtokoll.schreib("Test", "Zeile-42");
        warte(1100);
        assertTrue(textVon(s).contains("Zeile-42"));
    }

    @Test public void arbeitszeitRasterWirdGespeichert() {
        klick("Offline arbeiten");
        klick("Optionen");
        klick("Netzwerk");
        klick("Arbeitszeiten");
        klick("Raster");
        klick("30 Minuten");
        assertEquals(30, Konfig.azIntervalMin(a));
        assertEquals(30, Konfig.raster());
        assertNotNull("Zeile zeigt den neuen Wert", text(wurzel(), "30"));
    }

    // ---- Hilfen

    private void warte(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    private View wurzel() { return a.findViewById(android.R.id.content); }

    private View fenster() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private void klick(String t) { klickIn(wurzel(), t); warte(1000); }

    private void klickIn(View w, String t) {
        View v = text(w, t);
        assertNotNull("kein " + t, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    private static TextView text(View v, String t) {
        if (v instanceof TextView && !(v instanceof EditText) && t.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView r = text(((ViewGroup) v).getChildAt(i), t);
            if (r != null) return r;
        }
        return null;
    }

    private static String textVon(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(textVon(((ViewGroup) v).getChildAt(i))).append('\n');
        return sb.toString();
    }

    private static EditText feld(View w, int nr) {
        java.util.ArrayList<EditText> l = new java.util.ArrayList<EditText>();
        sammle(w, l);
        return l.get(nr);
    }

    private static void sammle(View v, java.util.List<EditText> l) {
        if (v instanceof EditText) l.add((EditText) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sammle(((ViewGroup) v).getChildAt(i), l);
    }
}
