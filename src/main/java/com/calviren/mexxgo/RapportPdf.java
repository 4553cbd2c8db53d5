/*
 * Draws a report PDF on A4 pages with PdfDocument and writes it to the app's files directory. The
 * content comes in this order: an optional company header, the title, label and value fields, the
 * work positions with right-aligned quantities, and a customer signature. The current page, its
 * canvas, the page number and the y baseline sit in one-element arrays, so the helpers neueSeite
 * and platz can replace them. Before each block is drawn, platz is called with its height, and it
 * starts a new page when the block would cross the bottom margin. Any exception gives null, and
 * the stream and document are closed in finally.
 */
package com.calviren.mexxgo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Erzeugt das Rapport-/Tagesbericht-PDF mit android.graphics.pdf.PdfDocument.
 */
final class RapportPdf {

    private static final int BREITE = 595, HOEHE = 842;   // A4 in 72-dpi-Punkten
    /**
     * Margin on all sides; the first baseline on each page is RAND + 10 = 50 and the lowest one
     * platz allows is HOEHE - RAND = 802.
     */
    private static final int RAND = 40;

    private RapportPdf() {}

    /** Erzeugt das PDF und liefert die Datei (oder null bei Fehler). */
    static File erzeugen(Context ctx, Daten.Beleg beleg, Map<String, String> felder,
                         List<Daten.RapportPos> positionen, byte[] signatur) {
        PdfDocument doc = new PdfDocument();
        FileOutputStream ausgabe = null;
        try {
            // --- Schreibwerkzeuge -----------------------------------------------
            Paint ueberschrift = new Paint(Paint.ANTI_ALIAS_FLAG);
            ueberschrift.setColor(0xFF000000);
            ueberschrift.setTextSize(20);
            ueberschrift.setFakeBoldText(true);

            Paint fett = new Paint(Paint.ANTI_ALIAS_FLAG);
            fett.setColor(0xFF444444);
            fett.setTextSize(10.5f);
            fett.setFakeBoldText(true);

            Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
            text.setColor(0xFF000000);
            text.setTextSize(10.5f);

            Paint abschnitt = new Paint(Paint.ANTI_ALIAS_FLAG);
            abschnitt.setColor(0xFF1A97BB);
            abschnitt.setTextSize(12f);
            abschnitt.setFakeBoldText(true);

            Paint linie = new Paint();
            linie.setColor(0xFFCCCCCC);
            linie.setStrokeWidth(0.7f);

            // --- Seiten verwalten (mit Umbruch bei Platznot) --------------------
            PdfDocument.Page[] seite = new PdfDocument.Page[1];
            // Single-element arrays act as mutable holders that neueSeite and platz update for the
            // caller.
            Canvas[] c = new Canvas[1];
            int[] seitenNr = {0};
            float[] y = {0};

            neueSeite(doc, seite, c, seitenNr, y);

            // --- Kopf: Firmenanschrift links (linksbündig) ---------------------
            String[] kopf = MainActivity.db != null ? MainActivity.db.firmenKopf() : null;
            // kopf needs at least two elements: [0] is a single line and [1] holds
            // newline-separated lines, blank ones skipped. The header is drawn without platz,
            // because it always starts on the fresh first page.
            if (kopf != null && kopf[0].length() > 0) {
                c[0].drawText(kopf[0], RAND, y[0], fett);
                y[0] += 13;
                for (String zeile : kopf[1].split("\n")) {
                    if (zeile.trim().length() == 0) continue;
                    c[0].drawText(zeile.trim(), RAND, y[0], fett);
                    y[0] += 13;
                }
                y[0] += 14;
            }

            // --- Titel ----------------------------------------------------------
            c[0].drawText(beleg.istRapport ? "Rapport" : "Tagesbericht",
                    RAND, y[0], ueberschrift);
            y[0] += 26;
            c[0].drawLine(RAND, y[0], BREITE - RAND, y[0], linie);
            y[0] += 18;

            // --- Kopfblock (Label links, Wert rechts umbrochen) -----------------
            for (Map.Entry<String, String> feld : felder.entrySet()) {
                // Value column width is 595 - 80 - 150 = 365 points.
                float spalte = BREITE - 2 * RAND - 150;   // Wert ab RAND + 150
                List<String> werte = umbrechen(feld.getValue(), text, spalte);
                // Room for every wrapped line: 14 points each plus the 2-point gap.
                y[0] = platz(doc, seite, c, seitenNr, y, 14 * werte.size() + 2);
                // The label shares its baseline with the first wrapped value line.
                c[0].drawText(feld.getKey(), RAND, y[0], fett);
                for (String zeile : werte) {
                    c[0].drawText(zeile, RAND + 150, y[0], text);
                    y[0] += 14;
                }
                y[0] += 2;
            }

            // --- Positionen ------------------------------------------------------
            y[0] += 10;
            // Reserves room for the heading and its rule together, so the heading is not left
            // alone at the bottom of a page.
            y[0] = platz(doc, seite, c, seitenNr, y, 24);
            c[0].drawText("Ausgeführte Arbeiten", RAND, y[0], abschnitt);
            y[0] += 6;
            c[0].drawLine(RAND, y[0], BREITE - RAND, y[0], linie);
            y[0] += 16;

            if (positionen == null || positionen.isEmpty()) {
                c[0].drawText("—", RAND, y[0], text);
                y[0] += 16;
            } else {
                for (Daten.RapportPos p : positionen) {
                    StringBuilder vorn = new StringBuilder();
                    if (p.position != null && p.position.length() > 0)
                        vorn.append(p.position).append("  ");
                    vorn.append(p.bezeichnung == null ? "" : p.bezeichnung);
                    // The right part is the quantity plus an optional unit, with the time span in
                    // front when von is set, e.g. "07:00 - 12:00   " followed by the quantity and
                    // " h".
                    String rechts = UI.zahl(p.menge) +
                            (p.einheit != null && p.einheit.length() > 0 ? " " + p.einheit : "");
                    if (p.von != null && p.von.length() > 0)
                        rechts = p.von + " - " + p.bis + "   " + rechts;
                    float breiteRechts = text.measureText(rechts);
                    // The left column is narrowed by the right text's width plus a 12-point gap,
                    // so wrapped descriptions stop before the right-aligned text.
                    float spalteLinks = BREITE - 2 * RAND - breiteRechts - 12;
                    List<String> zeilen = umbrechen(vorn.toString(), text, spalteLinks);
                    // Room for every wrapped line: 14 points each plus the 2 points below the last.
                    y[0] = platz(doc, seite, c, seitenNr, y, 14 * zeilen.size() + 2);
                    for (String zeile : zeilen) {
                        c[0].drawText(zeile, RAND, y[0], text);
                        y[0] += 14;
                    }
                    // y - 14 is the baseline of the last wrapped line, so the right text lines up
                    // with it.
                    c[0].drawText(rechts, BREITE - RAND - breiteRechts, y[0] - 14, text);
                    y[0] += 4;
                }
            }

            // --- Unterschriftsfeld (links) --------------------------------------
            Bitmap unterschrift = null;
            if (signatur != null) {
                // If decodeByteArray returns null, the result is handled like a missing signature
                // and only 30 points are reserved.
                unterschrift = BitmapFactory.decodeByteArray(signatur, 0, signatur.length);
            }
            y[0] += 16;
            y[0] = platz(doc, seite, c, seitenNr, y,
                    (unterschrift != null ? 120 : 30));
            c[0].drawText("Unterschrift Kunde", RAND, y[0], abschnitt);
            y[0] += 10;
            if (unterschrift != null) {
                // Scales the image to 220 wide while keeping its aspect ratio, and caps the height
                // at 90. A 400×300 image first gives hh = 165, which is capped to 90 with br =
                // 120. Math.max avoids division by zero.
                int br = 220;
                int hh = Math.round(unterschrift.getHeight() * (float) br
                        / Math.max(1, unterschrift.getWidth()));
                if (hh > 90) {
                    hh = 90;
                    br = Math.round(unterschrift.getWidth() * (float) hh
                            / Math.max(1, unterschrift.getHeight()));
                }
                Rect ziel = new Rect(RAND, (int) y[0], RAND + br, (int) y[0] + hh);
                c[0].drawBitmap(unterschrift, null, ziel, null);
                y[0] += hh + 4;
            }
            c[0].drawLine(RAND, y[0], RAND + 220, y[0], linie);

            // The last page has to be finished before writeTo.
            doc.finishPage(seite[0]);

            // --- speichern --------------------------------------------------------
            File datei = new File(ctx.getFilesDir(),
                    (beleg.istRapport ? "Rapport" : "Tagesbericht") + ".pdf");
            ausgabe = new FileOutputStream(datei);
            doc.writeTo(ausgabe);
            return datei;
        } catch (Exception ex) {
            return null;
        } finally {
            try { if (ausgabe != null) ausgabe.close(); } catch (Exception ignore) {}
            doc.close();
        }
    }

    // --- Blatt-Verwaltung --------------------------------------------------

    /** Neue A4-Seite beginnen (nummeriert ab 1). */
    private static void neueSeite(PdfDocument doc, PdfDocument.Page[] seite,
                                  Canvas[] c, int[] nr, float[] y) {
        // Page numbers start at 1, because nr starts at 0 and is incremented first.
        nr[0]++;
        PdfDocument.PageInfo info = new PdfDocument.PageInfo.Builder(BREITE, HOEHE, nr[0]).create();
        seite[0] = doc.startPage(info);
        c[0] = seite[0].getCanvas();
        y[0] = RAND + 10;
    }

    /** Platz bereitstellen: genug freie Höhe? Sonst abschließen + weiterblättern. */
    private static float platz(PdfDocument doc, PdfDocument.Page[] seite, Canvas[] c,
                               int[] nr, float[] y, int benoetigt) {
        // For example, with y = 790 and 16 needed, 806 > 802, so the page is finished and the
        // block moves to the top of the next page.
        if (y[0] + benoetigt > HOEHE - RAND) {
            doc.finishPage(seite[0]);
            neueSeite(doc, seite, c, nr, y);
        }
        return y[0];
    }

    // --- kleine Helfer -------------------------------------------------------

    /** Bricht einen Text so um, dass jede Zeile höchstens "breite" Pixel breit ist. */
    private static List<String> umbrechen(String text, Paint schrift, float breite) {
        List<String> zeilen = new ArrayList<String>();
        String t = text == null ? "" : text;
        // A floor of 40 keeps the width positive when a very wide right text would leave little or
        // no left column.
        if (breite < RAND) breite = RAND;
        // Splits on single spaces only. A break happens only when the current line is non-empty,
        // so a word wider than the column stays whole on its own line.
        String[] woerter = t.split(" ");
        StringBuilder zeile = new StringBuilder();
        for (String wort : woerter) {
            String probe = zeile.length() == 0 ? wort : zeile + " " + wort;
            if (schrift.measureText(probe) > breite && zeile.length() > 0) {
                zeilen.add(zeile.toString());
                zeile = new StringBuilder(wort);
            } else {
                zeile = new StringBuilder(probe);
            }
        }
        // The result always has at least one element, "" for empty text, so callers reserve at
        // least one 14-point line.
        zeilen.add(zeile.toString());
        return zeilen;
    }

    /** Formatiert eine Zahl mit deutschem Komma (z. B. "1,85"). */
    static String format(double wert) {
        // Uses German grouping and a decimal comma with two places, e.g. 1234.5 becomes
        // "1.234,50".
        return String.format(Locale.GERMANY, "%,.2f", wert);
    }
}
