/*
 * Prepares a new photo entry and lets the user attach it to one of the project's LVs. anlegen
 * numbers the entry from the database's current image count and pushes the marking page with it.
 * lvWaehlen builds a list dialog from the project's LVs and reports the chosen LV id, or an empty
 * string, through the LvWahl callback.
 */
package com.calviren.mexxgo;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Neuen Fotoeintrag anlegen und das zugehörige LV auswählen. */
final class FotoAnlage {

    private FotoAnlage() {}

    /** Eintrag anlegen (laufende Nummer je Projekt) und zur Markierungsseite schieben. */
    static void anlegen(MainActivity a, String datei, String projektId, String lvId) {
        String pid = projektId != null ? projektId : "";
        String datum = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(new Date());
        // Example: a project that already has 3 images yields "Bild 4"; without a project id all
        // mobile images are counted; without a database numbering starts at 1.
        int lfd = MainActivity.db == null ? 1 : (pid.length() > 0
                ? MainActivity.db.bilderVonProjekt(pid).size() : MainActivity.db.alleBilderMobil().size()) + 1;
        Daten.Bild b = new Daten.Bild("Bild " + lfd, datum);
        b.datei = datei; b.projektId = pid; b.lvId = lvId; b.neu = true;
        a.schiebe(new SeiteFotoMarkierung(b));
    }

    /** LV des Projekts auswählen lassen; ohne LVs wird sofort "" gemeldet. */
    static void lvWaehlen(final MainActivity a, String projektId, final LvWahl wahl) {
        final List<Daten.LVTitel> lvs = new ArrayList<>();
        if (MainActivity.db != null && projektId != null && projektId.length() > 0) {
            // This placeholder project carries only the id; p.lv is read after lvNachladen, and
            // entries without an id are left out.
            Daten.Projekt p = new Daten.Projekt("", "", "", Daten.A_OFFEN, "", "");
            p.id = projektId;
            MainActivity.db.lvNachladen(p);
            for (Daten.LVTitel t : p.lv) if (t.id != null && t.id.length() > 0) lvs.add(t);
        }
        if (lvs.isEmpty()) { wahl.gewaehlt(""); return; }     // kein Nachfragen

        // One extra slot at the end holds the "no LV" choice.
        String[] namen = new String[lvs.size() + 1];
        for (int k = 0; k < lvs.size(); k++) {
            Daten.LVTitel t = lvs.get(k);
            String rest = t.langname != null && t.langname.length() > 0 ? t.langname : t.name;
            // Example: nr "01", empty langname, name "Rohbau" and art "EP" give "01  Rohbau  ·
            // EP"; a non-empty langname is used instead of name.
            namen[k] = ((t.nr == null ? "" : t.nr + "  ") + (rest == null ? "" : rest)
                    + (t.art != null && t.art.length() > 0 ? "  ·  " + t.art : "")).trim();
        }
        namen[lvs.size()] = "Kein LV (nur Projekt)";
        // Because the dialog is not cancelable, back and outside taps cannot close it without a
        // choice.
        new AlertDialog.Builder(a).setTitle("Zu welchem LV gehört das Foto?")
                .setItems(namen, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int i) {
                        // Index lvs.size() is the "Kein LV" entry, which maps to "".
                        wahl.gewaehlt(i < lvs.size() ? lvs.get(i).id : "");
                    }
                }).setCancelable(false).show();
    }

    interface LvWahl { void gewaehlt(String lvId); }
}
