/*
 * Lists wage types under a search field. Tapping a row writes the chosen type into the target
 * document and goes back. The star on a row sets or clears the default wage type kept in `Konfig`.
 * `fuelle` rebuilds the box after every search change and every star tap, reading the list again
 * through `liste()` each time.
 */
package com.calviren.mexxgo;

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
import java.util.Locale;

/** Lohnartenwahl mit Standard-Stern:
    Klick uebernimmt, Stern setzt/entfernt die Standard-Lohnart. */
class SeiteLohnartWahl extends Seite {
    /**
     * Receives `lohnart` and `lohnartObj` when a row is tapped.
     */
    private final Daten.Beleg ziel;

    SeiteLohnartWahl(Daten.Beleg ziel) { this.ziel = ziel; }

    String titel() { return "Lohnart"; }

    /**
     * Without a database the list is empty, so the page shows only the search field.
     */
    private List<Daten.Lohnart> liste() {
        return MainActivity.db != null ? MainActivity.db.lohnartenAuswahl() : new ArrayList<Daten.Lohnart>();
    }

    View inhalt(final MainActivity a) {
        ScrollView sv = new ScrollView(a);
        sv.setBackgroundColor(Color.WHITE);
        LinearLayout wurzel = new LinearLayout(a);
        wurzel.setOrientation(LinearLayout.VERTICAL);
        final LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);

        View sf = UI.suchfeld(a, new Runnable() { public void run() { } });
        ((EditText) sf.getTag()).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int st, int co, int af) { }
            public void onTextChanged(CharSequence s, int st, int be, int co) { }
            public void afterTextChanged(Editable s) { fuelle(a, box, s.toString().trim()); }
        });
        wurzel.addView(sf);
        wurzel.addView(UI.linie(a));
        wurzel.addView(box);
        fuelle(a, box, "");
        sv.addView(wurzel);
        return sv;
    }

    /**
     * The filter is lowercased with the German locale and matched as a substring of name plus
     * number. Trimming is left to the caller.
     */
    private void fuelle(final MainActivity a, final LinearLayout boxRef, String filter) {
        boxRef.removeAllViews();
        final String q = filter == null ? "" : filter.toLowerCase(Locale.GERMANY);
        for (final Daten.Lohnart lo : liste()) {
            if (q.length() > 0) {
                String hay = (lo.name + " " + lo.nummer).toLowerCase(Locale.GERMANY);
                if (!hay.contains(q)) continue;
            }
            LinearLayout z = new LinearLayout(a);
            z.setOrientation(LinearLayout.HORIZONTAL);
            z.setGravity(Gravity.CENTER_VERTICAL);
            z.setBackgroundColor(Color.WHITE);
            z.setPadding(UI.dp(a, 16), UI.dp(a, 12), UI.dp(a, 14), UI.dp(a, 12));
            String nr = lo.nummer == null ? "" : lo.nummer.trim();
            // For example, number " 100 " and name "Lohn" display as "100 Lohn". A null or blank
            // number shows only the name.
            String anzeige = (nr.length() > 0 ? nr + " " : "") + lo.name;
            LinearLayout info = new LinearLayout(a);
            info.setOrientation(LinearLayout.VERTICAL);
            info.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            info.addView(UI.text(a, anzeige, 17, Color.BLACK, false));
            z.addView(info);
            // The default is stored as "id|name". The prefix includes the bar, so id "1" does not
            // match a stored "12|…".
            final boolean istStd = Konfig.lohnartStandard(a).startsWith(lo.id + "|");
            TextView stern = UI.text(a, istStd ? "★" : "☆", 30, istStd ? 0xff007AFF : 0xffC0C0C0, false);
            stern.setPadding(UI.dp(a, 14), 0, UI.dp(a, 4), 0);
            stern.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                // Tapping a filled star stores an empty string, which clears the default.
                // Otherwise this type replaces any earlier default, and the rebuild keeps the
                // current filter.
                Konfig.setLohnartStandard(a, istStd ? "" : lo.id + "|" + lo.name);
                Toast.makeText(a, istStd ? "Standard entfernt" : lo.name + " ist jetzt die Standard-Lohnart",
                        Toast.LENGTH_SHORT).show();
                fuelle(a, boxRef, q);
            } });
            z.addView(stern);
            z.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                ziel.lohnart = lo.name; ziel.lohnartObj = lo; a.zurueck();
            } });
            boxRef.addView(z);
            boxRef.addView(UI.linie(a));
        }
    }
}
