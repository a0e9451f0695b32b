package com.example.harshitagrawal1.photoeffectsforphotoshop.host;

import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.ScriptIntrinsicBlur;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Small working replacement, for the host (Robolectric) only, of RenderScript's blur, which the
 * host runs as a no-op: the input allocation's bitmap is blurred into the output allocation's
 * bitmap by three box blurs of the set radius, close to a Gaussian. Registered in
 * robolectric.properties.
 */
@Implements(ScriptIntrinsicBlur.class)
public class ShadowScriptIntrinsicBlur {

    private int radius = 5;
    private Allocation input;

    @Implementation
    protected void setRadius(float radius) {
        // Rounds to a whole radius with no range check, unlike RenderScript, which throws unless 0
        // < radius <= 25.
        this.radius = Math.round(radius);
    }

    @Implementation
    protected void setInput(Allocation input) {
        this.input = input;
    }

    @Implementation
    protected void forEach(Allocation output) {
        // Reads the backing bitmaps directly, so unlike RenderScript it works only on
        // bitmap-backed allocations.
        final Bitmap in = ReflectionHelpers.getField(input, "mBitmap");
        final Bitmap out = ReflectionHelpers.getField(output, "mBitmap");
        final int w = in.getWidth(), h = in.getHeight();
        int[] pixels = new int[w * h], blurred = new int[w * h];
        in.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, blurred, h, w, 1, w);
            boxBlur(blurred, pixels, w, h, w, 1);
        }
        out.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    /** Averages each pixel of each line with its radius neighbours, the edges repeated. */
    private void boxBlur(int[] src, int[] dst, int lines, int length, int step, int lineStep) {
        final int n = 2 * radius + 1;
        for (int line = 0; line < lines; line++) {
            final int base = line * lineStep;
            final int[] sum = new int[4];
            for (int i = -radius; i <= radius; i++) {
                add(sum, src[base + clamp(i, length) * step], 1);
            }
            for (int i = 0; i < length; i++) {
                dst[base + i * step] = (sum[0] / n) << 24 | (sum[1] / n) << 16 | (sum[2] / n) << 8 | sum[3] / n;
                add(sum, src[base + clamp(i - radius, length) * step], -1);
                add(sum, src[base + clamp(i + radius + 1, length) * step], 1);
            }
        }
    }

    private static int clamp(int i, int length) {
        return Math.max(0, Math.min(length - 1, i));
    }

    private static void add(int[] sum, int pixel, int sign) {
        for (int c = 0; c < 4; c++) {
            sum[c] += sign * (pixel >>> (24 - 8 * c) & 0xff);
        }
    }
}
