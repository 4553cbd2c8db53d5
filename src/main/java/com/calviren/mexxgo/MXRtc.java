/*
 * Encodes requests for, and decodes replies from, a semicolon-delimited field protocol. Callers
 * create Feld values through its factories, gather them with felder and pass them to anfrage,
 * which gives a String with S lengths counted in chars. anfrageBytes instead counts S lengths in
 * UTF-8 bytes and also writes BS/BA raw bytes. antwortSatz splits a byte reply into a Satz map,
 * keeping the payload of the last BS field in anhang. antwort parses one isolated value into a
 * Wert.
 */
package com.calviren.mexxgo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Das parametrisierte Text-Protokoll zur Zentrale.
 *
 * Aufbau:  FC=<name>;RE=<n>;<feld>;<feld>;...;
 *
 * Typen:
 *   S  String        name:S=<laenge>"<wert>";
 *   I  Numerisch     name:I=<wert>;
 *   B  Bool          name:B=T;  bzw.  name:B=F;
 *   X  NullString    name:X=;
 *   BS/BA Binaer     name:BS=<bytelaenge>"<bytes>";
 */
final class MXRtc {

    private MXRtc() {}

    // ------------------------------------------------------------------
    // Kodieren: Anfrage an MEXX bauen
    // ------------------------------------------------------------------

    static String anfrage(String funktionscode, List<Feld> felder) {
        StringBuilder sb = new StringBuilder();
        sb.append("FC=").append(funktionscode).append(";");
        // RE carries the number of fields that follow.
        sb.append("RE=").append(felder.size()).append(";");
        for (Feld f : felder) {
            switch (f.typ) {
                case "S":
                    // The length counts UTF-16 chars: "Grüße" gives 5 here but 7 in anfrageBytes.
                    sb.append(f.name).append(":S=").append(f.text.length())
                      .append("\"").append(f.text).append("\";");
                    break;
                case "I":
                    sb.append(f.name).append(":I=").append(f.zahl).append(";");
                    break;
                case "B":
                    sb.append(f.name).append(":B=").append(f.flag ? "T" : "F").append(";");
                    break;
                // BS fields also land here and are sent as X=; in string form, because only
                // anfrageBytes can carry raw bytes.
                default: // NullString / Raw
                    if (f.typ.startsWith("leer:")) {
                        // Strips the "leer:" prefix: ohneWert("D", "S") encodes as D:S=;.
                        sb.append(f.name).append(":").append(f.typ.substring(5)).append("=;");
                    } else {
                        sb.append(f.name).append(":X=;");
                    }
            }
        }
        return sb.toString();
    }

    /**
     * Wie {@link #anfrage}, aber als Bytes: S-Felder mit der Laenge ihrer UTF-8-Bytes,
     * BS-/BA-Felder als Rohbytes mit ihrer Bytelaenge.
     */
    static byte[] anfrageBytes(String funktionscode, List<Feld> felder) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(alsBytes("FC=" + funktionscode + ";RE=" + felder.size() + ";"));
            for (Feld f : felder) {
                if ("S".equals(f.typ)) {
                    // The length prefix is the UTF-8 byte count, which is what antwortSatz expects
                    // when reading by length.
                    out.write(alsBytes(f.name + ":S=" + alsBytes(f.text).length + "\"" + f.text + "\";"));
                } else if ("I".equals(f.typ)) {
                    out.write(alsBytes(f.name + ":I=" + f.zahl + ";"));
                } else if ("B".equals(f.typ)) {
                    out.write(alsBytes(f.name + ":B=" + (f.flag ? "T" : "F") + ";"));
                } else if ("BS".equals(f.typ) || "BA".equals(f.typ)) {
                    // Binaerer Rohwert, ungekuerzt.
                    byte[] b = (f.roh == null) ? new byte[0] : f.roh;
                    // The payload may contain ';' or '"', so the receiver must rely on the length
                    // prefix rather than delimiters.
                    out.write(alsBytes(f.name + ":" + f.typ + "=" + b.length + "\""));
                    out.write(b);
                    out.write(alsBytes("\";"));
                } else if (f.typ.startsWith("leer:")) {
                    // nur der Typ, ohne Wert
                    out.write(alsBytes(f.name + ":" + f.typ.substring(5) + "=;"));
                } else {
                    out.write(alsBytes(f.name + ":X=;"));
                }
            }
        } catch (IOException e) {
            // ByteArrayOutputStream wirft nicht
        }
        return out.toByteArray();
    }

    // ------------------------------------------------------------------
    // Dekodieren: Antwort von MEXX zerlegen
    // ------------------------------------------------------------------

    /** Zerlegte Antwort: Feldname -> Wert. */
    static final class Satz {
        /** Feldname -> Text (Zahl/Bool/Null bereits als Text). */
        final Map<String, String> felder = new HashMap<>();
        /** Rohbytes des (letzten) BS-Feldes. */
        byte[] anhang;

        String text(String code) { return felder.get(code); }

        /**
         * Returns null for an absent, empty or unparsable value, for example "-".
         */
        Integer zahl(String code) {
            String s = felder.get(code);
            if (s == null || s.isEmpty()) return null;
            try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return null; }
        }
    }

    /**
     * Exactly one of text, zahl or jaNein is set, or nichts is true for X=.
     */
    static final class Wert {
        final String text;   // fuer S
        final Integer zahl;  // fuer I
        final Boolean jaNein;// fuer B
        final boolean nichts;

        private Wert(String text, Integer zahl, Boolean jaNein, boolean nichts) {
            this.text = text; this.zahl = zahl; this.jaNein = jaNein; this.nichts = nichts;
        }
        static Wert vonText(String t) { return new Wert(t, null, null, false); }
        static Wert vonZahl(int z)    { return new Wert(null, z, null, false); }
        static Wert vonJaNein(boolean b){ return new Wert(null, null, b, false); }
        static Wert nichts()          { return new Wert(null, null, null, true); }
    }

    /**
     * Zerlegt eine MEXX-Antwort (mit oder ohne FC=-Kopf) in ihre Felder.
     * Fehlt der RE=-Teil, kommt null.
     */
    static Satz antwortSatz(byte[] daten) {
        // Anything shorter than "RE=" cannot be a reply.
        if (daten == null || daten.length < 3) return null;
        int p = 0, n = daten.length;
        // Der FC=-Kopf ist optional.
        if (n > 3 && daten[0] == 'F' && daten[1] == 'C' && daten[2] == '=') {
            while (p < n && daten[p] != ';') p++; if (p < n) p++;   // FC=…;
        }
        // After the optional FC part, RE= must come next, otherwise the reply is rejected with
        // null.
        if (p + 3 > n || daten[p] != 'R' || daten[p + 1] != 'E' || daten[p + 2] != '=') {
            return null;
        }
        // The RE count is skipped and never checked; fields are read until the buffer ends.
        p += 3; while (p < n && daten[p] != ';') p++; if (p < n) p++; // RE=…;

        Satz satz = new Satz();
        while (p < n) {
            int s = p;
            while (p < n && daten[p] != ':' && daten[p] != ';') p++;
            if (p >= n) break;
            // Empty segments such as ";;" are skipped; a name without a following ':' ends
            // parsing.
            if (daten[p] == ';') { p++; continue; }
            String feldname = new String(daten, s, p - s, StandardCharsets.UTF_8);
            p++; // :
            s = p; while (p < n && daten[p] != '=') p++;
            String typ = new String(daten, s, p - s, StandardCharsets.UTF_8);
            if (p < n) p++; // =

            if (typ.equals("S") || typ.equals("BS")) {
                int laenge = 0;
                // Reads the decimal length: for N:S=5"Hallo"; this gives laenge 5, skips the
                // quote, takes "Hallo", then consumes the closing quote and ';'.
                while (p < n && daten[p] >= '0' && daten[p] <= '9') { laenge = laenge * 10 + (daten[p] - '0'); p++; }
                if (p < n && daten[p] == '"') p++;
                // A length running past the buffer is clamped, so a truncated reply yields a
                // shorter value instead of an exception.
                int ende = p + laenge; if (ende > n) ende = n;
                // S und BS teilen den Aufbau; BS bleibt als Rohbytes erhalten.
                if (typ.equals("BS")) {
                    byte[] roh = new byte[ende - p];
                    System.arraycopy(daten, p, roh, 0, roh.length);
                    // Each BS field overwrites the previous one, and its name never enters felder.
                    satz.anhang = roh;   // binaer-sicher, kein Latin-1-Umweg
                } else {
                    satz.felder.put(feldname, new String(daten, p, ende - p, StandardCharsets.UTF_8));
                }
                p = ende;
                if (p < n && daten[p] == '"') p++;
            } else if (typ.equals("I")) {
                s = p;
                while (p < n && (daten[p] >= '0' && daten[p] <= '9' || daten[p] == '-')) p++;
                satz.felder.put(feldname, new String(daten, s, p - s, StandardCharsets.UTF_8));
            } else if (typ.equals("B")) {
                char v = (p < n) ? (char) daten[p] : 'F';
                // Normalised to "1" or "0"; only 'T' or '1' count as true, and a missing char
                // counts as false.
                satz.felder.put(feldname, (v == 'T' || v == '1') ? "1" : "0");
                p++;
            } else if (typ.equals("X")) {
                // An X field is stored as "", so text() returns "" for a present null and null for
                // an absent field.
                satz.felder.put(feldname, "");
            } else {
                // Unbekannter Typ – bis zum naechsten ';' ueberspringen
                while (p < n && daten[p] != ';') p++;
            }
            if (p < n && daten[p] == ';') p++;
        }
        return satz;
    }

    /** Zerlegt eine einzelne Wertangabe (X=, B=, S=, I=); sonst gilt der ganze Text. */
    static Wert antwort(String antwort) {
        // Null becomes "", which falls through to an empty text value.
        String a = (antwort == null) ? "" : antwort.trim();
        // X= steht fuer keinen Wert
        if (a.startsWith("X=")) return Wert.nichts();

        int p;
        // Boolean: B=T; / B=F;
        if (a.startsWith("B=")) {
            // Only the first char after B= counts, case-insensitively, so "B=t" is true.
            char v = a.length() > 2 ? Character.toUpperCase(a.charAt(2)) : 'F';
            return Wert.vonJaNein(v == 'T' || v == '1');
        }
        // String: S=<laenge>"<wert>";
        if (a.startsWith("S=")) {
            p = 2;
            int e = a.indexOf('"', p);
            if (e < 0) return Wert.vonText("");
            int laenge = 0;
            // A missing or bad length gives 0 and thus empty text; S=3"abcdef"; yields "abc",
            // counted in chars.
            try { laenge = Integer.parseInt(a.substring(p, e)); } catch (NumberFormatException ignore) {}
            return Wert.vonText(a.substring(e + 1, Math.min(e + 1 + laenge, a.length())));
        }
        // Integer: I=<zahl>;
        if (a.startsWith("I=")) {
            p = 2;
            StringBuilder zahl = new StringBuilder();
            while (p < a.length() && (Character.isDigit(a.charAt(p)) || a.charAt(p) == '-')) {
                zahl.append(a.charAt(p)); p++;
            }
            // An empty, lone "-" or overflowing number becomes 0 instead of failing.
            try { return Wert.vonZahl(Integer.parseInt(zahl.toString())); }
            catch (NumberFormatException e) { return Wert.vonZahl(0); }
        }
        // Unprefixed input is returned whole as text.
        return Wert.vonText(a);
    }

    // ------------------------------------------------------------------
    // Hilfsfelder fuer Aufrufer
    // ------------------------------------------------------------------

    static List<Feld> felder(Feld... felder) {
        // Copies the arguments into a fresh mutable list that callers may extend.
        List<Feld> liste = new ArrayList<>();
        for (Feld f : felder) {
            liste.add(f);
        }
        return liste;
    }

    /**
     * typ selects the encoding: "S", "BS", "I", "B", or "leer:" plus a code for a typed field
     * without a value.
     */
    static final class Feld {
        final String name, typ, text; final int zahl; final boolean flag;
        /** Binaerer Rohwert – nur fuer typ BS. */
        final byte[] roh;
        private Feld(String name, String typ, String text, int zahl, boolean flag) {
            this(name, typ, text, zahl, flag, null);
        }
        private Feld(String name, String typ, String text, int zahl, boolean flag, byte[] roh) {
            this.name = name; this.typ = typ; this.text = text; this.zahl = zahl; this.flag = flag; this.roh = roh;
        }
        /**
         * A null text is sent as an empty string of length 0.
         */
        static Feld text(String name, String wert) { return new Feld(name, "S", wert == null ? "" : wert, 0, false); }
        /**
         * A null payload becomes an empty array, encoded as BS=0"".
         */
        static Feld binaer(String name, byte[] roh) { return new Feld(name, "BS", null, 0, false, roh == null ? new byte[0] : roh); }
        static Feld zahl(String name, int wert) { return new Feld(name, "I", null, wert, false); }
        static Feld jaNein(String name, boolean wert){ return new Feld(name, "B", null, 0, wert); }
        static Feld ohneWert(String name, String code) { return new Feld(name, "leer:" + code, null, 0, false); }
    }

    /**
     * UTF-8-Bytes eines Textes.
     */
    static byte[] alsBytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
