/*
 * Runs a camera screen: it opens camera 0, shows it in a resized frame holding two preview views,
 * and lets a capture button alternate between taking a picture and discarding it. The picture
 * callback decodes the JPEG bytes, then scales, rotates and shows the bitmap. It writes the bitmap
 * to a file and stores the file's path in urlFoto and the global singleton. The data button needs
 * that path; it releases the camera and starts the next screen with the path and entry type. The
 * camera is opened in onCreate, reopened in onResume when released, and released in onPause and
 * before the next screen starts.
 */
package com.fenvotia.camera;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.fenvotia.R;
import com.fenvotia.utl.GlobalAreaSingleton;
import com.fenvotia.utl.ImgSaiviExtras;
import com.fenvotia.utl.OcvUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * MainActivity
 * Actividad Principal. En esta se interactua con la camara.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Set by safeCameraOpen and nulled by releaseCameraAndPreview; onResume reopens it whenever it
     * is null.
     */
    private Camera mCamera;
    private CameraPreview mPreview;
    private CameraPreviewFoto mViewTrans;
    /**
     * Absolute path of the saved picture; set by mPicture, cleared by Reset, and required by the
     * data button.
     */
    private String urlFoto;
    private static final String TAG = "MainActivity";
    private static final int COMPRESS_QUALITY = 75;

    /**
     * Intent extras read in onCreate; when null, title and entry type come from the global
     * singleton instead.
     */
    Bundle extras;
    /**
     * Each instance starts at 0, which matches no constant, so its first tap takes a picture.
     */
    private int previewState;
    private static final int K_STATE_BUSY = 2;
    private static final int K_STATE_FROZEN = 1;
    private static final int K_STATE_PREVIEW = 3;

    private boolean qOpened;
    private static final int CAM_FRONTAL_SELFIE = 0;
    private static final int NUM_CAMERA_ACTIVE = CAM_FRONTAL_SELFIE;
    /**
     * Aspect ratio and stretch factor used together to derive the preview frame height in
     * onCreate.
     */
    private static final float MY_BEST_LAY_RATIO = 4.0f / 3.0f;
    private static final float MY_CAMERA_LAY_FACTOR = 1.80f;

    /**
     * Bounds passed to ImgSaiviExtras.scaleBitmap before the picture is rotated and saved.
     */
    private static final int MY_PICTURE_SIZE_WIDTH_WEB = 1440;
    private static final int MY_PICTURE_SIZE_HEIGHT_WEB = 1080;
    private MediaPlayer chickenSound;
    private String tipoEntrada;
    private String titBar;

    private void checkOcr() {
        OcvUtils.setupOCR(MainActivity.this);
    }

    private void loadSounds() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        extras = getIntent().getExtras();
        GlobalAreaSingleton globalArea = GlobalAreaSingleton.getInstance();

        if (extras == null) {
            Log.e(getString(R.string.app_name), "MainActivity: No hay extras");
            titBar = globalArea.getTitBar();
            tipoEntrada = globalArea.getTipoEntrada();
            Log.i(getString(R.string.app_name), "MainActivity: Tipo de entrada:" + tipoEntrada);
        } else {
            this.titBar = extras.getString("TitBar");
            this.tipoEntrada = extras.getString("TipoEntrada");
        }

        Log.i(getString(R.string.app_name), "On create -->Init Camera Activity");
        Log.i(getString(R.string.app_name), "On create -->Obteniendo la camara.");
        // The camera must be open before the two preview views are built, since both receive
        // mCamera.
        qOpened = safeCameraOpen(NUM_CAMERA_ACTIVE);
        if (!qOpened) {
            Log.e(getString(R.string.app_name), "On create -->No pude obtener la camara[" + qOpened + "]");
            // Ends the whole process when the camera cannot be opened, so the code below never
            // runs with a null camera.
            System.exit(0);
        }

        //Create our Preview view.
        mPreview = new CameraPreview(this, mCamera);
        mViewTrans = new CameraPreviewFoto(this, mCamera);

        //Set the Preview view as contents of FrameLayout
        final FrameLayout preview = findViewById(R.id.camera_preview);
        ViewGroup.LayoutParams params = preview.getLayoutParams();
        Log.i(TAG, "Camera Height Size px:" + globalArea.getScreenCameraHeight());
        // Float division and multiplication, then truncation: a width of 1080 gives 1080 / 1.333 =
        // 810, times 1.8 = 1458 px of height.
        params.height = (int) ((globalArea.getScreenCameraWidth() / MY_BEST_LAY_RATIO) * MY_CAMERA_LAY_FACTOR);
        params.width = globalArea.getScreenCameraWidth();
        preview.setLayoutParams(params);
        // Posted so it runs after the frame has been laid out with the new params, letting the
        // logged sizes be compared.
        preview.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "FrameLayoutSize(width,Height)1:(" + preview.getWidth() + "," + preview.getHeight() + ")");
                Log.i(TAG, "FrameLayoutSize(width,Height)2:(" + preview.getMeasuredWidth() + "," + preview.getMeasuredHeight() + ")");
                Log.i(TAG, "FrameLayoutSize(width,Height)3:(" + preview.getMinimumWidth() + "," + preview.getMinimumHeight() + ")");
            }
        });
        // Added in this order, so the FrameLayout draws mViewTrans on top of mPreview.
        preview.addView(mPreview);
        preview.addView(mViewTrans);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Foto-" + titBar);
        getSupportActionBar().setSubtitle("Volver a inicio");
        // Checks the entry type held by the global singleton, not the field, and replaces the
        // title set above when it is "3".
        if (globalArea.getTipoEntrada() != null && globalArea.getTipoEntrada().equalsIgnoreCase("3")) {
            getSupportActionBar().setTitle("Recepción: " + globalArea.getCurrOcupante() + " de " + globalArea.getNumOcupantes());
        }
        loadSounds();
        checkOcr();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After onPause, mCamera is null and is reopened here; on the first resume the camera
        // opened in onCreate is reused.
        if (mCamera == null) {
            qOpened = safeCameraOpen(NUM_CAMERA_ACTIVE);
            if (!qOpened) System.exit(0);
        }
        // Rotates the preview 90 degrees; mPicture rotates the saved bitmap by the same amount.
        mCamera.setDisplayOrientation(90);
        mPreview.setCamera(mCamera);
        mCamera.startPreview();
        // Add a listener to the Capture button
        final Button captureButton = findViewById(R.id.button_capture);
        final Button datosButton = findViewById(R.id.button_datos);
        // Each resume starts with Data disabled and capture enabled; both listeners are replaced
        // below on every resume.
        datosButton.setEnabled(false);
        captureButton.setEnabled(true);

        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any state other than frozen, including the initial 0 and the preview state set
                // after Reset or Data, takes a picture.
                if (previewState != K_STATE_FROZEN) {
                    captureButton.setEnabled(false);
                    // takePicture runs on its own thread and the buttons switch to frozen at once,
                    // without waiting for mPicture, so urlFoto can still be null when Data is
                    // pressed. Reset stays disabled until mPicture has the picture.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Log.i(getString(R.string.app_name), "In Background.");
                            try {
                                // takePicture stops the preview; its callback arrives on the
                                // thread that opened the camera, here the main thread, so mPicture
                                // can touch views.
                                mCamera.takePicture(null, null, mPicture);
                            } catch (RuntimeException e) {
                                // The screen paused and released the camera first.
                                Log.e(getString(R.string.app_name), "takePicture: " + e.getMessage());
                            }
                        }
                    }).start();
                    // Set right away, so a second tap resets even if mPicture has not run yet.
                    previewState = K_STATE_FROZEN;
                    captureButton.setText("Reset");
                    datosButton.setEnabled(true);
                    datosButton.setBackgroundColor(Color.parseColor("#ACE6A5"));
                    datosButton.setCursorVisible(true);
                } else {
                    // Restarts the preview that takePicture stopped, before the saved file is
                    // discarded.
                    mCamera.startPreview();
                    previewState = K_STATE_PREVIEW;
                    captureButton.setText("Foto");
                    datosButton.setEnabled(false);
                    datosButton.setBackgroundResource(android.R.drawable.btn_default);
                    try {
                        // new File(null) throws NullPointerException, which is how an unset
                        // urlFoto reaches the catch below.
                        File fileRm = new File(urlFoto);
                        if (fileRm.exists()) {
                            if (fileRm.delete()) {
                                Log.i(getString(R.string.app_name), "Removed:" + fileRm.getPath());
                                // Tell the media scanner about the removed file.
                                MainActivity.this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                        Uri.fromFile(new File(fileRm.getPath()))));
                            } else {
                                Log.e(getString(R.string.app_name), "No Removed:" + fileRm.getPath());
                            }
                        }
                    } catch (NullPointerException ne) {
                        // No picture taken yet.
                    }
                    // Cleared so the data button shows the retake dialog until a new picture is
                    // saved.
                    urlFoto = null;
                }
            }
        });

        datosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null before any picture is saved, after Reset, or when mPicture could not create
                // a file.
                if (urlFoto == null) {
                    AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                    alertDialog.setTitle("Información");
                    alertDialog.setMessage("Por favor vuelva a tomar la foto");
                    alertDialog.setCancelable(false);
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                } else {
                    // Releases the camera before the next screen starts; onPause then finds
                    // mCamera null and onResume reopens it on return.
                    MainActivity.this.releaseCameraAndPreview();
                    datosButton.setEnabled(false);

                    // Implicit intent resolved by this action string, carrying the picture path
                    // and entry type.
                    Intent intent = new Intent("com.fenvotia.camera.Main2CvsActivity");
                    intent.putExtra("urlFotoIdentRostro", urlFoto);
                    intent.putExtra("user", "default");
                    intent.putExtra("TipoEntrada", tipoEntrada);
                    intent.putExtra("TitBar", "Identificación Frente");
                    // A second putExtra with the same key replaces the title set just above when
                    // the entry type is "2".
                    if ("2".equalsIgnoreCase(tipoEntrada)) {
                        intent.putExtra("TitBar", "del Automóvil");
                    }
                    startActivity(intent);
                    // After returning here, the next capture tap takes a picture instead of
                    // resetting.
                    previewState = K_STATE_PREVIEW;
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Frees the camera whenever the screen leaves the foreground; onResume reopens it.
        releaseCameraAndPreview();
    }


    /**
     * Recommended "safe" way to open the camera.
     *
     * @param id numero del dispositivo a usar.
     * @return bool value.
     */
    private boolean safeCameraOpen(int id) {
        // Releases any held camera first, then opens the given id; any exception from Camera.open
        // is logged and yields false. The local flag shadows the field, which callers assign from
        // the return value.
        boolean qOpened = false;
        try {
            releaseCameraAndPreview();
            mCamera = Camera.open(id);
            qOpened = (mCamera != null);
        } catch (Exception e) {
            Log.e(getString(R.string.app_name), "Exception:MainActivity:SafeCameraOpen:" + e.getMessage());
        }
        return qOpened;
    }


    private void releaseCameraAndPreview() {
        // Null only during the first safeCameraOpen call in onCreate, before any camera has been
        // assigned, so nothing is left to release.
        if (mPreview == null) {
            Log.i(getString(R.string.app_name), "releaseCameraAndPreview: " + "mPreview is null");
            return;
        }
        // The preview is given null before the camera it used is released.
        mPreview.setCamera(null);
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
            Log.i(getString(R.string.app_name), "releaseCameraAndPreview: " + "Camera and preview released Ok!!!");
        }
    }

    /**
     * Saves the captured picture, scaled and rotated, and shows it.
     */
    private Camera.PictureCallback mPicture = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // Re-enables the Reset button that was disabled at capture time, now that the picture
            // has arrived.
            findViewById(R.id.button_capture).setEnabled(true);

            // Returns null when no file can be made; the method then stops and urlFoto stays
            // unchanged.
            File pictureFile = ImgSaiviExtras.getOutputMediaFile(1);
            if (pictureFile == null) {
                Log.e(getString(R.string.app_name), "Error creating media file, check storage permissions.");
                return;
            } else {
                if (pictureFile.exists()) {
                    pictureFile.delete();               //Siempre que exista elimina el existente
                    Log.i(getString(R.string.app_name), "Exist file, Removed:" + pictureFile.getAbsolutePath());
                }
            }
            // The path goes to the field and the singleton before the bitmap is written.
            urlFoto = pictureFile.getAbsolutePath();
            GlobalAreaSingleton.getInstance().setUrlFotoRostro(urlFoto);
            Bitmap bitmapPicture = BitmapFactory.decodeByteArray(data, 0, data.length);
            Log.i(TAG,"Real image:("+bitmapPicture.getWidth()+","+bitmapPicture.getHeight()+")");
            // Scaled using the 1440 by 1080 constants; the rotation below then turns the result by
            // 90 degrees.
            bitmapPicture=ImgSaiviExtras.scaleBitmap(bitmapPicture,MY_PICTURE_SIZE_WIDTH_WEB,MY_PICTURE_SIZE_HEIGHT_WEB);
            Log.i(TAG,"Real image resized to web:("+bitmapPicture.getWidth()+","+bitmapPicture.getHeight()+")");
            try {
                FileOutputStream fos = new FileOutputStream(pictureFile);
                bitmapPicture.copy(Bitmap.Config.RGB_565, false);
                bitmapPicture = ImgSaiviExtras.rotate(bitmapPicture, 90);

                //Mostrar Foto.
                ImageView mat_foto = findViewById(R.id.ma_foto);
                // FIT_CENTER shows the whole rotated picture inside the view without cropping.
                mat_foto.setScaleType(ImageView.ScaleType.FIT_CENTER);
                mat_foto.setImageBitmap(bitmapPicture);
                Log.i(TAG, "Bitmap real: " + bitmapPicture.getByteCount());
                Log.i(TAG, "Bitmap real: " + bitmapPicture.hasAlpha());
                // JPEG at quality 75 of 100, written straight into the file stream opened above.
                bitmapPicture.compress(Bitmap.CompressFormat.JPEG, COMPRESS_QUALITY, fos);
                fos.flush();
                fos.close();
            } catch (FileNotFoundException e) {
                Log.e(getString(R.string.app_name), "File not found: " + e.getMessage());
            } catch (IOException e) {
                Log.e(getString(R.string.app_name), "Error accessing file: " + e.getMessage());
            }
            // Tell the media scanner about the new file so that it is
            // immediately available to the user.
            MainActivity.this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.fromFile(new File(pictureFile.getAbsolutePath()))));
        }
    };
}
