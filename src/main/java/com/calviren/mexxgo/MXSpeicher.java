/*
 * Keeps message records in a local SQLite database with two tables that have the same columns:
 * "messages" is read back as the outbox and "received" is written as an archive. ablegen inserts
 * or replaces a whole record by id, and zustandSetzen changes only its state. offeneAusgaenge
 * reads outbox rows in state 1 or 4, ordered by priority and then by last change, and anzahl
 * counts rows. Attachments are held in memory as Base64 text and stored as raw bytes, so they are
 * decoded on write and encoded on read. The database methods synchronize on the instance, and the
 * shared formatter synchronizes on ZEIT.
 */
package com.calviren.mexxgo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Lokaler Nachrichtenspeicher (SQLite):
 * "messages" (Postausgang) und "received" (Archiv). Beide Tabellen zeilengleich.
 */
final class MXSpeicher extends SQLiteOpenHelper {

    private static final String DATEI = "mexxgo.sqlite";
    /**
     * Schema version given to SQLiteOpenHelper, which compares it with the version stored in the
     * file to decide whether onUpgrade runs.
     */
    private static final int VERSION = 1;
    /**
     * SimpleDateFormat is not thread-safe, and this one instance is shared by every MXSpeicher.
     * Each use therefore locks ZEIT itself. The fixed-width, zero-padded pattern makes
     * text order match time order, which the ORDER BY modify_dt in offeneAusgaenge relies on.
     */
    private static final SimpleDateFormat ZEIT =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    /**
     * Passing the application context means the helper does not keep a reference to the caller's
     * Activity or Service.
     */
    MXSpeicher(Context ctx) { super(ctx.getApplicationContext(), DATEI, null, VERSION); }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // One column list serves both tables, so ablegen can write either table with the same
        // ContentValues; the id primary key is what CONFLICT_REPLACE in ablegen matches on.
        String spalten =
                "id TEXT PRIMARY KEY, stationid TEXT, messageid TEXT, recipient INTEGER, msgstate INTEGER, "
              + "content TEXT, attachment BLOB, attsize INTEGER, atttype INTEGER, partid TEXT, partcount INTEGER, "
              + "priority INTEGER, modify_dt TEXT";
        db.execSQL("CREATE TABLE IF NOT EXISTS messages (" + spalten + ");");
        db.execSQL("CREATE TABLE IF NOT EXISTS received (" + spalten + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }

    /** Nachricht in Tabelle schreiben (messages=Ausgang, received=Archiv). */
    synchronized void ablegen(MXNachricht n, String tabelle) {
        // Builds the complete row from the message, so a replace overwrites every column rather
        // than merging with the old row.
        ContentValues v = new ContentValues();
        v.put("id", n.id);
        v.put("stationid", n.stationId);
        v.put("messageid", n.messageId);
        v.put("recipient", n.recipient);
        v.put("msgstate", n.msgState);
        v.put("content", n.content);
        // A null or empty attachment leaves the column NULL, and offeneAusgaenge turns that back
        // into "".
        if (n.anhangB64 != null && !n.anhangB64.isEmpty()) {
            try { v.put("attachment", Base64.decode(n.anhangB64, Base64.NO_WRAP)); }
            catch (IllegalArgumentException ignore) { /* kaputter Anhang -> weglassen */ }
        }
        v.put("attsize", n.attSize);
        v.put("atttype", n.attType);
        v.put("partid", n.partId);
        v.put("partcount", n.partCount);
        v.put("priority", n.priority);
        synchronized (ZEIT) { v.put("modify_dt", ZEIT.format(new Date())); }
        // With CONFLICT_REPLACE, storing id "A" twice leaves one row holding the second call's
        // values and a fresh modify_dt.
        getWritableDatabase().insertWithOnConflict(tabelle, null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Zustand setzen und Änderungszeit fortschreiben. */
    synchronized void zustandSetzen(String id, int zustand, String tabelle) {
        ContentValues v = new ContentValues();
        v.put("msgstate", zustand);
        synchronized (ZEIT) { v.put("modify_dt", ZEIT.format(new Date())); }
        // Only state and time change; if no row has this id, update affects zero rows and its
        // result is ignored.
        getWritableDatabase().update(tabelle, v, "id=?", new String[]{id});
    }

    /** Offene Nachrichten (Zustand 1 oder 4) im Postausgang, nach Priorität, dann Änderungszeit. */
    synchronized List<MXNachricht> offeneAusgaenge() {
        List<MXNachricht> liste = new ArrayList<>();
        // Column indexes 0 to 11 in the loop follow this select order, so the two must change
        // together.
        String sql = "SELECT id, stationid, messageid, recipient, msgstate, content, attsize, atttype, "
                   + "partid, partcount, priority, attachment FROM messages "
                   + "WHERE msgstate IN (1,4) ORDER BY priority, modify_dt;";
        Cursor c = getReadableDatabase().rawQuery(sql, null);
        try {
            while (c.moveToNext()) {
                MXNachricht n = new MXNachricht();
                n.id = c.getString(0);
                // s() turns NULL text into ""; id and messageId are read without that mapping.
                n.stationId = s(c, 1);
                n.messageId = c.getString(2);
                n.recipient = c.getInt(3);
                n.msgState = c.getInt(4);
                n.content = s(c, 5);
                n.attSize = c.getInt(6);
                n.attType = c.getInt(7);
                n.partId = s(c, 8);
                n.partCount = c.getInt(9);
                n.priority = c.getInt(10);
                // A NULL or empty blob gives "", so anhangB64 is never null after a read.
                byte[] roh = c.isNull(11) ? null : c.getBlob(11);
                n.anhangB64 = (roh == null || roh.length == 0) ? ""
                        : Base64.encodeToString(roh, Base64.NO_WRAP);
                liste.add(n);
            }
        } finally { c.close(); }
        return liste;
    }

    /** Anzahl in einer Tabelle. */
    synchronized int anzahl(String tabelle, boolean nurOffene) {
        // nurOffene uses the same states 1 and 4 that offeneAusgaenge selects.
        String sql = "SELECT COUNT(*) FROM " + tabelle
                   + (nurOffene ? " WHERE msgstate IN (1,4)" : "") + ";";
        Cursor c = getReadableDatabase().rawQuery(sql, null);
        // COUNT(*) yields one row; the 0 branch only applies if the cursor is empty.
        try { return c.moveToFirst() ? c.getInt(0) : 0; }
        finally { c.close(); }
    }

    private static String s(Cursor c, int i) { return c.isNull(i) ? "" : c.getString(i); }
}
