/*
 * Lets the user choose an LV for a Beleg (a daily report or a Rapport) and writes the choice,
 * together with the LV's project, into that Beleg. inhalt first tries to restore the Beleg's
 * project from the database. With a project it lists that project's LVs, loading them first if
 * needed; without one it lists every LV, grouped under headers by Abrechnungsart. Tapping an LV
 * checks how many lines are bound to the Beleg's current LV, and wechselnFragen either applies the
 * choice at once or asks first. Applying the choice returns to the previous page.
 */
package com.calviren.mexxgo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** LV-Wahl für den aktiven Beleg: wählt ein LV (und damit verbunden dessen Projekt).
 *  Ohne Projekt-Kontext -> alle LVs, nach Abrechnungsart gruppiert. */
class SeiteLVWahl extends Seite {

    private final Daten.Beleg ziel;
    private boolean artInZeile = true;  // Art in der Unterzeile zeigen

    SeiteLVWahl(Daten.Beleg ziel) { this.ziel = ziel; }

    String titel() { return "LVs"; }

    View inhalt(final MainActivity activity) {
        ScrollView sv = new ScrollView(activity);
        sv.setBackgroundColor(0xFFffffff);
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        // Beleg ohne Projekt-Objekt -> Projekt über die in der DB gespeicherte Verknüpfung des Belegs suchen.
        if (ziel != null && ziel.projektObj == null && ziel.id != null && ziel.id.length() > 0
                && MainActivity.db != null) {
            // Element 1 of the returned array is the stored project id, and element 0 is the LV
            // id, as used in zeile. The in-memory project list is searched first, then the
            // database's project list.
            String pid = MainActivity.db.belegLvUndProjekt(ziel.id, ziel.istRapport)[1];
            if (pid != null && pid.length() > 0) {
                for (Daten.Projekt p : Daten.projekte) if (pid.equals(p.id)) { ziel.projektObj = p; break; }
                if (ziel.projektObj == null) for (Daten.Projekt p : MainActivity.db.projekte())
                    if (pid.equals(p.id)) { ziel.projektObj = p; break; }
            }
        }
        // Ohne Projekt-Kontext -> alle LVs zeigen
        boolean alle = ziel == null || ziel.projektObj == null;
        // This is reset on every build, so the art never appears in the subline. The group headers
        // carry it instead.
        artInZeile = false;   // Art steht gruppiert im Zwischentitel
        String letzteArt = null;

        if (alle) {
            List<Daten.LVTitel> alleLV = MainActivity.db != null ? MainActivity.db.alleLvTitel() : new ArrayList<Daten.LVTitel>();
            if (alleLV.isEmpty()) {
                box.addView(hinweis(activity, "Keine Leistungsverzeichnisse gefunden."));
            }
            for (final Daten.LVTitel lv : alleLV) {
                String art = (lv.art == null || lv.art.length() == 0)
                        ? "Ohne Abrechnungsart" : lv.art;
                // A header is added whenever the art differs from the previous LV's art. Groups
                // stay together only if the LVs arrive ordered by art; otherwise a header repeats
                // for each new run.
                if (!art.equals(letzteArt)) { kopf(activity, box, art); letzteArt = art; }
                box.addView(zeile(activity, lv));
                box.addView(UI.linie(activity));
            }
        } else {
            final Daten.Projekt proj = ziel.projektObj;
            // Project LVs are loaded lazily, and only when the database is open. If it is closed,
            // the possibly empty proj.lv is listed as it is.
            if (proj != null && !proj.lvGeladen && MainActivity.db != null && MainActivity.db.offen())
                MainActivity.db.lvNachladen(proj);
            if (proj != null) {
                if (proj.lv.isEmpty()) box.addView(hinweis(activity, "Für dieses Projekt sind keine LVs vorhanden."));
                for (final Daten.LVTitel lv : proj.lv) {
                    // LVs without an art get no header and do not reset letzteArt, so they appear
                    // under the previous group's header.
                    if (lv.art != null && lv.art.length() > 0 && !lv.art.equals(letzteArt)) {
                        kopf(activity, box, lv.art); letzteArt = lv.art;
                    }
                    box.addView(zeile(activity, lv));
                    box.addView(UI.linie(activity));
                }
            }
        }
        sv.addView(box);
        return sv;
    }

    private void kopf(MainActivity activity, LinearLayout box, String text) {
        LinearLayout k = new LinearLayout(activity);
        k.setBackgroundColor(0xFFEDEDED);
        k.setPadding(UI.dp(activity, 16), UI.dp(activity, 6), UI.dp(activity, 16), UI.dp(activity, 6));
        k.addView(UI.text(activity, text, 15, 0xFF000000, true));
        box.addView(k);
        box.addView(UI.linie(activity));
    }

    private View hinweis(MainActivity activity, String text) {
        TextView t = UI.text(activity, text, 15, 0xFF808080, false);
        t.setPadding(UI.dp(activity, 16), UI.dp(activity, 18), UI.dp(activity, 16), UI.dp(activity, 18));
        return t;
    }

    private View zeile(final MainActivity activity, final Daten.LVTitel lv) {
        LinearLayout z = new LinearLayout(activity);
        z.setOrientation(LinearLayout.VERTICAL);
        z.setBackgroundColor(0xFFffffff);
        z.setPadding(UI.dp(activity, 16), UI.dp(activity, 10), UI.dp(activity, 14), UI.dp(activity, 10));
        // Anzeigename: Langname bevorzugt
        final String anzeige = anzeigeName(lv);
        z.addView(UI.text(activity, anzeige, 15, 0xFF000000, false));
        String unter = lv.nr == null ? "" : lv.nr;
        if (artInZeile && lv.art != null && lv.art.length() > 0)
            unter += (unter.length() > 0 ? "  ·  " : "") + lv.art;
        if (unter.length() > 0) z.addView(UI.text(activity, unter, 12, 0xFFC0C0C0, false));
        z.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        z.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            final Runnable uebernehmen = new Runnable() { public void run() {
                String lvNr = lv.nr == null ? "" : lv.nr;
                // The stored label is the LV number, a comma, and then the display name. For
                // example nr "3" and name "Rohbau" give "3, Rohbau". Without a number only the
                // name is stored.
                ziel.lv = (lvNr + (lvNr.length() > 0 ? ", " : "") + anzeige).trim();
                ziel.lvObj = lv;
                // The Beleg's project is replaced only when the LV points to a project that
                // differs from the current one.
                if (lv.projektRef != null && (ziel.projektObj == null
                        || !lv.projektRef.id.equals(ziel.projektObj.id))) {
                    ziel.projektObj = lv.projektRef;
                    ziel.projekt = projektLabel(lv.projektRef);
                }
                activity.zurueck();
            }};
            // Wechsel eines bereits gesetzten LV mit gebundenen Zeilen -> warnen
            String aktLvId = ziel.id != null && ziel.id.length() > 0 && MainActivity.db != null
                    ? MainActivity.db.belegLvUndProjekt(ziel.id, ziel.istRapport)[0] : "";
            // Bound lines are only counted when the Beleg already has a stored LV that differs
            // from the chosen one. Choosing the same LV again, or a Beleg with no LV yet, gives 0,
            // and the choice is applied without a dialog.
            int gebunden = (aktLvId.length() > 0 && lv.id != null && !aktLvId.equals(lv.id))
                    ? MainActivity.db.lvGebundeneZeilen(ziel.id, ziel.istRapport) : 0;
            wechselnFragen(activity, ziel, gebunden, "LV wechseln?", uebernehmen);
        }});
        return z;
    }

    /** Hängen gebundene Zeilen am bisherigen LV, erst fragen; sonst gleich übernehmen. */
    static void wechselnFragen(MainActivity activity, final Daten.Beleg ziel, int gebunden, String titel, final Runnable uebernehmen) {
        // The dialog text depends on istRapport. "Abbrechen" has no listener, so it only closes
        // the dialog and nothing changes. "Wechseln" sets lvZeilenWeg before applying the choice.
        if (gebunden == 0) { uebernehmen.run(); return; }
        new AlertDialog.Builder(activity).setTitle(titel)
                .setMessage(ziel.istRapport
                        ? "Der Rapport enthält " + gebunden + " Position(en) aus dem bisherigen LV. Sie werden beim Wechsel entfernt und müssen im neuen LV erfasst werden."
                        : "Der Tagesbericht enthält " + gebunden + " Zeile(n) mit einer Position aus dem bisherigen LV. Die Positions-Zuordnung wird entfernt, die Zeilen bleiben.")
                .setNegativeButton("Abbrechen", null)
                .setPositiveButton("Wechseln", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) { ziel.lvZeilenWeg = true; uebernehmen.run(); }
                }).show();
    }

    static String projektLabel(Daten.Projekt p) {
        String nr = p.nr == null ? "" : p.nr, nm = p.name == null ? "" : p.name;
        // Gives "nr - name", or only the name when there is no number. For example nr "7" and name
        // "Halle" give "7 - Halle".
        return (nr + (nr.length() > 0 ? " - " : "") + nm).trim();
    }

    private static String anzeigeName(Daten.LVTitel lv) {
        // The long name is preferred when it is not empty. Otherwise the short name is returned,
        // which may itself be null.
        return (lv.langname != null && lv.langname.length() > 0) ? lv.langname : lv.name;
    }
}
