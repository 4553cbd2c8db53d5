package com.calviren.mexxgo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Signaturbilder: als JPEG (hoechstens JPEG_BREITE Pixel breit) oder als
 * 1-Bit-PNG.
 */
final class MXSignatur {

    private MXSignatur() {}

    /** die gewuenschte Breite */
    static final int JPEG_BREITE = 300;

    /**
     * Bildbytes -> JPEG, hoechstens JPEG_BREITE breit. Liegt schon ein JPEG
     * vor, geht es unveraendert durch.
     */
    static byte[] alsJpeg(byte[] quelle) {
        try {
            if (quelle == null || quelle.length == 0) return null;
            // Schon JPEG? (FF D8) – dann legt er unveraendert durch.
            if ((quelle[0] & 0xff) == 0xff && quelle.length > 1 && (quelle[1] & 0xff) == 0xd8) {
                return quelle;
            }
            Bitmap bmp = BitmapFactory.decodeByteArray(quelle, 0, quelle.length);
            if (bmp == null) return null;
            int w = bmp.getWidth(), h = bmp.getHeight();
            // Images are only scaled down. A 600×200 image becomes 300×100; a 200-pixel-wide one
            // keeps its size. Height is never below 1.
            int neuBreit = Math.min(JPEG_BREITE, w);
            int neuHoch = Math.max(1, Math.round(h * ((float) neuBreit / w)));
            // AUF WEISS, nicht auf transparent: JPEG kennt kein Alpha, ein
            // transparenter Hintergrund gerinnt uebers Format zu Schwarz –
            // und im Bericht steht schwarze Tinte auf schwarzem Grund.
            Bitmap platte = Bitmap.createBitmap(neuBreit, neuHoch, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(platte);
            c.drawColor(Color.WHITE);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            c.drawBitmap(bmp, null, new Rect(0, 0, neuBreit, neuHoch), p);
            ByteArrayOutputStream aus = new ByteArrayOutputStream();
            // JPEG-Qualitaet 90
            platte.compress(Bitmap.CompressFormat.JPEG, 90, aus);
            return aus.toByteArray();
        } catch (Throwable t) {
            // Fehler -> keine Signatur
            return null;
        }
    }

    /**
     * Bild -> 1-Bit-Graustufen-PNG (Bittiefe 1, ColorType Grau = 0):
     * dunkle, deckende Pixel werden schwarz, alles andere weiss.
     */
    static byte[] einBitPng(byte[] quelle) {
        // Any failure, including a null or undecodable input, returns null.
        try {
            Bitmap bmp = BitmapFactory.decodeByteArray(quelle, 0, quelle.length);
            if (bmp == null) return null;
            int w = bmp.getWidth(), h = bmp.getHeight();
            int[] px = new int[w * h];
            bmp.getPixels(px, 0, w, 0, 0, w, h);
            // One bit per pixel rounded up to whole bytes, plus the filter byte, e.g. w = 300 → 38
            // + 1 = 39 bytes per row.
            int stride = (w + 7) / 8 + 1; // +1 Filterbyte je Zeile
            byte[] roh = new byte[stride * h];
            for (int y = 0; y < h; y++) {
                int z = y * stride;
                roh[z] = 0; // Filter: keiner
                for (int x = 0; x < w; x++) {
                    int c = px[y * w + x];
                    // Integer weights of 0.3/0.6/0.1, e.g. pure red → 765/10 = 76, which with
                    // enough alpha counts as black.
                    int lum = ((c >> 16 & 255) * 3 + (c >> 8 & 255) * 6 + (c & 255)) / 10;
                    int alpha = c >>> 24 & 255;
                    boolean schwarz = alpha > 96 && lum < 160; // weiss/transparent = weisses Papier
                    // In grey at bit depth 1, a set bit is white, so only non-black pixels set
                    // bits, most significant first: x = 0 → 0x80, x = 9 → 0x40 in the second byte.
                    if (!schwarz) roh[z + 1 + x / 8] |= 0x80 >>> (x % 8);
                }
            }
            Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
            deflater.setInput(roh);
            deflater.finish();
            ByteArrayOutputStream idat = new ByteArrayOutputStream();
            byte[] puff = new byte[4096];
            while (!deflater.finished()) idat.write(puff, 0, deflater.deflate(puff));
            deflater.end();
            ByteArrayOutputStream aus = new ByteArrayOutputStream();
            aus.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
            // Bytes 10–12 (compression, filter, interlace) stay 0, as PNG requires for deflate,
            // adaptive filtering and no interlace.
            byte[] ihdr = new byte[13];
            int32(ihdr, 0, w); int32(ihdr, 4, h);
            ihdr[8] = 1; // Bit Depth 1
            ihdr[9] = 0; // ColorType Grau
            block(aus, "IHDR", ihdr);
            block(aus, "IDAT", idat.toByteArray());
            block(aus, "IEND", new byte[0]);
            return aus.toByteArray();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Writes v big-endian, as PNG requires for lengths, sizes and CRCs.
     */
    private static void int32(byte[] b, int o, int v) {
        b[o] = (byte) (v >>> 24); b[o + 1] = (byte) (v >>> 16); b[o + 2] = (byte) (v >>> 8); b[o + 3] = (byte) v;
    }

    private static void block(ByteArrayOutputStream aus, String art, byte[] dat) {
        byte[] laenge = new byte[4];
        int32(laenge, 0, dat.length);
        aus.write(laenge, 0, 4);
        byte[] typ = art.getBytes(StandardCharsets.US_ASCII);
        aus.write(typ, 0, 4);
        aus.write(dat, 0, dat.length);
        CRC32 crc = new CRC32();
        // The CRC covers type and data but not the length, as PNG defines it.
        crc.update(typ); crc.update(dat);
        byte[] sum = new byte[4];
        int32(sum, 0, (int) crc.getValue());
        aus.write(sum, 0, 4);
    }
}
