package com.fenvotia.utl;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * OpenCV steps of the capture screens and the setup of the OCR language data.
 */
public class OcvUtils {
    private static final String TAG = "OcvUtils";
    private static final String[] LANGUAGES = {"spa", "eng"};
    private static Mat mat2Host;

    /**
     * Copies the language data from the assets to the tessdata folder that Tesseract reads, when
     * missing there.
     */
    public static void setupOCR(Context context) {
        File dir = new File(Environment.getExternalStorageDirectory() + "/tesseract/tessdata");
        if (!dir.exists() && !dir.mkdirs())
            Log.e(TAG, "Failed to create directory " + dir);
        for (String lang : LANGUAGES) {
            File file = new File(dir, lang + ".traineddata");
            if (file.exists())
                continue;
            try (InputStream in = context.getAssets().open("tessdata/" + lang + ".traineddata");
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1)
                    out.write(buffer, 0, read);
            } catch (IOException e) {
                Log.e(TAG, "Unable to copy " + lang + " traineddata: " + e.getMessage());
                file.delete();
            }
        }
    }

    /**
     * Finds the four corners of the card in a BGR picture and warps it upright. The first pass
     * looks for the card's edges, the second separates the light card from its background. The
     * input comes back when no card is found.
     */
    public static Mat correctPerspective(Mat bgr, boolean firstPass) {
        Mat gray = new Mat();
        Mat bw = new Mat();
        Imgproc.cvtColor(bgr, gray, Imgproc.COLOR_BGR2GRAY);
        Imgproc.GaussianBlur(gray, gray, new Size(5, 5), 0);
        if (firstPass) {
            Imgproc.Canny(gray, bw, 50, 150);
            Imgproc.dilate(bw, bw, new Mat());
        } else {
            Imgproc.threshold(gray, bw, 0, 255, Imgproc.THRESH_BINARY | Imgproc.THRESH_OTSU);
        }
        List<MatOfPoint> contours = new ArrayList<>();
        Imgproc.findContours(bw, contours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        Point[] corners = null;
        double bestArea = bgr.total() * 0.2;
        for (MatOfPoint contour : contours) {
            MatOfPoint2f curve = new MatOfPoint2f(contour.toArray());
            MatOfPoint2f approx = new MatOfPoint2f();
            Imgproc.approxPolyDP(curve, approx, 0.02 * Imgproc.arcLength(curve, true), true);
            double area = Math.abs(Imgproc.contourArea(approx));
            if (approx.total() == 4 && area > bestArea) {
                bestArea = area;
                corners = approx.toArray();
            }
        }
        if (corners == null) {
            Log.i(TAG, "correctPerspective: no card found");
            return bgr;
        }
        // top-left has the smallest x+y, bottom-right the largest; top-right the smallest y-x
        Point[] byDiff = corners.clone();
        Arrays.sort(corners, Comparator.comparingDouble(p -> p.x + p.y));
        Arrays.sort(byDiff, Comparator.comparingDouble(p -> p.y - p.x));
        Point tl = corners[0], br = corners[3], tr = byDiff[0], bl = byDiff[3];
        double width = Math.max(distance(tl, tr), distance(bl, br));
        double height = Math.max(distance(tl, bl), distance(tr, br));
        Mat src = new MatOfPoint2f(tl, tr, br, bl);
        Mat dst = new MatOfPoint2f(new Point(0, 0), new Point(width - 1, 0),
                new Point(width - 1, height - 1), new Point(0, height - 1));
        Mat out = new Mat();
        Imgproc.warpPerspective(bgr, out, Imgproc.getPerspectiveTransform(src, dst), new Size(width, height));
        return out;
    }

    private static double distance(Point a, Point b) {
        return Math.hypot(a.x - b.x, a.y - b.y);
    }

    /**
     * Grey picture for the OCR, 1280 pixels wide; binarised when asked, with one threshold for the
     * whole card (tipoDoc 0) or one per neighbourhood (tipoDoc 1, cards with a printed pattern).
     */
    public static Mat matPreOpt3(Mat mat, int tipoDoc, boolean threshold) {
        Mat gray = new Mat();
        Imgproc.cvtColor(mat, gray, mat.channels() == 4 ? Imgproc.COLOR_RGBA2GRAY : Imgproc.COLOR_BGR2GRAY);
        Imgproc.resize(gray, gray, new Size(1280, Math.round(1280.0 * gray.rows() / gray.cols())), 0, 0, Imgproc.INTER_CUBIC);
        if (threshold) {
            if (tipoDoc == 1)
                Imgproc.adaptiveThreshold(gray, gray, 255, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY, 31, 15);
            else
                Imgproc.threshold(gray, gray, 0, 255, Imgproc.THRESH_BINARY | Imgproc.THRESH_OTSU);
        }
        return gray;
    }

    public static Mat matPre(Mat mat, int tipoDoc, boolean threshold) {
        return matPreOpt3(mat, tipoDoc, threshold);
    }

    /**
     * The RGBA picture with its levels stretched to the full range.
     */
    public static Bitmap matPreContrastaBmp(Mat rgba) {
        Mat out = new Mat();
        Imgproc.cvtColor(rgba, out, Imgproc.COLOR_RGBA2RGB);
        Core.normalize(out, out, 0, 255, Core.NORM_MINMAX);
        Bitmap bitmap = Bitmap.createBitmap(out.cols(), out.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(out, bitmap);
        return bitmap;
    }

    /**
     * Plate path: finds the largest plate-shaped box (2 to 6 times as wide as high) in a BGR
     * picture, copies it into crop and returns it binarised for the OCR (also kept for
     * getMat2Host); null when there is none.
     */
    public static Mat matPrePlate(Mat bgr, boolean blur, Mat crop) {
        Mat gray = new Mat();
        Mat bw = new Mat();
        Imgproc.cvtColor(bgr, gray, Imgproc.COLOR_BGR2GRAY);
        if (blur)
            Imgproc.GaussianBlur(gray, gray, new Size(5, 5), 0);
        Imgproc.threshold(gray, bw, 0, 255, Imgproc.THRESH_BINARY | Imgproc.THRESH_OTSU);
        List<MatOfPoint> contours = new ArrayList<>();
        Imgproc.findContours(bw.clone(), contours, new Mat(), Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);
        Rect best = null;
        for (MatOfPoint contour : contours) {
            Rect r = Imgproc.boundingRect(contour);
            double ratio = (double) r.width / r.height;
            if (ratio >= 2 && ratio <= 6 && r.area() > 1000 && (best == null || r.area() > best.area()))
                best = r;
        }
        mat2Host = null;
        if (best == null)
            return null;
        bgr.submat(best).copyTo(crop);
        mat2Host = bw.submat(best).clone();
        return mat2Host;
    }

    public static Mat getMat2Host() {
        return mat2Host;
    }
}
