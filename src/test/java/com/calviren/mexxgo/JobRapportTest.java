/*
 * Tests reports: creating one with a header, an LV position with quantity and a customer
 * signature, sending it, sharing it as PDF, and wrapping long PDF text before the page edge. Two
 * Robolectric shadows make PdfDocument run. PdfNativ answers the native calls and writes a minimal
 * PDF skeleton. Blatt gives each page a canvas that only records the lowest text baseline in a
 * static field, which the layout test resets before each run and checks afterwards. inhalt and
 * teilenSymbol find views by fixed child positions in the top page.
 */
package com.calviren.mexxgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/** Rapport anlegen, Kopf, LV-Position mit Menge, Unterschrift, festsetzen und senden, als PDF teilen. */
@RunWith(RobolectricTestRunner.class)
public class JobRapportTest extends AppTestBasis {

    /** Robolectric hat kein natives PdfDocument (startPage wirft „document is closed!“). Nur die
     *  nativen Teile stehen hier: eine Leinwand für die Zeichenaufrufe, beim Schreiben ein leeres PDF-Gerüst. */
    @Implements(PdfDocument.class)
    public static class PdfNativ {
        /**
         * Returns a non-zero document handle, which only the shadowed native methods receive.
         */
        @Implementation protected long nativeCreateDocument() { return 1; }
        /**
         * The page handle is a raster canvas pointer from Canvas.nInitRaster with bitmap handle 0.
         * The page size arguments are ignored.
         */
        @Implementation protected static long nativeStartPage(long d, int b, int h, int l, int o, int r, int u) {
            return ReflectionHelpers.callStaticMethod(Canvas.class, "nInitRaster", ReflectionHelpers.ClassParameter.from(long.class, 0L));
        }
        @Implementation protected void nativeWriteTo(long d, OutputStream aus, byte[] puffer) throws IOException {
            // Whatever was drawn, the output is a header line and an EOF marker, so a shared PDF
            // file is never empty.
            aus.write("%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.US_ASCII));
        }
    }

    /** Seitenleinwand, die nur die tiefste Grundlinie aller Texte festhält. */
    @Implements(PdfDocument.Page.class)
    public static class Blatt {
        /**
         * Static because a new shadow exists per page. It holds the maximum y across all pages of
         * one run and is reset to 0 before each run.
         */
        static float tiefste;
        private final Canvas leinwand = new Canvas() {
            // Only drawText is overridden; other drawing calls go to the plain Canvas and are not
            // recorded.
            @Override public void drawText(String t, float x, float y, Paint p) { tiefste = Math.max(tiefste, y); }
        };
        @Implementation protected Canvas getCanvas() { return leinwand; }
    }

    /** Umbrochene Kopfwerte und Positionstexte am Seitenende gehen ganz auf die nächste Seite, nichts unter den Rand (842 − 40). */
    @Config(shadows = {PdfNativ.class, Blatt.class})
    @Test public void langeTexteBrechenVorDemSeitenrandUm() {
        // 220 copies of a 15-letter word with single spaces give 220·15 + 219 = 3519 characters,
        // far more than one line.
        String lang = String.join(" ", java.util.Collections.nCopies(220, "Fundamentaushub"));
        Map<String, String> felder = new LinkedHashMap<>();
        List<Daten.RapportPos> positionen = new ArrayList<>();
        // 14 header fields and 14 positions of that text overflow a page. The limit checked below
        // is 842 − 40 = 802.
        for (int i = 0; i < 14; i++) {
            felder.put("Feld " + i, lang);
            Daten.RapportPos p = new Daten.RapportPos();
            p.bezeichnung = lang; p.menge = 1;
            positionen.add(p);
        }
        Daten.Beleg beleg = new Daten.Beleg();
        Blatt.tiefste = 0;
        // The first run has only header fields and the second only positions, so each check covers
        // one wrapping path.
        assertNotNull(RapportPdf.erzeugen(a, beleg, felder, new ArrayList<>(), null));
        assertTrue("Kopf bis " + Blatt.tiefste, Blatt.tiefste <= 802);
        Blatt.tiefste = 0;
        assertNotNull(RapportPdf.erzeugen(a, beleg, new LinkedHashMap<>(), positionen, null));
        assertTrue("Positionen bis " + Blatt.tiefste, Blatt.tiefste <= 802);
    }

    @Config(shadows = PdfNativ.class)
    @Test public void rapportMitPositionUnterschriftSendenUndPdf() throws Exception {
        anmeldenMitNeuerDb();
        klick("Rapporte");
        klick("+");
        tippe(feld(wurzel(), 0), "R-77");
        tippe(feld(wurzel(), 1), "Aushub Nord");
        klickIn(inhalt(), "Projekt");
        klick("Z-2026-031 - Neubau Feuerwehrhaus Weingarten");
        klickIn(inhalt(), "LV");
        klick("Feuerwehrhaus Weingarten — Erd- und Fundamentarbeiten");
        klickIn(inhalt(), "Details");
        klick("Oberboden abtragen");
        // The quantity is typed with a decimal comma; the server row must show 12.5.
        tippe(feld(wurzel(), 0), "12,5");
        klick("Sichern");
        assertNotNull(protokoll(), text(inhalt(), "1 Position(en)"));

        klickIn(inhalt(), "Unterschrift Kunde");
        // The signature pad is the first child of the first child of the content view.
        View unterschrift = ((ViewGroup) ((ViewGroup) inhalt()).getChildAt(0)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        for (int[] p : new int[][] {{MotionEvent.ACTION_DOWN, 20}, {MotionEvent.ACTION_MOVE, 120}, {MotionEvent.ACTION_UP, 220}})
            unterschrift.dispatchTouchEvent(MotionEvent.obtain(t, t, p[0], p[1], 60, 0));
        klick("‹ Details");
        dialogWahl("Ja");
        String sql = "SELECT r.READONLY || '|' || r.NAME || '|' || d.MENGE || '|' || (r.UNTERSCHRIFT IS NOT NULL)"
                + " FROM RAPPORT r JOIN RAPPORT_DETAIL d ON d.ID_RAPPORT = r.ID_RAPPORT WHERE r.NUMMER = ?";
        // The poll result is ignored; the assertEquals after it reports the actual server value if
        // the wait ran out.
        warteBis(() -> "1|Aushub Nord|12.5|1".equals(zentraleWert(sql, "R-77")), 30000);
        assertEquals("1|Aushub Nord|12.5|1", zentraleWert(sql, "R-77"));

        teilenSymbol().performClick();
        // The app starts a chooser, whose EXTRA_INTENT holds the ACTION_SEND intent with the PDF
        // Uri in EXTRA_STREAM.
        Intent wahl = shadowOf(a).getNextStartedActivity();
        Intent senden = wahl.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, senden.getAction());
        Uri uri = senden.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(FotoProvider.uriFuer("Rapport.pdf"), uri);
        // Rapport.pdf in the files folder is non-empty because PdfNativ always writes its
        // skeleton.
        assertTrue(new File(a.getFilesDir(), "Rapport.pdf").length() > 0);
    }

    /** Inhalt der obersten Seite, ohne Kopfzeile. */
    View inhalt() {
        // Child 0 of the root is the top page, and its last child is the content below the header.
        ViewGroup w = (ViewGroup) ((ViewGroup) wurzel()).getChildAt(0);
        return w.getChildAt(w.getChildCount() - 1);
    }

    /** Das Teilen-Symbol rechts in der Kopfzeile. */
    View teilenSymbol() {
        // The header is child 0 of the page. Its child 2 is the right-hand group, whose first
        // child must be an ImageView.
        ViewGroup kopf = (ViewGroup) ((ViewGroup) ((ViewGroup) wurzel()).getChildAt(0)).getChildAt(0);
        ViewGroup rechts = (ViewGroup) kopf.getChildAt(2);
        assertTrue(rechts.getChildAt(0) instanceof ImageView);
        return rechts.getChildAt(0);
    }

}
