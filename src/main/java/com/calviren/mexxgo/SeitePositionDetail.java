/*
 * Builds a detail page for one LV position: a content area above a bottom bar of three tab tiles
 * (general, VK, mass list). Tapping a tile sets reiter, recolors the tiles, rebuilds the content
 * area through zeige and asks the activity to refresh the header, whose title depends on reiter.
 * inhalt must run before any tile click, because it creates bereich and leiste, which neu and
 * zeige use. The general tab shows a card with number, service kind, long text and an optional
 * price footer. The VK tab lists pos.vk, and the mass list tab lists pos.massen, reloading them
 * when the mass group changes.
 */
package com.calviren.mexxgo;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Positionsdetail mit den drei Reitern. */
class SeitePositionDetail extends Seite {

    /**
     * Fallback names for service kind codes. allgemein uses them only when the database kennungen
     * give no non-empty name; lookup here uses the code as stored, not upper-cased.
     */
    private static final Map<String,String> KE_NAME = new HashMap<>();
    static {
        KE_NAME.put("LS", "Standardleistung");
        KE_NAME.put("LP", "Standardleistung (Pauschal)");
        KE_NAME.put("LA", "Standardleistung (alternativ)");
        KE_NAME.put("LE", "Standardleistung (einzeln)");
        KE_NAME.put("H4", "Los");
        KE_NAME.put("H5", "Titel");
        KE_NAME.put("MS", "Material");
        KE_NAME.put("TL", "Taglohnliste");
    }

    private final Daten.LVPos pos;
    /**
     * Also the child index of the selected tile in leiste, which neu relies on when recoloring.
     */
    private int reiter = 0;        // 0 allgemein, 1 vk, 2 massen
    /**
     * Filled by zeige with the view of the current tab.
     */
    private FrameLayout bereich;
    /**
     * Holds the three tiles in tab order 0, 1, 2.
     */
    private LinearLayout leiste;
    /** Preise nur anzeigen, wenn das LV sie freigibt. */
    private boolean preiseFrei = false;

    SeitePositionDetail(Daten.LVPos pos) { this.pos = pos; }

    @Override String titel() {
        // Only the mass list tab has a title: the group name, or "Standard" when the name is null
        // or empty; other tabs return "".
        if (reiter == 2)
            return (pos.massenGruppeName != null && pos.massenGruppeName.length() > 0)
                    ? pos.massenGruppeName : "Standard";
        return "";
    }

    private String keCode() {
        // A null or empty art falls back to "LS".
        return (pos.art != null && !pos.art.isEmpty()) ? pos.art : "LS";
    }

    private static String euro(double x) {
        // German grouping and decimal comma, two places: 1234.5 gives "1.234,50".
        return String.format(Locale.GERMANY, "%,.2f", x);
    }

    @Override View inhalt(final MainActivity a) {
        // Preis-Freigabe aus der LV-Option; ohne DB keine Preise anzeigen.
        preiseFrei = MainActivity.db != null && MainActivity.db.preiseFreiLv(pos.lvListe);
        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        bereich = new FrameLayout(a);
        // Height 0 with weight 1 lets the content area take all space above the tile bar.
        bereich.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(bereich);
        root.addView(UI.linie(a));

        leiste = new LinearLayout(a);
        leiste.setOrientation(LinearLayout.HORIZONTAL);
        leiste.setBackgroundColor(0xFFF7F7F7);
        // Untere Kachelleiste nicht unter der Gesten-/Navigationsleiste verstecken
        leiste.setPadding(0, 0, 0, UI.gestenHoehe(a));
        // The order of these calls must match the tab numbers, because neu recolors tiles by child
        // index.
        reiterKnopf(a, R.drawable.sym_pos_allgemein, "Allgemein", 0);
        reiterKnopf(a, R.drawable.sym_pos_vk, "VK", 1);
        reiterKnopf(a, R.drawable.sym_pos_massen, "Massenliste", 2);
        root.addView(leiste);

        // reiter lives in the field, so rebuilding the page shows the tab last selected.
        zeige(a);
        return root;
    }

    /**
     * Each tile gets equal width through weight 1; icon and label are blue when tab is the
     * selected one, else gray.
     */
    private void reiterKnopf(final MainActivity a, int symbol, String label, final int tab) {
        LinearLayout k = new LinearLayout(a);
        k.setOrientation(LinearLayout.VERTICAL);
        k.setGravity(Gravity.CENTER);
        k.setPadding(0, UI.dp(a, 5), 0, UI.dp(a, 5));
        k.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        ImageView sym = new ImageView(a);
        sym.setImageResource(symbol);
        sym.setColorFilter(tab == reiter ? 0xFF007AFF : 0xFF808080);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                UI.dp(a, 28), UI.dp(a, 28));
        sym.setLayoutParams(lp);
        sym.setScaleType(ImageView.ScaleType.FIT_CENTER);
        k.addView(sym);

        TextView t = UI.text(a, label, 12, tab == reiter ? 0xFF007AFF : 0xFF808080, false);
        t.setGravity(Gravity.CENTER);
        k.addView(t);

        k.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // kopfAktualisieren runs after the switch so titel() already sees the new tab.
            reiter = tab;
            neu(a);
            a.kopfAktualisieren();
        }});
        leiste.addView(k);
    }

    private void neu(MainActivity a) {
        // Expects each tile to hold an ImageView at child 0 and a TextView at child 1, as
        // reiterKnopf builds them; other children would fail the casts.
        for (int i = 0; i < leiste.getChildCount(); i++) {
            LinearLayout k = (LinearLayout) leiste.getChildAt(i);
            int fg = (i == reiter) ? 0xFF007AFF : 0xFF808080;
            ((ImageView) k.getChildAt(0)).setColorFilter(fg);
            ((TextView) k.getChildAt(1)).setTextColor(fg);
        }
        zeige(a);
    }

    private void zeige(MainActivity a) {
        // Drops the previous tab's view before adding the new one.
        bereich.removeAllViews();
        if (reiter == 0) { bereich.addView(allgemein(a)); return; }
        if (reiter == 1) {
            // VK data is loaded before vk reads pos.vk.
            if (MainActivity.db != null) MainActivity.db.vkNachladen(pos);
            bereich.addView(vk(a));
            return;
        }
        // Massenliste: Massengruppe aus der Konfiguration, sonst aus den LV-Optionen
        String[] mg = Konfig.lvMassengruppe(a, pos.lvListe);
        String gid, gname;
        // A group from Konfig takes precedence; otherwise id and name come from lvOptionen indexes
        // 4 and 1; without a database both are empty.
        if (mg != null) { gid = mg[0]; gname = mg[1]; }
        else if (MainActivity.db != null) {
            String[] opt = MainActivity.db.lvOptionen(pos.lvListe);
            gid = opt[4]; gname = opt[1];
        } else { gid = ""; gname = ""; }
        // When the group differs, for example stored "A" and new "B", or a stored null, the cached
        // rows and loaded flag are reset so massenNachladen fetches for the new group; an equal id
        // keeps the cached rows.
        if (!gid.equals(pos.massenGruppeId)) {
            pos.massenGruppeId = gid;
            pos.massenGruppeName = gname;
            pos.massenGeladen = false;
            pos.massen.clear();
        }
        if (MainActivity.db != null) MainActivity.db.massenNachladen(pos);
        bereich.addView(massen(a));
    }

    // ---- VK ----
    private View vk(MainActivity a) {
        ScrollView sv = new ScrollView(a);
        sv.setBackgroundColor(Color.WHITE);
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        col.addView(UI.linie(a));
        // An empty list returns a blank gray panel; the ScrollView and column built above are
        // discarded.
        if (pos.vk.isEmpty()) return leer(a);
        for (Daten.Kalk k : pos.vk) {
            LinearLayout zeile = new LinearLayout(a);
            zeile.setOrientation(LinearLayout.VERTICAL);
            zeile.setBackgroundColor(Color.WHITE);
            zeile.setPadding(UI.dp(a, 16), UI.dp(a, 8), UI.dp(a, 14), UI.dp(a, 8));
            LinearLayout r1 = new LinearLayout(a);
            r1.setOrientation(LinearLayout.HORIZONTAL);
            TextView bez = UI.text(a, k.bezeichnung, 11, Color.BLACK, false);
            bez.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            r1.addView(bez);
            r1.addView(UI.text(a, "(" + k.ke + ")", 13, Color.BLACK, true));
            zeile.addView(r1);
            // Menge x Preis und Gesamtpreis nur bei freigegebenen Preisen
            LinearLayout r2 = new LinearLayout(a);
            r2.setOrientation(LinearLayout.HORIZONTAL);
            // The price row is still built but GONE, so it takes no space.
            if (!preiseFrei) r2.setVisibility(View.GONE);
            // k.einheit must be non-null here; menge 2.5, einheit "m", preis 10 gives "2,50 m x
            // 10,00€".
            TextView mal = UI.text(a, euro(k.menge) + (k.einheit.length() > 0 ? " " + k.einheit : "")
                    + " x " + euro(k.preis) + "\u20ac", 11, Color.BLACK, true);
            mal.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            r2.addView(mal);
            TextView gp = UI.text(a, euro(k.gpreis) + "\u20ac", 11, Color.BLACK, true);
            gp.setGravity(Gravity.END);
            r2.addView(gp);
            zeile.addView(r2);
            col.addView(zeile);
            col.addView(UI.linie(a));
        }
        sv.addView(col);
        return sv;
    }

    // ---- Massenliste ----
    private View massen(MainActivity a) {
        // Empty mass list shows the blank gray panel.
        if (pos.massen.isEmpty()) return leer(a);
        ScrollView sv = new ScrollView(a);
        sv.setBackgroundColor(Color.WHITE);
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        col.addView(UI.linie(a));
        for (Daten.Masse m : pos.massen) {
            LinearLayout zeile = new LinearLayout(a);
            zeile.setOrientation(LinearLayout.HORIZONTAL);
            zeile.setGravity(Gravity.CENTER_VERTICAL);
            // Header rows (kopf) get a gray band with status symbol, formula and value; other rows
            // are detail lines.
            if (m.kopf) {
                zeile.setBackgroundColor(0xFFEDEDED);
                zeile.setPadding(UI.dp(a, 12), UI.dp(a, 7), UI.dp(a, 14), UI.dp(a, 7));
                // Symbol 2 shows a red ✕, 3 a "?", any other value a ✓; only 2 is red, so "?" is
                // green too.
                String sym = (m.symbol == 2) ? "\u2715" : (m.symbol == 3) ? "?" : "\u2713";
                TextView s = UI.text(a, sym, 13,
                        (m.symbol == 2) ? 0xFFE0352B : 0xFF2E9E44, true);
                s.setPadding(0, 0, UI.dp(a, 8), 0);
                zeile.addView(s);
                TextView f = UI.text(a, m.formel == null ? "" : m.formel, 11, Color.BLACK, true);
                f.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                zeile.addView(f);
                // The factor appears only when not exactly 1.0, with three places: faktor 1.5,
                // kennzeichen "A", wert 12.3 give "x 1,500  A  12,30".
                String wertText = (m.faktor != 1.0 ? String.format(Locale.GERMANY, "x %.3f  ", m.faktor) : "")
                        + (m.kennzeichen != null && m.kennzeichen.length() > 0 ? m.kennzeichen + "  " : "")
                        + String.format(Locale.GERMANY, "%,.2f", m.wert);
                zeile.addView(UI.text(a, wertText, 13, Color.BLACK, true));
            } else {
                zeile.setBackgroundColor(Color.WHITE);
                zeile.setPadding(UI.dp(a, 16), UI.dp(a, 6), UI.dp(a, 14), UI.dp(a, 6));
                // The sheet column is omitted for empty, "0" or "0.0", so the formula then starts
                // at the left padding.
                if (m.blatt != null && m.blatt.length() > 0 && !"0".equals(m.blatt) && !"0.0".equals(m.blatt)) {
                    TextView b = UI.text(a, m.blatt, 12, 0xFF808080, false);
                    b.setLayoutParams(new LinearLayout.LayoutParams(UI.dp(a, 34), LinearLayout.LayoutParams.WRAP_CONTENT));
                    zeile.addView(b);
                }
                TextView f = UI.text(a, m.formel == null ? "" : m.formel, 11, Color.BLACK, false);
                f.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                zeile.addView(f);
                if (m.text != null && m.text.length() > 0)
                    zeile.addView(UI.text(a, m.text, 12, 0xFF808080, false));
            }
            col.addView(zeile);
            col.addView(UI.linie(a));
        }
        sv.addView(col);
        return sv;
    }

    // ---- Allgemein (eine Karte) ----
    private View allgemein(MainActivity a) {
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setBackgroundColor(0xFFECECEC);

        LinearLayout karte = new LinearLayout(a);
        karte.setOrientation(LinearLayout.VERTICAL);
        karte.setBackgroundColor(0xFFB3B3B3);
        karte.setPadding(UI.dp(a, 16), UI.dp(a, 12), UI.dp(a, 16), UI.dp(a, 12));
        karte.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout kopf = new LinearLayout(a);
        kopf.setOrientation(LinearLayout.HORIZONTAL);
        TextView nr = UI.text(a, pos.nr == null ? "" : pos.nr, 13, Color.BLACK, true);
        nr.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        kopf.addView(nr);
        // Leistungsart: Bezeichnung aus den LV-Kennungen, sonst Fallback-Liste
        String[] kz = MainActivity.db != null ? MainActivity.db.lvKennungen().get(keCode().toUpperCase()) : null;
        // Name chain: non-empty database name, else KE_NAME entry, else the raw code.
        String ke = kz != null && kz[0].length() > 0 ? kz[0]
                : KE_NAME.containsKey(keCode()) ? KE_NAME.get(keCode()) : keCode();
        kopf.addView(UI.text(a, ke, 13, Color.BLACK, true));
        karte.addView(kopf);

        // Long text wins over short text when non-empty.
        String text = (pos.langtext != null && pos.langtext.length() > 0) ? pos.langtext : pos.kurztext;
        // Langtext-Überschreibungen der App ersetzen den LV-Text
        if (MainActivity.db != null && pos.id != null) {
            // The override gets the position id and the current text; only a non-empty result
            // replaces it.
            String o = MainActivity.db.langtextAnzeige(pos.id, text);
            if (o != null && o.length() > 0) text = o;
        }
        // If everything is blank, fall back to the short text, or "" when that is null.
        if ((text == null || text.trim().length() == 0)) text = pos.kurztext == null ? "" : pos.kurztext;
        ScrollView textScroll = new ScrollView(a);
        // Fixed 200 dp height; longer text scrolls inside the card.
        textScroll.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, UI.dp(a, 200)));
        TextView t = UI.text(a, text == null ? "" : text.trim(), 12, Color.BLACK, false);
        t.setLineSpacing(UI.dp(a, 2), 1.0f);
        t.setPadding(UI.dp(a, 2), UI.dp(a, 8), 0, UI.dp(a, 8));
        textScroll.addView(t);
        karte.addView(textScroll);

        // A stored total of 0 is recomputed: menge 3, ep 4.5 gives 13,50.
        double gpreis = pos.gpreis != 0 ? pos.gpreis : pos.menge * pos.ep;
        // Menge x Preis und Gesamtpreis nur bei freigegebenen Preisen
        LinearLayout fuss = new LinearLayout(a);
        fuss.setOrientation(LinearLayout.HORIZONTAL);
        // The unit follows the amount directly: menge 3, einheit "m", ep 4.5 give "3,00m x 4,50€".
        TextView mal = UI.text(a, euro(pos.menge) + (pos.einheit != null && pos.einheit.length() > 0 ? pos.einheit : "")
                + " x " + euro(pos.ep) + "\u20ac", 11, Color.BLACK, true);
        mal.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        fuss.addView(mal);
        TextView gp = UI.text(a, euro(gpreis) + "\u20ac", 11, Color.BLACK, true);
        gp.setGravity(Gravity.END);
        fuss.addView(gp);
        // The footer is built always but attached only when prices are released.
        if (preiseFrei) karte.addView(fuss);

        col.addView(karte);
        return col;
    }

    private View leer(MainActivity a) {
        // Shared blank panel for empty VK and mass lists.
        FrameLayout f = new FrameLayout(a);
        f.setBackgroundColor(0xFFECECEC);
        return f;
    }
}
