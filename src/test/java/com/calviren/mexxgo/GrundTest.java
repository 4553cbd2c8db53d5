/*
 * Checks two things the build provides. First, linked resources resolve under the ids in R: it
 * reads strings, a drawable, two icons compared by their centre pixel, and the first byte of a
 * bundled asset. Second, MXDelphiStrom.bauen builds the expected bytes for one statement, for 300
 * statements and for null, and MXDelphiStrom formats text and number literals as expected.
 */
package com.calviren.mexxgo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Was der Build mitbringt: die gelinkten Ressourcen unter R.javas Ids und der Delphi-Strom. */
@RunWith(RobolectricTestRunner.class)
public class GrundTest {

    @Test
    public void ressourcenUnterDenIdsAusRJava() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        assertEquals("mexXgo", c.getString(R.string.app_name));
        assertEquals("Offline", c.getString(R.string.kurz_offline));
        Drawable logo = c.getDrawable(R.drawable.logo_hell);
        assertTrue(logo.getIntrinsicHeight() > 0);
        // Zustände bleiben unterscheidbar: offenes und gesperrtes Schloss haben andere Farben.
        assertNotEquals(farbe(c, R.drawable.sym_schloss_auf), farbe(c, R.drawable.sym_schloss_zu));
        // read() returns -1 on an empty stream, so >= 0 proves demo.sqlite is packaged and holds
        // at least one byte.
        assertTrue(c.getAssets().open("demo.sqlite").read() >= 0);
    }

    /**
     * Samples the centre pixel, e.g. (16,16) on a 32×32 bitmap. The cast needs a BitmapDrawable,
     * so a vector or shape resource under these ids would throw ClassCastException.
     */
    private static int farbe(Context c, int id) {
        Bitmap b = ((BitmapDrawable) c.getDrawable(id)).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    @Test
    public void delphiStromZaehltUndLaengenWieDelphi() {
        byte[] einer = MXDelphiStrom.bauen(Collections.singletonList("VACUUM;"));
        assertArrayEquals(new byte[] {6, 15}, Arrays.copyOf(einer, 2));
        assertArrayEquals(new byte[] {2, 1}, Arrays.copyOfRange(einer, 17, 19));
        List<String> viele = new ArrayList<>(Collections.nCopies(300, "VACUUM;"));
        assertArrayEquals(new byte[] {4, 0x2C, 1, 0, 0}, Arrays.copyOfRange(MXDelphiStrom.bauen(viele), 17, 22));
        // A null list gives an empty array rather than an exception.
        assertEquals(0, MXDelphiStrom.bauen(null).length);
        // text wraps the value in single quotes and doubles any inner quote. zahl always writes
        // four decimals, so 2.5 becomes "2.5000".
        assertEquals("'O''Neil'", MXDelphiStrom.text("O'Neil"));
        assertEquals("2.5000", MXDelphiStrom.zahl(2.5));
    }
}
