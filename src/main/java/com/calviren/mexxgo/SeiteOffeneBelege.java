/*
 * Lists every entry still waiting for transfer: the open documents from MainActivity.db plus the
 * photos whose ids Konfig.fotosOffen returns. Each row has its own send button, and a final button
 * sends them all. inhalt gathers the entries, zeile builds one row per entry, and senden chooses
 * the transfer call by kind: photo, working time or report. Every send first goes through
 * MXDienst.verbundenDann. The result callbacks show a toast and call a.neuZeichnenWennOben with
 * this page.
 */
package com.calviren.mexxgo;

import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/** Offene Belege: was noch auf die Übertragung an die Zentrale wartet,
 *  jeweils mit "Senden" (nur online möglich). */
class SeiteOffeneBelege extends Seite {
    @Override String titel() { return "Offene Belege"; }

    @Override View inhalt(final MainActivity a) {
        ScrollView scroll = new ScrollView(a);
        LinearLayout panel = new LinearLayout(a);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(0xFFEFEFF4);
        panel.addView(UI.linie(a));

        // Without a database the list stays empty and the photo loop below is skipped as well, so
        // the page shows only the empty message.
        List<Daten.OffenerBeleg> offen = MainActivity.db != null
            ? MainActivity.db.offeneBelege() : new ArrayList<Daten.OffenerBeleg>();
        if (MainActivity.db != null) for (String bid : Konfig.fotosOffen(a)) {
            String[] fi = MainActivity.db.bildMobilInfo(bid);
            // Photo ids with no info in the database are dropped. Otherwise element 0 of the info
            // becomes the title and element 1 the date.
            if (fi == null) continue;
            Daten.OffenerBeleg fz = new Daten.OffenerBeleg();
            fz.typ = "Foto"; fz.istFoto = true; fz.id = bid; fz.titel = fi[0]; fz.datum = fi[1];
            offen.add(fz);
        }
        // When nothing is open the page ends here, so the send-all button never appears for an
        // empty list.
        if (offen.isEmpty()) {
            TextView leer = UI.text(a, "Alles \u00fcbertragen \u2014 keine offenen Belege.", 14, 0xFF808080, false);
            leer.setGravity(Gravity.CENTER);
            leer.setPadding(UI.dp(a, 20), UI.dp(a, 50), UI.dp(a, 20), UI.dp(a, 50));
            panel.addView(leer);
            scroll.addView(panel); return scroll;
        }
        for (final Daten.OffenerBeleg obj : offen) panel.addView(zeile(a, obj));

        // Alle offenen Belege auf einmal senden.
        panel.addView(abstand(a, 18));
        final TextView alle = new TextView(a);
        alle.setText("Alle an die Zentrale senden");
        alle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        alle.setTextColor(0xFFFFFFFF);
        alle.setTypeface(alle.getTypeface(), android.graphics.Typeface.BOLD);
        alle.setGravity(Gravity.CENTER);
        GradientDrawable btnBg = new GradientDrawable();
        btnBg.setColor(0xFF007AFF); btnBg.setCornerRadius(UI.dp(a, 12));
        alle.setBackground(btnBg);
        alle.setPadding(0, UI.dp(a, 16), 0, UI.dp(a, 16));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bp.leftMargin = UI.dp(a, 16); bp.rightMargin = UI.dp(a, 16);
        alle.setLayoutParams(bp);
        alle.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                MXDienst.verbundenDann(a, new Runnable() {
                    @Override public void run() {
                        // Calls senden once for each entry collected when the page was built, then
                        // calls MXDienst.nachsendenAlles with true. Entries already in transfer
                        // are turned away by senden with a toast.
                        for (Daten.OffenerBeleg obj : offen) senden(a, obj);
                        MXDienst.nachsendenAlles(a, true);
                    }
                });
            }
        });
        panel.addView(alle);
        panel.addView(abstand(a, 24));

        scroll.addView(panel); return scroll;
    }

    private View zeile(final MainActivity a, final Daten.OffenerBeleg o) {
        LinearLayout z = new LinearLayout(a);
        z.setOrientation(LinearLayout.HORIZONTAL);
        z.setGravity(Gravity.CENTER_VERTICAL);
        z.setBackgroundColor(0xFFFFFFFF);
        z.setPadding(UI.dp(a, 16), UI.dp(a, 11), UI.dp(a, 14), UI.dp(a, 11));

        LinearLayout links = new LinearLayout(a);
        links.setOrientation(LinearLayout.VERTICAL);
        links.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Small grey header line that joins the type and the date with a middle dot, for example
        // "Foto" plus the date taken from the photo info.
        links.addView(UI.text(a, o.typ + "  \u00B7  " + o.datum, 10, 0xFFAAAAAA, false));
        links.addView(UI.text(a, o.titel, 17, 0xFF000000, false));
        z.addView(links);

        TextView btn = UI.text(a, "Senden", 13, 0xFF007AFF, true);
        btn.setPadding(UI.dp(a, 10), UI.dp(a, 6), UI.dp(a, 10), UI.dp(a, 6));
        btn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // Erst verbinden, dann senden.
            MXDienst.verbundenDann(a, new Runnable() { @Override public void run() { senden(a, o); } });
        }});
        z.addView(btn);

        // Antippen öffnet die Zeiterfassung bzw. den Beleg.
        z.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // A row that is neither working time nor has a beleg ignores the tap; only its send
            // button acts.
            if (o.istAZ) a.schiebe(new SeiteZeiterfassung());
            else if (o.beleg != null) a.schiebe(new SeiteRapportDetail(o.beleg));
        }});

        LinearLayout zeile = new LinearLayout(a);
        zeile.setOrientation(LinearLayout.VERTICAL);
        zeile.addView(z);
        zeile.addView(UI.linie(a));
        return zeile;
    }

    private void senden(final MainActivity a, final Daten.OffenerBeleg o) {
        if (MainActivity.db == null) return;
        // Stops a second transfer of the same id from starting while one is still running.
        if (MXDienst.istUnterwegs(o.id)) { toast(a, "Wird gerade \u00fcbertragen \u2026"); return; }
        // Each branch reads the boolean result of its MXDienst call. False means no transfer was
        // started and shows the offline toast. True shows the in-progress toast, and the callback
        // reports the outcome later.
        if (o.istFoto) {
            if (!MXDienst.fotoSenden(a, o.id, new MXDienst.Rueckmeldung() {
                @Override public void fertig(String fehler) {
                    toast(a, fehler == null ? "Foto an die Zentrale \u00fcbertragen \u2713"
                                            : "Foto-\u00dcbertragung fehlgeschlagen: " + fehler);
                    // The photo callback only redraws. Unlike the other kinds, it does not mark
                    // anything sent or reload data here.
                    a.neuZeichnenWennOben(SeiteOffeneBelege.this);
                }})) toast(a, "Nur mit Online-Verbindung m\u00f6glich.");
            else toast(a, "Wird \u00fcbertragen \u2026");
            return;
        }
        if (o.istAZ) {
            if (!MXDienst.azSenden(o.id, new MXDienst.Rueckmeldung() {
                @Override public void fertig(String s) {
                    // A null error string means success. The entry is marked sent under its type
                    // and id before MainActivity.datenLaden reloads and the page is redrawn.
                    if (s == null) { MainActivity.db.markiereGesendet(o.typ, o.id);
                        toast(a, "Arbeitszeit an die Zentrale \u00fcbertragen \u2713"); }
                    else toast(a, "\u00dcbertragung fehlgeschlagen: " + s);
                    MainActivity.datenLaden(); a.neuZeichnenWennOben(SeiteOffeneBelege.this); }
            })) toast(a, "Nur mit Online-Verbindung m\u00f6glich.");
            else toast(a, "Wird \u00fcbertragen \u2026");
            return;
        }
        // This branch requires o.beleg to be set, because its id and istRapport select the
        // positions that are sent along with the document.
        if (!MXDienst.rapportSenden(o.beleg, MainActivity.db.rapportPositionen(o.beleg.id, o.beleg.istRapport),
                new MXDienst.Rueckmeldung() {
            @Override public void fertig(String s) {
                if (s == null) { MainActivity.db.markiereGesendet(o.typ, o.id);
                    toast(a, o.typ + " an die Zentrale \u00fcbertragen \u2713"); }
                else toast(a, "\u00dcbertragung fehlgeschlagen: " + s);
                MainActivity.datenLaden(); a.neuZeichnenWennOben(SeiteOffeneBelege.this); }
        })) toast(a, "Nur mit Online-Verbindung m\u00f6glich.");
        else toast(a, "Wird \u00fcbertragen \u2026");
    }

    private void toast(MainActivity a, String t) {
        Toast.makeText(a, t, Toast.LENGTH_SHORT).show();
    }

    /**
     * Empty view with a fixed height in dp, used as vertical spacing before and after the send-all
     * button.
     */
    private View abstand(MainActivity a, int dp) {
        View s = new View(a);
        s.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UI.dp(a, dp)));
        return s;
    }
}
