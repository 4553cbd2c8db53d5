/*
 * Builds the time-tracking screen as one scrolling column: a header with date, clock and running
 * status, then rows for project, employee and wage type, the "Kommen"/"Gehen" punch buttons, a
 * manual From/To/Pause form and the list returned by azHeute. Employee, wage type and project
 * choices are kept in Konfig as "id|name" strings; the project and wage-type pick screens hand
 * their result back through the two Daten.Beleg fields, which projekt() and lohnart() move into
 * Konfig on the next build. Every database change is followed by activity.neuZeichnen(), which
 * runs inhalt() again. A finished entry can be offered through uebergabeAnbieten; on confirmation
 * inTagesbericht creates a new daily report holding one labour line and marks the entry as taken
 * over.
 */
package com.calviren.mexxgo;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Arbeitszeit erfassen — zwei Wege:
 *
 *  • Stempeln: Mitarbeiter + Lohnart einmal wählen, dann „Kommen“ beim Start
 *    und „Gehen“ beim Feierabend.
 *  • Manuell: ein Von, ein Bis und die Pause wählen.
 *
 * Abgeschlossene Zeiten werden zur Übernahme in einen Tagesbericht angeboten
 * (SeiteRapportDetail).
 */
class SeiteZeiterfassung extends Seite {

    /**
     * Value fields of the manual form; the pickers update their text in place, so a new choice
     * shows without a full rebuild.
     */
    private TextView fVon, fBis, fPause;
    /**
     * Manual form state as "HH:mm" strings plus the pause in minutes; it lives in the page object,
     * so the values survive each neuZeichnen() rebuild.
     */
    private String von = "07:00";
    private String bis = null;          // null: beim Aufbau aktuelle Zeit im Raster
    private int pauseMin = 30;

    // Rückgabeziel der Lohnartwahl.
    private final Daten.Beleg lohnZiel = new Daten.Beleg();
    private boolean projektGesetzt = false;
    // Rückgabeziel der Projektwahl.
    private final Daten.Beleg projektZiel = new Daten.Beleg();

    @Override boolean darfNeuAufbauen() { return false; }

    /**
     * Das Projekt für die Erfassung. Eine nicht mehr existierende Wahl fällt auf
     * „kein Projekt“ — freier Tagesbericht.
     */
    private Daten.Projekt projekt(final MainActivity activity) {
        // A project picked on SeiteProjekte arrives as projektZiel.projektObj. It is saved once as
        // "id|label" and then cleared, so later builds read the stored value and are not
        // overwritten by a stale pick.
        if (projektZiel.projektObj != null && projektZiel.projektObj.id != null && projektZiel.projektObj.id.length() > 0) {
            Konfig.setAzProjekt(activity, projektZiel.projektObj.id + "|" + projektZiel.projekt);
            projektZiel.projektObj = null;
        }
        // An empty stored value (the "ohne Projekt" choice) gives bar = -1. A value starting with
        // '|' gives bar = 0. Both, like a missing database, mean no project.
        String gem = Konfig.azProjekt(activity);
        int bar = gem.indexOf('|');
        if (bar <= 0 || MainActivity.db == null) return null;
        // Matches the stored id against the current project list. A project that no longer exists
        // finds no match and falls through to null, which is a free daily report.
        for (Daten.Projekt p : MainActivity.db.projekte())
            if (gem.substring(0, bar).equals(p.id)) return p;
        return null;
    }

    /** Reihenwahl mit „ohne Projekt“ als zweiter Zeile. */
    private void projektWaehlen(final MainActivity activity) {
        // Row 0 opens the project list; row 1 stores "" so projekt() returns null from then on.
        new AlertDialog.Builder(activity).setTitle("Projekt")
            .setItems(new String[]{"Projekt wählen …", "Ohne Projekt (freier Tagesbericht)"},
                new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int which) {
                    if (which == 0) {
                        // projektZiel is the return target; the pick is read by projekt() on the
                        // next inhalt() call.
                        activity.schiebe(new SeiteProjekte(projektZiel));
                    } else {
                        Konfig.setAzProjekt(activity, "");
                        activity.neuZeichnen();
                    }
                }})
            .setNegativeButton("Abbrechen", null).show();
    }

    /**
     * Returns [id, name] of the wage type to book, trying three sources in order. The result can
     * be ["", ""] when nothing is found.
     */
    private String[] lohnart(final MainActivity activity) {
        // Zurück von der Wahl → gemerktes Objekt in die Zeiterfassung übernehmen.
        if (lohnZiel.lohnartObj != null) {
            // Same consume-once hand-back as for the project: store as "id|name", then clear the
            // returned object.
            Konfig.setAzLohnart(activity, lohnZiel.lohnartObj.id + "|" + lohnZiel.lohnartObj.name);
            lohnZiel.lohnartObj = null;
        }
        // Gewählte Lohnart, sonst der eingestellte Standard, sonst die Standard-Lohnart der Datenbank.
        String gem = Konfig.azLohnart(activity);
        int bar = gem.indexOf('|');
        // A level is accepted only if its id is non-empty and lohnartDa confirms it; with no
        // database, lohnartDa accepts any id.
        if (bar > 0 && lohnartDa(gem.substring(0, bar)))
            return new String[]{ gem.substring(0, bar), gem.substring(bar + 1) };
        String std = Konfig.lohnartStandard(activity);
        int bar2 = std.indexOf('|');
        if (bar2 > 0 && lohnartDa(std.substring(0, bar2)))
            return new String[]{ std.substring(0, bar2), std.substring(bar2 + 1) };
        // Last fallback is the database's standard wage type, or empty strings when there is none
        // or no database.
        Daten.Lohnart la = (MainActivity.db != null) ? MainActivity.db.standardLohnart() : null;
        return new String[]{ la == null ? "" : la.id, la == null ? "" : la.name };
    }

    /** Gewählter Mitarbeiter [id, name], sonst leer. */
    private String[] mitarbeiter(final MainActivity activity) {
        String gem = Konfig.azMitarbeiter(activity);
        int bar = gem.indexOf('|');
        // Without a database the stored choice is accepted unchecked; with one, an employee who
        // was removed from the master data falls back to empty.
        if (bar > 0 && (MainActivity.db == null || MainActivity.db.mitarbeiterGibts(gem.substring(0, bar))))
            return new String[]{ gem.substring(0, bar), gem.substring(bar + 1) };
        return new String[]{ "", "" };  // noch keiner gewählt
    }

    /** Gibt es die Lohnart noch in den Stammdaten? */
    private static boolean lohnartDa(String id) {
        // A missing database counts as "exists", so stored choices are not discarded before data
        // is available.
        return MainActivity.db == null || MainActivity.db.lohnartGibts(id);
    }

    /** Reihenwahl der Mitarbeiter. */
    private void mitarbeiterWaehlen(final MainActivity activity) {
        final List<Daten.Ressource> alle = (MainActivity.db != null)
            ? MainActivity.db.ressourcen(true, false) : new ArrayList<Daten.Ressource>();
        // With an empty list no dialog opens, only the toast.
        if (alle.isEmpty()) { Toast.makeText(activity, "Keine Mitarbeiter in den Stammdaten.", Toast.LENGTH_SHORT).show(); return; }
        String[] namen = new String[alle.size()];
        // The name array has the same order as alle, so the clicked index maps straight back to
        // the resource.
        for (int i = 0; i < namen.length; i++) namen[i] = alle.get(i).name;
        new AlertDialog.Builder(activity).setTitle("Mitarbeiter")
            .setItems(namen, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int which) {
                    Daten.Ressource r = alle.get(which);
                    // Stored as "id|name"; the redraw makes inhalt() read it through
                    // mitarbeiter().
                    Konfig.setAzMitarbeiter(activity, r.id + "|" + r.name);
                    activity.neuZeichnen();
                }})
            .setNegativeButton("Abbrechen", null).show();
    }

    @Override String titel() { return "Zeiterfassung"; }

    @Override
    View inhalt(final MainActivity activity) {
        // Standard-„Bis“ = aktuelle Zeit auf das Raster gerundet.
        if (bis == null) bis = jetztImRaster();

        ScrollView scroll = new ScrollView(activity);
        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setBackgroundColor(0xFFEFEFF4);

        MXDatenbank db = MainActivity.db;
        // True while the database holds an open entry. It chooses the status text and colour, and
        // which of "Kommen"/"Gehen" is active.
        final boolean laeuft = (db != null && db.azOffenId() != null);

        // Kopf: Datum, Uhrzeit und Status, ob gerade eine Zeit läuft.
        col.addView(abstand(activity, 14));
        // Date and clock are formatted once per build and do not tick; they refresh only on the
        // next rebuild.
        mittig(activity, col, new SimpleDateFormat("EEEE, dd.MM.yyyy", Locale.GERMANY).format(new Date()), 17, 0xFF808080, false);
        mittig(activity, col, new SimpleDateFormat("HH:mm", Locale.GERMANY).format(new Date()), 44, 0xFF000000, true);
        TextView sta = mittig(activity, col, laeuft ? "Erfassung läuft" : "Nicht erfasst", 14,
            laeuft ? 0xFF34C759 : 0xFF808080, true);
        // Extra spacing below the status line before the selection rows.
        sta.setPadding(0, UI.dp(activity, 4), 0, UI.dp(activity, 16));

        // Resolved once per build and captured by the listeners below, so a changed selection
        // reaches the buttons only after neuZeichnen() rebuilds. Calling projekt() and lohnart()
        // here also takes over any result the pick screens returned.
        final String[] maWerte = mitarbeiter(activity);
        final String[] laWerte = lohnart(activity);
        final Daten.Projekt projekt = projekt(activity);
        projektGesetzt = projekt != null;

        // Projekt — „ohne Projekt“ ist eine gültige Wahl.
        col.addView(UI.linie(activity));
        // feldZeile returns the value text. Its parent is the whole tappable row, and that row is
        // what gets added to the column.
        TextView projZ = feldZeile(activity, "Projekt",
            (projekt != null) ? (projekt.nr + " - " + projekt.name).trim() : "ohne (freier Tagesbericht)",
            new Runnable() { public void run() { projektWaehlen(activity); } });
        // Long "nr - name" labels wrap to at most two lines within 230 dp, so the arrow stays
        // visible.
        projZ.setMaxLines(2);
        projZ.setMaxWidth(UI.dp(activity, 230));
        col.addView((View) projZ.getParent());

        // Mitarbeiter — Tippen öffnet die Auswahlliste.
        col.addView(UI.linie(activity));
        col.addView((View) feldZeile(activity, "Mitarbeiter", maWerte[1].length() > 0 ? maWerte[1] : "wählen",
            new Runnable() { public void run() { mitarbeiterWaehlen(activity); } }).getParent());

        // Lohnart-Zeile (Tippen öffnet die Lohnartwahl).
        col.addView(UI.linie(activity));
        // SeiteLohnartWahl gets lohnZiel as its return target; lohnart() takes the result on the
        // next build.
        col.addView((View) feldZeile(activity, "Lohnart", laWerte[1].length() > 0 ? laWerte[1] : "wählen",
            new Runnable() { public void run() { activity.schiebe(new SeiteLohnartWahl(lohnZiel)); } }).getParent());

        col.addView(UI.linie(activity));

        // --- Stempeln: zwei feste Tap-Zeilen, ohne Kopf ------------------------------------
        col.addView(abstand(activity, 14));
        // Active only when nothing is running. It needs an employee first, then passes the demo
        // lock check, and redraws only if azKommen reports success.
        col.addView(knopf(activity, "Kommen", !laeuft, new View.OnClickListener() {
            public void onClick(View v) {
                if (maWerte[0].length() == 0) { mitarbeiterFehlt(activity); return; }
                if (MainActivity.demoGesperrt(activity)) return;
                if (MainActivity.db != null && MainActivity.db.azKommen(laWerte[0], maWerte[0]))
                    activity.neuZeichnen();
            }}));
        col.addView(UI.linie(activity));
        // Active only while an entry is running.
        col.addView(knopf(activity, "Gehen", laeuft, new View.OnClickListener() {
            public void onClick(View v) {
                if (MainActivity.db == null) return;
                // The open id is read before azGehen, so the entry being closed can still be
                // offered for handover afterwards.
                String offenId = MainActivity.db.azOffenId();
                if (MainActivity.db.azGehen()) {
                    activity.neuZeichnen();
                    // Redraw first, then the dialog, so the list behind it already shows the
                    // closed entry.
                    if (offenId != null) uebergabeAnbieten(activity, offenId, maWerte, laWerte);
                }
            }}));

        // --- Manuell: Von / Bis + Pause ---
        col.addView(kopf(activity, "Manuell erfassen"));
        col.addView(UI.linie(activity));
        fVon = feldZeile(activity, "Von", von, new Runnable() {
            public void run() { waehleZeit(activity, von, true); } });
        col.addView(((View) fVon.getParent()));
        col.addView(UI.linie(activity));
        // Each row opens the time picker preset to the field's current value; istVon picks which
        // field receives the result.
        fBis = feldZeile(activity, "Bis", bis, new Runnable() {
            public void run() { waehleZeit(activity, bis, false); } });
        col.addView(((View) fBis.getParent()));
        col.addView(UI.linie(activity));
        fPause = feldZeile(activity, "Pause", minZuHHmm(pauseMin), new Runnable() {
            public void run() { waehlePause(activity); } });
        col.addView(((View) fPause.getParent()));

        col.addView(UI.linie(activity));
        col.addView(knopf(activity, "Zeit hinzufügen", true, new View.OnClickListener() {
            public void onClick(View v) {
                // Same employee rule as for punching in.
                if (maWerte[0].length() == 0) { mitarbeiterFehlt(activity); return; }
                // These locals shadow the fields, hence the explicit SeiteZeiterfassung.this
                // access when the strings are needed.
                int[] von = hhmm(SeiteZeiterfassung.this.von);
                int[] bis = hhmm(SeiteZeiterfassung.this.bis);
                // Duration in minutes. Example: 07:00–16:00 gives 960 − 420 = 540. 22:00–06:00
                // gives 360 − 1320 = −960, which the wrap below turns into 480.
                int wn = (bis[0] * 60 + bis[1]) - (von[0] * 60 + von[1]);
                if (wn == 0) { hinweis(activity, "Von und Bis sind gleich."); return; }
                if (wn < 0) wn += 1440;                     // Bis nach Mitternacht
                int pause = SeiteZeiterfassung.this.pauseMin;
                // A pause as long as the work is dropped with a hint. Example: 06:00–06:20 with a
                // 30-minute pause saves a pause of 0.
                if (pause >= wn) {
                    hinweis(activity, "Pause entfällt – sie wäre länger als die Arbeitszeit.");
                    pause = 0;
                }
                // azManuellId returns the new entry's id, or null on failure; only a real id leads
                // to the handover offer.
                String id = (MainActivity.db != null)
                    ? MainActivity.db.azManuellId(SeiteZeiterfassung.this.von, SeiteZeiterfassung.this.bis, pause, laWerte[0], maWerte[0])
                    : null;
                if (id != null) {
                    activity.neuZeichnen();
                    uebergabeAnbieten(activity, id, maWerte, laWerte);
                } else {
                    Toast.makeText(activity, "Konnte nicht gespeichert werden.", Toast.LENGTH_SHORT).show();
                }
            }}));

        // --- Heutige und offene Zeiten ------------------------------------------------
        List<Daten.AZEintrag> liste = (MainActivity.db != null) ? MainActivity.db.azHeute() : new ArrayList<Daten.AZEintrag>();
        col.addView(kopf(activity, "Heute und offen"));
        col.addView(UI.linie(activity));
        // An empty list shows one centred placeholder row with its own divider; each entry row
        // brings its divider itself.
        if (liste.isEmpty()) {
            TextView lz = UI.text(activity, "Noch keine Zeiten erfasst.", 14, 0xFF808080, false);
            lz.setGravity(Gravity.CENTER); lz.setBackgroundColor(0xFFFFFFFF);
            lz.setPadding(0, UI.dp(activity, 22), 0, UI.dp(activity, 22));
            lz.setLayoutParams(breit());
            col.addView(lz);
            col.addView(UI.linie(activity));
        } else {
            for (Daten.AZEintrag e : liste) col.addView(zeile(activity, e));
        }

        col.addView(abstand(activity, 24));
        // The column goes inside the ScrollView, so the whole page scrolls as one.
        scroll.addView(col);
        return scroll;
    }

    // --- Picker ------------------------------------------------------------

    private void waehleZeit(MainActivity activity, String aktuell, final boolean istVon) {
        // An unparsable value opens the picker at 00:00, because hhmm falls back to {0, 0}.
        int[] hm = hhmm(aktuell);
        new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(android.widget.TimePicker tp, int h, int m) {
                // Zero-padded 24-hour "HH:mm", the same format hhmm parses back.
                String neu = String.format(Locale.GERMANY, "%02d:%02d", h, m);
                if (istVon) { von = neu; fVon.setText(neu); }
                else        { bis = neu; fBis.setText(neu); }
            }
        }, hm[0], hm[1], true).show();
    }

    /**
     * The 24-hour clock picker serves as a duration picker, so a pause can range from 00:00 to
     * 23:59, which is 0 to 1439 minutes.
     */
    private void waehlePause(MainActivity activity) {
        // Pause als Stunden:Minuten im Zeitwähler.
        new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(android.widget.TimePicker tp, int h, int m) {
                // Hours and minutes go back into total minutes. Example: 00:45 gives 45, 01:30
                // gives 90.
                pauseMin = h * 60 + m;
                fPause.setText(minZuHHmm(pauseMin));
            }
        }, pauseMin / 60, pauseMin % 60, true).show();
    }

    // --- Bausteine ---------------------------------------------------------

    /** Eintragszeile: Kommen/Gehen, darunter Pause, Netto-Stunden und Übernahmestatus. */
    private View zeile(MainActivity activity, final Daten.AZEintrag e) {
        LinearLayout z = new LinearLayout(activity);
        z.setOrientation(LinearLayout.VERTICAL);
        z.setBackgroundColor(0xFFFFFFFF);
        z.setPadding(UI.dp(activity, 16), UI.dp(activity, 12), UI.dp(activity, 16), UI.dp(activity, 12));
        // An empty end marks a running entry. Such entries show "läuft …" and can be neither
        // tapped nor handed over.
        final boolean offen = e.ende.length() == 0;

        // Kommen nimmt den freien Platz; Gehen und der Pfeil bleiben rechts.
        LinearLayout zeitenZeile = new LinearLayout(activity);
        zeitenZeile.setOrientation(LinearLayout.HORIZONTAL);
        // The date is prefixed only for entries not from today, for example open entries from
        // earlier days.
        TextView kom = UI.text(activity, (e.heute ? "" : e.datum + "  ") + "Kommen " + e.beginn, 17, 0xFF000000, false);
        // Width 0 with weight 1 lets "Kommen" take all space left by the end time and the arrow.
        kom.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        zeitenZeile.addView(kom);
        zeitenZeile.addView(UI.text(activity, offen ? "läuft …" : "Gehen " + e.ende, 17,
            offen ? 0xFF34C759 : 0xFF000000, offen));
        // Abgeschlossene, noch nicht übernommene Einträge sind antippbar.
        if (!offen && !e.gesendet)
            zeitenZeile.addView(UI.text(activity, "  ›", 17, 0xFFC0C0C0, false));
        z.addView(zeitenZeile);

        int netto = nettoMin(e);
        StringBuilder sub = new StringBuilder();
        if (e.pauseMin > 0) sub.append("Pause ").append(minZuHHmm(e.pauseMin));
        // Net hours with a German decimal comma. Example: 450 minutes gives "7,50 Std.".
        if (netto > 0) sub.append(sub.length() > 0 ? "  ·  " : "")
            .append(String.format(Locale.GERMANY, "%.2f Std.", netto / 60.0));
        // The grey sub-line is added only if there is a pause or a positive net time.
        if (sub.length() > 0) z.addView(UI.text(activity, sub.toString(), 13, 0xFF808080, false));
        if (!offen) {
            z.addView(UI.text(activity, e.gesendet
                    ? "In den Tagesbericht übernommen ✓"
                    : "Noch nicht übernommen – antippen für Tagesbericht",
                12, e.gesendet ? 0xFF2E7D32 : 0xFFC62828, false));
        }

        // Abgeschlossen und noch nicht übernommen → Tippen bietet die Übergabe an.
        if (!offen && !e.gesendet) {
            z.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Employee and wage type are read fresh at tap time; uebergabeAnbieten still
                    // prefers the values stored in the entry itself.
                    uebergabeAnbieten(activity, e.id, mitarbeiter(activity), lohnart(activity));
                }});
        }

        // Wischen bietet „Ändern / Löschen“ an.
        LinearLayout outer = new LinearLayout(activity);
        outer.setOrientation(LinearLayout.VERTICAL);
        // The row is wrapped by SeiteTagesberichte.wischZeile, whose action opens the
        // change/delete choice for this entry.
        outer.addView(SeiteTagesberichte.wischZeile(activity, z, "Ändern / Löschen", false, new Runnable() {
            public void run() { aendernOderLoeschen(activity, e); }
        }));
        outer.addView(UI.linie(activity));
        return outer;
    }

    /** Ändern / Löschen einer erfassten Zeit. */
    private void aendernOderLoeschen(final MainActivity activity, final Daten.AZEintrag e) {
        // The title shows the date only for other days, then either the range or "(läuft)".
        new AlertDialog.Builder(activity)
            .setTitle((e.heute ? "" : e.datum + "  ") + e.beginn
                + (e.ende.length() > 0 ? "–" + e.ende : " (läuft)"))
            .setItems(new String[]{"Ändern", "Löschen"}, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int which) {
                    if (which == 0) eintragAendern(activity, e); else eintragLoeschen(activity, e);
                }})
            .setNegativeButton("Abbrechen", null).show();
    }

    /** Eintrag löschen. Schon übernommen → Hinweis, der Tagesbericht bleibt. */
    private void eintragLoeschen(final MainActivity activity, final Daten.AZEintrag e) {
        // Both cases allow deletion; for a taken-over entry the message says the daily report
        // keeps its line.
        new AlertDialog.Builder(activity).setTitle("Zeit löschen?")
            .setMessage(e.gesendet
                ? "Sie ist schon in einen Tagesbericht übernommen – der Tagesbericht bleibt, dort bei Bedarf die Zeile löschen."
                : "Der Eintrag wird gelöscht.")
            .setNegativeButton("Nein", null)
            .setPositiveButton("Löschen", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    // A failed delete and a missing database both end in the same toast.
                    if (MainActivity.db != null && MainActivity.db.azLoeschen(e.id)) activity.neuZeichnen();
                    else hinweis(activity, "Konnte nicht gelöscht werden.");
                }})
            .show();
    }

    /** Eintrag ändern: von, bis (nur abgeschlossene), pause. Schon übernommen → Sperre. */
    private void eintragAendern(final MainActivity activity, final Daten.AZEintrag e) {
        // Taken-over entries are locked here; their time must be edited in the daily report.
        if (e.gesendet) { hinweis(activity, "Schon in den Tagesbericht übernommen – bitte dort die Zeit ändern."); return; }
        // Working copies of Von, Bis and Pause as "HH:mm"; the pause is shown as a time so the
        // same picker works for all three.
        final String[] wert = { e.beginn, e.ende, minZuHHmm(e.pauseMin) };
        final boolean offen = (e.ende.length() == 0);
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(UI.dp(activity, 8), UI.dp(activity, 8), UI.dp(activity, 8), 0);
        final TextView[] f = new TextView[3];
        String[] labels = { "Von", "Bis", "Pause" };
        for (int i = 0; i < 3; i++) {
            // For a running entry the Bis row is skipped. f[1] stays null and wert[1] stays "",
            // which the save step leaves alone.
            if (i == 1 && offen) continue;                 // laufende Zeit hat noch kein Ende
            LinearLayout r = new LinearLayout(activity);
            r.setOrientation(LinearLayout.HORIZONTAL);
            r.setPadding(UI.dp(activity, 16), UI.dp(activity, 12), UI.dp(activity, 16), UI.dp(activity, 12));
            TextView l = UI.text(activity, labels[i], 17, 0xFF000000, false);
            l.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            r.addView(l);
            f[i] = UI.text(activity, wert[i], 17, 0xFF007AFF, false);
            r.addView(f[i]);
            // k is a final copy of the loop index for the listener, so each row edits its own slot
            // in wert and f.
            final int k = i;
            r.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int[] hm = hhmm(wert[k]);
                    new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
                        public void onTimeSet(android.widget.TimePicker tp, int h, int m) {
                            wert[k] = String.format(Locale.GERMANY, "%02d:%02d", h, m);
                            f[k].setText(wert[k]);
                        }}, hm[0], hm[1], true).show();
                }});
            box.addView(r);
        }
        new AlertDialog.Builder(activity).setTitle("Zeit ändern").setView(box)
            .setNegativeButton("Abbrechen", null)
            .setPositiveButton("Sichern", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    // The pause goes from "HH:mm" back into minutes.
                    int pause = hhmm(wert[2])[0] * 60 + hhmm(wert[2])[1];
                    if (!offen) {
                        // Same overnight wrap as the add button. Only negative results are
                        // wrapped, so equal times still give 0 and are rejected.
                        int wn = (hhmm(wert[1])[0] * 60 + hhmm(wert[1])[1]) - (hhmm(wert[0])[0] * 60 + hhmm(wert[0])[1]);
                        if (wn < 0) wn += 1440;
                        if (wn == 0) { hinweis(activity, "Von und Bis sind gleich."); return; }
                        // Unlike the add button, a pause that is too long is dropped here without
                        // a hint.
                        if (pause >= wn) pause = 0;
                    }
                    // A running entry keeps an empty end so it stays open.
                    if (MainActivity.db != null && MainActivity.db.azAendern(e.id, wert[0], offen ? "" : wert[1], pause)) {
                        activity.neuZeichnen();
                    } else hinweis(activity, "Konnte nicht geändert werden.");
                }})
            .show();
    }

    /** Netto-Minuten eines abgeschlossenen Eintrags (Brutto − Pause). */
    private static int nettoMin(Daten.AZEintrag e) {
        // Running entries have no net time yet.
        if (e.ende == null || e.ende.length() == 0) return 0;
        int b = e.bruttoMin;
        // Example of the fallback: 07:00–15:30 gives 510 minutes gross; with a 60-minute pause,
        // 450 is returned.
        if (b < 0) {                       // keine gespeicherte Dauer: aus Von/Bis
            int[] a = hhmm(e.beginn), z = hhmm(e.ende);
            b = (z[0] * 60 + z[1]) - (a[0] * 60 + a[1]);
            if (b < 0) b += 1440;
        }
        // Clamped at 0, so a pause longer than the stored gross duration never gives a negative
        // time.
        return Math.max(0, b - e.pauseMin);
    }

    private static void hinweis(MainActivity activity, String text) {
        // Long toast, used for hints that need reading time.
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }

    /** Hinweis und Mitarbeiterwahl, wenn noch kein Mitarbeiter gewählt ist. */
    private void mitarbeiterFehlt(MainActivity activity) {
        Toast.makeText(activity, "Bitte zuerst den Mitarbeiter wählen — sonst kann das Büro die Zeit niemandem zuordnen.",
            Toast.LENGTH_LONG).show();
        // Opens the employee picker right after the hint, so the user can pick straight away.
        mitarbeiterWaehlen(activity);
    }

    /**
     * Bietet an, eine abgeschlossene Zeit in einen Tagesbericht zu übernehmen.
     * Wird abgelehnt, geht es später über Tippen auf die Zeile.
     */
    private void uebergabeAnbieten(final MainActivity activity, final String zeitId, final String[] vorgabeMa, final String[] vorgabeLa) {
        // The entry is searched only in azHeute(). An id not in that list, or a missing database,
        // ends the offer silently.
        Daten.AZEintrag ez = null;
        if (MainActivity.db != null)
            for (Daten.AZEintrag x : MainActivity.db.azHeute())
                if (x.id.equals(zeitId)) { ez = x; break; }
        final Daten.AZEintrag e = ez;
        // Running entries can't be handed over.
        if (e == null || e.ende == null || e.ende.length() == 0) return;

        // Mitarbeiter und Lohnart des Eintrags haben Vorrang vor der aktuellen Auswahl.
        final String[] maZiel = (e.mitarbeiterId.length() > 0)
            ? new String[]{ e.mitarbeiterId, ressourceName(e.mitarbeiterId, vorgabeMa) }
            : vorgabeMa;
        // A wage type taken from the entry carries an empty name; inTagesbericht uses only the id
        // at index 0.
        final String[] laZiel = (e.lohnartId.length() > 0)
            ? new String[]{ e.lohnartId, "" } : vorgabeLa;
        // Without an employee the hint and the picker open instead of the dialog.
        if (maZiel[0].length() == 0) { mitarbeiterFehlt(activity); return; }

        int netto = nettoMin(e);
        // A non-positive net time, for example a pause equal to the duration with a stored gross
        // time, is refused.
        if (netto <= 0) { hinweis(activity, "Keine Arbeitszeit (Pause ≥ Dauer)."); return; }
        // Über 14 Stunden netto: Warnung im Dialog, Übernahme bleibt möglich.
        final boolean ungewoehnlichLang = netto > 840;
        // 840 minutes is 14 hours; above that the title and message warn, but "Übernehmen" stays
        // available.
        new AlertDialog.Builder(activity)
            .setTitle(ungewoehnlichLang ? "Ungewöhnlich lange Arbeitszeit!" : "Zeit in den Tagesbericht übernehmen?")
            .setMessage((ungewoehnlichLang
                ? "Netto " + minZuHHmm(nettoMin(e)) + " Std. — wurde „Gehen“ vergessen? Bitte prüfen, sonst über „Später“ abbrechen und die Zeit korrigieren.\n\n"
                : "")
                + (e.heute ? "" : e.datum + ", ") + e.beginn + "–" + e.ende + " Uhr"
                + (e.pauseMin > 0 ? ", Pause " + minZuHHmm(e.pauseMin) : "")
                + (maZiel[1].length() > 0 ? "\n" + maZiel[1] : ""))
            .setPositiveButton("Übernehmen", new DialogInterface.OnClickListener() {
                // "Später" does nothing, so the entry keeps its tap-to-hand-over state in the
                // list.
                public void onClick(DialogInterface d, int w) { inTagesbericht(activity, e, maZiel, laZiel); }})
            .setNegativeButton("Später", null)
            .show();
    }

    /** Legt aus der Zeit einen Tagesbericht an und öffnet ihn. */
    private void inTagesbericht(MainActivity activity, Daten.AZEintrag e, String[] maWerte, String[] laWerte) {
        // The demo lock is checked before any report is created, so nothing is half-written.
        if (MainActivity.db == null) return;
        if (MainActivity.demoGesperrt(activity)) return;
        Daten.Beleg r = new Daten.Beleg();
        r.istRapport = false;
        // The entry date is used only when it has the 10 characters of "dd.MM.yyyy"; otherwise
        // today's date goes in.
        r.datum = e.datum.length() == 10 ? e.datum : new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(new Date());
        r.name = "";
        r.ohneMuster = true;
        // Gewähltes Projekt übernehmen; hat es genau ein LV, wird das gleich gesetzt.
        Daten.Projekt zeitProjekt = projekt(activity);
        // The project is the current selection on this screen, not one stored in the entry. Its LV
        // list is loaded first if needed, so the size check below sees real data.
        if (zeitProjekt != null) {
            r.projektObj = zeitProjekt;
            r.projekt = (zeitProjekt.nr + " - " + zeitProjekt.name).trim();
            if (!zeitProjekt.lvGeladen) MainActivity.db.lvNachladen(zeitProjekt);
        }
        // Only a project with exactly one LV gets it preset; with none or several, the user is
        // asked to choose in the toast.
        if (zeitProjekt != null && zeitProjekt.lv.size() == 1) {
            r.lvObj = zeitProjekt.lv.get(0);
            // The long name is preferred, then the short name, then "". Example: nr "01" with long
            // name "Rohbau" gives "01, Rohbau"; a missing nr leaves a leading ", " that trim does
            // not remove.
            String ln = r.lvObj.langname != null && r.lvObj.langname.length() > 0 ? r.lvObj.langname
                      : (r.lvObj.name == null ? "" : r.lvObj.name);
            r.lv = ((r.lvObj.nr != null ? r.lvObj.nr : "") + ", " + ln).trim();
        }
        // Creation must succeed and yield an id, since the detail line and the stored reference
        // both need r.id.
        if (!MainActivity.db.neuerRapport(r) || r.id == null || r.id.length() == 0) {
            Toast.makeText(activity, "Tagesbericht konnte nicht angelegt werden.", Toast.LENGTH_SHORT).show();
            return;
        }
        Konfig.stempelBelegMerken(activity, r.id);
        // Hours: 450 net minutes give 7.5.
        double stunden = nettoMin(e) / 60.0;
        // The pause is passed in hours as well. Example: 30 minutes gives 0.5.
        double pauseStunden = e.pauseMin / 60.0;
        // One line of type "L" with the employee name (or "Mitarbeiter"), net hours, begin and end
        // times, employee id, wage type id and pause hours.
        MainActivity.db.detailHinzufuegen(r.id, false, "L",
            maWerte[1].length() > 0 ? maWerte[1] : "Mitarbeiter", stunden, e.beginn, e.ende,
            maWerte[0], laWerte[0], "", pauseStunden, "", "", "", "");
        // Done after the line is added. From then on the list shows the ✓ and the row stops
        // offering handover.
        MainActivity.db.markiereGesendet("Arbeitszeit", e.id);  // Zeit als übernommen markieren
        // The toast says whether the report is free, complete, or still needs an LV.
        Toast.makeText(activity, zeitProjekt == null ? "Freier Tagesbericht angelegt ✓ (ohne Projekt)"
            : (r.lvObj != null ? "In den Tagesbericht übernommen ✓"
                               : "In den Tagesbericht übernommen ✓ – bitte noch das LV wählen"),
            Toast.LENGTH_LONG).show();
        // Opens the new report on SeiteRapportDetail.
        activity.schiebe(new SeiteRapportDetail(r, true));
    }

    /** Mitarbeitername zu einer Stammdaten-ID — erst die mitgegebene, dann alle Ressourcen. */
    private static String ressourceName(String id, String[] bekannt) {
        // Checks the passed-in pair first, avoiding a pass over all resources when the entry's
        // employee is the current one.
        if (bekannt != null && id.equals(bekannt[0])) return bekannt[1];
        if (MainActivity.db != null)
            for (Daten.Ressource r : MainActivity.db.ressourcen(true, false))
                if (id.equals(r.id)) return r.name;
        // An unknown id gives "", so the handover dialog leaves out the name line.
        return "";
    }

    /**
     * Einzeilige Datenzeile mit Bezeichnung, Wert und Pfeil; Tippen ruft {@code tap}.
     * Liefert das Wert-Feld.
     */
    private TextView feldZeile(MainActivity activity, String wort, String wert, final Runnable tap) {
        LinearLayout z = new LinearLayout(activity);
        z.setOrientation(LinearLayout.HORIZONTAL);
        z.setGravity(Gravity.CENTER_VERTICAL);
        z.setBackgroundColor(0xFFFFFFFF);
        // The whole row is the tap target; the value text is returned so callers can change it
        // later.
        z.setPadding(UI.dp(activity, 16), UI.dp(activity, 13), UI.dp(activity, 14), UI.dp(activity, 13));
        TextView k = UI.text(activity, wort, 17, 0xFF000000, false);
        k.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        z.addView(k);
        TextView v = UI.text(activity, wert, 17, 0xFF007AFF, false);
        z.addView(v);
        z.addView(UI.text(activity, "  ›", 17, 0xFFC0C0C0, false));
        // The listener sits on the row, so tapping the label, value or arrow all call tap.
        z.setOnClickListener(new View.OnClickListener() { public void onClick(View vv) { tap.run(); } });
        return v;   // zum Nachsetzen (Bis, Pause, Projekt)
    }

    /** Schaltfläche über die volle Breite; inaktiv grau und ohne Klick. */
    private View knopf(MainActivity activity, String text, boolean aktiv, View.OnClickListener klick) {
        TextView b = new TextView(activity);
        b.setText(text);
        b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        // Inactive buttons are grey and get no listener at all, so taps do nothing.
        b.setTextColor(aktiv ? 0xFF007AFF : 0xFFB0B0B6);
        b.setTypeface(b.getTypeface(), Typeface.BOLD);
        b.setGravity(Gravity.CENTER);
        b.setBackground(UI.druckFlaeche(0xFFFFFFFF));
        b.setPadding(0, UI.dp(activity, 15), 0, UI.dp(activity, 15));
        b.setLayoutParams(breit());
        if (aktiv) b.setOnClickListener(klick);
        return b;
    }

    /** Kleine Kopfzeile in Großbuchstaben über einem Block. */
    private TextView kopf(MainActivity activity, String text) {
        // Upper-casing uses German rules, so the header text is converted with Locale.GERMANY.
        TextView t = UI.text(activity, text.toUpperCase(Locale.GERMANY), 13, 0xFFAAAAAA, false);
        t.setPadding(UI.dp(activity, 16), UI.dp(activity, 20), UI.dp(activity, 16), UI.dp(activity, 6));
        return t;
    }

    private TextView mittig(MainActivity activity, LinearLayout col, String text, float sp, int farbe, boolean fett) {
        // The text view is both added to col and returned, so the caller can adjust it afterwards,
        // as done for the status line.
        TextView t = UI.text(activity, text, sp, farbe, fett);
        t.setGravity(Gravity.CENTER);
        t.setLayoutParams(breit());
        col.addView(t);
        return t;
    }

    // --- Zeitformat -------------------------------------------------------

    private static int[] hhmm(String s) {
        // Any failure, such as null, a missing ':' or non-digits, gives {0, 0} instead of an
        // exception. Example: "07:30" gives {7, 30}.
        try { String[] p = s.split(":"); return new int[]{Integer.parseInt(p[0]), Integer.parseInt(p[1])}; }
        catch (Exception e) { return new int[]{0, 0}; }
    }

    private static String minZuHHmm(int min) {
        // Example: 90 gives "01:30". Values of 1440 or more simply show hours above 23.
        return String.format(Locale.GERMANY, "%02d:%02d", min / 60, min % 60);
    }

    /** Aktuelle Uhrzeit auf das hinterlegte Raster abgerundet. */
    private String jetztImRaster() {
        java.util.Calendar c = java.util.Calendar.getInstance();
        int h = c.get(java.util.Calendar.HOUR_OF_DAY);
        int r = Konfig.raster();
        // Integer division floors the minutes to the grid. Example: with a grid of 15, 10:47
        // becomes 10:45; the hour never changes.
        int m = (c.get(java.util.Calendar.MINUTE) / r) * r;
        return String.format(Locale.GERMANY, "%02d:%02d", h, m);
    }

    private LinearLayout.LayoutParams breit() {
        // Full width and content height, used for the centred texts, the placeholder and the
        // buttons.
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    private View abstand(MainActivity activity, int dp) {
        // An empty full-width view of the given height in dp, used only as vertical spacing.
        View v = new View(activity);
        v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UI.dp(activity, dp)));
        return v;
    }
}
