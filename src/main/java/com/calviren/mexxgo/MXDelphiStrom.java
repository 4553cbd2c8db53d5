package com.calviren.mexxgo;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Baut Delphi-Persistent-Ströme (TPersistentList aus TDBQueryData-Einträgen) mit
 *  SQL-Texten und liefert Bausteine für SQL-Literale. */
final class MXDelphiStrom {

    private MXDelphiStrom() {}

    /** Typkennungen im Delphi-Strom. */
    private static final int VA_NULL = 0, VA_INT8 = 2, VA_INT32 = 4,
            VA_STRING = 6, VA_LSTRING = 12;

    /** Fester Kopf jedes TDBQueryData-Eintrags (17 Byte). */
    private static final byte[] KOPF_EINTRAG = {
        (byte)0x01, (byte)0x00, (byte)0x2E, (byte)0x51, (byte)0x36, (byte)0xBA, (byte)0x6A,
        (byte)0x59, (byte)0x48, (byte)0x97, (byte)0x9B, (byte)0xA4, (byte)0xF7, (byte)0x6C,
        (byte)0x6C, (byte)0xBF, (byte)0x0F };

    /** Baut den Persistent-Strom für die SQL-Texte; bei Fehler ein leeres Array. */
    static byte[] bauen(List<String> sqls) {
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        try {
            schreibeText(s, "TPersistentList");
            // The count comes before the entries. Above 127 SQL texts it takes five bytes instead
            // of two.
            schreibeZahl(s, sqls.size());
            for (String sql : sqls) {
                schreibeText(s, "TDBQueryData");
                s.write(KOPF_EINTRAG, 0, KOPF_EINTRAG.length);
                // Each SQL text gets two CRLF pairs appended before it is written.
                schreibeText(s, sql + "\r\n\r\n");
                // Abschluss des Eintrags
                s.write(0);
            }
        } catch (Exception e) {
            // Any failure, including a null list, yields an empty array rather than a partial
            // stream.
            return new byte[0];
        }
        return s.toByteArray();
    }

    /** Probe-Strom mit einem harmlosen SQL (VACUUM). */
    static byte[] probe() {
        return bauen(Collections.singletonList("VACUUM;"));
    }

    /* ===== Grundbausteine ===== */

    private static void schreibeText(ByteArrayOutputStream s, String text) throws UnsupportedEncodingException {
        byte[] b;
        // Characters the charset cannot map are replaced by getBytes' default replacement.
        try { b = text.getBytes("windows-1252"); }
        catch (Exception e) { b = text.getBytes("ISO-8859-1"); }    // Ersatz, falls windows-1252 fehlt
        // Up to 255 bytes, the tag is followed by one length byte. Longer texts use VA_LSTRING and
        // a 4-byte length, so 300 bytes gives 0C 2C 01 00 00.
        if (b.length <= 255) { s.write(VA_STRING); s.write(b.length); }
        else { s.write(VA_LSTRING); schreibeInt32(s, b.length); }
        s.write(b, 0, b.length);
    }

    private static void schreibeZahl(ByteArrayOutputStream s, int wert) {
        // For example, -1 is written as 02 FF and 1000 as 04 E8 03 00 00.
        if (wert >= -128 && wert <= 127) { s.write(VA_INT8); s.write(wert & 0xFF); }
        else { s.write(VA_INT32); schreibeInt32(s, wert); }
    }

    private static void schreibeInt32(ByteArrayOutputStream s, int wert) {
        // Little-endian: the lowest byte is written first.
        s.write(wert & 0xFF); s.write((wert >> 8) & 0xFF);
        s.write((wert >> 16) & 0xFF); s.write((wert >> 24) & 0xFF);
    }

    /* ===== SQL-Bausteine ===== */

    /** SQL-Textliteral; einfache Anführungszeichen werden verdoppelt, null wird NULL. */
    static String text(String s) {
        if (s == null) return "NULL";
        return "'" + s.replace("'", "''") + "'";
    }

    /** Zahl mit vier Nachkommastellen und Punkt als Dezimaltrenner. */
    static String zahl(double d) {
        // Locale.US keeps the point whatever the device locale is, so 2.5 gives "2.5000".
        return String.format(Locale.US, "%.4f", d);
    }

    /** Zeit als SQL-Text 'yyyy-MM-dd HH:mm:ss.SSS'. */
    static String zeit(Date d) {
        // The time is formatted in the device's default time zone, then quoted via text().
        return text(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(d));
    }

    /** Neue ID: 32 Hex-Zeichen in Großbuchstaben. */
    static String neueId() {
        return java.util.UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT);
    }
}
