/*
 * Evaluates arithmetic typed by the user in two steps: the input is first reduced to digits, dots,
 * parentheses and the four operators, then parsed by recursive descent. ausdruck, term, faktor and
 * zahl call each other and share the read position i over quelle. Leftover input, division by
 * zero, parse errors and infinite results all come back from rechne as NaN, so callers only need
 * to test for NaN, as gueltig does.
 */
package com.calviren.mexxgo;

/** Wertet einfache Rechenausdrücke aus (+ - * / und Klammern). Andere Schreibweisen
 *  der Rechenzeichen werden vereinheitlicht, Komma gilt als Dezimalpunkt. */
public final class Formel {

    /**
     * Holds already normalised text, so the parser never meets spaces, letters or commas.
     */
    private final String quelle;
    /**
     * Shared cursor that each parsing method moves past what it consumes; rechne compares it with
     * the length to detect unparsed input.
     */
    private int i;

    private Formel(String text) { this.quelle = text; this.i = 0; }

    /** Auswerten; NaN bei Fehler/ungültiger Formel. Reine Zahl → ihr Wert. */
    public static double rechne(String eingabe) {
        if (eingabe == null) return Double.NaN;
        String n = normalisieren(eingabe);
        if (n.isEmpty()) return Double.NaN;
        try {
            Formel f = new Formel(n);
            double ergebnis = f.ausdruck();
            f.leerraum();
            // Input such as "1.2.3" parses as 1.2 and stops at the second dot, and the remaining
            // ".3" leaves i short of the end, so the result is NaN.
            if (f.i < f.quelle.length()) return Double.NaN;
            // An overflowing result such as a product of very large numbers counts as invalid as
            // well.
            if (Double.isInfinite(ergebnis)) return Double.NaN;
            return ergebnis;
        } catch (RuntimeException e) {
            return Double.NaN;
        }
    }

    /** Gültig, wenn ein Zahlenwert herauskommt. */
    public static boolean gueltig(String eingabe) { return !Double.isNaN(rechne(eingabe)); }

    /** Rechenzeichen-Variationen auf +-*\/ bringen; Komma wird Punkt; Text fliegt raus. */
    private static String normalisieren(String eingabe) {
        StringBuilder sb = new StringBuilder(eingabe.length());
        for (int k = 0; k < eingabe.length(); k++) {
            char ch = eingabe.charAt(k);
            switch (ch) {
                // Traced example: "2,5×(3−1)" becomes "2.5*(3-1)", which evaluates to 2.5 * 2 =
                // 5.0.
                case '×': case 'X': case 'x': case '·': sb.append('*'); break;
                case '÷': case ':': sb.append('/'); break;
                case '−': case '-': sb.append('-'); break;
                case ',': sb.append('.'); break;
                case '+': case '*': case '/': case '(': case ')': case '.': sb.append(ch); break;
                // Spaces, letters and all other characters are dropped, so "12 m" becomes "12".
                default: if (ch >= '0' && ch <= '9') sb.append(ch); break;
            }
        }
        return sb.toString();
    }

    private void leerraum() { /* schon herausgefiltert */ }

    /** ausdruck := term { (+|-) term } */
    private double ausdruck() {
        // Because term handles * and / first and this loop runs left to right, "8-2-1" gives 5 and
        // "2+3*4" gives 14.
        double v = term();
        while (i < quelle.length()) {
            char ch = quelle.charAt(i);
            if (ch == '+') { i++; v += term(); }
            else if (ch == '-') { i++; v -= term(); }
            else break;
        }
        return v;
    }

    /** term := faktor { (*|/) faktor } */
    private double term() {
        double v = faktor();
        while (i < quelle.length()) {
            char ch = quelle.charAt(i);
            if (ch == '*') { i++; v *= faktor(); }
            else if (ch == '/') {
                i++;
                double t = faktor();
                // A divisor of exactly zero throws here, so rechne returns NaN instead of an
                // infinite value.
                if (t == 0.0) throw new ArithmeticException("geteilt durch 0");
                v /= t;
            } else break;
        }
        return v;
    }

    /** faktor := (+|-) faktor | ( ausdruck ) | Zahl */
    private double faktor() {
        if (i >= quelle.length()) throw new IllegalStateException("Ende");
        char ch = quelle.charAt(i);
        // Unary signs recurse, so "--3" gives 3 and "2*-3" gives -6.
        if (ch == '+') { i++; return faktor(); }
        if (ch == '-') { i++; return -faktor(); }
        if (ch == '(') {
            i++;
            double v = ausdruck();
            if (i < quelle.length() && quelle.charAt(i) == ')') i++;
            return v;
        }
        return zahl();
    }

    private double zahl() {
        int start = i; boolean punkt = false;
        while (i < quelle.length()) {
            char ch = quelle.charAt(i);
            if (ch >= '0' && ch <= '9') { i++; }
            else if (ch == '.' && !punkt) { punkt = true; i++; }
            else break;
        }
        // Reached when no digit or dot is present, for example for "()" or an operator at the end.
        if (i == start) throw new IllegalStateException("keine Zahl");
        // "5." parses as 5.0, while a lone "." makes parseDouble throw.
        return Double.parseDouble(quelle.substring(start, i));
    }

    private Formel() { quelle = ""; }
}
