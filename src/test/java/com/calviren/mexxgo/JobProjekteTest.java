/*
 * Exercises projects, addresses, photos and background sending against central data. The cases are
 * LV prices, sales prices and mass lists with a switch of mass group, photos captured, marked,
 * sent and deleted, file access through FotoProvider, and a report reaching the server without an
 * explicit send. fotoAufnehmen simulates the camera round trip: it registers a capture activity,
 * reads the output Uri from the intent the app starts, writes a JPEG there through the content
 * resolver and returns RESULT_OK. Views are found with suche, a depth-first search, and klickbar,
 * which climbs from a label to its clickable ancestor.
 */
package com.calviren.mexxgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Projekte mit LV, Preisen, VK und Massen; Adressen; Fotos; FotoProvider und Senden im Hintergrund. */
@RunWith(RobolectricTestRunner.class)
public class JobProjekteTest extends AppTestBasis {
    /**
     * LV and LV position ids that the seeded mass groups and masses refer to.
     */
    static final String LV1 = "C2000000000000000000000000000001", POS = "C3000000000000000000000000000004";
    static final String PROJEKT = "Z-2026-031 - Neubau Feuerwehrhaus Weingarten",
            LV_NAME = "Feuerwehrhaus Weingarten — Erd- und Fundamentarbeiten";

    @Test public void lvPositionPreiseVkMassenUndMassengruppe() throws Exception {
        // Zwei Massengruppen des LV in der Zentrale; die erste ist die Standardgruppe.
        zentraleAendern("INSERT INTO MASSENGRUPPE VALUES ('G1', '" + LV1 + "', 'Aufmaß Bauleitung', 1), ('G2', '" + LV1 + "', 'Aufmaß Nachtrag', 2)");
        zentraleAendern("UPDATE LV SET ID_MASSENGRUPPE = 'G1' WHERE ID_LV = '" + LV1 + "'");
        // The formulas use comma decimals: 12,5*8*0,4 = 40 in G1 and 3*4*0,5 = 6 in G2. The mass
        // list therefore shows "40,00" or "6,00" depending on the selected group.
        zentraleAendern("INSERT INTO MASSE (ID_MASSE, ID_LV_POS, ID_MASSENGRUPPE, SORT, KOPF, FORMEL) VALUES"
                + " ('M1', '" + POS + "', 'G1', 1, 1, '12,5*8*0,4'), ('M2', '" + POS + "', 'G2', 1, 1, '3*4*0,5')");
        anmeldenMitNeuerDb();
        klick("Projekte");
        klick(PROJEKT);
        klick(LV_NAME);
        assertNotNull("Preiszeile im LV", text(wurzel(), "410,00m³ x 38,75€"));
        // Total of the price line: 410 × 38,75 € = 15.887,50 €.
        assertNotNull(text(wurzel(), "15.887,50€"));
        klick("01.01.0030");
        assertNotNull("Allgemein mit Preis", text(wurzel(), "410,00m³ x 38,75€"));
        klick("VK");
        assertNotNull(text(wurzel(), "Mineralgemisch 0/32"));
        assertNotNull(text(wurzel(), "1,90 t x 14,20€"));
        klick("Massenliste");
        assertNotNull("Titel = Massengruppe", text(wurzel(), "Aufmaß Bauleitung"));
        assertNotNull("Formel gerechnet", text(wurzel(), "40,00"));
        a.zurueck(); warte(1000);
        a.zurueck(); warte(1000);
        // Zahnrad der LV-Zeile → LV-Optionen → andere Massengruppe wählen.
        ((ViewGroup) klickbar(LV_NAME)).getChildAt(1).performClick(); warte(1000);
        klick("Massengruppe");
        klick("Aufmaß Nachtrag");
        assertNotNull("LV-Optionen zeigen die Wahl", text(wurzel(), "Aufmaß Nachtrag"));
        a.zurueck(); warte(1000);
        klick(LV_NAME);
        klick("01.01.0030");
        klick("Massenliste");
        // After the switch to G2, only its mass (6,00) is listed, not G1's 40,00.
        assertNotNull(text(wurzel(), "6,00"));
        assertNull(text(wurzel(), "40,00"));
    }

    @Test public void fotoZumLvGehtInsBueroUndStehtBeimLv() throws Exception {
        anmeldenMitNeuerDb();
        klick("Projekte");
        klick(PROJEKT);
        klick(LV_NAME);
        fotoAufnehmen(jpeg());
        tippe(feld(wurzel(), 0), "Baugrube Ost");
        klick("Sichern");
        // The photo taken from the LV page must reach the server tied to the LV's project.
        assertTrue("Foto mit Projekt in der Zentrale", warteBis(() -> "1".equals(zentraleWert("SELECT COUNT(*) FROM BILD_MOBIL"
                + " WHERE NAME = 'Baugrube Ost' AND ID_PROJEKT = 'C1000000000000000000000000000001'")), 30000));
        assertNotNull(text(wurzel(), "BILDER ZU DIESEM LV (1)"));
        assertNotNull(text(wurzel(), "Baugrube Ost"));
    }

    @Test public void gesendetesLvFotoUnveraendertGesichertMeldetKeineZweitfassung() throws Exception {
        anmeldenMitNeuerDb();
        klick("Projekte");
        klick(PROJEKT);
        klick(LV_NAME);
        fotoAufnehmen(jpeg());
        // Leaving without saving sends the photo under the default name "Foto". The wait also
        // requires the app's pending photo list to be empty.
        a.zurueck(); warte(1000);   // ohne Sichern: „Foto“ geht im Hintergrund ins Büro
        assertTrue(warteBis(() -> "Foto".equals(zentraleWert("SELECT NAME FROM BILD_MOBIL")) && Konfig.fotosOffen(a).isEmpty(), 30000));
        klick("Foto");
        klick("Sichern");
        // Saving an unchanged photo that was already sent must not show the second-version warning
        // toast.
        assertFalse(ShadowToast.showedToast("Hinweis: Das Foto war schon übertragen. Hat das Büro "
                + "es bereits übernommen, entsteht in calviRen eine zweite Fassung."));
    }

    @Test public void adressenSuchenUndAnsehen() throws Exception {
        anmeldenMitNeuerDb();
        klick("Adressen");
        // "polier" occurs only in the central search text, so the city entry is filtered out.
        tippe(feld(wurzel(), 0), "polier");   // nur im Suchtext der Zentrale
        assertNull(text(wurzel(), "Stadt Weingarten, Hochbauamt"));
        klick("Markus Hartmann");
        assertNotNull("Straße und Ort der Zentrale", text(wurzel(), "Gewerbestraße 12, 88250 Weingarten"));
        assertNotNull(text(wurzel(), "m.hartmann@hartmann-bau.example"));
        a.zurueck(); warte(1000);
        klick("Stadt Weingarten, Hochbauamt");
        klick("Fr. Albrecht");   // Ansprechpartner öffnen
        assertNotNull(text(wurzel(), "albrecht@weingarten.example"));
    }

    @Test public void fotoAufnehmenBeschriftenMarkierenSendenUndWegwischen() throws Exception {
        anmeldenMitNeuerDb();
        // Clearing the captured list makes the new photo the only entry on the Dokumente page.
        Daten.dokumenteAufnahmen.clear();
        klick("Dokumente");
        byte[] jpeg = jpeg();
        Uri ziel = fotoAufnehmen(jpeg);
        tippe(feld(wurzel(), 0), "Riss Sockel Nord");
        // A stroke from (40,30) to (120,90) on the drawing surface. Saving burns it into the file,
        // so the bytes no longer equal the JPEG written by the camera.
        wische(malflaeche(), 40, 30, 120, 90);
        klick("Sichern");
        File datei = new File(a.getFilesDir(), ziel.getLastPathSegment());
        assertFalse("Markierung ins Bild gebrannt", Arrays.equals(jpeg, Files.readAllBytes(datei.toPath())));
        assertTrue("Foto in der Zentrale", warteBis(() -> "1".equals(zentraleWert("SELECT COUNT(*) FROM BILD_MOBIL WHERE NAME = 'Riss Sockel Nord' AND BILD IS NOT NULL")), 30000));
        // A leftward swipe from x 600 to 200 on the row opens the delete dialog. Deletion must
        // remove both the local file and the server row.
        wische(klickbar("Riss Sockel Nord"), 600, 50, 200, 50);
        dialogWahl("Löschen");
        assertFalse(datei.exists());
        assertTrue("Löschung in der Zentrale", warteBis(() -> "0".equals(zentraleWert("SELECT COUNT(*) FROM BILD_MOBIL")), 30000));
    }

    @Test public void fotoProviderLiestUndSchreibtNurDateienDerApp() throws Exception {
        ContentResolver cr = a.getContentResolver();
        Uri u = FotoProvider.uriFuer("foto_1.jpg");
        // The second write replaces the content. Reading gives 4 and then -1 for end of stream, so
        // the file holds one byte.
        try (OutputStream o = cr.openOutputStream(u)) { o.write(new byte[] {1, 2, 3}); }
        try (OutputStream o = cr.openOutputStream(u)) { o.write(new byte[] {4}); }   // überschreibt
        try (InputStream i = cr.openInputStream(u)) { assertEquals(4, i.read()); assertEquals(-1, i.read()); }
        // The type follows the extension: .jpg gives image/jpeg and .pdf gives application/pdf.
        assertEquals("image/jpeg", cr.getType(u));
        assertEquals("application/pdf", cr.getType(FotoProvider.uriFuer("Rapport 7.pdf")));
        // An encoded "../" path leaving the app folder must fail with FileNotFoundException.
        // Reaching the throw means it was opened, and the test fails.
        try { cr.openInputStream(Uri.parse("content://" + FotoProvider.AUTHORITY + "/..%2Fshared_prefs%2Fmx.konfig.xml")); throw new AssertionError("außerhalb des App-Ordners"); }
        catch (FileNotFoundException erwartet) { }
    }

    @Test public void geaenderterRapportGehtOhneSendenInsBuero() throws Exception {
        anmeldenMitNeuerDb();
        klick("Rapporte");
        klick("+");
        klick("Projekt");
        klick(PROJEKT);
        klick("LV");
        klick(LV_NAME);
        klick("Save");
        // Only Save is clicked; the report must still reach the server with the chosen LV id.
        assertTrue("Rapport kam im Hintergrund an", warteBis(() -> LV1.equals(zentraleWert("SELECT ID_LV FROM RAPPORT WHERE ID_PROJEKT = 'C1000000000000000000000000000001'")), 30000));
    }

    // ---- Hilfen

    private static byte[] jpeg() {
        // A uniform grey 64×48 bitmap compressed at quality 90 gives a small valid JPEG.
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF808080);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, o);
        return o.toByteArray();
    }

    /** Kamera der Kopfzeile → „Foto aufnehmen“; die Kamera schreibt über den FotoProvider in die Datei, die die App nannte. */
    private Uri fotoAufnehmen(byte[] jpeg) throws Exception {
        // Registering an activity for ACTION_IMAGE_CAPTURE lets the app's capture intent resolve
        // to a handler.
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "com.example.kamera";
        ri.activityInfo.name = "com.example.kamera.Aufnahme";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), ri);
        kameraKnopf().performClick(); warte(500);
        dialogWahl("Foto aufnehmen");
        // The intent the app started for a result carries, in EXTRA_OUTPUT, the Uri the photo must
        // be written to.
        ShadowActivity.IntentForResult auftrag = shadowOf(a).getNextStartedActivityForResult();
        Uri ziel = auftrag.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream o = a.getContentResolver().openOutputStream(ziel)) { o.write(jpeg); }
        // Success is reported with an empty data intent, so the app must read the file it named
        // itself.
        shadowOf(a).receiveResult(auftrag.intent, Activity.RESULT_OK, new Intent());
        warte(1000);
        return ziel;
    }

    private View klickbar(String t) {
        View v = text(wurzel(), t);
        assertNotNull(t, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        return v;
    }

    /**
     * The first ImageView with a click listener in depth-first order is taken as the header camera
     * button.
     */
    private View kameraKnopf() { return suche(wurzel(), v -> v instanceof ImageView && v.hasOnClickListeners()); }

    private View malflaeche() { return suche(wurzel(), v -> v.getClass().getSimpleName().equals("Malflaeche")); }

    private static View suche(View v, java.util.function.Predicate<View> p) {
        // Pre-order depth-first search: a node is tested before its children, the first match is
        // returned, and null means no view matched.
        if (p.test(v)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View r = suche(((ViewGroup) v).getChildAt(i), p);
            if (r != null) return r;
        }
        return null;
    }

    /** Fingerstrich von (x0,y0) nach (x1,y1) auf der Ansicht. */
    private void wische(View v, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        // Four points (start, midpoint, end, end) paired with down, move, move, up. For
        // (40,30)→(120,90) the midpoint is (80,60), and events are 20 ms apart.
        float[][] punkte = {{x0, y0}, {(x0 + x1) / 2, (y0 + y1) / 2}, {x1, y1}, {x1, y1}};
        int[] art = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 4; i++) {
            MotionEvent m = MotionEvent.obtain(t, t + i * 20, art[i], punkte[i][0], punkte[i][1], 0);
            v.dispatchTouchEvent(m);
            // After dispatch each event is recycled back to the MotionEvent pool.
            m.recycle();
        }
        warte(1000);
    }
}
