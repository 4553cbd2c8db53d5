package com.calviren.mexxgo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/** Gemeinsame Bausteine der Oberfläche: Maße, Texte, Linien, deutsche Zahlen, Suchfeld,
 *  Zeitrad und die Abstände zu den Systemleisten. */
final class UI {
    private UI() {}

    /** Systemleisten in px, von MainActivity aus den Window-Insets gesetzt. */
    static int untenInset;
    static int obenInset;

    /** dp → px. */
    static int dp(Context c, float dp) {
        return Math.round(dp * c.getResources().getDisplayMetrics().density);
    }

    /** Neuer TextView; Größe in dp, Farbe ARGB, fett auf Wunsch. Mehrzeilig bleibt möglich. */
    static TextView text(Context c, String text, float groesse, int farbe, boolean fett) {
        TextView t = new TextView(c);
        t.setText(text);
        t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, groesse);
        t.setTextColor(farbe);
        if (fett) t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    /** Hellgraue Haarlinie über die volle Breite; bringt ihre LayoutParams selbst mit. */
    static View linie(Context c) {
        View v = new View(c);
        v.setBackgroundColor(0xFFC8C7CC);
        v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Math.max(1, dp(c, 0.5f))));
        return v;
    }

    // ── Zahlen im deutschen Format ──

    /** Anzeige: Dezimalkomma, Tausenderpunkte, höchstens 2 Nachkommastellen, ohne Nullen am Ende. */
    static String zahl(double d) {
        String s = new DecimalFormat("#,##0.##", new DecimalFormatSymbols(Locale.GERMANY)).format(d);
        return "-0".equals(s) ? "0" : s;   // kleine negative Reste nicht als „-0“ zeigen
    }

    /** Für ein Eingabefeld: Dezimalkomma, ohne Tausenderpunkte; zahlLesen liest es zurück. */
    static String zahlEingabe(double d) {
        DecimalFormat f = new DecimalFormat("0.######", new DecimalFormatSymbols(Locale.GERMANY));
        f.setGroupingUsed(false);
        return f.format(d);
    }

    /** Liest eine Eingabe. Mit Komma gilt das deutsche Format („1.234,5“), sonst der Punkt als
     *  Dezimaltrenner. Was sich nicht lesen lässt (auch null und ""), ergibt 0. */
    static double zahlLesen(String s) {
        if (s == null) return 0;
        String t = s.trim();
        if (t.indexOf(',') >= 0) t = t.replace(".", "").replace(',', '.');
        try {
            double d = Double.parseDouble(t);
            return Double.isNaN(d) || Double.isInfinite(d) ? 0 : d;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Zahlenfeld nimmt auch das Dezimalkomma an; Text, Eingabeart und Beobachter bleiben. */
    static void dezimalFeld(EditText e) {
        int typ = e.getInputType();
        e.setKeyListener(DigitsKeyListener.getInstance("0123456789,.-"));
        e.setRawInputType(typ);
    }

    // ── Suchfeld ──

    /** Suchleiste; getTag() der Rückgabe ist das EditText. beiAenderung läuft nach jeder
     *  Änderung des Textes, nicht schon beim Aufbau. */
    static View suchfeld(Context c, final Runnable beiAenderung) {
        LinearLayout rahmen = new LinearLayout(c);
        rahmen.setOrientation(LinearLayout.VERTICAL);
        rahmen.setBackgroundColor(0xFFF7F7F7);
        rahmen.setPadding(dp(c, 8), dp(c, 6), dp(c, 8), dp(c, 6));

        EditText feld = new EditText(c);
        feld.setSingleLine(true);
        feld.setHint("Suchen");
        feld.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        feld.setTextColor(Color.BLACK);
        GradientDrawable hg = new GradientDrawable();
        hg.setColor(0xFFE5E5EA);
        hg.setCornerRadius(dp(c, 10));
        feld.setBackground(hg);
        feld.setPadding(dp(c, 10), dp(c, 7), dp(c, 10), dp(c, 7));
        feld.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        feld.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int st, int co, int af) { }
            public void onTextChanged(CharSequence s, int st, int be, int co) { }
            public void afterTextChanged(Editable s) { beiAenderung.run(); }
        });
        rahmen.addView(feld);
        rahmen.setTag(feld);
        return rahmen;
    }

    /** Der eingegebene Suchtext eines suchfeld, ohne Leerraum an den Enden. */
    static String suchtext(View suchfeld) {
        return ((EditText) suchfeld.getTag()).getText().toString().trim();
    }

    // ── Zeitrad ──

    interface ZeitGewaehlt { void gewaehlt(String zeit); }

    /** Uhrrad (Stunden 0–23, Minuten im Raster von Konfig.raster()). OK meldet "HH:MM",
     *  Abbrechen nichts. Eine fehlende oder kaputte Vorgabe beginnt bei 00:00. */
    static void zeitRad(Context c, String titel, String aktuell, final ZeitGewaehlt ziel) {
        final int raster = Konfig.raster();
        int h = 0, m = 0;
        try {
            String[] t = aktuell.split(":");
            h = Integer.parseInt(t[0].trim());
            m = Integer.parseInt(t[1].trim());
        } catch (Exception e) { h = 0; m = 0; }
        h = Math.max(0, Math.min(23, h));
        m = Math.max(0, Math.min(59, m));

        String[] stunden = new String[24];
        for (int i = 0; i < 24; i++) stunden[i] = String.format(Locale.GERMANY, "%02d", i);
        String[] minuten = new String[60 / raster];
        for (int i = 0; i < minuten.length; i++) minuten[i] = String.format(Locale.GERMANY, "%02d", i * raster);

        final NumberPicker std = new NumberPicker(c);
        std.setMinValue(0); std.setMaxValue(23);
        std.setDisplayedValues(stunden);
        std.setValue(h);
        std.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        final NumberPicker min = new NumberPicker(c);
        min.setMinValue(0); min.setMaxValue(minuten.length - 1);
        min.setDisplayedValues(minuten);
        min.setValue(m / raster);   // aufs Raster abrunden
        min.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        LinearLayout rad = new LinearLayout(c);
        rad.setOrientation(LinearLayout.HORIZONTAL);
        rad.setGravity(Gravity.CENTER);
        rad.setPadding(0, dp(c, 8), 0, dp(c, 8));
        rad.addView(std);
        TextView doppelpunkt = text(c, ":", 24, Color.BLACK, true);
        doppelpunkt.setPadding(dp(c, 12), 0, dp(c, 12), 0);
        rad.addView(doppelpunkt);
        rad.addView(min);

        new AlertDialog.Builder(c)
                .setTitle(titel)
                .setView(rad)
                .setNegativeButton("Abbrechen", null)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        ziel.gewaehlt(String.format(Locale.GERMANY, "%02d:%02d",
                                std.getValue(), min.getValue() * raster));
                    }
                })
                .show();
    }

    // ── Abstände zu den Systemleisten ──

    /** Unterer Abstand für die Tasten-/Gestenleiste in px. */
    static int untenSicher() { return Math.max(0, untenInset); }

    /** Oberer Abstand für die Statusleiste in px. */
    static int obenSicher(Context c) { return Math.max(0, obenInset); }

    /** Höhe der Gesten-/Navigationsleiste in px. */
    static int gestenHoehe(Context c) { return Math.max(0, untenInset); }

    // ── Druckflächen ──

    /** Hintergrund in farbe, beim Drücken etwas dunkler. Jedes Mal neu, je View eine. */
    static Drawable druckFlaeche(int farbe) {
        int dunkel = Color.argb(Color.alpha(farbe), Color.red(farbe) * 85 / 100,
                Color.green(farbe) * 85 / 100, Color.blue(farbe) * 85 / 100);
        StateListDrawable d = new StateListDrawable();
        d.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(dunkel));
        d.addState(new int[0], new ColorDrawable(farbe));
        return d;
    }

    /** Hintergrund für reine Text-Knöpfe: durchsichtig, beim Drücken leicht grau. */
    static Drawable druckText() {
        StateListDrawable d = new StateListDrawable();
        d.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(0x22000000));
        d.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
        return d;
    }
}
