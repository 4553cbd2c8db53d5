/*
 * Tests MXDatenbank on a temporary SQLite file. The file is built from the project's schema script
 * and seeded with one supplier address, one project, one unit and two delivery notes. Each test
 * opens that file through MXDatenbank and drives one area: clocking in and out, manual work times,
 * taking delivery-note lines into a daily report, editing and deleting delivery notes, or storing
 * photos. Wherever MXDatenbank produces SQL for the central database, the test runs that SQL twice
 * against a second, fresh schema database and queries the result, which proves the statements
 * execute and can be repeated without adding rows.
 */
package com.calviren.mexxgo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Lieferscheine, Arbeitszeit und Fotos in MXDatenbank, und ihr SQL für die Zentrale. */
@RunWith(RobolectricTestRunner.class)
public class MXDatenbankLieferTest {
    /**
     * Each test gets its own directory, which holds the device database, the photo files and every
     * central database made by zentrale; JUnit removes it after the test.
     */
    @Rule public TemporaryFolder ordner = new TemporaryFolder();
    /**
     * Opened anew in start and closed in ende, so no test sees another's handle.
     */
    private MXDatenbank db;

    @Before
    public void start() throws Exception {
        // mobilKey and the two sets are static on MXDatenbank and outlive a single test
        // (kommenGehenUndHeute changes mobilKey), so they are reset before every test to keep
        // results independent of test order.
        MXDatenbank.mobilKey = "";
        MXDatenbank.eigeneFotosSpiegel = new HashSet<>();
        MXDatenbank.geloeschtVorgemerkt = new HashSet<>();
        // The seed rows are written with a plain SQLiteDatabase handle, which is closed before
        // MXDatenbank opens the same file, so the class finds an existing file with data in it.
        SQLiteDatabase d = schema(new File(ordner.getRoot(), "data_1234.sqlite"));
        d.execSQL("INSERT INTO ADRESSE (ID_ADRESSE, NAME, IST_LIEFERANT) VALUES ('A1', 'Weber Baustoffe', 1)");
        d.execSQL("INSERT INTO PROJEKT (ID_PROJEKT, NUMMER, BEZEICHNUNG) VALUES ('P1', 'P-14', 'Sonnenhof')");
        d.execSQL("INSERT INTO EINHEIT (ID_EINHEIT, KUERZEL) VALUES ('E1', 't')");
        // L1 has a HERKUNFT value and L2 has NULL; later tests rely on this, as only L1 is
        // reported as coming from the app (vonApp, appLieferungenAlle).
        d.execSQL("INSERT INTO LIEFERSCHEIN (ID_LIEFERSCHEIN, DATUM, NUMMER, NAME, ID_LIEFERANT, ID_PROJEKT, HERKUNFT)"
                + " VALUES ('L1', '2026-08-03', 'LS-1', 'Splitt', 'A1', 'P1', 'mexXgo'),"
                + " ('L2', '2026-07-31', 'LS-0448', 'Pflaster', 'A1', 'P1', NULL)");
        d.close();
        db = new MXDatenbank(new File(ordner.getRoot(), "data_1234.sqlite"));
        // Confirms the seeded file was found and opened; ohneDatenbankNeutraleWerte covers a file
        // that does not exist.
        assertTrue(db.offen());
    }

    @After
    public void ende() { db.schliessen(); }

    /** Eine Datenbank aus src/main/sql/schema.sql, wie die Zentrale und demo.sqlite sie haben. */
    private static SQLiteDatabase schema(File f) throws Exception {
        // Runs the schema script in three steps: drop every line whose trimmed text starts with
        // "--", join the rest, split the whole text on ";" and execute each piece.
        SQLiteDatabase d = SQLiteDatabase.openOrCreateDatabase(f, null);
        StringBuilder sb = new StringBuilder();
        // The path is relative, so the tests must run with the module directory as the working
        // directory. Comment lines are removed before splitting so that text inside them never
        // reaches execSQL.
        for (String z : Files.readAllLines(Paths.get("src/main/sql/schema.sql"), StandardCharsets.UTF_8))
            if (!z.trim().startsWith("--")) sb.append(z).append('\n');
        // The length check skips pieces that hold only whitespace, such as the one after the final
        // semicolon.
        for (String s : sb.toString().split(";")) if (s.trim().length() > 0) d.execSQL(s);
        return d;
    }

    /**
     * Makes a fresh central database in a new temporary file and runs the statements once. Callers
     * run them a second time themselves, so each COUNT(*) check of 1 shows the statements can be
     * repeated without adding rows.
     */
    private SQLiteDatabase zentrale(List<String> sql) throws Exception {
        SQLiteDatabase z = schema(ordner.newFile());
        for (String s : sql) z.execSQL(s);
        return z;
    }

    private static String wert(SQLiteDatabase d, String sql) {
        // Returns the first column of the first row as text, or null when the query returns no
        // rows; any later rows are ignored.
        try (Cursor c = d.rawQuery(sql, null)) { return c.moveToFirst() ? c.getString(0) : null; }
    }

    /**
     * Covers clocking in and out. There is no open entry at first, going fails while nothing is
     * open, a second clock-in is refused while one runs, and an open entry produces no SQL.
     */
    @Test
    public void kommenGehenUndHeute() {
        assertNull(db.azOffenId());
        assertFalse(db.azGehen());
        assertTrue(db.azKommen("LA", "MA"));
        String offen = db.azOffenId();
        assertNotNull(offen);
        assertFalse("zweites Kommen, solange eine Zeit läuft", db.azKommen("LA", "MA"));
        assertTrue("eine laufende Zeit geht nicht an die Zentrale", db.azAlsSql(offen).isEmpty());

        assertTrue(db.azGehen());
        assertNull(db.azOffenId());
        List<Daten.AZEintrag> heute = db.azHeute();
        assertEquals(1, heute.size());
        Daten.AZEintrag e = heute.get(0);
        assertEquals(offen, e.id);
        // The end time is stored as five characters, in the same HH:mm form as the manual times
        // below.
        assertEquals(5, e.ende.length());
        // The test spends well under a minute between clocking in and out, so the gross minutes
        // are 0, or 1 if a minute boundary falls in between.
        assertTrue("Brutto-Minuten gespeichert", e.bruttoMin == 0 || e.bruttoMin == 1);
        assertTrue(e.heute);
        assertEquals(new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(new Date()), e.datum);
        assertEquals("MA", e.mitarbeiterId);

        // Zeiten anderer Geräte erscheinen nicht.
        MXDatenbank.mobilKey = "0201234ABCDEFG";
        // An entry is opened under one mobilKey and then the key is switched. azOffenId then finds
        // nothing and azHeute still lists only the first entry, which shows that both lookups
        // filter by the device key.
        assertTrue(db.azKommen("LA", "MA"));
        MXDatenbank.mobilKey = "0209999ZZZZZZZ";
        assertNull(db.azOffenId());
        assertEquals(1, db.azHeute().size());
    }

    /**
     * A manual time across midnight is stored locally with bruttoMin -1 and not sent. In the
     * central copy BRUTTO_MIN becomes 480: from 22:00 to 06:00 is 8 hours × 60. The 30-minute
     * pause is not subtracted, and GESENDET is 1.
     */
    @Test
    public void manuelleZeitAendernLoeschenUndSenden() throws Exception {
        String id = db.azManuellId("22:00", "06:00", 30, "LA", "MA");
        assertNotNull(id);
        Daten.AZEintrag e = db.azHeute().get(0);
        assertEquals("22:00|06:00|30|-1|false", e.beginn + "|" + e.ende + "|" + e.pauseMin + "|" + e.bruttoMin + "|" + e.gesendet);

        List<String> sql = db.azAlsSql(id);
        // Two calls on an unchanged row must give identical statements; the central check below
        // depends on replaying them.
        assertEquals("gleiche Daten, gleicher Text", sql, db.azAlsSql(id));
        SQLiteDatabase z = zentrale(sql);
        // Second run of the same statements; the count must stay at 1.
        for (String s : sql) z.execSQL(s);
        assertEquals("1|480|1", wert(z, "SELECT COUNT(*) || '|' || BRUTTO_MIN || '|' || GESENDET FROM ARBEITSZEIT"));
        z.close();

        assertTrue(db.azAendern(id, "07:00", "16:00", 45));
        e = db.azHeute().get(0);
        assertEquals("07:00|16:00|45", e.beginn + "|" + e.ende + "|" + e.pauseMin);
        // An unknown id returns false rather than throwing, and so does deleting the same id
        // twice.
        assertFalse(db.azAendern("gibt-es-nicht", "07:00", "16:00", 0));
        assertTrue(db.azLoeschen(id));
        assertFalse(db.azLoeschen(id));
        assertTrue(db.azHeute().isEmpty());
    }

    /**
     * The head array has nine fields: formatted date, number, name, supplier name, project as
     * "number - name", an empty field, the origin, the project id and a last empty field.
     */
    @Test
    public void lieferscheinInDenTagesberichtUebernehmen() {
        assertArrayEquals(new String[] { "03.08.2026", "LS-1", "Splitt", "Weber Baustoffe", "P-14 - Sonnenhof", "",
                "mexXgo", "P1", "" }, db.lieferscheinKopf("L1"));
        String pos = db.lieferscheinPositionNeu("L1", "Splitt 2/5", "E1", 18, 24.5, "LVPOS", "");
        // A new position gets a 32-character id; for a delivery note that does not exist the
        // method returns "" instead.
        assertEquals(32, pos.length());
        assertEquals("", db.lieferscheinPositionNeu("fehlt", "x", "E1", 1, 0, "", ""));
        // A delivery note counts as used only once a report line points to it.
        assertFalse(db.lieferscheinBenutzt("L1"));

        Daten.Beleg tb = new Daten.Beleg();
        tb.istRapport = false;
        tb.ohneMuster = true;
        tb.datum = "03.08.2026";
        assertTrue(db.neuerRapport(tb));
        assertTrue(db.detailHinzufuegen(tb.id, false, "M", "Splitt 2/5", 5, "", "", "", null, "", 0, "", "LVPOS", pos, "E1", 24.5));
        // Links the last line of report tb, the one just added with quantity 5, to L1 and its
        // number.
        db.lieferscheinAnLetzteZeile(tb.id, "L1", "LS-1");

        // The position row reads id, text, unit abbreviation, unit id, quantity, remaining
        // quantity, price and LV position. The remaining 13 matches the 18 delivered less the 5
        // taken into the report.
        assertArrayEquals(new String[] { pos, "Splitt 2/5", "t", "E1", "18", "13", "24.5", "LVPOS" },
                db.lieferscheinPositionen("L1").get(0));
        // The boolean must match the kind of report: tb was created with istRapport false, so only
        // false finds the line.
        assertTrue(db.zeileMitKatalog(tb.id, false, pos));
        assertFalse(db.zeileMitKatalog(tb.id, true, pos));
        assertTrue(db.lieferscheinBenutzt("L1"));
        assertFalse(db.lieferscheinBenutzt("L2"));
        // Only L1 appears in these lists; L2 has no origin value and no report line.
        assertEquals(Collections.singletonList("L1"), db.appLieferungenImTagesbericht(tb.id));
        assertEquals(Collections.singletonList("L1"), db.appLieferungenAlle());
        assertEquals("LS-1", db.rapportPositionen(tb.id, false).get(0).lieferschein);
    }

    /**
     * Lists the delivery notes, edits L1's head and supplier and adds a position. It then checks
     * the central SQL for L1, the central delete statements and the local full delete.
     */
    @Test
    public void lieferscheinListeAendernSendenUndLoeschen() throws Exception {
        List<Daten.Beleg> liste = new java.util.ArrayList<>();
        db.lieferungenLaden(liste);
        // L1 carries the later DATUM and comes first. The project line is built as "number -
        // name".
        assertEquals("L1|03.08.2026|true|P-14 - Sonnenhof", liste.get(0).id + "|" + liste.get(0).datum + "|"
                + liste.get(0).vonApp + "|" + liste.get(0).projektZeile);
        assertFalse(liste.get(1).vonApp);
        db.lieferscheinKopfAendern("L1", "LS-2", "Kies");
        // Clearing the supplier must not stop the SQL below from being built or executed.
        db.lieferscheinLieferantSetzen("L1", "");
        db.lieferscheinPositionNeu("L1", "Kies 0/32", "E1", 2.5, 0, "", "");

        List<String> sql = db.lieferscheinAlsSql("L1");
        assertEquals(sql, db.lieferscheinAlsSql("L1"));
        // An unknown delivery note yields an empty list, not an error.
        assertTrue(db.lieferscheinAlsSql("fehlt").isEmpty());
        SQLiteDatabase z = zentrale(sql);
        for (String s : sql) z.execSQL(s);
        // The join shows the edited number and name, the origin kept from the seed, and the
        // quantity of the new position.
        assertEquals("LS-2|Kies|mexXgo|2.5", wert(z, "SELECT l.NUMMER || '|' || l.NAME || '|' || l.HERKUNFT || '|'"
                + " || p.MENGE FROM LIEFERSCHEIN l JOIN LIEFERSCHEIN_POS p ON p.ID_LIEFERSCHEIN = l.ID_LIEFERSCHEIN"));
        // The delete statements are static and need no open device database; afterwards both the
        // head table and the position table are empty.
        for (String s : MXDatenbank.lieferscheinLoeschSql("L1")) z.execSQL(s);
        assertEquals("0", wert(z, "SELECT (SELECT COUNT(*) FROM LIEFERSCHEIN) + (SELECT COUNT(*) FROM LIEFERSCHEIN_POS)"));
        z.close();

        assertTrue(db.lieferscheinLoeschenAlle("L1"));
        // A deleted delivery note still yields a nine-field head, with an empty origin, so callers
        // can index the array without a null check.
        assertEquals(9, db.lieferscheinKopf("L1").length);
        assertEquals("", db.lieferscheinKopf("L1")[6]);
        assertTrue(db.lieferscheinPositionen("L1").isEmpty());
    }

    /**
     * Covers a photo from file to archive record, change counting, reuse of the record for the
     * same file, the own/office flags, central SQL and hiding after a marked deletion.
     */
    @Test
    public void fotoSpeichernLesenUndSenden() throws Exception {
        byte[] bytes = { (byte) 0xFF, (byte) 0xD8, 0x00, 0x27, 0x41 };
        // The photo is passed to fotoInBildMobil by file name only and is written into the same
        // directory as the database file; the missing name on the next line returns "".
        Files.write(new File(ordner.getRoot(), "foto_1.jpg").toPath(), bytes);
        assertEquals("", db.fotoInBildMobil("P1", "Bild 1", "foto_fehlt.jpg"));
        String id = db.fotoInBildMobil("P1", "Bild 1", "foto_1.jpg");
        assertEquals(32, id.length());
        assertArrayEquals(bytes, db.bildDaten(id));
        // bildStand counts changes, starting at "1". Saving an unchanged name leaves it at 1, and
        // a real rename raises it to 2.
        assertEquals("1", db.bildStand(id));
        db.bildAendern(id, "Bild 1", null);
        assertEquals("unverändert zählt nicht", "1", db.bildStand(id));
        db.bildAendern(id, "Zufahrt", null);
        assertEquals("2", db.bildStand(id));
        assertEquals("Zufahrt", db.bildMobilInfo(id)[0]);
        // Nach einem Neustart kennt das Archiv nur die Datei: kein zweiter Datensatz.
        assertEquals(id, db.fotoInBildMobil("P1", "Zufahrt", "foto_1.jpg"));
        // The repeated call with the same file must return the existing id, and the archive must
        // still hold exactly one record.
        assertEquals(1, db.alleBilderMobil().size());

        Daten.Bild b = db.bilderVonProjekt("P1").get(0);
        assertArrayEquals(bytes, b.bytes);
        // A photo counts as from the office while its id is not in eigeneFotosSpiegel.
        assertTrue(b.vomBuero);
        MXDatenbank.eigeneFotosSpiegel = new HashSet<>(Collections.singleton(id));
        assertFalse(db.alleBilderMobil().get(0).vomBuero);
        // Once the id is listed as the device's own photo, alleBilderMobil marks it not from the
        // office and leaves bytes null.
        assertNull(db.alleBilderMobil().get(0).bytes);

        List<String> sql = db.bildMobilAlsSql(id, "LV9");
        // The last statement carries the stored bytes as an SQLite hex blob literal in lower case;
        // hex() in the check below returns upper case.
        assertTrue(sql.get(sql.size() - 1).contains("X'ffd8002741'"));
        SQLiteDatabase z = zentrale(sql);
        for (String s : sql) z.execSQL(s);
        assertEquals("1|Zufahrt|LV9|FFD8002741", wert(z, "SELECT COUNT(*) || '|' || NAME || '|' || ID_LV || '|' || hex(BILD) FROM BILD_MOBIL"));
        z.close();

        // A marked deletion uses the form "TABLE|id"; from then on the photo is hidden from both
        // lookups.
        MXDatenbank.geloeschtVorgemerkt = new HashSet<>(Collections.singleton("BILD_MOBIL|" + id));
        assertNull(db.bildMobilInfo(id));
        assertTrue(db.alleBilderMobil().isEmpty());
    }

    /**
     * A missing file leaves the database closed, and each call returns a neutral value (false,
     * null, "", an empty list or a nine-field array) instead of throwing.
     */
    @Test
    public void ohneDatenbankNeutraleWerte() {
        MXDatenbank zu = new MXDatenbank(new File(ordner.getRoot(), "fehlt.sqlite"));
        assertFalse(zu.offen());
        assertEquals(9, zu.lieferscheinKopf("L1").length);
        assertFalse(zu.azKommen("", "MA"));
        assertNull(zu.azManuellId("07:00", "08:00", 0, "", "MA"));
        assertEquals("", zu.fotoInBildMobil("P1", "x", "foto_1.jpg"));
        assertNull(zu.bildMobilInfo("x"));
        assertTrue(zu.bildMobilAlsSql("x", "").isEmpty());
    }
}
