package com.calviren.mexxgo;

import android.view.View;

/** Eine Seite im Stapel von MainActivity: Titel, Inhalt und die Knöpfe der Kopfzeile.
 *  Die Vorgaben zeigen Kopfzeile und Zurück-Link, sonst keine Knöpfe. */
abstract class Seite {

    /** Titel in der Mitte der Kopfzeile; zugleich Beschriftung des Zurück-Links der Seite darüber. */
    abstract String titel();

    /** Baut den Inhalt; läuft bei jedem Neuzeichnen erneut. */
    abstract View inhalt(MainActivity a);

    /** Kopfzeile samt Linie darunter zeigen. */
    boolean zeigeKopf() { return true; }

    /** Automatischen Link „‹ vorige Seite“ zeigen, solange linksText() null ist. */
    boolean zeigeZurueck() { return true; }

    /** Eigener Text links in der Kopfzeile; null = keiner. */
    String linksText() { return null; }
    void linksAktion(MainActivity a) { }

    /** Text-Knopf rechts in der Kopfzeile; null = keiner. */
    String rechtsText() { return null; }
    void rechtsAktion(MainActivity a) { }

    boolean zeigeKamera() { return false; }
    void kameraAktion(MainActivity a) { }

    boolean zeigeTeilen() { return false; }
    void teilenAktion(MainActivity a) { }

    boolean zeigeMuell() { return false; }
    void muellAktion(MainActivity a) { }

    boolean zeigeZeit() { return false; }
    void zeitAktion(MainActivity a) { }

    /** Darf die Seite nach Sync oder Drehung von selbst neu aufgebaut werden? Editierseiten
     *  sagen nein, damit Eingaben nicht verloren gehen. */
    boolean darfNeuAufbauen() { return true; }

    /** Die Seite wird verlassen (zurück, Neustart des Stapels, Unterschrift bei onStop). */
    void verlassen(MainActivity a) { }

    /** Die App geht in den Hintergrund, während diese Seite oben liegt. */
    void imHintergrund(MainActivity a) { }

    /** Zurück-Taste; true = von der Seite erledigt, false = normales Zurück. */
    boolean zurueckTaste(MainActivity a) { return false; }
}
