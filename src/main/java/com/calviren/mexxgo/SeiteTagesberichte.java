/*
 * Shows the list of daily reports. inhalt reloads Daten.belegTagesberichte from the database when
 * it is open, then belegListe builds a scrollable list under a search field. Every edit of the
 * search text rebuilds the rows through fuelleBelege, which adds a date header whenever an entry's
 * date differs from the last header shown. Tapping a row opens SeiteRapportDetail for that entry.
 * Rows of app-created entries are wrapped by wischZeile, so a long enough left swipe calls
 * loeschenFragen, which confirms, deletes in the database and queues the deletion for sending.
 */
package com.calviren.mexxgo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;

// Seite "Tagesberichte": Liste der Tagesberichte, mit + rechts für einen neuen Bericht.
class SeiteTagesberichte extends Seite {
    String titel() { return "Tagesberichte"; }
    String rechtsText() { return "+"; }

    /**
     * The + action pushes a new SeiteRapportDetail built from the flag false, whereas rows pass
     * the entry itself.
     */
    void rechtsAktion(MainActivity a) { a.schiebe(new SeiteRapportDetail(false)); }

    View inhalt(MainActivity a) {
        // The list is reloaded only with an open database; otherwise it shows whatever
        // Daten.belegTagesberichte already holds.
        if (MainActivity.db != null && MainActivity.db.offen())
            MainActivity.db.belegeLaden("TAGESBERICHT", Daten.belegTagesberichte);
        return belegListe(a, Daten.belegTagesberichte, false);
    }

    // Baut die gemeinsame, nach Datum gruppierte Belegliste mit Suchfeld.
    static View belegListe(final MainActivity a, final List<Daten.Beleg> belege, final boolean rapport) {
        ScrollView scroll = new ScrollView(a);
        scroll.setBackgroundColor(Color.WHITE);
        LinearLayout leiste = new LinearLayout(a);
        leiste.setOrientation(LinearLayout.VERTICAL);
        final LinearLayout liste = new LinearLayout(a);
        liste.setOrientation(LinearLayout.VERTICAL);

        // Suche über Titel, Projekt und Datum.
        View suche = UI.suchfeld(a, new Runnable() { public void run() { } });
        ((EditText)suche.getTag()).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int st, int c, int af) { }
            public void onTextChanged(CharSequence s, int st, int b, int c) { }
            // Each change refilters with the trimmed text, so typing " mai " searches for "mai".
            public void afterTextChanged(Editable s) { fuelleBelege(a, liste, belege, rapport, s.toString().trim()); }
        });

        leiste.addView(suche);
        leiste.addView(UI.linie(a));
        leiste.addView(liste);
        // The initial fill uses an empty query, which shows every entry.
        fuelleBelege(a, liste, belege, rapport, "");
        scroll.addView(leiste);
        return scroll;
    }

    private static void fuelleBelege(MainActivity a, LinearLayout liste, List<Daten.Beleg> belege,
                                     boolean rapport, String such) {
        // Clearing first keeps repeated searches from appending a second copy of the rows.
        liste.removeAllViews();
        // The query and the haystack are both lowercased with the German locale, so matching
        // ignores case.
        String s = such == null ? "" : such.toLowerCase(Locale.GERMANY);
        String zuletztDatum = null;
        for (Daten.Beleg b : belege) {
            // Null fields count as empty and the three parts are joined with spaces, so a query
            // can span fields: "bau 12" matches a title ending in "Bau" followed by a project
            // starting with "12".
            String haystack = (b.titel == null ? "" : b.titel) + " "
                           + (b.projektZeile == null ? "" : b.projektZeile) + " "
                           + (b.datum == null ? "" : b.datum);
            if (s.length() > 0 && !haystack.toLowerCase(Locale.GERMANY).contains(s)) continue;
            // Zwischenüberschrift, sobald das Datum wechselt.
            if (b.datum != null && !b.datum.isEmpty() && !b.datum.equals(zuletztDatum)) {
                LinearLayout kopf = new LinearLayout(a);
                kopf.setBackgroundColor(0xFFEDEDED);
                kopf.setPadding(UI.dp(a, 16), UI.dp(a, 5), UI.dp(a, 16), UI.dp(a, 5));
                kopf.addView(UI.text(a, b.datum, 15, 0xFF000000, true));
                liste.addView(kopf);
                liste.addView(UI.linie(a));
                // Only neighbouring entries are compared, so the input must be sorted by date:
                // dates A, B, A give three headers. An entry with no date gets no header and
                // leaves zuletztDatum unchanged.
                zuletztDatum = b.datum;
            }
            liste.addView(zeile(a, b, rapport));
            liste.addView(UI.linie(a));
        }

    }

    private static View zeile(final MainActivity a, final Daten.Beleg b, final boolean rapport) {
        LinearLayout zeile = new LinearLayout(a);
        zeile.setOrientation(LinearLayout.HORIZONTAL);
        zeile.setGravity(Gravity.CENTER_VERTICAL);
        zeile.setBackgroundColor(Color.WHITE);
        zeile.setPadding(UI.dp(a, 12), UI.dp(a, 11), UI.dp(a, 12), UI.dp(a, 11));

        ImageView riegel = new ImageView(a);
        // A closed lock is shown when abgeschlossen() is true, an open one otherwise.
        riegel.setImageResource(b.abgeschlossen() ? R.drawable.sym_schloss_zu : R.drawable.sym_schloss_auf);
        LinearLayout.LayoutParams lpR = new LinearLayout.LayoutParams(UI.dp(a, 20), UI.dp(a, 20));
        lpR.rightMargin = UI.dp(a, 12);
        riegel.setLayoutParams(lpR);
        riegel.setScaleType(ImageView.ScaleType.FIT_CENTER);
        zeile.addView(riegel);

        LinearLayout mitte = new LinearLayout(a);
        mitte.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 lets the middle column take all the remaining space, which
        // pushes the chevron to the right edge.
        LinearLayout.LayoutParams lpM = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        mitte.setLayoutParams(lpM);

        // Oben: Titel; darunter das Projekt oder, ohne Projekt, die Beschreibung.
        if (b.titel != null && b.titel.length() > 0)
            mitte.addView(UI.text(a, b.titel, 17, 0xFF000000, false));

        String proj = b.projektZeile == null ? "" : b.projektZeile.trim();
        if (proj.length() == 0) {
            String soll = b.beschreibung == null ? "" : b.beschreibung.trim();
            // With no project and the description "Dach", the second line reads "ohne Projekt ·
            // Dach"; if both are empty it reads just "ohne Projekt".
            proj = "ohne Projekt" + (soll.length() > 0 ? " · " + soll : "");
        }
        mitte.addView(UI.text(a, proj, 13, 0xFFAAAAAA, false));
        if (b.gesendet) mitte.addView(UI.text(a, "An die Zentrale übertragen", 12, 0xFF2E7D32, false));
        zeile.addView(mitte);

        zeile.addView(UI.text(a, "›", 17, 0xFFC0C0C0, false));
        zeile.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { a.schiebe(new SeiteRapportDetail(b)); }
        });

        // App-eigene Belege lassen sich per Wischen nach links löschen.
        return b.vonApp ? wischZumLoeschen(a, zeile, b) : zeile;
    }

    // Wischen nach links zeigt einen roten (bei festgesetzten grauen) Hintergrund. Ab
    // ausreichender Strecke wird nach dem Löschen gefragt.
    private static View wischZumLoeschen(final MainActivity a, final View vorn, final Daten.Beleg b) {
        // Locked entries can still be swiped, but show a grey "Festgesetzt" label, and
        // loeschenFragen then answers with a toast instead of a dialog.
        return wischZeile(a, vorn, b.gesperrt ? "Festgesetzt" : "Löschen", b.gesperrt,
                new Runnable() { public void run() { loeschenFragen(a, b); } });
    }

    // Gemeinsamer Wischbereich für Zeilen: mit Toleranz gegen Zittern, festem Auslösepunkt und
    // Rückkehr auf null.
    static View wischZeile(final MainActivity a, final View vorn, String beschriftung,
                           boolean sperrfarbe, final Runnable beiWisch) {
        // The wrapper's coloured background and label lie underneath; vorn is added last, so it
        // covers them until it is moved sideways.
        FrameLayout packung = new FrameLayout(a);
        packung.setBackgroundColor(0xFFFF3B30);
        TextView tb = UI.text(a, beschriftung, 14, Color.WHITE, true);
        tb.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        tb.setPadding(0, 0, UI.dp(a, 20), 0);
        packung.addView(tb, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                                         FrameLayout.LayoutParams.MATCH_PARENT));
        // The grey colour replaces the red set above.
        if (sperrfarbe) packung.setBackgroundColor(0xFF8E8E93);
        packung.addView(vorn);

        // A swipe must pass 90 dp to count, and movement within the system touch slop counts as
        // jitter.
        final int schwelle = UI.dp(a, 90);
        final int kipp = ViewConfiguration.get(a).getScaledTouchSlop();
        vorn.setOnTouchListener(new View.OnTouchListener() {
            // State for one gesture on this row: quer means a left swipe has been recognised, and
            // bewegt means the finger moved past the slop, which rules out a click.
            private float x0, y0; private boolean quer, bewegt;
            public boolean onTouch(View v, MotionEvent e) {
                switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    x0 = e.getRawX(); y0 = e.getRawY(); quer = false; bewegt = false;
                    // Returning true on ACTION_DOWN is what brings in the later events. The
                    // pressed state is set by hand because this listener consumes the touches.
                    v.setPressed(true); return true;
                case MotionEvent.ACTION_MOVE: {
                    float dx = e.getRawX() - x0, dy = e.getRawY() - y0;
                    if (Math.abs(dx) > kipp || Math.abs(dy) > kipp) { bewegt = true; v.setPressed(false); }
                    // A swipe is recognised only when it goes left beyond the slop and is more
                    // than 1.5 times as wide as it is tall. dx=-30, dy=15 qualifies (30 > 22.5),
                    // while dx=-30, dy=25 does not (30 < 37.5). After that, the parent is told not
                    // to intercept, so scrolling cannot take over the gesture.
                    if (!quer && dx < -kipp && Math.abs(dx) > Math.abs(dy) * 1.5f) {
                        quer = true; v.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    // min(0, dx) keeps the row from sliding right of its resting place.
                    if (quer) v.setTranslationX(Math.min(0, dx));
                    return true;
                }
                case MotionEvent.ACTION_UP: {
                    v.setPressed(false);
                    float dx = e.getRawX() - x0;
                    if (quer) {
                        // The row always slides back, and the action fires only if the release
                        // point is more than 90 dp left of the start: 100 dp triggers it, 80 dp
                        // does not.
                        v.animate().translationX(0).setDuration(180).start();
                        if (dx < -schwelle) beiWisch.run();
                    } else if (!bewegt) {
                        // A touch that never left the slop becomes a click, which reaches the
                        // row's OnClickListener.
                        v.performClick();
                    }
                    return true;
                }
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture clears the pressed state and slides the row back without
                    // running the action.
                    v.setPressed(false); v.animate().translationX(0).setDuration(180).start();
                    return true;
                }
                return false;
            }
        });
        return packung;
    }

    private static void loeschenFragen(final MainActivity a, final Daten.Beleg b) {
        String was = b.istRapport ? "Rapport" : "Tagesbericht";
        // A locked entry gets only an explanatory toast and no dialog.
        if (b.gesperrt) {
            Toast.makeText(a, was + " kann nicht gelöscht werden, da " +
                (b.istRapport ? "der Rapport" : "der Tagesbericht") + " festgesetzt wurde.",
                Toast.LENGTH_LONG).show();
            return;
        }
        new AlertDialog.Builder(a).setTitle(was + " löschen?")
            .setMessage("„" + (b.titel != null && b.titel.length() > 0 ? b.titel : b.datum) + "“ wird in der App gelöscht" +
                        (b.gesendet ? " und auch in Kontorix entfernt, solange das Büro ihn noch nicht geprüft hat." : "."))
            .setNegativeButton("Nein", null)
            .setPositiveButton("Löschen", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    // ok is false both when there is no database and when the delete fails.
                    boolean ok = MainActivity.db != null && MainActivity.db.belegLoeschen(b.id, b.istRapport);
                    if (ok) {
                        // Only after a successful delete is the key "RAPPORT|id" or
                        // "TAGESBERICHT|id" recorded and sending of deletions started.
                        Konfig.loeschungMerken(a, (b.istRapport ? "RAPPORT|" : "TAGESBERICHT|") + b.id, true);
                        MXDienst.loeschungenSenden(a);
                    }
                    Toast.makeText(a, ok ? was + " gelöscht" : "Konnte nicht gelöscht werden.", Toast.LENGTH_SHORT).show();
                    // The page is redrawn whether or not the delete worked.
                    a.neuZeichnen();
                }
            }).show();
    }
}
