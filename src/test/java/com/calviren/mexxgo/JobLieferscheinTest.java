/*
 * Seeds the central database with two delivery notes: the device's own (HERKUNFT mexXgo, with one
 * position) and one without origin. It then logs in with a new database and walks through
 * searching the list, opening the own note, editing number, name and supplier, sending, and
 * deleting by swipe. Server results are checked with SQL through zentraleWert, and the latest
 * toast text marks when a background send or delete has finished.
 */
package com.calviren.mexxgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Lieferscheine suchen und ansehen, den eigenen ändern, senden und per Wischen löschen. */
@RunWith(RobolectricTestRunner.class)
public class JobLieferscheinTest extends AppTestBasis {
    /**
     * Id of the own note, used by the position insert and by every check after sending and
     * deleting.
     */
    static final String EIGEN = "C9000000000000000000000000000021";

    @Test public void suchenAnsehenAendernSendenLoeschen() throws Exception {
        // Die App legt selbst keinen Lieferschein-Kopf an: der eigene (HERKUNFT mexXgo) kommt, wie einst
        // von diesem Gerät gesendet, aus der Zentrale; daneben einer des Büros.
        zentraleAendern("INSERT INTO LIEFERSCHEIN (ID_LIEFERSCHEIN, DATUM, NUMMER, NAME, ID_LIEFERANT, ID_PROJEKT, HERKUNFT)"
                + " VALUES (?, '2026-03-05', 'LS-0815', 'Kies', 'C4000000000000000000000000000004', 'C1000000000000000000000000000001', 'mexXgo')", EIGEN);
        zentraleAendern("INSERT INTO LIEFERSCHEIN_POS (ID_LIEFERSCHEIN_POS, ID_LIEFERSCHEIN, SORT, BEZEICHNUNG, ID_EINHEIT, MENGE)"
                + " VALUES ('C9000000000000000000000000000022', ?, 1, 'Kies 0/32', 'C7000000000000000000000000000006', 12.5)", EIGEN);
        // A second note with no supplier, project or origin, used as the row the search must
        // filter out.
        zentraleAendern("INSERT INTO LIEFERSCHEIN (ID_LIEFERSCHEIN, DATUM, NUMMER, NAME) VALUES (?, '2026-03-04', 'LS-4711', 'Beton')",
                "C9000000000000000000000000000031");
        anmeldenMitNeuerDb();
        klick("Lieferscheine");
        assertNotNull(protokoll(), text(wurzel(), "Beton  ·  Nr. LS-4711"));
        // Searching "0815" hides the other note, so the filter matches on the number.
        tippe(feld(wurzel(), 0), "0815");
        assertNull(text(wurzel(), "Beton  ·  Nr. LS-4711"));
        klick("Kies  ·  Nr. LS-0815");
        assertNotNull(protokoll(), text(wurzel(), "Kies 0/32"));
        assertNotNull(text(wurzel(), "Z-2026-031 - Neubau Feuerwehrhaus Weingarten"));

        // Tapping the number, then the name, each opens an edit dialog. The supplier row is tapped
        // and another supplier picked from the list.
        klick("LS-0815");
        tippe(feld(dialog(), 0), "LS-0816");
        dialogWahl("Sichern");
        klick("Kies");
        tippe(feld(dialog(), 0), "Kies gewaschen");
        dialogWahl("Sichern");
        klick("Schussental Baustoffe KG");
        klick("Transportbeton Oberschwaben GmbH");
        klick("An die Zentrale senden");
        String sql = "SELECT NUMMER || '|' || NAME || '|' || ID_LIEFERANT FROM LIEFERSCHEIN WHERE ID_LIEFERSCHEIN = ?";
        // Expected server row after the edits: new number, new name, and the id of the newly
        // picked supplier, joined by "|".
        String erwartet = "LS-0816|Kies gewaschen|C4000000000000000000000000000005";
        assertTrue(warteBis(() -> "Lieferschein an die Zentrale übertragen ✓".equals(ShadowToast.getTextOfLatestToast()), 30000));
        assertEquals(erwartet, zentraleWert(sql, EIGEN));

        klick("‹ Lieferscheine");
        // The swipe is dispatched to the parent of the label, which is the row view.
        wische((View) text(wurzel(), "Kies gewaschen  ·  Nr. LS-0816").getParent());
        dialogWahl("Ja");
        assertTrue(warteBis(() -> "Gelöscht ✓".equals(ShadowToast.getTextOfLatestToast()), 30000));
        assertEquals("0", zentraleWert("SELECT COUNT(*) FROM LIEFERSCHEIN WHERE ID_LIEFERSCHEIN = ?", EIGEN));
        // After deletion lieferscheinKopf still returns an array for the id, but element 1 is
        // empty.
        assertEquals("", MainActivity.db.lieferscheinKopf(EIGEN)[1]);
        assertNull(text(wurzel(), "Kies gewaschen  ·  Nr. LS-0816"));
    }
}
