package com.calviren.mexxgo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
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
    String rechtsText() { return beleg.abgeschlossen() ? null : "+"; }
    void rechtsAktion(final MainActivity a) {
        if (MainActivity.demoGesperrt(a)) return;
        // The labels in the array must equal the strings compared below.
        a.zeigePopover(new String[]{"Mitarbeiter", "Geräte", "Material", "Lieferschein"}, new MainActivity.PopoverWahl() {
            public void gewaehlt(String w) {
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
        if (MainActivity.db != null) MainActivity.db.lieferungenLaden(alle);
        if (alle.isEmpty()) { Toast.makeText(a, "Keine Lieferscheine vorhanden.", Toast.LENGTH_SHORT).show(); return; }
        String[] namen = new String[alle.size()];
        for (int i = 0; i < namen.length; i++) {
            Daten.Beleg b = alle.get(i);
            namen[i] = (b.name.length() > 0 ? b.name : "ohne Bezeichnung") + (b.nummer.length() > 0 ? "  ·  Nr. " + b.nummer : "");
        }
        new AlertDialog.Builder(a).setTitle("Lieferschein")
            .setItems(namen, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int which) {
                    Daten.Beleg b = alle.get(which);
                    a.schiebe(new SeiteDetailNeu(beleg, "Material", b.id, b.nummer));
                }})
            .setNegativeButton("Abbrechen", null).show();
    }

    View inhalt(final MainActivity a) {
        List<Daten.RapportPos> sp = (MainActivity.db != null) ? MainActivity.db.rapportPositionen(beleg.id, false) : new ArrayList<Daten.RapportPos>();
        android.widget.ScrollView scroll = new android.widget.ScrollView(a);
        scroll.setBackgroundColor(Color.WHITE);
        LinearLayout liste = new LinearLayout(a);
        liste.setOrientation(LinearLayout.VERTICAL);
        liste.setBackgroundColor(Color.WHITE);
        if (sp.isEmpty()) {
            TextView e = UI.text(a, "Noch keine Einträge — mit „+“ oben rechts erfassen.", 14, 0xFF808080, false);
            e.setPadding(UI.dp(a, 16), UI.dp(a, 20), UI.dp(a, 16), UI.dp(a, 20));
            liste.addView(e);
        }
        // Groups in the order SeiteRapportDetail counts them; anything not L, M or G is LV.
        String[] kennung = {"L", "M", "G", ""};
        String[] kopf = {"Lohn", "Material", "Geräte", "LV"};
        for (int g = 0; g < kennung.length; g++) {
            boolean erste = true;
            for (Daten.RapportPos rp : sp) {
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
                liste.addView(zeile(a, rp, ke.equals("M") || ke.equals("TM")));
                liste.addView(UI.linie(a));
            }
        }
        scroll.addView(liste);
        return scroll;
    }

    private View zeile(final MainActivity a, final Daten.RapportPos rp, boolean material) {
        LinearLayout z = new LinearLayout(a);
        z.setOrientation(LinearLayout.HORIZONTAL);
        z.setGravity(Gravity.CENTER_VERTICAL);
        z.setBackgroundColor(Color.WHITE);
        z.setPadding(UI.dp(a, 16), UI.dp(a, 10), UI.dp(a, 14), UI.dp(a, 10));
        // Only the number part of the position label is shown, as in SeiteRapportZeilen.
        String pos = (rp.positionText != null && rp.positionText.length() > 0) ? rp.positionText : (rp.position != null ? rp.position : "");
        int sp_ = pos.indexOf(' ');
        if (sp_ > 0) pos = pos.substring(0, sp_);
        TextView tPos = UI.text(a, pos, 13, Color.BLACK, true);
        tPos.setLayoutParams(new LinearLayout.LayoutParams(UI.dp(a, 52), ViewGroup.LayoutParams.WRAP_CONTENT));
        z.addView(tPos);
        TextView tBez = UI.text(a, rp.bezeichnung, 13, Color.BLACK, false);
        tBez.setMaxLines(2);
        tBez.setEllipsize(android.text.TextUtils.TruncateAt.END);
        tBez.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        z.addView(tBez);
        // Hours when no unit is stored and the line is not material (M or TM), like SeitePosition.
        String einheit = rp.einheit != null ? rp.einheit.trim() : "";
        if (einheit.length() == 0 && !material) einheit = "Std.";
        TextView tMenge = UI.text(a, (String.format(Locale.GERMANY, "%,.2f", rp.menge) + " " + einheit).trim(), 13, Color.BLACK, true);
        tMenge.setPadding(UI.dp(a, 8), 0, 0, 0);
        z.addView(tMenge);
        z.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            a.schiebe(new SeitePosition(rp, false, beleg.abgeschlossen())); } });
        return SeiteTagesberichte.wischZeile(a, z,
                beleg.abgeschlossen() ? "Festgesetzt" : "Löschen", beleg.abgeschlossen(),
                new Runnable() { public void run() { zeileLoeschenFragen(a, beleg, rp); } });
    }

    /** Fragt vor dem Löschen einer Zeile (Rapport oder Tagesbericht) und zeichnet danach neu;
     *  bei einem abgeschlossenen Beleg nur der Hinweis, warum nicht. */
    static void zeileLoeschenFragen(final MainActivity a, final Daten.Beleg beleg, final Daten.RapportPos rp) {
        if (beleg.abgeschlossen()) {
            Toast.makeText(a, beleg.gesperrt
                    ? "Zeile kann nicht gelöscht werden, da " + (beleg.istRapport ? "der Rapport" : "der Tagesbericht") + " festgesetzt wurde."
                    : "Im Büro angelegt – nur ansehen.", Toast.LENGTH_LONG).show();
            return;
        }
        if (MainActivity.demoGesperrt(a)) return;
        new AlertDialog.Builder(a).setTitle("Zeile löschen?")
            .setMessage("„" + rp.bezeichnung + "“ wird aus dem " + (beleg.istRapport ? "Rapport" : "Tagesbericht") + " entfernt.")
            .setNegativeButton("Nein", null)
            .setPositiveButton("Löschen", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    if (MainActivity.db != null) MainActivity.db.detailZeileEntfernen(rp.id, beleg.istRapport);
                    a.neuZeichnen();
                }
            }).show();
    }
}
