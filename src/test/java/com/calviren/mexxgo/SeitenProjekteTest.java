/*
 * Tests the screens for projects, reports, addresses and documents on a copy of the demo database
 * that the app treats as the user's real data. Before each test MainActivity starts, waits past
 * its start screen, opens the copy and shows the main menu. The tests then tap and swipe through
 * SeitenTestBasis and check visible texts together with what the database or Konfig holds.
 * lvMitPositionen and anderesProjekt choose demo data that makes each check meaningful: an LV that
 * has positions, and a second project that a search for the first one's name must hide.
 */
package com.calviren.mexxgo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Projekte mit LVs, Projektwahl eines Rapports, Adressen und das Foto-Archiv, wie die App sie öffnet. */
@RunWith(RobolectricTestRunner.class)
public class SeitenProjekteTest extends SeitenTestBasis {

    @Before
    public void start() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        Konfig.setServerIp(c, "127.0.0.1");
        Konfig.setBenutzer(c, "1234567");
        // With animations scaled to zero, page changes finish during idle() and the next text
        // lookup sees the new page.
        Settings.Global.putFloat(c.getContentResolver(), Settings.Global.TRANSITION_ANIMATION_SCALE, 0f);
        Daten.dokumenteAufnahmen.clear();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));   // Startbild vorbei
        // Echte Daten des Benutzers: eine Kopie der Demo-Datenbank, wie nach „Neue DB“.
        Files.copy(a.demoDbDatei().toPath(), a.echtDbDatei().toPath(), StandardCopyOption.REPLACE_EXISTING);
        // dbAktivOeffnen runs only after the copy and this flag are in place, so it opens the
        // copied file.
        Konfig.setEchteDbEmpfangen(a, true);
        a.dbAktivOeffnen();
        db = MainActivity.db;
        a.starte(new SeiteHauptmenue());
    }

    /**
     * The project list shows every project. A search for one project's name hides the other,
     * tapping the project opens its LVs, the LV shows its numbered positions, and the gear in the
     * LV row opens the LV options.
     */
    @Test
    public void projekteSuchenLvPositionenUndOptionen() {
        Daten.LVTitel lv = lvMitPositionen();
        Daten.Projekt p1 = lv.projektRef, p2 = anderesProjekt(p1);
        klick("Projekte");
        for (Daten.Projekt p : Daten.projekte) assertNotNull(label(p), textView(wurzel(), label(p)));
        String q = p1.name.toLowerCase(Locale.GERMANY);
        // Guards the search check: the second project's text must truly not contain the query, or
        // its absence after searching would prove nothing.
        assertFalse((p2.nr + " " + p2.name + " " + p2.ort).toLowerCase(Locale.GERMANY).contains(q));
        suche(p1.name);
        assertNull(textView(wurzel(), label(p2)));
        klick(label(p1));

        // An LV is shown by its long name when one is set, otherwise by its short name.
        String lvName = lv.langname != null && lv.langname.length() > 0 ? lv.langname : lv.name;
        klick(lvName);
        Daten.LVPos pos = null;
        // Picks the first position that has a number, since a position without one cannot be found
        // by text.
        for (Daten.LVPos p : lv.positionen) if (pos == null && p.nr != null && p.nr.length() > 0) pos = p;
        assertNotNull("Positionen im LV", textView(wurzel(), pos.nr));
        a.zurueck();
        // Das Zahnrad rechts in der LV-Zeile führt zu den LV-Optionen.
        ((ViewGroup) zeile(lvName)).getChildAt(1).performClick();
        idle();
        assertNotNull(textView(wurzel(), "LV Optionen"));
        assertNotNull(klickbar(wurzel(), "Massengruppe"));
    }

    /**
     * Choosing a project in a report keeps the LV when the same project is chosen again and drops
     * it for another project. A saved report with an LV line asks first, then clears the LV and
     * the line.
     */
    @Test
    public void projektFuerRapportWaehlenLvFaelltBeiAnderemProjektWeg() {
        Daten.LVTitel lv = lvMitPositionen();
        Daten.Projekt p1 = lv.projektRef, p2 = anderesProjekt(p1);
        String lvName = lv.langname != null && lv.langname.length() > 0 ? lv.langname : lv.name;
        // Label of a chosen LV: "nr, name", or just the name when nr is empty.
        String lvLabel = (lv.nr + (lv.nr.length() > 0 ? ", " : "") + lvName).trim();
        klick("Rapporte");
        klick("+");
        klick("Projekt");
        klick(label(p1));
        assertNotNull("Projekt im Rapport", textView(wurzel(), label(p1)));
        klick("LV");
        klick(lvName);
        assertNotNull(textView(wurzel(), lvLabel));
        klick("Projekt");
        assertNotNull("✓ am gewählten Projekt", textView(zeile(label(p1)), "✓"));
        klick(label(p1));
        assertNotNull("gleiches Projekt: LV bleibt", textView(wurzel(), lvLabel));
        klick("Projekt");
        klick(label(p2));
        assertNotNull(textView(wurzel(), label(p2)));
        assertNull("anderes Projekt: LV fällt weg", textView(wurzel(), lvLabel));

        // Gespeicherter Rapport mit einer Zeile aus dem LV: Rückfrage, dann sind LV und Zeile weg.
        Daten.Beleg r = new Daten.Beleg();
        // The report is tied to project p1 and its LV, and gets one line from that LV's last
        // position.
        r.istRapport = true; r.datum = "02.03.2026"; r.projektObj = p1; r.lvObj = lv;
        assertTrue(db.neuerRapport(r));
        Daten.LVPos pos = lv.positionen.get(lv.positionen.size() - 1);
        assertTrue(db.detailHinzufuegen(r.id, true, pos.ke, pos.kurztext, 1, "", "", "", null, "", 0, "", pos.id, "", ""));
        a.starte(new SeiteRapportDetail(r));
        klick("Edit");
        klick("Projekt");
        // Clears earlier dialogs so the next lookup returns the confirmation raised by choosing
        // p2.
        ShadowAlertDialog.reset();
        klick(label(p2));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        klick("Save");
        // After saving, the report holds an empty LV id and p2's id, and has no lines.
        assertArrayEquals(new String[]{"", p2.id}, db.belegLvUndProjekt(r.id, true));
        assertTrue(db.rapportPositionen(r.id, true).isEmpty());
    }

    /**
     * An address found by search opens its detail page with its phone number, when it has one, and
     * all of its contact persons. An address that does not match stays out of the list.
     */
    @Test
    public void adresseGefundenUndAngesehen() {
        Daten.Adresse ad = Daten.adressen.get(0), andere = null;
        // The loop keeps the last address that has contact persons; if none has any, the first
        // address is used.
        for (Daten.Adresse x : Daten.adressen) if (!x.unteradressen.isEmpty()) ad = x;
        String q = ad.name.toLowerCase(Locale.GERMANY);
        // andere ends up as the last address whose name and search text do not contain the query.
        for (Daten.Adresse x : Daten.adressen)
            if (!(x.name + " " + x.suchtext).toLowerCase(Locale.GERMANY).contains(q)) andere = x;
        klick("Adressen");
        assertNotNull(textView(wurzel(), andere.name));
        suche(ad.name);
        assertNull("nicht gefunden bleibt weg", textView(wurzel(), andere.name));
        klick(ad.name);
        assertNotNull(textView(wurzel(), "Adresse"));
        if (ad.telefon != null && ad.telefon.trim().length() > 0) assertNotNull(textView(wurzel(), ad.telefon.trim()));
        for (Daten.Adresse u : ad.unteradressen) assertNotNull("Ansprechpartner", textView(wurzel(), u.name));
    }

    /**
     * Swiping the office photo shows no dialog, only a notice mentioning the office. Swiping the
     * device's own photo asks first; once confirmed, the file and the list entry are removed, the
     * deletion is queued, and the photo is no longer listed as open.
     */
    @Test
    public void eigenesFotoWischenLoeschtUndMerktLoeschungBueroFotoBleibt() throws Exception {
        File datei = new File(a.getFilesDir(), "foto_1.jpg");
        Files.write(datei.toPath(), new byte[]{1});
        Daten.Bild eigen = new Daten.Bild("Zufahrt", "02.03.2026");
        eigen.datei = datei.getName(); eigen.id = "B1";
        // B1 is recorded in Konfig as the device's own photo and as open; the last checks expect
        // both records changed.
        Konfig.eigenesFotoMerken(a, "B1");
        Konfig.fotoOffenMerken(a, "B1", true);
        Daten.Bild buero = new Daten.Bild("Bestand", "01.03.2026");
        buero.id = "B2"; buero.vomBuero = true;
        Daten.dokumenteAufnahmen.add(eigen);
        Daten.dokumenteAufnahmen.add(buero);
        klick("Dokumente");

        ShadowAlertDialog.reset();
        wische("Bestand");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Büro"));

        wische("Zufahrt");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(datei.exists());
        assertNull(textView(wurzel(), "Zufahrt"));
        assertNotNull(textView(wurzel(), "Bestand"));
        // The queued deletion uses the same "TABLE|id" form that MXDatenbank reads in
        // geloeschtVorgemerkt.
        assertTrue(Konfig.offeneLoeschungen(a).contains("BILD_MOBIL|B1"));
        assertFalse(Konfig.fotosOffen(a).contains("B1"));
        assertEquals(1, Daten.dokumenteAufnahmen.size());
    }

    // ── Daten ──

    private Daten.LVTitel lvMitPositionen() {
        // Loads LVs project by project and returns the first LV that has positions, setting
        // projektRef so callers know its project; the demo must contain one.
        for (Daten.Projekt p : db.projekte()) {
            db.lvNachladen(p);
            for (Daten.LVTitel t : p.lv) if (!t.positionen.isEmpty()) { t.projektRef = p; return t; }
        }
        throw new AssertionError("kein LV mit Positionen in der Demo");
    }

    /**
     * Returns a project with another id whose number, name and place do not contain the given
     * project's name, so a search for that name hides it.
     */
    private Daten.Projekt anderesProjekt(Daten.Projekt p1) {
        String q = p1.name.toLowerCase(Locale.GERMANY);
        for (Daten.Projekt p : db.projekte())
            if (!p.id.equals(p1.id) && !(p.nr + " " + p.name + " " + p.ort).toLowerCase(Locale.GERMANY).contains(q)) return p;
        throw new AssertionError("nur ein Projekt in der Demo");
    }

    /**
     * Matches the list text "nr - name", or just the name when nr is empty; for example nr "A" and
     * name "B" give "A - B".
     */
    private static String label(Daten.Projekt p) { return (p.nr + (p.nr.length() > 0 ? " - " : "") + p.name).trim(); }

    // ── Bedienung ──

    private void suche(String text) {
        // The first EditText found in the page is taken to be the search field; idle lets the list
        // filter before the next check.
        feld(wurzel()).setText(text);
        idle();
    }

    /** Die Zeile um den Text: der Vorfahr, der im Wisch-Rahmen liegt bzw. antippbar ist. */
    private View zeile(String text) {
        // Climbs from the matching text to the first ancestor that sits directly in a FrameLayout
        // or has a click listener. It returns null when the text is not shown.
        for (View v = textView(wurzel(), text); v != null; v = (View) v.getParent())
            if (v.getParent() instanceof FrameLayout || v.hasOnClickListeners()) return v;
        return null;
    }

    /** Wischt die Zeile mit diesem Text nach links. */
    private void wische(String text) { wische(zeile(text)); }

    /**
     * Depth-first: returns the first EditText in the tree, or null when there is none.
     */
    private static EditText feld(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText f = feld(((ViewGroup) v).getChildAt(i));
                if (f != null) return f;
            }
        return null;
    }
}
