package com.calviren.mexxgo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

// =====================================================================
// SeiteFotoMarkierung.java — Foto beschriften und mit Markierungen versehen.
// Farbpalette: Rot, Orange, Gelb, Grün, Blau, Schwarz und Weiß.
// Markierungen liegen als Striche vor dem Foto.
// =====================================================================
 class SeiteFotoMarkierung extends Seite {

    private final Daten.Bild bild;
    private Malflaeche flaeche;
    private EditText kommentar;

    // Noch nicht gesichert + neu aufgenommen → beim Verlassen löschen.
    private boolean gesichert = false;

    SeiteFotoMarkierung(Daten.Bild bild) { this.bild = bild; }
    @Override boolean darfNeuAufbauen() { return false; }

    /** Büro-/Fremdfoto darf von uns weder geändert noch gelöscht werden:
     *  es ist nur zur Ansicht da. */
    private boolean fremd(MainActivity a) {
        // A photo without an id counts as our own, because it has not been registered yet. A photo
        // with an id is ours only if it is in the local list.
        return bild.vomBuero
                || (bild.id != null && bild.id.length() > 0
                    && !Konfig.eigeneFotos(a).contains(bild.id));
    }

    @Override void verlassen(MainActivity a) {
        // Only a newly taken, never saved photo is discarded. The image file, its .proj and .txt
        // companion files and its list entry go together.
        if (!gesichert && bild.neu) {
            if (bild.datei != null && bild.datei.length() > 0) {
                new File(a.getFilesDir(), bild.datei).delete();
                new File(a.getFilesDir(), bild.datei + ".proj").delete();
                new File(a.getFilesDir(), bild.datei + ".txt").delete();
            }
            Daten.dokumenteAufnahmen.remove(bild);
        }
    }

    @Override String titel() { return "Bild"; }

    @Override String rechtsText() {
        boolean eigen = bild.vomBuero ? false
                : (bild.id == null || bild.id.length() <= 0
                   || MXDatenbank.eigeneFotosSpiegel.contains(bild.id));
        return eigen ? "Sichern" : null;    // fremde (Büro-)Fotos nur ansehen
    }

    @Override void rechtsAktion(MainActivity a) {
        // Fremdes Foto: nur Ansehen — zurück, nichts verändern oder löschen.
        if (fremd(a)) { a.zurueck(); return; }
        if (MainActivity.demoGesperrt(a)) return;
        sichern(a);
        // An empty id after sichern means no record was created, because there is no database or
        // no file name.
        if (bild.id == null || bild.id.length() == 0) {
            Toast.makeText(a, "Bild konnte nicht gespeichert werden.", Toast.LENGTH_LONG).show();
            return;
        }
        // This must happen before a.zurueck(). Otherwise verlassen would treat the photo as
        // unsaved and delete its new files.
        gesichert = true; bild.neu = false;    // ab jetzt nicht mehr „nur Vorlage“
        // Zum Senden offenes Foto gleich an die Zentrale übertragen.
        if (Konfig.fotosOffen(a).contains(bild.id)) senden(a, bild);
        a.zurueck();
    }

    /** Ursprungsbild laden: erst Foto-Cache, dann die Datenbank. */
    private Bitmap basisLaden(MainActivity a) {
        Bitmap basis = null;
        if (bild.datei != null && bild.datei.length() > 0) basis = a.fotoLaden(bild.datei);
        if (basis == null && MainActivity.db != null
                && bild.id != null && bild.id.length() > 0) {
            android.util.DisplayMetrics dm = a.getResources().getDisplayMetrics();
            basis = MainActivity.bitmapAusBytes(MainActivity.db.bildDaten(bild.id),
                                                dm.widthPixels, dm.heightPixels);
        }
        // Letzter Rückfall: das mitgegebene Byte-Bild.
        if (basis == null && bild.bytes != null) {
            android.util.DisplayMetrics dm = a.getResources().getDisplayMetrics();
            basis = MainActivity.bitmapAusBytes(bild.bytes, dm.widthPixels, dm.heightPixels);
        }
        return basis;
    }

    @Override View inhalt(final MainActivity a) {
        LinearLayout col = new LinearLayout(a); col.setOrientation(LinearLayout.VERTICAL);
        col.setBackgroundColor(0xFF1C1C1E);

        // Markierbares Foto (belegt den großen Bild-Bereich)
        Bitmap basis = basisLaden(a);
        flaeche = new Malflaeche(a, basis);
        flaeche.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            0, 1));
        col.addView(flaeche);

        // Werkzeugleiste: Farben + Löschen
        LinearLayout tools = new LinearLayout(a); tools.setOrientation(LinearLayout.HORIZONTAL);
        tools.setGravity(Gravity.CENTER_VERTICAL); tools.setBackgroundColor(0xFF2C2C2E);
        tools.setPadding(UI.dp(a,14), UI.dp(a,10), UI.dp(a,14), UI.dp(a,10));
        // This order must match the array in neuRahmen, which redraws the rings by index.
        final int[] farben = {0xFFFF3B30, 0xFFFF9500, 0xFFFFCC00, 0xFF34C759,
                              0xFF007AFF, 0xFF000000, 0xFFFFFFFF};
        for (int c : farben) tools.addView(farbPunkt(a, c));
        View platz = new View(a);
        platz.setLayoutParams(new LinearLayout.LayoutParams(0, 1, 1));
        tools.addView(platz);
        // Foto-Drehknopf — nur bei eigenen Fotos
        if (!fremd(a)) {
            TextView drehen = UI.text(a, "\u21bb", 24, 0xFF0A84FF, true);
            drehen.setContentDescription("Drehen");
            drehen.setPadding(UI.dp(a,6), 0, UI.dp(a,14), 0);
            drehen.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { drehen(a); }
            });
            tools.addView(drehen);
        }
        TextView loeschen = UI.text(a, "Löschen", 13, 0xFFFF453A, true);
        loeschen.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { flaeche.loeschen(); }
        });
        tools.addView(loeschen);
        col.addView(tools);

        // Bezeichnung
        LinearLayout box = new LinearLayout(a); box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundColor(0xFFFFFFFF);
        box.setPadding(UI.dp(a,16), UI.dp(a,10), UI.dp(a,16), UI.dp(a,10));
        box.addView(UI.text(a, "Bezeichnung", 10, 0xFFAAAAAA, false));
        kommentar = new EditText(a);
        // Den Standardnamen „Foto“ nicht vorbelegen, damit nur der Hinweis stehen bleibt.
        String anfang = (bild.name != null && !"Foto".equals(bild.name)) ? bild.name : "";
        if (anfang.length() == 0 && bild.kommentar != null) anfang = bild.kommentar;
        kommentar.setText(anfang);
        textBeimAufbau = anfang;
        // Bezeichnung beim Öffnen merken, damit wir beim Sichern erkennen, ob sie
        // geändert wurde — und wenn ja, einen Hinweis auf eine mögliche Zweitfassung in calviRen zeigen.
        if (nameBeimOeffnen == null) nameBeimOeffnen = bild.name != null ? bild.name : "";
        kommentar.setHint("Was ist zu sehen? (z. B. „Schaden Bordstein Einfahrt“)");
        kommentar.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        kommentar.setTextColor(0xFF000000);
        kommentar.setBackground(null);
        kommentar.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        kommentar.setMaxLines(3);
        // Beim Fokussieren den Cursor ans Textende setzen.
        kommentar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean focus) {
                if (!focus) return;
                // Posted so that it runs after the focus change has been handled.
                kommentar.post(new Runnable() { @Override public void run() {
                    kommentar.setSelection(kommentar.getText().length());
                }});
            }
        });
        box.addView(kommentar);
        col.addView(box);

        // Büro-/Fremdfoto: nur ansehen — Markieren, Beschriften und Löschen sperren.
        if (fremd(a)) {
            kommentar.setEnabled(false); flaeche.setEnabled(false); tools.setVisibility(View.GONE);
            box.addView(UI.text(a, "Foto von einem anderen Gerät oder aus dem Büro — nur ansehen.",
                10, 0xFFAAAAAA, false));
        }
        return col;
    }

    /**
     * Foto an die Zentrale senden. Ist noch keine Verbindung hergestellt, wird
     * zuerst verbunden und das Senden direkt anschließend ausgeführt.
     */
    static void senden(final MainActivity a, final Daten.Bild bild) {
        // Nicht zweimal mitten in der Übertragung anstoßen.
        if (MXDienst.istUnterwegs(bild.id)) {
            Toast.makeText(a, "Wird gerade übertragen …", Toast.LENGTH_SHORT).show();
            return;
        }
        // abschicken runs only once a connection exists.
        MXDienst.verbundenDann(a, new Runnable() { public void run() { abschicken(a, bild); } });
    }

    private static void abschicken(final MainActivity a, final Daten.Bild bild) {
        // Das Ergebnis der Übertragung meldet der Rückmelder.
        boolean los = MXDienst.fotoSenden(a, bild.id, new MXDienst.Rueckmeldung() {
            @Override public void fertig(String fehler) {
                Toast.makeText(a, fehler == null ? "Foto an die Zentrale übertragen ✓"
                                                  : "Foto-Übertragung fehlgeschlagen: " + fehler,
                        Toast.LENGTH_LONG).show();
            }
        });
        // los only says whether the transfer started. The actual result arrives later through
        // fertig.
        Toast.makeText(a, los ? "Foto wird übertragen …"
                              : "Senden nicht möglich (keine Verbindung)", Toast.LENGTH_SHORT).show();
    }

    // ---- Farbpunkt-Button ----
    private View farbPunkt(MainActivity a, final int farbe) {
        final View p = new View(a);
        GradientDrawable kreis = new GradientDrawable(); kreis.setShape(GradientDrawable.OVAL);
        kreis.setColor(farbe);
        // The ring is opaque white for the selected colour and translucent white for the others.
        kreis.setStroke(UI.dp(a,2), farbe == flaeche.farbe() ? 0xFFFFFFFF : 0x66FFFFFF);
        p.setBackground(kreis);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(UI.dp(a,30), UI.dp(a,30));
        lp.rightMargin = UI.dp(a,8);
        p.setLayoutParams(lp);
        p.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                flaeche.setzeFarbe(farbe);
                // Auswahl-Rahmen aller Punkte aktualisieren.
                LinearLayout eltern = (LinearLayout) p.getParent();
                for (int i = 0; i < eltern.getChildCount(); i++) {
                    Object hg = eltern.getChildAt(i).getBackground();
                    if (hg instanceof GradientDrawable) { /* Farbe bleibt, Rand folgt unten */ }
                }
                neuRahmen(eltern, farbe, a);
            }
        });
        return p;
    }

    private void neuRahmen(LinearLayout leiste, int gewaehlt, MainActivity a) {
        int[] farben = {0xFFFF3B30, 0xFFFF9500, 0xFFFFCC00, 0xFF34C759,
                        0xFF007AFF, 0xFF000000, 0xFFFFFFFF};
        // This relies on the colour dots being the first children of the bar, in the order of
        // farben. The spacer and buttons after them are left alone because the loop stops at
        // farben.length.
        for (int i = 0; i < farben.length && i < leiste.getChildCount(); i++) {
            View ch = leiste.getChildAt(i);
            GradientDrawable kreis = new GradientDrawable(); kreis.setShape(GradientDrawable.OVAL);
            kreis.setColor(farben[i]);
            kreis.setStroke(UI.dp(a,2), farben[i] == gewaehlt ? 0xFFFFFFFF : 0x66FFFFFF);
            ch.setBackground(kreis);
        }
    }

    // ---- Sichern: Kommentar + Striche ins Bild brennen + am Datensatz ablegen ----
    private void sichern(MainActivity a) {
        String text = kommentar.getText().toString().trim();
        bild.kommentar = text;
        // An untouched field keeps the name. An edited one gives the name; emptied, the comment
        // stays empty, while the name falls back to "Unbenannt".
        if (!text.equals(textBeimAufbau)) bild.name = text.length() > 0 ? text : "Unbenannt";

        // Striche ins Bild brennen und das Ergebnis auch auf die Platte schreiben.
        Bitmap fertig = null;
        byte[] bytes = null;
        if (flaeche.hatStriche() && (fertig = flaeche.ergebnis()) != null) {
            if (bild.datei != null && bild.datei.length() > 0) a.fotoSpeichern(bild.datei, fertig);
            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
            // The JPEG at quality 90 goes to the record. The file on disk is written separately by
            // fotoSpeichern.
            fertig.compress(Bitmap.CompressFormat.JPEG, 90, bos);
            bytes = bos.toByteArray();
            bild.bytes = bytes;
            // Striche zurücksetzen, Hintergrund auf die frisch gesicherte Fassung.
            // Jede weitere Markierung baut darauf auf.
            flaeche.uebernommen(fertig);
        }
        // Kommentar separat mitführen
        if (bild.datei != null && bild.datei.length() > 0) a.kommentarSpeichern(bild.datei, text);

        // Noch ohne Bild-Id → Datensatz anlegen; bereits mit Id → nur Name und
        // Darstellung aktualisieren.
        if (MainActivity.db == null) return;
        if (bild.id == null || bild.id.length() == 0) {
            // Without a file name no record is created, and the id stays empty.
            if (bild.datei != null && bild.datei.length() > 0)
                bild.id = MainActivity.db.fotoInBildMobil(bild.projektId, bild.name, bild.datei);
            if (bild.id != null && bild.id.length() > 0) {
                Konfig.eigenesFotoMerken(a, bild.id);   // als eigenes Foto merken
                Konfig.fotoLvMerken(a, bild.id, bild.lvId);   // dem gewählten LV zuordnen
                Konfig.fotoOffenMerken(a, bild.id, true);   // → an die Zentrale senden
                if (bild.projektId != null && bild.projektId.length() > 0)
                    a.fotoZuordnen(bild.datei, bild.projektId);   // Projekt-Zuordnung merken
                // Guards against a duplicate entry when the photo is already in the list.
                if (!Daten.dokumenteAufnahmen.contains(bild)) Daten.dokumenteAufnahmen.add(bild);
            }
        } else {
            // Änderung nur anmerken, wenn das Foto tatsächlich veränderte Daten
            // trägt — neuer Name ODER wirklich geänderte Darstellung. Ein reines
            // Öffnen und Wegnavigieren darf keinen Hinweis auslösen.
            boolean geaendert = bytes != null
                    || !bild.name.equals(nameBeimOeffnen == null ? "" : nameBeimOeffnen);
            MainActivity.db.bildAendern(bild.id, bild.name, bytes);
            // Nur echte Änderungen melden; ein noch nicht gesendetes Foto bleibt ohne Hinweis.
            if (geaendert) {
                // A photo still in the open list has not been sent yet, so a second version cannot
                // arise.
                if (!Konfig.fotosOffen(a).contains(bild.id))
                    Toast.makeText(a, "Hinweis: Das Foto war schon übertragen. Hat das Büro "
                        + "es bereits übernommen, entsteht in calviRen eine zweite Fassung.",
                        Toast.LENGTH_LONG).show();
                Konfig.fotoOffenMerken(a, bild.id, true); // geänderte Fassung erneut senden
            }
            // Without this, a second save with no further edits would be reported as a change
            // again.
            nameBeimOeffnen = bild.name;           // als neuer Referenzstand für spätere Änderungen
        }
    }


    /** Bezeichnung beim Öffnen (Vergleichsstand fürs Sichern) und Text beim
     *  Aufbau der Maske. */
    private String nameBeimOeffnen = null;
    private String textBeimAufbau = "";

    /** Foto-Viewer mit Markierungen: Striche liegen in View-Koordinaten über dem
     *  Foto und werden erst beim Sichern ins Bild gebrannt. */
    private static class Malflaeche extends View {
        private android.graphics.Bitmap basis;
        private final java.util.List<Strich> striche = new java.util.ArrayList<Strich>();
        private Path aktuell;
        private int farbe = 0xFFFF3B30;
        private final android.graphics.Rect ziel = new android.graphics.Rect();

        private class Strich { final Path pfad; final int farbe;
            Strich(Path p, int c) { pfad = p; farbe = c; }
            android.graphics.Paint stift() { return Malflaeche.this.stift(farbe); } }

        Malflaeche(android.content.Context ctx, android.graphics.Bitmap basis) {
            super(ctx); this.basis = basis;
        }
        int farbe() { return farbe; }
        void setzeFarbe(int c) { farbe = c; }
        void loeschen() { striche.clear(); aktuell = null; invalidate(); }
        boolean hatStriche() { return !striche.isEmpty(); }
        /** Nach dem Brennen: neue Basis übernehmen und Striche verwerfen. */
        void uebernommen(android.graphics.Bitmap gebrannt) {
            basis = gebrannt; striche.clear(); invalidate();
        }

        private void berechneZiel() {
            if (basis == null) { ziel.set(0, 0, getWidth(), getHeight()); return; }
            float bw = basis.getWidth(), bh = basis.getHeight();
            // Fit-centre scaling: the smaller ratio keeps the whole photo visible with its aspect
            // ratio. Example: a 1080×1920 view and a 4000×3000 photo give f=min(0.27, 0.64)=0.27,
            // so w=1080, h=810, x=0, y=(1920−810)/2=555.
            float f = Math.min(getWidth() / bw, getHeight() / bh);
            int w = Math.round(bw * f), h = Math.round(bh * f);
            int x = (getWidth() - w) / 2, y = (getHeight() - h) / 2;
            ziel.set(x, y, x + w, y + h);
        }

        @Override protected void onDraw(Canvas c) {
            super.onDraw(c);
            berechneZiel();
            if (basis != null) c.drawBitmap(basis, null, ziel, null);
            for (Strich s : striche) c.drawPath(s.pfad, s.stift());
            if (aktuell != null) c.drawPath(aktuell, stift(farbe));
        }

        @Override public boolean onTouchEvent(MotionEvent e) {
            // A disabled surface (foreign photo) neither draws nor consumes touches.
            if (!isEnabled()) return false;
            float x = e.getX(), y = e.getY();
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    aktuell = new Path(); aktuell.moveTo(x, y); break;
                case MotionEvent.ACTION_MOVE:
                    if (aktuell != null) aktuell.lineTo(x, y); break;
                case MotionEvent.ACTION_UP:
                    // The colour is fixed per stroke. Changing the colour later does not recolour
                    // earlier strokes.
                    if (aktuell != null) { striche.add(new Strich(aktuell, farbe)); aktuell = null; }
                    break;
                // Other actions are consumed without a redraw.
                default: return true;
            }
            invalidate(); return true;
        }

        /** Foto + alle Striche als neues Bild in der Größe der Darstellung. */
        android.graphics.Bitmap ergebnis() {
            // Before layout the view has no size, so there is nothing to burn. sichern then writes
            // no image and keeps the strokes.
            if (getWidth() == 0 || getHeight() == 0) return null;
            berechneZiel();
            // createBitmap rejects zero sizes. A very thin photo can round to 0 after scaling.
            int w = Math.max(1, ziel.width()), h = Math.max(1, ziel.height());
            android.graphics.Bitmap out = android.graphics.Bitmap.createBitmap(w, h,
                    android.graphics.Bitmap.Config.ARGB_8888);
            Canvas oc = new Canvas(out);
            if (basis != null) oc.drawBitmap(basis, null, new android.graphics.Rect(0, 0, w, h), null);
            else oc.drawColor(0xFF000000);
            // Strokes are stored in view coordinates, but the output bitmap starts at the corner
            // of ziel. Shifting by minus ziel.left/top maps them onto the photo. In the 1080×1920
            // example, a stroke at view y=600 lands at y=45 in the output. Strokes outside the
            // photo are cut off.
            oc.translate(-ziel.left, -ziel.top);   // Striche (View-Koordinaten) ans Ziel
            for (Strich s : striche) oc.drawPath(s.pfad, s.stift());
            return out;
        }

        private android.graphics.Paint stift(int c) {
            android.graphics.Paint p = new android.graphics.Paint();
            p.setColor(c); p.setAntiAlias(true);
            p.setStyle(android.graphics.Paint.Style.STROKE);
            p.setStrokeJoin(android.graphics.Paint.Join.ROUND);
            p.setStrokeCap(android.graphics.Paint.Cap.ROUND);
            p.setStrokeWidth(UI.dp(getContext(), 4));
            return p;
        }
    }

    // ---- Bilddrehung ----

    private void drehen(final MainActivity a) {
        if (fremd(a) || flaeche == null) return;    // fremdes (Büro-)Foto bleibt unberührt
        // Mit Strichen wird das Ergebnis samt Strichen gedreht.
        Bitmap basis = flaeche.hatStriche() ? flaeche.ergebnis() : null;
        if (basis == null && bild.datei != null && bild.datei.length() > 0)
            basis = MainActivity.bitmapAusDatei(
                    new File(a.getFilesDir(), bild.datei), 1600, 1600);
        // Falls back in the same order as when displaying the photo.
        if (basis == null) basis = basisLaden(a);   // Cache → DB → bild.bytes
        if (basis == null) { Toast.makeText(a, "Foto konnte nicht gedreht werden.", Toast.LENGTH_SHORT).show(); return; }
        // Each tap rotates by 90 degrees and re-encodes the photo as JPEG, so four taps return to
        // the start orientation.
        Bitmap gedreht = MainActivity.gedreht(basis, 90);
        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
        gedreht.compress(Bitmap.CompressFormat.JPEG, 85, bos);
        byte[] bytes = bos.toByteArray();
        if (bild.datei != null && bild.datei.length() > 0)
            a.fotoSpeichern(bild.datei, gedreht);
        bild.bytes = bytes;
        // The strokes are already part of the rotated bitmap, so they are cleared here.
        flaeche.uebernommen(gedreht);
        // eigenes (gemeldetes) Foto: drehen ist Änderung → erneut senden
        if (MainActivity.db != null && bild.id != null && bild.id.length() > 0) {
            String volltext = kommentar != null ? kommentar.getText().toString().trim() : bild.name;
            // An empty field keeps the stored name.
            MainActivity.db.bildAendern(bild.id, volltext.length() > 0 ? volltext : bild.name, bytes);
            Konfig.fotoOffenMerken(a, bild.id, true);       // erneut senden
        }
    }
}
