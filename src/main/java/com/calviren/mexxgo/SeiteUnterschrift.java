/*
 * Takes a customer's signature in a white field of 320 by 150 dp. Feld loads any stored PNG when
 * built and draws it stretched under the current stroke path. Each time the finger lifts, it
 * renders both onto white and saves the result as a PNG, so every stroke is stored at once. The
 * trash action clears both the view and the stored image. On leaving the page, verlassen locks the
 * entry if a signature is stored: for reports only after a dialog that pauses sending, for other
 * entries at once, and in both cases only if festsetzen finds nothing blocking the send.
 */
package com.calviren.mexxgo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;

// Seite "Unterschrift Kunde": ein weißes Feld, in das mit dem Finger unterschrieben wird.
// Die Unterschrift wird als PNG in der Datenbank gespeichert; der Papierkorb löscht sie.
// Eine gespeicherte Unterschrift wird beim Öffnen geladen und bleibt überschreibbar,
// solange der Beleg nicht festgesetzt ist.
class SeiteUnterschrift extends Seite {
    private final Daten.Beleg beleg;
    private Feld feld;

    boolean darfNeuAufbauen() { return false; }

    SeiteUnterschrift(Daten.Beleg b) { this.beleg = b; }

    String titel() { return "Unterschrift Kunde"; }

    boolean zeigeMuell() { return true; }

    void muellAktion(MainActivity a) {
        // feld stays null until inhalt has run.
        if (feld != null) feld.loeschen();
    }

    // Beim Verlassen wird ein unterschriebener Beleg festgesetzt; bei Rapporten erst nach Rückfrage.
    @Override void verlassen(final MainActivity a) {
        // Nothing happens for entries without an id or with no database, or for entries already
        // locked or abgeschlossen().
        if (beleg == null || beleg.id == null || beleg.id.length() == 0 || beleg.gesperrt) return;
        if (beleg.abgeschlossen() || MainActivity.db == null) return;
        // The check reads the database rather than the screen, so clearing the field before
        // leaving keeps the entry unlocked.
        if (MainActivity.db.signaturLaden(beleg.id, beleg.istRapport) == null) return;
        if (beleg.istRapport) {
            // Senden anhalten, solange gefragt wird. "Nein" entfernt die Unterschrift wieder.
            MXDienst.sendenAngehalten = true;
            // Because the dialog cannot be cancelled, one of the two buttons always runs and
            // resets sendenAngehalten.
            new AlertDialog.Builder(a).setTitle("Festsetzen")
                .setMessage("Soll der Bericht festgesetzt werden?\n\nBei „Nein“ wird die Unterschrift wieder entfernt.")
                .setCancelable(false)
                .setNegativeButton("Nein", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        MXDienst.sendenAngehalten = false;
                        if (MainActivity.db != null)
                            MainActivity.db.signaturLoeschen(beleg.id, true);
                        Toast.makeText(a, "Unterschrift entfernt.", Toast.LENGTH_SHORT).show();
                        a.neuZeichnen();
                        // After the signature is removed, sending of changes is started again.
                        MXDienst.aenderungenSenden(a);
                    }
                })
                .setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        MXDienst.sendenAngehalten = false;
                        festsetzen(a);
                        a.neuZeichnen();
                    }
                }).show();
            return;
        }
        festsetzen(a);
    }

    private void festsetzen(MainActivity a) {
        // The project is ensured before the blocking check runs.
        MainActivity.db.belegProjektSicherstellen(beleg.id, beleg.istRapport);

        // Nur festsetzen, wenn der Beleg sendefähig ist.
        String hindernis = MainActivity.db.belegSendeHindernis(beleg.id, beleg.istRapport);
        // When something blocks sending, the signature stays stored but the entry is not locked,
        // and the toast shows the reason.
        if (hindernis != null) {
            Toast.makeText(a, "Unterschrift gespeichert, aber NICHT festgesetzt: " + hindernis,
                           Toast.LENGTH_LONG).show();
            return;
        }
        if (MainActivity.db.belegFestsetzen(beleg.id, beleg.istRapport)) {
            // The shared object is updated too, so the lock checks in Feld take effect right away.
            // gesendet is reset before the locked entry is sent.
            beleg.gesperrt = true;
            beleg.gesendet = false;
            Toast.makeText(a, "Nach Unterschrift festgesetzt — der Beleg ist jetzt nur noch ansehbar.",
                           Toast.LENGTH_LONG).show();
            MXDienst.festgesetztAbschicken(a, beleg);
        }
    }

    View inhalt(final MainActivity a) {
        FrameLayout zentrum = new FrameLayout(a);
        zentrum.setBackgroundColor(0xFFB3B3B3);

        // Each call builds a new Feld and replaces the one muellAktion clears.
        feld = new Feld(a, beleg);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
            UI.dp(a, 320), UI.dp(a, 150), Gravity.CENTER);
        feld.setLayoutParams(lp);
        zentrum.addView(feld);
        return zentrum;
    }

    // Das weiße Unterschriftenfeld.
    private static class Feld extends View {
        private final Path pfad = new Path();
        private final Paint stift = new Paint();
        private final Daten.Beleg beleg;
        private Bitmap bestand;  // gespeicherte Unterschrift, wird im Feld angezeigt

        Feld(Context c, Daten.Beleg b) {
            super(c);
            beleg = b;
            setBackgroundColor(Color.WHITE);
            stift.setColor(Color.BLACK);
            stift.setAntiAlias(true);
            stift.setStyle(Paint.Style.STROKE);
            stift.setStrokeJoin(Paint.Join.ROUND);
            stift.setStrokeCap(Paint.Cap.ROUND);
            stift.setStrokeWidth(UI.dp(c, 2.5f));
            if (b != null && MainActivity.db != null) {
                byte[] png = MainActivity.db.signaturLaden(b.id, b.istRapport);
                // BitmapFactory returns null for bytes it cannot decode, and then the field starts
                // empty.
                if (png != null) bestand = BitmapFactory.decodeByteArray(png, 0, png.length);
            }
        }

        // Meldet, ob der Beleg festgesetzt und die Unterschrift damit gesperrt ist.
        private boolean gesperrt() {
            // Besides answering, the check shows the toast itself, so callers need not do so.
            if (beleg != null && beleg.gesperrt) {
                Toast.makeText(getContext(), "Festgesetzt — die Unterschrift ist nicht mehr änderbar.",
                               Toast.LENGTH_SHORT).show();
                return true;
            }
            return false;
        }

        // Löscht das Bild und die gespeicherte Unterschrift in der Datenbank.
        void loeschen() {
            if (gesperrt()) return;
            // The database entry is deleted only when there is an id and a database, but the view
            // is cleared in every case.
            pfad.reset(); bestand = null; invalidate();
            if (beleg != null && beleg.id != null && beleg.id.length() > 0 && MainActivity.db != null)
                MainActivity.db.signaturLoeschen(beleg.id, beleg.istRapport);
        }

        @Override protected void onDraw(Canvas c) {
            super.onDraw(c);
            if (bestand != null)
                c.drawBitmap(bestand, null, new Rect(0, 0, getWidth(), getHeight()), null);
            // Geladene und neu gezeichnete Striche erscheinen gemeinsam.
            c.drawPath(pfad, stift);
        }

        @Override public boolean onTouchEvent(MotionEvent e) {
            float x = e.getX(), y = e.getY();
            if (beleg != null && beleg.gesperrt) {
                // On a locked entry every event is consumed, and the toast appears only on
                // ACTION_DOWN, once per touch.
                if (e.getAction() == MotionEvent.ACTION_DOWN) gesperrt();
                return true;
            }
            // getAction is not masked, so extra-finger events fall to the default case and are
            // ignored.
            switch (e.getAction()) {
                // moveTo starts a new subpath, so separate strokes are not joined by a line.
                case MotionEvent.ACTION_DOWN: pfad.moveTo(x, y); invalidate(); break;
                case MotionEvent.ACTION_MOVE: pfad.lineTo(x, y); invalidate(); break;
                // The image is saved after each finished stroke.
                case MotionEvent.ACTION_UP:   invalidate(); speichern(); break;
                default: return true;
            }
            return true;
        }

        // Speichert das Feld als PNG auf weißem Grund in der Datenbank.
        private void speichern() {
            if (beleg == null || beleg.id == null || beleg.id.length() == 0
                || MainActivity.db == null || getWidth() == 0) return;
            try {
                Bitmap bmp = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(bmp);
                // A new ARGB_8888 bitmap is transparent, so it is filled white to give an opaque
                // image.
                c.drawColor(Color.WHITE);
                // pfad keeps every stroke drawn since the field was built, and bestand stays as
                // loaded, so each save contains the old signature plus all new strokes.
                if (bestand != null) c.drawBitmap(bestand, null, new Rect(0, 0, getWidth(), getHeight()), null);
                c.drawPath(pfad, stift);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value of 100 has no effect.
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                MainActivity.db.signaturSpeichern(beleg.id, beleg.istRapport, out.toByteArray());
            } catch (Exception ignore) { }
        }
    }
}
