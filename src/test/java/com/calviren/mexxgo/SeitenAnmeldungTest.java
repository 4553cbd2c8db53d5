/*
 * Drives the app's screens through helpers inherited from AppTestBasis. It covers login-page
 * fields writing straight to Konfig, moving to the login page and back, offline mode and logging
 * out, the side window's chat and log tabs taking in new entries while open, and saving the
 * work-time grid from the options.
 */
package com.calviren.mexxgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Anmeldeseite, Chat- und System-Reiter des Seitenfensters, Arbeitszeit-Raster. */
@RunWith(RobolectricTestRunner.class)
public class SeitenAnmeldungTest extends AppTestBasis {

    @Test public void anmeldungFuehrtZuLoginZurueckUndOffline() {
        View w = wurzel();
        assertNotNull(text(w, "Offline arbeiten"));
        // Die Felder der Server-Seite stehen auf der Anmeldeseite und schreiben nach Konfig.
        EditText benutzer = feld(w, 1);
        // Typing alone stores the user in Konfig; nothing has to be pressed.
        benutzer.setText("1234567");
        assertEquals("1234567", Konfig.benutzer(a));
        assertEquals("127.0.0.1", feld(w, 0).getText().toString());

        klick("Anmelden");
        assertNotNull("SeiteLogin liegt oben", text(wurzel(), "Neue DB"));
        klick("Abbrechen");
        assertNotNull("Abbrechen führt zur Anmeldeseite", text(wurzel(), "Offline arbeiten"));

        // Set to online first, so the check below shows that choosing offline switched it off.
        Daten.online = true;
        klick("Offline arbeiten");
        assertNotNull("Hauptmenü", text(wurzel(), "Beenden"));
        assertFalse(Daten.online);
        assertTrue(Konfig.angemeldet(a));
        // Working offline logs in and uses the user field's value as the device key.
        assertEquals("1234567", MXDatenbank.mobilKey);
        // Beenden führt wieder zur Anmeldeseite, ohne selbst anzumelden.
        klick("Beenden");
        assertNotNull(text(wurzel(), "Offline arbeiten"));
        // Quitting shows the login page and clears the logged-in flag.
        assertFalse(Konfig.angemeldet(a));
    }

    /**
     * The chat window must show a message received before it opened and one received after, and
     * must keep unsent input. The log window must show a line written while it is open.
     */
    @Test public void seitenfensterZeigtChatUndProtokollLaufend() {
        Daten.chatLeeren();
        Daten.chatEmpfangen("Guten Morgen");
        a.seitenfensterZeigen(true);
        warte(300);
        View f = fenster();
        assertNotNull(text(f, "Guten Morgen"));
        // Eine im Hintergrund eingegangene Nachricht erscheint ohne Neuaufbau des Fensters.
        Daten.chatEmpfangen("Bitte Rückruf");
        // The second message arrives after the window is built, so the check passes only if the
        // open window picks it up within this wait.
        warte(1100);
        assertNotNull(text(f, "Bitte Rückruf"));
        // Offline lehnt chatSenden ab: nichts wird als gesendet vermerkt, die Eingabe bleibt.
        Daten.online = false;
        EditText eingabe = feld(f, 0);
        eingabe.setText("Hallo");
        klickIn(f, "Senden");
        // The two received messages are still the only entries, so the rejected send added nothing
        // to the history.
        assertEquals(2, Daten.chatVerlauf.size());
        assertEquals("Hallo", eingabe.getText().toString());

        a.seitenfensterZeigen(false);
        warte(300);
        View s = fenster();
        MXProtokoll.schreib("Test", "Zeile-42");
        // Written while the log window is already open, so the line must appear without reopening
        // it.
        warte(1100);
        assertTrue(textVon(s).contains("Zeile-42"));
    }

    /**
     * Choosing 30 minutes under Options, Network, Work times, Grid saves the value in Konfig,
     * makes it the current grid and shows it in the row.
     */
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
}
