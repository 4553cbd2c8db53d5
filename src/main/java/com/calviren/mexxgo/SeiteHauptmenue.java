/*
 * Builds the main menu page: a left "Beenden" button that logs out and returns to the login page,
 * a "+" button that opens a popover for new entries, and a scrolling list with a status row
 * followed by seven navigation entries. inhalt stacks the status row and the entries between
 * divider lines, and each entry pushes its target page with schiebe. statusZeile reads
 * Daten.online and the open-item counts once, while the content is being built. So what it shows
 * is a snapshot, not a live value.
 */
package com.calviren.mexxgo;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

class SeiteHauptmenue extends Seite {
    @Override String titel(){ return "mexXgo"; }
    @Override boolean zeigeZurueck(){ return false; }
    @Override String linksText(){ return "Beenden"; }
    @Override void linksAktion(final MainActivity a){
        // Marks the user as logged out in Konfig before the service logout, then starts the login
        // page instead of pushing onto the current stack.
        Konfig.setAngemeldet(a, false);                  // Abmelden: wieder zum Login
        MXDienst.abmelden();
        a.starte(new SeiteAnmeldung());
    }
    @Override String rechtsText(){ return "+"; }         // z.B. Tagesbericht anlegen
    @Override void rechtsAktion(final MainActivity a){
        a.zeigePopover(new String[]{"Tagesbericht","Schnellerfassung","Zeiterfassung"}, new MainActivity.PopoverWahl(){
            public void gewaehlt(String w){
                // Matches the label the popover returns. Any label not caught by the earlier
                // branches, "Tagesbericht" included, falls through to the last branch and opens a
                // new daily report.
                if("Zeiterfassung".equals(w)) a.schiebe(new SeiteZeiterfassung());
                else if("Schnellerfassung".equals(w)) a.schiebe(new SeiteSchnellerfassung());
                else if("Chat".equals(w))     a.seitenfensterZeigen(true);
                else                          a.schiebe(new SeiteTagesberichtNeu(a));
            }
        });
    }

    @Override View inhalt(final MainActivity a){
        LinearLayout wurzel = new LinearLayout(a);
        wurzel.setOrientation(LinearLayout.VERTICAL);
        ScrollView sv = new ScrollView(a);
        sv.setBackgroundColor(Color.WHITE);
        // Height 0 with weight 1 lets the scroll view take all vertical space left in wurzel.
        sv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        col.addView(UI.linie(a));
        col.addView(statusZeile(a));
        col.addView(UI.linie(a));
        // Every target page is created here, when the menu is built. Each tap on an entry pushes
        // that same instance again rather than a new one.
        eintrag(a, col, R.drawable.sym_projekte,        "Projekte",        new SeiteProjekte());
        eintrag(a, col, R.drawable.sym_adressen,        "Adressen",        new SeiteAdressen());
        eintrag(a, col, R.drawable.sym_dokumente,       "Dokumente",       new SeiteDokumente());
        eintrag(a, col, R.drawable.sym_tagesberichte,   "Tagesberichte",   new SeiteTagesberichte());
        eintrag(a, col, R.drawable.sym_rapporte,        "Rapporte",        new SeiteRapporte());
        eintrag(a, col, R.drawable.sym_lieferscheine,   "Lieferscheine",   new SeiteLieferscheine());
        eintrag(a, col, R.drawable.sym_optionen,        "Optionen",        new SeiteOptionen());
        sv.addView(col);
        wurzel.addView(sv);
        return wurzel;
    }

    /** Verbindungsstatus + offene Belege in EINER Zeile. Tippen oeffnet
     *  die Liste der offenen Belege – inkl. Fotos. */
    private View statusZeile(final MainActivity a){
        boolean online = Daten.online;
        LinearLayout z = new LinearLayout(a);
        z.setOrientation(LinearLayout.HORIZONTAL);
        z.setGravity(Gravity.CENTER_VERTICAL);
        z.setBackgroundColor(Color.WHITE);
        z.setPadding(UI.dp(a,16), UI.dp(a,10), UI.dp(a,16), UI.dp(a,10));
        // gruener/grauer Punkt
        View punkt = new View(a);
        GradientDrawable rund = new GradientDrawable();
        rund.setShape(GradientDrawable.OVAL);
        rund.setColor(online ? 0xFF34C759 : 0xFF9A9AA0);
        punkt.setBackground(rund);
        LinearLayout.LayoutParams ppar = new LinearLayout.LayoutParams(UI.dp(a,11), UI.dp(a,11));
        ppar.rightMargin = UI.dp(a,10);
        punkt.setLayoutParams(ppar);
        z.addView(punkt);
        // When offline, the label says whether MainActivity.demoModus is set, so the user can see
        // that shown data is demo data.
        TextView stat = UI.text(a, online ? "Online" : (MainActivity.demoModus ? "Offline · Demo-Daten" : "Offline"), 17, Color.BLACK, false);
        z.addView(stat);
        // offene Belege = eigene MobilInfos + offene Fotos
        int zahl = 0;
        // A pending photo counts only if the database holds mobile info for its file name.
        // Database items from offeneAnzahl are then added. Example: 3 pending photos, 2 of them
        // with info, plus 4 open items gives 6, shown as "6 Belege offen". Without a database the
        // count stays 0 and the row reads "Alles übertragen".
        if(MainActivity.db != null)
            for(String fn : Konfig.fotosOffen(a))
                if(MainActivity.db.bildMobilInfo(fn) != null) zahl++;
        if(MainActivity.db != null) zahl += MainActivity.db.offeneAnzahl();
        // The wording is singular for exactly 1 and plural otherwise. Text colour and the last
        // flag also change with whether anything is open.
        TextView beleg = UI.text(a, zahl==0 ? "Alles übertragen" : (zahl + (zahl==1? " Beleg offen" : " Belege offen")),
            13, zahl==0 ? 0xFF2E7D32 : 0xFFB25000, zahl > 0);
        beleg.setGravity(Gravity.END);
        // Width 0 with weight 1 makes the count fill the space right of the status text, and END
        // gravity pushes it to the right edge.
        beleg.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        z.addView(beleg);
        // The arrow and the tap handler exist only when something is open. With nothing pending
        // the row is not clickable.
        if(zahl > 0){
            z.addView(UI.text(a, "  ›", 17, 0xFFC0C0C0, false));
            z.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ a.schiebe(new SeiteOffeneBelege()); } });
        }
        return z;
    }

    private TextView sonstigesKopf(MainActivity a, String text){
        // Upper-cases with German locale rules so that umlauts convert correctly.
        TextView h = UI.text(a, text.toUpperCase(java.util.Locale.GERMANY), 13, 0xFFAAAAAA, false);
        h.setPadding(UI.dp(a,16), UI.dp(a,22), UI.dp(a,16), UI.dp(a,6));
        return h;
    }

    /**
     * Builds one row from a 28dp icon, a name that takes the remaining width and a 14dp arrow,
     * then appends it and a divider line to col. Tapping the row pushes ziel.
     */
    private void eintrag(final MainActivity a, LinearLayout col, int symbol, String name, final Seite ziel){
        LinearLayout z = new LinearLayout(a);
        z.setOrientation(LinearLayout.HORIZONTAL); z.setGravity(Gravity.CENTER_VERTICAL);
        z.setBackgroundColor(Color.WHITE);
        z.setPadding(UI.dp(a,16), UI.dp(a,13), UI.dp(a,14), UI.dp(a,13));
        ImageView ic = new ImageView(a);
        ic.setImageResource(symbol);
        LinearLayout.LayoutParams icp = new LinearLayout.LayoutParams(UI.dp(a,28), UI.dp(a,28));
        icp.rightMargin = UI.dp(a,14); ic.setLayoutParams(icp);
        ic.setScaleType(ImageView.ScaleType.FIT_CENTER);
        z.addView(ic);
        TextView n = UI.text(a, name, 17, Color.BLACK, false);
        n.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        z.addView(n);
        ImageView pf = new ImageView(a);                    // "›"-Weiterpfeil rechts
        pf.setImageResource(R.drawable.sym_weiter);
        pf.setLayoutParams(new LinearLayout.LayoutParams(UI.dp(a,14), UI.dp(a,14)));
        pf.setScaleType(ImageView.ScaleType.FIT_CENTER);
        z.addView(pf);
        z.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ a.schiebe(ziel);} });
        col.addView(z);
        col.addView(UI.linie(a));
    }
}
