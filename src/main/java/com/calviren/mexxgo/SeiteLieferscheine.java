/*
 * Lists delivery notes under a search field and deletes one through a swipe action on its row.
 * `inhalt` loads the stored notes into `alle`, puts the in-memory notes from
 * `Daten.belegLieferscheine` in front of them, and builds the search field and the list container.
 * `fuellen` then rebuilds every row from `alle` each time the search text changes. Each row built
 * by `zeile` opens the note's detail page when tapped, and its swipe action calls `loeschen`.
 * `loeschen` blocks notes used in a daily report, then deletes either locally or through the
 * central server, depending on where the note is held.
 */
package com.calviren.mexxgo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/** Lieferscheine: Liste mit Suche, nach Datum gruppiert. Wischen zum Loeschen. */
class SeiteLieferscheine extends Seite {
    /**
     * Display order matters here, because `fuellen` only emits a date header when the date differs
     * from the previously shown note.
     */
    private final List<Daten.Beleg> alle = new ArrayList<>();
    private LinearLayout liste;

    String titel() { return "Lieferscheine"; }

    View inhalt(final MainActivity a) {
        // Without an open database the list is emptied first, so only the in-memory notes added
        // below remain.
        if (MainActivity.db != null && MainActivity.db.offen()) {
            MainActivity.db.lieferungenLaden(alle);
        } else alle.clear();
        // Inserting at index 0 puts the in-memory notes ahead of the loaded ones.
        alle.addAll(0, Daten.belegLieferscheine);

        ScrollView sv = new ScrollView(a);
        LinearLayout wurzel = new LinearLayout(a);
        wurzel.setOrientation(LinearLayout.VERTICAL);
        wurzel.setBackgroundColor(Color.WHITE);

        // The search field's own `Runnable` does nothing; filtering runs through the `TextWatcher`
        // on the `EditText` that the field keeps as its tag.
        View sf = UI.suchfeld(a, new Runnable() { public void run() { } });
        ((EditText) sf.getTag()).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int st, int co, int af) { }
            public void onTextChanged(CharSequence s, int st, int be, int co) { }
            public void afterTextChanged(Editable s) { fuellen(a, s.toString().trim()); }
        });
        wurzel.addView(sf);
        wurzel.addView(UI.linie(a));

        liste = new LinearLayout(a);
        liste.setOrientation(LinearLayout.VERTICAL);
        wurzel.addView(liste);
        // The first fill uses an empty filter, which shows every note.
        fuellen(a, "");

        sv.addView(wurzel);
        return sv;
    }

    /**
     * Matching is a case-insensitive substring test over number, name and project line joined by
     * spaces, so the query "12" matches a note numbered "A123". Headers depend on neighbouring
     * order: two notes with the same date that are separated by another date get two headers.
     */
    private void fuellen(final MainActivity a, String text) {
        liste.removeAllViews();
        String q = text == null ? "" : text.trim().toLowerCase();
        String zuletzt = null; int gezeigt = 0;
        for (final Daten.Beleg b : alle) {
            String suchStr = (b.nummer + " " + b.name + " " + b.projektZeile).toLowerCase();
            if (q.length() > 0 && !suchStr.contains(q)) continue;
            if (!b.datum.equals(zuletzt)) {
                TextView kopf = UI.text(a, b.datum, 14, Color.BLACK, true);
                kopf.setBackgroundColor(0xffEDEDED);
                kopf.setPadding(UI.dp(a, 16), UI.dp(a, 5), UI.dp(a, 16), UI.dp(a, 5));
                liste.addView(kopf);
                liste.addView(UI.linie(a));
                zuletzt = b.datum;
            }
            liste.addView(zeile(a, b));
            gezeigt++;
        }
        // The empty message tells an empty list apart from a search with no hits.
        if (gezeigt == 0) {
            TextView leer = UI.text(a, alle.isEmpty() ? "Keine Lieferscheine vorhanden." : "Kein Treffer.", 14, 0xff808080, false);
            leer.setGravity(Gravity.CENTER);
            leer.setPadding(UI.dp(a, 20), UI.dp(a, 60), UI.dp(a, 20), UI.dp(a, 60));
            liste.addView(leer);
        }
    }

    private View zeile(final MainActivity a, final Daten.Beleg b) {
        LinearLayout z = new LinearLayout(a);
        z.setOrientation(LinearLayout.VERTICAL);
        z.setBackgroundColor(Color.WHITE);
        z.setPadding(UI.dp(a, 16), UI.dp(a, 10), UI.dp(a, 14), UI.dp(a, 10));
        // For example, name "Kies" and number "42" give "Kies  ·  Nr. 42". An empty name falls
        // back to "ohne Bezeichnung", and an empty number drops the suffix.
        String links = (b.name.length() > 0 ? b.name : "ohne Bezeichnung")
                + (b.nummer.length() > 0 ? "  ·  Nr. " + b.nummer : "");
        z.addView(UI.text(a, links, 14, Color.BLACK, true));
        if (b.projektZeile.length() > 0) {
            z.addView(UI.text(a, b.projektZeile, 13, 0xff808080, false));
        }
        z.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Antippen oeffnet die Ansicht des Lieferscheins.
            if (b.id != null && b.id.length() > 0) {
                a.schiebe(new SeiteLieferscheinAnsicht(b.id));
            }
        } });

        LinearLayout gruppe = new LinearLayout(a);
        gruppe.setOrientation(LinearLayout.VERTICAL);
        // The row is wrapped by `SeiteTagesberichte.wischZeile`, whose swipe action runs
        // `loeschen` for this note.
        gruppe.addView(SeiteTagesberichte.wischZeile(a, z, "L\u00f6schen", false, new Runnable() {
            public void run() { loeschen(a, b); }
        }));
        gruppe.addView(UI.linie(a));
        return gruppe;
    }

    /**
     * The checks run in this order: no database or a demo lock stops silently, use in a daily
     * report stops with a message, and a central note while offline stops with a message. Only
     * after all of them does the confirmation dialog appear.
     */
    private void loeschen(final MainActivity a, final Daten.Beleg b) {
        if (MainActivity.db == null || MainActivity.demoGesperrt(a)) return;
        if (MainActivity.db.lieferscheinBenutzt(b.id)) {
            Toast.makeText(a, "Lieferschein kann nicht gelöscht werden. Er wird in einem Tagesbericht verwendet.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        // A note counts as central if it did not come from the app, or if the app has already sent
        // it according to `Konfig.lieferGesendet`.
        final boolean zentral = !b.vonApp || Konfig.lieferGesendet(a, b.id);
        if (zentral && !Daten.online) {
            Toast.makeText(a, "Zum Löschen bitte mit der Zentrale verbinden.", Toast.LENGTH_LONG).show();
            return;
        }
        new AlertDialog.Builder(a)
                .setTitle((b.name.length() > 0 ? b.name : "Lieferschein") + " löschen?")
                .setNegativeButton("Nein", null)
                .setPositiveButton("Ja", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int w) {
                // Notes kept only in the app are removed from the local database at once, and the
                // page is redrawn.
                if (!zentral) {
                    boolean ok = MainActivity.db.lieferscheinLoeschenAlle(b.id);
                    Toast.makeText(a, ok ? "Gelöscht" : "Konnte nicht gelöscht werden.", Toast.LENGTH_SHORT).show();
                    a.neuZeichnen();
                } else if (!MXDienst.sqlSenden(MXDatenbank.lieferscheinLoeschSql(b.id), new MXDienst.Rueckmeldung() {
                    public void fertig(final String fehler) {
                        if (fehler == null) MainActivity.db.lieferscheinLoeschenAlle(b.id);
                        Toast.makeText(a, fehler == null ? "Gelöscht ✓" : "Löschen fehlgeschlagen — " + fehler,
                                Toast.LENGTH_LONG).show();
                        a.neuZeichnen();
                    }
                })) Toast.makeText(a, "Zum Löschen bitte mit der Zentrale verbinden.", Toast.LENGTH_LONG).show();
            }
        }).show();
    }
}
