/*
 * Tests how MXDatenbank opens and takes in its file, and how it reads master data from a demo
 * database built from schema.sql and then demo.sql. One test feeds a whole database file in three
 * chunks, one of them sent twice, and checks that the file is replaced while an unsent local
 * report and its MOBIL_INFO row are kept. One starts MainActivity without a real file and expects
 * the demo. One reads projects, LVs, price and quantity rules, quantities and calculation shares.
 * MXDatenbank keeps static sets across tests, so they are reset first.
 */
package com.calviren.mexxgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Lebenszyklus und Übertragung der Datenbank, Stammdaten und LV-Regeln auf den Demo-Daten. */
@RunWith(RobolectricTestRunner.class)
public class MXDatenbankStammTest {
    /**
     * Every database file of a test is created here and removed afterwards.
     */
    @Rule public TemporaryFolder ordner = new TemporaryFolder();

    @Before
    public void start() {
        // Static state on MXDatenbank, reset so no earlier test's key or photo sets leak in.
        MXDatenbank.mobilKey = "";
        MXDatenbank.fotosLokalVorrang = new HashSet<>();
        MXDatenbank.eigeneFotosSpiegel = new HashSet<>();
        MXDatenbank.geloeschtVorgemerkt = new HashSet<>();
    }

    /** Eine Datei aus src/main/sql (schema.sql, dann demo.sql), wie sie die Zentrale und demo.sqlite haben. */
    private File demoDatei(String name) throws Exception {
        // Builds the named file from the two scripts and closes it, so callers can read its bytes
        // or open it themselves.
        File f = new File(ordner.getRoot(), name);
        SQLiteDatabase d = SQLiteDatabase.openOrCreateDatabase(f, null);
        // schema.sql runs first because demo.sql inserts into the tables it creates; each script
        // is stripped of "--" lines and split on ";".
        for (String datei : new String[] { "schema.sql", "demo.sql" }) {
            StringBuilder sb = new StringBuilder();
            for (String z : Files.readAllLines(Paths.get("src/main/sql", datei), StandardCharsets.UTF_8))
                if (!z.trim().startsWith("--")) sb.append(z).append('\n');
            for (String s : sb.toString().split(";")) if (s.trim().length() > 0) d.execSQL(s);
        }
        d.close();
        return f;
    }

    /**
     * Feeds a full database in three chunks, sending the first chunk twice. Only the last chunk
     * completes the transfer, and the new file must keep the report that had not been sent.
     */
    @Test
    public void datenbankInTeilenMitDoppeltemTeilWirdEingesetztUndBehaeltOffeneBelege() throws Exception {
        // The bytes of a complete schema plus demo database, which play the part of what the
        // central database sends.
        byte[] voll = Files.readAllBytes(demoDatei("zentrale.sqlite").toPath());
        File echt = new File(ordner.getRoot(), "data_1234.sqlite");
        MXDatenbank db = new MXDatenbank(echt);
        assertFalse(db.offen());
        // The constructor on a missing path leaves the database closed and creates no file.
        assertFalse("eine fehlende Datei wird nicht angelegt", echt.exists());

        // Vorher lokal: ein noch nicht gesendeter Rapport in der alten Datei des Benutzers.
        SQLiteDatabase alt = SQLiteDatabase.openOrCreateDatabase(echt, null);
        // The old device file holds only a minimal RAPPORT table with one row.
        alt.execSQL("CREATE TABLE RAPPORT (ID_RAPPORT TEXT PRIMARY KEY, NAME TEXT)");
        alt.execSQL("INSERT INTO RAPPORT VALUES ('R1', 'lokal offen')");
        alt.close();
        // Opening through MXDatenbank has to happen before the next insert, because this test
        // never creates MOBIL_INFO itself and the insert below writes to it.
        MXDatenbank lokal = new MXDatenbank(echt);
        assertTrue(lokal.offen());
        lokal.schliessen();
        alt = SQLiteDatabase.openDatabase(echt.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // The row is marked changed and not sent, with STAND 3; the checks at the end expect this
        // value to survive.
        alt.execSQL("INSERT INTO MOBIL_INFO (TABELLE, ID, GEAENDERT, GESENDET, STAND) VALUES ('RAPPORT', 'R1', 1, 0, 3)");
        alt.close();

        // Integer cut points: for a length of 3001, d1 is 1000 and d2 is 2000, so the parts are
        // 0–1000, 1000–2000 and 2000–3001, and the last part takes the remainder.
        int d1 = voll.length / 3, d2 = 2 * voll.length / 3;
        byte[][] teile = { Arrays.copyOfRange(voll, 0, d1), Arrays.copyOfRange(voll, d1, d2),
                Arrays.copyOfRange(voll, d2, voll.length) };
        // nimmTeil returns true only when the last of the three parts arrives. letzterTeilNeu
        // tells a first copy of a part from a repeat, which is dropped.
        assertFalse(db.nimmTeil("T1", teile[0], 3, null));
        assertTrue(db.letzterTeilNeu);
        assertFalse(db.nimmTeil("T1", teile[0], 3, null));
        assertFalse("doppelter Teil fällt weg", db.letzterTeilNeu);
        assertFalse(db.nimmTeil("T1", teile[1], 3, null));
        assertTrue(db.nimmTeil("T1", teile[2], 3, null));
        assertTrue(MXDatenbank.vorhanden(echt));

        // Reopening must find the new file in place and no ".neu" file left beside it.
        db.schliessen();
        db = new MXDatenbank(echt);
        assertTrue(db.offen());
        assertFalse(new File(echt.getPath() + ".neu").exists());
        assertEquals(3, db.projekte().size());
        // The replaced file has the schema's tables, not just the one-table local file.
        assertTrue(db.hatSpalten("ADR_LOCATION", "ID_ADR_LOCATION", "ID_ADRESSE", "LATITUDE", "LONGITUDE", "DATUM"));
        // Opened read-only and separately, to read rows that MXDatenbank does not list: the local
        // report and its STAND.
        SQLiteDatabase neu = SQLiteDatabase.openDatabase(echt.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            assertEquals(1, android.database.DatabaseUtils.longForQuery(neu,
                    "SELECT COUNT(*) FROM RAPPORT WHERE ID_RAPPORT = 'R1'", null));
            assertEquals(3, android.database.DatabaseUtils.longForQuery(neu,
                    "SELECT STAND FROM MOBIL_INFO WHERE ID = 'R1'", null));
        } finally {
            neu.close();
            db.schliessen();
        }
    }

    /**
     * With no real file, opening after login must not create one or open the database. A garbled
     * transfer must not count as real data, and dbAktivOeffnen then falls back to the demo.
     */
    @Test
    public void ohneEchteDateiOeffnetDieAppDieDemoAuchNachDemLogin() throws Exception {
        android.content.Context c = org.robolectric.RuntimeEnvironment.getApplication();
        Konfig.setServerIp(c, "127.0.0.1");
        Konfig.setBenutzer(c, "0201234ABCDEFG");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The real file is deleted so the test does not depend on what an earlier run left behind.
        File echt = a.echtDbDatei();
        echt.delete();
        a.dbLoginOeffnen();
        assertFalse(MainActivity.db.offen());
        assertFalse(echt.exists());
        // Ein verstümmelter Empfang setzt nichts ein.
        assertFalse(MainActivity.db.nimmTeil(null, new byte[200], 1, null));
        // The chunk just offered is a single part of 200 zero bytes with no id, and nimmTeil
        // rejects it, so no real data counts as present afterwards.
        assertFalse(a.echteDatenVorhanden());
        a.dbAktivOeffnen();
        assertTrue(MainActivity.demoModus);
        assertTrue(MainActivity.db.offen());
        // The demo's first project has a name starting with "Demo", which shows the demo file is
        // the one opened.
        assertTrue(Daten.projekte.get(0).name.startsWith("Demo"));
    }

    /**
     * Reads the demo's projects in their returned order (the template project, the commercial
     * project, then Sonnenhof) and then the LV data that loads on demand.
     */
    @Test
    public void projekteLvUndIhreRegelnAufDenDemoDaten() throws Exception {
        MXDatenbank db = new MXDatenbank(demoDatei("demo.sqlite"));
        List<Daten.Projekt> projekte = db.projekte();
        Daten.Projekt muster = projekte.get(0), gewerbe = projekte.get(1), sonnenhof = projekte.get(2);
        assertEquals("P-2026-014", sonnenhof.nr);
        assertTrue(muster.istMuster && !sonnenhof.istMuster);
        assertEquals("04.05.2026", sonnenhof.beginn);

        // LVs load lazily; lvGeladen is set and the titles appear only after this call.
        db.lvNachladen(sonnenhof);
        assertTrue(sonnenhof.lvGeladen);
        assertEquals(2, sonnenhof.lv.size());
        Daten.LVTitel erd = sonnenhof.lv.get(0);
        assertEquals("Erdarbeiten", erd.name);
        Daten.LVPos aushub = erd.positionen.get(2);
        // Each position refers back to its LV title through lvListe.
        assertEquals(erd.id, aushub.lvListe);
        assertEquals(54.0, aushub.mengeMassen, 0);
        // langtextAnzeige returns the text as displayed, including the en dash and the line break.
        assertEquals("Bodenaushub Klasse 3\u20135 für Gräben,\nAushub laden und seitlich lagern.",
                db.langtextAnzeige(aushub.id, aushub.langtext));

        // Preise: das LV selbst oder sein Projekt gibt sie frei; Menge aus Massen nur wo eingestellt.
        db.lvNachladen(gewerbe);
        db.lvNachladen(muster);
        // Prices are allowed for the Sonnenhof LV and the template LV but not for the commercial
        // project's LV; an empty id gives false.
        assertTrue(db.preiseFreiLv(erd.id));
        assertFalse(db.preiseFreiLv(gewerbe.lv.get(0).id));
        assertTrue(db.preiseFreiLv(muster.lv.get(0).id));
        assertFalse(db.preiseFreiLv(""));
        assertTrue(db.lvMengeAusMassen(erd.id));
        assertFalse(db.lvMengeAusMassen(gewerbe.lv.get(0).id));

        // Massen der Standardgruppe; ein fehlender Wert kommt aus der Formel.
        Daten.LVPos oberboden = erd.positionen.get(1);
        // Loads the quantities of the default group: three rows, the first a header. They add up
        // to 420, with one value filled in from its formula.
        db.massenNachladen(oberboden);
        assertEquals(3, oberboden.massen.size());
        assertTrue(oberboden.massen.get(0).kopf);
        assertEquals(420.0, oberboden.massenSumme(), 1e-9);

        // Kalk-Wahl: [0] = LV-Position, [3] = Kalk-Zeile; abweichender Vergleichspreis bleibt sichtbar.
        List<String[]> lohn = db.kalkAnteile(erd.id, "L");
        // kalkAnteile for type "L" gives two rows; field 0 is the LV position id and field 6 a
        // comma-formatted comparison price.
        assertEquals(2, lohn.size());
        assertEquals(oberboden.id, lohn.get(0)[0]);
        assertEquals("52,00", lohn.get(1)[6]);
        // An unknown LV id gives null rather than throwing.
        assertNull(db.lvTitel("unbekannt"));
        assertNotNull(db.standardLohnart());
        assertEquals(3, db.ressourcen(true, false).size());
        db.schliessen();
    }
}
