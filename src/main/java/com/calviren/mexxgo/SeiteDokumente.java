package com.calviren.mexxgo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

/** Dokumente: das Foto-Archiv der App. Kamera oben rechts nimmt ein Foto auf oder holt eines aus dem
 *  Archiv; Tipp öffnet das Foto zum Beschriften, Wischen nach links löscht eigene Fotos. */
class SeiteDokumente extends Seite {

    String titel() { return "Dokumente"; }

    boolean zeigeKamera() { return true; }

    void kameraAktion(final MainActivity a) {
        // Ohne Projekt: FotoAnlage zählt dann alle Bilder für den Namen „Bild N“.
        a.fotoQuelleWaehlen(new MainActivity.FotoZiel() {
            public void aufgenommen(String datei) { FotoAnlage.anlegen(a, datei, "", ""); }
        });
    }

    View inhalt(final MainActivity a) {
        ScrollView sv = new ScrollView(a);
        sv.setBackgroundColor(Color.WHITE);
        LinearLayout liste = new LinearLayout(a);
        liste.setOrientation(LinearLayout.VERTICAL);
        liste.addView(UI.linie(a));
        if (Daten.dokumenteAufnahmen.isEmpty()) {
            TextView leer = UI.text(a, "Noch keine Fotos. Mit der Kamera oben rechts aufnehmen.", 14, 0xFF808080, false);
            leer.setGravity(Gravity.CENTER);
            leer.setPadding(UI.dp(a, 20), UI.dp(a, 60), UI.dp(a, 20), UI.dp(a, 60));
            liste.addView(leer);
        }
        int groesse = UI.dp(a, 44);
        for (final Daten.Bild b : Daten.dokumenteAufnahmen) {
            LinearLayout z = new LinearLayout(a);
            z.setOrientation(LinearLayout.HORIZONTAL);
            z.setGravity(Gravity.CENTER_VERTICAL);
            z.setBackgroundColor(Color.WHITE);
            z.setPadding(UI.dp(a, 12), UI.dp(a, 8), UI.dp(a, 14), UI.dp(a, 8));
            // Vorschau aus der Datei, sonst aus den Bytes, sonst das Bilder-Symbol.
            ImageView vorschau = new ImageView(a);
            Bitmap bm = b.datei != null && b.datei.length() > 0
                    ? MainActivity.bitmapAusDatei(new File(a.getFilesDir(), b.datei), groesse, groesse) : null;
            if (bm == null) bm = MainActivity.bitmapAusBytes(b.bytes, groesse, groesse);
            if (bm != null) vorschau.setImageBitmap(bm);
            else vorschau.setImageResource(R.drawable.sym_tab_bilder);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(groesse, groesse);
            lp.rightMargin = UI.dp(a, 12);
            vorschau.setLayoutParams(lp);
            vorschau.setScaleType(ImageView.ScaleType.CENTER_CROP);
            z.addView(vorschau);
            LinearLayout texte = new LinearLayout(a);
            texte.setOrientation(LinearLayout.VERTICAL);
            texte.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            texte.addView(UI.text(a, b.name, 14, Color.BLACK, false));
            String kommentar = b.kommentar == null ? "" : b.kommentar.trim();
            TextView unter = UI.text(a, b.datum + (kommentar.length() > 0 ? "  ·  " + kommentar : ""), 12, 0xFFC0C0C0, false);
            unter.setSingleLine(true);
            unter.setEllipsize(TextUtils.TruncateAt.END);
            texte.addView(unter);
            z.addView(texte);
            z.addView(UI.text(a, "›", 17, 0xFFC0C0C0, false));
            z.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { a.schiebe(new SeiteFotoMarkierung(b)); }
            });
            liste.addView(mitWisch(a, z, b, null));
            liste.addView(UI.linie(a));
        }
        sv.addView(liste);
        return sv;
    }

    /** Fotozeile mit Wischen nach links: eigene Fotos werden gelöscht, Fotos aus dem Büro nur
     *  angesehen. danach läuft nach dem Löschen; null = Seite neu zeichnen. */
    static View mitWisch(final MainActivity a, View zeile, final Daten.Bild b, final Runnable danach) {
        // Same rule as SeiteFotoMarkierung: a photo with an id is ours only if it is in our list.
        final boolean fremd = b.vomBuero
                || (b.id != null && b.id.length() > 0 && !Konfig.eigeneFotos(a).contains(b.id));
        return SeiteTagesberichte.wischZeile(a, zeile, fremd ? "Nur ansehen" : "Löschen", fremd, new Runnable() {
            public void run() {
                if (fremd) {
                    Toast.makeText(a, "Fotos aus dem Büro können nicht gelöscht werden.", Toast.LENGTH_LONG).show();
                    return;
                }
                loeschenFragen(a, b, danach);
            }
        });
    }

    private static void loeschenFragen(final MainActivity a, final Daten.Bild b, final Runnable danach) {
        new AlertDialog.Builder(a).setTitle("Foto löschen?")
            .setMessage("„" + b.name + "“ wird in der App gelöscht.")
            .setNegativeButton("Nein", null)
            .setPositiveButton("Löschen", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    // Bilddatei mit Projekt- und Kommentar-Begleitdatei, dann der Listeneintrag.
                    if (b.datei != null && b.datei.length() > 0) {
                        new File(a.getFilesDir(), b.datei).delete();
                        new File(a.getFilesDir(), b.datei + ".proj").delete();
                        new File(a.getFilesDir(), b.datei + ".txt").delete();
                    }
                    Daten.dokumenteAufnahmen.remove(b);
                    // Photos read back after a restart carry no id; their record is found by file.
                    String id = b.id == null ? "" : b.id;
                    if (id.length() == 0 && b.datei != null && b.datei.length() > 0 && MainActivity.db != null)
                        for (Daten.Bild x : MainActivity.db.alleBilderMobil())
                            if (b.datei.equals(x.datei)) id = x.id;
                    if (id != null && id.length() > 0) {
                        // Nicht mehr senden; die Löschung wie bei den Belegen für die Zentrale vormerken.
                        Konfig.fotoOffenMerken(a, id, false);
                        Konfig.loeschungMerken(a, "BILD_MOBIL|" + id, true);
                        MXDienst.loeschungenSenden(a);
                    }
                    Toast.makeText(a, "Foto gelöscht", Toast.LENGTH_SHORT).show();
                    if (danach != null) danach.run(); else a.neuZeichnen();
                }
            }).show();
    }
}
