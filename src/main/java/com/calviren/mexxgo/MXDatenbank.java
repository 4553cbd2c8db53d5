/*
 * Keeps the device's local SQLite copy of the company data behind one synchronized object: it
 * reads projects, LV, documents, delivery notes, working times and photos, writes local edits, and
 * turns local records into SQL text for the central database. A replacement database arrives in
 * parts through nimmTeil, is collected in a ".teile" buffer, then unpacked and checked into a
 * ".neu" file; the next constructor merges unsent local rows from the old file into it, swaps it
 * in and opens it. Instance methods lock on the object and use shared query helpers that catch
 * errors and return empty values, so a closed or missing database simply reads as empty. Edits to
 * documents flag the record in the app's own MOBIL_INFO table; the *AlsSql and loeschSql methods
 * build the statements to send, and markiereGesendet and geaendertErledigt record the outcome.
 * Static sets filled from outside decide which rows survive a merge and which records stay hidden
 * as pending deletions.
 */
package com.calviren.mexxgo;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Die lokale SQLite-Kopie der Firmendaten (data_<Benutzer>.sqlite oder demo.sqlite). */
final class MXDatenbank {

    // ==== Lebenszyklus, Übertragung, Hilfen ====

    /** Mobil-Schlüssel des angemeldeten Benutzers (Stationsnummer + Schlüssel); stempelt App-Datensätze. */
    static volatile String mobilKey = "";
    /** Foto-Ids, deren lokale Fassung neuer ist als die der Zentrale (Konfig.fotosOffen). */
    static volatile Set<String> fotosLokalVorrang = new HashSet<>();
    /** Auf diesem Gerät erstellte Fotos (Konfig.eigeneFotos). */
    static volatile Set<String> eigeneFotosSpiegel = new HashSet<>();
    /** Tagesberichte aus der Zeiterfassung: werden mit READONLY = 0 gesendet. */
    static volatile Set<String> stempelBelege = new HashSet<>();
    /** Lokal gelöscht, von der Zentrale noch nicht bestätigt: "TABELLE|id". */
    static volatile Set<String> geloeschtVorgemerkt = new HashSet<>();

    /** Nach nimmTeil: war der Teil neu und wurde übernommen? */
    volatile boolean letzterTeilNeu = false;

    /** AttachmentTypes, die einen Teil der angeforderten Datenbank tragen. */
    private static final int[] DB_TYPEN = { 0xF003, 0xF004 };
    /**
     * The 16-byte header that every SQLite 3 database file starts with. sqliteKopf compares a
     * file's first bytes against it, so a partial or foreign file is never opened or installed as
     * a database.
     */
    private static final byte[] SQLITE_KOPF = "SQLite format 3\0".getBytes(java.nio.charset.StandardCharsets.US_ASCII);

    /**
     * May be null. The constructor then opens nothing and db stays null, so every query helper
     * returns its neutral value and every exec-based write returns false.
     */
    private final File datei;
    /** Die Verbindung; null = nicht offen. Nur unter der Sperre (synchronized auf this) benutzen. */
    private SQLiteDatabase db;

    /*
     * Gemeinsame Hilfen für alle Abschnitte (alle fangen Fehler ab und liefern dann den neutralen Wert):
     *   zeilen(sql, args...)   -> List<String[]>, jede Zelle nie null (NULL/BLOB -> ""), Zahlen mit Punkt
     *   zeile(sql, args...)    -> erste Zeile oder null
     *   wert(sql, args...)     -> erste Spalte der ersten Zeile, sonst ""
     *   anzahl(sql, args...)   -> erste Spalte als int, sonst 0
     *   blob(sql, args...)     -> erste Spalte der ersten Zeile als byte[], sonst null
     *   exec(sql, args...)     -> execSQL mit Parametern (Object, null erlaubt); true bei Erfolg
     *   mobilInfoBeruehren(tabelle, id) -> MOBIL_INFO: GEAENDERT=1, GESENDET=0, STAND+1 (Zeile wird angelegt)
     *   vorgemerkt(tabelle, id) -> steht "TABELLE|id" in geloeschtVorgemerkt?
     *   n(s)                   -> null -> ""
     *   zahl(s)                -> Double aus Text (Punkt oder Komma), Fehler -> 0
     *   zahlText(d)            -> Zahl als Text mit Punkt (ganze Zahlen ohne ".0")
     *   isoZuDatum(iso)        -> "yyyy-MM-dd[...]" -> "dd.MM.yyyy" (anderes bleibt)
     *   datumZuIso(datum)      -> "dd.MM.yyyy" -> "yyyy-MM-dd" (anderes bleibt)
     *   heuteIso()             -> heutiges Datum "yyyy-MM-dd"
     */

    MXDatenbank(File datei) {
        this.datei = datei;
        try {
            // With no file the object stays closed; callers find out through offen().
            if (datei == null) return;
            // A completed transfer waits beside the database as datei + ".neu". It is merged and
            // swapped in before opening, so the connection always works on the newest received
            // file.
            File neu = new File(datei.getPath() + ".neu");
            if (sqliteKopf(neu)) installieren(neu);
            oeffnen();
        } catch (RuntimeException e) {
            MXProtokoll.schreib("Datenbank", "nicht geöffnet: " + e.getMessage());
            // Cleared explicitly because openDatabase may have succeeded before a later step such
            // as creating MOBIL_INFO failed.
            db = null;
        }
    }

    /** Öffnet die Datei nur, wenn sie eine SQLite-Datei ist; legt nie eine neue an. */
    private void oeffnen() {
        // Checking the header first means a missing, short or foreign file leaves db null. Without
        // the CREATE flag, openDatabase would also not create a new file.
        if (!sqliteKopf(datei)) return;
        db = SQLiteDatabase.openDatabase(datei.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // With write-ahead logging off, committed changes go into the main file itself.
        // installieren relies on this when it deletes the companion files and renames a single
        // file over the old one.
        db.disableWriteAheadLogging();
        // Runs on every open, because a freshly received file may not have the bookkeeping table
        // that mobilInfoBeruehren and the document queries rely on.
        mobilInfoAnlegen(db, "");
    }

    /** Die lokale Buchführung der App (nicht in der Zentrale). */
    private static void mobilInfoAnlegen(SQLiteDatabase d, String schema) {
        // schema is "" or "main.". The primary key (TABELLE, ID) allows at most one bookkeeping
        // row per record, which the INSERT OR IGNORE in mobilInfoBeruehren depends on. STAND
        // counts changes, and GEAENDERT/GESENDET start at 0.
        d.execSQL("CREATE TABLE IF NOT EXISTS " + schema + "MOBIL_INFO (TABELLE TEXT NOT NULL, ID TEXT NOT NULL,"
                + " GEAENDERT INTEGER DEFAULT 0, GESENDET INTEGER DEFAULT 0, STAND INTEGER DEFAULT 0,"
                + " HERKUNFT TEXT, GEAENDERT_AM TEXT, PRIMARY KEY (TABELLE, ID))");
    }

    synchronized boolean offen() {
        // True only while a connection exists and has not been closed from elsewhere.
        return db != null && db.isOpen();
    }

    synchronized void schliessen() {
        try {
            // Errors while closing are ignored; db is set to null in any case, so later calls take
            // the closed path.
            if (db != null) db.close();
        } catch (RuntimeException ignore) { }
        db = null;
    }

    /** Ist die echte Datenbank des Benutzers da (auch eine noch nicht eingesetzte ".neu")? Öffnet nichts. */
    static boolean vorhanden(File f) {
        // A pending ".neu" counts as present, because the next constructor would install it.
        return f != null && (sqliteKopf(f) || sqliteKopf(new File(f.getPath() + ".neu")));
    }

    static boolean istDbTyp(int typ) {
        // A linear scan over DB_TYPEN; any other attachment type is not part of a database
        // transfer.
        for (int t : DB_TYPEN) if (t == typ) return true;
        return false;
    }

    /** Datei > 100 Byte, die mit "SQLite format 3\0" beginnt. */
    private static boolean sqliteKopf(File f) {
        // A file of 100 bytes or fewer is rejected without being read, and so is a directory or a
        // missing path.
        if (f == null || !f.isFile() || f.length() <= 100) return false;
        byte[] b = new byte[SQLITE_KOPF.length];
        try (InputStream in = new FileInputStream(f)) {
            int n = 0;
            // read may return fewer bytes than requested, so the loop continues until all 16
            // header bytes are in. Reaching the end of the file first means it is not a database.
            while (n < b.length) {
                int r = in.read(b, n, b.length - n);
                if (r < 0) return false;
                n += r;
            }
        } catch (IOException e) {
            // An I/O failure counts as "no header", so the file is treated as absent rather than
            // raising an error.
            return false;
        }
        return java.util.Arrays.equals(b, SQLITE_KOPF);
    }

    synchronized int tabellenZahl() {
        // Counts only user tables. SQLite's internal tables, Android's android_metadata and the
        // app's MOBIL_INFO are excluded, so a file holding only bookkeeping reports 0.
        return anzahl("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%'"
                + " AND name NOT IN ('android_metadata', 'MOBIL_INFO')");
    }

    /** {Gerätekennung, Stand der Datenbank}. */
    synchronized String[] systemKennung() {
        String[] z = zeile("SELECT GERAET_KENNUNG, DB_STAND FROM SYSTEM LIMIT 1");
        // A missing SYSTEM table or an empty one both make zeile return null, and the result is
        // then two empty strings, never null.
        return z == null ? new String[] { "", "" } : new String[] { z[0], z[1] };
    }

    synchronized boolean hatSpalten(String tabelle, String... spalten) {
        if (db == null || tabelle == null || !tabelle.matches("[A-Za-z0-9_]+")) return false;
        List<String> da = spalten(db, "main", tabelle);
        if (da.isEmpty()) return false;
        for (String s : spalten) {
            // spalten already upper-cases the stored names, so upper-casing the requested names
            // makes the check case-insensitive. A null entry fails the whole check.
            if (s == null || !da.contains(s.toUpperCase(Locale.ROOT))) return false;
        }
        return true;
    }

    // ---- Übertragung der Datenbank in Teilen (eigene Sperre; nur Dateien, keine Verbindung)

    private static final Object TEIL_SPERRE = new Object();
    /** Laufende Übertragung: Ziel, PartID, Zahl der Teile, Prüfsummen; dazu die zuletzt vollständige PartID. */
    private static String teilZiel = null, teilId = null, teilFertigId = null;
    /**
     * Number of distinct parts appended to the buffer for the current PartID. Static like the
     * other transfer fields, so it is shared by all instances and guarded by TEIL_SPERRE, not by
     * this.
     */
    private static int teilAnzahl = 0;
    /**
     * MD5 hex strings of the parts already appended in the current transfer, used to drop repeats.
     * Cleared when a new transfer starts and when one completes.
     */
    private static final Set<String> teilHashes = new HashSet<>();

    /**
     * Nimmt einen Teil der angeforderten Datenbank. Teile einer PartID kommen in ihrer Reihenfolge und
     * werden aneinandergehängt; doppelte fallen weg. Ist der letzte da, liegt die Datei geprüft als
     * ziel + ".neu" bereit (true); der Konstruktor setzt sie ein.
     */
    boolean nimmTeil(String partId, byte[] daten, int teile, File ziel) {
        // A static lock, because the transfer state is static. Two instances writing to the same
        // target therefore share one buffer and one count.
        synchronized (TEIL_SPERRE) {
            // Reset first, so every early return reports that the part was not taken.
            letzterTeilNeu = false;
            try {
                // Without an explicit target the part goes to this object's own file, or beside it
                // for the demo database.
                File z = ziel != null ? ziel : eigenesZiel();
                if (z == null || daten == null || daten.length == 0) return false;
                String pid = partId == null ? "" : partId;
                // A PartID that has already completed is ignored, so late repeats of its parts
                // cannot rebuild or overwrite the finished file. An empty PartID is never treated
                // as finished.
                if (pid.length() > 0 && pid.equals(teilFertigId)) return false;
                File puffer = new File(z.getPath() + ".teile");
                // A different PartID or target starts over: count and hashes are reset and the old
                // buffer is deleted. For example, two parts of "A" followed by one part of "B"
                // discard A's partial buffer and begin B at count 1.
                if (!pid.equals(teilId) || !z.getPath().equals(teilZiel)) {
                    teilZiel = z.getPath();
                    teilId = pid;
                    teilAnzahl = 0;
                    teilHashes.clear();
                    puffer.delete();
                }
                // Duplicates are recognised by content. A part whose bytes were already appended
                // in this transfer is skipped and does not raise the count.
                if (!teilHashes.add(md5(daten))) return false;
                // Opened in append mode, so parts are joined in the order they arrive.
                try (OutputStream out = new FileOutputStream(puffer, true)) {
                    out.write(daten);
                }
                teilAnzahl++;
                letzterTeilNeu = true;
                // A count below 1 is treated as 1, so a single part completes at once. With teile
                // = 3, the first two distinct parts return false and the third continues to
                // finishing.
                if (teilAnzahl < Math.max(1, teile)) return false;
                // State is cleared and the PartID recorded as finished before checking, so a file
                // that fails validation is not retried with further parts of the same PartID.
                teilId = null;
                teilAnzahl = 0;
                teilHashes.clear();
                teilFertigId = pid;
                boolean gut = fertigstellen(puffer, z);
                // The buffer is removed whether or not validation succeeded; only the ".neu" file,
                // or nothing, remains.
                puffer.delete();
                return gut;
            } catch (IOException | RuntimeException e) {
                MXProtokoll.schreib("DB-Teil", "nicht gespeichert: " + e.getMessage());
                return false;
            }
        }
    }

    /** Die eigene Datei; nie demo.sqlite, dann die Datei des Benutzers daneben. */
    private File eigenesZiel() {
        // Without a file of its own there is no target, and nimmTeil rejects the part.
        if (datei == null) return null;
        // The demo database is never overwritten. The target becomes a data_<digits>.sqlite file
        // in the same folder.
        if (!datei.getName().equals("demo.sqlite")) return datei;
        // Only the digits of mobilKey are kept: "12-ab34" gives "1234" and data_1234.sqlite, while
        // a key with no digits gives data_0000.sqlite.
        String ziffern = mobilKey == null ? "" : mobilKey.replaceAll("[^0-9]", "");
        return new File(datei.getParentFile(), "data_" + (ziffern.isEmpty() ? "0000" : ziffern) + ".sqlite");
    }

    /** Entpackt den Puffer falls nötig (zlib, zip, gzip), prüft ihn als SQLite-Datenbank und legt ihn als ".neu" ab. */
    private static boolean fertigstellen(File puffer, File z) throws IOException {
        // Only the first four bytes are needed to pick the unpacker. gelesen may be -1 or less
        // than 4 for a tiny buffer, so each test checks that it has enough bytes.
        byte[] kopf = new byte[4];
        int gelesen;
        try (InputStream in = new FileInputStream(puffer)) {
            gelesen = in.read(kopf);
        }
        // Output goes to ".tmp" first, so a ".neu" file appears only after the result has passed
        // validation.
        File tmp = new File(z.getPath() + ".tmp");
        try (InputStream roh = new FileInputStream(puffer); OutputStream out = new FileOutputStream(tmp)) {
            InputStream in = roh;
            // A first byte of 0x78 is taken as a zlib stream and inflated.
            if (gelesen >= 1 && (kopf[0] & 0xFF) == 0x78) {
                in = new java.util.zip.InflaterInputStream(roh);
            } else if (gelesen >= 4 && kopf[0] == 'P' && kopf[1] == 'K' && kopf[2] == 3 && kopf[3] == 4) {
                // For a zip archive only the first entry is read; any further entries are ignored.
                java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(roh);
                zip.getNextEntry();
                in = zip;
            } else if (gelesen >= 2 && (kopf[0] & 0xFF) == 0x1F && (kopf[1] & 0xFF) == 0x8B) {
                in = new java.util.zip.GZIPInputStream(roh);
            }
            // When no compression signature matched, in is still the raw stream and the bytes are
            // copied unchanged.
            byte[] b = new byte[65536];
            int n;
            while ((n = in.read(b)) > 0) out.write(b, 0, n);
        }
        // Both the header and at least one table are required. A file that only looks like a
        // database is deleted and the transfer reports false.
        if (!sqliteKopf(tmp) || !hatTabellen(tmp)) {
            MXProtokoll.schreib("DB-Teil", "empfangene Datei ist keine gültige Datenbank — verworfen");
            tmp.delete();
            return false;
        }
        // An older ".neu" is replaced. If the rename fails, the temporary file is removed and
        // nothing is left to install.
        File neu = new File(z.getPath() + ".neu");
        neu.delete();
        if (!tmp.renameTo(neu)) {
            tmp.delete();
            return false;
        }
        return true;
    }

    private static boolean hatTabellen(File f) {
        SQLiteDatabase d = null;
        try {
            // Opened read-only, so checking cannot change the received file.
            d = SQLiteDatabase.openDatabase(f.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            List<String[]> z = abfrage(d, "SELECT COUNT(*) FROM sqlite_master WHERE type = 'table'");
            // The count comes back as text through abfrage; zahl turns it into a number, and an
            // empty result or zero tables means false.
            return !z.isEmpty() && zahl(z.get(0)[0]) > 0;
        } catch (RuntimeException e) {
            return false;
        } finally {
            // Closed in all cases, so the file is free to be renamed afterwards.
            if (d != null) d.close();
        }
    }

    /**
     * Produces 32 lowercase hex characters. The value only serves as a set key for recognising
     * repeated parts.
     */
    private static String md5(byte[] daten) {
        try {
            byte[] h = MessageDigest.getInstance("MD5").digest(daten);
            StringBuilder sb = new StringBuilder();
            // The explicit Locale.ROOT keeps the hex digits independent of the device language.
            for (byte x : h) sb.append(String.format(Locale.ROOT, "%02x", x));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            // Fallback key: the array's text form still compares equal for equal content, so
            // duplicate detection keeps working.
            return java.util.Arrays.toString(daten);
        }
    }

    /**
     * Setzt eine fertig empfangene Datenbank (datei + ".neu") ein: zuerst kommt in sie, was lokal
     * noch nicht bei der Zentrale ist, dann ersetzt sie die alte Datei.
     */
    private void installieren(File neu) {
        // The old file is the one the connection would open. It is merged only if it is a real
        // database; otherwise the new file simply takes its place.
        File alt = datei;
        if (sqliteKopf(alt)) {
            SQLiteDatabase n = null;
            try {
                n = SQLiteDatabase.openDatabase(neu.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
                // Write-ahead logging is switched off here too, so the merged changes end up in
                // the ".neu" file itself before it is renamed.
                n.disableWriteAheadLogging();
                uebernehmen(n, alt);
            } catch (RuntimeException e) {
                // A failed merge is only logged; the new file still replaces the old one below.
                MXProtokoll.schreib("Datenbank", "Übernahme lokaler Daten: " + e.getMessage());
            } finally {
                if (n != null) n.close();
            }
        }
        // If the old file cannot be deleted and still exists, installation stops. ".neu" stays for
        // the next constructor, and oeffnen opens the old file as before.
        if (!alt.delete() && alt.exists()) return;
        // Journal files left from the old file are removed so SQLite does not apply them to the
        // new file, which will carry the same name.
        for (String endung : new String[] { "-journal", "-wal", "-shm" }) new File(alt.getPath() + endung).delete();
        // If the rename fails the old file is already gone, so oeffnen finds no header and the
        // instance stays closed; the ".neu" file remains and is picked up next time.
        if (!neu.renameTo(alt)) MXProtokoll.schreib("Datenbank", "neue Datenbank nicht eingesetzt");
    }

    /** Übernimmt aus der alten Datei (als "alt" angehängt) die lokalen, unbestätigten Daten in n. */
    private static void uebernehmen(SQLiteDatabase n, File alt) {
        // The old file is attached as schema "alt" so rows can be copied between the two files
        // with plain INSERT ... SELECT statements on one connection.
        n.execSQL("ATTACH DATABASE ? AS alt", new Object[] { alt.getPath() });
        // All merge steps run in one transaction. ersetzen catches its own errors, so only a
        // failure outside it, such as creating the temporary table, prevents
        // setTransactionSuccessful and rolls back every step.
        n.beginTransaction();
        try {
            // The received file may lack MOBIL_INFO, and step 1 copies into main.MOBIL_INFO.
            mobilInfoAnlegen(n, "main.");
            // A temporary list of ids tagged by kind: 'V' photos whose local copy wins, 'E' photos
            // taken on this device, and later 'L' delivery notes to keep.
            n.execSQL("CREATE TEMP TABLE IF NOT EXISTS MX_IDS (ART TEXT, ID TEXT)");
            // The volatile sets are copied before iterating, so replacing a set from another
            // thread cannot disturb the loop.
            for (String id : kopie(fotosLokalVorrang)) n.execSQL("INSERT INTO MX_IDS VALUES ('V', ?)", new Object[] { id });
            for (String id : kopie(eigeneFotosSpiegel)) n.execSQL("INSERT INTO MX_IDS VALUES ('E', ?)", new Object[] { id });
            // The bookkeeping steps run only when the old file had MOBIL_INFO; the photo, delivery
            // note, time and deletion steps run regardless.
            if (!spalten(n, "alt", "MOBIL_INFO").isEmpty()) {
                // 1. die ganze Buchführung, 2. was noch nicht gesendet oder seither geändert ist (lokal gewinnt)
                ersetzen(n, "MOBIL_INFO", "1 = 1");
                // The ? is bound to the table name in each ersetzen call below; a record counts as
                // open if it was never sent or was changed after sending.
                String offen = "SELECT ID FROM alt.MOBIL_INFO WHERE TABELLE = ? AND (GESENDET = 0 OR GEAENDERT = 1)";
                for (String[] t : abfrage(n, "SELECT DISTINCT TABELLE FROM alt.MOBIL_INFO WHERE GESENDET = 0 OR GEAENDERT = 1")) {
                    String tab = t[0];
                    // Table names go into SQL as identifiers, so only upper-case letters and
                    // underscore are accepted; other entries are skipped.
                    if (!tab.matches("[A-Z_]+")) continue;
                    // Each open id replaces the header row in <tab> and its rows in <tab>_DETAIL
                    // and <tab>_POS, all keyed by ID_<tab>. For TABELLE "RAPPORT" this covers
                    // RAPPORT and RAPPORT_DETAIL; a missing RAPPORT_POS is skipped inside
                    // ersetzen. Detail rows deleted locally disappear as well, because the DELETE
                    // removes every row for the id and only the old file's rows come back.
                    String wo = "ID_" + tab + " IN (" + offen + ")";
                    ersetzen(n, tab, wo, tab);
                    ersetzen(n, tab + "_DETAIL", wo, tab);
                    ersetzen(n, tab + "_POS", wo, tab);
                }
            }
            // 3. Fotos: lokaler Vorrang, eigene fehlende
            ersetzen(n, "BILD_MOBIL", "ID_BILD_MOBIL IN (SELECT ID FROM MX_IDS WHERE ART = 'V')");
            // Photos taken on this device are only added when the received file lacks them, so an
            // existing central copy is kept.
            ersetzen(n, "BILD_MOBIL", "ID_BILD_MOBIL IN (SELECT ID FROM MX_IDS WHERE ART = 'E')"
                    + " AND ID_BILD_MOBIL NOT IN (SELECT ID_BILD_MOBIL FROM main.BILD_MOBIL)");
            // 4. eigene Lieferscheine, die der neuen Datei fehlen
            n.execSQL("DELETE FROM MX_IDS");
            // Only when both files have the table; the candidates are delivery notes created in
            // the app that the received file does not contain.
            if (!spalten(n, "alt", "LIEFERSCHEIN").isEmpty() && !spalten(n, "main", "LIEFERSCHEIN").isEmpty()) {
                n.execSQL("INSERT INTO MX_IDS SELECT 'L', ID_LIEFERSCHEIN FROM alt.LIEFERSCHEIN WHERE HERKUNFT = 'mexXgo'"
                        + " AND ID_LIEFERSCHEIN NOT IN (SELECT ID_LIEFERSCHEIN FROM main.LIEFERSCHEIN)");
            }
            // Header first, then positions, both matched by the same id list.
            ersetzen(n, "LIEFERSCHEIN", "ID_LIEFERSCHEIN IN (SELECT ID FROM MX_IDS WHERE ART = 'L')");
            ersetzen(n, "LIEFERSCHEIN_POS", "ID_LIEFERSCHEIN IN (SELECT ID FROM MX_IDS WHERE ART = 'L')");
            // 5. Arbeitszeiten, die fehlen oder noch nicht gesendet sind
            ersetzen(n, "ARBEITSZEIT", "ID_ARBEITSZEIT IN (SELECT ID_ARBEITSZEIT FROM alt.ARBEITSZEIT WHERE IFNULL(GESENDET, 0) = 0"
                    + " OR ID_ARBEITSZEIT NOT IN (SELECT ID_ARBEITSZEIT FROM main.ARBEITSZEIT))");
            // 6. lokal Gelöschtes, das die Zentrale noch nicht bestätigt hat
            for (String eintrag : kopie(geloeschtVorgemerkt)) {
                // Entries have the form "TABELLE|id". The limit of 2 keeps an id containing '|'
                // whole, and entries without a separator are skipped.
                String[] teile = eintrag.split("\\|", 2);
                if (teile.length < 2 || !teile[0].matches("[A-Z_]+")) continue;
                // Detail rows are deleted before the header. Each table is touched only if it has
                // an ID_<TABELLE> column. For "RAPPORT|x" this deletes from RAPPORT_DETAIL and
                // RAPPORT, while for BILD_MOBIL there is no BILD_MOBIL_DETAIL, so only BILD_MOBIL
                // is affected.
                for (String tab : new String[] { teile[0] + "_DETAIL", teile[0] }) {
                    if (spalten(n, "main", tab).contains("ID_" + teile[0]))
                        n.execSQL("DELETE FROM main." + tab + " WHERE ID_" + teile[0] + " = ?", new Object[] { teile[1] });
                }
            }
            // The temporary table is dropped inside the transaction, so the connection's temp
            // schema does not keep it.
            n.execSQL("DROP TABLE IF EXISTS MX_IDS");
            n.setTransactionSuccessful();
        } finally {
            // Ends the transaction, committing only if setTransactionSuccessful was reached.
            n.endTransaction();
            // The old file is detached only after the transaction has ended, whether the steps
            // succeeded or not.
            n.execSQL("DETACH DATABASE alt");
        }
    }

    /** Ersetzt in main die Zeilen von tabelle, auf die wo zutrifft, durch die aus alt (gemeinsame Spalten). */
    private static void ersetzen(SQLiteDatabase n, String tabelle, String wo, String... args) {
        // Only columns present in both files are copied, so differences between the two schemas do
        // not break the copy. A table missing in either file gives an empty list and nothing is
        // done.
        List<String> gemeinsam = spalten(n, "main", tabelle);
        gemeinsam.retainAll(spalten(n, "alt", tabelle));
        if (gemeinsam.isEmpty()) return;
        String liste = android.text.TextUtils.join(", ", gemeinsam);
        try {
            // DELETE first, so rows matching wo in main but absent in alt are removed too. INSERT
            // OR REPLACE then also overwrites rows that clash on a key without matching wo; both
            // statements bind the same args.
            n.execSQL("DELETE FROM main." + tabelle + " WHERE " + wo, args);
            n.execSQL("INSERT OR REPLACE INTO main." + tabelle + " (" + liste + ") SELECT " + liste
                    + " FROM alt." + tabelle + " WHERE " + wo, args);
        } catch (RuntimeException e) {
            // One table's failure is logged and the merge moves on; a DELETE that already ran
            // stays part of the transaction.
            MXProtokoll.schreib("Datenbank", "Übernahme " + tabelle + ": " + e.getMessage());
        }
    }

    private static List<String> spalten(SQLiteDatabase d, String schema, String tabelle) {
        List<String> namen = new ArrayList<>();
        // Schema and table are inserted as text. An unknown table or schema yields no rows, and
        // therefore an empty list, rather than an error.
        for (String[] z : abfrage(d, "PRAGMA " + schema + ".table_info(" + tabelle + ")")) {
            // Column 1 of table_info is the column name. Upper-casing lets all comparisons in this
            // class use upper-case names.
            if (z.length > 1) namen.add(z[1].toUpperCase(Locale.ROOT));
        }
        return namen;
    }

    private static List<String[]> abfrage(SQLiteDatabase d, String sql, String... args) {
        List<String[]> liste = new ArrayList<>();
        // The cursor is closed by try-with-resources, even when reading fails partway through.
        try (Cursor c = d.rawQuery(sql, args)) {
            while (c.moveToNext()) {
                String[] z = new String[c.getColumnCount()];
                for (int i = 0; i < z.length; i++) {
                    int typ = c.getType(i);
                    // Conversion rules for every cell: NULL and BLOB become "", REAL goes through
                    // zahlText (3.0 becomes "3"), and INTEGER and TEXT are read as strings.
                    // Callers can therefore index and call length() without null checks.
                    if (typ == Cursor.FIELD_TYPE_NULL || typ == Cursor.FIELD_TYPE_BLOB) z[i] = "";
                    else if (typ == Cursor.FIELD_TYPE_FLOAT) z[i] = zahlText(c.getDouble(i));
                    else z[i] = n(c.getString(i));
                }
                liste.add(z);
            }
        } catch (RuntimeException e) {
            // Errors are logged and the rows read so far are returned, which is an empty list when
            // the query itself failed.
            MXProtokoll.schreib("Datenbank", "Abfrage: " + e.getMessage());
        }
        return liste;
    }

    private static List<String> kopie(Set<String> s) {
        // A snapshot list, empty for null, so callers can iterate while the shared set is
        // replaced.
        return s == null ? new ArrayList<>() : new ArrayList<>(s);
    }

    // ---- gemeinsame Hilfen (nur unter der Sperre aufrufen)

    private List<String[]> zeilen(String sql, String... args) {
        // With the database closed the result is an empty list, so every query method returns its
        // neutral value.
        return db == null ? new ArrayList<String[]>() : abfrage(db, sql, args);
    }

    private String[] zeile(String sql, String... args) {
        List<String[]> z = zeilen(sql, args);
        // Only the first row is used; no LIMIT is added, so the query itself decides how many rows
        // SQLite produces.
        return z.isEmpty() ? null : z.get(0);
    }

    private String wert(String sql, String... args) {
        String[] z = zeile(sql, args);
        // "" for no row. Since abfrage turns NULL into "", a NULL value also gives "".
        return z == null || z.length == 0 ? "" : z[0];
    }

    private int anzahl(String sql, String... args) {
        // The first value is parsed with zahl and truncated toward zero: "3.7" gives 3, and "" or
        // unreadable text gives 0.
        return (int) zahl(wert(sql, args));
    }

    private byte[] blob(String sql, String... args) {
        if (db == null) return null;
        Cursor c = null;
        try {
            c = db.rawQuery(sql, args);
            // Returns bytes only if the first column of the first row really is a BLOB; TEXT, NULL
            // or no row give null.
            if (c.moveToFirst() && c.getType(0) == Cursor.FIELD_TYPE_BLOB) return c.getBlob(0);
        } catch (RuntimeException e) {
            MXProtokoll.schreib("Datenbank", "Abfrage: " + e.getMessage());
        } finally {
            // Closed manually here because the cursor is created inside the try block.
            if (c != null) c.close();
        }
        return null;
    }

    private boolean exec(String sql, Object... args) {
        if (db == null) return false;
        try {
            // execSQL binds each Object by type: null becomes SQL NULL, byte[] a blob, numbers
            // numeric, strings text.
            db.execSQL(sql, args);
            return true;
        } catch (RuntimeException e) {
            // A failed write is logged and reported as false, so callers can chain writes with &&
            // and stop at the first failure.
            MXProtokoll.schreib("Datenbank", "Schreiben: " + e.getMessage());
            return false;
        }
    }

    private boolean mobilInfoBeruehren(String tabelle, String id) {
        // The first statement creates the row with zeroed flags if it is missing, and the UPDATE
        // then marks it changed and unsent. A new record ends at STAND 1 and each later edit adds
        // 1. Because of &&, the UPDATE runs only if the insert step did not fail. The time stamp
        // uses the device's local time.
        return exec("INSERT OR IGNORE INTO MOBIL_INFO (TABELLE, ID, GEAENDERT, GESENDET, STAND) VALUES (?, ?, 0, 0, 0)",
                tabelle, id)
                && exec("UPDATE MOBIL_INFO SET GEAENDERT = 1, GESENDET = 0, STAND = STAND + 1, GEAENDERT_AM = ?"
                        + " WHERE TABELLE = ? AND ID = ?",
                        new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new java.util.Date()),
                        tabelle, id);
    }

    private static boolean vorgemerkt(String tabelle, String id) {
        // The volatile field is read once into a local, so a concurrent replacement cannot switch
        // sets between the null check and contains.
        Set<String> s = geloeschtVorgemerkt;
        // The key must match the "TABELLE|id" form used in geloeschtVorgemerkt exactly, for
        // example "RAPPORT|" followed by the id.
        return s != null && s.contains(tabelle + "|" + id);
    }

    private static String n(String s) {
        return s == null ? "" : s;
    }

    private static double zahl(String s) {
        // Blank or null input is 0 without trying to parse it.
        if (s == null || s.trim().isEmpty()) return 0;
        try {
            // A comma is read as the decimal point, so "1,5" gives 1.5. A value with both
            // separators, such as "1.234,5", becomes "1.234.5", fails to parse and gives 0.
            return Double.parseDouble(s.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String zahlText(double d) {
        // Whole numbers below 1e15 in magnitude are printed without a fraction: 12.0 gives "12",
        // -3.0 gives "-3" and 2.5 stays "2.5". Larger values fall back to Double.toString, for
        // example "1.0E15".
        if (d == Math.rint(d) && Math.abs(d) < 1e15) return Long.toString((long) d);
        return Double.toString(d);
    }

    private static String isoZuDatum(String iso) {
        // Only the first ten characters are read, so a trailing time part is dropped. Text without
        // dashes at positions 4 and 7 is returned as it is, and null becomes "".
        if (iso != null && iso.length() >= 10 && iso.charAt(4) == '-' && iso.charAt(7) == '-')
            return iso.substring(8, 10) + "." + iso.substring(5, 7) + "." + iso.substring(0, 4);
        return n(iso);
    }

    private static String datumZuIso(String datum) {
        // Requires exactly ten characters with dots at positions 2 and 5; anything else, including
        // an ISO value, passes through unchanged.
        if (datum != null && datum.length() == 10 && datum.charAt(2) == '.' && datum.charAt(5) == '.')
            return datum.substring(6) + "-" + datum.substring(3, 5) + "-" + datum.substring(0, 2);
        return n(datum);
    }

    private static String heuteIso() {
        // Uses the device's default time zone, so "today" follows the phone's clock.
        return new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new java.util.Date());
    }

    // ==== Stammdaten und LV ====

    private static final String PROJEKT_SPALTEN = "ID_PROJEKT, NUMMER, BEZEICHNUNG, ORT, STATUS, STATUS_TEXT, BEGINN,"
            + " FAELLIG, PRIORITAET, BAULEITUNG, ABGESCHLOSSEN, MUSTER, PREISE_ERLAUBT";

    /**
     * Indexes follow PROJEKT_SPALTEN in order: 4 is STATUS as a number, 6 BEGINN and 7 FAELLIG
     * converted to display dates, and 10 to 12 flags where any non-zero value counts as set.
     */
    private static Daten.Projekt projektAus(String[] z) {
        Daten.Projekt p = new Daten.Projekt(z[1], z[2], z[3], (int) zahl(z[4]), isoZuDatum(z[6]), z[9]);
        p.id = z[0];
        p.statusText = z[5];
        p.faellig = isoZuDatum(z[7]);
        // An empty priority keeps whatever default Daten.Projekt sets.
        if (z[8].length() > 0) p.prioritaet = z[8];
        p.abgeschlossen = (int) zahl(z[10]);
        p.istMuster = zahl(z[11]) != 0;
        p.preiseErlaubt = zahl(z[12]) != 0;
        return p;
    }

    synchronized List<Daten.Projekt> projekte() {
        List<Daten.Projekt> liste = new ArrayList<>();
        // Sorted by project number as text, as SQLite compares the column.
        for (String[] z : zeilen("SELECT " + PROJEKT_SPALTEN + " FROM PROJEKT ORDER BY NUMMER")) liste.add(projektAus(z));
        return liste;
    }

    /** Das Projekt zur id, sonst ein Platzhalter, der nur die id trägt. */
    private Daten.Projekt projekt(String id) {
        String[] z = zeile("SELECT " + PROJEKT_SPALTEN + " FROM PROJEKT WHERE ID_PROJEKT = ?", n(id));
        if (z != null) return projektAus(z);
        // An unknown id still yields an object with status Daten.A_OFFEN and empty texts, so
        // callers never get null.
        Daten.Projekt p = new Daten.Projekt("", "", "", Daten.A_OFFEN, "", "");
        p.id = n(id);
        return p;
    }

    /** Hauptadressen nach Namen, je mit ihren Ansprechpartnern. */
    synchronized List<Daten.Adresse> adressen() {
        List<Daten.Adresse> haupt = new ArrayList<>();
        Map<String, Daten.Adresse> nachId = new HashMap<>();
        List<String[]> unter = new ArrayList<>();
        // Fields are read by index in the order of this column list; keep the two in step when
        // changing either.
        for (String[] z : zeilen("SELECT ID_ADRESSE, ID_ADRESSE_HAUPT, NAME, ROLLE, TELEFON, EMAIL, STRASSE, PLZ_ORT,"
                + " SUCHTEXT, IST_PERSON, IST_FIRMA, IST_KUNDE, IST_LIEFERANT, IST_MITARBEITER, TEL_GESCHAEFTLICH,"
                + " TEL_FAX, TEL_MOBIL, TEL_WEITERE, EMAIL1, INTERNET FROM ADRESSE ORDER BY NAME COLLATE NOCASE")) {
            // Street and place are joined with ", " only when both are present; otherwise
            // whichever one exists is used alone.
            String anschrift = z[6].length() > 0 && z[7].length() > 0 ? z[6] + ", " + z[7] : z[6] + z[7];
            Daten.Adresse a = new Daten.Adresse(z[2], z[3], z[4], z[5], anschrift);
            a.id = z[0];
            a.strasse = z[6];
            a.plzort = z[7];
            a.suchtext = z[8];
            a.person = zahl(z[9]) != 0;
            a.firma = zahl(z[10]) != 0;
            a.kunde = zahl(z[11]) != 0;
            a.lieferant = zahl(z[12]) != 0;
            a.mitarbeiter = zahl(z[13]) != 0;
            a.telGeschaeftlich = z[14];
            a.telFax = z[15];
            a.telMobil = z[16];
            a.telWeitere = z[17];
            a.email1 = z[18];
            a.internet = z[19];
            // Every address is indexed by id first, so children can be attached in a second pass
            // whatever order the rows came in.
            nachId.put(a.id, a);
            // Rows without a main address become top-level entries; the others are remembered as
            // (main id, child id) pairs.
            if (z[1].length() == 0) haupt.add(a);
            else unter.add(new String[] { z[1], a.id });
        }
        for (String[] u : unter) {
            Daten.Adresse h = nachId.get(u[0]);
            // A child whose main address is missing is attached nowhere and does not appear in the
            // result at all.
            if (h != null) h.unteradressen.add(nachId.get(u[1]));
        }
        return haupt;
    }

    /** Adresse des Mitarbeiters/Geräts zu diesem Gerät (per Gerätekennung, sonst Mobil-Schlüssel), sonst "". */
    synchronized String meineAdresseId(String udid) {
        // The device identifier is looked up in the UDID column first.
        String id = udid == null || udid.isEmpty() ? "" : wert("SELECT ID_ADRESSE FROM ADRESSE WHERE UDID = ?", udid);
        String key = mobilKey;
        // As a fallback, the mobile key is looked up in the same UDID column. If both are empty or
        // unknown, the result is "".
        if (id.isEmpty() && key != null && !key.isEmpty()) id = wert("SELECT ID_ADRESSE FROM ADRESSE WHERE UDID = ?", key);
        return id;
    }

    /** {Firmenname, Anschrift mehrzeilig} oder null. */
    synchronized String[] firmenKopf() {
        String[] z = zeile("SELECT NAME, ANSCHRIFT FROM FIRMA LIMIT 1");
        // Windows and old Mac line endings are normalised to "\n" so the address splits into lines
        // the same way everywhere.
        return z == null ? null : new String[] { z[0], z[1].replace("\r\n", "\n").replace('\r', '\n') };
    }

    private static Daten.Lohnart lohnartAus(String[] z) {
        Daten.Lohnart l = new Daten.Lohnart();
        l.id = z[0];
        l.nummer = z[1];
        l.name = z[2];
        return l;
    }

    synchronized List<Daten.Lohnart> lohnartenAuswahl() {
        List<Daten.Lohnart> liste = new ArrayList<>();
        for (String[] z : zeilen("SELECT ID_LOHNART, NUMMER, BEZEICHNUNG FROM LOHNART ORDER BY NUMMER, BEZEICHNUNG"))
            liste.add(lohnartAus(z));
        return liste;
    }

    synchronized Daten.Lohnart standardLohnart() {
        // Among all rows marked STANDARD = 1 the lowest NUMMER wins; with none, the result is
        // null.
        String[] z = zeile("SELECT ID_LOHNART, NUMMER, BEZEICHNUNG FROM LOHNART WHERE STANDARD = 1 ORDER BY NUMMER LIMIT 1");
        return z == null ? null : lohnartAus(z);
    }

    synchronized boolean lohnartGibts(String id) {
        // A null or empty id is answered without a query.
        return id != null && !id.isEmpty() && anzahl("SELECT COUNT(*) FROM LOHNART WHERE ID_LOHNART = ?", id) > 0;
    }

    synchronized boolean mitarbeiterGibts(String id) {
        // Only resources with GERAET = 0 count, so a device id answers false.
        return id != null && !id.isEmpty()
                && anzahl("SELECT COUNT(*) FROM RESSOURCE WHERE ID_RESSOURCE = ? AND GERAET = 0", id) > 0;
    }

    /** Mitarbeiter (zuerst) und/oder Geräte. */
    synchronized List<Daten.Ressource> ressourcen(boolean mitarbeiter, boolean geraete) {
        List<Daten.Ressource> liste = new ArrayList<>();
        // Asking for neither kind returns an empty list without querying.
        if (!mitarbeiter && !geraete) return liste;
        // With both kinds requested there is no filter; otherwise GERAET is compared with 1 for
        // devices or 0 for staff.
        String wo = mitarbeiter && geraete ? "" : " WHERE GERAET = " + (geraete ? 1 : 0);
        for (String[] z : zeilen("SELECT ID_RESSOURCE, NAME, GERAET, INFO FROM RESSOURCE" + wo
                + " ORDER BY GERAET, SORT, NAME")) {
            Daten.Ressource r = new Daten.Ressource();
            r.id = z[0];
            r.name = z[1];
            r.geraet = zahl(z[2]) != 0;
            r.info = z[3];
            liste.add(r);
        }
        return liste;
    }

    // ---- LV

    private static final String LV_SPALTEN = "ID_LV, ID_PROJEKT, NUMMER, BEZEICHNUNG, LANGNAME, ABRECHNUNGSART, SUMME, PRIVAT";

    /** LV-Titel aus einer Zeile (LV_SPALTEN) samt Positionen. */
    private Daten.LVTitel lvAus(String[] z, Daten.Projekt projekt) {
        Daten.LVTitel t = new Daten.LVTitel(z[2], z[3]);
        t.id = z[0];
        t.langname = z[4];
        t.art = z[5];
        t.summe = zahl(z[6]);
        t.privat = z[7];
        t.projektRef = projekt;
        // Positions are loaded eagerly with one query per title; titles without positions keep an
        // empty list.
        for (String[] p : zeilen("SELECT ID_LV_POS, NUMMER, KURZTEXT, LANGTEXT, MENGE, EINHEIT, EP, KE, ART,"
                + " MENGE_MASSEN, ERFASST, GP, FAKTOR FROM LV_POS WHERE ID_LV = ? ORDER BY SORT, NUMMER", t.id)) {
            Daten.LVPos pos = new Daten.LVPos(p[1], p[2], p[3], zahl(p[4]), p[5], zahl(p[6]));
            pos.id = p[0];
            // Empty KE, ART or FAKTOR keep the defaults of Daten.LVPos instead of being
            // overwritten with "" or 0.
            if (p[7].length() > 0) pos.ke = p[7];
            if (p[8].length() > 0) pos.art = p[8];
            pos.mengeMassen = zahl(p[9]);
            pos.erfasst = zahl(p[10]);
            pos.gpreis = zahl(p[11]);
            if (p[12].length() > 0) pos.faktor = zahl(p[12]);
            // Each position remembers its title id; massenNachladen uses it to find the LV's
            // default quantity group.
            pos.lvListe = t.id;
            t.positionen.add(pos);
        }
        return t;
    }

    /** Alle LV nach Abrechnungsart und Nummer. */
    synchronized List<Daten.LVTitel> alleLvTitel() {
        List<Daten.LVTitel> liste = new ArrayList<>();
        Map<String, Daten.Projekt> projekte = new HashMap<>();
        for (String[] z : zeilen("SELECT " + LV_SPALTEN + " FROM LV ORDER BY ABRECHNUNGSART, NUMMER")) {
            // Projects are cached per id for this call, so many LVs of one project cost a single
            // project lookup. Unknown ids get the placeholder from projekt.
            Daten.Projekt p = projekte.get(z[1]);
            if (p == null) {
                p = projekt(z[1]);
                projekte.put(z[1], p);
            }
            liste.add(lvAus(z, p));
        }
        return liste;
    }

    synchronized void lvNachladen(Daten.Projekt p) {
        // With no project or a closed database nothing changes, and lvGeladen stays as it was.
        if (p == null || db == null) return;
        p.lv.clear();
        // A project without an id gets an empty LV list but is still marked as loaded.
        if (p.id != null && !p.id.isEmpty()) {
            for (String[] z : zeilen("SELECT " + LV_SPALTEN + " FROM LV WHERE ID_PROJEKT = ? ORDER BY SORT, NUMMER", p.id))
                p.lv.add(lvAus(z, p));
        }
        p.lvGeladen = true;
    }

    synchronized Daten.LVTitel lvTitel(String lvId) {
        // A null or empty id is answered with null without a query.
        if (lvId == null || lvId.isEmpty()) return null;
        String[] z = zeile("SELECT " + LV_SPALTEN + " FROM LV WHERE ID_LV = ?", lvId);
        // The project is looked up fresh for each call; an unknown project gives the id-only
        // placeholder.
        return z == null ? null : lvAus(z, projekt(z[1]));
    }

    synchronized String projektVonLv(String lvId) {
        return wert("SELECT ID_PROJEKT FROM LV WHERE ID_LV = ?", n(lvId));
    }

    /** Preise zeigen: eigene Freigabe des LV oder die seines Projekts. */
    synchronized boolean preiseFreiLv(String lvId) {
        // The LEFT JOIN keeps an LV without a known project, which is then judged by its own
        // PREISE_FREI flag alone.
        String[] z = zeile("SELECT L.PREISE_FREI, P.PREISE_ERLAUBT FROM LV L LEFT JOIN PROJEKT P"
                + " ON P.ID_PROJEKT = L.ID_PROJEKT WHERE L.ID_LV = ?", n(lvId));
        return z != null && (zahl(z[0]) != 0 || zahl(z[1]) != 0);
    }

    /** Preisfreigabe des Projekts. */
    synchronized boolean preiseFrei(String projektId) {
        // A missing project or NULL flag reads as "" and therefore as not allowed.
        return zahl(wert("SELECT PREISE_ERLAUBT FROM PROJEKT WHERE ID_PROJEKT = ?", n(projektId))) != 0;
    }

    synchronized boolean lvMengeAusMassen(String lvId) {
        return zahl(wert("SELECT MENGE_AUS_MASSEN FROM LV WHERE ID_LV = ?", n(lvId))) != 0;
    }

    /** Der Text als Klartext (RTF und HTML entfernt); null, wenn nichts da ist. */
    synchronized String langtextAnzeige(String posId, String text) {
        if (text == null) return null;
        // RTF is recognised only by the "{\rtf" prefix after trimming; anything else is treated as
        // plain text or HTML.
        String t = text.trim().startsWith("{\\rtf") ? rtfText(text.trim()) : text;
        // HTML handling runs only when both '<' and '>' occur, so a plain "a < b" is left alone.
        if (t.contains("<") && t.contains(">")) {
            // Block ends become line breaks before all remaining tags are removed. "&amp;" is
            // decoded last, so "&amp;lt;" becomes the literal text "&lt;" rather than "<".
            t = t.replaceAll("(?i)<br\\s*/?>|</p>|</div>", "\n").replaceAll("<[^>]*>", "")
                    .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                    .replace("&quot;", "\"").replace("&amp;", "&");
        }
        t = t.replace("\r\n", "\n").replace('\r', '\n').trim();
        // Text that ends up empty after trimming is reported as null, the same as no text at all.
        return t.isEmpty() ? null : t;
    }

    /** Klartext aus RTF: Steuerwörter und Zielgruppen ({\*..}, Schrift-/Farbtabellen) fallen weg. */
    private static String rtfText(String rtf) {
        StringBuilder sb = new StringBuilder();
        // One saved skip flag per open brace. '{' pushes the current state and '}' restores it, so
        // skipping started inside a group ends with that group.
        java.util.ArrayDeque<Boolean> stapel = new java.util.ArrayDeque<>();
        boolean weg = false;
        int i = 0;
        while (i < rtf.length()) {
            char c = rtf.charAt(i);
            if (c == '{') {
                stapel.push(weg);
                i++;
            } else if (c == '}') {
                // An unmatched closing brace resets skipping instead of failing on an empty stack.
                weg = stapel.isEmpty() ? false : stapel.pop();
                i++;
            } else if (c == '\\') {
                i++;
                if (i >= rtf.length()) break;
                char d = rtf.charAt(i);
                // Escaped backslash and braces are literal characters.
                if (d == '\\' || d == '{' || d == '}') {
                    if (!weg) sb.append(d);
                    i++;
                } else if (d == '\'') {
                    // "\'hh" is one byte in hexadecimal, decoded with the Windows-1252 code page.
                    // It is read only when two characters follow, and in skipped groups it is
                    // never decoded.
                    if (i + 2 < rtf.length() && !weg) {
                        try {
                            byte b = (byte) Integer.parseInt(rtf.substring(i + 1, i + 3), 16);
                            sb.append(new String(new byte[] { b }, "windows-1252"));
                        } catch (Exception e) { /* unlesbares Zeichen auslassen */ }
                    }
                    // The quote and both hex digits are always consumed, even when the byte was
                    // skipped or could not be parsed.
                    i += 3;
                } else if (d == '*') {
                    // "\*" marks the rest of the current group as a destination to skip.
                    weg = true;
                    i++;
                } else if (Character.isLetter(d)) {
                    // A control word is its letters, then an optional signed number, then one
                    // optional space that belongs to the word. In "{\rtf1 Hallo\par Welt}" the
                    // words rtf and par are consumed with their spaces, and the result is
                    // "Hallo\nWelt".
                    int s = i;
                    while (i < rtf.length() && Character.isLetter(rtf.charAt(i))) i++;
                    String wort = rtf.substring(s, i);
                    while (i < rtf.length() && (rtf.charAt(i) == '-' || Character.isDigit(rtf.charAt(i)))) i++;
                    if (i < rtf.length() && rtf.charAt(i) == ' ') i++;
                    // Font, colour and style tables, document info and pictures switch skipping on
                    // until their group closes.
                    if (wort.equals("fonttbl") || wort.equals("colortbl") || wort.equals("stylesheet")
                            || wort.equals("info") || wort.equals("pict")) weg = true;
                    else if (!weg && (wort.equals("par") || wort.equals("line"))) sb.append('\n');
                    else if (!weg && wort.equals("tab")) sb.append('\t');
                } else {
                    // Other control symbols, such as "\~" or "\-", are dropped along with their
                    // single character.
                    i++;
                }
            } else {
                // Raw line breaks in RTF source are not text; only \par and \line produce "\n".
                if (!weg && c != '\r' && c != '\n') sb.append(c);
                i++;
            }
        }
        return sb.toString();
    }

    /**
     * Per-instance cache for lvKennungen; null means not read yet.
     */
    private Map<String, String[]> kennungen = null;

    /** Zeilenkennung (groß) → {Bezeichnung, Farbe als int-Text}; je Instanz einmal gelesen. */
    synchronized Map<String, String[]> lvKennungen() {
        // Read once per instance; later changes to LV_KENNUNG are not seen by this object.
        if (kennungen != null) return kennungen;
        Map<String, String[]> m = new HashMap<>();
        for (String[] z : zeilen("SELECT KENNUNG, BEZEICHNUNG, FARBE FROM LV_KENNUNG"))
            m.put(z[0].trim().toUpperCase(Locale.ROOT), new String[] { z[1], z[2].isEmpty() ? "0" : z[2] });
        // Cached only with an open connection, so a call on a closed database does not freeze an
        // empty map.
        if (db != null) kennungen = m;
        return m;
    }

    /** {Ordnungszahl, Name der Standard-Massengruppe, erstellt von, erstellt am, id der Standard-Massengruppe}. */
    synchronized String[] lvOptionen(String lvId) {
        String[] z = zeile("SELECT L.OZ_MASKE, G.BEZEICHNUNG, L.ERSTELLT_VON, L.ERSTELLT_AM, L.ID_MASSENGRUPPE FROM LV L"
                + " LEFT JOIN MASSENGRUPPE G ON G.ID_MASSENGRUPPE = L.ID_MASSENGRUPPE WHERE L.ID_LV = ?", n(lvId));
        // The creation date is converted for display; an unknown LV gives five empty strings.
        return z == null ? new String[] { "", "", "", "", "" } : new String[] { z[0], z[1], z[2], isoZuDatum(z[3]), z[4] };
    }

    synchronized List<String[]> massenGruppenLv(String lvId) {
        // The id may be empty; n() turns null into "", which then simply matches no group.
        return zeilen("SELECT ID_MASSENGRUPPE, BEZEICHNUNG FROM MASSENGRUPPE WHERE ID_LV = ? ORDER BY SORT, BEZEICHNUNG",
                n(lvId));
    }

    /** Massen der Position in ihrer Gruppe ("" = Standardgruppe des LV), in Blattfolge. */
    synchronized void massenNachladen(Daten.LVPos pos) {
        // Already loaded positions and a closed database return at once, keeping the current list.
        if (pos == null || pos.massenGeladen || db == null) return;
        String gruppe = n(pos.massenGruppeId);
        // An empty group means the LV's default group, read from the LV of this position.
        if (gruppe.isEmpty()) gruppe = wert("SELECT ID_MASSENGRUPPE FROM LV WHERE ID_LV = ?", n(pos.lvListe));
        pos.massen.clear();
        // IFNULL turns a NULL group into "", so when neither the position nor the LV names a
        // group, the ungrouped quantities are loaded.
        for (String[] z : zeilen("SELECT KOPF, SYMBOL, FORMEL, FAKTOR, KENNZEICHEN, WERT, BLATT, TEXT, ID_MASSENGRUPPE"
                + " FROM MASSE WHERE ID_LV_POS = ? AND IFNULL(ID_MASSENGRUPPE, '') = ? ORDER BY BLATT, SORT",
                n(pos.id), gruppe)) {
            Daten.Masse m = new Daten.Masse(z[7], z[2], 0, z[8]);
            m.kopf = zahl(z[0]) != 0;
            m.symbol = (int) zahl(z[1]);
            if (z[3].length() > 0) m.faktor = zahl(z[3]);
            m.kennzeichen = z[4];
            // A stored WERT wins; otherwise the formula is evaluated through Formel.rechne, and a
            // NaN result counts as 0.
            if (z[5].length() > 0) {
                m.wert = zahl(z[5]);
            } else {
                double w = Formel.rechne(z[2]);
                m.wert = Double.isNaN(w) ? 0 : w;
            }
            m.blatt = z[6];
            pos.massen.add(m);
        }
        pos.massenGeladen = true;
    }

    synchronized void vkNachladen(Daten.LVPos pos) {
        // As with the quantities, loading happens only once per position until vkGeladen is reset
        // elsewhere.
        if (pos == null || pos.vkGeladen || db == null) return;
        pos.vk.clear();
        for (String[] z : zeilen("SELECT KE, BEZEICHNUNG, MENGE, EINHEIT, PREIS, GPREIS FROM LV_KALK WHERE ID_LV_POS = ?"
                + " ORDER BY SORT", n(pos.id))) {
            Daten.Kalk k = new Daten.Kalk();
            k.ke = z[0];
            k.bezeichnung = z[1];
            k.menge = zahl(z[2]);
            k.einheit = z[3];
            k.preis = zahl(z[4]);
            k.gpreis = zahl(z[5]);
            pos.vk.add(k);
        }
        pos.vkGeladen = true;
    }

    /** Kalk-Anteile einer Art über alle Positionen des LV: {Positions-id, Nr, Kurztext, Kalk-id, Kalkzeile, Preis, Vergleichspreis}. */
    synchronized List<String[]> kalkAnteile(String lvId, String ke) {
        List<String[]> liste = new ArrayList<>();
        for (String[] z : zeilen("SELECT P.ID_LV_POS, P.NUMMER, P.KURZTEXT, K.ID_LV_KALK, K.BEZEICHNUNG, K.PREIS,"
                + " K.PREIS_VERGLEICH FROM LV_KALK K JOIN LV_POS P ON P.ID_LV_POS = K.ID_LV_POS"
                + " WHERE P.ID_LV = ? AND UPPER(K.KE) = UPPER(?) ORDER BY P.SORT, P.NUMMER, K.SORT", n(lvId), n(ke))) {
            // Both prices are formatted for display; an empty value stays empty rather than
            // becoming "0,00".
            liste.add(new String[] { z[0], z[1], z[2], z[3], z[4], preisText(z[5]), preisText(z[6]) });
        }
        return liste;
    }

    private static String preisText(String s) {
        // German format with two decimals: "12.5" gives "12,50".
        return s.isEmpty() ? "" : String.format(Locale.GERMANY, "%.2f", zahl(s));
    }

    /** Material der Vorkalkulation des LV (Zeilen wie materialJePosition). */
    synchronized List<String[]> materialVorkalkulation(String lvId) {
        // Delegates unchanged, so both methods always return the same rows.
        return materialJePosition(lvId);
    }

    /**
     * Material-Kalkzeilen je LV-Position: {Name, Einheit, Einheit-id, Katalog-id, Positions-id, Preis (Punkt),
     * Qualität, Positionszeile, Kalk-id}.
     */
    synchronized List<String[]> materialJePosition(String lvId) {
        List<String[]> liste = new ArrayList<>();
        for (String[] z : zeilen("SELECT K.BEZEICHNUNG, K.EINHEIT, K.ID_EINHEIT, K.ID_KATALOG, P.ID_LV_POS, K.PREIS,"
                + " K.QUALITAET, P.NUMMER, P.KURZTEXT, K.ID_LV_KALK FROM LV_KALK K JOIN LV_POS P ON P.ID_LV_POS = K.ID_LV_POS"
                + " WHERE P.ID_LV = ? AND UPPER(K.KE) = 'M' ORDER BY P.SORT, P.NUMMER, K.SORT", n(lvId))) {
            // An empty price becomes "0" so the value stays parseable; the position line is
            // "number short text" trimmed, for example "01.02 Mauerwerk".
            liste.add(new String[] { z[0], z[1], z[2], z[3], z[4], z[5].isEmpty() ? "0" : z[5], z[6],
                    (z[7] + " " + z[8]).trim(), z[9] });
        }
        return liste;
    }

    synchronized String einheitId(String einheit) {
        if (einheit == null || einheit.trim().isEmpty()) return "";
        // The unit abbreviation is trimmed and compared case-insensitively; the first match wins
        // and an unknown unit gives "".
        return wert("SELECT ID_EINHEIT FROM EINHEIT WHERE KUERZEL = ? COLLATE NOCASE LIMIT 1", einheit.trim());
    }

    // ==== Belege ====

    /** Tabelle des Belegs; der Name ist auch der Schlüssel in MOBIL_INFO und in geloeschtVorgemerkt. */
    private static String belegTabelle(boolean istRapport) {
        // Only these two table names occur, which is why other methods can build SQL identifiers
        // from the result.
        return istRapport ? "RAPPORT" : "TAGESBERICHT";
    }

    /** Leerer Verweis wird NULL. */
    private static String belegNull(String s) {
        // Used for foreign keys, so a missing reference is stored as NULL rather than "".
        return s == null || s.isEmpty() ? null : s;
    }

    /** "nr - name", wie SeiteLVWahl das Projekt beschriftet. */
    private static String projektText(String nr, String name) {
        // The separator appears only with a number: "12" and "Neubau" give "12 - Neubau", and no
        // number gives "Neubau".
        return (n(nr) + (n(nr).length() > 0 ? " - " : "") + n(name)).trim();
    }

    /** "nr, langname" (sonst der Name), wie SeiteLVWahl das LV beschriftet. */
    private static String lvText(String nr, String langname, String name) {
        // The long name is preferred over the name: "3", "Rohbau lang", "Rohbau" gives "3, Rohbau
        // lang".
        return (n(nr) + (n(nr).length() > 0 ? ", " : "") + (n(langname).length() > 0 ? langname : n(name))).trim();
    }

    /** Ohne Zeile in MOBIL_INFO kam der Beleg von der Zentrale und gilt als gesendet. */
    private boolean belegGesendet(String t, String id) {
        // IFNULL with 1 makes a record without a bookkeeping row count as sent, since it came from
        // the central database.
        return anzahl("SELECT IFNULL((SELECT GESENDET FROM MOBIL_INFO WHERE TABELLE = ? AND ID = ?), 1)", t, n(id)) != 0;
    }

    /** Der Beleg gibt es und er ist nicht festgesetzt im Büro angekommen (dann nur noch ansehen). */
    private boolean belegAenderbar(String t, String id) {
        String[] k = zeile("SELECT READONLY FROM " + t + " WHERE ID_" + t + " = ?", n(id));
        // Changeable when the row exists and it is either not locked or not yet sent. A locked but
        // unsent document can still be edited, while a locked document without a bookkeeping row
        // cannot.
        return k != null && (zahl(k[0]) == 0 || !belegGesendet(t, id));
    }

    /** Nummer und Beschriftung ("nr kurztext") einer LV-Position, sonst zweimal "". */
    private String[] positionLabel(String idLvPos) {
        String[] z = zeile("SELECT NUMMER, KURZTEXT FROM LV_POS WHERE ID_LV_POS = ?", n(idLvPos));
        if (z == null) return new String[] { "", "" };
        // Line breaks in the short text become spaces so the label stays on one line.
        String k = z[1].replace("\r\n", " ").replace("\n", " ").trim();
        return new String[] { z[0], (z[0] + " " + k).trim() };
    }

    /** Belege der Tabelle, neueste zuerst; bedingung z.B. " WHERE m.GESENDET = 0" (m = MOBIL_INFO). */
    private List<Daten.Beleg> belegListe(boolean istRapport, String bedingung) {
        String t = belegTabelle(istRapport), mk = n(mobilKey);
        List<Daten.Beleg> liste = new ArrayList<>();
        // The ? in the MOBIL_INFO join is bound to the table name. bedingung is appended after
        // that join, so " WHERE m.GESENDET = 0" also drops documents without a bookkeeping row,
        // whose m.GESENDET is NULL.
        for (String[] z : zeilen("SELECT h.ID_" + t + ", h.DATUM, h.NUMMER, h.NAME, h.BESCHREIBUNG, h.READONLY, h.HERKUNFT,"
                + " h.MOBIL_KEY, p.NUMMER, p.BEZEICHNUNG, l.NUMMER, l.LANGNAME, l.BEZEICHNUNG, IFNULL(m.GESENDET, 1)"
                + " FROM " + t + " h LEFT JOIN PROJEKT p ON p.ID_PROJEKT = h.ID_PROJEKT LEFT JOIN LV l ON l.ID_LV = h.ID_LV"
                + " LEFT JOIN MOBIL_INFO m ON m.TABELLE = ? AND m.ID = h.ID_" + t + bedingung
                + " ORDER BY h.DATUM DESC, h.rowid DESC", t)) {
            // Documents pending deletion are hidden even though their rows still exist.
            if (vorgemerkt(t, z[0])) continue;
            Daten.Beleg b = new Daten.Beleg();
            b.id = z[0];
            b.istRapport = istRapport;
            b.datum = isoZuDatum(z[1]);
            b.nummer = z[2];
            b.name = z[3];
            b.beschreibung = z[4];
            b.gesperrt = zahl(z[5]) != 0;
            // Counts as the app's own if HERKUNFT is the app's marker or if its MOBIL_KEY equals
            // this device's non-empty key.
            b.vonApp = "mexXgo".equals(z[6]) || (mk.length() > 0 && mk.equals(z[7]));
            b.projektZeile = projektText(z[8], z[9]);
            b.projekt = b.projektZeile;
            b.lv = lvText(z[10], z[11], z[12]);
            b.gesendet = zahl(z[13]) != 0;
            // Title fallback: name, then number, then the type word.
            b.titel = b.name.trim().length() > 0 ? b.name : b.nummer.trim().length() > 0 ? b.nummer
                    : istRapport ? "Rapport" : "Tagesbericht";
            liste.add(b);
        }
        return liste;
    }

    synchronized void belegeLaden(String tabelle, List<Daten.Beleg> ziel) {
        if (ziel == null) return;
        ziel.clear();
        // Any other table name only clears the list.
        if ("RAPPORT".equals(tabelle) || "TAGESBERICHT".equals(tabelle)) ziel.addAll(belegListe("RAPPORT".equals(tabelle), ""));
    }

    /** Legt den Beleg an (ohne Projekt das Muster-Projekt, außer bei ohneMuster) und setzt b.id. */
    synchronized boolean neuerRapport(Daten.Beleg b) {
        if (b == null || db == null) return false;
        String t = belegTabelle(b.istRapport);
        // Without a project, and unless ohneMuster is set, the document is placed on the first
        // project marked MUSTER = 1; if there is none, it stays without a project.
        if ((b.projektObj == null || n(b.projektObj.id).isEmpty()) && !b.ohneMuster) {
            String muster = wert("SELECT ID_PROJEKT FROM PROJEKT WHERE MUSTER = 1 ORDER BY NUMMER LIMIT 1");
            if (muster.length() > 0) {
                b.projektObj = projekt(muster);
                b.projekt = projektText(b.projektObj.nr, b.projektObj.name);
                b.musterZugeordnet = true;
            }
        }
        String id = MXDelphiStrom.neueId();
        // The new row carries the app's origin marker and this device's mobile key; the date is
        // stored in ISO form and the lock flag as 1 or 0.
        if (!exec("INSERT INTO " + t + " (ID_" + t + ", DATUM, NUMMER, NAME, BESCHREIBUNG, ID_PROJEKT, ID_LV, READONLY,"
                + " HERKUNFT, MOBIL_KEY) VALUES (?, ?, ?, ?, ?, ?, ?, ?, 'mexXgo', ?)", id, datumZuIso(b.datum),
                n(b.nummer), n(b.name), n(b.beschreibung), b.projektObj == null ? null : belegNull(b.projektObj.id),
                b.lvObj == null ? null : belegNull(b.lvObj.id), b.gesperrt ? 1 : 0, n(mobilKey))) return false;
        // The bookkeeping row makes the document count as changed and unsent; the return value is
        // not checked.
        mobilInfoBeruehren(t, id);
        // STEMPEL in MOBIL_INFO marks the document as coming from time tracking; stempelBerichte
        // and markiereGesendet look for it.
        if (b.ohneMuster) exec("UPDATE MOBIL_INFO SET HERKUNFT = 'STEMPEL' WHERE TABELLE = ? AND ID = ?", t, id);
        b.id = id;
        b.vonApp = true;
        b.gesendet = false;
        // Der erste Eintrag bildet mit seiner eigenen Zeit den Tagesbericht selbst.
        if (b.ressource != null) {
            // G for devices and L for staff become the line's KE.
            detailHinzufuegen(id, b.istRapport, b.ressource.geraet ? "G" : "L", b.ressource.name, b.menge,
                    b.zeitVon, b.zeitBis, b.ressource.id, b.lohnartObj == null ? null : b.lohnartObj.id);
        }
        return true;
    }

    /** Schreibt die Kopfdaten; true nur, wenn sich ein gespeicherter Wert geändert hat. Null-Objekte = unverändert. */
    synchronized boolean rapportAendern(Daten.Beleg b) {
        if (b == null || n(b.id).isEmpty()) return false;
        String t = belegTabelle(b.istRapport);
        // IFNULL turns missing references into "" so they compare equal with the empty strings of
        // the new values.
        String[] alt = zeile("SELECT DATUM, NUMMER, NAME, BESCHREIBUNG, IFNULL(ID_PROJEKT, ''), IFNULL(ID_LV, ''), READONLY"
                + " FROM " + t + " WHERE ID_" + t + " = ?", b.id);
        // A missing or no longer changeable document is left alone and reported as unchanged.
        if (alt == null || !belegAenderbar(t, b.id)) return false;
        // If the displayed form of the stored date equals b.datum, the stored raw text (including
        // any time part) is kept. A null projektObj or lvObj keeps the old reference, and the lock
        // can be set here but never cleared.
        String[] neu = { isoZuDatum(alt[0]).equals(n(b.datum)) ? alt[0] : datumZuIso(b.datum), n(b.nummer), n(b.name),
                n(b.beschreibung), b.projektObj != null ? n(b.projektObj.id) : alt[4],
                b.lvObj != null ? n(b.lvObj.id) : alt[5], b.gesperrt || zahl(alt[6]) != 0 ? "1" : "0" };
        // The stored lock flag is normalised to "1" or "0" so it compares with the new value; for
        // example a stored "1.0" would otherwise differ from "1".
        alt[6] = zahl(alt[6]) != 0 ? "1" : "0";
        // When nothing differs, no write and no bookkeeping change happen, and false is returned.
        if (java.util.Arrays.equals(alt, neu)) return false;
        if (!exec("UPDATE " + t + " SET DATUM = ?, NUMMER = ?, NAME = ?, BESCHREIBUNG = ?, ID_PROJEKT = ?, ID_LV = ?,"
                + " READONLY = ? WHERE ID_" + t + " = ?", neu[0], neu[1], neu[2], neu[3], belegNull(neu[4]),
                belegNull(neu[5]), Integer.parseInt(neu[6]), b.id)) return false;
        return mobilInfoBeruehren(t, b.id);
    }

    /** Löscht Kopf (mit Unterschrift), Zeilen und Buchführung; die Zentrale erledigt loeschSql. */
    synchronized boolean belegLoeschen(String id, boolean istRapport) {
        String t = belegTabelle(istRapport);
        if (!belegAenderbar(t, id)) return false;
        // Order matters: lines, then header, then bookkeeping. Each step runs only if the previous
        // one succeeded.
        return exec("DELETE FROM " + t + "_DETAIL WHERE ID_" + t + " = ?", id)
                && exec("DELETE FROM " + t + " WHERE ID_" + t + " = ?", id)
                && exec("DELETE FROM MOBIL_INFO WHERE TABELLE = ? AND ID = ?", t, id);
    }

    synchronized boolean belegFestsetzen(String id, boolean istRapport) {
        String t = belegTabelle(istRapport);
        String[] k = zeile("SELECT READONLY FROM " + t + " WHERE ID_" + t + " = ?", n(id));
        // A missing document cannot be locked.
        if (k == null) return false;
        // Already locked counts as success, without a second bookkeeping change.
        if (zahl(k[0]) != 0) return true;
        return exec("UPDATE " + t + " SET READONLY = 1 WHERE ID_" + t + " = ?", id) && mobilInfoBeruehren(t, id);
    }

    /** Hebt das Festsetzen auf, solange der Beleg nicht im Büro angekommen ist. */
    synchronized boolean belegEntsperren(String id, boolean istRapport) {
        String t = belegTabelle(istRapport);
        // Unlocking is refused for missing documents and for documents that have been sent.
        if (zeile("SELECT 1 FROM " + t + " WHERE ID_" + t + " = ?", n(id)) == null || belegGesendet(t, id)) return false;
        return exec("UPDATE " + t + " SET READONLY = 0 WHERE ID_" + t + " = ?", id) && mobilInfoBeruehren(t, id);
    }

    /** Beleg mit LV, aber ohne (bekanntes) Projekt: das Projekt des LV eintragen. */
    synchronized void belegProjektSicherstellen(String id, boolean istRapport) {
        String t = belegTabelle(istRapport);
        // k[0] is the current project id, k[1] whether that project exists and k[2] the LV's
        // project.
        String[] k = zeile("SELECT IFNULL(h.ID_PROJEKT, ''), (SELECT COUNT(*) FROM PROJEKT p WHERE p.ID_PROJEKT = h.ID_PROJEKT),"
                + " IFNULL((SELECT l.ID_PROJEKT FROM LV l WHERE l.ID_LV = h.ID_LV), '') FROM " + t + " h WHERE h.ID_" + t
                + " = ?", n(id));
        // Nothing to do when the LV has no project, when the current project is set and exists, or
        // when it is already the LV's project. For example, a project id that is missing from
        // PROJEKT while the LV belongs to project P results in P being entered.
        if (k == null || k[2].isEmpty() || (k[0].length() > 0 && zahl(k[1]) > 0) || k[2].equals(k[0])) return;
        if (belegAenderbar(t, id) && exec("UPDATE " + t + " SET ID_PROJEKT = ? WHERE ID_" + t + " = ?", k[2], id))
            mobilInfoBeruehren(t, id);
    }

    /** null = darf festgesetzt und gesendet werden, sonst der Grund. Ein Tagesbericht ohne Projekt ist erlaubt. */
    synchronized String belegSendeHindernis(String id, boolean istRapport) {
        String t = belegTabelle(istRapport);
        String[] k = zeile("SELECT IFNULL(h.ID_PROJEKT, ''), IFNULL(h.ID_LV, ''),"
                + " IFNULL((SELECT l.ID_PROJEKT FROM LV l WHERE l.ID_LV = h.ID_LV), '') FROM " + t + " h WHERE h.ID_" + t
                + " = ?", n(id));
        // The checks run in this order, so only the first problem found is reported.
        if (k == null) return "Beleg nicht gefunden.";
        // Reports need a project; daily reports may do without one.
        if (istRapport && k[0].isEmpty()) return "Kein Projekt gewählt.";
        // An LV is required for reports, and for daily reports only when a project is set; a daily
        // report with neither passes.
        if (k[1].isEmpty() && (istRapport || k[0].length() > 0)) return "Kein LV gewählt.";
        // An LV that belongs to a different project than the document is rejected.
        if (k[0].length() > 0 && k[2].length() > 0 && !k[2].equals(k[0])) return "Das LV gehört nicht zum Projekt.";
        return null;
    }

    /** {lvId, projektId}, fehlende als "". */
    synchronized String[] belegLvUndProjekt(String id, boolean istRapport) {
        String t = belegTabelle(istRapport);
        String[] k = zeile("SELECT IFNULL(ID_LV, ''), IFNULL(ID_PROJEKT, '') FROM " + t + " WHERE ID_" + t + " = ?", n(id));
        // A missing document gives two empty strings, never null.
        return k == null ? new String[] { "", "" } : k;
    }

    synchronized String belegLvListe(String id, boolean istRapport) {
        return belegLvUndProjekt(id, istRapport)[0];
    }

    /** Sucht das Muster-LV (Status "Muster" in einem Projekt in Bearbeitung) und setzt es nur im Speicher. */
    synchronized boolean aufMusterSetzen(Daten.Beleg b) {
        if (b == null) return false;
        // The ? is compared with STATUS as the text of Daten.A_ARBEIT. The first match by project
        // number, LV sort and LV number wins.
        String[] m = zeile("SELECT l.ID_LV, p.ID_PROJEKT FROM LV l JOIN PROJEKT p ON p.ID_PROJEKT = l.ID_PROJEKT"
                + " WHERE l.STATUS = 'Muster' AND (p.STATUS_TEXT = 'In Bearbeitung' OR p.STATUS = ?)"
                + " ORDER BY p.NUMMER, l.SORT, l.NUMMER LIMIT 1", String.valueOf(Daten.A_ARBEIT));
        Daten.LVTitel lv = m == null ? null : lvTitel(m[0]);
        if (lv == null) return false;
        // Makes sure the project object is set even if lvTitel left it empty.
        if (lv.projektRef == null) lv.projektRef = projekt(m[1]);
        Daten.Projekt p = lv.projektRef;
        b.lvObj = lv;
        b.lv = lvText(lv.nr, lv.langname, lv.name);
        b.projektObj = p;
        b.projekt = projektText(p.nr, p.name);
        // Nothing is written to the database; the caller decides whether to save.
        b.musterZugeordnet = true;
        return true;
    }

    /** Zeilen mit einer LV-Position. */
    synchronized int lvGebundeneZeilen(String id, boolean istRapport) {
        String t = belegTabelle(istRapport);
        // IFNULL covers both NULL and "" as "no LV position".
        return anzahl("SELECT COUNT(*) FROM " + t + "_DETAIL WHERE ID_" + t + " = ? AND IFNULL(ID_LV_POS, '') <> ''", n(id));
    }

    /** LV gewechselt: Rapport-Positionen entfallen, beim Tagesbericht nur die Positions-Zuordnung. */
    synchronized void lvZeilenLoesen(String id, boolean istRapport) {
        String t = belegTabelle(istRapport);
        // Nothing is done when no line has an LV position or the document can no longer be
        // changed.
        if (lvGebundeneZeilen(id, istRapport) == 0 || !belegAenderbar(t, id)) return;
        String wo = " WHERE ID_" + t + " = ? AND IFNULL(ID_LV_POS, '') <> ''";
        // Reports lose these lines entirely; daily reports keep the lines and only drop the
        // position, its labels and the calculation link.
        if (istRapport ? exec("DELETE FROM " + t + "_DETAIL" + wo, id)
                : exec("UPDATE " + t + "_DETAIL SET ID_LV_POS = NULL, POSITION = '', POSITION_TEXT = '', ID_KALK = NULL" + wo, id))
            mobilInfoBeruehren(t, id);
    }

    /** Die Zeilen in der Reihenfolge des Anlegens. */
    synchronized List<Daten.RapportPos> rapportPositionen(String id, boolean istRapport) {
        List<Daten.RapportPos> liste = new ArrayList<>();
        String t = belegTabelle(istRapport);
        // An empty id or a document pending deletion gives an empty list without querying.
        if (id == null || id.isEmpty() || vorgemerkt(t, id)) return liste;
        // NULLIF turns an empty unit text into NULL, so IFNULL falls back to the abbreviation of
        // the linked unit.
        for (String[] z : zeilen("SELECT d.ID_" + t + "_DETAIL, d.KE, d.BEZEICHNUNG, d.POSITION, d.POSITION_TEXT,"
                + " IFNULL(NULLIF(d.EINHEIT, ''), e.KUERZEL), d.VON, d.BIS, d.MENGE, d.PAUSE, d.LEISTUNGSTEXT, d.ID_LOHNART,"
                + " la.BEZEICHNUNG, d.ID_LV_POS, d.LIEFERSCHEIN_NR, d.ID_KALK FROM " + t + "_DETAIL d"
                + " LEFT JOIN EINHEIT e ON e.ID_EINHEIT = d.ID_EINHEIT LEFT JOIN LOHNART la ON la.ID_LOHNART = d.ID_LOHNART"
                + " WHERE d.ID_" + t + " = ? ORDER BY d.SORT, d.rowid", id)) {
            Daten.RapportPos p = new Daten.RapportPos();
            p.id = z[0];
            p.istRapport = istRapport;
            p.ke = z[1];
            p.bezeichnung = z[2];
            p.position = z[3];
            p.positionText = z[4];
            p.einheit = z[5];
            p.von = z[6];
            p.bis = z[7];
            p.menge = zahl(z[8]);
            p.pause = zahl(z[9]);
            p.leistungstext = z[10];
            p.lohnartId = z[11];
            p.lohnart = z[12];
            p.idLvPos = z[13];
            p.lieferschein = z[14];
            // An empty calculation id becomes null, which positionAendern treats as "keep the
            // stored value".
            p.kalkId = z[15].isEmpty() ? null : z[15];
            liste.add(p);
        }
        return liste;
    }

    synchronized boolean detailHinzufuegen(String belegId, boolean istRapport, String ke, String bezeichnung,
            double menge, String von, String bis, String ressourceId, String lohnartId) {
        // Convenience overload: no unit.
        return detailHinzufuegen(belegId, istRapport, ke, bezeichnung, menge, von, bis, ressourceId, lohnartId, "");
    }

    synchronized boolean detailHinzufuegen(String belegId, boolean istRapport, String ke, String bezeichnung,
            double menge, String von, String bis, String ressourceId, String lohnartId, String einheit) {
        // Convenience overload: no pause, text, LV position, catalogue or unit id.
        return detailHinzufuegen(belegId, istRapport, ke, bezeichnung, menge, von, bis, ressourceId, lohnartId, einheit,
                0, "", "", "", "");
    }

    synchronized boolean detailHinzufuegen(String belegId, boolean istRapport, String ke, String bezeichnung,
            double menge, String von, String bis, String ressourceId, String lohnartId, String einheit,
            double pause, String leistungstext, String idLvPos, String katalogId, String einheitId) {
        // Convenience overload: unit price 0.
        return detailHinzufuegen(belegId, istRapport, ke, bezeichnung, menge, von, bis, ressourceId, lohnartId, einheit,
                pause, leistungstext, idLvPos, katalogId, einheitId, 0);
    }

    /** Hängt eine Zeile an (idLvPos = LV-Position, katalogId = Lieferschein-Position oder Material). */
    synchronized boolean detailHinzufuegen(String belegId, boolean istRapport, String ke, String bezeichnung,
            double menge, String von, String bis, String ressourceId, String lohnartId, String einheit,
            double pause, String leistungstext, String idLvPos, String katalogId, String einheitId, double ep) {
        String t = belegTabelle(istRapport);
        // Lines can only be added while the document is changeable.
        if (!belegAenderbar(t, belegId)) return false;
        // Material hat keine Zeiten.
        boolean material = "M".equalsIgnoreCase(n(ke).trim()) || "TM".equalsIgnoreCase(n(ke).trim());
        // Labels are looked up only when an LV position is given.
        String[] pos = n(idLvPos).isEmpty() ? new String[] { "", "" } : positionLabel(idLvPos);
        // The INSERT ... SELECT over an aggregate always yields exactly one row, so SORT is the
        // highest SORT of this document plus 1, or 1 for the first line. The last ? binds belegId
        // for that aggregate.
        boolean ok = exec("INSERT INTO " + t + "_DETAIL (ID_" + t + "_DETAIL, ID_" + t + ", SORT, KE, BEZEICHNUNG, POSITION,"
                + " POSITION_TEXT, EINHEIT, ID_EINHEIT, VON, BIS, MENGE, PAUSE, EP, LEISTUNGSTEXT, ID_LOHNART, ID_RESSOURCE,"
                + " ID_LV_POS, ID_KATALOG) SELECT ?, ?, IFNULL(MAX(SORT), 0) + 1, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?"
                + " FROM " + t + "_DETAIL WHERE ID_" + t + " = ?", MXDelphiStrom.neueId(), belegId, n(ke), n(bezeichnung),
                pos[0], pos[1], n(einheit), belegNull(einheitId), material ? "" : n(von), material ? "" : n(bis), menge,
                pause, ep, n(leistungstext), belegNull(lohnartId), belegNull(ressourceId), belegNull(idLvPos),
                belegNull(katalogId), belegId);
        // The document, not the line, is marked as changed.
        return ok && mobilInfoBeruehren(t, belegId);
    }

    /** Der Beleg, zu dem die Zeile gehört, sonst "". */
    private String belegDerZeile(String t, String zeilenId) {
        // "" for an unknown line, which belegAenderbar then rejects.
        return wert("SELECT ID_" + t + " FROM " + t + "_DETAIL WHERE ID_" + t + "_DETAIL = ?", n(zeilenId));
    }

    synchronized void detailZeileEntfernen(String zeilenId, boolean istRapport) {
        // An unknown line gives an empty document id, so belegAenderbar fails and nothing is
        // deleted.
        String t = belegTabelle(istRapport), bid = belegDerZeile(t, zeilenId);
        if (belegAenderbar(t, bid) && exec("DELETE FROM " + t + "_DETAIL WHERE ID_" + t + "_DETAIL = ?", zeilenId))
            mobilInfoBeruehren(t, bid);
    }

    /** Schreibt die bearbeitbaren Werte der Zeile; kalkId null = unverändert. */
    synchronized boolean positionAendern(Daten.RapportPos p) {
        if (p == null) return false;
        String t = belegTabelle(p.istRapport);
        // alt[0] is the owning document, used for the changeability check and the bookkeeping
        // mark.
        String[] alt = zeile("SELECT ID_" + t + ", VON, BIS, MENGE, PAUSE, LEISTUNGSTEXT, ID_LOHNART, ID_LV_POS, POSITION_TEXT,"
                + " ID_KALK, POSITION FROM " + t + "_DETAIL WHERE ID_" + t + "_DETAIL = ?", n(p.id));
        if (alt == null || !belegAenderbar(t, alt[0])) return false;
        String kalk = p.kalkId == null ? alt[9] : p.kalkId;
        // The position label is recomputed only when the LV position changed; otherwise the stored
        // label is kept.
        String position = n(p.idLvPos).equals(alt[7]) ? alt[10] : positionLabel(p.idLvPos)[0];
        // If all values are equal, true is returned without writing, so unchanged saves do not
        // mark the document. Quantities are compared as exact doubles.
        if (n(p.von).equals(alt[1]) && n(p.bis).equals(alt[2]) && p.menge == zahl(alt[3]) && p.pause == zahl(alt[4])
                && n(p.leistungstext).equals(alt[5]) && n(p.lohnartId).equals(alt[6]) && n(p.idLvPos).equals(alt[7])
                && n(p.positionText).equals(alt[8]) && kalk.equals(alt[9])) return true;
        return exec("UPDATE " + t + "_DETAIL SET VON = ?, BIS = ?, MENGE = ?, PAUSE = ?, LEISTUNGSTEXT = ?, ID_LOHNART = ?,"
                + " ID_LV_POS = ?, POSITION = ?, POSITION_TEXT = ?, ID_KALK = ? WHERE ID_" + t + "_DETAIL = ?", n(p.von),
                n(p.bis), p.menge, p.pause, n(p.leistungstext), belegNull(p.lohnartId), belegNull(p.idLvPos), position,
                n(p.positionText), belegNull(kalk), p.id) && mobilInfoBeruehren(t, alt[0]);
    }

    /** LV des Belegs, dem die Zeile gehört, sonst "". */
    synchronized String lvVonDetail(String zeilenId, boolean istRapport) {
        String t = belegTabelle(istRapport);
        return wert("SELECT h.ID_LV FROM " + t + " h JOIN " + t + "_DETAIL d ON d.ID_" + t + " = h.ID_" + t
                + " WHERE d.ID_" + t + "_DETAIL = ?", n(zeilenId));
    }

    /** Pause (und ggf. Position) auf alle Zeilen des neuen Tagesberichts. */
    synchronized void zeilenErgaenzen(String berichtId, double pauseStd, String idLvPos) {
        String t = belegTabelle(false);
        // Nothing is changed on a locked and sent daily report.
        if (!belegAenderbar(t, berichtId)) return;
        boolean ok;
        // Without an LV position only the pause is set; otherwise the position and its labels go
        // onto every line as well.
        if (n(idLvPos).isEmpty()) {
            ok = exec("UPDATE TAGESBERICHT_DETAIL SET PAUSE = ? WHERE ID_TAGESBERICHT = ?", pauseStd, berichtId);
        } else {
            String[] pos = positionLabel(idLvPos);
            ok = exec("UPDATE TAGESBERICHT_DETAIL SET PAUSE = ?, ID_LV_POS = ?, POSITION = ?, POSITION_TEXT = ?"
                    + " WHERE ID_TAGESBERICHT = ?", pauseStd, idLvPos, pos[0], pos[1], berichtId);
        }
        if (ok) mobilInfoBeruehren(t, berichtId);
    }

    /** Kalkulation auf die genannten Tagesbericht-Zeilen. */
    synchronized void kalkFuerZeilen(Collection<String> zeilenIds, String kalkId) {
        if (zeilenIds == null) return;
        String t = belegTabelle(false);
        // Keeps each document once, in the order its first line appeared. Three lines of two
        // reports give two bookkeeping marks.
        java.util.Set<String> berichte = new java.util.LinkedHashSet<>();
        // Iterates over a copy, so the caller's collection is not read while these updates run.
        for (String zid : new ArrayList<>(zeilenIds)) {
            String bid = belegDerZeile(t, zid);
            // Lines of documents that can no longer be changed are skipped without stopping the
            // loop.
            if (belegAenderbar(t, bid) && exec("UPDATE TAGESBERICHT_DETAIL SET ID_KALK = ? WHERE ID_TAGESBERICHT_DETAIL = ?",
                    belegNull(kalkId), zid)) berichte.add(bid);
        }
        for (String bid : berichte) mobilInfoBeruehren(t, bid);
    }

    /** Setzt eine Spalte der zuletzt angelegten Zeile. */
    private void anLetzteZeile(String belegId, boolean istRapport, String spalte, String wert) {
        String t = belegTabelle(istRapport);
        // The "last" line is the one with the highest SORT, then the highest rowid. spalte is
        // inserted as text, and the callers pass fixed column names.
        if (belegAenderbar(t, belegId) && exec("UPDATE " + t + "_DETAIL SET " + spalte + " = ? WHERE ID_" + t + "_DETAIL ="
                + " (SELECT ID_" + t + "_DETAIL FROM " + t + "_DETAIL WHERE ID_" + t + " = ? ORDER BY SORT DESC, rowid DESC"
                + " LIMIT 1)", belegNull(wert), belegId)) mobilInfoBeruehren(t, belegId);
    }

    synchronized void qualitaetAnLetzteZeile(String belegId, boolean istRapport, String qualitaet) {
        // An empty quality becomes NULL through belegNull.
        anLetzteZeile(belegId, istRapport, "QUALITAET", qualitaet);
    }

    synchronized void kalkAnLetzteZeile(String belegId, boolean istRapport, String kalkId) {
        // An empty calculation id becomes NULL through belegNull.
        anLetzteZeile(belegId, istRapport, "ID_KALK", kalkId);
    }

    /** Zeilen des Tagesberichts mit dieser Ressource. */
    synchronized int ressourceImBericht(String belegId, String ressourceId) {
        // The count is 0 for an unknown document or resource.
        return anzahl("SELECT COUNT(*) FROM TAGESBERICHT_DETAIL WHERE ID_TAGESBERICHT = ? AND ID_RESSOURCE = ?",
                n(belegId), n(ressourceId));
    }

    /** Kopf des PDF (Beschriftung → Wert, leere Werte entfallen); leer, wenn der Beleg fehlt. */
    synchronized LinkedHashMap<String, String> rapportKopf(String id, boolean istRapport, String geraeteKennung) {
        LinkedHashMap<String, String> kopf = new LinkedHashMap<>();
        String t = belegTabelle(istRapport);
        // LEFT JOINs keep documents without a project or LV; their labels then come out empty.
        String[] z = zeile("SELECT p.NUMMER, p.BEZEICHNUNG, h.DATUM, l.NUMMER, l.LANGNAME, l.BEZEICHNUNG, h.NUMMER, h.NAME,"
                + " h.BESCHREIBUNG FROM " + t + " h LEFT JOIN PROJEKT p ON p.ID_PROJEKT = h.ID_PROJEKT"
                + " LEFT JOIN LV l ON l.ID_LV = h.ID_LV WHERE h.ID_" + t + " = ?", n(id));
        if (z == null) return kopf;
        // The author's name comes from the address linked to this device; an unknown device gives
        // "".
        String erfasser = wert("SELECT NAME FROM ADRESSE WHERE ID_ADRESSE = ?", meineAdresseId(geraeteKennung));
        String[][] felder = { { "Projektbezeichnung", projektText(z[0], z[1]) }, { "Datum", isoZuDatum(z[2]) },
                { "Leistungsbezeichnung", lvText(z[3], z[4], z[5]) }, { istRapport ? "Rapport-Nr." : "Nummer", z[6] },
                { "Bezeichnung", z[7] }, { "Beschreibung", z[8] }, { "Erfasst von", erfasser } };
        // Empty values are left out, and the LinkedHashMap keeps the PDF field order as listed
        // here.
        for (String[] f : felder) if (f[1].trim().length() > 0) kopf.put(f[0], f[1].trim());
        return kopf;
    }

    /** Die gespeicherte Unterschrift (PNG), sonst null. */
    synchronized byte[] signaturLaden(String id, boolean istRapport) {
        String t = belegTabelle(istRapport);
        byte[] b = blob("SELECT UNTERSCHRIFT FROM " + t + " WHERE ID_" + t + " = ?", n(id));
        // An empty blob is treated like no signature.
        return b == null || b.length == 0 ? null : b;
    }

    /** Speichert die Bytes unverändert; JPEG wird erst beim Senden daraus. */
    synchronized void signaturSpeichern(String id, boolean istRapport, byte[] png) {
        String t = belegTabelle(istRapport);
        // Empty input is ignored, and a signature can only be stored while the document is
        // changeable.
        if (png != null && png.length > 0 && belegAenderbar(t, id)
                && exec("UPDATE " + t + " SET UNTERSCHRIFT = ? WHERE ID_" + t + " = ?", png, id)) mobilInfoBeruehren(t, id);
    }

    synchronized void signaturLoeschen(String id, boolean istRapport) {
        String t = belegTabelle(istRapport);
        // Only an existing signature is removed, so deleting nothing does not mark the document as
        // changed.
        if (signaturLaden(id, istRapport) != null && belegAenderbar(t, id)
                && exec("UPDATE " + t + " SET UNTERSCHRIFT = NULL WHERE ID_" + t + " = ?", id)) mobilInfoBeruehren(t, id);
    }

    // ==== Senden: Belege ====

    /** Schutz der Zentrale: was das Büro geprüft hat, bleibt unberührt. */
    private static final String BELEG_UNGEPRUEFT = " AND (GEPRUEFT IS NULL OR GEPRUEFT = FALSE)";
    /**
     * The order must match the SELECT in belegAlsSql; index 6, READONLY, is replaced by the
     * computed lock flag.
     */
    private static final String[] BELEG_KOPF = { "DATUM", "NUMMER", "NAME", "BESCHREIBUNG", "ID_PROJEKT", "ID_LV",
            "READONLY", "HERKUNFT", "MOBIL_KEY" };
    /**
     * Indexes 0, 9, 10 and 11 (SORT, MENGE, PAUSE, EP) are written as numbers, all others as text
     * literals. Changing this order requires updating zahlSpalte in belegAlsSql.
     */
    private static final String[] BELEG_ZEILE = { "SORT", "KE", "BEZEICHNUNG", "POSITION", "POSITION_TEXT", "EINHEIT",
            "ID_EINHEIT", "VON", "BIS", "MENGE", "PAUSE", "EP", "LEISTUNGSTEXT", "ID_LOHNART", "ID_RESSOURCE", "ID_LV_POS",
            "ID_KALK", "ID_KATALOG", "QUALITAET", "ID_LIEFERSCHEIN", "LIEFERSCHEIN_NR" };

    /** Wie zeilen(), aber NULL bleibt null (für SQL-Literale). */
    private List<String[]> belegRoh(String sql, String... args) {
        // Unlike abfrage, SQL NULL stays Java null here, so MXDelphiStrom.text receives the
        // difference between NULL and an empty value.
        List<String[]> liste = new ArrayList<>();
        if (db == null) return liste;
        try (Cursor c = db.rawQuery(sql, args)) {
            while (c.moveToNext()) {
                String[] z = new String[c.getColumnCount()];
                // Every column is read as text, including numbers, which belegAlsSql parses again
                // where needed.
                for (int i = 0; i < z.length; i++) z[i] = c.isNull(i) ? null : c.getString(i);
                liste.add(z);
            }
        } catch (RuntimeException e) {
            MXProtokoll.schreib("Datenbank", "Abfrage: " + e.getMessage());
        }
        return liste;
    }

    /**
     * Kopf anlegen oder ändern und die Zeilen ersetzen, solange das Büro den Beleg nicht geprüft hat. Ohne
     * Unterschrift (belegSignaturSql); leer, wenn der Beleg fehlt. Stempelberichte gehen mit READONLY = 0.
     */
    synchronized List<String> belegAlsSql(String id, boolean istRapport) {
        List<String> sql = new ArrayList<>();
        String t = belegTabelle(istRapport), pk = "ID_" + t;
        List<String[]> k = belegRoh("SELECT " + String.join(", ", BELEG_KOPF) + " FROM " + t + " WHERE " + pk + " = ?", n(id));
        // A missing document produces no statements.
        if (k.isEmpty()) return sql;
        String[] h = k.get(0);
        Set<String> stempel = stempelBelege;
        // Locked stays locked only for normal documents; daily reports from time tracking
        // (stempelBelege) are always sent with READONLY = 0.
        boolean festgesetzt = zahl(h[6]) != 0 && (stempel == null || !stempel.contains(id));
        // The id is a literal inside the statements; the statements are not run here.
        String idWert = MXDelphiStrom.text(id), wo = " WHERE " + pk + " = " + idWert;
        StringBuilder setzen = new StringBuilder(), werte = new StringBuilder(idWert);
        for (int i = 0; i < BELEG_KOPF.length; i++) {
            String w = i == 6 ? (festgesetzt ? "1" : "0") : MXDelphiStrom.text(h[i]);
            setzen.append(i > 0 ? ", " : "").append(BELEG_KOPF[i]).append(" = ").append(w);
            werte.append(", ").append(w);
        }
        // Used as a guard on every line statement: lines change only while the central header is
        // unchecked.
        String offen = " EXISTS (SELECT 1 FROM " + t + wo + BELEG_UNGEPRUEFT + ")";
        // Statement order matters. UPDATE changes an existing unchecked header, INSERT creates a
        // missing one, and only then do the line statements find the header through the guard. A
        // checked document is left untouched by all of them.
        sql.add("UPDATE " + t + " SET " + setzen + wo + BELEG_UNGEPRUEFT + ";");
        sql.add("INSERT INTO " + t + " (" + pk + ", " + String.join(", ", BELEG_KOPF) + ") SELECT " + werte
                + " WHERE NOT EXISTS (SELECT 1 FROM " + t + wo + ");");
        // All central lines of the document are removed before the local lines are inserted, so
        // the central copy ends up with exactly the local lines.
        sql.add("DELETE FROM " + t + "_DETAIL" + wo + " AND" + offen + ";");
        String spalten = String.join(", ", BELEG_ZEILE);
        for (String[] z : belegRoh("SELECT " + pk + "_DETAIL, " + spalten + " FROM " + t + "_DETAIL WHERE " + pk
                + " = ? ORDER BY SORT, rowid", id)) {
            StringBuilder w = new StringBuilder(MXDelphiStrom.text(z[0])).append(", ").append(idWert);
            for (int i = 0; i < BELEG_ZEILE.length; i++) {
                String s = z[i + 1];
                boolean zahlSpalte = i == 0 || i == 9 || i == 10 || i == 11;  // SORT, MENGE, PAUSE, EP
                // Numeric columns go through zahl, so NULL is written as NULL and, for example,
                // "2,5" becomes the number 2.5.
                w.append(", ").append(!zahlSpalte ? MXDelphiStrom.text(s) : s == null ? "NULL" : MXDelphiStrom.zahl(zahl(s)));
            }
            sql.add("INSERT INTO " + t + "_DETAIL (" + pk + "_DETAIL, " + pk + ", " + spalten + ") SELECT " + w
                    + " WHERE" + offen + ";");
        }
        return sql;
    }

    /** Die Unterschrift als JPEG (MXSignatur.alsJpeg) in X'…'; leer ohne Unterschrift. */
    synchronized List<String> belegSignaturSql(String id, boolean istRapport) {
        List<String> sql = new ArrayList<>();
        String t = belegTabelle(istRapport);
        // The stored PNG is turned into JPEG only now; no signature or a failed conversion
        // produces no statement.
        byte[] jpeg = MXSignatur.alsJpeg(signaturLaden(id, istRapport));
        if (jpeg == null || jpeg.length == 0) return sql;
        StringBuilder s = new StringBuilder(jpeg.length * 2 + 120).append("UPDATE ").append(t).append(" SET UNTERSCHRIFT = X'");
        // Each byte becomes two lowercase hex digits. Masking with 15 removes sign extension, so
        // byte -1 becomes "ff".
        for (byte b : jpeg) s.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        // Like the other document statements, the signature is written only while the central
        // document is unchecked.
        sql.add(s.append("' WHERE ID_").append(t).append(" = ").append(MXDelphiStrom.text(id)).append(BELEG_UNGEPRUEFT)
                .append(';').toString());
        return sql;
    }

    /** Löschen in der Zentrale; Rapporte und Tagesberichte nur, solange das Büro sie nicht geprüft hat. */
    static List<String> loeschSql(String tabelle, String id) {
        List<String> sql = new ArrayList<>();
        // Table names are restricted to upper-case letters and underscore because they become
        // identifiers; empty ids give no statements.
        if (tabelle == null || !tabelle.matches("[A-Z_]+") || id == null || id.isEmpty()) return sql;
        String wo = " WHERE ID_" + tabelle + " = " + MXDelphiStrom.text(id);
        if (tabelle.equals("RAPPORT") || tabelle.equals("TAGESBERICHT")) {
            // Lines go first, and only while the header is unchecked; the header is then deleted
            // under the same guard.
            sql.add("DELETE FROM " + tabelle + "_DETAIL" + wo + " AND EXISTS (SELECT 1 FROM " + tabelle + wo
                    + BELEG_UNGEPRUEFT + ");");
            sql.add("DELETE FROM " + tabelle + wo + BELEG_UNGEPRUEFT + ";");
        } else {
            // Other tables are deleted by id without any check.
            sql.add("DELETE FROM " + tabelle + wo + ";");
        }
        return sql;
    }

    /** Nicht gesendete Rapporte und Tagesberichte, dann fertige, noch offene Arbeitszeiten (ohne Fotos). */
    synchronized List<Daten.OffenerBeleg> offeneBelege() {
        List<Daten.OffenerBeleg> liste = new ArrayList<>();
        // Reports come first, then daily reports, each newest first.
        for (boolean rap : new boolean[] { true, false }) {
            // The condition also drops documents without a bookkeeping row, since those came from
            // the central database.
            for (Daten.Beleg b : belegListe(rap, " WHERE m.GESENDET = 0")) {
                Daten.OffenerBeleg o = new Daten.OffenerBeleg();
                o.typ = rap ? "Rapport" : "Tagesbericht";
                o.id = b.id;
                o.datum = b.datum;
                o.titel = b.titel;
                o.beleg = b;
                liste.add(o);
            }
        }
        for (String[] z : offeneZeiten()) {
            Daten.OffenerBeleg o = new Daten.OffenerBeleg();
            o.typ = "Arbeitszeit";
            o.istAZ = true;
            o.id = z[0];
            o.datum = isoZuDatum(z[1]);
            // The title reads "begin–end" followed by " · name" when a staff member is known.
            o.titel = z[2] + "\u2013" + z[3] + (z[4].length() > 0 ? " \u00b7 " + z[4] : "");
            liste.add(o);
        }
        return liste;
    }

    /** Fertige Arbeitszeiten dieses Geräts, weder gesendet noch in einen Tagesbericht übernommen. */
    private List<String[]> offeneZeiten() {
        // Both parameters of AZ_EIGENE receive this device's key.
        String[] g = azGeraet();
        // Only finished times are listed: an empty or NULL ENDE means the time is still running.
        return zeilen("SELECT ID_ARBEITSZEIT, DATUM, BEGINN, ENDE, IFNULL((SELECT r.NAME FROM RESSOURCE r"
                + " WHERE r.ID_RESSOURCE = ID_MITARBEITER), '') FROM ARBEITSZEIT WHERE IFNULL(ENDE, '') <> ''"
                + " AND IFNULL(GESENDET, 0) = 0 AND" + AZ_EIGENE + " ORDER BY DATUM, BEGINN", g[0], g[1]);
    }

    /** Anzahl der offeneBelege(). */
    synchronized int offeneAnzahl() {
        // Counts the same items as offeneBelege without building objects. The JOIN ignores
        // bookkeeping rows whose document no longer exists.
        int zahl = offeneZeiten().size();
        for (boolean rap : new boolean[] { true, false }) {
            String t = belegTabelle(rap);
            for (String[] z : zeilen("SELECT m.ID FROM MOBIL_INFO m JOIN " + t + " h ON h.ID_" + t + " = m.ID"
                    + " WHERE m.TABELLE = ? AND m.GESENDET = 0", t)) if (!vorgemerkt(t, z[0])) zahl++;
        }
        return zahl;
    }

    /** {id, "1" Rapport / "0" Tagesbericht} der lokal geänderten Belege. */
    synchronized List<String[]> geaenderteBelege() {
        List<String[]> liste = new ArrayList<>();
        for (boolean rap : new boolean[] { true, false }) {
            String t = belegTabelle(rap);
            // Ordered by time of change, oldest first.
            for (String[] z : zeilen("SELECT m.ID FROM MOBIL_INFO m JOIN " + t + " h ON h.ID_" + t + " = m.ID"
                    + " WHERE m.TABELLE = ? AND m.GEAENDERT = 1 ORDER BY m.GEAENDERT_AM", t)) {
                if (!vorgemerkt(t, z[0])) liste.add(new String[] { z[0], rap ? "1" : "0" });
            }
        }
        return liste;
    }

    synchronized void geaendertErledigt(String id) {
        // Matches by ID alone, so bookkeeping rows with that id in every table are cleared.
        exec("UPDATE MOBIL_INFO SET GEAENDERT = 0 WHERE ID = ?", n(id));
    }

    /**
     * "Rapport"/"Tagesbericht": gesendet. "Arbeitszeit": gesendet oder in den Tagesbericht übernommen; dessen Zeile
     * mit derselben Zeit und demselben Mitarbeiter verknüpft die Zeit mit dem Stempelbericht.
     */
    synchronized void markiereGesendet(String typ, String id) {
        if ("Rapport".equals(typ) || "Tagesbericht".equals(typ)) {
            // Sent also clears GEAENDERT, so the document leaves both offeneBelege and
            // geaenderteBelege.
            exec("UPDATE MOBIL_INFO SET GESENDET = 1, GEAENDERT = 0 WHERE TABELLE = ? AND ID = ?",
                    belegTabelle("Rapport".equals(typ)), n(id));
        } else if ("Arbeitszeit".equals(typ)) {
            exec("UPDATE ARBEITSZEIT SET GESENDET = 1, ID_TAGESBERICHT = IFNULL(NULLIF(ID_TAGESBERICHT, ''),"
                    + " (SELECT d.ID_TAGESBERICHT FROM TAGESBERICHT_DETAIL d JOIN MOBIL_INFO m ON m.TABELLE = 'TAGESBERICHT'"
                    + " AND m.ID = d.ID_TAGESBERICHT AND m.HERKUNFT = 'STEMPEL' WHERE d.VON = ARBEITSZEIT.BEGINN"
                    + " AND d.BIS = ARBEITSZEIT.ENDE AND d.ID_RESSOURCE = ARBEITSZEIT.ID_MITARBEITER"
                    + " ORDER BY d.rowid DESC LIMIT 1)) WHERE ID_ARBEITSZEIT = ?", n(id));
        }
    }

    synchronized boolean istGesendet(String id, boolean istRapport) {
        String t = belegTabelle(istRapport);
        // A missing document is never reported as sent.
        return zeile("SELECT 1 FROM " + t + " WHERE ID_" + t + " = ?", n(id)) != null && belegGesendet(t, id);
    }

    /** Stand aus MOBIL_INFO (ändert sich mit jeder Änderung); "" wenn unbekannt. */
    synchronized String belegStand(String id, boolean istRapport) {
        // "" when the document has no bookkeeping row.
        return wert("SELECT STAND FROM MOBIL_INFO WHERE TABELLE = ? AND ID = ?", belegTabelle(istRapport), n(id));
    }

    /** {id, "R"/"T"} der gesendeten eigenen Belege, deren Unterschrift noch PNG ist. */
    synchronized List<String[]> belegeMitPngUnterschrift() {
        List<String[]> liste = new ArrayList<>();
        for (boolean rap : new boolean[] { true, false }) {
            String t = belegTabelle(rap);
            // The first four bytes are compared with the PNG file signature. Documents count if
            // they were sent or have no bookkeeping row, and if they come from the app or have a
            // bookkeeping row.
            for (String[] z : zeilen("SELECT h.ID_" + t + " FROM " + t + " h LEFT JOIN MOBIL_INFO m ON m.TABELLE = ?"
                    + " AND m.ID = h.ID_" + t + " WHERE substr(h.UNTERSCHRIFT, 1, 4) = X'89504E47'"
                    + " AND IFNULL(m.GESENDET, 1) = 1 AND (h.HERKUNFT = 'mexXgo' OR m.ID IS NOT NULL)", t)) {
                // Documents pending deletion are skipped.
                if (!vorgemerkt(t, z[0])) liste.add(new String[] { z[0], rap ? "R" : "T" });
            }
        }
        return liste;
    }

    // ==== Lieferscheine ====

    /** Herkunft der in der App erfassten Lieferscheine und Fotos. */
    private static final String LS_VON_APP = "mexXgo";

    /** Alle Lieferscheine, neuestes Datum zuerst. */
    synchronized void lieferungenLaden(List<Daten.Beleg> ziel) {
        ziel.clear();
        // Dates are sorted by their first ten characters, so a time part does not change the order
        // within a day.
        for (String[] z : zeilen("SELECT l.ID_LIEFERSCHEIN, l.DATUM, l.NUMMER, l.NAME, l.HERKUNFT, l.ID_LIEFERANT,"
                + " a.NAME, p.NUMMER, p.BEZEICHNUNG FROM LIEFERSCHEIN l"
                + " LEFT JOIN ADRESSE a ON a.ID_ADRESSE = l.ID_LIEFERANT"
                + " LEFT JOIN PROJEKT p ON p.ID_PROJEKT = l.ID_PROJEKT"
                + " ORDER BY substr(l.DATUM, 1, 10) DESC, l.NUMMER DESC, l.rowid DESC")) {
            Daten.Beleg b = new Daten.Beleg();
            b.id = z[0];
            b.datum = isoZuDatum(z[1]);
            b.nummer = z[2];
            b.name = z[3];
            // The title is the name, or the number when the name is empty.
            b.titel = z[3].length() > 0 ? z[3] : z[2];
            b.vonApp = LS_VON_APP.equals(z[4]);
            b.lieferantId = z[5];
            b.lieferant = z[6];
            b.projektZeile = projektText(z[7], z[8]);
            b.projekt = b.projektZeile;
            b.istRapport = false;
            ziel.add(b);
        }
    }

    /** {Datum, Nummer, Name, Lieferant, Projekt, LV, Herkunft, ID_PROJEKT, ID_LV}, nie null. */
    synchronized String[] lieferscheinKopf(String id) {
        String[] z = zeile("SELECT l.DATUM, l.NUMMER, l.NAME, a.NAME, p.NUMMER, p.BEZEICHNUNG, v.NUMMER, v.LANGNAME,"
                + " v.BEZEICHNUNG, l.HERKUNFT, l.ID_PROJEKT, l.ID_LV FROM LIEFERSCHEIN l"
                + " LEFT JOIN ADRESSE a ON a.ID_ADRESSE = l.ID_LIEFERANT"
                + " LEFT JOIN PROJEKT p ON p.ID_PROJEKT = l.ID_PROJEKT"
                + " LEFT JOIN LV v ON v.ID_LV = l.ID_LV WHERE l.ID_LIEFERSCHEIN = ?", n(id));
        // A missing delivery note gives nine empty strings.
        if (z == null) return new String[] { "", "", "", "", "", "", "", "", "" };
        return new String[] { isoZuDatum(z[0]), z[1], z[2], z[3], projektText(z[4], z[5]),
                lvText(z[6], z[7], z[8]), z[9], z[10], z[11] };
    }

    /**
     * Positionen: {id, Bezeichnung, Einheit, ID_EINHEIT, Menge, offene Menge, Preis, ID_LV_POS}.
     * Offen = geliefert minus die Menge der Berichtszeilen, die diese Position (ID_KATALOG) übernommen haben.
     */
    synchronized List<String[]> lieferscheinPositionen(String lieferId) {
        // Open quantity is the delivered amount minus the quantities of all report and daily
        // report lines pointing to this position, rounded to six places. Delivered 10 with lines
        // of 3 and 2.5 gives 4.5.
        return zeilen("SELECT p.ID_LIEFERSCHEIN_POS, IFNULL(p.BEZEICHNUNG, ''), IFNULL(e.KUERZEL, ''),"
                + " IFNULL(p.ID_EINHEIT, ''), IFNULL(p.MENGE, 0), ROUND(IFNULL(p.MENGE, 0)"
                + " - IFNULL((SELECT SUM(t.MENGE) FROM TAGESBERICHT_DETAIL t WHERE t.ID_KATALOG = p.ID_LIEFERSCHEIN_POS), 0)"
                + " - IFNULL((SELECT SUM(r.MENGE) FROM RAPPORT_DETAIL r WHERE r.ID_KATALOG = p.ID_LIEFERSCHEIN_POS), 0), 6),"
                + " IFNULL(p.PREIS, 0), IFNULL(p.ID_LV_POS, '') FROM LIEFERSCHEIN_POS p"
                + " LEFT JOIN EINHEIT e ON e.ID_EINHEIT = p.ID_EINHEIT"
                + " WHERE p.ID_LIEFERSCHEIN = ? ORDER BY p.SORT, p.rowid", n(lieferId));
    }

    /** Steht der Lieferschein in einer Zeile eines Tagesberichts oder Rapports? */
    synchronized boolean lieferscheinBenutzt(String id) {
        if (id == null || id.isEmpty()) return false;
        // Both tables are counted; any reference in either makes the note used.
        return anzahl("SELECT (SELECT COUNT(*) FROM TAGESBERICHT_DETAIL WHERE ID_LIEFERSCHEIN = ?)"
                + " + (SELECT COUNT(*) FROM RAPPORT_DETAIL WHERE ID_LIEFERSCHEIN = ?)", id, id) > 0;
    }

    synchronized void lieferscheinLieferantSetzen(String id, String lieferantId) {
        // This write does not touch MOBIL_INFO.
        exec("UPDATE LIEFERSCHEIN SET ID_LIEFERANT = ? WHERE ID_LIEFERSCHEIN = ?", lieferantId, n(id));
    }

    synchronized void lieferscheinKopfAendern(String id, String nummer, String name) {
        // This write does not touch MOBIL_INFO either.
        exec("UPDATE LIEFERSCHEIN SET NUMMER = ?, NAME = ? WHERE ID_LIEFERSCHEIN = ?", nummer, name, n(id));
    }

    /** Neue Position am Ende des Lieferscheins; liefert ihre Id oder "". */
    synchronized String lieferscheinPositionNeu(String lieferId, String bezeichnung, String einheitId,
            double menge, double preis, String idLvPos, String katalogId) {
        String id = MXDelphiStrom.neueId();
        // Selecting from LIEFERSCHEIN inserts nothing when the header is missing. SORT continues
        // after the highest SORT of this delivery note.
        boolean ok = exec("INSERT INTO LIEFERSCHEIN_POS (ID_LIEFERSCHEIN_POS, ID_LIEFERSCHEIN, SORT, BEZEICHNUNG,"
                + " ID_EINHEIT, MENGE, PREIS, ID_LV_POS, ID_KATALOG) SELECT ?, l.ID_LIEFERSCHEIN,"
                + " (SELECT IFNULL(MAX(SORT), 0) + 1 FROM LIEFERSCHEIN_POS WHERE ID_LIEFERSCHEIN = l.ID_LIEFERSCHEIN),"
                + " ?, ?, ?, ?, ?, ? FROM LIEFERSCHEIN l WHERE l.ID_LIEFERSCHEIN = ?",
                id, bezeichnung, einheitId, menge, preis, idLvPos, katalogId, n(lieferId));
        // changes() reports whether a row was actually inserted, so a missing header gives "" even
        // though the statement itself succeeded.
        return ok && anzahl("SELECT changes()") > 0 ? id : "";
    }

    /** Verknüpft die zuletzt angelegte Zeile des Tagesberichts (hat er keine Zeilen: des Rapports) mit dem Lieferschein. */
    synchronized void lieferscheinAnLetzteZeile(String belegId, String lieferId, String lieferNr) {
        // The table is chosen by whether the daily report has lines; with none, the same id is
        // treated as a report.
        boolean rapport = anzahl("SELECT COUNT(*) FROM TAGESBERICHT_DETAIL WHERE ID_TAGESBERICHT = ?", n(belegId)) == 0;
        // Id and number go in two separate updates, each of which marks the document as changed.
        anLetzteZeile(belegId, rapport, "ID_LIEFERSCHEIN", lieferId);
        anLetzteZeile(belegId, rapport, "LIEFERSCHEIN_NR", lieferNr);
    }

    /** Hat der Beleg schon eine Zeile zu dieser Lieferschein-Position bzw. diesem Material? */
    synchronized boolean zeileMitKatalog(String belegId, boolean istRapport, String katalogId) {
        // A null document or an empty catalogue id answers false without a query.
        if (belegId == null || katalogId == null || katalogId.isEmpty()) return false;
        String t = belegTabelle(istRapport);
        return anzahl("SELECT COUNT(*) FROM " + t + "_DETAIL WHERE ID_" + t + " = ? AND ID_KATALOG = ?",
                belegId, katalogId) > 0;
    }

    /** Löscht Kopf und Positionen lokal. */
    synchronized boolean lieferscheinLoeschenAlle(String id) {
        if (id == null || id.isEmpty()) return false;
        // Positions go first; the header is deleted only if that succeeded. No bookkeeping or
        // central statement is produced.
        return exec("DELETE FROM LIEFERSCHEIN_POS WHERE ID_LIEFERSCHEIN = ?", id)
                && exec("DELETE FROM LIEFERSCHEIN WHERE ID_LIEFERSCHEIN = ?", id);
    }

    /** Die App-Lieferscheine, die in Zeilen dieses Tagesberichts stehen (je einmal, in Zeilenfolge). */
    synchronized List<String> appLieferungenImTagesbericht(String berichtId) {
        List<String> ids = new ArrayList<>();
        // GROUP BY lists each delivery note once, ordered by its first line in the report.
        for (String[] z : zeilen("SELECT d.ID_LIEFERSCHEIN FROM TAGESBERICHT_DETAIL d"
                + " JOIN LIEFERSCHEIN l ON l.ID_LIEFERSCHEIN = d.ID_LIEFERSCHEIN"
                + " WHERE d.ID_TAGESBERICHT = ? AND l.HERKUNFT = ?"
                + " GROUP BY d.ID_LIEFERSCHEIN ORDER BY MIN(d.SORT), MIN(d.rowid)", n(berichtId), LS_VON_APP))
            ids.add(z[0]);
        return ids;
    }

    synchronized List<String> appLieferungenAlle() {
        List<String> ids = new ArrayList<>();
        // Only delivery notes with the app's origin marker, oldest first.
        for (String[] z : zeilen("SELECT ID_LIEFERSCHEIN FROM LIEFERSCHEIN WHERE HERKUNFT = ?"
                + " ORDER BY DATUM, ID_LIEFERSCHEIN", LS_VON_APP))
            ids.add(z[0]);
        return ids;
    }

    // ==== Arbeitszeit ====

    /** Nur Zeiten dieses Geräts (oder ohne Mobil-Schlüssel); zwei Parameter: azGeraet(). */
    private static final String AZ_EIGENE = " (IFNULL(MOBIL_KEY, '') = '' OR MOBIL_KEY = ? OR ? = '')";

    /**
     * Both placeholders get the same key. The filter then accepts rows without a key, rows with
     * this key, or every row when the key is empty.
     */
    private static String[] azGeraet() {
        String k = n(mobilKey);
        return new String[] { k, k };
    }

    /** Id der laufenden Zeit (ohne Ende), sonst null. */
    synchronized String azOffenId() {
        String[] g = azGeraet();
        // The newest running time is taken if several exist.
        String id = wert("SELECT ID_ARBEITSZEIT FROM ARBEITSZEIT WHERE IFNULL(ENDE, '') = '' AND" + AZ_EIGENE
                + " ORDER BY DATUM DESC, BEGINN DESC LIMIT 1", g[0], g[1]);
        return id.isEmpty() ? null : id;
    }

    /** Stempelt ein: neue laufende Zeit ab jetzt. Läuft schon eine, geschieht nichts. */
    synchronized boolean azKommen(String lohnartId, String mitarbeiterId) {
        // At most one running time per device: with one open, nothing is inserted and false is
        // returned.
        if (db == null || azOffenId() != null) return false;
        // An empty ENDE marks the time as running; GESENDET starts at 0.
        return exec("INSERT INTO ARBEITSZEIT (ID_ARBEITSZEIT, DATUM, BEGINN, ENDE, PAUSE_MIN, ID_MITARBEITER, ID_LOHNART,"
                + " GESENDET, MOBIL_KEY) VALUES (?, ?, ?, '', 0, ?, ?, 0, ?)",
                MXDelphiStrom.neueId(), heuteIso(), azJetzt(), n(mitarbeiterId), n(lohnartId), n(mobilKey));
    }

    /** Stempelt aus: Ende = jetzt, Brutto-Minuten ab Datum und Beginn (auch über Mitternacht und 24 h hinaus). */
    synchronized boolean azGehen() {
        String id = azOffenId();
        // Without a running time there is nothing to close.
        if (id == null) return false;
        String ende = azJetzt();
        String[] z = zeile("SELECT DATUM, BEGINN FROM ARBEITSZEIT WHERE ID_ARBEITSZEIT = ?", id);
        Integer brutto = null;
        try {
            java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            // Minutes from start date and time to today and now. Started at 22:30 on one day and
            // ended at 06:15 the next gives 465.
            long min = (f.parse(heuteIso() + " " + ende).getTime()
                    - f.parse(z[0].substring(0, Math.min(10, z[0].length())) + " " + z[1]).getTime()) / 60000L;
            // A negative span is not stored.
            if (min >= 0) brutto = (int) min;
        } catch (Exception e) { /* ohne Datum: aus Beginn und Ende rechnen */ }
        // If the minutes could not be computed, BRUTTO_MIN becomes NULL and azAlsSql later derives
        // it from the clock times.
        return exec("UPDATE ARBEITSZEIT SET ENDE = ?, BRUTTO_MIN = ? WHERE ID_ARBEITSZEIT = ?", ende, brutto, id);
    }

    /** Eine von Hand erfasste, abgeschlossene Zeit für heute; liefert die Id oder null. */
    synchronized String azManuellId(String von, String bis, int pauseMin, String lohnartId, String mitarbeiterId) {
        String id = MXDelphiStrom.neueId();
        // Manual entries are always dated today and sent from the start as finished.
        return exec("INSERT INTO ARBEITSZEIT (ID_ARBEITSZEIT, DATUM, BEGINN, ENDE, PAUSE_MIN, ID_MITARBEITER, ID_LOHNART,"
                + " GESENDET, MOBIL_KEY) VALUES (?, ?, ?, ?, ?, ?, ?, 0, ?)",
                id, heuteIso(), n(von), n(bis), pauseMin, n(mitarbeiterId), n(lohnartId), n(mobilKey)) ? id : null;
    }

    /** Heutige Zeiten und ältere, die noch laufen oder nicht übernommen/gesendet sind; nach Datum und Beginn. */
    synchronized List<Daten.AZEintrag> azHeute() {
        List<Daten.AZEintrag> liste = new ArrayList<>();
        String heute = heuteIso();
        String[] g = azGeraet();
        // Besides today's times, older ones are included while running or unsent. BRUTTO -1 means
        // not computed yet.
        for (String[] z : zeilen("SELECT ID_ARBEITSZEIT, substr(DATUM, 1, 10), IFNULL(BEGINN, ''), IFNULL(ENDE, ''),"
                + " IFNULL(PAUSE_MIN, 0), IFNULL(BRUTTO_MIN, -1), IFNULL(GESENDET, 0), IFNULL(ID_MITARBEITER, ''),"
                + " IFNULL(ID_LOHNART, '') FROM ARBEITSZEIT WHERE (substr(DATUM, 1, 10) = ? OR IFNULL(ENDE, '') = ''"
                + " OR IFNULL(GESENDET, 0) = 0) AND" + AZ_EIGENE + " ORDER BY substr(DATUM, 1, 10), BEGINN",
                heute, g[0], g[1])) {
            Daten.AZEintrag e = new Daten.AZEintrag();
            e.id = z[0];
            e.datum = isoZuDatum(z[1]);
            // Compared with the raw ISO date before conversion for display.
            e.heute = heute.equals(z[1]);
            e.beginn = z[2];
            e.ende = z[3];
            e.pauseMin = (int) zahl(z[4]);
            e.bruttoMin = (int) zahl(z[5]);
            e.gesendet = zahl(z[6]) != 0;
            e.mitarbeiterId = z[7];
            e.lohnartId = z[8];
            liste.add(e);
        }
        return liste;
    }

    synchronized boolean azLoeschen(String id) {
        // changes() tells whether a row existed, so deleting an unknown id returns false.
        return exec("DELETE FROM ARBEITSZEIT WHERE ID_ARBEITSZEIT = ?", n(id)) && anzahl("SELECT changes()") > 0;
    }

    /** Neue Zeiten und Pause; die Brutto-Minuten werden danach wieder aus Beginn und Ende gerechnet. */
    synchronized boolean azAendern(String id, String von, String bis, int pauseMin) {
        // BRUTTO_MIN is cleared because it no longer matches the new times; azAlsSql recomputes it
        // from the clock times.
        return exec("UPDATE ARBEITSZEIT SET BEGINN = ?, ENDE = ?, PAUSE_MIN = ?, BRUTTO_MIN = NULL"
                + " WHERE ID_ARBEITSZEIT = ?", n(von), n(bis), pauseMin, n(id)) && anzahl("SELECT changes()") > 0;
    }

    /** Tagesberichte aus der Zeiterfassung: als STEMPEL angelegte und solche, in die eine Zeit übernommen wurde. */
    synchronized List<String> stempelBerichte() {
        List<String> ids = new ArrayList<>();
        // UNION removes duplicates when a document is both marked STEMPEL and linked from a
        // working time.
        for (String[] z : zeilen("SELECT ID FROM MOBIL_INFO WHERE HERKUNFT = ?"
                + " UNION SELECT ID_TAGESBERICHT FROM ARBEITSZEIT WHERE IFNULL(ID_TAGESBERICHT, '') <> ''", "STEMPEL"))
            ids.add(z[0]);
        return ids;
    }

    private static String azJetzt() {
        // Hours and minutes only, the format that azGehen parses and azAlsSql splits.
        return new java.text.SimpleDateFormat("HH:mm", Locale.US).format(new java.util.Date());
    }

    // ==== Bilder ====

    /** Längste Bildseite in BILD_MOBIL; das Bild geht später als Hex-Text an die Zentrale. */
    private static final int BILD_MAX_PX = 1600;

    /** Legt das Foto (Datei im Ordner der Datenbank) in BILD_MOBIL ab; liefert die neue Id oder "". */
    synchronized String fotoInBildMobil(String projektId, String name, String datei) {
        // datei here is a file name relative to the database folder, not the field of the same
        // name.
        if (db == null || datei == null || datei.isEmpty()) return "";
        File f = new File(this.datei.getParentFile(), datei);
        byte[] bytes;
        try {
            // An unreadable or empty file produces no record.
            bytes = java.nio.file.Files.readAllBytes(f.toPath());
        } catch (IOException | RuntimeException e) {
            return "";
        }
        if (bytes.length == 0) return "";
        // Nach einem Neustart kennt das Archiv (MainActivity.fotosWiederEinlesen) nur die Datei:
        // dieselbe Datei bleibt derselbe Datensatz.
        String vorhanden = wert("SELECT ID_BILD_MOBIL FROM BILD_MOBIL WHERE DATEI = ?", datei);
        if (!vorhanden.isEmpty()) { bildAendern(vorhanden, name, bytes); return vorhanden; }
        String id = MXDelphiStrom.neueId();
        // New records start at STAND 1; the image may be reduced first, using the file's rotation
        // data.
        return exec("INSERT INTO BILD_MOBIL (ID_BILD_MOBIL, ID_PROJEKT, NAME, DATUM, DATEI, BILD, HERKUNFT, MOBIL_KEY, STAND)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, 1)", id, n(projektId), n(name), heuteIso(), datei,
                bildVerkleinert(bytes, f), LS_VON_APP, n(mobilKey)) ? id : "";
    }

    /** Neuer Name; neue Bilddaten nur, wenn bytes nicht null. Jede echte Änderung zählt STAND hoch. */
    synchronized void bildAendern(String id, String name, byte[] bytes) {
        // New image data always increases STAND. Without bytes, STAND rises only when the name
        // actually changes, because of the extra condition.
        if (bytes != null)
            exec("UPDATE BILD_MOBIL SET NAME = ?, BILD = ?, STAND = IFNULL(STAND, 0) + 1 WHERE ID_BILD_MOBIL = ?",
                    n(name), bildVerkleinert(bytes, null), n(id));
        else
            exec("UPDATE BILD_MOBIL SET NAME = ?, STAND = IFNULL(STAND, 0) + 1 WHERE ID_BILD_MOBIL = ?"
                    + " AND IFNULL(NAME, '') <> ?", n(name), n(id), n(name));
    }

    synchronized byte[] bildDaten(String id) {
        return blob("SELECT BILD FROM BILD_MOBIL WHERE ID_BILD_MOBIL = ?", n(id));
    }

    /** Versionsmarke des Fotos (STAND), "" wenn unbekannt. */
    synchronized String bildStand(String id) {
        // "" for an unknown photo or a NULL STAND.
        return wert("SELECT STAND FROM BILD_MOBIL WHERE ID_BILD_MOBIL = ?", n(id));
    }

    /** {Name, Datum} des Fotos, oder null, wenn es fehlt oder zum Löschen vorgemerkt ist. */
    synchronized String[] bildMobilInfo(String id) {
        // Photos pending deletion are treated as missing.
        if (id == null || vorgemerkt("BILD_MOBIL", id)) return null;
        String[] z = zeile("SELECT IFNULL(NAME, ''), IFNULL(DATUM, '') FROM BILD_MOBIL WHERE ID_BILD_MOBIL = ?", id);
        return z == null ? null : new String[] { z[0], isoZuDatum(z[1]) };
    }

    /** Alle Fotos ohne Bilddaten. */
    synchronized List<Daten.Bild> alleBilderMobil() {
        return bilderLesen("", false);
    }

    /** Die Fotos des Projekts mit Bilddaten. */
    synchronized List<Daten.Bild> bilderVonProjekt(String projektId) {
        // An empty project gives an empty list rather than all photos.
        if (projektId == null || projektId.isEmpty()) return new ArrayList<>();
        return bilderLesen(projektId, true);
    }

    private List<Daten.Bild> bilderLesen(String projektId, boolean mitBytes) {
        List<Daten.Bild> liste = new ArrayList<>();
        Set<String> eigene = eigeneFotosSpiegel;
        for (String[] z : zeilen("SELECT ID_BILD_MOBIL, IFNULL(NAME, ''), IFNULL(DATUM, ''), IFNULL(ID_PROJEKT, ''),"
                + " IFNULL(DATEI, '') FROM BILD_MOBIL WHERE ? = '' OR ID_PROJEKT = ? ORDER BY substr(DATUM, 1, 10), rowid",
                projektId, projektId)) {
            if (vorgemerkt("BILD_MOBIL", z[0])) continue;
            Daten.Bild b = new Daten.Bild(z[1], isoZuDatum(z[2]));
            b.id = z[0];
            b.projektId = z[3];
            b.datei = z[4];
            // A photo counts as from the office unless its id is in the set of photos taken on
            // this device; a null set makes all of them office photos.
            b.vomBuero = eigene == null || !eigene.contains(b.id);
            // One extra query per photo, only when image data is wanted.
            if (mitBytes) b.bytes = blob("SELECT BILD FROM BILD_MOBIL WHERE ID_BILD_MOBIL = ?", b.id);
            liste.add(b);
        }
        return liste;
    }

    /**
     * Verkleinert ein Bild mit mehr als BILD_MAX_PX Seitenlänge zu JPEG (Drehung laut EXIF der Datei f);
     * kleinere oder nicht lesbare Bilder bleiben wie sie sind.
     */
    private static byte[] bildVerkleinert(byte[] bytes, File f) {
        try {
            android.graphics.BitmapFactory.Options o = new android.graphics.BitmapFactory.Options();
            // The first decode reads only the size, without allocating pixels.
            o.inJustDecodeBounds = true;
            android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);
            // Unreadable images (width 0 or less) and images whose longer side is at most
            // BILD_MAX_PX are returned unchanged.
            if (o.outWidth <= 0 || Math.max(o.outWidth, o.outHeight) <= BILD_MAX_PX) return bytes;
            android.graphics.Bitmap bm = f != null ? MainActivity.bitmapAusDatei(f, BILD_MAX_PX, BILD_MAX_PX)
                    : MainActivity.bitmapAusBytes(bytes, BILD_MAX_PX, BILD_MAX_PX);
            if (bm == null) return bytes;
            // The scale is computed on the decoded bitmap, which may already be smaller. At
            // 3200×2400 the factor is 0.5, giving 1600×1200.
            double faktor = (double) BILD_MAX_PX / Math.max(bm.getWidth(), bm.getHeight());
            if (faktor < 1) bm = android.graphics.Bitmap.createScaledBitmap(bm,
                    Math.max(1, (int) Math.round(bm.getWidth() * faktor)),
                    Math.max(1, (int) Math.round(bm.getHeight() * faktor)), true);
            java.io.ByteArrayOutputStream aus = new java.io.ByteArrayOutputStream();
            // JPEG at quality 85; if compression fails, the original bytes are kept.
            return bm.compress(android.graphics.Bitmap.CompressFormat.JPEG, 85, aus) ? aus.toByteArray() : bytes;
        } catch (Throwable t) {
            return bytes;
        }
    }

    // ==== Senden: Lieferscheine, Arbeitszeit, Bilder ====

    /** Kopf anlegen oder ändern, Positionen ersetzen; leer, wenn der Lieferschein fehlt. */
    synchronized List<String> lieferscheinAlsSql(String id) {
        List<String> sql = new ArrayList<>();
        // abfrage turns NULL into "", so empty values are passed to MXDelphiStrom.text as ""
        // rather than as null.
        String[] k = zeile("SELECT DATUM, NUMMER, NAME, ID_LIEFERANT, ID_PROJEKT, ID_LV, HERKUNFT, MOBIL_KEY"
                + " FROM LIEFERSCHEIN WHERE ID_LIEFERSCHEIN = ?", n(id));
        if (k == null) return sql;
        String[] spalten = { "DATUM", "NUMMER", "NAME", "ID_LIEFERANT", "ID_PROJEKT", "ID_LV", "HERKUNFT", "MOBIL_KEY" };
        String[] werte = new String[k.length];
        for (int i = 0; i < k.length; i++) werte[i] = MXDelphiStrom.text(k[i]);
        sql.addAll(sqlAnlegenOderAendern("LIEFERSCHEIN", id, spalten, werte));
        // Positions are replaced as a whole: all central positions are deleted first, then every
        // local position is inserted.
        sql.add("DELETE FROM LIEFERSCHEIN_POS WHERE ID_LIEFERSCHEIN = " + MXDelphiStrom.text(id) + ";");
        for (String[] p : zeilen("SELECT ID_LIEFERSCHEIN_POS, SORT, BEZEICHNUNG, ID_EINHEIT, MENGE, PREIS, ID_LV_POS,"
                + " ID_KATALOG FROM LIEFERSCHEIN_POS WHERE ID_LIEFERSCHEIN = ? ORDER BY SORT, rowid", id)) {
            sql.add("INSERT INTO LIEFERSCHEIN_POS (ID_LIEFERSCHEIN_POS, ID_LIEFERSCHEIN, SORT, BEZEICHNUNG, ID_EINHEIT,"
                    + " MENGE, PREIS, ID_LV_POS, ID_KATALOG) VALUES (" + MXDelphiStrom.text(p[0]) + ", "
                    + MXDelphiStrom.text(id) + ", " + MXDelphiStrom.zahl(zahl(p[1])) + ", " + MXDelphiStrom.text(p[2])
                    + ", " + MXDelphiStrom.text(p[3]) + ", " + MXDelphiStrom.zahl(zahl(p[4])) + ", "
                    + MXDelphiStrom.zahl(zahl(p[5])) + ", " + MXDelphiStrom.text(p[6]) + ", "
                    + MXDelphiStrom.text(p[7]) + ");");
        }
        return sql;
    }

    /** Löscht den Lieferschein in der Zentrale (ohne Datenbankzugriff). */
    static List<String> lieferscheinLoeschSql(String id) {
        List<String> sql = new ArrayList<>();
        // An empty id gives no statements; positions are deleted before the header.
        if (id == null || id.isEmpty()) return sql;
        sql.add("DELETE FROM LIEFERSCHEIN_POS WHERE ID_LIEFERSCHEIN = " + MXDelphiStrom.text(id) + ";");
        sql.add("DELETE FROM LIEFERSCHEIN WHERE ID_LIEFERSCHEIN = " + MXDelphiStrom.text(id) + ";");
        return sql;
    }

    /** Die abgeschlossene Zeit für die Zentrale; leer, wenn sie fehlt oder noch läuft. */
    synchronized List<String> azAlsSql(String id) {
        String[] z = zeile("SELECT substr(DATUM, 1, 10), BEGINN, ENDE, IFNULL(PAUSE_MIN, 0), IFNULL(BRUTTO_MIN, -1),"
                + " ID_MITARBEITER, ID_LOHNART, MOBIL_KEY FROM ARBEITSZEIT WHERE ID_ARBEITSZEIT = ?", n(id));
        // Missing or still running times (empty ENDE) produce no statements.
        if (z == null || z[2].isEmpty()) return new ArrayList<>();
        int brutto = (int) zahl(z[4]);
        // With no stored minutes (-1), the duration is taken from "HH:mm" begin and end.
        if (brutto < 0) {
            String[] a = z[1].split(":"), e = z[2].split(":");
            try {
                brutto = (Integer.parseInt(e[0].trim()) * 60 + Integer.parseInt(e[1].trim()))
                        - (Integer.parseInt(a[0].trim()) * 60 + Integer.parseInt(a[1].trim()));
                // A negative result means the time ran past midnight: 22:00 to 06:00 gives 360 −
                // 1320 = −960, plus 1440, which is 480.
                if (brutto < 0) brutto += 1440;
            } catch (RuntimeException ex) {
                // Unparsable times count as 0 minutes.
                brutto = 0;
            }
        }
        // GESENDET = 1: kommt die Zeit mit der nächsten Datenbank zurück, ist sie nicht mehr offen.
        return sqlAnlegenOderAendern("ARBEITSZEIT", id,
                new String[] { "DATUM", "BEGINN", "ENDE", "PAUSE_MIN", "BRUTTO_MIN", "ID_MITARBEITER", "ID_LOHNART",
                        "GESENDET", "MOBIL_KEY" },
                new String[] { MXDelphiStrom.text(z[0]), MXDelphiStrom.text(z[1]), MXDelphiStrom.text(z[2]),
                        MXDelphiStrom.zahl(zahl(z[3])), MXDelphiStrom.zahl(brutto), MXDelphiStrom.text(z[5]),
                        MXDelphiStrom.text(z[6]), MXDelphiStrom.zahl(1), MXDelphiStrom.text(z[7]) });
    }

    /** Das Foto für die Zentrale, Bilddaten als X'…'; lvId (nicht leer) ersetzt das gespeicherte LV. */
    synchronized List<String> bildMobilAlsSql(String id, String lvId) {
        List<String> sql = new ArrayList<>();
        String[] z = zeile("SELECT ID_PROJEKT, ID_LV, NAME, DATUM, DATEI, HERKUNFT, MOBIL_KEY, IFNULL(STAND, 0)"
                + " FROM BILD_MOBIL WHERE ID_BILD_MOBIL = ?", n(id));
        // A missing record or empty image data produces no statements.
        byte[] bytes = z == null ? null : blob("SELECT BILD FROM BILD_MOBIL WHERE ID_BILD_MOBIL = ?", id);
        if (bytes == null || bytes.length == 0) return sql;
        // A non-empty lvId replaces only the value sent; the local record keeps its LV.
        if (lvId != null && !lvId.isEmpty()) z[1] = lvId;
        String[] werte = new String[z.length];
        // Index 7 is STAND and is sent as a number; everything else is sent as text.
        for (int i = 0; i < z.length; i++) werte[i] = i == 7 ? MXDelphiStrom.zahl(zahl(z[i])) : MXDelphiStrom.text(z[i]);
        sql.addAll(sqlAnlegenOderAendern("BILD_MOBIL", id,
                new String[] { "ID_PROJEKT", "ID_LV", "NAME", "DATUM", "DATEI", "HERKUNFT", "MOBIL_KEY", "STAND" }, werte));
        // Die Bilddaten nur einmal im Strom: eigene Anweisung nach dem Anlegen.
        StringBuilder hex = new StringBuilder(bytes.length * 2 + 80);
        hex.append("UPDATE BILD_MOBIL SET BILD = X'");
        // Same hex encoding as the signature: two lowercase digits per byte, with the sign masked
        // off.
        for (byte b : bytes) hex.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        hex.append("' WHERE ID_BILD_MOBIL = ").append(MXDelphiStrom.text(id)).append(';');
        sql.add(hex.toString());
        return sql;
    }

    /**
     * Zeile anlegen, falls es sie noch nicht gibt, dann die Spalten setzen (Spalten der Zentrale, die die App
     * nicht kennt, bleiben erhalten). werte sind fertige SQL-Literale.
     */
    private static List<String> sqlAnlegenOderAendern(String tabelle, String id, String[] spalten, String[] werte) {
        // The id column is always ID_<tabelle>, and the id becomes a literal once for both
        // statements.
        String idSpalte = "ID_" + tabelle, idWert = MXDelphiStrom.text(id);
        StringBuilder einf = new StringBuilder("INSERT INTO ").append(tabelle).append(" (").append(idSpalte);
        StringBuilder wahl = new StringBuilder(" SELECT ").append(idWert);
        StringBuilder aend = new StringBuilder("UPDATE ").append(tabelle).append(" SET ");
        for (int i = 0; i < spalten.length; i++) {
            einf.append(", ").append(spalten[i]);
            wahl.append(", ").append(werte[i]);
            aend.append(i > 0 ? ", " : "").append(spalten[i]).append(" = ").append(werte[i]);
        }
        String wo = " WHERE " + idSpalte + " = " + idWert;
        List<String> sql = new ArrayList<>();
        // The INSERT creates the row only if it does not exist yet. The following UPDATE then sets
        // the same values in both cases, so the pair behaves like an upsert without deleting the
        // row.
        sql.add(einf.append(')').append(wahl).append(" WHERE NOT EXISTS (SELECT 1 FROM ").append(tabelle)
                .append(wo).append(");").toString());
        // The UPDATE must follow the INSERT, so that a row created just before also receives the
        // values; for a new row it writes the same values again.
        sql.add(aend.append(wo).append(';').toString());
        return sql;
    }
}
