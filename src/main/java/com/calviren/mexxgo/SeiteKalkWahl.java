/*
 * Lets the user pick a position from an LV. The rows come once from db.kalkAnteile(lvId, ke) and
 * are shown under a search field. Every change in the search field rebuilds the list through
 * fuelle, filtering that same in-memory list. Tapping a row hands its values to the Wahl callback
 * and then calls a.zurueck to close the page. Without a database the list is empty and only the
 * "Keine Position" row appears.
 */
package com.calviren.mexxgo;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Auswahl einer LV-Position: zeigt die Kalk-Anteile des LV als durchsuchbare
 *  Liste. Liefert per Callback {posId, bezeichnung, kalkId} und schliesst die Seite. */
class SeiteKalkWahl extends Seite {
    /**
     * Receives r[0], the trimmed label and r[3] of the chosen row. When "Keine Position" is
     * chosen, all three are empty strings.
     */
    interface Wahl { void gewaehlt(String posId, String bezeichnung, String kalkId); }

    private final String lvId, ke;
    private final Wahl wahl;

    SeiteKalkWahl(String lvId, String ke, Wahl wahl){ this.lvId=lvId; this.ke=ke; this.wahl=wahl; }

    @Override String titel(){ return "Position"; }

    @Override View inhalt(final MainActivity a){
        LinearLayout c = new LinearLayout(a);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setBackgroundColor(Color.WHITE);
        // Loaded a single time, so searching never queries the database again.
        final List<String[]> anteile = (MainActivity.db != null)
                ? MainActivity.db.kalkAnteile(lvId, ke) : new ArrayList<String[]>();
        final LinearLayout liste = new LinearLayout(a);
        liste.setOrientation(LinearLayout.VERTICAL);
        // Array, damit der Callback das Suchfeld selbst erreicht
        final View[] suche = new View[1];
        suche[0] = UI.suchfeld(a, new Runnable(){
            public void run(){ fuelle(a, liste, anteile, UI.suchtext(suche[0])); }
        });
        c.addView(suche[0]);
        ScrollView sv = new ScrollView(a);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
        sv.setLayoutParams(lp);
        sv.addView(liste);
        c.addView(sv);
        // An empty query skips filtering, so the first fill shows every row.
        fuelle(a, liste, anteile, "");
        return c;
    }

    /**
     * Clears and rebuilds the list on every call. The "Keine Position" row always comes first,
     * whatever the query.
     */
    private void fuelle(final MainActivity a, LinearLayout liste, List<String[]> alle, String raw){
        liste.removeAllViews();
        liste.addView(UI.linie(a));
        liste.addView(zeile(a, "Keine Position", "", "", false, new Runnable(){
            public void run(){ wahl.gewaehlt("", "", ""); a.zurueck(); }
        }));
        // The empty-state message appears only when no data exists at all. A query that matches
        // nothing leaves just the "Keine Position" row.
        if(alle.isEmpty()){
            TextView t = UI.text(a, "Keine Positionen vorhanden.", 14, 0xFF808080, false);
            t.setPadding(UI.dp(a,16), UI.dp(a,16), UI.dp(a,16), UI.dp(a,16));
            liste.addView(t); return;
        }
        // Case-insensitive substring match on the label plus r[4]. Example: with r[1]="1.2",
        // r[2]="Beton", the label is "1.2 Beton", and the query "BET" becomes "bet" and matches.
        // Each row must have at least seven non-null elements.
        String q = (raw == null) ? "" : raw.toLowerCase(Locale.GERMANY);
        for(final String[] r : alle){
            final String bez = (r[1] + " " + r[2]).trim();
            if(q.length() > 0){
                String suchStr = (bez + " " + r[4]).toLowerCase(Locale.GERMANY);  // Position + BG
                if(!suchStr.contains(q)) continue;
            }
            // The price is shown in red only when r[5] and r[6] are both non-empty and differ
            // ignoring case. If either is empty the price stays black.
            boolean rot = r[5].length() > 0 && r[6].length() > 0 && !r[5].equalsIgnoreCase(r[6]);
            liste.addView(zeile(a, bez, r[4], r[5], rot, new Runnable(){
                public void run(){ wahl.gewaehlt(r[0], bez, r[3]); a.zurueck(); }
            }));
        }
    }

    /**
     * Returns the row wrapped together with a divider line below it, so fuelle adds one view per
     * entry.
     */
    private View zeile(MainActivity a, String oben, String unten, String preis,
                       boolean rot, final Runnable klick){
        LinearLayout z = new LinearLayout(a);
        z.setOrientation(LinearLayout.HORIZONTAL);
        z.setGravity(Gravity.CENTER_VERTICAL);
        z.setBackgroundColor(Color.WHITE);
        z.setPadding(UI.dp(a,16), UI.dp(a,8), UI.dp(a,14), UI.dp(a,8));
        LinearLayout texte = new LinearLayout(a);
        texte.setOrientation(LinearLayout.VERTICAL);
        texte.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // Mit BG-Zeile steht die Position klein und grau darueber, die BG-Zeile gross und schwarz.
        // Ohne BG-Zeile bleibt die Position gross (blau).
        TextView o = UI.text(a, oben, (unten.length()>0) ? 12 : 14,
                             (unten.length()>0) ? 0xFF808080 : 0xFF007AFF, false);
        // Long labels are capped at two lines and cut off with an ellipsis at the end.
        o.setMaxLines(2);
        o.setEllipsize(android.text.TextUtils.TruncateAt.END);
        texte.addView(o);
        if(unten.length() > 0){
            texte.addView(UI.text(a, unten, 14, Color.BLACK, false));
        }
        z.addView(texte);
        if(preis.length() > 0)
            z.addView(UI.text(a, " " + preis, 14, rot ? 0xFFE0352B : Color.BLACK, false));
        z.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ klick.run(); } });
        LinearLayout wrap = new LinearLayout(a);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.addView(z);
        wrap.addView(UI.linie(a));
        return wrap;
    }
}
