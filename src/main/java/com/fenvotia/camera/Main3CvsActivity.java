/*
 * Runs a document-capture screen: an OpenCV camera preview outlines four-sided shapes in each
 * frame, and a button takes a full photo that is perspective-corrected, optionally read by OCR,
 * and saved with three derived copies whose paths go to the next screen. onResume loads OpenCV,
 * and its loader callback allocates the working Mats before starting the camera view, so they
 * exist before frames arrive. For each accepted quadrilateral, the frame handler stores the crop
 * rectangle, four anchor points and the frame in GlobalAreaSingleton, where the crop methods read
 * them back. After a capture, work moves through a fixed chain: callbackPicture, ocrProcess, two
 * background perspective-correction steps that each report back through a callback, then
 * ocrProcessDoIt, which writes the image and returns to the UI thread for OCR and saveFiles.
 * previewState and urlFoto tie the capture, reset and data buttons together.
 */
package com.fenvotia.camera;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.fenvotia.R;
import com.fenvotia.utl.GlobalAreaSingleton;
import com.fenvotia.utl.ImgSaiviExtras;
import com.fenvotia.utl.OcrSingleton;
import com.fenvotia.utl.OcvUtils;
import com.fenvotia.utl.UtlMisc;
import com.fenvotia.views.OverlayView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * Implements the frame listener plus each callback the capture chain reports back through:
 * shutter, picture taken, OCR result, and the end of each of the two perspective steps.
 */
public class Main3CvsActivity extends AppCompatActivity implements CameraBridgeViewBase.CvCameraViewListener2,
        MyOcrCallback, Camera.ShutterCallback, MyCameraLabCallback, MyCorrPerspectiveCallback,
        MyCorrPerspective2Callback {

    private static final String TAG = Main3CvsActivity.class.getName();

    private static final boolean FIXED_FRAME_SIZE = true;

    private static final boolean DETECT_RED_OBJECTS_ONLY = false;

    private static final boolean LOG_MEM_USAGE = false;

    private static final boolean DISPLAY_IMAGES = false;

    private static final Scalar HSV_LOW_RED1 = new Scalar(0, 100, 100);
    private static final Scalar HSV_LOW_RED2 = new Scalar(10, 255, 255);
    private static final Scalar HSV_HIGH_RED1 = new Scalar(160, 100, 100);
    private static final Scalar HSV_HIGH_RED2 = new Scalar(179, 255, 255);
    private static final Scalar RGB_RED = new Scalar(255, 0, 0);
    // Contains only very light red
    private Mat lowerRedRange;
    // Contains very light red plus dark red
    private Mat upperRedRange;

    private static final int FRAME_SIZE_WIDTH = 640;
    private static final int FRAME_SIZE_HEIGHT = 480;

    private static final int MY_PICTURE_SIZE_WIDTH_WEB = 640;
    private static final int MY_PICTURE_SIZE_HEIGHT_WEB = 480;

    private static final float MY_BEST_LAY_RATIO = (float) (4.0 / 3.0);

    private static final float MY_CAMERA_LAY_FACTOR = (float) 1.8;

    private static final int COMPRESS_QUALITY = 70;

    // Preview State value
    private final static int K_STATE_FROZEN = 1;
    private final static int K_STATE_BUSY = 2;
    /**
     * PREVIEW has no case of its own in the capture switch, so a click in that state takes the
     * default branch and captures. BUSY only switches back to PREVIEW.
     */
    private final static int K_STATE_PREVIEW = 3;
    /**
     * Each instance starts at 0, which the capture switch treats like preview.
     */
    private int previewState;

    // Opencv variables matrix
    private Mat bw;
    private Mat     hsv;
    /**
     * Per-frame work buffers, reused by onCameraFrame instead of allocating new ones for every
     * frame; created in the loader callback.
     */
    private Mat downscaled;
    private Mat upscaled;
    private Mat contourImage;

    /**
     * Output buffers for findContours and approxPolyDP, overwritten for each frame and each
     * contour.
     */
    private Mat hierarchyOutputVector;
    private MatOfPoint2f approxCurve;

    Bundle extras;
    /**
     * Path of the saved photo. saveFiles sets it, Reset clears it, and the data button refuses to
     * continue while it is null.
     */
    private String urlFoto;
    /**
     * Path of the CRP copy; Reset derives the GRY and BWH paths from it by swapping that tag.
     */
    private String urlFotoCrop;
    /**
     * Raw photo path handed to takePicture and read back with imread by ocrProcess.
     */
    private String mFileTmp;
    private String tipoEntrada;
    private Toast toast;

    private JavaCameraLab mOpenCvCameraView;
    private OverlayView overlayView;
    private String titBar;

    /**
     * File written by ocrProcessDoIt; saveFiles derives every copy from this path.
     */
    private String mOcrFile;
    private ActivityManager.MemoryInfo mi;
    private ActivityManager activityManager;

    // MessageBox variable
    private AlertDialog alertDialog;

    /**
     * Image moving through the capture chain. Each perspective step reassigns it on a worker
     * thread, and the next step reads what the previous one stored.
     */
    private Mat mMat;
    /**
     * Static, so it holds only the most recently started worker thread of any instance; each step
     * overwrites it.
     */
    private static  Thread mTread;
    ProgressDialog mProgressDialog;
    /**
     * Both point at this activity; the worker threads report the end of each perspective step
     * through these interface references.
     */
    private MyCorrPerspectiveCallback myCorrPerspectiveCallback = this;
    private MyCorrPerspective2Callback myCorrPerspective2Callback = this;

    /**
     * Bound to the main looper, so a worker thread can send an empty message here to dismiss the
     * progress dialog on the UI thread.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            mProgressDialog.dismiss();
        }
    };

    private Scalar CONTOUR_COLOR = new Scalar(255,0,0);

    /**
     * Receives the result of OpenCV initialisation, either straight from onResume or later from
     * the asynchronous loader.
     */
    private BaseLoaderCallback mLoaderCallback = new BaseLoaderCallback(this) {
        @Override
        public void onManagerConnected(int status) {
            switch (status) {
                case LoaderCallbackInterface.SUCCESS: {
                    Log.i(TAG, "OpenCV loaded successfully");

                    // The Mats are built here and not in field initialisers because constructing a
                    // Mat needs the native OpenCV library, which is loaded only by now. Every
                    // resume allocates a fresh set.
                    bw = new Mat();
                    hsv = new Mat();
                    lowerRedRange = new Mat();
                    upperRedRange = new Mat();
                    downscaled = new Mat();
                    upscaled = new Mat();
                    contourImage = new Mat();
                    hierarchyOutputVector = new Mat();
                    approxCurve = new MatOfPoint2f();

                    // Frames start only after the buffers exist, since onCameraFrame writes into
                    // them.
                    mOpenCvCameraView.enableView();
                }
                break;
                default: {
                    // Any status other than SUCCESS goes to BaseLoaderCallback's own handling.
                    super.onManagerConnected(status);
                }
                break;

            }
        }
    };

    public Main3CvsActivity() {
        // Logs each construction of the activity by the system.
        Log.i(TAG, "Instantiated new " + String.valueOf(getClass()));
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main3_cvs);

        loadSounds();

        extras = getIntent().getExtras();
        GlobalAreaSingleton globalArea = GlobalAreaSingleton.getInstance();
        // Clears any bitmap left from an earlier capture; takePictureCrop() stops early when this
        // is null.
        globalArea.setBmpTmp2Crop(null);

        // Without extras the screen falls back to a fixed front-ID title and reads the entry type
        // from the singleton.
        if (extras == null) {
            Log.e(TAG, "Main3CvsActivity: No hay extras");
            titBar = "Identificación Frente";

            tipoEntrada = globalArea.getTipoEntrada();
        } else {
            titBar = extras.getString("TitBar");
            tipoEntrada = extras.getString("TipoEntrada");
        }

        overlayView = findViewById(R.id.overlay_view);

        mOpenCvCameraView = findViewById(R.id.java_camera_view);
        mOpenCvCameraView.setCameraIndex(CameraBridgeViewBase.CAMERA_ID_BACK);
        // Caps preview frames at 640x480, the size that the corner lines in setSaiviContour and
        // the crop scaling in takePictureCrop use.
        mOpenCvCameraView.setMaxFrameSize(FRAME_SIZE_WIDTH, FRAME_SIZE_HEIGHT);

        mOpenCvCameraView.setVisibility(SurfaceView.VISIBLE);

        ViewGroup.LayoutParams params = mOpenCvCameraView.getLayoutParams();
        ViewGroup.LayoutParams paramsOverLay = overlayView.getLayoutParams();
        // Calculate frame size sizes
        int frame_size_w = globalArea.getScreenCameraWidth() ;
        // Height is the width divided by 4/3 and then multiplied by 1.8, about 1.35 times the
        // width; a width of 1080 gives roughly 1458 pixels after the int cast truncates.
        int frame_size_h = (int)((globalArea.getScreenCameraWidth()/MY_BEST_LAY_RATIO)*MY_CAMERA_LAY_FACTOR);

        Log.i(TAG,"Camera Width  Size px:" + frame_size_w);
        Log.i(TAG,"Camera Height Size px(Total):" + globalArea.getScreenCameraHeight());
        Log.i(TAG,"Camera Height Size px(Calculado):" + frame_size_h);
        Log.i(TAG,"Camera View Layout Params:" + params.width + "x" + params.height);
        // The preview and the overlay get the same size so that overlay drawings line up with the
        // camera image.
        params.width = frame_size_w;
        params.height = frame_size_h;
        mOpenCvCameraView.setLayoutParams(params);

        paramsOverLay.width = frame_size_w;
        paramsOverLay.height = frame_size_h;
        overlayView.setLayoutParams(paramsOverLay);

        // Posted so that it runs after layout, when the logged sizes reflect the new parameters.
        mOpenCvCameraView.post(new Runnable() {
            public void run() {
                Log.i(TAG, "FrameLayoutSize(width,Height)1:" + "(" + mOpenCvCameraView.getWidth() + "," + mOpenCvCameraView.getHeight() + ")");
                Log.i(TAG, "FrameLayoutSize(width,Height)2:" + "(" + mOpenCvCameraView.getMeasuredWidth() + "," + mOpenCvCameraView.getMeasuredHeight() + ")");
                Log.i(TAG, "FrameLayoutSize(width,Height)3:" + "(" + mOpenCvCameraView.getMinimumWidth() + "," + mOpenCvCameraView.getMinimumHeight() + ")");
            }
        });

        final Button ocrButton = findViewById(R.id.cntl_si_ocr);

        final Button flashButton = findViewById(R.id.cntl_flash);
        flashButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mOpenCvCameraView.setFlash();
            }
        });

        final Button captureButton = findViewById(R.id.button_capture3);
        final Button datosButton = findViewById(R.id.button_datos3);
        // The data button stays disabled until a capture has been started.
        datosButton.setEnabled(false);
        if (extras != null) {
            extras.getString("selectedDoc");
        }

        captureButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Because previewState starts at 0, the first click always reaches the default
                // branch and captures.
                switch (previewState) {
                    default:
                        // Take the picture and freeze the preview
                        captureButton.setEnabled(false);
                        // ocrBase only starts the picture; the photo is processed and saved later
                        // on other threads, so urlFoto can still be null when the data button is
                        // enabled just below.
                        ocrBase();
                        captureButton.setEnabled(true);
                        captureButton.setText("Reset");
                        datosButton.setEnabled(true);
                        datosButton.setBackgroundColor(Color.parseColor("#ACE6A5"));
                        datosButton.setCursorVisible(true);
                        previewState = K_STATE_FROZEN;
                        flashButton.setText("OFF");
                        ocrButton.setEnabled(true);
                        flashButton.setEnabled(true);
                        break;
                    case K_STATE_FROZEN:
                        // Discard the taken photo and return to preview
                        previewState = K_STATE_PREVIEW;
                        // Stopping and restarting the view resumes live frames after the frozen
                        // capture.
                        mOpenCvCameraView.disableView();
                        mOpenCvCameraView.enableView();
                        captureButton.setText("Foto");
                        datosButton.setEnabled(false);
                        datosButton.setBackgroundResource(android.R.drawable.btn_default);
                        try {
                            // new File(null) throws NullPointerException, so a Reset before any
                            // saved photo ends up in the catch below.
                            File pictureFile = new File(urlFoto);
                            if (pictureFile.exists()) {
                                // The CRP, GRY and BWH copies are removed only when the main photo
                                // was deleted. The log line reports the last path tried, the BWH
                                // file.
                                if (pictureFile.delete()) {
                                    // Delete the rest
                                    pictureFile = new File(urlFotoCrop);
                                    pictureFile.delete();

                                    pictureFile = new File(urlFotoCrop.replace("CRP", "GRY"));
                                    pictureFile.delete();
                                    pictureFile = new File(urlFotoCrop.replace("CRP", "BWH"));
                                    pictureFile.delete();
                                    Log.i(TAG, "Exist, Removed:" + pictureFile.getPath());
                                } else
                                    Log.i(TAG, "Exist, No Removed:" + pictureFile.getPath());
                            }

                        } catch (NullPointerException e) {
                            // No photo taken yet
                        }
                        urlFoto = null;

                        ImageView ma_foto = findViewById(R.id.ma3_foto);
                        ma_foto.setImageResource(android.R.color.transparent);
                        break;
                    case K_STATE_BUSY: previewState = K_STATE_PREVIEW; break;
                }
            }
        });
        datosButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // urlFoto stays null until a picture has been saved, and again after Reset, so
                // the next screen cannot start without one.
                if (urlFoto == null) {
                    AlertDialog alertDialog = new AlertDialog.Builder(
                            Main3CvsActivity.this).create();

                    // Setting Dialog Title
                    alertDialog.setTitle("Información");
                    alertDialog.setMessage("Por favor vuelva a tomar la foto");
                    alertDialog.setCancelable(false);
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,"OK",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                } else {
                    // Restarts frames before leaving, so the preview is live when the user comes
                    // back.
                    mOpenCvCameraView.enableView();
                    datosButton.setEnabled(false);
                    Intent intent = BasicActivity.createIntent(Main3CvsActivity.this);

                    // selectedDoc is always sent as this fixed value; the toggle's text goes to
                    // the singleton as the OCR choice.
                    String tipoOcr = "No capturada";
                    String selectedOcr = "Si";
                    // The OCR toggle is read only for entry types "1" and "3". Otherwise
                    // selectedOcr keeps "Si".
                    if (tipoEntrada.equalsIgnoreCase("1") || tipoEntrada.equalsIgnoreCase("3")) {
                        intent = BasicActivity.createIntent(Main3CvsActivity.this);

                        final ToggleButton butOrc = findViewById(R.id.cntl_si_ocr);
                        selectedOcr = (String) butOrc.getText();
                    }

                    String urlFotoIdentRostro = null;
                    String urlFotoIdentAnverso = null;
                    // With no extras, only the face photo path comes from the singleton, so the
                    // front-side path is sent as null.
                    if (extras != null) {
                        urlFotoIdentRostro = extras.getString("urlFotoIdentRostro");
                        urlFotoIdentAnverso = extras.getString("urlFotoIdentAnverso");
                    } else {
                        GlobalAreaSingleton myGlobalArea = GlobalAreaSingleton.getInstance();
                        urlFotoIdentRostro = myGlobalArea.getUrlFotoRostro();
                    }

                    String user = GlobalAreaSingleton.getInstance().getUser();

                    intent.putExtra("urlFotoIdentRostro", urlFotoIdentRostro);
                    intent.putExtra("urlFotoIdentAnverso", urlFotoIdentAnverso);
                    // Both the reverse and the crop extras carry urlFoto, and only
                    // urlFotoIdentCurr carries the CRP copy.
                    intent.putExtra("urlFotoIdentReverso", urlFoto);
                    intent.putExtra("urlFotoIdentCurr", urlFotoCrop);
                    intent.putExtra("urlFotoIdentCrop", urlFoto);

                    intent.putExtra("user", user);
                    intent.putExtra("selectedDoc", tipoOcr);
                    intent.putExtra("TipoEntrada", tipoEntrada);

                    GlobalAreaSingleton globalArea = GlobalAreaSingleton.getInstance();
                    globalArea.setTipoOcr(selectedOcr);

                    captureButton.setText("Foto");
                    datosButton.setEnabled(false);
                    startActivity(intent);
                    // Back in PREVIEW, the next capture click takes a new photo rather than
                    // resetting.
                    previewState = K_STATE_PREVIEW;
                }
            }
        });


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Foto" + "-" + titBar);
        getSupportActionBar().setSubtitle("Volver a la Foto");
        // This test reads the singleton's entry type, not the local tipoEntrada. For type "3" the
        // title shows the current and total occupants, for example "Recepción: 2 de 4".
        if (GlobalAreaSingleton.getInstance().getTipoEntrada().equalsIgnoreCase("3"))
            getSupportActionBar().setTitle("Recepción: " + GlobalAreaSingleton.getInstance().getCurrOcupante() + " de " + GlobalAreaSingleton.getInstance().getNumOcupantes());

        mOpenCvCameraView.setCvCameraViewListener(this);
        mi = new ActivityManager.MemoryInfo();
        activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
    }

    private MediaPlayer chickenSound;
    private MediaPlayer bearSound;

    private void loadSounds() {
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mOpenCvCameraView != null)
            mOpenCvCameraView.disableView();
        if (toast != null)
            toast.cancel();
    }

    public void onResume() {
        super.onResume();

        // initDebug tries the library bundled with the app. Only when that fails does initAsync
        // ask the OpenCV Manager, which calls mLoaderCallback later.
        if (!OpenCVLoader.initDebug()) {
            Log.d(TAG, "Internal OpenCV library not found. Using OpenCV Manager for initialization");
            OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_3_0_0, this, mLoaderCallback);
        } else {
            Log.d(TAG, "OpenCV library found inside package. Using it!");
            // Runs the success path immediately on the UI thread, the same way the asynchronous
            // loader would.
            mLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        }
    }

    public void onDestroy() {
        super.onDestroy();
        if (mOpenCvCameraView != null)
            mOpenCvCameraView.disableView();
    }

    public void onCameraViewStarted(int width, int height) {
    }

    public void onCameraViewStopped() {
    }

    /**
     * Smooths the gray frame by halving and restoring its size, finds edges with Canny, thickens
     * them, takes outer contours, and marks each large contour that simplifies to four near-right
     * corners. Marks are drawn on the RGBA frame returned for display.
     */
    public Mat onCameraFrame(CameraBridgeViewBase.CvCameraViewFrame inputFrame) {
        Mat gray          = inputFrame.gray();
        Mat dst  = inputFrame.rgba();

        Imgproc.pyrDown(gray, downscaled, new Size(gray.cols() / 2, gray.rows() / 2));
        Imgproc.pyrUp(downscaled, upscaled, gray.size());
        // Threshold 0 with 255 keeps most gradients as edges, and dilation then closes small gaps
        // so card borders form closed contours.
        Imgproc.Canny(upscaled, bw, 0.0, 255.0);
        Imgproc.dilate(bw, bw, new Mat(), new Point(-1, 1), 1);
        List<MatOfPoint> contours = new ArrayList<>();
        // findContours gets a copy, so bw keeps the Canny and dilation result.
        contourImage = bw.clone();
        Imgproc.findContours(contourImage, contours, hierarchyOutputVector, Imgproc.RETR_EXTERNAL,
                Imgproc.CHAIN_APPROX_SIMPLE);
        for (MatOfPoint cnt : contours) {
            MatOfPoint2f curve = new MatOfPoint2f(cnt.toArray());
            // Simplifies with a tolerance of 2% of the perimeter: a 400-pixel outline may deviate
            // by up to 8 pixels, which collapses a slightly curved card edge into one segment.
            Imgproc.approxPolyDP(curve, approxCurve, 0.02 * Imgproc.arcLength(curve, true), true);
            int numberVertices = (int) approxCurve.total();

            double contourArea = Imgproc.contourArea(cnt);
            // Contours under 300 square pixels are skipped as noise before the corner test.
            if (Math.abs(contourArea) < 300) {
                continue;
            }

            // Find quadrilaterals
            if (numberVertices >= 4 && numberVertices <= 4) {
                List<Double> cos = new ArrayList<>();

                // For 4 vertices, j runs 2, 3, 4, giving three cosines at vertices 1, 2 and 3; j %
                // numberVertices wraps index 4 back to vertex 0.
                for (int j = 2; j < numberVertices + 1; j++) {
                    cos.add(angle(approxCurve.toArray()[j % numberVertices],
                            approxCurve.toArray()[j - 2],
                            approxCurve.toArray()[j - 1]));
                }

                Collections.sort(cos);

                double mincos = cos.get(0);
                double maxcos = cos.get(cos.size() - 1);

                // Cosines between -0.1 and 0.3 accept corner angles from about 72.5 to about 95.7
                // degrees, so skewed but roughly rectangular shapes pass.
                if (numberVertices == 4 && mincos >= -0.1 && maxcos <= 0.3) {
                    List<MatOfPoint> ListMatOfPoint = new ArrayList<MatOfPoint>();
                    ListMatOfPoint.add(cnt);
                    setSaiviContour(dst, cnt, ListMatOfPoint, new MatOfPoint(approxCurve.toArray()));
                }
            }
        }
        return dst;
    }


    /**
     * Cosine of the angle at pt0 between the rays to pt1 and pt2, from the dot product over the
     * product of lengths. With pt0 (0,0), pt1 (1,0) and pt2 (0,1), the dot product is 0, so the
     * result is 0, a right angle. The 1e-10 keeps the divisor nonzero when two points coincide.
     */
    private static double angle(Point pt1, Point pt2, Point pt0) {
        double dx1 = pt1.x - pt0.x;
        double dy1 = pt1.y - pt0.y;
        double dx2 = pt2.x - pt0.x;
        double dy2 = pt2.y - pt0.y;
        return (dx1 * dx2 + dy1 * dy2) / Math.sqrt((dx1 * dx1 + dy1 * dy1) * (dx2 * dx2 + dy2 * dy2) + 1e-10);
    }

    /**
     * Centres the label in the contour's bounding box. For a box at (100,50) of size 200x80 and
     * text measuring 120x40, the text starts at x 140 with its baseline at y 110.
     */
    private void setLabel(Mat im, String label, MatOfPoint contour) {
        int fontface = Imgproc.FONT_HERSHEY_SIMPLEX;
        double scale = 3;
        int thickness = 3;
        int[] baseline = new int[1];
        Size text = Imgproc.getTextSize(label, fontface, scale, thickness, baseline);
        Rect r = Imgproc.boundingRect(contour);
        Point pt = new Point(r.x + (r.width - text.width) / 2, r.y + (r.height + text.height) / 2);
        Imgproc.putText(im, label, pt, fontface, scale, RGB_RED, thickness);
    }

    /**
     * Null or empty OCR text draws nothing. Otherwise the overlay update is posted to the main
     * looper, because the caller may run off the UI thread.
     */
    private void drawOnOverlay(String content, String ocr) {
        if (ocr != null && !ocr.equalsIgnoreCase("")) {
            // Do Something in the UI Thread!
            Handler refresh = new Handler(Looper.getMainLooper());
            refresh.post(new Runnable() {
                public void run() {
                    overlayView.changeCanvas(content,ocr);
                }
            });
        }

    }

    @Override
    public void callbackOcr(String ocrResult) {
            GlobalAreaSingleton globalArea = GlobalAreaSingleton.getInstance();
            Log.i(TAG, "OCR Result Reverso:" + ocrResult);
            ocrResult = UtlMisc.getInfo(ocrResult, 3, 3);
            ocrResult = ocrResult.replaceAll("<", "\n");
            drawOnOverlay("rectangle", ocrResult);
            globalArea.setOcrNombre2(ocrResult);
            mOpenCvCameraView.disableView();
            mOpenCvCameraView.enableView();
    }

    @Override
    public void onShutter() {
        Log.d(TAG, "onShutter:" + mFileTmp);
    }

    @Override
    public void callbackPicture() {
        Log.d(TAG, "callbackPicture:" + mFileTmp);
        ocrProcess();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Logs release positions only. Returning true consumes every touch event that reaches the
        // activity.
        if (event.getAction() == MotionEvent.ACTION_UP)
            Log.i(TAG, "onTouchEvent: x,y:(" + event.getRawX() + "," + event.getRawY() + ") relative: x,y:(" + event.getX() + "," + event.getY() + ") event class: (" + event.getAction() + ")");

        return true;
    }

    /**
     * Picks a new output file for the raw photo, asks the camera view to take it, and registers
     * this activity as the MyCameraLabCallback whose callbackPicture continues the chain.
     */
    private void ocrBase() {
        File pictureFile = ImgSaiviExtras.getOutputMediaFile2(1);
        mFileTmp = pictureFile.getAbsolutePath();
        mOpenCvCameraView.takePicture(mFileTmp, this, 1);
        mOpenCvCameraView.setCameraLabCB( this);
    }

    /**
     * Last stage of the chain. On a new thread it writes the corrected mMat to a fresh file and
     * builds a gray copy, then on the UI thread it optionally runs OCR, registers the file with
     * the media scanner, and saves the derived copies.
     */
    private void ocrProcessDoIt() {
        File fileOcv       = ImgSaiviExtras.getOutputMediaFile(1);
        final String file_ocv =  fileOcv.getAbsolutePath();
        mTread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG,"File ocv:"+file_ocv);
                Imgcodecs.imwrite(file_ocv, mMat);
                // cvtColor reallocates this Mat to one channel, so the 4-channel type given here
                // does not last.
                final Mat mGrayTextDetect = new Mat(mMat.height(), mMat.width(), CvType.CV_8UC4);
                final Mat warpMat = mMat.clone();
                // Create Grey scale picture
                Imgproc.cvtColor(warpMat, mGrayTextDetect, Imgproc.COLOR_BGR2GRAY);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Button ocrButton = findViewById(R.id.cntl_si_ocr);
                        // OCR runs only when the toggle currently shows "OCR", compared without
                        // regard to case.
                        if (ocrButton.getText().toString().equalsIgnoreCase("OCR"))
                            detectText(mGrayTextDetect, warpMat);
                        // Add file to the system media scanner db
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(fileOcv.getAbsolutePath()))));
                        mOcrFile = file_ocv;
                        // mOcrFile has to be set before this call, since saveFiles builds every
                        // path from it.
                        saveFiles();
                    }
                });
            }
        });
        mTread.start();
    }

    @Override
    public void callbackCorrPespective() {
        Log.i(TAG,"CB Step 1 :-)");
        if (mMat == null) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ocrProcessStep2();
            }
        });
    }

    @Override
    public void callbackCorr2Pespective() {
        Log.i(TAG,"CB Step 2 :-)");
        if (mMat == null) return;
        ocrProcessDoIt();
    }

    /**
     * Shows a progress dialog, created once and reused, then runs the first perspective correction
     * on a worker thread. The handler dismisses the dialog, and the callback moves on to step 2.
     */
    private void ocrProcessStep() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(Main3CvsActivity.this);
            mProgressDialog.setTitle("Procesando");
            mProgressDialog.setMessage("Preparando Imagen Paso #1");
            mProgressDialog.setCancelable(false);
            // Setting Negative Button
            mProgressDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",
                    new DialogInterface.OnClickListener() {
                        // Cancel only dismisses the dialog; the worker thread keeps running and
                        // still triggers the next step.
                        public void onClick(DialogInterface dialog, int which) {
                            mProgressDialog.dismiss();
                        }
                    });
        }
        mProgressDialog.show();
        mTread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "In Background step #1...");
                // The corrected result replaces mMat, so step 2 works on step 1's output.
                mMat = OcvUtils.correctPerspective(mMat, true);
                handler.sendEmptyMessage(0);
                myCorrPerspectiveCallback.callbackCorrPespective();
            }
        });
        mTread.start();
    }

    /**
     * Same pattern as step 1 with the flag false. Title, message and button are set again because
     * the dialog may come from step 1 with its step-1 text.
     */
    private void ocrProcessStep2() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(Main3CvsActivity.this);
        }
        mProgressDialog.setTitle("Procesando");
        mProgressDialog.setMessage("Preparando Imagen Paso #2");
        mProgressDialog.setCancelable(false);
        mProgressDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mProgressDialog.dismiss();
                    }
                });
        mProgressDialog.show();
        mTread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "In Background step #2...");
                mMat = OcvUtils.correctPerspective(mMat, false);
                handler.sendEmptyMessage(0);
                myCorrPerspective2Callback.callbackCorr2Pespective();
            }
        });
        mTread.start();
    }

    /**
     * Loads the raw photo in color. An unreadable file gives an empty Mat, and the chain stops
     * here, leaving the screen in its frozen state with no saved photo.
     */
    private void ocrProcess() {
        mMat = Imgcodecs.imread(mFileTmp, Imgcodecs.IMREAD_COLOR);

        // An empty Mat stops the chain before any background step starts.
        if (mMat == null || mMat.empty()) {
            return;
        }

        alertDialog = new AlertDialog.Builder(Main3CvsActivity.this).create();
        // Setting Dialog Title
        alertDialog.setTitle("Información");
        alertDialog.setMessage("Por favor vuelva a tomar la foto[Rev]");
        alertDialog.setCancelable(false);
        // Setting OK Button
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        Log.i(TAG, "File input:" + mFileTmp + " type:" + mMat.type());

        ocrProcessStep();
    }

    /**
     * Orders the four corners, draws guide lines and the outline on the frame, and publishes the
     * bounding rectangle, corner points and frame to GlobalAreaSingleton for the crop methods.
     */
    private void setSaiviContour(Mat im, MatOfPoint contour, List<MatOfPoint> ListMatOfPoint, MatOfPoint approxCurva) {
        MatOfPoint2f approxCurve = new MatOfPoint2f();
        MatOfPoint2f contour2f = new MatOfPoint2f( contour.toArray() );
        double approxDistance = Imgproc.arcLength(contour2f, true) * 0.02;
        // Inicio: Validación Paso 1
        Point[] puntos = approxCurva.toArray();
        List<android.graphics.Point> anchorPoints = new ArrayList<android.graphics.Point>((int)approxCurva.total());
        // d_l0 and d_l1 are sides 0-1 and 2-3, and d_l2 and d_l3 are sides 1-2 and 0-3; the
        // longest of each pair is compared.
        double d_l0 = Math.sqrt( Math.pow(puntos[1].x - puntos[0].x, 2) + Math.pow(puntos[1].y - puntos[0].y, 2) );
        double d_l1 = Math.sqrt( Math.pow(puntos[3].x - puntos[2].x, 2) + Math.pow(puntos[3].y - puntos[2].y, 2) );
        double d_l2 = Math.sqrt( Math.pow(puntos[2].x - puntos[1].x, 2) + Math.pow(puntos[2].y - puntos[1].y, 2) );
        double d_l3 = Math.sqrt( Math.pow(puntos[3].x - puntos[0].x, 2) + Math.pow(puntos[3].y - puntos[0].y, 2) );
        int l_largo = (int)Math.max(d_l0,d_l1);
        int l_corto = (int)Math.max(d_l2,d_l3);
        // Rotates the order to 3,0,1,2 so that side 0-1 is the longer one. For corners
        // (0,0),(0,100),(200,100),(200,0), 100 < 200, so the order becomes
        // (200,0),(0,0),(0,100),(200,100), and side 0-1 is now 200 long.
        if (l_largo < l_corto) {
            // Reordena Puntos
            Point puntoTmp1,puntoTmp2,puntoTmp3;
            puntoTmp1 = puntos[2];
            puntoTmp2 = puntos[1];
            puntoTmp3 = puntos[0];
            puntos[0]  = puntos[3];
            puntos[1]  = puntoTmp3;
            puntos[2]  = puntoTmp2;
            puntos[3] = puntoTmp1;
        }
        // Fin: Validación Paso 1
        // Inicio: Validación Paso 2
        Imgproc.line(im, new Point(FRAME_SIZE_WIDTH, 0),   puntos[0], new Scalar (255,0,0,255), 1);
        // With the line above, each ordered corner is joined to one frame corner in its own color
        // (red, yellow, blue, green in RGBA), so the chosen order can be checked on screen.
        Imgproc.line(im, new Point(0, 0),   puntos[1], new Scalar (255,255,0,255), 1);
        Imgproc.line(im, new Point(0, FRAME_SIZE_HEIGHT), puntos[2], new Scalar (0,0,255,255), 1);
        Imgproc.line(im, new Point(FRAME_SIZE_WIDTH, FRAME_SIZE_HEIGHT),puntos[3], new Scalar (0,255,0,255), 1);
        // Fin: Validación Paso 2
        anchorPoints.add(new android.graphics.Point((int)puntos[0].x, (int)puntos[0].y));
        anchorPoints.add(new android.graphics.Point((int)puntos[1].x, (int)puntos[1].y));
        anchorPoints.add(new android.graphics.Point((int)puntos[2].x, (int)puntos[2].y));
        anchorPoints.add(new android.graphics.Point((int)puntos[3].x, (int)puntos[3].y));

        Imgproc.approxPolyDP(contour2f, approxCurve, approxDistance, true);

        // Get bounding rect of contour
        Rect rect = Imgproc.boundingRect(ListMatOfPoint.get(0));

        Imgproc.polylines(im, ListMatOfPoint, true, new Scalar (255,0,0,255), 1);

        // These values are overwritten by every accepted quadrilateral, so the last one drawn in a
        // frame is the one kept.
        GlobalAreaSingleton.getInstance().setCropX(rect.x);
        GlobalAreaSingleton.getInstance().setCropY(rect.y);
        GlobalAreaSingleton.getInstance().setRectWidth(rect.width);
        GlobalAreaSingleton.getInstance().setRectHight(rect.height);
        GlobalAreaSingleton.getInstance().setTmpMapCv(im);
        GlobalAreaSingleton.getInstance().setAnchorPoints(anchorPoints);

    }

    /**
     * Converts through an RGB_565 bitmap of the same size, which keeps no alpha.
     */
    private Bitmap saiviMat2Bitmap(Mat im) {
        Bitmap bitmap = Bitmap.createBitmap(im.cols(), im.rows(), Bitmap.Config.RGB_565);
        Utils.matToBitmap(im,bitmap);
        return(bitmap);
    }

    /**
     * Writes three copies beside mOcrFile, named by replacing IMG with CRP, GRY and BWH: the
     * transformed bitmap as JPEG at quality 70, its grayscale as JPEG at 100, and
     * ImgSaiviExtras.test's result as PNG. It also records urlFoto and urlFotoCrop.
     */
    private void saveFiles() {

        File pictureFile;
        // A null mOcrFile makes the File constructor throw, which ends the method here.
        try {
            pictureFile = new File(mOcrFile);
        } catch (Exception e) {
            Log.d(TAG, "pictureFile(mOcrFile):" + mOcrFile);
            return;
        }

        if (!pictureFile.exists()) return;

        // replaceAll changes every IMG in the whole path, not only in the file name.
        File pictureFileCrop = new File(mOcrFile.replaceAll("IMG", "CRP"));
        File pictureFileOcrGray = new File(mOcrFile.replaceAll("IMG", "GRY"));
        File pictureFileOcrBW = new File(mOcrFile.replaceAll("IMG", "BWH"));

        // urlFoto is set before writing, so it stays set even if writing fails.
        urlFoto = mOcrFile;
        urlFotoCrop = pictureFileCrop.getAbsolutePath();
        GlobalAreaSingleton.getInstance().setUrlFotoReverso(urlFoto);

        try {
            FileOutputStream fosCrop   = new FileOutputStream(pictureFileCrop);
            FileOutputStream fosOcrGray = new FileOutputStream(pictureFileOcrGray);
            FileOutputStream fosOcrBw   = new FileOutputStream(pictureFileOcrBW);
            byte[] imageData;

            Bitmap transformed = ImgSaiviExtras.obtieneBitMap(mOcrFile);

            // Actualiza vista Final después de pasar a través del algoritmo
            updateImage(transformed);

            ByteArrayOutputStream imageByteArray = new ByteArrayOutputStream();
            transformed.compress(Bitmap.CompressFormat.JPEG, COMPRESS_QUALITY, imageByteArray);
            imageData = imageByteArray.toByteArray();
            fosCrop.write(imageData);
            fosCrop.flush();
            fosCrop.close();
            // Resetting the shared buffer keeps each file to its own bytes; without it the gray
            // file would begin with the cropped JPEG.
            imageByteArray.reset();

            ImgSaiviExtras.getGrayscale(transformed).compress(Bitmap.CompressFormat.JPEG, 100, imageByteArray);
            imageData = imageByteArray.toByteArray();
            fosOcrGray.write(imageData);
            fosOcrGray.flush();
            fosOcrGray.close();
            imageByteArray.reset();

            ImgSaiviExtras.test(transformed).compress(Bitmap.CompressFormat.PNG, 100, imageByteArray);
            imageData = imageByteArray.toByteArray();
            fosOcrBw.write(imageData);
            fosOcrBw.flush();
            fosOcrBw.close();
        } catch (FileNotFoundException e) {
            Log.e(TAG, "File not found: " + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "Error accessing file: " + e.getMessage());
        }
    }

    /**
     * Crops the stored full-size bitmap to the rectangle found in preview coordinates, maps the
     * anchor points into the crop, straightens it with ImgSaiviExtras.cornerPin, and writes the
     * main, CRP, GRY and BWH files.
     */
    private void takePictureCrop() {
        // Depends on a bitmap stored in the singleton, which onCreate clears.
        if (GlobalAreaSingleton.getInstance().getBmpTmp2Crop() == null) {
            Log.e(TAG, "Error, not picture from camera.");
            return;
        }
        // Crop Image with square crop params
        File pictureFile = ImgSaiviExtras.getOutputMediaFile(1);
        File pictureFileCrop = new File(pictureFile.getAbsolutePath().replaceAll("IMG", "CRP"));
        File pictureFileOcrGray = new File(pictureFile.getAbsolutePath().replaceAll("IMG", "GRY"));
        File pictureFileOcrBW = new File(pictureFile.getAbsolutePath().replaceAll("IMG", "BWH"));

        if (pictureFile == null) {
            Log.e(TAG, "Error creating media file, check storage permissions.");
            return;
        }

        if (pictureFile.exists()) {
            Log.i(TAG, "Exist, Removed:" + pictureFile.getAbsolutePath());
            pictureFile.delete();
        }

        urlFoto = pictureFile.getAbsolutePath();
        urlFotoCrop = pictureFileCrop.getAbsolutePath();
        GlobalAreaSingleton.getInstance().setUrlFotoReverso(urlFoto);

        try {
            FileOutputStream fos       = new FileOutputStream(pictureFile);
            FileOutputStream fosCrop   = new FileOutputStream(pictureFileCrop);
            FileOutputStream fosOcrGray = new FileOutputStream(pictureFileOcrGray);
            FileOutputStream fosOcrBw   = new FileOutputStream(pictureFileOcrBW);
            byte[] imageData;

            Bitmap.Config conf = Bitmap.Config.ARGB_8888;
            Bitmap realImage = GlobalAreaSingleton.getInstance().getBmpTmp2Crop().copy(conf, true);

            // Scale factors from the 640x480 preview to the photo: a 2560x1920 photo gives 4.0 on
            // both axes, so a crop at x 100 starts at x 400.
            float koefX = realImage.getWidth() / ((float) MY_PICTURE_SIZE_WIDTH_WEB);
            float koefY = realImage.getHeight() / ((float) MY_PICTURE_SIZE_HEIGHT_WEB);
            Log.i(TAG, "Image Area :(" + GlobalAreaSingleton.getInstance().getRectWidth()+ "," + GlobalAreaSingleton.getInstance().getRectHight() + ") ratio:(" + koefX + "," + koefY + ")");

            int x1 = GlobalAreaSingleton.getInstance().getCropX();
            int y1 = GlobalAreaSingleton.getInstance().getCropY();
            int x2 = GlobalAreaSingleton.getInstance().getRectWidth();
            int y2 = GlobalAreaSingleton.getInstance().getRectHight();
            Log.i(TAG, "Crop (x,y)(" + x1 + ","+ y1 + ") witdh,heigth(x,y)(" + x2 + ","+y2+")");

            int cropStartX  = Math.round(x1 * koefX);
            int cropStartY  = Math.round(y1 * koefY);
            int cropWidthX  = Math.round(x2 * koefX);
            int cropHeightY	= Math.round(y2 * koefY);

            Bitmap imagemCortada = null;
            // The cropped bitmap is created only when the scaled rectangle fits inside the photo.
            if ((cropStartX + cropWidthX > realImage.getWidth()) || (cropStartY + cropHeightY > realImage.getHeight())) {

            } else {
                imagemCortada = Bitmap.createBitmap(realImage, cropStartX, cropStartY, cropWidthX, cropHeightY);
                Log.i(TAG, "Crop Image:(" + imagemCortada.getWidth() + ","+ imagemCortada.getHeight() +")");
                Log.i(TAG, "Original Image:(" + realImage.getWidth() + ","+ realImage.getHeight() +")");
            }

            // Correccion HOMOGRAPHY  inicio
            List<android.graphics.Point> anchorsPoints = GlobalAreaSingleton.getInstance().getAnchorPoints();
            Log.i(TAG, "Puntos Crop:(" + anchorsPoints.get(0).x+ "," + anchorsPoints.get(0).y + ")(" + anchorsPoints.get(1).x+ "," + anchorsPoints.get(1).y + ")(" + anchorsPoints.get(2).x+ "," + anchorsPoints.get(2).y + ")(" + anchorsPoints.get(3).x+ "," + anchorsPoints.get(3).y + ")");


            // Anchors are scaled like the rectangle and then shifted by the crop origin, so they
            // are relative to the cropped bitmap.
            int x00 = Math.round(anchorsPoints.get(0).x * koefX) - cropStartX;
            int x01 = Math.round(anchorsPoints.get(1).x * koefX) - cropStartX;
            int x02 = Math.round(anchorsPoints.get(2).x * koefX) - cropStartX;
            int x03 = Math.round(anchorsPoints.get(3).x * koefX) - cropStartX;

            int y00 = Math.round(anchorsPoints.get(0).y * koefY) - cropStartY;
            int y01 = Math.round(anchorsPoints.get(1).y * koefY) - cropStartY;
            int y02 = Math.round(anchorsPoints.get(2).y * koefY) - cropStartY;
            int y03 = Math.round(anchorsPoints.get(3).y * koefY) - cropStartY;

            Log.i(TAG, "Puntos Crop Escalados:(" + x00 + "," + y00 + ")(" + x01 + "," + y01 + ")(" + x02 + "," + y02 + ")(" + x03 + "," + y03 + ")");

            int w = imagemCortada.getWidth();
            int h = imagemCortada.getHeight();
            // The source quad takes the smaller top y of points 0 and 1, the larger bottom y of
            // points 2 and 3, the smaller left x of points 1 and 2, and the larger right x of
            // points 2 and 3. Its four corners map in order to (0,0),(0,h),(w,h),(w,0).
            int a_y00 = Math.min(y00,y01);
            int a_y01 = Math.max(y02,y03);
            int a_x00 = Math.min(x01,x02);
            int a_x01 = Math.max(x02,x03);
            float[] src = new float[]{a_x00,a_y00,a_x00,a_y01,a_x01,a_y01,a_x01,a_y00};
            float[] dst = new float[]{0,0,0,h,w,h,w,0};

            Bitmap transformed = ImgSaiviExtras.cornerPin(imagemCortada, src, dst);
            // Correccion HOMOGRAPHY  Fin

            // Crear GrayScale
            Bitmap imgGray = ImgSaiviExtras.getGrayscale(transformed);
            // Crear BW
            Bitmap imgBW   = ImgSaiviExtras.test(transformed);

            // Actualiza vista Final después de pasar a través del algoritmo
            updateImage(transformed);

            ByteArrayOutputStream imageByteArray = new ByteArrayOutputStream();
            transformed.compress(Bitmap.CompressFormat.JPEG, COMPRESS_QUALITY, imageByteArray);
            imageData = imageByteArray.toByteArray();
            // The same JPEG bytes go to both the main file and the CRP file.
            fos.write(imageData);
            fosCrop.write(imageData);
            fos.flush();
            fosCrop.flush();
            fos.close();
            fosCrop.close();

            imageByteArray.reset();
            imgGray.compress(Bitmap.CompressFormat.JPEG, 100, imageByteArray);
            imageData = imageByteArray.toByteArray();
            fosOcrGray.write(imageData);
            fosOcrGray.flush();
            fosOcrGray.close();

            imageByteArray.reset();
            imgBW.compress(Bitmap.CompressFormat.PNG, 100, imageByteArray);
            imageData = imageByteArray.toByteArray();
            fosOcrBw.write(imageData);
            fosOcrBw.flush();
            fosOcrBw.close();
        } catch (FileNotFoundException e) {
            Log.e(TAG, "File not found: " + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "Error accessing file: " + e.getMessage());
        }
        // Add file to the system media scanner db
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(pictureFile.getAbsolutePath()))));
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(pictureFileCrop.getAbsolutePath()))));
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(pictureFileOcrGray.getAbsolutePath()))));
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(pictureFileOcrBW.getAbsolutePath()))));
    }

    /**
     * Crops the frame stored by setSaiviContour, scales it to 640x480, rotates it 90 degrees,
     * resizes it back to 640x480, shows it, and saves it as JPEG at quality 70.
     */
    private void takePictureCrop(Boolean flag) {
        File pictureFile = ImgSaiviExtras.getOutputMediaFile(1);
        if (pictureFile == null) {
            Log.e(TAG, "Error creating media file, check storage permissions.");
            return;
        }

        if (pictureFile.exists()) {
            Log.i(TAG, "Exist, Removed:" + pictureFile.getAbsolutePath());
            pictureFile.delete();
        }

        urlFoto = pictureFile.getAbsolutePath();
        GlobalAreaSingleton.getInstance().setUrlFotoReverso(urlFoto);

        try {
            FileOutputStream fos = new FileOutputStream(pictureFile);
            // Obtengo imagen  en variable global privada
            final Bitmap resizedBitmap;
            Mat myMat = GlobalAreaSingleton.getInstance().getTmpMapCv();
            Bitmap realImage = saiviMat2Bitmap(myMat);
            // Both operands are int, so each factor is a whole number: a 1280-wide bitmap gives 2,
            // and a 640-wide one gives 1.
            float koefX = realImage.getWidth() / MY_PICTURE_SIZE_WIDTH_WEB;
            float koefY = realImage.getHeight() / MY_PICTURE_SIZE_HEIGHT_WEB;
            int x1 = GlobalAreaSingleton.getInstance().getCropX();
            int y1 = GlobalAreaSingleton.getInstance().getCropY();
            int x2 = GlobalAreaSingleton.getInstance().getRectWidth();
            int y2 = GlobalAreaSingleton.getInstance().getRectHight();
            int cropStartX  = Math.round(x1 * koefX);
            int cropStartY  = Math.round(y1 * koefY);
            int cropWidthX  = Math.round(x2 * koefX);
            int cropHeightY	= Math.round(y2 * koefY);

            Bitmap imagemCortada = null;
            if ((cropStartX + cropWidthX > realImage.getWidth()) || (cropStartY + cropHeightY > realImage.getHeight())) {

            } else {
                imagemCortada = Bitmap.createBitmap(realImage, cropStartX, cropStartY, cropWidthX, cropHeightY);
                Log.i(TAG, "Crop Image:(" + imagemCortada.getWidth() + ","+ imagemCortada.getHeight() +")");
                imagemCortada  =  ImgSaiviExtras.scaleBitmap(imagemCortada, FRAME_SIZE_WIDTH, FRAME_SIZE_HEIGHT);
            }

            // The rotation runs on both outcomes of the bounds test above.
            imagemCortada  =  ImgSaiviExtras.rotate(imagemCortada, 90);

            int width = imagemCortada.getWidth();
            int height = imagemCortada.getHeight();
            int newWidth = MY_PICTURE_SIZE_WIDTH_WEB;
            int newHeight = MY_PICTURE_SIZE_HEIGHT_WEB;

            // calculate the scale
            float scaleWidth = ((float) newWidth) / width;
            float scaleHeight = ((float) newHeight) / height;
            // create a matrix for the manipulation
            Matrix matrix = new Matrix();
            // resize the bit map
            matrix.postScale(scaleWidth, scaleHeight);

            // recreate the new Bitmap
            resizedBitmap = Bitmap.createBitmap(imagemCortada, 0, 0,
                    width, height, matrix, true);
            // Actualiza vista Final después de pasar a través del algoritmo

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ImageView ma_foto = findViewById(R.id.ma3_foto);
                    ma_foto.setScaleType(ImageView.ScaleType.FIT_XY);
                    ma_foto.setImageBitmap(resizedBitmap);
                }
            });

            ByteArrayOutputStream imageByteArray = new ByteArrayOutputStream();
            resizedBitmap.compress(Bitmap.CompressFormat.JPEG, COMPRESS_QUALITY, imageByteArray);
            byte[] imageData = imageByteArray.toByteArray();
            fos.write(imageData);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            Log.e(getString(R.string.app_name), "File not found: " + e.getMessage());
        } catch (IOException e) {
            Log.e(getString(R.string.app_name), "Error accessing file: " + e.getMessage());
        }
        // Add file to the system media scanner db
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(pictureFile.getAbsolutePath()))));
    }

    /**
     * Posts to the UI thread, because saveFiles and takePictureCrop may run elsewhere.
     */
    private void updateImage(Bitmap resizedBitmap) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageView ma_foto = findViewById(R.id.ma3_foto);
                ma_foto.setScaleType(ImageView.ScaleType.FIT_XY);
                ma_foto.setImageBitmap(resizedBitmap);
            }
        });

    }

    /**
     * Prepares the color image with OcvUtils.matPre for the document type in the singleton,
     * converts it to a bitmap, and starts Spanish OCR; the result comes back through callbackOcr.
     */
    private void detectText(Mat mGrey, Mat mRgba) {
        Log.d(TAG, "Inicia TextDetect." + GlobalAreaSingleton.getInstance().getTipoOcr() + " tipoDoc:" + GlobalAreaSingleton.getInstance().getTipoDoc());
        Bitmap bmp = null;
        OcrSingleton ocrSingleton = new OcrSingleton(this, this,this, "spa", true);

        try {
            // A non-numeric document type makes Integer.valueOf throw, which the catch below logs,
            // leaving bmp null so no OCR starts.
            Mat resizeImg = OcvUtils.matPre(mRgba, Integer.valueOf(GlobalAreaSingleton.getInstance().getTipoDoc()), false);

            // Borra Esta linea es solo para debugg
            Imgcodecs.imwrite("/storage/emulated/0/Pictures/cvsgei/ocr99_01.jpg", resizeImg);

            bmp = Bitmap.createBitmap(resizeImg.width(), resizeImg.height(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(resizeImg, bmp);
        } catch (Exception e) {
            Log.d(TAG, "cropped part data error " + e.getMessage());
        }
        if (bmp != null) ocrSingleton.doOCR(bmp); else return;
    }

}
