/*
 * Shared setup for the job tests. It loads the Vermittler server configuration from
 * stubs/zentrale.properties, sends its database and chat log into a temporary folder for each
 * test, and starts MainActivity under Robolectric the way the launcher does. Tests drive the UI by
 * finding TextViews by exact text and clicking their nearest clickable ancestor, and by typing
 * into EditTexts chosen by position. The main looper is advanced by hand while background threads
 * run in real time. zentraleWert and zentraleAendern open the server's SQLite file directly to
 * check or change its data.
 */
package com.calviren.mexxgo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calviren.mexxgo.stub.Vermittler;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Gemeinsame Hilfen der Job-Tests: Stand-in auf 127.0.0.1:8080, die App wie vom Launcher
 *  gestartet, Tippen auf Ansichten nach ihrem Text, Eingaben in echte Felder. */
abstract class AppTestBasis {
    /**
     * These credentials are typed on the login page by anmelden.
     */
    static final String BENUTZER = "51234567", PASSWORT = "bau2024";

    /**
     * The folder is created anew for every test, so each test starts with its own server database
     * and chat log.
     */
    @Rule public TemporaryFolder ordner = new TemporaryFolder();
    /** Mehrere Testläufe (auch andere JVMs) teilen sich 127.0.0.1:8080: je Test eine Dateisperre, dann warten, bis der Port frei ist. */
    @Rule public org.junit.rules.TestRule portFrei = (basis, d) -> new org.junit.runners.model.Statement() {
        // The exclusive lock on a shared file in the temp directory is held for the whole test, so
        // other runs block in lock() until it ends. Inside the lock, a bind to port 8080 is tried
        // once a second for up to 120 seconds, because a port just released may still be busy. If
        // time runs out, the test runs anyway.
        @Override public void evaluate() throws Throwable {
            try (java.nio.channels.FileChannel k = java.nio.channels.FileChannel.open(Paths.get(System.getProperty("java.io.tmpdir"), "mexxgo-8080.lock"),
                    java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.WRITE); java.nio.channels.FileLock sperre = k.lock()) {
                for (long ende = System.currentTimeMillis() + 120000; System.currentTimeMillis() < ende; Thread.sleep(1000)) {
                    // The bind succeeds only if the port is free. try-with-resources closes the
                    // socket at once, so the server can take the port.
                    try (java.net.ServerSocket s = new java.net.ServerSocket(8080, 1, java.net.InetAddress.getByName("127.0.0.1"))) { break; }
                    catch (java.io.IOException belegt) { /* weiter warten */ }
                }
                basis.evaluate();
            }
        }
    };
    Vermittler vermittler;
    MainActivity a;

    @Before public void starten() throws Exception {
        // Nie den voreingestellten Server: nur 127.0.0.1.
        RuntimeEnvironment.getApplication().getSharedPreferences("mx.konfig", Context.MODE_PRIVATE).edit()
                .putString("ip", "127.0.0.1").putString("benutzer", "").putString("passwort", "").commit();
        Path stubs = Paths.get("stubs").toAbsolutePath();
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(stubs.resolve("zentrale.properties"), StandardCharsets.UTF_8)) { p.load(r); }
        // These override the paths from the properties file. zentrale() later opens the same
        // zentrale.sqlite.
        p.setProperty("db.datei", ordner.getRoot().toPath().resolve("zentrale.sqlite").toString());
        p.setProperty("chat.datei", ordner.getRoot().toPath().resolve("chat.log").toString());
        vermittler = Vermittler.starte(p, stubs);
        // setup() takes the activity through create, start and resume. Subclasses can change the
        // start through startIntent.
        a = Robolectric.buildActivity(MainActivity.class, startIntent()).setup().get();
        // Advances 2.5 seconds of looper time so the start screen passes.
        warte(2500);   // Startbild
    }

    /** Wie der Launcher startet; die OFFLINE-Verknüpfung überschreibt das. */
    Intent startIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    @After public void stoppen() throws Exception {
        // Logs out before the server stops, with a short real pause so background work can finish.
        MXDienst.abmelden();
        Thread.sleep(300);
        if (vermittler != null) vermittler.stoppe();
    }

    /** Anmeldeseite: Benutzer und Passwort eintippen, anmelden, „Neue DB“ holen, „OK“ → Hauptmenü. */
    void anmeldenMitNeuerDb() throws Exception {
        anmelden(PASSWORT);
        klick("Neue DB");
        // Allows 60 real seconds for the database download before the check fails.
        assertTrue("Datenbank kam nicht an", warteBis(() -> text(wurzel(), "OK") != null, 60000));
        assertFalse(MainActivity.demoModus);
        klick("OK");
        assertNotNull("Hauptmenü", text(wurzel(), "Beenden"));
    }

    /** Anmeldeseite ausfüllen und „Anmelden“; wartet, bis SeiteLogin verbunden ist oder aufgibt. */
    void anmelden(String passwort) throws Exception {
        tippe(feld(wurzel(), 1), BENUTZER);
        tippe(feld(wurzel(), 2), passwort);
        klick("Anmelden");
        // Stops waiting on "OK", on "Zentrale offline" or on any text containing "Fehler". The
        // outcome isn't asserted here; callers check the page themselves.
        warteBis(() -> text(wurzel(), "OK") != null || protokoll().contains("Zentrale offline")
                || protokoll().contains("Fehler"), 40000);
    }

    /** Der Text aller Ansichten der obersten Seite. */
    String protokoll() { return textVon(wurzel()); }

    // ---- Warten

    void warte(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** Lässt den UI-Thread laufen (Hintergrundfäden laufen echt), bis die Bedingung gilt. */
    boolean warteBis(BooleanSupplier bedingung, long ms) throws InterruptedException {
        // The deadline is wall-clock time. Each round advances 100 ms of looper time, then sleeps
        // 50 real ms so background threads make progress. The condition is checked before any
        // waiting, so one that already holds returns true at once.
        long ende = System.currentTimeMillis() + ms;
        while (!bedingung.getAsBoolean()) {
            if (System.currentTimeMillis() > ende) return false;
            warte(100);
            Thread.sleep(50);
        }
        return true;
    }

    // ---- Ansichten

    View wurzel() { return a.findViewById(android.R.id.content); }

    void klick(String t) { klickIn(wurzel(), t); }

    void klickIn(View w, String t) {
        View v = text(w, t);
        assertNotNull("kein „" + t + "“ in: " + textVon(w), v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        warte(1000);
    }

    /**
     * Focus is requested before setText so the field is the active one when its text changes, as
     * with real typing.
     */
    void tippe(EditText f, String t) { f.requestFocus(); f.setText(t); warte(200); }

    /** Fingerstrich nach links über die Zeile (Wischen zum Löschen). */
    void wische(View zeile) {
        long t = android.os.SystemClock.uptimeMillis();
        // Each pair is an action and an x position: down at 250, moves to 150 and 30, up at 30. y
        // stays at 10 and all events share one timestamp, which gives a 220-pixel swipe to the
        // left.
        int[][] zuege = {{MotionEvent.ACTION_DOWN, 250}, {MotionEvent.ACTION_MOVE, 150}, {MotionEvent.ACTION_MOVE, 30}, {MotionEvent.ACTION_UP, 30}};
        for (int[] z : zuege) zeile.dispatchTouchEvent(MotionEvent.obtain(t, t, z[0], z[1], 10, 0));
        warte(1000);
    }

    /** Knopf oder Listeneintrag des zuletzt gezeigten Dialogs. */
    void dialogWahl(String t) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("kein Dialog", d);
        if (d instanceof AlertDialog) {
            AlertDialog ad = (AlertDialog) d;
            // Visible dialog buttons are checked first, then list items through the Robolectric
            // shadow. Anything else falls back to a text search in the dialog's view tree.
            for (int k : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
                Button b = ad.getButton(k);
                if (b != null && b.getVisibility() == View.VISIBLE && t.equals(b.getText().toString())) { b.performClick(); warte(1000); return; }
            }
            CharSequence[] eintraege = shadowOf(ad).getItems();
            if (eintraege != null) for (int i = 0; i < eintraege.length; i++)
                if (t.contentEquals(eintraege[i])) { shadowOf(ad).clickOnItem(i); warte(1000); return; }
        }
        klickIn(d.getWindow().getDecorView(), t);
    }

    /** Die Ansichten des Seitenfensters (Chat/System). */
    View fenster() { return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(); }

    /** Die Ansichten des zuletzt gezeigten Dialogs. */
    View dialog() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

    static TextView text(View v, String t) {
        // EditTexts are skipped so typed field content never counts as a label. The search is
        // depth-first and returns the first exact match.
        if (v instanceof TextView && !(v instanceof EditText) && t.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView r = text(((ViewGroup) v).getChildAt(i), t);
            if (r != null) return r;
        }
        return null;
    }

    static String textVon(View v) {
        // Any TextView, EditTexts included, ends the recursion with its own text. A group joins
        // its children's text, each followed by a newline.
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(textVon(((ViewGroup) v).getChildAt(i))).append('\n');
        return sb.toString();
    }

    /**
     * nr is zero-based in depth-first order over all EditTexts; anmelden uses 1 and 2. An index
     * past the end throws.
     */
    static EditText feld(View w, int nr) {
        List<EditText> l = new ArrayList<>();
        sammle(w, l);
        return l.get(nr);
    }

    private static void sammle(View v, List<EditText> l) {
        if (v instanceof EditText) l.add((EditText) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sammle(((ViewGroup) v).getChildAt(i), l);
    }

    // ---- Zentrale

    /** Erster Wert einer Abfrage an die Datenbank der Zentrale (Stand-in); null ohne Treffer oder bei Fehler. */
    String zentraleWert(String sql, String... werte) {
        // Parameters are bound as strings in order. Any exception, from connecting through
        // reading, gives null.
        try (Connection c = zentrale(); PreparedStatement st = c.prepareStatement(sql)) {
            for (int i = 0; i < werte.length; i++) st.setString(i + 1, werte[i]);
            try (ResultSet r = st.executeQuery()) { return r.next() ? r.getString(1) : null; }
        } catch (Exception e) { return null; }
    }

    /** Schreibt in die Datenbank der Zentrale (Stand-in), wie das Büro. */
    void zentraleAendern(String sql, String... werte) throws Exception {
        // Unlike zentraleWert, errors here reach the caller.
        try (Connection c = zentrale(); PreparedStatement st = c.prepareStatement(sql)) {
            for (int i = 0; i < werte.length; i++) st.setString(i + 1, werte[i]);
            st.executeUpdate();
        }
    }

    /**
     * Each call opens a new connection to the zentrale.sqlite that starten placed in the temporary
     * folder.
     */
    private Connection zentrale() throws Exception {
        org.sqlite.SQLiteDataSource quelle = new org.sqlite.SQLiteDataSource();
        quelle.setUrl("jdbc:sqlite:" + ordner.getRoot().toPath().resolve("zentrale.sqlite"));
        return quelle.getConnection();
    }
}
