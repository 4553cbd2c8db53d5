package com.calviren.mexxgo;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

/**
 * Protokoll der Gespraeche mit der Zentrale.
 *
 * Ein schmaler Ring im Speicher (hoechstens MAX Zeilen, die aeltesten fallen
 * heraus): jede Zeile mit Uhrzeit, Stichwort und Inhalt.
 */
final class MXProtokoll {

    private MXProtokoll() {}

    private static final int MAX = 400;
    private static final ArrayDeque<String> zeilen = new ArrayDeque<>();
    /**
     * SimpleDateFormat is not thread-safe; it is used only inside the synchronized schreib.
     */
    private static final SimpleDateFormat UHR = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);

    /** bei jeder Veraenderung hochgezaehlt */
    static volatile int stand = 0;

    // -------- schreiben --------

    static synchronized void schreib(String was, String inhalt) {
        String zeile = UHR.format(new Date()) + "  " + (was == null ? "" : was)
                + ((inhalt == null || inhalt.isEmpty()) ? "" : ("  " + inhalt));
        zeilen.addLast(zeile);
        while (zeilen.size() > MAX) zeilen.removeFirst();
        stand++;
    }

    static synchronized String alles() {
        if (zeilen.isEmpty()) {
            return "Noch nichts protokolliert.\n\n"
                    + "Sobald die App mit der Zentrale spricht, erscheint hier jeder\n"
                    + "Schritt mit der genauen Antwort des Vermittlers.";
        }
        StringBuilder sb = new StringBuilder(zeilen.size() * 48);
        // juengster Eintrag oben
        Iterator<String> it = zeilen.descendingIterator();
        while (it.hasNext()) sb.append(it.next()).append('\n');
        return sb.toString();
    }

    static synchronized void leeren() {
        zeilen.clear();
        stand++;
        // schreib takes the same lock again, which is reentrant. Afterwards the ring holds exactly
        // one line and stand has risen by 2.
        schreib("Protokoll", "geleert");
    }

    /** ein Text einzeilig und auf 160 Zeichen gekuerzt */
    static String kurz(String s) {
        if (s == null) return "(leer)";
        String k = s.trim().replace("\r", "\\r").replace("\n", "\\n");
        if (k.isEmpty()) return "(leer)";
        // Length is counted after trimming and escaping, e.g. 200 characters → the first 160 plus
        // " …(200 Z.)".
        return k.length() > 160 ? (k.substring(0, 160) + " …(" + k.length() + " Z.)") : k;
    }
}
