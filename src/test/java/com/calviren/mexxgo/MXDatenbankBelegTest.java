/*
 * Tests MXDatenbank directly, without UI, on a database file built from the project's schema and
 * demo scripts plus a few fixed project, LV and position rows. Reports (Rapporte) and daily
 * reports are created through neuerRapport, given rows, fixed, unlocked and deleted. The lock
 * rules are then checked after markiereGesendet. The SQL from belegAlsSql is replayed into a
 * second, schema-only database to show that it rebuilds the same header and rows. The key and sets
 * on MXDatenbank are static, shared state, so oeffnen resets them before it opens the database.
 */
package com.calviren.mexxgo;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rapporte und Tagesberichte in MXDatenbank: Anlegen, Festsetzen, Zeilen, SQL für die Zentrale, Buchführung. */
@RunWith(RobolectricTestRunner.class)
public class MXDatenbankBelegTest {

    private File ordner;
    private MXDatenbank db;

    /** Führt ein SQL-Skript aus (Anweisungen an ';' außerhalb von Texten getrennt, "--"-Kommentare entfallen). */
    static void skript(SQLiteDatabase d, String pfad) throws Exception {
        // The file is read whole as UTF-8 and scanned character by character, keeping track of
        // whether the scan is inside a single-quoted text.
        String s = new String(Files.readAllBytes(Paths.get(pfad)), StandardCharsets.UTF_8);
        StringBuilder a = new StringBuilder();
        boolean text = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A "--" inside quotes stays part of the text. Outside quotes, everything up to the
            // line break is skipped, and the loop's increment then steps over the break.
            if (!text && c == '-' && s.startsWith("--", i)) {
                while (i < s.length() && s.charAt(i) != '\n') i++;
                continue;
            }
            // A doubled quote '' inside a text toggles the state twice and so leaves it unchanged,
            // which keeps escaped quotes working.
            if (c == '\'') text = !text;
            if (c == ';' && !text) {
                // Blank pieces, such as the space between two semicolons or after a comment, are
                // not passed to execSQL.
                if (a.toString().trim().length() > 0) d.execSQL(a.toString());
                a.setLength(0);
            } else a.append(c);
        }
    }

    private File neueDatei(String name) throws Exception {
        File f = new File(ordner, name);
        SQLiteDatabase d = SQLiteDatabase.openOrCreateDatabase(f, null);
        skript(d, "src/main/sql/schema.sql");
        // Only files whose name starts with "data" get the demo data and test rows. The central
        // file gets the schema alone, so replayed SQL starts from empty tables.
        if (name.startsWith("data")) {
            skript(d, "src/main/sql/demo.sql");
            d.execSQL("INSERT INTO PROJEKT (ID_PROJEKT, NUMMER, BEZEICHNUNG) VALUES ('TP1', 'P-1', 'Hof')");
            d.execSQL("INSERT INTO LV (ID_LV, ID_PROJEKT, NUMMER, BEZEICHNUNG) VALUES ('TLV1', 'TP1', '01', 'Erdarbeiten')");
            // TP0 is flagged MUSTER = 1 and TLV0 belongs to it. The empty report in
            // sendeHindernisNurOhneProjektOderLv relies on this sample project and its "M, Regie"
            // LV.
            d.execSQL("INSERT INTO PROJEKT (ID_PROJEKT, NUMMER, BEZEICHNUNG, STATUS, STATUS_TEXT, MUSTER)"
                    + " VALUES ('TP0', 'A-0', 'Muster', 1, 'In Bearbeitung', 1)");
            d.execSQL("INSERT INTO LV (ID_LV, ID_PROJEKT, NUMMER, BEZEICHNUNG, STATUS) VALUES ('TLV0', 'TP0', 'M', 'Regie', 'Muster')");
            d.execSQL("INSERT INTO LV_POS (ID_LV_POS, ID_LV, NUMMER, KURZTEXT) VALUES ('TPOS1', 'TLV1', '01.0010', 'Aushub')");
        }
        d.close();
        return f;
    }

    @Before
    public void oeffnen() throws Exception {
        ordner = RuntimeEnvironment.getApplication().getFilesDir();
        // These are static fields, so they are reset before every test; otherwise one test's stamp
        // or deletion marks would carry over into the next.
        MXDatenbank.mobilKey = "0815ABCDEFG";
        MXDatenbank.stempelBelege = new HashSet<>();
        MXDatenbank.geloeschtVorgemerkt = new HashSet<>();
        db = new MXDatenbank(neueDatei("data_0815.sqlite"));
        assertTrue(db.offen());
    }

    @After
    public void schliessen() {
        db.schliessen();
    }

    private Daten.Beleg rapport(boolean mitProjekt, boolean mitLv) {
        Daten.Beleg b = new Daten.Beleg();
        b.datum = "31.07.2026";
        b.nummer = "R-1";
        b.name = "Zufahrt";
        // With ohneMuster set, a report without a project stays without one. An empty Beleg left
        // at the default is given the sample project instead, as
        // sendeHindernisNurOhneProjektOderLv shows.
        b.ohneMuster = !mitProjekt;
        if (mitProjekt) {
            // Only the id links the report to the project; the other constructor values stay
            // blank.
            b.projektObj = new Daten.Projekt("", "", "", 0, "", "");
            b.projektObj.id = "TP1";
        }
        if (mitLv) {
            b.lvObj = new Daten.LVTitel("", "");
            b.lvObj.id = "TLV1";
        }
        assertTrue(db.neuerRapport(b));
        // neuerRapport fills in the new id, which must be 32 characters long.
        assertEquals(32, b.id.length());
        return b;
    }

    private Daten.Beleg tagesbericht(boolean ohneProjekt) {
        Daten.Beleg b = new Daten.Beleg();
        // With istRapport false, neuerRapport creates a daily report whose first row is taken from
        // the header's resource, times and quantity.
        b.istRapport = false;
        b.datum = "01.08.2026";
        b.ohneMuster = ohneProjekt;
        b.ressource = new Daten.Ressource();
        b.ressource.id = "TRES1";
        b.ressource.name = "M. Berg";
        b.zeitVon = "07:00";
        b.zeitBis = "16:00";
        b.menge = 8.5;
        assertTrue(db.neuerRapport(b));
        return b;
    }

    private Daten.Beleg geladen(String tabelle, String id) {
        List<Daten.Beleg> liste = new ArrayList<>();
        // Loads the whole table and searches it by id. A null result means the report is absent or
        // hidden, as with reports marked for deletion.
        db.belegeLaden(tabelle, liste);
        for (Daten.Beleg b : liste) if (b.id.equals(id)) return b;
        return null;
    }

    @Test
    public void rapportUndTagesberichtMitZeilenAnlegenUndLesen() {
        Daten.Beleg r = rapport(true, true);
        // The long overload also takes the unit, the text and the LV position. TPOS1 links the row
        // to position 01.0010, which positionText then shows together with its short text.
        assertTrue(db.detailHinzufuegen(r.id, true, "LS", "Aushub", 5.5, "", "", "", "", "m³", 0, "Graben", "TPOS1", "", ""));
        Daten.Beleg gelesen = geladen("RAPPORT", r.id);
        assertEquals("Zufahrt", gelesen.titel);
        assertEquals("31.07.2026", gelesen.datum);
        // The project line joins number and name with " - ", while the LV line uses ", ".
        assertEquals("P-1 - Hof", gelesen.projektZeile);
        assertEquals("01, Erdarbeiten", gelesen.lv);
        assertTrue(gelesen.vonApp && !gelesen.gesendet && !gelesen.gesperrt && !gelesen.abgeschlossen());
        Daten.RapportPos p = db.rapportPositionen(r.id, true).get(0);
        assertEquals("01.0010 Aushub", p.positionText);
        assertEquals(5.5, p.menge, 0);
        assertEquals("m³", p.einheit);

        // Öffnen und unverändert sichern ist keine Änderung; eine echte Änderung schon.
        assertFalse(db.rapportAendern(gelesen));
        gelesen.name = "Zufahrt Nord";
        assertTrue(db.rapportAendern(gelesen));
        assertEquals("Zufahrt Nord", geladen("RAPPORT", r.id).titel);

        // Tagesbericht: die erste Zeile aus dem Kopf, dann Material (ohne Zeiten), Pause und Position für alle.
        Daten.Beleg tb = tagesbericht(true);
        assertTrue(db.detailHinzufuegen(tb.id, false, "M", "Schotter", 2, "07:00", "08:00", "", null, "", 0, "", "",
                "KAT1", "", 24.5));
        db.zeilenErgaenzen(tb.id, 0.5, "TPOS1");
        List<Daten.RapportPos> zeilen = db.rapportPositionen(tb.id, false);
        // There are two rows: the one taken from the header and the material row.
        assertEquals(2, zeilen.size());
        assertEquals("L", zeilen.get(0).ke);
        assertEquals("07:00", zeilen.get(0).von);
        // The header's 8.5 is used as the quantity; it is not worked out from 07:00-16:00.
        assertEquals(8.5, zeilen.get(0).menge, 0);
        // The material row's 07:00 and 08:00 were dropped and are stored as empty.
        assertEquals("", zeilen.get(1).von);
        assertEquals(0.5, zeilen.get(1).pause, 0);
        assertEquals("TPOS1", zeilen.get(1).idLvPos);
        // Counts the rows that use TRES1 in this report, here 1, the row from the header.
        assertEquals(1, db.ressourceImBericht(tb.id, "TRES1"));
        // A daily report without a project gets an empty project line instead of the sample
        // project.
        assertEquals("", geladen("TAGESBERICHT", tb.id).projektZeile);
    }

    @Test
    public void sendeHindernisNurOhneProjektOderLv() {
        // A null result means nothing blocks sending.
        assertNull(db.belegSendeHindernis(rapport(true, true).id, true));
        assertEquals("Kein LV gewählt.", db.belegSendeHindernis(rapport(true, false).id, true));
        assertEquals("Kein Projekt gewählt.", db.belegSendeHindernis(rapport(false, false).id, true));
        // Mit LV, aber ohne Projekt: belegProjektSicherstellen trägt das Projekt des LV ein.
        Daten.Beleg nurLv = rapport(false, true);
        db.belegProjektSicherstellen(nurLv.id, true);
        assertNull(db.belegSendeHindernis(nurLv.id, true));
        // Ohne Projekt: das Muster-Projekt, das LV danach über aufMusterSetzen.
        Daten.Beleg muster = new Daten.Beleg();
        assertTrue(db.neuerRapport(muster));
        assertTrue(muster.musterZugeordnet);
        // The sample project alone is not enough to send; an LV is still required.
        assertEquals("Kein LV gewählt.", db.belegSendeHindernis(muster.id, true));
        assertTrue(db.aufMusterSetzen(muster));
        assertEquals("M, Regie", muster.lv);
        // aufMusterSetzen only fills in the object. rapportAendern stores it, and after that
        // nothing blocks sending.
        assertTrue(db.rapportAendern(muster));
        assertNull(db.belegSendeHindernis(muster.id, true));
        // Ein freier Tagesbericht (ohne Projekt) darf ins Büro.
        assertNull(db.belegSendeHindernis(tagesbericht(true).id, false));
        // An unknown id yields a message rather than null, so it cannot be mistaken for a report
        // that may be sent.
        assertEquals("Beleg nicht gefunden.", db.belegSendeHindernis("FEHLT", true));
    }

    @Test
    public void festsetzenEntsperrenUndImBueroAngekommen() {
        Daten.Beleg r = rapport(true, true);
        assertTrue(db.belegFestsetzen(r.id, true));
        assertTrue(geladen("RAPPORT", r.id).abgeschlossen());
        // Festgesetzt, aber noch nicht gesendet: wieder änderbar.
        assertTrue(db.belegEntsperren(r.id, true));
        assertFalse(geladen("RAPPORT", r.id).gesperrt);
        assertTrue(db.belegFestsetzen(r.id, true));
        // Once marked as sent, every change is refused: unlocking, new rows and deletion all
        // return false, and the report stays locked.
        db.markiereGesendet("Rapport", r.id);
        // Festgesetzt und im Büro: nur noch ansehen.
        assertFalse(db.belegEntsperren(r.id, true));
        // The short overload of detailHinzufuegen is refused in the same way.
        assertFalse(db.detailHinzufuegen(r.id, true, "LS", "Aushub", 1, "", "", "", ""));
        assertFalse(db.belegLoeschen(r.id, true));
        assertTrue(geladen("RAPPORT", r.id).gesperrt);
    }

    @Test
    public void zeileEntfernenUndBelegLoeschen() {
        Daten.Beleg tb = tagesbericht(true);
        assertTrue(db.detailHinzufuegen(tb.id, false, "G", "Radlader", 2, "08:00", "10:00", "RES2", null));
        // The state string taken here must differ after a row is removed.
        String stand = db.belegStand(tb.id, false);
        String erste = db.rapportPositionen(tb.id, false).get(0).id;
        // Removal takes the row id, not the report id. Removing the header row leaves only the
        // equipment row.
        db.detailZeileEntfernen(erste, false);
        List<Daten.RapportPos> rest = db.rapportPositionen(tb.id, false);
        assertEquals(1, rest.size());
        assertEquals("Radlader", rest.get(0).bezeichnung);
        assertNotEquals(stand, db.belegStand(tb.id, false));
        assertTrue(db.belegLoeschen(tb.id, false));
        assertNull(geladen("TAGESBERICHT", tb.id));
        // Deleting the report also removes its rows.
        assertTrue(db.rapportPositionen(tb.id, false).isEmpty());
    }

    private static List<String> inhalt(File f, String sql) {
        List<String> z = new ArrayList<>();
        SQLiteDatabase d = SQLiteDatabase.openDatabase(f.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = d.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                StringBuilder s = new StringBuilder();
                // Each column is written as its type code and string value, so a value stored as
                // text and the same value stored as a number compare as unequal.
                for (int i = 0; i < c.getColumnCount(); i++) s.append(c.getType(i)).append(':').append(c.getString(i)).append('|');
                z.add(s.toString());
            }
        }
        d.close();
        return z;
    }

    @Test
    public void belegAlsSqlErgibtDenBelegInDerZentrale() throws Exception {
        Daten.Beleg r = rapport(true, true);
        // The apostrophes in the description must survive as text inside the generated SQL.
        r.beschreibung = "Kante 'Nord'";
        assertTrue(db.rapportAendern(r));
        db.detailHinzufuegen(r.id, true, "LS", "Aushub", 5.25, "", "", "", "", "m³", 0, "Graben", "TPOS1", "", "");
        db.detailHinzufuegen(r.id, true, "M", "Schotter", 2, "", "", "", null, "", 0, "", "", "KAT1", "", 24.5);
        db.belegFestsetzen(r.id, true);
        db.signaturSpeichern(r.id, true, new byte[] { (byte) 0xFF, (byte) 0xD8, 1, 2 });
        List<String> sql = db.belegAlsSql(r.id, true);
        // The same data must produce identical statements on every call.
        assertEquals("gleiche Daten, gleicher Text", sql, db.belegAlsSql(r.id, true));
        List<String> signatur = db.belegSignaturSql(r.id, true);
        // The signature is sent as a single statement of its own, separate from belegAlsSql.
        assertEquals(1, signatur.size());

        File zentrale = neueDatei("zentrale.sqlite");
        SQLiteDatabase z = SQLiteDatabase.openDatabase(zentrale.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Running every statement twice must give the same result as running it once. The check
        // below for exactly two central detail rows depends on this.
        for (int mal = 0; mal < 2; mal++) for (String s : sql) z.execSQL(s);
        for (String s : signatur) z.execSQL(s);
        z.close();
        File lokal = new File(ordner, "data_0815.sqlite");
        // hex(UNTERSCHRIFT) turns the signature bytes into text that inhalt can compare.
        String kopf = "SELECT ID_RAPPORT, DATUM, NUMMER, NAME, BESCHREIBUNG, ID_PROJEKT, ID_LV, READONLY, HERKUNFT,"
                + " MOBIL_KEY, hex(UNTERSCHRIFT) FROM RAPPORT WHERE ID_RAPPORT = '" + r.id + "'";
        String zeilen = "SELECT * FROM RAPPORT_DETAIL WHERE ID_RAPPORT = '" + r.id + "' ORDER BY SORT";
        assertEquals(inhalt(lokal, kopf), inhalt(zentrale, kopf));
        assertEquals(inhalt(lokal, zeilen), inhalt(zentrale, zeilen));
        assertEquals(2, inhalt(zentrale, zeilen).size());

        // Was das Büro geprüft hat, bleibt; gelöscht wird es auch nicht.
        z = SQLiteDatabase.openDatabase(zentrale.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        z.execSQL("UPDATE RAPPORT SET GEPRUEFT = 1");
        db.detailZeileEntfernen(db.rapportPositionen(r.id, true).get(0).id, true);
        for (String s : db.belegAlsSql(r.id, true)) z.execSQL(s);
        for (String s : MXDatenbank.loeschSql("RAPPORT", r.id)) z.execSQL(s);
        z.close();
        // Locally only one row is left, yet after the resend and the delete statements the central
        // count is still 2.
        assertEquals(2, inhalt(zentrale, zeilen).size());
        // A table name that carries extra SQL yields no statements at all.
        assertTrue(MXDatenbank.loeschSql("RAPPORT; DROP", r.id).isEmpty());

        // Ein festgesetzter Stempelbericht geht als READONLY = 0.
        Daten.Beleg tb = tagesbericht(true);
        db.belegFestsetzen(tb.id, false);
        // Marking the report as stamped makes its header statement carry READONLY = 0 even though
        // the report was fixed.
        MXDatenbank.stempelBelege = new HashSet<>(Collections.singleton(tb.id));
        assertTrue(db.belegAlsSql(tb.id, false).get(0).contains("READONLY = 0"));
        // An unknown id yields an empty list.
        assertTrue(db.belegAlsSql("FEHLT", true).isEmpty());
    }

    @Test
    public void offeneUndGeaenderteBelege() {
        // The demo data may already contain open items, so every count is compared against this
        // starting value.
        int basis = db.offeneAnzahl();
        Daten.Beleg r = rapport(true, true);
        assertEquals(basis + 1, db.offeneAnzahl());
        Daten.OffenerBeleg o = db.offeneBelege().get(0);
        assertEquals("Rapport", o.typ);
        assertEquals(r.id, o.beleg.id);
        assertEquals(r.id, db.geaenderteBelege().get(0)[0]);
        assertEquals("1", db.geaenderteBelege().get(0)[1]);
        String stand = db.belegStand(r.id, true);
        db.signaturSpeichern(r.id, true, new byte[] { 1, 2, 3 });
        // Saving a signature changes the report's state string just as a row change does.
        assertNotEquals(stand, db.belegStand(r.id, true));

        // Automatisch gesendet: erledigt, aber bis markiereGesendet offen.
        db.geaendertErledigt(r.id);
        assertTrue(db.geaenderteBelege().isEmpty());
        assertEquals(basis + 1, db.offeneAnzahl());
        db.markiereGesendet("Rapport", r.id);
        assertEquals(basis, db.offeneAnzahl());
        assertTrue(db.istGesendet(r.id, true));
        assertTrue(geladen("RAPPORT", r.id).gesendet);

        // Vorgemerkte Löschungen verschwinden überall.
        Daten.Beleg tb = tagesbericht(true);
        // Keys are the table name and the id joined by "|". A report marked this way drops out of
        // the count, the open list and belegeLaden.
        MXDatenbank.geloeschtVorgemerkt = new HashSet<>(Collections.singleton("TAGESBERICHT|" + tb.id));
        assertEquals(basis, db.offeneAnzahl());
        for (Daten.OffenerBeleg x : db.offeneBelege()) assertNotEquals(tb.id, x.id);
        assertNull(geladen("TAGESBERICHT", tb.id));

        // Eine fertige Arbeitszeit ist offen, bis sie gesendet oder übernommen ist.
        String az = db.azManuellId("07:00", "16:00", 30, "", "TRES9");
        assertEquals(basis + 1, db.offeneAnzahl());
        o = db.offeneBelege().get(db.offeneBelege().size() - 1);
        assertTrue(o.istAZ && o.id.equals(az));
        // The title joins the start and end times with an en dash.
        assertEquals("07:00\u201316:00", o.titel);
        // The type "Arbeitszeit" closes the time entry, just as "Rapport" does for reports.
        db.markiereGesendet("Arbeitszeit", az);
        assertEquals(basis, db.offeneAnzahl());
    }
}
