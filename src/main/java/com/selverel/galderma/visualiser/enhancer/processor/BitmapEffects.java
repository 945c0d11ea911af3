/*
 * Static bitmap helpers: mirrored and resized copies, drawing one bitmap onto another, and color
 * adjustment, which saturate and applyColorAdjustment hand to ColorAdjustFragment.
 */
package com.selverel.galderma.visualiser.enhancer.processor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.selverel.galderma.visualiser.data.ColorAdjustment;
import com.selverel.galderma.visualiser.faceadjust.ColorAdjustFragment;
import com.selverel.libs.utils.BitmapUtils;

public class BitmapEffects {
    public static Bitmap flipX(Bitmap bmp) {
        Bitmap output = BitmapUtils.createSimilarBitmap(bmp);
        Canvas canvas = new Canvas(output);
        // Translating by the width and then scaling x by -1 maps source x to width - x, so the
        // drawing lands mirrored inside the new bitmap; flipY does the same vertically.
        canvas.translate(output.getWidth(), 0);
        canvas.scale(-1, 1);
        canvas.drawBitmap(bmp, 0, 0, null);
        return output;
    }

    public static Bitmap flipY(Bitmap bmp) {
        Bitmap output = BitmapUtils.createSimilarBitmap(bmp);
        Canvas canvas = new Canvas(output);
        canvas.translate(0, bmp.getHeight());
        canvas.scale(1, -1);
        canvas.drawBitmap(bmp, 0, 0, null);
        return output;
    }

    public static Bitmap scaleToSize(Bitmap bmp, int width) {

        // Height keeps the source aspect: a 400x300 bitmap at width 200 has aspect 1.333 and gets
        // height 150.
        double aspect = bmp.getWidth() / (double) bmp.getHeight();
        int height = (int) Math.round(width / aspect);

        return scaleToSize(bmp, width, height);
    }

    public static Rect bitmapRect(Bitmap bmp) {
        return new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
    }

    public static Bitmap scaleToSize(Bitmap bmp, int width, int height) {
        Bitmap.Config config = bmp.getConfig();
        // Bitmap.getConfig can return null; ARGB_8888 is then used for the resized bitmap.
        if (config == null)
            config = Bitmap.Config.ARGB_8888;

        return BitmapUtils.resize(bmp, width, height, config, true);
    }

    public static void copy(Bitmap src, Bitmap dst) {
        Canvas canvas = new Canvas(dst);
        // Draws src at the origin without scaling; dst pixels outside src's extent stay as they
        // were.
        canvas.drawBitmap(src, 0, 0, null);
    }

    public static void saturate(Bitmap inout, double saturation) {
        ColorAdjustment adjust = new ColorAdjustment();
        adjust.saturation = saturation;
        applyColorAdjustment(inout, inout, adjust);
    }

    public static void applyColorAdjustment(Bitmap input, Bitmap output, ColorAdjustment adjust) {
        ColorAdjustFragment.applyColorAdjustment(input, output, adjust);
    }
}
