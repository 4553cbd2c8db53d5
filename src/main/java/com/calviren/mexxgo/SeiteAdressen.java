/*
 * Shows the office's addresses either as a searchable list or, when built with one address, as a
 * read-only card of its fields followed by its contacts. In list mode the page builds a search
 * field and an inner list. Each time the search field runs its callback, fuellen refills that list
 * from Daten.adressen. Tapping any row, in the list or among the contacts, pushes a new
 * SeiteAdressen for that address onto the activity's stack. The liste field is used only in list
 * mode and is replaced every time the content is rebuilt.
 */
package com.calviren.mexxgo;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

/** Adressen: Liste mit Suche; Tipp zeigt die Adresse mit ihren Ansprechpartnern (nur ansehen). */
class SeiteAdressen extends Seite {

    /** Gezeigte Adresse; null = Liste. */
    private final Daten.Adresse adresse;
    /**
     * Inner list of rows that fuellen clears and refills; suchliste sets it, so fuellen must not
     * run before suchliste, and it stays null in card mode.
     */
    private LinearLayout liste;

    SeiteAdressen() { this(null); }
    /**
     * The constructor that takes an address is private, so card pages are created only by tapping
     * a row built in zeile.
     */
    private SeiteAdressen(Daten.Adresse adresse) { this.adresse = adresse; }

    String titel() { return adresse != null ? "Adresse" : "Adressen"; }

    View inhalt(final MainActivity a) {
        return adresse != null ? ansicht(a) : suchliste(a);
    }

    private View suchliste(final MainActivity a) {
        ScrollView sv = new ScrollView(a);
        sv.setBackgroundColor(Color.WHITE);
        LinearLayout wurzel = new LinearLayout(a);
        wurzel.setOrientation(LinearLayout.VERTICAL);
        // One-element array so the callback can reach the search field view that the same call is
        // creating; the callback reads sf[0] only when it runs, after the assignment.
        final View[] sf = new View[1];
        sf[0] = UI.suchfeld(a, new Runnable() { public void run() { fuellen(a, UI.suchtext(sf[0])); } });
        wurzel.addView(sf[0]);
        wurzel.addView(UI.linie(a));
        liste = new LinearLayout(a);
        liste.setOrientation(LinearLayout.VERTICAL);
        wurzel.addView(liste);
        // The first fill uses an empty query, which shows every address.
        fuellen(a, "");
        sv.addView(wurzel);
        return sv;
    }

    private void fuellen(MainActivity a, String text) {
        liste.removeAllViews();
        // Query and text are both lowercased with the German locale and matched as a substring, so
        // "BAU" finds "Neubau"; an empty or null query lets every address through.
        String q = text == null ? "" : text.toLowerCase(Locale.GERMANY);
        int gezeigt = 0;
        for (Daten.Adresse ad : Daten.adressen) {
            // Name plus the search text the office keeps for the address.
            String hay = (ad.name + " " + ad.suchtext).toLowerCase(Locale.GERMANY);
            if (q.length() > 0 && !hay.contains(q)) continue;
            liste.addView(zeile(a, ad));
            liste.addView(UI.linie(a));
            gezeigt++;
        }
        // Nothing shown: the message tells an empty address list apart from a search without hits.
        if (gezeigt == 0) {
            TextView leer = UI.text(a, Daten.adressen.isEmpty() ? "Keine Adressen vorhanden." : "Kein Treffer.",
                    14, 0xFF808080, false);
            leer.setGravity(Gravity.CENTER);
            leer.setPadding(UI.dp(a, 20), UI.dp(a, 60), UI.dp(a, 20), UI.dp(a, 60));
            liste.addView(leer);
        }
    }

    /** Adresszeile: Symbol Firma/Person, Name, darunter Rolle und Ort. */
    private View zeile(final MainActivity a, final Daten.Adresse ad) {
        LinearLayout z = new LinearLayout(a);
        z.setOrientation(LinearLayout.HORIZONTAL);
        z.setGravity(Gravity.CENTER_VERTICAL);
        z.setBackgroundColor(Color.WHITE);
        z.setPadding(UI.dp(a, 16), UI.dp(a, 10), UI.dp(a, 14), UI.dp(a, 10));
        ImageView bild = new ImageView(a);
        bild.setImageResource(ad.firma ? R.drawable.sym_avatar_firma : R.drawable.sym_avatar_person);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(UI.dp(a, 32), UI.dp(a, 32));
        lp.rightMargin = UI.dp(a, 12);
        bild.setLayoutParams(lp);
        bild.setScaleType(ImageView.ScaleType.FIT_CENTER);
        z.addView(bild);
        LinearLayout txt = new LinearLayout(a);
        txt.setOrientation(LinearLayout.VERTICAL);
        txt.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        txt.addView(UI.text(a, ad.name, 17, Color.BLACK, false));
        // The subtitle puts a dot between role and place only when both are present; for example,
        // role "Lieferant" with an empty place gives just "Lieferant". Blank parts count as empty
        // via leer.
        String rolle = leer(ad.rolle) ? "" : ad.rolle.trim();
        String ort = leer(ad.plzort) ? "" : ad.plzort.trim();
        String unter = rolle + (rolle.length() > 0 && ort.length() > 0 ? "  ·  " : "") + ort;
        if (unter.length() > 0) txt.addView(UI.text(a, unter, 13, 0xFF808080, false));
        z.addView(txt);
        z.addView(UI.text(a, "›", 17, 0xFFC0C0C0, false));
        // Contact rows on the card reuse zeile, so tapping a contact also opens that contact's own
        // card.
        z.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            a.schiebe(new SeiteAdressen(ad));
        } });
        return z;
    }

    /** Karte mit den Angaben der Adresse, darunter die Ansprechpartner. */
    private View ansicht(MainActivity a) {
        ScrollView sc = new ScrollView(a);
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setBackgroundColor(0xFFEFEFF4);

        LinearLayout k = karte(a);
        TextView name = UI.text(a, adresse.name, 17, Color.BLACK, true);
        name.setPadding(0, UI.dp(a, 6), 0, UI.dp(a, 6));
        k.addView(name);
        // feld adds a row only for non-blank values, so missing fields leave no gap on the card.
        feld(a, k, "Rolle", adresse.rolle);
        // The office gives street and place separately; the demo data only a one-line address.
        String strasse = leer(adresse.strasse) ? "" : adresse.strasse.trim();
        String ort = leer(adresse.plzort) ? "" : adresse.plzort.trim();
        String anschrift = strasse + (strasse.length() > 0 && ort.length() > 0 ? ", " : "") + ort;
        // Street and place are joined as in zeile; when both are blank the single-line anschrift
        // is used instead, and feld drops it if that is blank too.
        feld(a, k, "Anschrift", anschrift.length() > 0 ? anschrift : adresse.anschrift);
        feld(a, k, "Telefon", adresse.telefon);
        feld(a, k, "Geschäftlich", adresse.telGeschaeftlich);
        feld(a, k, "Mobil", adresse.telMobil);
        feld(a, k, "Fax", adresse.telFax);
        feld(a, k, "Weitere", adresse.telWeitere);
        feld(a, k, "E-Mail", adresse.mail);
        feld(a, k, "E-Mail 2", adresse.email1);
        feld(a, k, "Internet", adresse.internet);
        col.addView(abstand(a));
        col.addView(UI.linie(a));
        col.addView(k);
        col.addView(UI.linie(a));

        // The contacts section, heading included, appears only when the address has sub-addresses.
        List<Daten.Adresse> unter = adresse.unteradressen;
        if (!unter.isEmpty()) {
            TextView h = UI.text(a, "ANSPRECHPARTNER", 13, 0xFFAAAAAA, false);
            h.setPadding(UI.dp(a, 16), UI.dp(a, 18), UI.dp(a, 16), UI.dp(a, 6));
            col.addView(h);
            col.addView(UI.linie(a));
            for (Daten.Adresse u : unter) {
                col.addView(zeile(a, u));
                col.addView(UI.linie(a));
            }
        }
        sc.addView(col);
        return sc;
    }

    /**
     * True for null, empty or whitespace-only text.
     */
    private static boolean leer(String s) { return s == null || s.trim().length() == 0; }

    /** Zeile „Bezeichnung … Wert“; leere Werte werden weggelassen. */
    private void feld(MainActivity a, LinearLayout karte, String label, String wert) {
        if (leer(wert)) return;
        LinearLayout z = new LinearLayout(a);
        z.setOrientation(LinearLayout.HORIZONTAL);
        z.setGravity(Gravity.CENTER_VERTICAL);
        z.setPadding(0, UI.dp(a, 6), 0, UI.dp(a, 6));
        z.addView(UI.text(a, label, 14, Color.BLACK, true));
        // The value is trimmed and right-aligned in the width left beside the bold label (zero
        // width with weight 1).
        TextView v = UI.text(a, wert.trim(), 14, 0xFF808080, false);
        v.setGravity(Gravity.END);
        v.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        z.addView(v);
        karte.addView(z);
    }

    private LinearLayout karte(MainActivity a) {
        LinearLayout k = new LinearLayout(a);
        k.setOrientation(LinearLayout.VERTICAL);
        k.setBackgroundColor(Color.WHITE);
        k.setPadding(UI.dp(a, 16), UI.dp(a, 6), UI.dp(a, 16), UI.dp(a, 6));
        return k;
    }

    /**
     * Fixed 18dp gap above the card on the grey background.
     */
    private View abstand(MainActivity a) {
        View v = new View(a);
        v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UI.dp(a, 18)));
        return v;
    }
}
