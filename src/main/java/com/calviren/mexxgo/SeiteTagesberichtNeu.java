/*
 * Lists workers and/or devices from the database, lets the user tap rows to toggle them in the
 * shared selection Daten.tbAuswahl, and reorder rows by dragging before handing the chosen ones,
 * in display order, to SeiteTagesberichtZeit. inhalt builds a search field and a scrolling list,
 * loads reihenfolge from the database, sorts it by the order remembered in merkeOrdnung, and
 * neuAufbauen creates one row per resource that matches the filter. A drag starts on a touch of
 * the row's handle or a long press and is marked by ziehHuelle. Move events then swap neighbouring
 * rows live, and autoLauf scrolls while the finger is near an edge. On release reihenfolgeAusListe
 * copies the view order back into reihenfolge and merkeOrdnung; while a search filter is active,
 * dragging is off and the handle is hidden.
 */
package com.calviren.mexxgo;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/** Mitarbeiter (oder Geräte) auswählen, dann zur Zeiteingabe. Ziehen = Reihenfolge. */
class SeiteTagesberichtNeu extends Seite {
    /**
     * Static, so it is shared by every instance of this page and outlives it: holds resource ids
     * in the order of the last completed drag, and inhalt sorts the loaded list by it.
     */
    private static final List<String> merkeOrdnung = new ArrayList<>();

    /** 0 = neuer Bericht (Auswahl wird geleert), 1 = für den Beleg ziel (Auswahl wird geleert),
     *  2 = bestehende Auswahl bearbeiten, „Fertig“ kehrt zurück. */
    private final int modus;
    /**
     * When non-null, each row shows how many entries the resource already has in this document,
     * and in mode 1 it is passed on to the time entry page.
     */
    private final Daten.Beleg ziel;
    /**
     * Three-way switch: null passes true for both flags to ressourcen, while TRUE and FALSE each
     * pass one true and one false flag; the title reads "Geräte" only for TRUE.
     */
    private final Boolean nurGeraete;
    /**
     * Kept because neuAufbauen is also called from the search callback, which has no activity
     * parameter; null until inhalt runs, and neuAufbauen does nothing before that.
     */
    private MainActivity akt;
    private LinearLayout liste;
    private ScrollView roll;       // scrollt beim Ziehen am Rand mit
    /**
     * Non-null exactly while a drag is in progress; the touch handlers and autoLauf use it to
     * decide whether to act.
     */
    private View ziehHuelle;       // gerade gezogene Zeile
    /**
     * Raw screen Y of the finger, not list-relative, so it stays valid while the scroll view
     * moves.
     */
    private float letzteY;
    /**
     * Pixels scrolled per animation frame; positive scrolls down, negative up, 0 stops
     * auto-scrolling.
     */
    private int autoTempo = 0;
    /**
     * Prevents posting a second autoLauf while one is already rescheduling itself.
     */
    private boolean autoLaeuft = false;

    // Anzeigereihenfolge; wird beim Ziehen umsortiert
    private final List<Daten.Ressource> reihenfolge = new ArrayList<>();

    /**
     * Runs once per animation frame and reposts itself until the drag ends or the finger leaves
     * the edge zone, at which point it clears autoLaeuft.
     */
    private final Runnable autoLauf = new Runnable() {
        @Override
        public void run() {
            if (ziehHuelle == null || autoTempo == 0 || roll == null) {
                autoLaeuft = false;
                return;
            }
            roll.scrollBy(0, autoTempo);
            // The finger is still on screen, but the content has moved under it, so the target
            // position has to be checked again with the same Y.
            verschiebeLive(letzteY);   // käme eine neue Zeile herein, sortiert sie nach
            roll.postOnAnimation(this);
        }
    };
    private String filter = "";
    private View suchBox;

    @Override boolean darfNeuAufbauen() { return false; }

    SeiteTagesberichtNeu(int modus, Daten.Beleg ziel, Boolean nurGeraete) {
        this.modus = modus;
        this.ziel = ziel;
        this.nurGeraete = nurGeraete;
        // Modes 0 and 1 start with an empty selection; mode 2 keeps the existing selection for
        // editing.
        if (modus == 0 || modus == 1) Daten.tbAuswahl.clear();
    }

    SeiteTagesberichtNeu() { this(0, null, null); }

    /** Vorwahl aus letzter Auswahl übernehmen */
    SeiteTagesberichtNeu(android.content.Context c) {
        this(0, null, null);
        // Runs after the delegating constructor has cleared the selection, so the result is
        // exactly the last saved choice.
        Daten.tbAuswahl.addAll(Konfig.tbLetzteAuswahl(c));
    }

    @Override String titel() { return modus == 0 ? "" : (Boolean.TRUE.equals(nurGeraete) ? "Geräte" : "Mitarbeiter"); }
    @Override String rechtsText() { return modus == 2 ? "Fertig" : "+"; }

    @Override void rechtsAktion(MainActivity m) {
        if (modus == 2) { m.zurueck(); return; }
        // The time entry page needs at least one resource, so an empty selection only shows a
        // hint.
        if (Daten.tbAuswahl.isEmpty()) {
            Toast.makeText(m, "Bitte zuerst mindestens eine Ressource wählen.", Toast.LENGTH_SHORT).show();
            return;
        }
        List<Daten.Ressource> gewaehlt = new ArrayList<>();
        // Iterating reihenfolge rather than the selection set makes the passed list follow the
        // dragged display order; selected ids that are not in the current list are left out.
        for (Daten.Ressource x : reihenfolge) if (Daten.tbAuswahl.contains(x.id)) gewaehlt.add(x);
        m.schiebe(modus == 1
                ? new SeiteTagesberichtZeit(gewaehlt, ziel)
                : new SeiteTagesberichtZeit(gewaehlt));
    }

    @Override View inhalt(final MainActivity m) {
        akt = m;
        // The search box is created anew below, so an old filter would no longer match what it
        // shows.
        filter = "";
        LinearLayout wurzel = new LinearLayout(m);
        wurzel.setOrientation(LinearLayout.VERTICAL);
        wurzel.setBackgroundColor(Color.WHITE);

        suchBox = UI.suchfeld(m, new Runnable() {
            // Each change to the search text rebuilds the whole list, which also recomputes
            // whether the drag handles are visible.
            @Override public void run() { filter = UI.suchtext(suchBox); neuAufbauen(); }
        });
        wurzel.addView(suchBox);

        roll = new ScrollView(m);
        roll.setBackgroundColor(Color.WHITE);
        // Height 0 with weight 1 lets the list take all space below the search box.
        roll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        liste = new LinearLayout(m);
        liste.setOrientation(LinearLayout.VERTICAL);
        reihenfolge.clear();
        // Without a database the list stays empty and neuAufbauen shows the "no resources"
        // message.
        if (MainActivity.db != null) reihenfolge.addAll(MainActivity.db.ressourcen(!Boolean.TRUE.equals(nurGeraete), !Boolean.FALSE.equals(nurGeraete)));
        // gemerkte Reihenfolge aus dieser Sitzung wiederherstellen
        if (!merkeOrdnung.isEmpty()) {
            // Example: merkeOrdnung [7, 3] and loaded ids 3, 5, 7 give 7, 3, 5; ids not in
            // merkeOrdnung get MAX_VALUE and, because Collections.sort is stable, keep their
            // database order at the end.
            Collections.sort(reihenfolge, new Comparator<Daten.Ressource>() {
                @Override public int compare(Daten.Ressource a, Daten.Ressource b) {
                    int ia = merkeOrdnung.indexOf(a.id), ib = merkeOrdnung.indexOf(b.id);
                    if (ia < 0) ia = Integer.MAX_VALUE;
                    if (ib < 0) ib = Integer.MAX_VALUE;
                    return ia < ib ? -1 : ia > ib ? 1 : 0;
                }
            });
        }
        neuAufbauen();
        roll.addView(liste);
        wurzel.addView(roll);
        return wurzel;
    }

    /** Suchfilter (Mehrbegriffe, Groß/Klein egal). Bei aktivem Filter ist das Ziehen aus. */
    private boolean passt(Daten.Ressource r) {
        // Every whitespace-separated term must occur in the name; e.g. filter "an mü" matches
        // "Anna Müller" because both "an" and "mü" are substrings of the lower-cased name.
        if (filter == null || filter.trim().length() == 0) return true;
        String f = filter.trim().toLowerCase(java.util.Locale.GERMANY);
        String name = (r.name == null ? "" : r.name.toLowerCase(java.util.Locale.GERMANY));
        for (String teil : f.split("\\s+")) if (teil.length() > 0 && !name.contains(teil)) return false;
        return true;
    }

    /**
     * Reordering is only possible on the full, unfiltered list, which reihenfolgeAusListe relies
     * on.
     */
    private boolean ziehenErlaubt() { return filter == null || filter.trim().length() == 0; }

    /** Zeile: Auswahlkreis links, Ziehgriff rechts; Ziehen per Griff oder langem Drücken. */
    private View zeile(final MainActivity m, final Daten.Ressource r) {
        LinearLayout innen = new LinearLayout(m);
        innen.setOrientation(LinearLayout.HORIZONTAL);
        innen.setGravity(Gravity.CENTER_VERTICAL);
        innen.setPadding(UI.dp(m, 14), UI.dp(m, 6), 0, UI.dp(m, 6));
        innen.setMinimumHeight(UI.dp(m, 48));
        // Auswahlkreis: nicht angehakt = leerer Ring,
        // angehakt = blauer Kreis mit weißem Häkchen + grau hinterlegte Zeile
        final TextView chk = new TextView(m);
        chk.setGravity(Gravity.CENTER);
        chk.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        chk.setTypeface(chk.getTypeface(), android.graphics.Typeface.BOLD);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(UI.dp(m, 22), UI.dp(m, 22));
        clp.rightMargin = UI.dp(m, 12);
        chk.setLayoutParams(clp);
        innen.addView(chk);
        // Symbol Gerät/Mitarbeiter
        android.widget.ImageView ic = new android.widget.ImageView(m);
        ic.setImageResource(r.geraet ? R.drawable.sym_res_geraet : R.drawable.sym_res_mitarbeiter);
        ic.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(UI.dp(m, 26), UI.dp(m, 26));
        ilp.rightMargin = UI.dp(m, 12);
        ic.setLayoutParams(ilp);
        innen.addView(ic);
        // Anzahl der Einträge dieser Ressource im Zielbeleg hinter dem Namen
        int eintraegeImBeleg = (ziel != null && MainActivity.db != null) ? MainActivity.db.ressourceImBericht(ziel.id, r.id) : 0;
        TextView namen = UI.text(m, r.name + (eintraegeImBeleg > 0 ? "  (" + eintraegeImBeleg + ")" : ""), 17, Color.BLACK, false);
        namen.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        innen.addView(namen);
        // Ziehgriff rechts, bei aktivem Filter unsichtbar
        TextView griff = UI.text(m, "≡", 17, 0xFFC0C0C0, false);
        griff.setGravity(Gravity.CENTER);
        griff.setLayoutParams(new LinearLayout.LayoutParams(UI.dp(m, 48), LinearLayout.LayoutParams.MATCH_PARENT));
        // INVISIBLE rather than GONE keeps the 48dp slot, so names line up the same way with and
        // without a filter.
        if (!ziehenErlaubt()) griff.setVisibility(View.INVISIBLE);
        innen.addView(griff);

        // Zeile = Behälter (Auswahlfarbe) mit Zeileninhalt oben + Trennlinie unten
        final LinearLayout huelle = new LinearLayout(m);
        huelle.setOrientation(LinearLayout.VERTICAL);
        huelle.setBackgroundColor(Color.WHITE);
        huelle.addView(innen);
        huelle.addView(UI.linie(m));
        // Reflects a selection that was already present, e.g. in mode 2 or one restored from the
        // last selection.
        stelleAuswahlDar(m, huelle, chk, Daten.tbAuswahl.contains(r.id));
        // Antippen schaltet die Auswahl um
        innen.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The selection set, not the view, is the source of truth; the display is updated
                // with the new value.
                boolean an = Daten.tbAuswahl.contains(r.id);
                if (an) Daten.tbAuswahl.remove(r.id);
                else Daten.tbAuswahl.add(r.id);
                stelleAuswahlDar(m, huelle, chk, !an);
            }
        });
        // The tag marks this wrapper as a resource row, so verschiebeLive and reihenfolgeAusListe
        // can skip the top divider and the empty-list text.
        huelle.setTag(r);
        // Griff: direkt ziehen ab Berührung
        griff.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent e) {
                if (!ziehenErlaubt()) return false;
                // The handle starts the drag on the first touch without waiting for a long press,
                // and returning true keeps the following move and up events coming to it.
                if (e.getActionMasked() == MotionEvent.ACTION_DOWN) { startZiehen(m, huelle, v, e.getRawY()); return true; }
                return ziehEreignis(m, huelle, v, e);
            }
        });
        // Zeile: Fingerposition merken; nach langem Drücken Ziehen weiterleiten
        innen.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent e) {
                // Always records Y, because onLongClick receives no coordinates and startZiehen
                // needs the press position.
                letzteY = e.getRawY();
                // Returns false until a drag has started on this row, so normal taps and long
                // clicks still reach their listeners.
                return ziehHuelle == huelle && ziehEreignis(m, huelle, v, e);
            }
        });
        // langes Drücken auf der Zeile startet ebenfalls das Ziehen
        innen.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) {
                // Ignored while filtering or while another row is already being dragged.
                if (!ziehenErlaubt() || ziehHuelle != null) return false;
                startZiehen(m, huelle, v, letzteY);
                return true;
            }
        });
        return huelle;
    }

    /** Auswahlzustand an Zeile und Auswahlkreis darstellen */
    private void stelleAuswahlDar(MainActivity m, LinearLayout huelle, TextView chk, boolean an) {
        huelle.setBackgroundColor(an ? 0xFFD9D9D9 : Color.WHITE);
        if (an) {
            GradientDrawable kr = new GradientDrawable();
            kr.setShape(GradientDrawable.OVAL);
            kr.setColor(0xFF007AFF);
            chk.setBackground(kr);
            chk.setText("✓");
            chk.setTextColor(Color.WHITE);
        } else {
            GradientDrawable kr = new GradientDrawable();
            kr.setShape(GradientDrawable.OVAL);
            kr.setColor(Color.TRANSPARENT);
            kr.setStroke(UI.dp(m, 1.5f), 0xFFB8B8B8);
            chk.setBackground(kr);
            chk.setText("");
        }
    }

    private void startZiehen(MainActivity m, View huelle, View griff, float y) {
        ziehHuelle = huelle;
        letzteY = y;
        huelle.setAlpha(0.85f);
        huelle.setElevation(UI.dp(m, 6));
        huelle.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        // ScrollView nicht die Berührung wegnehmen lassen
        android.view.ViewParent p = griff.getParent();
        // Stops ancestors, including the ScrollView, from taking over the gesture as a scroll
        // while the finger moves.
        if (p != null) p.requestDisallowInterceptTouchEvent(true);
    }

    private boolean ziehEreignis(MainActivity m, View huelle, View griff, MotionEvent e) {
        // Events from a row that is not the one being dragged are not handled here.
        if (ziehHuelle != huelle) return false;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                letzteY = e.getRawY();
                verschiebeLive(letzteY);
                // Recomputed on every move, so leaving the edge zone sets it to 0 and autoLauf
                // stops itself.
                autoTempo = randTempo(m, letzteY);
                if (autoTempo != 0 && !autoLaeuft) { autoLaeuft = true; roll.postOnAnimation(autoLauf); }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                ViewParent p = griff.getParent();
                // Gives scrolling back to the ScrollView for the next gesture.
                if (p != null) p.requestDisallowInterceptTouchEvent(false);
                autoTempo = 0;
                huelle.setAlpha(1);
                huelle.setElevation(0);
                griff.setPressed(false);
                ziehHuelle = null;
                // Commits the live view order only at release; during the drag only the views are
                // moved.
                reihenfolgeAusListe();
                return true;
        }
        // Other actions such as extra pointers are consumed so the drag is not interrupted.
        return true;
    }

    /** Randbereich des sichtbaren Scrollrechtecks: je näher am Rand, desto schneller (px/Takt). */
    private int randTempo(MainActivity m, float y) {
        if (roll == null) return 0;
        int[] rahmen = new int[2];
        roll.getLocationOnScreen(rahmen);
        float zone = UI.dp(m, 72);
        float oben = rahmen[1], unten = rahmen[1] + roll.getHeight();
        float max = UI.dp(m, 18);
        if (y > unten - zone) return Math.max(1, Math.round(max * Math.min(1f, (y - (unten - zone)) / zone)));
        if (y < oben + zone) return -Math.max(1, Math.round(max * Math.min(1f, ((oben + zone) - y) / zone)));
        return 0;
    }

    /** Live-Umsortieren zur Zielposition unter dem Finger */
    private void verschiebeLive(float y) {
        if (ziehHuelle == null || liste == null) return;
        // Child positions are stale while a layout is pending, so comparing against them could
        // swap the wrong rows.
        if (liste.isLayoutRequested()) return;   // Layout steht noch aus
        int[] rahmen = new int[2];
        liste.getLocationOnScreen(rahmen);
        // Converts screen Y into the list's own coordinates, in which getTop and getBottom of the
        // rows are measured.
        float lokal = y - rahmen[1];
        int i = indexInListe(ziehHuelle);
        if (i < 0) return;
        // nach oben: mit der Zeile darüber tauschen (Index 0 ist die Trennlinie)
        if (lokal < ziehHuelle.getTop() && i > 1) {
            View vor = liste.getChildAt(i - 1);
            if (vor.getTag() instanceof Daten.Ressource && lokal < vor.getTop() + vor.getHeight() / 2f) {
                liste.removeView(vor);
                // Removing vor shifts the dragged row from i to i - 1, so inserting at i places
                // vor directly after it.
                liste.addView(vor, i);   // rückt unter die gezogene Zeile
            }
        } else if (lokal > ziehHuelle.getBottom() && i < liste.getChildCount() - 1) {
            View nach = liste.getChildAt(i + 1);
            if (nach.getTag() instanceof Daten.Ressource && lokal > nach.getTop() + nach.getHeight() / 2f) {
                liste.removeView(nach);
                // Removing nach leaves the dragged row at i, so inserting at i pushes it to i + 1.
                liste.addView(nach, i);  // rückt über die gezogene Zeile
            }
        }
    }

    private int indexInListe(View v) {
        for (int i = 0; i < liste.getChildCount(); i++) if (liste.getChildAt(i) == v) return i;
        return -1;
    }

    /** Nach Loslassen: die neue Anzeigereihenfolge in reihenfolge und merkeOrdnung übernehmen */
    private void reihenfolgeAusListe() {
        List<Daten.Ressource> neu = new ArrayList<>();
        for (int i = 0; i < liste.getChildCount(); i++) {
            Object t = liste.getChildAt(i).getTag();
            if (t instanceof Daten.Ressource) neu.add((Daten.Ressource) t);
        }
        // Rows are missing when a filter is applied, so the order is only stored when the list
        // holds every resource.
        if (neu.size() == reihenfolge.size()) {
            reihenfolge.clear();
            reihenfolge.addAll(neu);
            merkeOrdnung.clear();
            for (Daten.Ressource r : neu) merkeOrdnung.add(r.id);
        }
    }

    /** Ressourcen-Liste in Anzeigereihenfolge neu aufbauen */
    private void neuAufbauen() {
        if (liste == null || akt == null) return;
        liste.removeAllViews();
        // This divider is always child 0, which is why verschiebeLive never moves a row above
        // index 1.
        liste.addView(UI.linie(akt));
        int treffer = 0;
        for (Daten.Ressource r : reihenfolge) {
            if (!passt(r)) continue;
            liste.addView(zeile(akt, r));
            treffer++;
        }
        // Distinguishes an empty database from a filter with no matches, so the hint tells the
        // user which case applies.
        if (treffer == 0) {
            String t = reihenfolge.isEmpty()
                    ? "Keine Mitarbeiter oder Geräte in der Datenbank."
                    : "Kein Treffer für \u201E" + filter.trim() + "\u201C.";
            TextView lz = UI.text(akt, t, 14, 0xFF808080, false);
            lz.setGravity(Gravity.CENTER);
            lz.setPadding(UI.dp(akt, 20), UI.dp(akt, 30), UI.dp(akt, 20), UI.dp(akt, 30));
            liste.addView(lz);
        }
    }
}
