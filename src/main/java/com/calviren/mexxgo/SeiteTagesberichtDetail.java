/*
 * Shows the lines of a Tagesbericht, grouped under Lohn, Material, Geräte and LV headers, and lets
 * the user add entries through a "+" popover. inhalt reads the lines from MainActivity.db each
 * time the page is built, so changes show up by redrawing the page. Adding leads to
 * SeiteTagesberichtNeu for workers or devices, or to SeiteDetailNeu for material, which can be
 * preset with a chosen Lieferschein's id and number. zeileLoeschenFragen is static and takes the
 * Beleg as a parameter, so Rapport lines use it too. It refuses for closed Belege, asks for
 * confirmation, deletes the line, then calls neuZeichnen.
 */
package com.calviren.mexxgo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Detail eines Tagesberichts: seine Zeilen nach Art gruppiert (Lohn, Material, Geräte, LV).
 *  Tippen → SeitePosition; „+“ fügt Mitarbeiter, Geräte, Material oder Lieferschein-Positionen hinzu. */
class SeiteTagesberichtDetail extends Seite {
    private final Daten.Beleg beleg;
    SeiteTagesberichtDetail(Daten.Beleg beleg) { this.beleg = beleg; }

    String titel() { return "Details"; }
    /**
     * A closed Beleg gets no "+" label, so adding is offered only while it is open.
     */
    String rechtsText() { return beleg.abgeschlossen() ? null : "+"; }
    void rechtsAktion(final MainActivity a) {
        if (MainActivity.demoGesperrt(a)) return;
        // The labels in the array must equal the strings compared below.
        a.zeigePopover(new String[]{"Mitarbeiter", "Geräte", "Material", "Lieferschein"}, new MainActivity.PopoverWahl() {
            public void gewaehlt(String w) {
                // The Boolean given to SeiteTagesberichtNeu picks workers (FALSE) or devices
                // (TRUE). Any other choice, which here can only be "Lieferschein", falls through
                // to lieferscheinWaehlen.
                if ("Mitarbeiter".equals(w))  a.schiebe(new SeiteTagesberichtNeu(1, beleg, Boolean.FALSE));
                else if ("Geräte".equals(w))  a.schiebe(new SeiteTagesberichtNeu(1, beleg, Boolean.TRUE));
                else if ("Material".equals(w)) a.schiebe(new SeiteDetailNeu(beleg, "Material"));
                else lieferscheinWaehlen(a);
            }
        });
    }

    /** Lieferschein wählen, dann seine Positionen über SeiteDetailNeu übernehmen. */
    private void lieferscheinWaehlen(final MainActivity a) {
        final List<Daten.Beleg> alle = new ArrayList<>();
        // Without a database the list stays empty, so the user gets the hint toast instead of an
        // empty dialog.
        if (MainActivity.db != null) MainActivity.db.lieferungenLaden(alle);
        if (alle.isEmpty()) { Toast.makeText(a, "Keine Lieferscheine vorhanden.", Toast.LENGTH_SHORT).show(); return; }
        String[] namen = new String[alle.size()];
        for (int i = 0; i < namen.length; i++) {
            Daten.Beleg b = alle.get(i);
            // Example: name "Kies" and nummer "17" give "Kies  ·  Nr. 17". An empty name shows
            // "ohne Bezeichnung", and an empty number drops the suffix.
            namen[i] = (b.name.length() > 0 ? b.name : "ohne Bezeichnung") + (b.nummer.length() > 0 ? "  ·  Nr. " + b.nummer : "");
        }
        new AlertDialog.Builder(a).setTitle("Lieferschein")
            .setItems(namen, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int which) {
                    // which is an index into namen, which was filled in the same order as alle, so
                    // it maps straight back to the chosen Beleg.
                    Daten.Beleg b = alle.get(which);
                    a.schiebe(new SeiteDetailNeu(beleg, "Material", b.id, b.nummer));
                }})
            .setNegativeButton("Abbrechen", null).show();
    }

    View inhalt(final MainActivity a) {
        // This passes false where SeiteRapportLV passes true for a Rapport's lines. Without a
        // database the page just shows the empty hint.
        List<Daten.RapportPos> zeilen = (MainActivity.db != null) ? MainActivity.db.rapportPositionen(beleg.id, false) : new ArrayList<Daten.RapportPos>();
        android.widget.ScrollView scroll = new android.widget.ScrollView(a);
        scroll.setBackgroundColor(Color.WHITE);
        LinearLayout liste = new LinearLayout(a);
        liste.setOrientation(LinearLayout.VERTICAL);
        liste.setBackgroundColor(Color.WHITE);
        if (zeilen.isEmpty()) {
            TextView leer = UI.text(a, "Noch keine Einträge — mit „+“ oben rechts erfassen.", 14, 0xFF808080, false);
            leer.setPadding(UI.dp(a, 16), UI.dp(a, 20), UI.dp(a, 16), UI.dp(a, 20));
            liste.addView(leer);
        }
        // Groups in the order SeiteRapportDetail counts them; anything not L, M or G is LV.
        String[] kennung = {"L", "M", "G", ""};
        String[] kopf = {"Lohn", "Material", "Geräte", "LV"};
        // There are four passes over all lines, one per group, so the groups always appear in this
        // fixed order whatever order the lines are stored in. A header is added only when its
        // group has a line. ke is normalised first, so " l " counts as Lohn, while "TM" or an
        // empty ke lands in LV.
        for (int g = 0; g < kennung.length; g++) {
            boolean erste = true;
            for (Daten.RapportPos rp : zeilen) {
                String ke = rp.ke == null ? "" : rp.ke.trim().toUpperCase(Locale.ROOT);
                String gruppe = ke.equals("L") || ke.equals("M") || ke.equals("G") ? ke : "";
                if (!gruppe.equals(kennung[g])) continue;
                if (erste) {
                    LinearLayout k = new LinearLayout(a);
                    k.setBackgroundColor(0xFFEDEDED);
                    k.setPadding(UI.dp(a, 16), UI.dp(a, 5), UI.dp(a, 16), UI.dp(a, 5));
                    k.addView(UI.text(a, kopf[g], 15, 0xFF000000, true));
                    liste.addView(k);
                    liste.addView(UI.linie(a));
                    erste = false;
                }
                // Hours when no unit is stored and the line is not material (M or TM), like SeitePosition.
                String einheit = rp.einheit != null ? rp.einheit.trim() : "";
                // Example: ke "L" with no stored unit shows "Std.", while ke "M" or "TM" keeps an
                // empty unit. A "TM" line therefore sits in the LV group without hours.
                if (einheit.length() == 0 && !ke.equals("M") && !ke.equals("TM")) einheit = "Std.";
                liste.addView(SeiteRapportZeilen.zeile(a, beleg, rp, einheit));
                liste.addView(UI.linie(a));
            }
        }
        scroll.addView(liste);
        return scroll;
    }

    /** Fragt vor dem Löschen einer Zeile (Rapport oder Tagesbericht) und zeichnet danach neu;
     *  bei einem abgeschlossenen Beleg nur der Hinweis, warum nicht. */
    static void zeileLoeschenFragen(final MainActivity a, final Daten.Beleg beleg, final Daten.RapportPos rp) {
        // abgeschlossen covers both a locked Beleg and one created in the office. gesperrt only
        // picks which of the two messages the toast shows.
        if (beleg.abgeschlossen()) {
            Toast.makeText(a, beleg.gesperrt
                    ? "Zeile kann nicht gelöscht werden, da " + (beleg.istRapport ? "der Rapport" : "der Tagesbericht") + " festgesetzt wurde."
                    : "Im Büro angelegt – nur ansehen.", Toast.LENGTH_LONG).show();
            return;
        }
        // The closed state is checked before the demo lock, so a demo user still learns why a
        // closed line can't be deleted.
        if (MainActivity.demoGesperrt(a)) return;
        new AlertDialog.Builder(a).setTitle("Zeile löschen?")
            .setMessage("„" + rp.bezeichnung + "“ wird aus dem " + (beleg.istRapport ? "Rapport" : "Tagesbericht") + " entfernt.")
            .setNegativeButton("Nein", null)
            .setPositiveButton("Löschen", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    // The page is redrawn even without a database; the line list is then simply
                    // read again.
                    if (MainActivity.db != null) MainActivity.db.detailZeileEntfernen(rp.id, beleg.istRapport);
                    a.neuZeichnen();
                }
            }).show();
    }
}
