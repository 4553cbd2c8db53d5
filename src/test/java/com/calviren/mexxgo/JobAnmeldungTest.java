/*
 * Drives MainActivity through the login life cycle against the central server set up by
 * AppTestBasis. The cases are the login page after the splash, a wrong then a right password, a
 * rejected company key, entering the server under options, a new database replacing the demo data,
 * the demo lock on data entry, logout, and sending a pending document. State passes between
 * screens through static fields such as Daten.online, MainActivity.db and MainActivity.demoModus,
 * and through Konfig settings. neuerRapport is the shared path for saving a report.
 */
package com.calviren.mexxgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Start, Anmeldung an der Zentrale, „Neue DB“, offline arbeiten, Beenden, offene Belege. */
@RunWith(RobolectricTestRunner.class)
public class JobAnmeldungTest extends AppTestBasis {

    @Test public void startbildDannAnmeldungOderOfflineInsHauptmenue() throws Exception {
        // With no saved user, the activity built by the base class shows the login page once the
        // splash is gone.
        assertNotNull("Anmeldeseite nach dem Startbild", text(wurzel(), "Offline arbeiten"));
        // Verknüpfung „offline“ mit gespeichertem Benutzer: nach dem Startbild gleich das Hauptmenü.
        Konfig.setBenutzer(a, BENUTZER);
        // The activity is rebuilt with the OFFLINE action after a user was saved. Before the 2500
        // wait only the splash is up, so "Beenden" is absent. After it, the main menu shows
        // without the login page and mobilKey holds the saved user.
        a = Robolectric.buildActivity(MainActivity.class, startIntent().setAction("com.calviren.mexxgo.OFFLINE")).setup().get();
        assertNull("noch das Startbild", text(wurzel(), "Beenden"));
        warte(2500);
        assertNotNull(text(wurzel(), "Beenden"));
        assertNotNull(text(wurzel(), "Offline · Demo-Daten"));
        assertTrue(Konfig.angemeldet(a));
        assertEquals(BENUTZER, MXDatenbank.mobilKey);
    }

    @Test public void anmeldenFalschesPasswortDannRichtig() throws Exception {
        // A wrong password leaves Daten.online false, and the log reports the server offline.
        // "Abbrechen" closes the dialog so the second attempt can start fresh.
        anmelden("falsch");
        assertTrue(protokoll(), protokoll().contains("Zentrale offline"));
        assertFalse(Daten.online);
        klick("Abbrechen");
        anmelden(PASSWORT);
        assertTrue(protokoll(), protokoll().contains("Zentrale online"));
        assertTrue(Daten.online);
    }

    @Test public void falscherFirmenschluesselWirdAbgewiesen() throws Exception {
        // The company key goes into field 1, the field that elsewhere holds BENUTZER. The wait
        // ends on the first "Fehler" in the log, within the 20000 limit.
        tippe(feld(wurzel(), 1), "59999999");
        tippe(feld(wurzel(), 2), PASSWORT);
        klick("Anmelden");
        assertTrue(warteBis(() -> protokoll().contains("Fehler"), 20000));
        assertTrue(protokoll(), protokoll().contains("Anmeldung nicht bestätigt"));
        assertFalse(Daten.online);
        assertFalse(Konfig.angemeldet(a));
        assertNull("kein OK", text(wurzel(), "OK"));
    }

    @Test public void serverUnterOptionenNetzwerk() throws Exception {
        // Clearing the server IP makes the Server page start empty, so the later login can only
        // use what is typed here.
        Konfig.setServerIp(a, "");   // noch kein Server eingetragen
        klick("Offline arbeiten");
        klick("Optionen");
        klick("Netzwerk");
        klick("Server");
        assertEquals("", feld(wurzel(), 0).getText().toString());
        tippe(feld(wurzel(), 0), "127.0.0.1");
        tippe(feld(wurzel(), 1), BENUTZER);
        tippe(feld(wurzel(), 2), PASSWORT);
        // Three back presses leave Server, Netzwerk and Optionen, returning to the main menu,
        // where "Beenden" leads to the login page.
        for (int i = 0; i < 3; i++) { a.onBackPressed(); warte(1000); }
        klick("Beenden");
        // Die Anmeldeseite zeigt die gespeicherten Werte und meldet damit an.
        assertEquals(BENUTZER, feld(wurzel(), 1).getText().toString());
        klick("Anmelden");
        // The "OK" button appears only after a confirmed login, which may take up to the 40000
        // limit.
        assertTrue(warteBis(() -> text(wurzel(), "OK") != null, 40000));
        assertTrue(protokoll(), protokoll().contains("Zentrale online"));
        assertTrue(Daten.online);
    }

    @Test public void neueDbErsetztDieDemo() throws Exception {
        // Precondition: the app starts on demo data.
        assertTrue(MainActivity.demoModus);
        anmeldenMitNeuerDb();
        boolean zentrale = false;
        // The loop ORs over every project, so any project with this number sets the flag.
        for (Daten.Projekt p : Daten.projekte) zentrale |= "Z-2026-031".equals(p.nr);
        assertTrue("Projekt der Zentrale fehlt", zentrale);
        assertTrue(a.echteDatenVorhanden());
    }

    @Test public void demoSperrtErfassungEchteDatenOfflineNicht() throws Exception {
        klick("Offline arbeiten");
        neuerRapport();
        // In demo mode, saving is blocked by a dialog and nothing is queued, so the pending count
        // stays 0.
        assertNotNull("Demo-Sperre", text(dialog(), "Nur Demo-Daten"));
        dialogWahl("OK");
        assertEquals(0, MainActivity.db.offeneAnzahl());
        // Two back presses leave the form and the Rapporte page.
        for (int i = 0; i < 2; i++) { a.onBackPressed(); warte(1000); }
        klick("Beenden");
        // Once a new database supplies real data, the same offline save queues exactly one
        // document of type "Rapport".
        anmeldenMitNeuerDb();
        klick("Beenden");
        klick("Offline arbeiten");
        assertNotNull(text(wurzel(), "Offline"));
        neuerRapport();
        a.onBackPressed(); warte(1000);
        assertNotNull(text(wurzel(), "1 Beleg offen"));
        assertEquals("Rapport", MainActivity.db.offeneBelege().get(0).typ);
    }

    @Test public void beendenMeldetAb() throws Exception {
        anmelden(PASSWORT);
        klick("OK");
        assertNotNull(text(wurzel(), "Online"));
        klick("Beenden");
        assertNotNull("Anmeldeseite", text(wurzel(), "Offline arbeiten"));
        assertFalse(Daten.online);
        assertFalse(Konfig.angemeldet(a));
        // Logout from the server connection is checked by polling, because the connection may
        // still report a login right after the click.
        assertTrue(warteBis(() -> !MXDienst.verbindung.angemeldet(), 5000));
    }

    @Test public void offenerBelegWirdAusDerListeGesendet() throws Exception {
        anmeldenMitNeuerDb();
        klick("Beenden");
        klick("Offline arbeiten");
        // The report is tied to a project and an LV from the central data, and it is saved offline
        // so it stays pending.
        neuerRapport("Projekt", "Z-2026-031 - Neubau Feuerwehrhaus Weingarten", "LV", "Feuerwehrhaus Weingarten — Erd- und Fundamentarbeiten");
        a.onBackPressed(); warte(1000);
        assertNotNull(text(wurzel(), "1 Beleg offen"));
        String id = MainActivity.db.offeneBelege().get(0).id;
        klick("Beenden");
        anmelden(PASSWORT);
        klick("OK");
        assertNotNull(text(wurzel(), "Online"));
        // Sending from the pending list. The central count for the saved id must reach 1, then the
        // local pending count must drop to 0.
        klick("1 Beleg offen");
        klick("Senden");
        assertTrue("Zentrale hat den Rapport nicht", warteBis(() -> "1".equals(zentraleWert("SELECT COUNT(*) FROM RAPPORT WHERE ID_RAPPORT = ?", id)), 40000));
        assertTrue(warteBis(() -> MainActivity.db.offeneAnzahl() == 0, 10000));
    }

    /** Rapporte → „+“ → (Projekt, LV wählen) → „Save“; die Seite „Rapporte“ bleibt oben. */
    private void neuerRapport(String... wahl) {
        klick("Rapporte");
        klick("+");
        // The clicks run in order between "+" and "Save", e.g. Projekt, project name, LV, LV name.
        // With no arguments, the report is saved without a project.
        for (String w : wahl) klick(w);
        klick("Save");
    }
}
