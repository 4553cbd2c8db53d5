/*
 * Shows the options of one LV as a white card of four label-over-value rows on a grey background.
 * The values come from db.lvOptionen, but Massengruppe prefers a locally stored choice from
 * Konfig.lvMassengruppe. Only the Massengruppe row is tappable and pushes SeiteMassenGruppen for
 * the same LV.
 */
package com.calviren.mexxgo;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

class SeiteLVOptionen extends Seite {
    private final String lvId;

    /**
     * A null id becomes "", so the database lookup, Konfig and the pushed page always get a
     * string.
     */
    SeiteLVOptionen(String lvId){ this.lvId = (lvId == null) ? "" : lvId; }

    @Override String titel(){ return "LV Optionen"; }

    @Override View inhalt(final MainActivity a){
        // Without a database, five empty strings keep the o[0] to o[3] lookups in range and the
        // rows blank.
        String[] o = (MainActivity.db != null) ? MainActivity.db.lvOptionen(lvId)
                   : new String[]{"", "", "", "", ""};
        String[] sp = Konfig.lvMassengruppe(a, lvId);
        // A stored group wins. Only when Konfig returns null is the database value o[1] shown.
        String massen = (sp != null) ? sp[1] : o[1];

        ScrollView sv = new ScrollView(a);
        LinearLayout c = new LinearLayout(a);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setBackgroundColor(0xFFEFEFF4);
        c.addView(abstand(a));
        c.addView(UI.linie(a));
        LinearLayout card = new LinearLayout(a);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundColor(Color.WHITE);

        feld(a, card, "Ordnungszahl", o[0], null);
        // A new group page is created on each tap, so it reads the current state every time it
        // opens.
        feld(a, card, "Massengruppe", massen, new Runnable(){
            public void run(){ a.schiebe(new SeiteMassenGruppen(lvId)); }
        });
        feld(a, card, "Erstellt von", o[2], null);
        feld(a, card, "Erstellt am", o[3], null);
        c.addView(card);
        sv.addView(c);
        return sv;
    }

    private View abstand(MainActivity a){
        View v = new View(a);
        v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UI.dp(a,18)));
        return v;
    }

    /**
     * Builds a row with a small grey label above its value. A null or empty value becomes a single
     * space, so the value line is never empty.
     */
    private void feld(final MainActivity a, LinearLayout card, String name, String wert, final Runnable klick){
        LinearLayout z = new LinearLayout(a);
        z.setOrientation(LinearLayout.HORIZONTAL);
        z.setGravity(Gravity.CENTER_VERTICAL);
        z.setBackgroundColor(Color.WHITE);
        z.setPadding(UI.dp(a,16), UI.dp(a,8), UI.dp(a,14), UI.dp(a,8));
        LinearLayout texte = new LinearLayout(a);
        texte.setOrientation(LinearLayout.VERTICAL);
        texte.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        texte.addView(UI.text(a, name, 12, 0xFFC0C0C0, false));   // Beschriftung ueber dem Wert
        texte.addView(UI.text(a, (wert == null || wert.length() == 0) ? " " : wert, 14, Color.BLACK, false));
        z.addView(texte);
        // Rows without an action get no arrow and no click handler, which keeps them read-only.
        if(klick != null)
            z.addView(UI.text(a, "›", 17, 0xFFC0C0C0, false));
        if(klick != null)
            z.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ klick.run(); } });
        card.addView(z);
        card.addView(UI.linie(a));
    }
}
