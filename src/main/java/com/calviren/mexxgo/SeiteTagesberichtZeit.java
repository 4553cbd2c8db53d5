/*
 * Collects working times for one or more staff members or machines, then either creates a new
 * daily report from them or appends rows to the existing report held in ziel. The constructors
 * fill the date and a default time slot from the clock. inhalt rebuilds the whole view from the
 * fields on every redraw, and each picker writes a field and then calls neuZeichnen so the layout
 * picks it up. The header times von, bis, dauer and pause are kept consistent by rechneDauer and
 * rechneBis, and any header change overwrites the per-resource times in resVon and resBis. Saving
 * runs through speichern for a new report or hinzufuegen for an existing one.
 */
package com.calviren.mexxgo;

import android.app.DatePickerDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Zeiterfassung für Mitarbeiter oder Geräte: entweder als neuer Tagesbericht oder als zusätzliche
 * Zeilen eines bestehenden Tagesberichts. Oben die Kopfdaten (Datum, Projekt, LV, Zeiten, Lohnart),
 * darunter die gewählten Ressourcen mit ihren eigenen Zeiten.
 */
class SeiteTagesberichtZeit extends Seite {

    // ziel = der bestehende Tagesbericht (aus dem Bericht heraus), art = "Mitarbeiter"/"Gerät",
    // res = die voreingestellte Ressource bzw. resListe = mehrere gewählte.
    private final Daten.Ressource res;
    /**
     * May be null, for example with the single-resource constructor; then resVon and resBis stay
     * empty and zeileVon and zeileBis fall back to the header times.
     */
    private final List<Daten.Ressource> resListe;
    /**
     * When non-null the page works in append mode: date, number, project and LV are hidden, a
     * Leistungstext field replaces the description, and the button calls hinzufuegen instead of
     * speichern.
     */
    private final Daten.Beleg ziel;
    /**
     * Only the title in append mode depends on this; with a list it is taken from the first
     * resource alone, so a mixed list is labelled by its first entry.
     */
    private final String art;

    /**
     * This page always answers false here.
     */
    @Override boolean darfNeuAufbauen() { return false; }

    SeiteTagesberichtZeit(List<Daten.Ressource> resListe, Daten.Beleg ziel) {
        this.ziel = ziel;
        this.resListe = resListe;
        // A null or empty list leaves res null, so art becomes "Mitarbeiter" and speichern later
        // finds nothing to save.
        this.res = (resListe != null && !resListe.isEmpty()) ? resListe.get(0) : null;
        this.art = (res != null && res.geraet) ? "Gerät" : "Mitarbeiter";
        // rapport is initialised by its field declaration before this body runs, so it can be
        // written here already.
        rapport.istRapport = false;
        setzeStandardzeit();
    }

    /**
     * Same as the list constructor with no target report, so the page creates a new report.
     */
    SeiteTagesberichtZeit(List<Daten.Ressource> resListe) { this(resListe, null); }

    /**
     * Single preset resource without a list: no resource rows are shown, and speichern falls back
     * to res.
     */
    SeiteTagesberichtZeit(String art, Daten.Ressource r) {
        this.ziel = null;
        this.art = art;
        this.res = r;
        this.resListe = null;
        rapport.istRapport = false;
        setzeStandardzeit();
    }

    /** Gewählte Position (oder null). */
    private Daten.LVPos pos = null;
    /**
     * Compared with the current LV in positionZeile; the pair pos/posLv must be set together
     * whenever a position is chosen.
     */
    private String posLv = "";           // Position gehört zu diesem LV (sonst wird sie verworfen)
    /** Leistungstext der neuen Zeilen beim Hinzufügen zu einem bestehenden Tagesbericht. */
    private String leistungstext = "";
    /**
     * Set to true before the database write and set back to false only when neuerRapport fails, so
     * a second tap after success does nothing.
     */
    private boolean gespeichert = false; // verhindert doppeltes Anlegen

    /**
     * Empty string when no LV is available or it has no id, which keeps the equals check in
     * positionZeile null-free.
     */
    private String lvAktuell() {
        Daten.LVTitel lv = lvFuerPosition();
        return (lv != null && lv.id != null) ? lv.id : "";
    }
    /**
     * The report under construction; the project, LV and Lohnart pages receive this same object
     * and write their choice into it.
     */
    private final Daten.Beleg rapport = new Daten.Beleg();
    private String von;
    private String bis;
    /**
     * Always kept in step with von and bis by rechneDauer, or drives bis via rechneBis.
     */
    private String dauer = "00:15";          // Zeit zwischen Von und Bis
    /**
     * Not part of the von/bis arithmetic; it is only subtracted when net hours are computed and is
     * stored separately in hours on save.
     */
    private String pause = "00:00";          // Pause (abziehbar von der Dauer)

    // Zeiten pro Ressource: jeder Eintrag bekommt seine eigene Von/Bis,
    // vorbelegt aus der Standardzeit – jede Ressource kann sich eigenständig ändern.
    private final List<String> resVon = new ArrayList<>();
    /**
     * Index i belongs to resListe.get(i); both lists are sized together in inhalt and overwritten
     * together by header changes.
     */
    private final List<String> resBis = new ArrayList<>();

    /**
     * With resListe null the lists are empty, so zeileVon(0) returns the header value von; the
     * same holds for zeileBis below.
     */
    private String zeileVon(int i) { return (i >= 0 && i < resVon.size()) ? resVon.get(i) : von; }
    private String zeileBis(int i) { return (i >= 0 && i < resBis.size()) ? resBis.get(i) : bis; }

    /**
     * Example at 14:52 with a grid of 15: minutes round down to 45, von is 14:45, 45 + 15 = 60
     * rolls over to 15:00, and dauer becomes 00:15.
     */
    private void setzeStandardzeit() {
        rapport.datum = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(new Date());
        Calendar c = Calendar.getInstance();
        int std = c.get(Calendar.HOUR_OF_DAY);
        int raster = Konfig.raster();
        int min = (c.get(Calendar.MINUTE) / raster) * raster; // aufs Raster abrunden
        von = String.format(Locale.GERMANY, "%02d:%02d", std, min);
        min += raster;
        // At 23:50 with grid 15 the hour wraps to 0, giving 23:45 to 00:00; rechneDauer then adds
        // a day and still yields 00:15.
        if (min >= 60) { min -= 60; std = (std + 1) % 24; }
        bis = String.format(Locale.GERMANY, "%02d:%02d", std, min);
        rechneDauer();
    }

    /**
     * Append mode shows the resource type; a new report is just titled Details.
     */
    @Override String titel() { return ziel != null ? (art.equals("Gerät") ? "Geräte" : "Mitarbeiter") : "Details"; }

    @Override View inhalt(final MainActivity activity) {
        // Zeiten für jede gewählte Ressource anlegen (Reihenfolge wie die Liste).
        if (resListe != null && resVon.size() != resListe.size()) {
            resVon.clear(); resBis.clear();
            for (int i = 0; i < resListe.size(); i++) { resVon.add(von); resBis.add(bis); }
        }
        // Lohnart vorbelegen: bevorzugte Lohnart der Einstellungen.
        if (rapport.lohnart.length() == 0) {
            Daten.Lohnart vor = Konfig.lohnartVorgabe(activity);
            if (vor != null) { rapport.lohnart = vor.name; rapport.lohnartObj = vor; }
        }
        ScrollView scroll = new ScrollView(activity);
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundColor(0xFFEFEFF4);

        LinearLayout karte = karte(activity);
        // Date, number, project and LV belong to the report header and are only editable when a
        // new report is being created.
        if (ziel == null) {
            datumZeile(activity, karte);
            eingabe(activity, karte, "Nummer", rapport.nummer, false);
            navZeile(activity, karte, "Projekt", rapport.projekt, new SeiteProjekte(rapport));
            navZeile(activity, karte, "Leistungsverzeichnis", rapport.lv, new SeiteLVWahl(rapport));
        }

        // Zeitzeile: „Von“-, „Bis“- und „Dauer“-Felder nebeneinander; tippen öffnet ein Zeitrad.
        LinearLayout zeiten = new LinearLayout(activity);
        zeiten.setOrientation(LinearLayout.HORIZONTAL);
        zeiten.setPadding(0, UI.dp(activity, 6), 0, UI.dp(activity, 6));
        // The last argument selects which field zeitSpalte reads and writes: 0 von, 1 bis, 2
        // Dauer.
        zeiten.addView(zeitSpalte(activity, "Von", von, 0));
        zeiten.addView(zeitSpalte(activity, "Bis", bis, 1));
        zeiten.addView(zeitSpalte(activity, "Dauer", dauer, 2));
        karte.addView(zeiten);

        // Zweite Zeile: editierbare Pause (abzuziehen) + schreibgeschützte Menge (Netto-Std.).
        LinearLayout zweite = new LinearLayout(activity);
        zweite.setOrientation(LinearLayout.HORIZONTAL);
        zweite.setPadding(0, UI.dp(activity, 6), 0, UI.dp(activity, 6));
        zweite.addView(zeitSpalte(activity, "Pause", pause, 3));   // welche==3 → editierbare Pause
        // Read-only net hours, e.g. Dauer 08:30 with Pause 00:30 shows 8.5 − 0.5 = 8.0 Std.
        zweite.addView(spalte(activity, "Menge", UI.zahl(netto(dauer)) + " Std."));
        // Weighted spacer fills the third slot so Pause and Menge line up under Von and Bis.
        View platz = new View(activity);
        platz.setLayoutParams(new LinearLayout.LayoutParams(0, 1, 1f));
        zweite.addView(platz);
        karte.addView(zweite);

        navZeile(activity, karte, "Lohnart", rapport.lohnart, new SeiteLohnartWahl(rapport));
        positionZeile(activity, karte);
        // eingabe routes the typed text by this label, so the labels must match the checks in its
        // TextWatcher.
        if (ziel == null) eingabe(activity, karte, "Ausgeführte Arbeiten", rapport.beschreibung, true);
        else eingabe(activity, karte, "Leistungstext", leistungstext, true);

        box.addView(abstand(activity, 10));
        box.addView(UI.linie(activity));
        box.addView(karte);
        box.addView(UI.linie(activity));

        // Ressourcenliste darunter mit eigenen Zeiten, mit Trennlinien.
        if (resListe != null && resListe.size() > 0) {
            box.addView(abstand(activity, 14));
            box.addView(UI.linie(activity));
            LinearLayout ressourcen = new LinearLayout(activity);
            ressourcen.setOrientation(LinearLayout.VERTICAL);
            ressourcen.setBackgroundColor(0xFFFFFFFF);
            for (int i = 0; i < resListe.size(); i++) {
                ressourcen.addView(ressourcenZeile(activity, i));
                ressourcen.addView(UI.linie(activity));
            }
            box.addView(ressourcen);
            box.addView(UI.linie(activity));
        }

        box.addView(abstand(activity, 18));
        if (ziel != null) {
            // In append mode each resource becomes one row of ziel.
            box.addView(knopf(activity, "Zum Tagesbericht hinzufügen", new View.OnClickListener() {
                @Override public void onClick(View v) { hinzufuegen(activity); }
            }));
        } else {
            // Zwei Buttons übereinander: erstellen bzw. erstellen und festsetzen.
            box.addView(knopf(activity, "Tagesbericht erstellen", new View.OnClickListener() {
                @Override public void onClick(View v) { speichern(activity, false); }
            }));
            box.addView(abstand(activity, 10));
            box.addView(knopf(activity, "Tagesbericht erstellen inkl. festsetzen", new View.OnClickListener() {
                @Override public void onClick(View v) { speichern(activity, true); }
            }));
        }
        scroll.addView(box);
        return scroll;
    }

    /**
     * Creates the report from the first resource and adds every further resource as a detail row
     * of it; festsetzen additionally tries to lock the report afterwards.
     */
    private void speichern(MainActivity activity, boolean festsetzen) {
        if (gespeichert) return; // verhindert doppeltes Anlegen durch Mehrfachtippen
        // The guard flag is set only after these checks, so a blocked demo or a closed database
        // leaves saving possible on the next tap.
        if (MainActivity.demoGesperrt(activity)) return;
        if (MainActivity.db == null || !MainActivity.db.offen()) { Toast.makeText(activity, "Konnte nicht gespeichert werden.", Toast.LENGTH_SHORT).show(); return; }
        gespeichert = true;
        rapport.gesperrt = false;
        rapport.zeitVon = von; rapport.zeitBis = bis; rapport.menge = netto(dauer);
        // Gewählte Mitarbeiter/Geräte (eine oder mehrere) anhängen – mit ihren Zeiten aus resVon/resBis.
        List<Daten.Ressource> liste = new ArrayList<>();
        if (resListe != null && !resListe.isEmpty()) liste.addAll(resListe);
        else if (res != null) liste.add(res);
        // Nothing to save: the page just goes back, while the guard flag stays set.
        if (liste.isEmpty()) { activity.zurueck(); return; }

        // Der erste Eintrag bildet mit seiner eigenen Zeit den Tagesbericht selbst.
        String v1 = zeileVon(0), b1 = zeileBis(0);
        rapport.name = "";
        rapport.ressource = liste.get(0);
        rapport.zeitVon = v1; rapport.zeitBis = b1;
        // An empty id marks the record as new; success is accepted only if neuerRapport returns
        // true and the id is non-empty afterwards.
        rapport.menge = nettoStunden(v1, b1); rapport.id = ""; // leer → neuer Bericht
        if (!MainActivity.db.neuerRapport(rapport) || rapport.id == null || rapport.id.length() == 0) {
            // Reset so the user can try again after a failed insert.
            gespeichert = false;
            Toast.makeText(activity, "Konnte nicht gespeichert werden.", Toast.LENGTH_SHORT).show();
            return;
        }
        // Zuletzt ausgewählt merken → beim nächsten Anlegen vorausgewählt.
        List<String> sel = new ArrayList<>();
        // Resources without an id are skipped, so the remembered preselection may be shorter than
        // the list.
        for (Daten.Ressource r : liste) if (r.id != null) sel.add(r.id);
        Konfig.setTbLetzteAuswahl(activity, sel);
        // Weitere Ressourcen als eigene Zeilen an denselben Tagesbericht anhängen.
        for (int i = 1; i < liste.size(); i++) {
            Daten.Ressource eintrag = liste.get(i);
            String vi = zeileVon(i), bi = zeileBis(i);
            MainActivity.db.detailHinzufuegen(rapport.id, false,
                    eintrag.geraet ? "G" : "L", eintrag.name,
                    nettoStunden(vi, bi), vi, bi,
                    eintrag.id != null ? eintrag.id : "",
                    rapport.lohnartObj != null ? rapport.lohnartObj.id : null);
        }
        // Pause und Position in die Zeilen übernehmen, ggf. Kalkulation zuordnen.
        MainActivity.db.zeilenErgaenzen(rapport.id, minuten(pause) / 60.0, pos != null ? pos.id : "");
        // A calculation is only assigned when the position came through SeiteKalkWahl, because
        // only that path sets kalkId.
        if (pos != null && kalkId.length() > 0)
            MainActivity.db.kalkFuerZeilen(zeilenIds(rapport.id), kalkId);
        // The longer message is chosen from the flag on rapport, which is cleared right after so a
        // later save does not repeat it.
        Toast.makeText(activity, rapport.musterZugeordnet
                ? "Tagesbericht erstellt – kein Projekt gewählt, Muster-Projekt des Büros zugeordnet." : "Tagesbericht erstellt",
                rapport.musterZugeordnet ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
        rapport.musterZugeordnet = false;
        // Rebuilds the page stack as main menu, report list and the new report's detail, so going
        // back from the detail lands in the list rather than this form.
        activity.starte(new SeiteHauptmenue());
        activity.schiebe(new SeiteTagesberichte());
        activity.schiebe(new SeiteRapportDetail(rapport));
        // Locking needs the flag, festsetzbar and a successful belegFestsetzen; only then is the
        // report marked locked, redrawn and sent.
        if (festsetzen && SeiteRapportDetail.festsetzbar(activity, rapport) && MainActivity.db.belegFestsetzen(rapport.id, false)) {
            rapport.gesperrt = true;
            activity.neuZeichnen();
            MXDienst.festgesetztAbschicken(activity, rapport);
        }
    }

    /** LV für die Positionswahl: beim neuen Tagesbericht das gewählte, sonst das LV des Ziel-Tagesberichts. */
    private Daten.LVTitel lvFuerPosition() {
        if (MainActivity.db == null) return null;
        if (ziel == null) return rapport.lvObj;
        // In append mode the LV id is looked up from the stored target report; element 0 of the
        // returned array is used as the LV id.
        return MainActivity.db.lvTitel(MainActivity.db.belegLvUndProjekt(ziel.id, false)[0]);
    }

    /**
     * Non-empty only after a choice in SeiteKalkWahl; cleared whenever the position is cleared,
     * discarded or chosen from the plain list.
     */
    private String kalkId = "";          // Kalkulations-ID der gewählten Position

    private void positionZeile(final MainActivity activity, LinearLayout karte) {
        Daten.LVTitel lv = lvFuerPosition();
        String aktLv = (lv != null && lv.id != null) ? lv.id : "";
        // E.g. a position picked under one LV is dropped once the user switches the report to
        // another LV.
        if (pos != null && !aktLv.equals(posLv)) { pos = null; kalkId = ""; } // Position gehört zu anderem LV → verwerfen
        // Placeholder text instead of a tappable row when there is no LV, or an LV with neither id
        // nor positions.
        if (lv == null || ((lv.id == null || lv.id.length() == 0) && lv.positionen.isEmpty())) {
            LinearLayout zeile = new LinearLayout(activity);
            zeile.setOrientation(LinearLayout.VERTICAL);
            zeile.setPadding(0, UI.dp(activity, 6), 0, UI.dp(activity, 6));
            zeile.addView(UI.text(activity, "Position", 10, 0xFFAAAAAA, false));
            zeile.addView(UI.text(activity, ziel == null ? "Erst ein Leistungsverzeichnis wählen"
                    : "Dem Tagesbericht ist kein LV zugeordnet", 12, 0xFFC0C0C0, false));
            karte.addView(zeile);
            return;
        }
        // A uniform resource type plus an LV with an id leads to the calculation picker; otherwise
        // the plain position list is used.
        final String kennung = kennungDerAuswahl();
        if (kennung != null && lv.id != null && lv.id.length() > 0) {
            // Einheitlicher Ressourcentyp: Auswahl über die Kalkulation.
            navZeile(activity, karte, "Position", SeitePositionWahl.label(pos),
                    new SeiteKalkWahl(lv.id, kennung, new SeiteKalkWahl.Wahl() {
                @Override public void gewaehlt(String posId, String kurz, String kalk) {
                    // An empty id from the picker means the selection was cleared.
                    if (posId.length() == 0) { pos = null; kalkId = ""; }
                    else {
                        // Minimal position carrying only the short text and id, enough for the
                        // label and for storing pos.id on save.
                        pos = new Daten.LVPos("", kurz, "", 0, "", 0);
                        pos.id = posId;
                        kalkId = kalk;
                        posLv = lvAktuell();
                    }
                }
            }));
            return;
        }
        navZeile(activity, karte, "Position", SeitePositionWahl.label(pos),
                new SeitePositionWahl(lv, new SeitePositionWahl.Wahl() {
            // Positions from the plain list carry no calculation, so any earlier kalkId is
            // cleared.
            @Override public void gewaehlt(Daten.LVPos p) { pos = p; posLv = lvAktuell(); kalkId = ""; }
        }));
    }

    /** Kennung der Auswahl: "L"/"G" (nur der jeweilige Ressourcentyp), bei Mischung oder leerer Auswahl null. */
    private String kennungDerAuswahl() {
        List<Daten.Ressource> rs = new ArrayList<>();
        if (resListe != null) rs.addAll(resListe);
        else if (res != null) rs.add(res);
        if (rs.isEmpty()) return null;
        boolean ger = false, ma = false;
        for (Daten.Ressource r : rs) { if (r.geraet) ger = true; else ma = true; }
        return (ger && ma) ? null : (ger ? "G" : "L");
    }

    /** IDs aller Detailzeilen eines Tagesberichts (für die Kalkulationszuordnung). */
    private static Set<String> zeilenIds(String berichtId) {
        Set<String> ids = new HashSet<>();
        if (MainActivity.db == null || berichtId == null) return ids;
        for (Daten.RapportPos p : MainActivity.db.rapportPositionen(berichtId, false)) ids.add(p.id);
        return ids;
    }

    /** Zum bestehenden Tagesbericht hinzufügen: je gewählte Ressource eine Zeile. */
    private void hinzufuegen(MainActivity activity) {
        // Needs a database, a target report and a resource list; otherwise nothing happens and the
        // page stays open.
        if (MainActivity.db == null || ziel == null || resListe == null) return;
        // Snapshot taken before adding so only rows created below receive the calculation
        // afterwards.
        Set<String> vorher = zeilenIds(ziel.id);   // nachher: neue Zeilen = die Differenz
        int n = 0;
        for (int i = 0; i < resListe.size(); i++) {
            Daten.Ressource r = resListe.get(i);
            String v = zeileVon(i), b = zeileBis(i);
            // n counts only rows whose insert returned true; pause, Leistungstext and position id
            // are passed with every row.
            if (MainActivity.db.detailHinzufuegen(ziel.id, false, r.geraet ? "G" : "L", r.name,
                    nettoStunden(v, b), v, b,
                    r.id != null ? r.id : "",
                    rapport.lohnartObj != null ? rapport.lohnartObj.id : null,
                    "", minuten(pause) / 60.0, leistungstext,
                    pos != null ? pos.id : "", "",
                    "")) n++;
        }
        if (pos != null && kalkId.length() > 0) {
            Set<String> danach = zeilenIds(ziel.id);
            // E.g. before {a,b}, after {a,b,c,d}: only c and d get kalkId.
            danach.removeAll(vorher);
            MainActivity.db.kalkFuerZeilen(danach, kalkId);
        }
        // Singular for exactly one row, e.g. "1 Zeile", otherwise "3 Zeilen" or "0 Zeilen".
        Toast.makeText(activity, n + (n == 1 ? " Zeile" : " Zeilen") + " hinzugefügt", Toast.LENGTH_SHORT).show();
        // The shared resource selection is emptied before going back twice.
        Daten.tbAuswahl.clear();
        activity.zurueck();
        activity.zurueck();
    }

    /** Netto-Arbeitsstunden = Zeit − Pause (nie negativ) – für die Anzeige. */
    private double netto(String hhmm) { return Math.max(0, dauerInStunden(hhmm) - minuten(pause) / 60.0); }
    /** Netto-Stunden einer Zeile = (bis − von) − Pause. */
    private double nettoStunden(String v, String b) { return Math.max(0, stunden(v, b) - minuten(pause) / 60.0); }
    /**
     * "08:30" gives 8 + 30/60 = 8.5; unlike minuten the parts are not trimmed, and any parse
     * failure gives 0.
     */
    private static double dauerInStunden(String hhmm) {
        try { String[] p = hhmm.split(":"); return Integer.parseInt(p[0]) + Integer.parseInt(p[1]) / 60.0; }
        catch (Exception e) { return 0; }
    }

    /**
     * White card with side padding that holds the header fields.
     */
    private LinearLayout karte(MainActivity activity) {
        LinearLayout s = new LinearLayout(activity);
        s.setOrientation(LinearLayout.VERTICAL);
        s.setBackgroundColor(0xFFFFFFFF);
        s.setPadding(UI.dp(activity, 16), UI.dp(activity, 8), UI.dp(activity, 16), UI.dp(activity, 8));
        return s;
    }
    /**
     * Empty vertical gap of the given height in dp.
     */
    private View abstand(MainActivity activity, int dp) {
        View v = new View(activity);
        v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UI.dp(activity, dp)));
        return v;
    }
    /** Editierbare Datumszeile: tippbar → Datumswähler. */
    private void datumZeile(final MainActivity activity, LinearLayout karte) {
        LinearLayout z = new LinearLayout(activity);
        z.setOrientation(LinearLayout.VERTICAL);
        z.setPadding(0, 0, 0, UI.dp(activity, 4));
        z.addView(UI.text(activity, "Datum", 10, 0xFFAAAAAA, false));
        TextView wert = UI.text(activity, rapport.datum, 14, 0xFF007AFF, false);
        z.addView(wert);
        z.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Calendar c = Calendar.getInstance();
                // If the stored date cannot be parsed the calendar keeps today's date.
                try { c.setTime(new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).parse(rapport.datum)); }
                catch (Exception e) { /* Heute */ }
                new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                    @Override public void onDateSet(DatePicker p, int y, int mo, int d) {
                        // The picker's month is zero-based, hence mo + 1, e.g. March arrives as 2
                        // and is stored as 03.
                        rapport.datum = String.format(Locale.GERMANY, "%02d.%02d.%04d", d, mo + 1, y);
                        activity.neuZeichnen();
                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        karte.addView(z);
    }

    /**
     * The field label decides the target: Nummer, Leistungstext, and anything else goes to
     * rapport.beschreibung; text is stored trimmed on every change.
     */
    private void eingabe(MainActivity activity, LinearLayout karte, final String feld, String wert, boolean mehrzeilig) {
        karte.addView(UI.text(activity, feld, 10, 0xFFAAAAAA, false));
        EditText e = new EditText(activity);
        e.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        e.setTextColor(0xFF000000);
        e.setText(wert == null ? "" : wert);
        e.setBackground(null);
        e.setPadding(0, UI.dp(activity, 2), 0, UI.dp(activity, 6));
        e.setInputType(InputType.TYPE_CLASS_TEXT | (mehrzeilig
                ? InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES : 0));
        if (mehrzeilig) e.setHint("Was wurde gemacht?");
        e.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        e.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void afterTextChanged(Editable s) {
                if ("Nummer".equals(feld)) rapport.nummer = s.toString().trim();
                else if ("Leistungstext".equals(feld)) leistungstext = s.toString().trim();
                else rapport.beschreibung = s.toString().trim();
            }
        });
        karte.addView(e);
    }

    /** Zeile einer gewählten Ressource: Symbol, Name und eigene Von–Bis-Zeiten (einzeln tippbar). */
    private View ressourcenZeile(final MainActivity activity, final int i) {
        final Daten.Ressource r = resListe.get(i);
        LinearLayout zeile = new LinearLayout(activity);
        zeile.setOrientation(LinearLayout.HORIZONTAL);
        zeile.setGravity(android.view.Gravity.CENTER_VERTICAL);
        zeile.setPadding(UI.dp(activity, 16), UI.dp(activity, 9), UI.dp(activity, 16), UI.dp(activity, 9));

        ImageView sym = new ImageView(activity);
        sym.setImageResource(r.geraet ? R.drawable.sym_res_geraet : R.drawable.sym_res_mitarbeiter);
        sym.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(UI.dp(activity, 24), UI.dp(activity, 24));
        lp.rightMargin = UI.dp(activity, 10);
        sym.setLayoutParams(lp);
        zeile.addView(sym);

        TextView name = UI.text(activity, r.name, 14, 0xFF000000, false);
        name.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        zeile.addView(name);

        zeile.addView(zeitChip(activity, resVon.get(i), i, true));
        zeile.addView(UI.text(activity, " – ", 14, 0xFFC0C0C0, false));
        zeile.addView(zeitChip(activity, resBis.get(i), i, false));
        return zeile;
    }

    /**
     * Changes only the time of resource i; a later change of the header Von, Bis or Dauer
     * overwrites it again.
     */
    private TextView zeitChip(final MainActivity activity, String wert, final int i, final boolean istVon) {
        TextView t = UI.text(activity, wert, 14, 0xFF007AFF, false);
        t.setPadding(UI.dp(activity, 4), UI.dp(activity, 2), UI.dp(activity, 4), UI.dp(activity, 2));
        t.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                List<String> liste = istVon ? resVon : resBis;
                UI.zeitRad(activity, istVon ? "Von" : "Bis", liste.get(i), new UI.ZeitGewaehlt() {
                    @Override public void gewaehlt(String zeit) {
                        (istVon ? resVon : resBis).set(i, zeit);
                        activity.neuZeichnen();
                    }
                });
            }
        });
        return t;
    }

    /** Tippbare Navigationszeile. */
    private void navZeile(MainActivity activity, LinearLayout karte, String titel, String wert, final Seite ziel) {
        LinearLayout z = new LinearLayout(activity);
        z.setOrientation(LinearLayout.HORIZONTAL);
        z.setGravity(android.view.Gravity.CENTER_VERTICAL);
        z.setPadding(0, UI.dp(activity, 6), 0, UI.dp(activity, 6));
        LinearLayout links = new LinearLayout(activity);
        links.setOrientation(LinearLayout.VERTICAL);
        links.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        links.addView(UI.text(activity, titel, 10, 0xFFAAAAAA, false));
        if (wert != null && wert.length() > 0) links.addView(UI.text(activity, wert, 14, 0xFF000000, false));
        z.addView(links);
        z.addView(UI.text(activity, "›", 17, 0xFFC0C0C0, false));
        z.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { activity.schiebe(ziel); } });
        karte.addView(z);
    }

    /** Großer Aktions-Knopf mit grauer Druckfläche und blauer Schrift. */
    private View knopf(MainActivity activity, String text, View.OnClickListener aktion) {
        TextView t = UI.text(activity, text, 17, 0xFF007AFF, true);
        t.setGravity(android.view.Gravity.CENTER);
        t.setBackground(UI.druckFlaeche(0xFFCFCFD4));
        t.setPadding(UI.dp(activity, 12), UI.dp(activity, 14), UI.dp(activity, 12), UI.dp(activity, 14));
        t.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        t.setOnClickListener(aktion);
        return t;
    }

    /**
     * Read-only column with the same weight as the time columns, used for Menge.
     */
    private View spalte(MainActivity activity, String titel, String wert) {
        LinearLayout s = new LinearLayout(activity);
        s.setOrientation(LinearLayout.VERTICAL);
        s.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        s.addView(UI.text(activity, titel, 10, 0xFFAAAAAA, false));
        s.addView(UI.text(activity, wert, 14, 0xFF000000, false));
        return s;
    }

    /** Eine Zeitspalte: Beschriftung, Wert blau; tippen öffnet das Zeitrad.
     *  welche: 0 = von, 1 = bis, 2 = Dauer, 3 = Pause. */
    private View zeitSpalte(final MainActivity activity, final String titel, String wert, final int welche) {
        LinearLayout s = new LinearLayout(activity);
        s.setOrientation(LinearLayout.VERTICAL);
        s.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        s.addView(UI.text(activity, titel, 10, 0xFFAAAAAA, false));
        s.addView(UI.text(activity, wert, 14, 0xFF007AFF, false));
        s.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Current value handed to the time wheel, taken from the field selected by welche.
                String aktuell = (welche == 0) ? von : (welche == 1) ? bis : (welche == 2) ? dauer : pause;
                UI.zeitRad(activity, titel, aktuell, new UI.ZeitGewaehlt() {
                    @Override public void gewaehlt(String zeit) {
                        // The pause never changes von, bis or the resource times; it only affects
                        // the net hours.
                        if (welche == 3) {
                            pause = zeit;
                            activity.neuZeichnen();
                            return;
                        }
                        // E.g. von 07:00 and bis 15:30 give Dauer 08:30; setting Dauer to 09:00
                        // then moves bis to 16:00.
                        if (welche == 0) { von = zeit; rechneDauer(); }   // von/bis → Dauer (Pause bleibt)
                        else if (welche == 1) { bis = zeit; rechneDauer(); }
                        else { dauer = zeit; rechneBis(); }      // Dauer → bis (von bleibt)
                        // Every resource row is reset to the new header times, discarding
                        // per-resource edits.
                        for (int i = 0; i < resVon.size(); i++) { resVon.set(i, von); resBis.set(i, bis); }
                        activity.neuZeichnen();
                    }
                });
            }
        });
        return s;
    }

    /** Setzt Bis aus Von + Dauer (über Mitternacht wird umgebrochen). */
    private void rechneBis() {
        // Wraps past midnight, e.g. 22:00 + 03:00 = 1500 minutes, modulo 1440 is 60, so 01:00.
        int ges = (minuten(von) + minuten(dauer)) % (24 * 60);
        bis = String.format(Locale.GERMANY, "%02d:%02d", ges / 60, ges % 60);
    }

    private void rechneDauer() {
        // E.g. 22:00 to 06:00: 360 − 1320 = −960, plus 1440 is 480, so 08:00; equal times give
        // 00:00.
        int d = minuten(bis) - minuten(von);
        if (d < 0) d += 24 * 60; // über Mitternacht
        dauer = String.format(Locale.GERMANY, "%02d:%02d", d / 60, d % 60);
    }

    private static int minuten(String hhmm) {
        // "7:05" gives 425 and surrounding spaces are trimmed; a missing colon or non-number gives
        // 0.
        try { String[] p = hhmm.split(":"); return Integer.parseInt(p[0].trim()) * 60 + Integer.parseInt(p[1].trim()); }
        catch (Exception e) { return 0; }
    }

    /** Stunden zwischen von und bis (ohne Pausenabzug). */
    private static double stunden(String v, String b) {
        // Same midnight rule as rechneDauer, e.g. 22:00 to 06:00 is 8.0 hours.
        int d = minuten(b) - minuten(v);
        if (d < 0) d += 24 * 60; // über Mitternacht
        return d / 60.0;
    }

}
