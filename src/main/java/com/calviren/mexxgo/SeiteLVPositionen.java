/*
 * Builds the screen for one LV (Leistungsverzeichnis): it lists the LV's positions, then the
 * project images that belong to this LV, and lets the camera add a new photo that is tied to the
 * LV. inhalt reads two per-LV database switches into the fields preiseFrei and mengeAusMassen
 * before it calls zeile for each position, so zeile can only be used after inhalt has set them.
 * keFarbe picks each row's background by its Kennung, from database entries first and then from
 * the fixed FARBE table. Tapping a position opens SeitePositionDetail, and tapping an image opens
 * SeiteFotoMarkierung.
 */
package com.calviren.mexxgo;

import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** LV öffnen: listet die Positionen eines LV farblich nach Kennung.
 * Tipp auf eine Position öffnet die Positionsansicht. */
class SeiteLVPositionen extends Seite {

    private final Daten.LVTitel titel;

    SeiteLVPositionen(Daten.LVTitel titel) { this.titel = titel; }

    String titel() { return "LV"; }

    boolean zeigeKamera() { return true; }

    void kameraAktion(MainActivity a) { a.fotoQuelleWaehlen(fotoZiel(a)); }

    /** Ziel für ein fotografiertes Bild dieses LV: verknüpft das Foto mit LV und Projekt.
     *  Es wird keine Position fest angehängt. */
    private MainActivity.FotoZiel fotoZiel(final MainActivity activity) {
        // The callback runs after a photo is taken or picked. It creates a Bild dated today,
        // stores it through the database, and opens the marking page for it.
        return new MainActivity.FotoZiel() {
            public void aufgenommen(String datei) {
                String datum = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(new Date());
                Daten.Bild b = new Daten.Bild("Foto", datum);
                b.datei = datei;
                // The project id comes from the LV's project reference. If there is none, the
                // database lookup by LV id is used, and the value is "" when there is no database,
                // so projektId is never left null here.
                b.projektId = titel.projektRef != null ? titel.projektRef.id : (MainActivity.db != null ? MainActivity.db.projektVonLv(titel.id) : "");
                if (MainActivity.db != null) b.id = MainActivity.db.fotoInBildMobil(b.projektId, "Foto", datei);
                // The Konfig marks are only written when the database returned a non-empty id.
                // Without them the photo is not linked to this LV and bilderBereich cannot find it
                // through fotoLv.
                if (b.id != null && b.id.length() > 0) {
                    Konfig.eigenesFotoMerken(activity, b.id);
                    Konfig.fotoOffenMerken(activity, b.id, true);
                    Konfig.fotoLvMerken(activity, b.id, titel.id);   // ← dem LV zuordnen
                }
                activity.fotoZuordnen(datei, b.projektId);
                activity.schiebe(new SeiteFotoMarkierung(b));
            }
        };
    }

    /** Feste Farben pro Kennung. */
    private static final java.util.Map<String, Integer> FARBE = new java.util.HashMap<>();
    static {
        // Keys are upper-case Kennungen, matching the normalising in keFarbe. Several Kennungen
        // share one colour, as with H1 to H3 and the two loop groups below.
        FARBE.put("R", 0xFF84C1FF);
        FARBE.put("H1", 0xFF008000);
        FARBE.put("H2", 0xFF008000);
        FARBE.put("H3", 0xFF008000);
        FARBE.put("H4", 0xFF696341);
        FARBE.put("H5", 0xFF1A97BB);
        FARBE.put("LS", 0xFFffffff);
        FARBE.put("LG", 0xFF808000);
        FARBE.put("LA", 0xFFFFFF80);
        FARBE.put("PA", 0xFFFFFF80);
        FARBE.put("PE", 0xFFFFFF80);
        FARBE.put("PL", 0xFFC0EE6C);
        FARBE.put("PO", 0xFFC0EE6C);
        FARBE.put("PS", 0xFF78EF6B);
        FARBE.put("SA", 0xFF0181FF);
        FARBE.put("SZ", 0xFFFF77BB);
        FARBE.put("TE", 0xFF8080FF);
        FARBE.put("ZP", 0xFFFFff00);
        FARBE.put("ZS", 0xFFECE893);
        for (String k : new String[]{"TA", "TG", "TL", "TM", "TO"})
            FARBE.put(k, 0xFFD8BC83);
        for (String k : new String[]{"LB", "LE", "LF", "LP", "LW", "LZ",
                "MA", "MB", "ME", "MF", "MG", "MP", "MS", "MW", "PB", "PP", "PW"})
            FARBE.put(k, 0xFFB1C09A);
    }

    /** Farbe per Kennung: erst aus den LV-Kennungen der DB, sonst die integrierte Standard-Tabelle. */
    private static int keFarbe(String kz) {
        // The lookup order is the database's LV Kennungen first, then FARBE, then def. A null
        // Kennung or one found in neither place gets def.
        final int def = 0xFFFFFFFF;
        if (kz == null) return def;
        // Input is trimmed and upper-cased first, so " h1" and "H1" find the same entry.
        String key = kz.trim().toUpperCase();
        if (MainActivity.db != null) {
            String[] k = MainActivity.db.lvKennungen().get(key);
            // The database colour is taken from index 1 of the entry. If it does not parse as an
            // int, the exception is swallowed and the FARBE table is used instead.
            if (k != null) try { return Integer.parseInt(k[1]); } catch (Exception ignore) {}
        }
        Integer c = FARBE.get(key);
        return c != null ? c : def;
    }

    /** Haupt- bzw. Rapportzeile: Kennung "R" oder "H…". */
    private static boolean istHaupt(String art) {
        if (art == null) return false;
        String a = art.trim().toUpperCase();
        // Any Kennung that begins with H counts, not only H1 to H5. For example "HX" returns true,
        // while "LS" or a null value returns false.
        return a.equals("R") || a.startsWith("H");
    }

    /** Positionen-Bereich: ein Block (Nr./Art, Langtext, Menge x Einheit, EP, GP)
     *  je Position; Positionen je Kennung bunt hinterlegt. */
    View inhalt(final MainActivity activity) {
        // Menge/Gesamtpreis nur zeigen, wenn die Preise für dieses LV frei sind — sonst bleiben sie ausgeblendet.
        preiseFrei = MainActivity.db != null && titel != null && MainActivity.db.preiseFreiLv(titel.id);
        // Einstellung "Nur Haupt-/Rapportpositionen" -> nur Titel- bzw. Rapportzeilen zeigen.
        final boolean nurHaupt = Konfig.lvNurHaupt(activity);
        // Menge aus der Massenermittlung statt der LV-Menge verwenden.
        mengeAusMassen = MainActivity.db != null && MainActivity.db.lvMengeAusMassen(titel.id);
        // Layout: a white ScrollView holds one vertical column. The column gets an optional
        // empty-list hint, an optional "Menge aus Massen" label, the position rows, and finally
        // the image block.
        ScrollView sv = new ScrollView(activity);
        sv.setBackgroundColor(0xFFffffff);
        final LinearLayout zeilen = new LinearLayout(activity);
        zeilen.setOrientation(LinearLayout.VERTICAL);
        zeilen.addView(UI.linie(activity));
        List<Daten.LVPos> pos = titel.positionen;
        // The empty hint depends only on the LV having no positions at all. If nurHaupt filters
        // out every row, the list is shown blank with no hint.
        if (pos.isEmpty()) {
            TextView leer = UI.text(activity, "Keine Positionen in diesem LV.", 14, 0xFF808080, false);
            leer.setGravity(Gravity.CENTER);
            leer.setPadding(UI.dp(activity, 20), UI.dp(activity, 40), UI.dp(activity, 20), UI.dp(activity, 40));
            zeilen.addView(leer);
        }
        if (mengeAusMassen) {
            TextView k = UI.text(activity, "Menge aus Massen", 14, 0xFF808080, true);
            k.setPadding(UI.dp(activity, 16), UI.dp(activity, 8), UI.dp(activity, 16), UI.dp(activity, 8));
            zeilen.addView(k);
            zeilen.addView(UI.linie(activity));
        }
        for (final Daten.LVPos p : pos) {
            // Einstellung "Nur Haupt-/Rapportpositionen": R/H* -> nur Titel- bzw. Rapportzeilen zeigen.
            if (nurHaupt && !istHaupt(p.art)) continue;
            // zeile reads preiseFrei and mengeAusMassen, so both fields must be assigned above
            // before this loop runs.
            zeile(activity, zeilen, p);
        }
        bilderBereich(activity, zeilen);
        // Unten Platz für den System-Inset lassen.
        zeilen.setPadding(0, 0, 0, UI.untenInset + UI.dp(activity, 8));
        // With clipping off, rows can scroll into the bottom padding that is kept for the system
        // inset, instead of being cut off at it.
        sv.setClipToPadding(false);
        sv.addView(zeilen);
        return sv;
    }

    private String fotoPraefix() {
        // The prefix is "LV " plus the LV number, trimmed. For example nr "12" gives "LV 12", and
        // a null nr gives "LV".
        return ("LV " + (titel.nr == null ? "" : titel.nr)).trim();
    }

    /** Bilder des Projekts, die diesem LV zugeordnet sind oder deren Name mit "LV <Nr>" beginnt. */
    private void bilderBereich(final MainActivity activity, LinearLayout eltern) {
        // The image block is skipped entirely when there is no database or no project id can be
        // found.
        if (MainActivity.db == null) return;
        final String projId = titel.projektRef != null ? titel.projektRef.id : MainActivity.db.projektVonLv(titel.id);
        if (projId == null || projId.length() == 0) return;
        String praefix = fotoPraefix();
        List<Daten.Bild> treffer = new ArrayList<>();
        for (Daten.Bild b : MainActivity.db.bilderVonProjekt(projId)) {
            // An image can match in two ways. perLv matches when Konfig holds this LV's id for the
            // image. perName matches the image name against the prefix. Either one is enough to
            // list the image.
            boolean perLv = b.id != null && titel.id != null && titel.id.length() > 0
                    && titel.id.equals(Konfig.fotoLv(activity, b.id));
            // Name beginnt mit dem Präfix und geht danach nicht mit Buchstabe/Ziffer weiter
            boolean perName = titel.nr != null && titel.nr.trim().length() > 0
                    && b.name != null && b.name.startsWith(praefix)
                    && (b.name.length() == praefix.length() || !Character.isLetterOrDigit(b.name.charAt(praefix.length())));
            // Example with prefix "LV 12": "LV 12" and "LV 12 Wand" match, but "LV 123" does not,
            // because a digit follows the prefix. Name matching is off when the LV number is
            // empty.
            if (perLv || perName) treffer.add(b);
        }
        if (treffer.isEmpty()) return;
        TextView kopf = UI.text(activity, "BILDER ZU DIESEM LV (" + treffer.size() + ")", 13, 0xFFAAAAAA, false);
        kopf.setPadding(UI.dp(activity, 16), UI.dp(activity, 10), UI.dp(activity, 16), UI.dp(activity, 4));
        eltern.addView(kopf);
        eltern.addView(UI.linie(activity));
        for (final Daten.Bild b : treffer) {
            LinearLayout z = new LinearLayout(activity);
            z.setOrientation(LinearLayout.HORIZONTAL);
            z.setGravity(Gravity.CENTER_VERTICAL);
            z.setBackgroundColor(0xFFffffff);
            z.setPadding(UI.dp(activity, 12), UI.dp(activity, 8), UI.dp(activity, 14), UI.dp(activity, 8));
            ImageView vorschau = new ImageView(activity);
            int groesse = UI.dp(activity, 44);
            // The thumbnail is decoded at 44dp square from the image bytes. When there are no
            // bytes or decoding gives null, the generic image symbol is shown instead.
            Bitmap bm = (b.bytes != null && b.bytes.length > 0)
                    ? MainActivity.bitmapAusBytes(b.bytes, groesse, groesse) : null;
            if (bm != null) vorschau.setImageBitmap(bm);
            else vorschau.setImageResource(R.drawable.sym_tab_bilder);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(groesse, groesse);
            lp.rightMargin = UI.dp(activity, 12);
            vorschau.setLayoutParams(lp);
            vorschau.setScaleType(ImageView.ScaleType.CENTER_CROP);
            z.addView(vorschau);
            LinearLayout texte = new LinearLayout(activity);
            texte.setOrientation(LinearLayout.VERTICAL);
            texte.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            texte.addView(UI.text(activity, b.name, 14, 0xFF000000, false));
            texte.addView(UI.text(activity, b.datum, 12, 0xFFC0C0C0, false));
            z.addView(texte);
            z.addView(UI.text(activity, "›", 17, 0xFFC0C0C0, false));
            z.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // An image without a project id gets the id found for this LV before the
                    // marking page opens, so that page always receives a project.
                    if (b.projektId == null || b.projektId.length() == 0) b.projektId = projId;
                    activity.schiebe(new SeiteFotoMarkierung(b));
                }
            });
            // The row is wrapped by SeiteDokumente.mitWisch together with the Bild, and the
            // wrapped view is what goes into the list.
            eltern.addView(SeiteDokumente.mitWisch(activity, z, b, null));
            eltern.addView(UI.linie(activity));
        }
    }

    private void zeile(final MainActivity activity, LinearLayout eltern, final Daten.LVPos p) {
        // A missing or empty Kennung is treated as "LS", both for the colour and for the "(LS)"
        // label.
        final String art = (p.art != null && !p.art.isEmpty()) ? p.art : "LS";
        LinearLayout zeile = new LinearLayout(activity);
        zeile.setOrientation(LinearLayout.VERTICAL);
        zeile.setBackgroundColor(keFarbe(art));                  // Hintergrund ganze Zeile
        zeile.setPadding(UI.dp(activity, 16), UI.dp(activity, 8),
                UI.dp(activity, 14), UI.dp(activity, 8));
        LinearLayout kopf = new LinearLayout(activity);
        kopf.setOrientation(LinearLayout.HORIZONTAL);
        // Positionsnummer
        TextView nr = UI.text(activity, p.nr == null ? "" : p.nr, 13, 0xFF000000, true);
        nr.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        kopf.addView(nr);
        // Kennung
        TextView pa = UI.text(activity, "(" + art + ")", 13, 0xFF000000, true);
        kopf.addView(pa);
        zeile.addView(kopf);
        // Langtext einmal auflösen und am Objekt merken.
        if (p.langVoll == null) {
            String roh = (p.langtext != null && p.langtext.length() > 0) ? p.langtext : p.kurztext;
            String lang = (MainActivity.db != null && p.id != null && p.id.length() > 0)
                    ? MainActivity.db.langtextAnzeige(p.id, roh) : null;
            // The database's display text wins when it is not blank. Otherwise the trimmed short
            // text is used, or "" if that is null as well.
            p.langVoll = (lang != null && lang.trim().length() > 0) ? lang.trim()
                    : (p.kurztext != null ? p.kurztext.trim() : "");
        }
        // Rows with Kennung "R" never show the long text.
        if (p.langVoll.length() > 0 && !"R".equalsIgnoreCase(art.trim())) {
            zeile.addView(UI.text(activity, p.langVoll, 11, 0xFF000000, false));
        }
        // Mengen-/Preiszeile nur bei freigegebenen Preisen für dieses LV
        // TE -> keine Mengen-/Preiszeile
        final String artGross = art.trim().toUpperCase(java.util.Locale.ROOT);
        // Arten ohne Mengenangabe; ihr Gesamtpreis kommt nur aus gpreis
        final boolean keineZahlen = java.util.Arrays.asList(
                new String[]{"TT", "LL", "BA", "PL", "PO", "TL", "TO", "TE"}).contains(artGross);
        final boolean istTE = "TE".equals(artGross);
        // TE appears in the keineZahlen list, so this condition is false only for TE. Every other
        // Kennung gets a price row whenever prices are released.
        if (preiseFrei && !(keineZahlen && istTE)) {
            // Ist die Massenermittlung für dieses LV eingeschaltet, gilt die dort ermittelte Menge
            final double menge  = mengeAusMassen ? p.mengeMassen : p.menge;
            // A stored gpreis other than zero is always used as it is. Otherwise keineZahlen rows
            // show 0, and the rest compute menge × faktor × ep. For example menge 2.5, faktor 1
            // and ep 10 give "25,00€".
            final double gp     = (p.gpreis != 0) ? p.gpreis
                                : (keineZahlen ? 0 : menge * p.faktor * p.ep);
            LinearLayout preise = new LinearLayout(activity);
            preise.setOrientation(LinearLayout.HORIZONTAL);
            // The quantity text is quantity, then " x" and the factor when the factor is not 1,
            // then the unit with no space, then " x " and the EP. For example menge 2.5, unit m
            // and ep 10 give "2,50m x 10,00€". keineZahlen rows leave this text empty.
            String mgText = keineZahlen ? "" : euro(menge) + (p.faktor != 1 ? " x" + String.format(java.util.Locale.GERMANY, "%s", UI.zahl(p.faktor)) : "")
                    + (p.einheit != null && p.einheit.length() > 0 ? p.einheit : "")
                    + " x " + euro(p.ep) + "€";
            TextView mg = UI.text(activity, mgText, 11, 0xFF000000, true);
            mg.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            preise.addView(mg);
            if (!istTE) {    // TE ohne Gesamtpreis-Betrag
                TextView gs = UI.text(activity, euro(gp) + "€", 11, 0xFF000000, true);
                gs.setGravity(Gravity.END);
                preise.addView(gs);
            }
            zeile.addView(preise);
        }
        // Tipp auf die ganze Zeile öffnet die Positionsansicht
        zeile.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.schiebe(new SeitePositionDetail(p));
            }
        });
        eltern.addView(zeile);
        eltern.addView(UI.linie(activity));
    }

    /**
     * Set in inhalt on every build, and read by zeile.
     */
    private boolean preiseFrei = false;     // Preise für dieses LV dürfen gezeigt werden
    private boolean mengeAusMassen = false; // Menge aus der Massenermittlung

    // Formatierung deutsch: Tausenderpunkt + 2 Dezimalen.
    private static String euro(double d) {
        // Uses the German number format with a thousands point and two decimals. For example
        // 1234.5 becomes "1.234,50".
        return String.format(java.util.Locale.GERMANY, "%,.2f", d);
    }
}
