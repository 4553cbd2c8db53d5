package com.calviren.mexxgo;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

/** Projekte: Liste mit Suche; Tipp zeigt die LVs des Projekts (Tipp aufs LV öffnet die Positionen,
 *  das Zahnrad die LV-Optionen). Mit einem Beleg als Ziel: Projektwahl für diesen Beleg. */
class SeiteProjekte extends Seite {

    /** Projektwahl: Beleg des Aufrufers, der ihn nach dem Zurück wieder liest; sonst null. */
    private final Daten.Beleg ziel;
    /** LV-Liste dieses Projekts; null = Projektliste. Das Menü nutzt seine Instanz immer wieder,
     *  darum bekommt jedes Projekt eine eigene Seite. */
    private final Daten.Projekt projekt;
    private LinearLayout liste;

    SeiteProjekte() { this(null, null); }
    SeiteProjekte(Daten.Beleg ziel) { this(ziel, null); }
    private SeiteProjekte(Daten.Beleg ziel, Daten.Projekt projekt) { this.ziel = ziel; this.projekt = projekt; }

    String titel() { return projekt != null ? "LVs" : (ziel != null ? "Projekt" : "Projekte"); }

    View inhalt(final MainActivity a) {
        ScrollView sv = new ScrollView(a);
        sv.setBackgroundColor(Color.WHITE);
        LinearLayout wurzel = new LinearLayout(a);
        wurzel.setOrientation(LinearLayout.VERTICAL);
        liste = new LinearLayout(a);
        liste.setOrientation(LinearLayout.VERTICAL);
        if (projekt != null) {
            lvListe(a);
        } else {
            // Suche über Nummer, Name und Ort; jede Änderung im Feld filtert neu.
            final View[] sf = new View[1];
            sf[0] = UI.suchfeld(a, new Runnable() { public void run() { fuellen(a, UI.suchtext(sf[0])); } });
            wurzel.addView(sf[0]);
            wurzel.addView(UI.linie(a));
            fuellen(a, "");
        }
        wurzel.addView(liste);
        sv.addView(wurzel);
        return sv;
    }

    private void fuellen(final MainActivity a, String text) {
        liste.removeAllViews();
        String q = text == null ? "" : text.toLowerCase(Locale.GERMANY);
        String aktId = ziel != null ? aktuellesProjektId() : "";
        int gezeigt = 0;
        for (final Daten.Projekt p : Daten.projekte) {
            String hay = (p.nr + " " + p.name + " " + p.ort).toLowerCase(Locale.GERMANY);
            if (q.length() > 0 && !hay.contains(q)) continue;
            LinearLayout z = new LinearLayout(a);
            z.setOrientation(LinearLayout.HORIZONTAL);
            z.setGravity(Gravity.CENTER_VERTICAL);
            z.setBackgroundColor(Color.WHITE);
            z.setPadding(UI.dp(a, 16), UI.dp(a, 10), UI.dp(a, 14), UI.dp(a, 10));
            LinearLayout txt = new LinearLayout(a);
            txt.setOrientation(LinearLayout.VERTICAL);
            txt.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            txt.addView(UI.text(a, SeiteLVWahl.projektLabel(p), 17, Color.BLACK, false));
            String ort = p.ort == null ? "" : p.ort.trim();
            txt.addView(UI.text(a, (ort.length() > 0 ? ort + "  ·  " : "") + Daten.standWort(p.status),
                    13, 0xFF808080, false));
            z.addView(txt);
            if (ziel == null) {
                z.addView(UI.text(a, "›", 17, 0xFFC0C0C0, false));
            } else if (Daten.gleichesProjekt(ziel.projektObj, p)
                    || (aktId.length() > 0 && aktId.equals(p.id))) {
                z.addView(UI.text(a, "✓", 17, 0xFF007AFF, false));
            }
            z.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                if (ziel == null) a.schiebe(new SeiteProjekte(null, p));
                else waehlen(a, p);
            } });
            liste.addView(z);
            liste.addView(UI.linie(a));
            gezeigt++;
        }
        if (gezeigt == 0) liste.addView(hinweis(a, Daten.projekte.isEmpty() ? "Keine Projekte vorhanden." : "Kein Treffer."));
    }

    /** LVs des Projekts, nach Abrechnungsart gruppiert wie in der LV-Wahl. */
    private void lvListe(final MainActivity a) {
        // LVs are loaded once, and only while the database is open.
        if (!projekt.lvGeladen && MainActivity.db != null && MainActivity.db.offen())
            MainActivity.db.lvNachladen(projekt);
        if (projekt.lv.isEmpty()) liste.addView(hinweis(a, "Für dieses Projekt sind keine LVs vorhanden."));
        String letzteArt = null;
        for (final Daten.LVTitel lv : projekt.lv) {
            if (lv.art != null && lv.art.length() > 0 && !lv.art.equals(letzteArt)) {
                TextView k = UI.text(a, lv.art, 15, Color.BLACK, true);
                k.setBackgroundColor(0xFFEDEDED);
                k.setPadding(UI.dp(a, 16), UI.dp(a, 6), UI.dp(a, 16), UI.dp(a, 6));
                liste.addView(k);
                liste.addView(UI.linie(a));
                letzteArt = lv.art;
            }
            LinearLayout z = new LinearLayout(a);
            z.setOrientation(LinearLayout.HORIZONTAL);
            z.setGravity(Gravity.CENTER_VERTICAL);
            z.setBackgroundColor(Color.WHITE);
            z.setPadding(UI.dp(a, 16), UI.dp(a, 10), UI.dp(a, 6), UI.dp(a, 10));
            LinearLayout txt = new LinearLayout(a);
            txt.setOrientation(LinearLayout.VERTICAL);
            txt.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // Langname bevorzugt, darunter die LV-Nummer.
            txt.addView(UI.text(a, lv.langname != null && lv.langname.length() > 0 ? lv.langname : lv.name,
                    15, Color.BLACK, false));
            if (lv.nr != null && lv.nr.length() > 0) txt.addView(UI.text(a, lv.nr, 12, 0xFFC0C0C0, false));
            z.addView(txt);
            // Zahnrad: LV-Optionen (Ordnungszahl, Massengruppe).
            ImageView rad = new ImageView(a);
            rad.setImageResource(R.drawable.sym_lv_zahnrad);
            rad.setScaleType(ImageView.ScaleType.FIT_CENTER);
            rad.setPadding(UI.dp(a, 10), UI.dp(a, 6), UI.dp(a, 10), UI.dp(a, 6));
            rad.setLayoutParams(new LinearLayout.LayoutParams(UI.dp(a, 44), UI.dp(a, 36)));
            rad.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                a.schiebe(new SeiteLVOptionen(lv.id));
            } });
            z.addView(rad);
            z.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                a.schiebe(new SeiteLVPositionen(lv));
            } });
            liste.addView(z);
            liste.addView(UI.linie(a));
        }
    }

    /** Projekt in den Beleg übernehmen; ein LV eines anderen Projekts fällt weg. */
    private void waehlen(final MainActivity a, final Daten.Projekt p) {
        final boolean gespeichert = ziel.id != null && ziel.id.length() > 0 && MainActivity.db != null;
        final boolean lvWeg = !lvPasst(p);
        final Runnable uebernehmen = new Runnable() { public void run() {
            if (lvWeg) {
                ziel.lv = "";
                // A saved Beleg gets an LV without id, because a null lvObj means "unchanged" when
                // it is written back, and the old LV would stay.
                ziel.lvObj = gespeichert ? new Daten.LVTitel("", "") : null;
            }
            ziel.projektObj = p;
            ziel.projekt = SeiteLVWahl.projektLabel(p);
            a.zurueck();
        }};
        int gebunden = lvWeg && gespeichert ? MainActivity.db.lvGebundeneZeilen(ziel.id, ziel.istRapport) : 0;
        SeiteLVWahl.wechselnFragen(a, ziel, gebunden, "Projekt wechseln?", uebernehmen);
    }

    /** Gehört das LV des Belegs zum Projekt p? Ohne LV: ja. */
    private boolean lvPasst(Daten.Projekt p) {
        Daten.LVTitel lv = ziel.lvObj;
        if (lv != null && lv.projektRef != null) return Daten.gleichesProjekt(lv.projektRef, p);
        String lvId = lv != null ? lv.id : gespeichert(0);
        if (lvId != null && lvId.length() > 0 && MainActivity.db != null)
            return p.id != null && p.id.equals(MainActivity.db.projektVonLv(lvId));
        return ziel.lv == null || ziel.lv.length() == 0 || Daten.gleichesProjekt(ziel.projektObj, p);
    }

    /** Projekt-Id des Belegs: am Objekt, sonst die in der Datenbank gespeicherte. */
    private String aktuellesProjektId() {
        if (ziel.projektObj != null) return ziel.projektObj.id == null ? "" : ziel.projektObj.id;
        return gespeichert(1);
    }

    /** Index 0 (LV) oder 1 (Projekt) der gespeicherten Verknüpfung des Belegs, sonst "". */
    private String gespeichert(int i) {
        return ziel.id != null && ziel.id.length() > 0 && MainActivity.db != null
                ? MainActivity.db.belegLvUndProjekt(ziel.id, ziel.istRapport)[i] : "";
    }

    private View hinweis(MainActivity a, String text) {
        TextView t = UI.text(a, text, 14, 0xFF808080, false);
        t.setGravity(Gravity.CENTER);
        t.setPadding(UI.dp(a, 20), UI.dp(a, 60), UI.dp(a, 20), UI.dp(a, 60));
        return t;
    }
}
