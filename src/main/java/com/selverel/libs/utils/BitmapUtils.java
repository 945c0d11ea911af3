package com.selverel.libs.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import com.selverel.libs.thread.AutoClose;
import com.selverel.utils.AppKeys;
import com.selverel.utils.FilePaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decoding, copying, resizing and saving bitmaps.
 * <p>
 * Paths: "asset://X" is the asset X, read through the application's AssetManager; any other path
 * is a file ("file://" may be put in front).
 * <p>
 * Pixel budgets (the int maxPixels of the decoders): a positive value is the largest number of
 * pixels the result may have, and a bigger image is scaled down, keeping its aspect ratio, to fit;
 * a negative value -n decodes at 1/n of the width and height (-1 full size, -2 half, -4 quarter);
 * 0 decodes at full size.
 */
public class BitmapUtils {
    static final String TAG = BitmapUtils.class.getSimpleName();
    static final String ASSET_SCHEME = "asset://";

    /**
     * Decodes an image file within the pixel budget maxPixels.
     *
     * @param mutable whether the returned bitmap must be mutable
     * @throws IOException if the file cannot be read or is not an image
     */
    public static Bitmap decode(File file, Bitmap.Config config, boolean mutable, int maxPixels)
            throws IOException {
        return decodePath(file.getAbsolutePath(), config, mutable, maxPixels);
    }

    /** Decodes an asset or file at full size as ARGB_8888; null if it cannot be decoded. */
    public static Bitmap easyDecode(String path) {
        return easyDecode(path, Bitmap.Config.ARGB_8888, false, 0);
    }

    /**
     * Decodes an asset or file within the pixel budget maxPixels; null if it cannot be read or
     * decoded.
     */
    public static Bitmap easyDecode(String path, Bitmap.Config config, boolean mutable, int maxPixels) {
        try {
            return decodePath(path, config, mutable, maxPixels);
        } catch (IOException e) {
            Log.e(TAG, "could not decode " + path, e);
            return null;
        }
    }

    /**
     * Reads only the size of an asset or file image into outWidth/outHeight (both -1 if it cannot
     * be read).
     */
    public static BitmapFactory.Options decodeBounds(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.outWidth = -1;
        options.outHeight = -1;
        AutoClose.Pool pool = AutoClose.newPool();
        try {
            InputStream in = open(path);
            AutoClose.add(in);
            BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            Log.e(TAG, "could not read " + path, e);
        } finally {
            pool.close();
        }
        return options;
    }

    /** A mutable copy of bmp in the same config (ARGB_8888 if it has none). */
    public static Bitmap copy(Bitmap bmp) {
        return copy(bmp, configOf(bmp));
    }

    /** A mutable copy of bmp converted to config. */
    public static Bitmap copy(Bitmap bmp, Bitmap.Config config) {
        return bmp.copy(config, true);
    }

    /** A new mutable, blank bitmap. */
    public static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
        return Bitmap.createBitmap(width, height, config);
    }

    /** A new mutable, blank bitmap of the same size and config as bmp. */
    public static Bitmap createSimilarBitmap(Bitmap bmp) {
        return Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), configOf(bmp));
    }

    /** A new mutable bitmap of width x height holding bmp stretched to fit, drawn with filtering. */
    public static Bitmap resize(Bitmap bmp, int width, int height, Bitmap.Config config) {
        return resize(bmp, width, height, config, true);
    }

    /** A new mutable bitmap of width x height holding bmp stretched to fit. */
    public static Bitmap resize(Bitmap bmp, int width, int height, Bitmap.Config config, boolean filter) {
        Bitmap out = Bitmap.createBitmap(width, height, config);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint();
        paint.setFilterBitmap(filter);
        canvas.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()),
                new Rect(0, 0, width, height), paint);
        return out;
    }

    /** Writes bmp to file as PNG; throws a RuntimeException if it cannot be written. */
    public static void saveBitmap(Bitmap bmp, File file) {
        AutoClose.Pool pool = AutoClose.newPool();
        try {
            FileOutputStream out = new FileOutputStream(file);
            AutoClose.add(out);
            if (!bmp.compress(Bitmap.CompressFormat.PNG, 100, out))
                throw new RuntimeException("could not save image to " + file);
        } catch (FileNotFoundException e) {
            throw new RuntimeException("could not save image to " + file, e);
        } finally {
            pool.close();
        }
    }

    /** How many pixels of config fit into percent (0..1) of the VM's maximum heap. */
    public static int getPixelCountForPercentMemory(double percent, Bitmap.Config config) {
        double bytes = percent * Runtime.getRuntime().maxMemory();
        return (int) (bytes / bytesPerPixel(config));
    }

    /**
     * The pixels of a size x size image, but no more than an ARGB_8888 bitmap of memoryClassMb
     * megabytes holds.
     */
    public static int getPixelCountForSize(int size, int memoryClassMb) {
        long pixels = (long) size * size;
        long limit = (long) memoryClassMb * 1024 * 1024 / 4;
        return (int) Math.min(pixels, Math.min(limit, Integer.MAX_VALUE));
    }

    /////////////////////////////////////////////////////////////////////////

    private static Bitmap decodePath(String path, Bitmap.Config config, boolean mutable, int maxPixels)
            throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = config;
        options.inMutable = mutable;
        if (maxPixels != 0) {
            BitmapFactory.Options bounds = decodeBounds(path);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
                throw new IOException("could not decode " + path);
            options.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, maxPixels);
        }

        Bitmap bmp;
        AutoClose.Pool pool = AutoClose.newPool();
        try {
            InputStream in = open(path);
            AutoClose.add(in);
            bmp = BitmapFactory.decodeStream(in, null, options);
        } finally {
            pool.close();
        }
        if (bmp == null)
            throw new IOException("could not decode " + path);

        long pixels = (long) bmp.getWidth() * bmp.getHeight();
        if (maxPixels > 0 && pixels > maxPixels) {
            double scale = Math.sqrt((double) maxPixels / pixels);
            int w = Math.max(1, (int) (bmp.getWidth() * scale));
            int h = Math.max(1, (int) (bmp.getHeight() * scale));
            Bitmap scaled = resize(bmp, w, h, configOf(bmp), true);
            bmp.recycle();
            bmp = scaled;
        }
        return bmp;
    }

    /**
     * The inSampleSize for a budget: -n gives n; a positive budget gives the largest power of two
     * that still leaves at least maxPixels pixels (the rest is done by scaling).
     */
    private static int sampleSize(int width, int height, int maxPixels) {
        if (maxPixels < 0)
            return -maxPixels;
        int sample = 1;
        while ((long) (width / (sample * 2)) * (height / (sample * 2)) >= maxPixels)
            sample *= 2;
        return sample;
    }

    private static InputStream open(String path) throws IOException {
        if (path.startsWith(ASSET_SCHEME))
            return AppKeys.getAssetManager().open(path.substring(ASSET_SCHEME.length()));
        return new FileInputStream(FilePaths.getPathComponent(path));
    }

    private static Bitmap.Config configOf(Bitmap bmp) {
        Bitmap.Config config = bmp.getConfig();
        return config != null ? config : Bitmap.Config.ARGB_8888;
    }

    private static int bytesPerPixel(Bitmap.Config config) {
        switch (config) {
            case ALPHA_8:
                return 1;
            case RGB_565:
            case ARGB_4444:
                return 2;
            case RGBA_F16:
                return 8;
            default:
                return 4;
        }
    }
}
