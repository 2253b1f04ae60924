package com.fenvotia.utl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Files of the app's picture folder (photos, their derived pictures, voice notes) and the bitmap
 * operations that the capture screens use.
 */
public class ImgSaiviExtras {
    private static final String TAG = "ImgSaiviExtras";

    /**
     * The app's picture folder, created when missing.
     */
    public static String getImageDirectoryCvs() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "cvsgei");
        if (!dir.exists() && !dir.mkdirs())
            Log.e(TAG, "Failed to create directory " + dir);
        return dir.getAbsolutePath();
    }

    /**
     * A new timestamped file in the picture folder: 1 image, 3 audio (3gp), 4 audio (wav).
     */
    public static File getOutputMediaFile(int type) {
        return mediaFile(type, type == 1 ? "IMG" : "AUD");
    }

    /**
     * A temporary capture file of the given type, whose name never holds "IMG".
     */
    public static File getOutputMediaFile2(int type) {
        return mediaFile(type, "TMP");
    }

    private static File mediaFile(int type, String prefix) {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String ext = type == 1 ? ".jpg" : type == 3 ? ".3gp" : type == 4 ? ".wav" : null;
        if (ext == null)
            return null;
        return new File(getImageDirectoryCvs() + File.separator + prefix + "_" + timeStamp + ext);
    }

    /**
     * The decoded file, or null when there is none.
     */
    public static Bitmap obtieneBitMap(String path) {
        if (path == null || !new File(path).isFile())
            return null;
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Base64 of the image in the file, as JPEG; empty when there is none.
     */
    public static String obtieneEnc64(String path) {
        Bitmap bitmap = obtieneBitMap(path);
        if (bitmap == null)
            return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Base64 of the file's bytes; empty when there is none.
     */
    public static String obtieneEnc64_3(String path) {
        if (path == null || !new File(path).isFile())
            return "";
        try {
            return Base64.encodeToString(Files.readAllBytes(new File(path).toPath()), Base64.NO_WRAP);
        } catch (IOException e) {
            Log.e(TAG, "Error reading " + path + ": " + e.getMessage());
            return "";
        }
    }

    /**
     * Removes the app's pictures (the jpg files of the picture folder).
     */
    public static void delAllImages(Context context) {
        File[] files = new File(getImageDirectoryCvs()).listFiles();
        if (files == null)
            return;
        for (File f : files)
            if (f.isFile() && f.getName().endsWith(".jpg"))
                f.delete();
    }

    /**
     * Removes every file left in the picture folder.
     */
    public static void deleteFilesCvs() {
        File[] files = new File(getImageDirectoryCvs()).listFiles();
        if (files == null)
            return;
        for (File f : files)
            if (f.isFile())
                f.delete();
    }

    public static Bitmap bitmatResizer(Bitmap bitmap, int newWidth, int newHeight) {
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        return bitmatResizer(bitmap, newWidth, newHeight);
    }

    public static Bitmap getResizedBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        return bitmatResizer(bitmap, newWidth, newHeight);
    }

    public static Bitmap rotate(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Logs the EXIF tags that the file holds.
     */
    public static void showExifMetadata(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            for (Field field : ExifInterface.class.getFields()) {
                if (field.getName().startsWith("TAG_") && exif.getAttribute((String) field.get(null)) != null)
                    Log.i(TAG, field.get(null) + "=" + exif.getAttribute((String) field.get(null)));
            }
        } catch (IOException | IllegalAccessException | RuntimeException e) {
            Log.i(TAG, "No EXIF data in " + path + ": " + e.getMessage());
        }
    }

    /**
     * Perspective warp that moves the four points src (x,y pairs) onto dst, on a bitmap of the
     * same size.
     */
    public static Bitmap cornerPin(Bitmap bitmap, float[] src, float[] dst) {
        Matrix matrix = new Matrix();
        matrix.setPolyToPoly(src, 0, dst, 0, 4);
        Bitmap out = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawBitmap(bitmap, matrix, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        return out;
    }

    public static Bitmap ColorToGrayscale(Bitmap bitmap) {
        Bitmap out = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(out).drawBitmap(bitmap, 0, 0, paint);
        return out;
    }

    public static Bitmap getGrayscale(Bitmap bitmap) {
        return ColorToGrayscale(bitmap);
    }

    /**
     * Black and white at the threshold that Otsu's method finds in the grey levels.
     */
    public static Bitmap OtsuThreshold(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] histogram = new int[256];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            pixels[i] = (((p >> 16) & 0xff) * 299 + ((p >> 8) & 0xff) * 587 + (p & 0xff) * 114) / 1000;
            histogram[pixels[i]]++;
        }
        long sum = 0;
        for (int i = 0; i < 256; i++)
            sum += (long) i * histogram[i];
        long sumB = 0, wB = 0;
        double best = -1;
        int threshold = 0;
        for (int t = 0; t < 256; t++) {
            wB += histogram[t];
            long wF = pixels.length - wB;
            if (wB == 0)
                continue;
            if (wF == 0)
                break;
            sumB += (long) t * histogram[t];
            double mB = (double) sumB / wB, mF = (double) (sum - sumB) / wF;
            double between = (double) wB * wF * (mB - mF) * (mB - mF);
            if (between > best) {
                best = between;
                threshold = t;
            }
        }
        for (int i = 0; i < pixels.length; i++)
            pixels[i] = pixels[i] > threshold ? 0xffffffff : 0xff000000;
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }

    public static Bitmap test(Bitmap bitmap) {
        return OtsuThreshold(bitmap);
    }

    /**
     * Writes the density into the JFIF header of the JPEG bytes, in dots per inch.
     */
    public static byte[] setDpi(byte[] imageData, int dpi) {
        if (imageData.length > 17 && new String(imageData, 6, 4).equals("JFIF")) {
            imageData[13] = 1;
            imageData[14] = (byte) (dpi >> 8);
            imageData[15] = (byte) (dpi & 0xff);
            imageData[16] = (byte) (dpi >> 8);
            imageData[17] = (byte) (dpi & 0xff);
        }
        return imageData;
    }
}
