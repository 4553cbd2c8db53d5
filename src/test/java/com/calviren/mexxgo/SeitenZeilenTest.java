/*
 * Robolectric tests that work Tagesbericht and Rapport rows through the app's pages as a user
 * would, starting offline on a copy of the demo database that stands in for real user data. Each
 * test creates a Beleg directly through db, opens its page, taps and types through the helpers,
 * and then checks the result both in the database and in the visible view tree. The data helpers
 * pick suitable demo data and read rows back. The UI helpers open pages, choose popup entries,
 * swipe rows and find input fields. start() must run first, because it sets the activity a and the
 * database db that every helper uses.
 */
package com.calviren.mexxgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Zeilen von Tagesbericht und Rapport über die Seiten, wie die App sie öffnet. */
@RunWith(RobolectricTestRunner.class)
public class SeitenZeilenTest extends SeitenTestBasis {

    @Before
    public void start() throws Exception {
        // The server IP and user are stored before the activity is built, so setup already sees a
        // local address and a user number.
        Context c = RuntimeEnvironment.getApplication();
        Konfig.setServerIp(c, "127.0.0.1");
        Konfig.setBenutzer(c, "1234567");
        // A transition animation scale of 0 turns off system transition animations, so page
        // changes need no animation time while the looper idles.
        Settings.Global.putFloat(c.getContentResolver(), Settings.Global.TRANSITION_ANIMATION_SCALE, 0f);
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Echte Daten des Benutzers: eine Kopie der Demo als data_<Ziffern>.sqlite, wie nach „Neue DB“.
        Files.copy(a.demoDbDatei().toPath(), a.echtDbDatei().toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The main looper is paused in Robolectric, so idleFor advances its clock by 3 s and runs
        // the delayed posts that lead from the start screen to login.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));   // Startbild → Anmeldung
        klick("Offline arbeiten");
        // Because the copied file exists, working offline opens real data rather than the demo. db
        // is read from MainActivity only after that, so it is the database the pages use.
        assertFalse(MainActivity.demoModus);
        db = MainActivity.db;
    }

    @Test
    public void tagesberichtMitarbeiterUndMaterialHinzuUndZeileLoeschen() {
        // A Tagesbericht (istRapport false) on an LV that has material in its pre-calculation,
        // with no resource, so it starts without a Lohn row.
        Daten.Beleg tb = beleg(false, lv(true), null);
        oeffneDetails(tb);
        Daten.Ressource ma = db.ressourcen(true, false).get(0);

        klick("+");
        popover("Mitarbeiter");
        klick(ma.name);
        klick("+");
        klick("Zum Tagesbericht hinzufügen");
        // Adding an employee must produce a row with ke "L" named after the employee, and a "Lohn"
        // section on the page.
        Daten.RapportPos lohn = zeile(tb, "L");
        assertEquals(ma.name, lohn.bezeichnung);
        assertNotNull(textView(wurzel(), "Lohn"));

        klick("+");
        popover("Material");
        ((EditText) findeFeld(wurzel(), "")).setText("3");
        klick("Sichern");
        Daten.RapportPos mat = zeile(tb, "M");
        assertEquals(3.0, mat.menge, 1e-9);
        assertNotNull(textView(wurzel(), "Material"));

        wische(ma.name);
        // Swiping asks for confirmation, and the positive button confirms. idle() then lets the
        // deletion and the page refresh run before the checks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(zeileOderNull(tb, "L"));
        assertNull(textView(wurzel(), ma.name));
        // Only the swiped L row goes; the material row must survive.
        assertNotNull(zeileOderNull(tb, "M"));
    }

    @Test
    public void festgesetzterTagesberichtLoeschtKeineZeile() {
        Daten.Ressource ma = db.ressourcen(true, false).get(0);
        // Creating the Beleg with a resource gives it exactly one row, as the final assertion
        // shows, so there is something the swipe could delete.
        Daten.Beleg tb = beleg(false, lv(true), ma);
        assertTrue(db.belegFestsetzen(tb.id, false));
        // The page receives this object, so its flag is set to match the lock just written to the
        // database.
        tb.gesperrt = true;
        oeffneDetails(tb);
        assertNull("kein + bei festgesetztem Bericht", textView(wurzel(), "+"));
        // The dialog record is cleared, so a null latest dialog proves that the swipe opened no
        // confirmation.
        ShadowAlertDialog.reset();
        wische(ma.name);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("festgesetzt"));
        assertEquals(1, db.rapportPositionen(tb.id, false).size());
    }

    @Test
    public void rapportPositionAusDemLVMitMenge() {
        Daten.LVTitel lv = lv(false);
        Daten.LVPos pos = null;
        // Picks the first position of the LV that is not a heading, so the tap below hits a real
        // position.
        for (Daten.LVPos p : db.lvTitel(lv.id).positionen) if (pos == null && !p.istUeberschrift()) pos = p;
        Daten.Beleg r = beleg(true, lv, null);
        oeffneDetails(r);                           // ohne Positionen öffnet „Details“ das LV
        // The list shows kurztext on one line, so CRLF and LF become spaces and the ends are
        // trimmed before matching. For example, "Aushub\r\nBoden " becomes "Aushub Boden".
        klick(pos.kurztext.replace("\r\n", " ").replace("\n", " ").trim());
        ((EditText) findeFeld(wurzel(), "0,00")).setText("4,5");
        klick("Sichern");
        List<Daten.RapportPos> zeilen = db.rapportPositionen(r.id, true);
        assertEquals(1, zeilen.size());
        assertEquals(4.5, zeilen.get(0).menge, 1e-9);
        assertEquals(pos.id, zeilen.get(0).idLvPos);
    }

    @Test
    public void schnellerfassungAusDemMenueGespeichert() {
        Daten.Ressource ma = db.ressourcen(true, false).get(0);
        Daten.Lohnart lo = db.lohnartenAuswahl().get(0);
        // Tagesbericht IDs before the quick entry; the set difference afterwards must be exactly
        // the one Beleg it created.
        Set<String> vorher = tagesberichte();
        klick("+");
        popover("Schnellerfassung");
        klick("Lohnart");
        // A wage type's list label has its number, trimmed, followed by a space, but only when the
        // number is not blank. For example, number " 130 " with name "Nacht" gives "130 Nacht",
        // while a blank number gives just "Nacht".
        klick((lo.nummer.trim().length() > 0 ? lo.nummer.trim() + " " : "") + lo.name);
        klick("Mitarbeiter");
        klick(ma.name);
        klick("Fertig");
        ((EditText) findeFeld(wurzel(), "")).setText("2,5");
        klick("Save");
        Set<String> neu = tagesberichte();
        neu.removeAll(vorher);
        assertEquals(1, neu.size());
        List<Daten.RapportPos> zeilen = db.rapportPositionen(neu.iterator().next(), false);
        assertEquals(1, zeilen.size());
        assertEquals(ma.name, zeilen.get(0).bezeichnung);
        assertEquals(2.5, zeilen.get(0).menge, 1e-9);
        assertEquals(lo.id, zeilen.get(0).lohnartId);
    }

    // ── Daten ──

    /** Ein LV mit Positionen; mit {@code material} eines mit Material in der Vorkalkulation. */
    private Daten.LVTitel lv(boolean material) {
        // Walks all projects in order and returns the first LV title whose full load has positions
        // and, when material is requested, has material per position.
        for (Daten.Projekt p : db.projekte()) {
            // The project's LV list is loaded before p.lv is read.
            db.lvNachladen(p);
            for (Daten.LVTitel t : p.lv) {
                Daten.LVTitel voll = db.lvTitel(t.id);
                if (voll == null || voll.positionen.isEmpty()) continue;
                if (material && db.materialJePosition(t.id).isEmpty()) continue;
                // projektRef is set so that beleg() can take the project from the LV.
                voll.projektRef = p;
                return voll;
            }
        }
        // Fails the test plainly when the demo data holds no LV of the wanted kind.
        throw new AssertionError("kein passendes LV in der Demo");
    }

    /**
     * Creates a Beleg through the database with a fixed date, 07:00–08:00 and menge 1. lv must
     * come from lv(), since its projektRef becomes the project. The same object is returned, and
     * its id is later used to query rows.
     */
    private Daten.Beleg beleg(boolean rapport, Daten.LVTitel lv, Daten.Ressource res) {
        Daten.Beleg b = new Daten.Beleg();
        b.istRapport = rapport;
        b.datum = "02.03.2026";
        b.projektObj = lv.projektRef;
        b.lvObj = lv;
        b.ressource = res;
        b.zeitVon = "07:00"; b.zeitBis = "08:00"; b.menge = 1;
        assertTrue(db.neuerRapport(b));
        return b;
    }

    /**
     * IDs of all Belege loaded for the kind "TAGESBERICHT", as a set, so two calls can be compared
     * by difference.
     */
    private Set<String> tagesberichte() {
        List<Daten.Beleg> l = new ArrayList<>();
        db.belegeLaden("TAGESBERICHT", l);
        Set<String> ids = new HashSet<>();
        for (Daten.Beleg b : l) ids.add(b.id);
        return ids;
    }

    private Daten.RapportPos zeileOderNull(Daten.Beleg b, String ke) {
        // Rows are read as Rapport or Tagesbericht according to b.istRapport. The first row with
        // the given ke wins, and null means there is none.
        for (Daten.RapportPos p : db.rapportPositionen(b.id, b.istRapport)) if (ke.equals(p.ke)) return p;
        return null;
    }

    private Daten.RapportPos zeile(Daten.Beleg b, String ke) {
        Daten.RapportPos p = zeileOderNull(b, ke);
        assertNotNull("keine Zeile " + ke, p);
        return p;
    }

    // ── Bedienung ──

    /** Wie die Liste: Kopfseite des Belegs, dann „Details“. */
    private void oeffneDetails(Daten.Beleg b) {
        // Pushes the Beleg's header page onto the activity, then taps "Details", as the list does.
        a.schiebe(new SeiteRapportDetail(b));
        klick("Details");
    }

    private void popover(String text) {
        // Searches only the content of the most recently shown popup window for a clickable view
        // with the text. A missing entry fails with the text as its message; otherwise the entry
        // is clicked and the looper runs.
        View v = klickbar(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), text);
        assertNotNull(text, v);
        v.performClick();
        idle();
    }

    /** Wischt die Zeile mit diesem Text nach links. */
    private void wische(String text) { wische((View) textView(wurzel(), text).getParent()); }

    /** Das erste Eingabefeld mit diesem Inhalt, außer dem eines UI.suchfeld (dessen Tag). */
    private static View findeFeld(View v, String inhalt) {
        // Depth-first over the view tree, children in order, returning the first match or null. A
        // field counts as a search field when its parent's tag is that very field.
        if (v instanceof EditText && inhalt.equals(((EditText) v).getText().toString())
                && ((View) v.getParent()).getTag() != v) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findeFeld(((ViewGroup) v).getChildAt(i), inhalt);
                if (f != null) return f;
            }
        return null;
    }
}
