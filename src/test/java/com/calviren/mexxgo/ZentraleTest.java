/*
 * End-to-end test of the app against the local stub of Vermittler and Zentrale through the real
 * MXDienst. setUp writes the login data into the app's preferences and loads the stub settings. It
 * sends the stub's database and chat log into a per-test temporary folder and shrinks the part
 * size, then starts the stub and the activity. The test logs in, sends an SQL insert and checks it
 * in the stub's SQLite file over JDBC. It then fetches a new database and checks that the app left
 * demo mode with the central data. Callbacks arrive on the main looper, so every wait goes through
 * warte, which pumps it. tearDown logs out before stopping the stub.
 */
package com.calviren.mexxgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.calviren.mexxgo.stub.Vermittler;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Die App über MXDienst/MXVerbindung am Stand-in für Vermittler und Zentrale (127.0.0.1:8080). */
@RunWith(RobolectricTestRunner.class)
public class ZentraleTest {
    private static final String BENUTZER = "51234567", PASSWORT = "bau2024";
    /**
     * Initial value for the result references. A callback that delivers null, meaning success, can
     * then be told apart from no callback yet.
     */
    private static final String KEIN_ERGEBNIS = "—";

    /**
     * Each test gets its own folder, removed afterwards, so the central database never carries
     * over between runs.
     */
    @Rule public TemporaryFolder ordner = new TemporaryFolder();
    private Vermittler vermittler;
    private MainActivity a;
    /**
     * Collects log text passed to MXDienst; StringBuffer's appends are synchronized.
     */
    private final StringBuffer protokoll = new StringBuffer();

    @Before public void start() throws Exception {
        // Nie den voreingestellten Server: nur 127.0.0.1.
        RuntimeEnvironment.getApplication().getSharedPreferences("mx.konfig", Context.MODE_PRIVATE).edit()
                .putString("ip", "127.0.0.1").putString("benutzer", BENUTZER).putString("passwort", PASSWORT).commit();
        // Absolute stubs folder; relative paths in the settings are resolved from it.
        Path stubs = Paths.get("stubs").toAbsolutePath();
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(stubs.resolve("zentrale.properties"), StandardCharsets.UTF_8)) { p.load(r); }
        // The central database and chat log are redirected into the temporary folder, overriding
        // the shared settings file.
        p.setProperty("db.datei", ordner.getRoot().toPath().resolve("zentrale.sqlite").toString());
        p.setProperty("chat.datei", ordner.getRoot().toPath().resolve("chat.log").toString());
        p.setProperty("db.teilgroesse", "40000");   // mehrere Teile je Datenbank
        vermittler = Vermittler.starte(p, stubs);
        // The activity is built only after the preferences are written and the stub is listening.
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After public void stopp() throws Exception {
        // Logs out first, while the stub is still up. The 300 ms pause gives the logout time to
        // reach it before the server stops.
        MXDienst.abmelden();
        Thread.sleep(300);
        vermittler.stoppe();
    }

    @Test public void gesendetesSqlKommtMitDerNeuenDatenbankZurueck() throws Exception {
        // null means logged in. With no real database yet, the app must then be in demo mode.
        assertNull(anmelden(BENUTZER, PASSWORT));
        assertTrue(MainActivity.demoModus);

        // SQL-Strom: in der Zentrale in einer Transaktion angewandt, dann Zustand 6 → Rückmeldung ohne Fehler.
        String id = MXDelphiStrom.neueId();
        AtomicReference<String> gesendet = new AtomicReference<>(KEIN_ERGEBNIS);
        assertTrue(MXDienst.sqlSenden(List.of("INSERT INTO LOHNART (ID_LOHNART, NUMMER, BEZEICHNUNG, STANDARD) VALUES ("
                + MXDelphiStrom.text(id) + ", '130', " + MXDelphiStrom.text("Nachtzuschlag für Bagger") + ", 0);"),
                gesendet::set));
        // Polls up to 30 s until the callback fires. Its null value at 402 means the central side
        // applied the SQL without error.
        assertTrue("SQL nicht abgeholt", warte(() -> !KEIN_ERGEBNIS.equals(gesendet.get()), 30000));
        assertNull(gesendet.get());
        // Reads the stored text directly from the stub's SQLite file, including the non-ASCII "ü".
        assertEquals("Nachtzuschlag für Bagger", zentraleWert("SELECT BEZEICHNUNG FROM LOHNART WHERE ID_LOHNART = ?", id));

        // Neue DB: die Zentrale schickt ihre Datei in Teilen, nimmTeil setzt sie zusammen, die App verlässt die Demo.
        AtomicReference<String> fertig = new AtomicReference<>(KEIN_ERGEBNIS);
        // The completion callback is set before the request, so the report of the finished
        // database is not missed.
        MXDienst.dbFertigCb = fertig::set;
        assertTrue(MXDienst.neueDatenbank(a, protokoll::append));
        assertTrue("Datenbank kam nicht an", warte(() -> !KEIN_ERGEBNIS.equals(fertig.get()), 40000));
        assertNull(fertig.get());
        assertFalse(MainActivity.demoModus);
        assertTrue(a.echteDatenVorhanden());
        boolean zentraleProjekt = false;
        // ORs over all projects; any project with the central number is enough.
        for (Daten.Projekt p : MainActivity.db.projekte()) zentraleProjekt |= "Z-2026-031".equals(p.nr);
        assertTrue("Projekt der Zentrale fehlt", zentraleProjekt);
        // The downloaded database holds the wage type sent earlier, so the central side applied
        // the SQL before sending its file.
        assertTrue("gesendete Lohnart fehlt", MainActivity.db.lohnartGibts(id));
    }

    /** Meldet über MXDienst an und liefert dessen Rückmeldung (null = angemeldet). */
    private String anmelden(String benutzer, String passwort) throws Exception {
        // Starts the login with the activity, the log appender and the result setter, then waits
        // up to 30 s. The sentinel is never returned, since the assertion fails first.
        AtomicReference<String> ergebnis = new AtomicReference<>(KEIN_ERGEBNIS);
        MXDienst.anmelden(a, benutzer, passwort, protokoll::append, ergebnis::set);
        assertTrue("Anmeldung hängt", warte(() -> !KEIN_ERGEBNIS.equals(ergebnis.get()), 30000));
        return ergebnis.get();
    }

    /** Lässt den UI-Thread laufen, bis die Bedingung gilt oder die Zeit um ist. */
    private static boolean warte(BooleanSupplier bedingung, long ms) throws InterruptedException {
        // The condition is checked before the deadline, so a condition already true returns at
        // once without idling. Each round runs the pending main-looper tasks, then sleeps 50 ms so
        // background threads can progress. With ms = 30000 that is at most about 600 rounds.
        long ende = System.currentTimeMillis() + ms;
        while (!bedingung.getAsBoolean()) {
            if (System.currentTimeMillis() > ende) return false;
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return true;
    }

    private String zentraleWert(String sql, String wert) throws Exception {
        // Opens the stub's central SQLite file through sqlite-jdbc, with a new connection for each
        // call that is closed afterwards.
        org.sqlite.SQLiteDataSource quelle = new org.sqlite.SQLiteDataSource();
        quelle.setUrl("jdbc:sqlite:" + ordner.getRoot().toPath().resolve("zentrale.sqlite"));
        try (Connection c = quelle.getConnection(); PreparedStatement st = c.prepareStatement(sql)) {
            st.setString(1, wert);
            // Binds wert as the only parameter and returns the first column of the first row, or
            // null when no row matches.
            try (ResultSet r = st.executeQuery()) { return r.next() ? r.getString(1) : null; }
        }
    }
}
