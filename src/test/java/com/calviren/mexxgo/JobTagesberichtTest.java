/*
 * Drives the app end to end under Robolectric to create daily reports (Tagesberichte) from the
 * header menu, the report list and the quick entry. It then checks the local database and, through
 * zentraleWert, the central one. Each test starts from a fresh database via anmeldenMitNeuerDb and
 * clicks through the screens by visible text, so the labels used here must match the UI exactly.
 * The helpers at the end find clickable views, set the time wheels in dialogs and render a
 * report's rows as a compact string for comparison. Sending to the central database does not
 * finish at once, so central checks poll with warteBis instead of asserting immediately.
 */
package com.calviren.mexxgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Tagesberichte und Schnellerfassung. */
@RunWith(RobolectricTestRunner.class)
public class JobTagesberichtTest extends AppTestBasis {
    /**
     * Id of the delivery note that is inserted centrally before login so that the fresh local
     * database receives it. The central quantity check uses it again.
     */
    static final String LS = "C9000000000000000000000000000001";

    @Test public void anlegenMitZeitenZeileAendernUndWegwischen() throws Exception {
        anmeldenMitNeuerDb();
        klick("+");
        popover("Tagesbericht");
        klick("Hartmann, Markus");
        klick("Mobilbagger Liebherr A 914");
        klick("+");
        klick("Leistungsverzeichnis");
        klick("Feuerwehrhaus Weingarten — Stundenlohn");
        klick("Von");
        // zeit sets the wheels of the dialog that the preceding click opened, so each click on a
        // time field is followed by a zeit call before anything else opens a dialog.
        zeit(7, 0);
        klick("Bis");
        zeit(11, 30);
        // The row's own "11:30" is looked up inside the parent of the equipment label, which keeps
        // the header's Bis field from being hit. Setting it to 09:00 gives the equipment row
        // 07:00-09:00 and 2.0 hours, while the first row keeps 07:00-11:30 and 4.5 hours.
        klickIn((View) text(wurzel(), "Mobilbagger Liebherr A 914").getParent(), "11:30");   // eigene Zeit des Geräts
        zeit(9, 0);
        klick("Tagesbericht erstellen");
        Daten.Beleg tb = tagesbericht();
        assertEquals("C2000000000000000000000000000002", MainActivity.db.belegLvUndProjekt(tb.id, false)[0]);
        // Rows come back in order with the employee row first: 11:30 minus 07:00 is 4.5 hours, and
        // 09:00 minus 07:00 is 2.0 hours.
        assertEquals("07:00-11:30 4.5|07:00-09:00 2.0", zeiten(tb));

        // Zeile ändern: 30 Minuten Pause und ein Leistungstext.
        klickAuf("Details");
        klick("Hartmann, Markus");
        klick("Edit");
        klick("Pause");
        zeit(0, 30);
        tippe(feld(wurzel(), 1), "Schalung gestellt");
        klick("Sichern");
        // The 30-minute pause lowers only the edited employee row, from 4.5 to 4.0 hours; the
        // equipment row stays at 2.0.
        assertEquals("07:00-11:30 4.0|07:00-09:00 2.0", zeiten(tb));
        assertEquals("Schalung gestellt", MainActivity.db.rapportPositionen(tb.id, false).get(0).leistungstext);

        // Zurück in die Liste; ist er in der Zentrale, nach links wischen und löschen.
        for (int i = 0; i < 3; i++) a.onBackPressed();
        assertTrue("nicht gesendet", warteBis(() -> "1".equals(zentraleWert("SELECT COUNT(*) FROM TAGESBERICHT")), 20000));
        // The three back presses above leave the edit and details screens so that the list is
        // showing. The grandparent of the title label is the list row that takes the swipe.
        wische((View) text(wurzel(), "Tagesbericht").getParent().getParent());
        dialogWahl("Löschen");
        assertNull(text(wurzel(), "Tagesbericht"));
        // Deleting locally must also remove the report centrally, so the count is polled back down
        // from 1 to 0.
        assertTrue("in der Zentrale nicht gelöscht", warteBis(() -> "0".equals(zentraleWert("SELECT COUNT(*) FROM TAGESBERICHT")), 20000));
    }

    @Test public void festsetzenErstMitLvDannGesendetMitLieferschein() throws Exception {
        // Ein Lieferschein im Büro, der mit „Neue DB“ aufs Gerät kommt.
        zentraleAendern("INSERT INTO LIEFERSCHEIN (ID_LIEFERSCHEIN, DATUM, NUMMER, NAME) VALUES ('" + LS + "', '2026-03-05', 'LS-4711', 'Kies')");
        // The single line of the delivery note holds 12.5; only part of it is taken over later.
        zentraleAendern("INSERT INTO LIEFERSCHEIN_POS (ID_LIEFERSCHEIN_POS, ID_LIEFERSCHEIN, BEZEICHNUNG, ID_EINHEIT, MENGE) VALUES"
                + " ('C9000000000000000000000000000011', '" + LS + "', 'Kies 0/32', 'C7000000000000000000000000000006', 12.5)");
        anmeldenMitNeuerDb();
        klick("Tagesberichte");
        klick("+");
        tippe(feld(wurzel(), 1), "Fundament Nord");
        klickAuf("Projekt");
        klick("Z-2026-031 - Neubau Feuerwehrhaus Weingarten");
        klick("Festsetzen");
        // Fixing without an LV is refused with a dialog that names the reason. The dialog text
        // doubles as the failure message to make diagnosis easier.
        assertTrue(textVon(dialog()), textVon(dialog()).contains("Kein LV gewählt."));
        dialogWahl("OK");
        klickAuf("LV");
        klick("Feuerwehrhaus Weingarten — Erd- und Fundamentarbeiten");
        klickAuf("Details");
        klick("+");
        popover("Lieferschein");
        dialogWahl("Kies  ·  Nr. LS-4711");
        klick("Kies 0/32");
        // Only 8 of the delivered 12.5 are taken over, so the central detail row must hold 8.0 and
        // not the delivered quantity.
        tippe(feld(dialog(), 0), "8");
        dialogWahl("Übernehmen");
        a.onBackPressed();
        a.onBackPressed();
        klick("Festsetzen");
        dialogWahl("Festsetzen");
        String id = tagesbericht().id;
        // READONLY = 1 in the central row shows that the fixed state arrived there.
        assertTrue("nicht festgesetzt in der Zentrale", warteBis(() -> "1".equals(zentraleWert("SELECT READONLY FROM TAGESBERICHT WHERE ID_TAGESBERICHT = ?", id)), 20000));
        assertEquals("8.0", zentraleWert("SELECT MENGE FROM TAGESBERICHT_DETAIL WHERE ID_TAGESBERICHT = ? AND ID_LIEFERSCHEIN = ?", id, LS));
        assertTrue(warteBis(() -> text(wurzel(), "An die Zentrale übertragen") != null, 20000));
    }

    @Test public void materialFreiOhneLv() throws Exception {
        anmeldenMitNeuerDb();
        klick("Tagesberichte");
        klick("+");
        klickAuf("Projekt");
        klick("Z-2026-031 - Neubau Feuerwehrhaus Weingarten");
        klick("Save");
        klick("Tagesbericht");
        klickAuf("Details");
        klick("+");
        popover("Material");
        klick("Material frei eingeben …");
        dialogWahl("Hinzufügen");
        // An empty designation is rejected with a toast and no row is added, so the same entry is
        // opened again afterwards.
        assertEquals("Bitte eine Bezeichnung eingeben.", ShadowToast.getTextOfLatestToast());
        klick("Material frei eingeben …");
        tippe(feld(dialog(), 0), "Schotter 0/32");
        // The comma decimal "2,5" must be stored as 2.5, as the concatenated check below shows.
        tippe(feld(dialog(), 1), "2,5");
        tippe(feld(dialog(), 2), "t");
        dialogWahl("Hinzufügen");
        Daten.RapportPos p = MainActivity.db.rapportPositionen(tagesbericht().id, false).get(0);
        assertEquals("M Schotter 0/32 2.5", p.ke + " " + p.bezeichnung + " " + p.menge);
    }

    @Test public void schnellerfassungFestgesetztOhneLvAufhebenUndSenden() throws Exception {
        anmeldenMitNeuerDb();
        klick("+");
        popover("Schnellerfassung");
        klickAuf("Projekt");
        klick("Z-2026-031 - Neubau Feuerwehrhaus Weingarten");
        klickAuf("Mitarbeiter");
        klick("Hartmann, Markus");
        klick("Brugger, Jonas");
        klick("Fertig");
        klickAuf("Lohnart");
        klick("110 Überstunde 25 %");
        tippe(feld(wurzel(), 0), "3,5");
        klick("Tagesbericht erstellen inkl. festsetzen");
        // A failed fix in quick entry does not stop the report from being created; it is kept, and
        // the protocol records that it never reached the office.
        assertTrue(protokoll(), protokoll().contains("Festgesetzt, aber nie im Büro angekommen: Kein LV gewählt."));
        klick("Festsetzen aufheben");
        klickAuf("LV");
        klick("Feuerwehrhaus Weingarten — Stundenlohn");
        klick("Festsetzen");
        dialogWahl("Festsetzen");
        String id = tagesbericht().id;
        assertTrue("nicht in der Zentrale", warteBis(() -> "1".equals(zentraleWert("SELECT READONLY FROM TAGESBERICHT WHERE ID_TAGESBERICHT = ?", id)), 20000));
        // Two employees were picked with 3.5 hours each, so the central report must hold two
        // detail rows with that wage type and quantity.
        assertEquals("2", zentraleWert("SELECT COUNT(*) FROM TAGESBERICHT_DETAIL WHERE ID_TAGESBERICHT = ? AND MENGE = 3.5"
                + " AND ID_LOHNART = 'C6000000000000000000000000000002'", id));
    }

    // ---- Hilfen

    /** Wahl im Popover der Kopfzeile. */
    void popover(String t) {
        // Picks the entry from the most recently shown popup window of the application, which is
        // the menu opened by the preceding "+".
        klickIn(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), t);
    }

    /** Wie klick, aber übergeht gleichlautende Texte ohne antippbaren Vorfahren (den Seitentitel). */
    void klickAuf(String t) {
        // Searches the whole window depth first; the first matching label that has a clickable
        // ancestor wins.
        View v = antippbar(wurzel(), t);
        assertNotNull("kein antippbares „" + t + "“ in: " + protokoll(), v);
        v.performClick();
        warte(1000);
    }

    private static View antippbar(View v, String t) {
        // The parents are climbed only when v is itself the matching label, and the climb stops at
        // the first view with a click listener, which may be v itself. A label without such an
        // ancestor, like a page title, falls through to the child search and yields null.
        if (text(v, t) == v) for (View w = v; w != null; w = w.getParent() instanceof View ? (View) w.getParent() : null)
            if (w.hasOnClickListeners()) return w;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View r = antippbar(((ViewGroup) v).getChildAt(i), t);
            if (r != null) return r;
        }
        return null;
    }

    /** Zeitrad des zuletzt gezeigten Dialogs stellen und „OK“. */
    void zeit(int std, int min) {
        // The first wheel found is used for hours and the second for minutes, which relies on the
        // depth-first order in which raeder collects them.
        List<NumberPicker> r = new ArrayList<>();
        raeder(dialog(), r);
        r.get(0).setValue(std);
        // The minute wheel counts in steps of Konfig.raster() minutes, so the minute is turned
        // into a step index. With a raster of 30, for example, 30 minutes becomes index 1.
        r.get(1).setValue(min / Konfig.raster());
        dialogWahl("OK");
    }

    private static void raeder(View v, List<NumberPicker> r) {
        if (v instanceof NumberPicker) r.add((NumberPicker) v);
        else if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) raeder(((ViewGroup) v).getChildAt(i), r);
    }

    /** Von-Bis und Menge der Zeilen. */
    static String zeiten(Daten.Beleg b) {
        StringBuilder sb = new StringBuilder();
        // Each row becomes "von-bis menge", and rows are joined by "|", for example "07:00-11:30
        // 4.5|07:00-09:00 2.0".
        for (Daten.RapportPos p : MainActivity.db.rapportPositionen(b.id, false))
            sb.append(sb.length() > 0 ? "|" : "").append(p.von).append('-').append(p.bis).append(' ').append(p.menge);
        return sb.toString();
    }

    /** Der einzige Tagesbericht der lokalen Datenbank. */
    Daten.Beleg tagesbericht() {
        List<Daten.Beleg> l = new ArrayList<>();
        MainActivity.db.belegeLaden("TAGESBERICHT", l);
        // Fails whenever the count is not exactly one, so callers can rely on the fresh database
        // holding only the report they created.
        assertEquals(1, l.size());
        return l.get(0);
    }
}
