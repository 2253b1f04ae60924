package com.fenvotia.camera;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.fenvotia.R;
import com.fenvotia.utl.GlobalAreaSingleton;
import com.fenvotia.utl.ImgSaiviExtras;
import com.fenvotia.utl.OcrSingleton;
import com.fenvotia.utl.OcrSingletonEng;
import com.fenvotia.utl.OcvUtils;
import com.fenvotia.utl.UtlMisc;
import com.fenvotia.views.OverlayView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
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
 * Implements the OpenCV frame listener and the activity's own callback interfaces, so the camera
 * view, the picture taker, the OCR helper and the pipeline worker threads can all call back into
 * this one instance.
 */
public class Main2CvsActivity extends AppCompatActivity implements CameraBridgeViewBase.CvCameraViewListener2, MyOcrCallback, Camera.ShutterCallback, MyCameraLabCallback,MyCorrPerspectiveCallback, MyCorrPerspective2Callback, MyPrePlateCallback {	

	private static final String TAG =  Main2CvsActivity.class.getName();

	/**
	 * Static, so every instance shares it: the capture branch of the button handler sets it true
	 * and each Cancel button in the progress dialog sets it false; detectText and detectTextPlate
	 * return at once while it is false.
	 */
	private static boolean mActualOcr;
	/**
	 * A new helper is built on every detectText or detectTextPlate call, and these static fields
	 * keep only the latest one.
	 */
	private static OcrSingleton ocrSingleton;
	private static OcrSingletonEng ocrSingletonEng;
	/**
	 * Created by whichever pipeline step runs first and reused by later steps; on success each
	 * step closes it through handler, because a dialog must be touched on the main thread.
	 */
	ProgressDialog mProgressDialog;

    private static final boolean DETECT_RED_OBJECTS_ONLY = false;
    private static final boolean LOG_MEM_USAGE = false;
    private static final boolean DISPLAY_IMAGES = false;
    private static final boolean FIXED_FRAME_SIZE = true;

    /**
     * Red needs two hue bands because OpenCV's 8-bit HSV hue runs from 0 to 179 and red sits at
     * both ends: 0–10 and 160–179, each with saturation and value of at least 100.
     */
    private static final Scalar HSV_LOW_RED1 = new Scalar(0, 100, 100);
	private static final Scalar HSV_LOW_RED2 = new Scalar(10, 255, 255);
	private static final Scalar HSV_HIGH_RED1 = new Scalar(160, 100, 100);
	private static final Scalar HSV_HIGH_RED2 = new Scalar(179, 255, 255);
	private static final Scalar RGB_RED = new Scalar(255, 0, 0);

	/**
	 * The camera view is capped at this size, and setSaiviContour and both takePictureCrop methods
	 * treat stored coordinates as lying in this 640×480 space; the crop methods scale them by
	 * picture width / 640 and picture height / 480.
	 */
	private static final int FRAME_SIZE_WIDTH = 640;
	private static final int FRAME_SIZE_HEIGHT = 480;

	
	/**
	 * Holds the latest quadrilateral crop from the preview, then the captured picture read from
	 * disk, then each pipeline step's result; the camera thread, the worker threads and the UI
	 * thread all read and replace it.
	 */
	private Mat mMat;
	/**
	 * Path where the camera view saves the full picture on capture; ocrProcess and ocrProcessPlate
	 * read it back, and the plate branch of callbackPicture and every Cancel button clear it.
	 */
	private String mFileTmp = null;
	/**
	 * Extra image taken from OcvUtils after the plate preparation step; when it is set, saveFiles
	 * writes it as the BWH file in place of mMat.
	 */
	private Mat mMat2Host;
	private Mat lowerRedRange;
	private Mat upperRedRange;
    /**
     * Working buffers allocated in mLoaderCallback once OpenCV is loaded; onCameraFrame reuses
     * downscaled, upscaled, bw and hierarchyOutputVector for every frame instead of allocating new
     * ones.
     */
    private Mat hsv;
    private Mat downscaled;
    private Mat upscaled;
    private Mat bw;
    private Mat contourImage;
    private Mat hierarchyOutputVector;
    private MatOfPoint2f approxCurve;
    private Mat mIntermediateMat;

    private Toast toast;
	/**
	 * Camera view that feeds onCameraFrame, saves the full picture on capture and toggles the
	 * flash.
	 */
	private JavaCameraLab mOpenCvCameraView;
	private ActivityManager.MemoryInfo mi;
    private ActivityManager activityManager;
    private AlertDialog alertDialog;
    /**
     * Launch extras; may be null, and then onCreate and the data button fall back to
     * GlobalAreaSingleton values.
     */
    Bundle extras;
    FrameLayout control;
    RelativeLayout cameraButtons;
    private String titBar;
    /**
     * Entry type as a string: "2" selects the plate path and disables the document-type radio
     * group; "1" and "3" send the data button to BasicActivity.
     */
    private String tipoEntrada;
    /**
     * Set by saveFiles, by the plate branch of callbackPicture and by both takePictureCrop
     * methods; Reset and Cancel delete the file it names and set it back to null.
     */
    private String urlFoto;
    /**
     * CRP sibling of urlFoto; Reset derives the GRY and BWH paths to delete from it by replacing
     * "CRP".
     */
    private String urlFotoCrop;
    /**
     * File the last pipeline step wrote; saveFiles turns it into urlFoto and derives its CRP, GRY
     * and BWH paths from it by replacing "IMG".
     */
    private String mOcrFile = null;
    private MediaPlayer chickenSound;
    private MediaPlayer bearSound;
    private OverlayView overlayView;
   
    /**
     * All three hold this activity (set in the constructor); worker threads call the next pipeline
     * step through them.
     */
    private MyCorrPerspectiveCallback myCorrPerspectiveCallback;
    private MyCorrPerspective2Callback myCorrPerspective2Callback;
    private MyPrePlateCallback myPrePlateCallback;

    /**
     * Static and replaced by each pipeline step with the worker thread it has just started.
     */
    private static Thread mTread;
    private Scalar CONTOUR_COLOR = new Scalar(255, 0, 0);


    /**
     * 4:3 as a float; together with MY_CAMERA_LAY_FACTOR it sets the height of the camera and
     * overlay views in onCreate.
     */
    private static final float MY_BEST_LAY_RATIO = 1.3333334f;
    private static final float MY_CAMERA_LAY_FACTOR = 1.8f;

/**
 * Registers this activity as its own perspective-correction and plate callbacks, so the worker
 * threads started by the pipeline steps can hand over to the next step.
 */
@SuppressWarnings("deprecation")

public  Main2CvsActivity() {
    Log.i(TAG, "Instantiated new " + this.getClass());
    myCorrPerspectiveCallback=this;
    myCorrPerspective2Callback=this;
    myPrePlateCallback=this;
}

private void loadSounds(){
}

/**
 * JPEG quality, on the 0–100 scale of Bitmap.compress, for every image this class writes.
 */
private static final int COMPRESS_QUALITY = 75;
/**
 * Target size for the second takePictureCrop, which fits its crop to it both before and after the
 * 90° rotation.
 */
private static final int MY_PICTURE_SIZE_WIDTH_WEB = 640;
private static final int MY_PICTURE_SIZE_HEIGHT_WEB = 480;
/**
 * 0 in each new instance until the first press, which is handled like K_STATE_PREVIEW.
 */
private int previewState;
/**
 * Capture button states: the button handler switches on previewState, and onCameraFrame stops
 * replacing mMat while it is K_STATE_FROZEN.
 */
private static final int K_STATE_FROZEN = 1;
private static final int K_STATE_BUSY = 2;
private static final int K_STATE_PREVIEW = 3;

/**
 * Any message, whatever its content, closes the progress dialog on the main thread; worker threads
 * send an empty message when a step finishes.
 */
Handler handler = new Handler(Looper.getMainLooper()) {
    @Override
    public void handleMessage(Message msg) {
        mProgressDialog.dismiss();
    }
};
 /**
  * Clears the OCR name fields and the crop bitmap in GlobalAreaSingleton, reads the title and
  * entry type, sizes the camera and overlay views, and wires the flash, capture, document-type and
  * data buttons; the camera itself starts only once OpenCV is loaded from onResume.
  */
 @Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main2_cvs);
		
		extras = getIntent().getExtras();
		GlobalAreaSingleton globalArea = GlobalAreaSingleton.getInstance();
	    globalArea.setOcrNombre(null);
		globalArea.setOcrNombre2(null); 
		globalArea.setBmpTmp2Crop(null);
		
		// Without extras the title is fixed and the entry type comes from the singleton;
		// tipoEntrada must end up non-null, because later equalsIgnoreCase calls dereference it.
		if (extras == null) {
			Log.e(TAG, "Main2CvsActivity: No hay extras");
			titBar="Identificación Frente";
			tipoEntrada=globalArea.getTipoEntrada();
		}else
		{
			titBar=extras.getString("TitBar");
			tipoEntrada=extras.getString("TipoEntrada");
		}
		
		loadSounds();
        
        
        final Button ocrButton = findViewById(R.id.cntl_si_ocr);                           
        final Button flashButton = findViewById(R.id.cntl_flash);         
	   
        flashButton.setOnClickListener(new View.OnClickListener() {                                     
            @Override                                                                              
            public void onClick(View v) {                                                          
 				mOpenCvCameraView.setFlash();
            }                                                                                      
        }); 

		overlayView= findViewById(R.id.overlay_view);

		mOpenCvCameraView = findViewById(R.id.java_camera_view);
		// The back camera with frames capped at 640×480 keeps contour coordinates in the same
		// space that FRAME_SIZE_WIDTH and FRAME_SIZE_HEIGHT describe for the crop scaling.
		mOpenCvCameraView.setCameraIndex(CameraBridgeViewBase.CAMERA_ID_BACK);
        mOpenCvCameraView.setMaxFrameSize(FRAME_SIZE_WIDTH, FRAME_SIZE_HEIGHT);
		mOpenCvCameraView.setVisibility(View.VISIBLE);

        final ViewGroup.LayoutParams params = mOpenCvCameraView.getLayoutParams();
        final ViewGroup.LayoutParams paramsOverLay = overlayView.getLayoutParams();
        int frame_size_w=globalArea.getScreenCameraWidth();
        // Height is width / (4/3) × 1.8: a width of 1080 gives about 810 × 1.8 ≈ 1458 px, and the
        // int cast drops the fraction.
        int frame_size_h=(int)((globalArea.getScreenCameraWidth()/MY_BEST_LAY_RATIO)*MY_CAMERA_LAY_FACTOR);

        Log.i(TAG,"Camera Width  Size px:"+frame_size_w+" Height Size px(Total):"+globalArea.getScreenCameraHeight()+" Height Size px(Calculado):"+frame_size_h+ " View Layout Params:"+params.width+"x"+params.height);
        params.width=frame_size_w;
        params.height=frame_size_h;

        mOpenCvCameraView.setLayoutParams(params);
        paramsOverLay.width=frame_size_w;
        paramsOverLay.height=frame_size_h;

        overlayView.setLayoutParams(params);

        // Posted so the logging runs after a layout pass, when the view's actual and measured
        // sizes reflect the new layout parameters.
        mOpenCvCameraView.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG,"FrameLayoutSize(width,Height)1:("+mOpenCvCameraView.getWidth()+","+mOpenCvCameraView.getHeight()+")");
                Log.i(TAG,"FrameLayoutSize(width,Height)2:("+mOpenCvCameraView.getMeasuredWidth()+","+mOpenCvCameraView.getMeasuredHeight()+")");
                Log.i(TAG,"FrameLayoutSize(width,Height)3:("+mOpenCvCameraView.getMinimumWidth()+","+mOpenCvCameraView.getMinimumHeight()+")");

            }
        });
		Button captureButton = this.findViewById(R.id.button_capture2);
		Button datosButton = this.findViewById(R.id.button_datos2);
		// Stays disabled until a capture; the capture branch of the button handler enables it.
		datosButton.setEnabled(false);
		// The document type defaults to "0"; detectText passes it through Integer.valueOf, so it
		// must stay a numeric string.
		globalArea.setTipoDoc("0");
        RadioGroup docRadio= this.findViewById(R.id.TipoDoc);
		if (tipoEntrada.equalsIgnoreCase("2"))
		{
			docRadio.setEnabled(false);
		}
		docRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			  public void onCheckedChanged(RadioGroup group, int checkedId) {
				  // The checked button's position in the group, not its id, picks the type:
				  // position 0 stores "0", position 1 stores "1", and any other position changes
				  // nothing.
				  View radioButton = docRadio.findViewById(checkedId);
                 int index = docRadio.indexOfChild(radioButton);
            
                 switch (index) {
					 case 0: // first button
						 globalArea.setTipoDoc("0");
						 Toast.makeText(getApplicationContext(), "Ine tipo 1", Toast.LENGTH_SHORT).show(); 
						 break;
					 case 1: // second button
						 globalArea.setTipoDoc("1");
						 Toast.makeText(getApplicationContext(), "Ine tipo 2", Toast.LENGTH_SHORT).show(); 
						break;
            	}
			  }
		});
 
		captureButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// previewState starts at 0, which falls into the default branch like
            	// K_STATE_PREVIEW: freeze and start OCR. FROZEN returns to live preview and
            	// deletes the previous files; BUSY only switches back to preview.
            	switch (previewState) {
            	// previewState returns to preview before the view restarts, so new frames refresh
            	// mMat again once the live preview is back.
            	case K_STATE_FROZEN:
	    	        previewState = K_STATE_PREVIEW;
	    	        mOpenCvCameraView.disableView();
	    	        mOpenCvCameraView.enableView();
	    	        captureButton.setText( "Foto");
	    	        datosButton.setEnabled(false);                                                                                                        
                    datosButton.setBackgroundResource(android.R.drawable.btn_default);
					// Deletes the saved picture and, only if that deletion succeeds, its CRP, GRY
					// and BWH siblings. With urlFoto or urlFotoCrop null, new File or replace
					// throws NullPointerException, which the empty catch absorbs, so a Reset with
					// nothing saved skips the deletion.
					try {
						File f = new File(urlFoto);
						File f_thumb;
						File f_gray;
						File f_bw;
						if (f.exists()) {
							if (f.delete()) {	
								f_thumb = new File(urlFotoCrop);
								f_thumb.delete();
								f_gray = new File(urlFotoCrop.replace("CRP","GRY"));
								f_gray.delete();
								f_bw = new File(urlFotoCrop.replace("CRP","BWH"));
								f_bw.delete();
								Log.i(TAG,"Exist, Removed:"+f_bw.getPath());
				    	    	 
							}  
							else
							{
								Log.i(TAG,"Exist, No Removed:"+f.getPath());
							}
					}
					}catch (NullPointerException e)
					{
						
					}
					urlFoto=null;
					
					((ImageView)findViewById(R.id.ma2_foto)).setImageResource(android.R.color.transparent); 
					// A single space passes the emptiness check in drawOnOverlay, so the
					// overlay still receives this call.
					drawOnOverlay("rectangle", " ");
	    	        break;
            	// K_STATE_PREVIEW has no case label, so after this switch the next press runs the
            	// capture branch.
            	case K_STATE_BUSY:
                    previewState=K_STATE_PREVIEW;	    
	                break;
            	default:
            		{
            			// The buttons end enabled, with capture relabelled "Reset" and data
            			// highlighted; previewState becomes FROZEN before ocrBase runs, so preview
            			// frames no longer replace mMat from here on.
            			captureButton.setEnabled(false);                                                                                                    
                        ocrButton.setEnabled(false);                                                                                                        
                        flashButton.setEnabled(false);
                        captureButton.setEnabled(true);                                                                                                    
                        captureButton.setText( "Reset");
                        datosButton.setEnabled(true);                                                                                                        
                        datosButton.setBackgroundColor(Color.parseColor("#ACE6A5"));                                                                                                        
                        datosButton.setCursorVisible(true);
                        previewState=K_STATE_FROZEN;
                        flashButton.setText("OFF");         
                        ocrButton.setEnabled(true);                                                                                                     
                        flashButton.setEnabled(true);	
                        // Arms recognition; a Cancel in the progress dialog later clears it, and
                        // detectText then skips the OCR.
                        mActualOcr=true;
            		    drawOnOverlay("rectangle", " ");
                        // Starts the capture; the rest of the pipeline continues from
                        // callbackPicture.
                        ocrBase();
            		}
	                break;
            	}
			}
		});
		
		// Passes the saved paths to the next screen. Entry types "1" and "3" open BasicActivity
		// and "2" uses an implicit intent with a custom action; the extras below go on whichever
		// intent was chosen.
		datosButton.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	Intent myIntent=null;
        	    String urlFotoIdentRostro=null;
        	    String user;
        	    String selectedDoc="No capturada";
        	    
            	 // urlFoto is null until a capture is saved, and again after Reset or Cancel in
            	 // the progress dialog.
            	 if (urlFoto==null)
            	 {
                    AlertDialog alertDialog = new AlertDialog.Builder(Main2CvsActivity.this).create();
                    alertDialog.setTitle("Información");
                    alertDialog.setMessage("Por favor vuelva a tomar la foto-1");
                    alertDialog.setCancelable(false);
                    alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                    return;
            	 }
            	 
                 mOpenCvCameraView.enableView();
            	 datosButton.setEnabled(false); 
            	 
            	 if(tipoEntrada.equalsIgnoreCase("1") || tipoEntrada.equalsIgnoreCase("3"))
            		 myIntent = BasicActivity.createIntent(Main2CvsActivity.this);
            	 
            	 if(tipoEntrada.equalsIgnoreCase("2"))
            		 myIntent = new Intent(".profiles.Auto2Activity");
            		 
                 // The face photo path comes from the launch extras when present, otherwise from
                 // the singleton.
                 if(extras!=null)
            	 urlFotoIdentRostro=extras.getString("urlFotoIdentRostro");
                 else
                	 urlFotoIdentRostro=GlobalAreaSingleton.getInstance().getUrlFotoRostro();
            	 
        		 user=GlobalAreaSingleton.getInstance().getUser();
            	myIntent.putExtra("urlFotoIdentRostro", urlFotoIdentRostro);
            	// urlFoto goes under the anverso, crop and reverso keys alike; only
            	// urlFotoIdentCurr carries the CRP path.
            	myIntent.putExtra("urlFotoIdentAnverso",urlFoto);
            	myIntent.putExtra("urlFotoIdentCurr", urlFotoCrop);  
            	myIntent.putExtra("urlFotoIdentCrop", urlFoto);
            	myIntent.putExtra("urlFotoIdentReverso", urlFoto);
            	myIntent.putExtra("user", user);
            	myIntent.putExtra("selectedDoc", selectedDoc);
            	myIntent.putExtra("TipoEntrada",tipoEntrada);
            	myIntent.putExtra("TitBar","Identificación Reverso");
                myIntent.putExtra("numine",extras != null ? extras.getString("numine") : null);
            	 
                 captureButton.setText( "Foto");
                 datosButton.setEnabled(false); 
                 startActivity(myIntent); 
                 // Back to preview, so on returning to this screen the next press starts a fresh
                 // capture and frames refresh mMat again.
                 previewState=K_STATE_PREVIEW;
            }
         });
		
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Foto-"+titBar);
        getSupportActionBar().setSubtitle("Volver a la Foto");
        // Entry type "3" replaces the title with the current occupant number out of the total.
        if(globalArea.getTipoEntrada().equalsIgnoreCase("3"))
        	 getSupportActionBar().setTitle("Recepción: "+globalArea.getCurrOcupante()+" de "+globalArea.getNumOcupantes());
        
        // Registers this activity to receive each preview frame in onCameraFrame.
        mOpenCvCameraView.setCvCameraViewListener(this);  
        mi = new ActivityManager.MemoryInfo(); 
        activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        
	}
	

	/**
	 * Stops the camera while the activity is not in front; onResume starts it again through
	 * mLoaderCallback.
	 */
	@Override
    public void onPause() {
        super.onPause();
        if (mOpenCvCameraView != null)
            mOpenCvCameraView.disableView();
        if (toast != null)
           {
            toast.cancel();
           }
        
    }

     /**
      * Both branches end in mLoaderCallback: initDebug loads the OpenCV library bundled in the
      * app, and when that fails initAsync asks the OpenCV Manager service and calls back later.
      */
     @Override
 	public void onResume() {
 	    super.onResume();
 		if(!OpenCVLoader.initDebug()){
 			Log.d(TAG,"Internal OpenCV library not found. Using OpenCV Manager for initialization");
 			OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_3_0_0, this, mLoaderCallback);
 		} else {
 			Log.d(TAG,"OpenCV library found inside package. Using it!");
 			mLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
 		}
 	}

     @Override
 	public void onDestroy() {
 		super.onDestroy();
 		if (mOpenCvCameraView != null) {
 			mOpenCvCameraView.disableView();
 		}
 	}

    /**
     * On SUCCESS, allocates the per-frame buffers and only then enables the camera view, so the
     * buffers exist before frames arrive; each resume allocates a fresh set. Any other status gets
     * the base class's default handling.
     */
    private BaseLoaderCallback mLoaderCallback = new BaseLoaderCallback(this) {
 		@Override
 		public void onManagerConnected(int status) {
 			switch (status) {
 				case LoaderCallbackInterface.SUCCESS: {
 					Log.i(Main2CvsActivity.TAG, "OpenCV loaded successfully");

 					bw = new Mat();
 					hsv = new Mat();
 					lowerRedRange = new Mat();
 					upperRedRange = new Mat();
 					downscaled = new Mat();
 					upscaled = new Mat();
 					contourImage = new Mat();
 					hierarchyOutputVector = new Mat();
 					approxCurve = new MatOfPoint2f();

                    mOpenCvCameraView.enableView();
 					mIntermediateMat = new Mat();
 				} break;
 				default: {
 					super.onManagerConnected(status);
 				} break;
 			}
 		}
 	};

    @Override
    public void onCameraViewStarted(int width, int height) {
		
	}

	@Override
	public void onCameraViewStopped() {

	}

    /**
     * Runs on the camera thread for every preview frame and returns the RGBA frame with any
     * outlines drawn on it for display. Only contours that approximate to exactly four vertices,
     * cover at least 300 px² and pass the corner-angle test are used.
     */
    @Override
    public Mat onCameraFrame(CameraBridgeViewBase.CvCameraViewFrame inputFrame) {
		// gray drives the detection; dst is the displayed color frame that setSaiviContour draws
		// on.
		Mat gray = inputFrame.gray();
		Mat dst = inputFrame.rgba();
        //PyrDown and PyrUp remove high frequency content that otherwise wreaks havoc on contour detection
        Imgproc.pyrDown(gray, downscaled, new Size(gray.cols()/2, gray.rows()/2));
        Imgproc.pyrUp(downscaled, upscaled, gray.size());

        //Locate edges in the preprocessed frame and do standard morphological operations on the result.
        Imgproc.Canny(upscaled, bw, 0, 255);
        // An empty kernel means a 3×3 rectangle; one dilation closes small gaps, so a border
        // broken by noise comes out as one contour.
        Imgproc.dilate(bw, bw, new Mat(), new Point(-1,1), 1);

        List<MatOfPoint> contours = new ArrayList<>();

        // findContours may modify its input, so it works on a copy and bw stays intact.
        contourImage = bw.clone();
        // RETR_EXTERNAL keeps only outermost contours, so text and shapes inside a detected border
        // add no candidates.
        Imgproc.findContours(contourImage, contours, hierarchyOutputVector, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

        //Once we have all of our contours, we iterate through them to look for quadrilaterals
        for ( MatOfPoint cnt : contours ) {
            MatOfPoint2f curve = new MatOfPoint2f(cnt.toArray());
            // The tolerance is 5% of the closed perimeter: for a 200×100 rectangle (perimeter
            // 600), points within 30 px of a simplified edge are dropped, which brings a slightly
            // ragged rectangle down to four corners.
            Imgproc.approxPolyDP(curve, approxCurve, 0.05 * Imgproc.arcLength(curve, true), true);
            int numberVertices = (int) approxCurve.total();

            double contourArea = Math.abs(Imgproc.contourArea(cnt));
            // Skips small contours: a 15×20 box has area 300 and passes, while 14×20 = 280 does
            // not.
            if (contourArea < 300) {
                continue;
            }

            if (numberVertices >= 4 && numberVertices <= 4) {
                List<Double> cos = new ArrayList<>();

                // With four vertices the loop runs for j = 2, 3, 4 and measures the corners at
                // vertices 1, 2 and 3 (pt0 is index j − 1), so three of the four corners are
                // tested.
                for (int j = 2; j < numberVertices + 1; j++) {
                    cos.add(angle(approxCurve.toArray()[j % numberVertices], approxCurve.toArray()[j - 2], approxCurve.toArray()[j - 1]));
                }

                Collections.sort(cos);

                double mincos = cos.get(0);
                double maxcos = cos.get(cos.size() - 1);

                // Cosines from −0.1 to 0.3 accept corners between about 72.5° (cos 0.3) and about
                // 95.7° (cos −0.1).
                if (numberVertices == 4 && mincos >= -0.1 && maxcos <= 0.3) {
                    // cvtColor reallocates dst2 at the frame's size with three 8-bit channels, so
                    // the size and type given here do not last; BGR is the channel order imwrite
                    // uses.
                    Mat dst2 = new Mat(dst.width(),dst.height(), CvType.CV_32FC4);
                    Imgproc.cvtColor(dst, dst2, Imgproc.COLOR_RGBA2BGR);
                    List<MatOfPoint> myContours = new ArrayList<>();
                    myContours.add(cnt);
                    // Draws guide lines and the outline on dst and stores the bounding box, frame
                    // and corners in GlobalAreaSingleton; approxCurve holds exactly four points
                    // here, as setSaiviContour reads points 0 to 3.
                    setSaiviContour(dst, cnt, myContours,new MatOfPoint(approxCurve.toArray()));
                    Rect rect = Imgproc.boundingRect(myContours.get(0));
                    Mat myMat = dst2.submat(rect);
                    // Only the last matching quadrilateral of a frame is kept. mMat is a view into
                    // dst2, which has been converted to BGR, the channel order that imwrite and
                    // the capture pipeline use. It is set on the camera thread, but not while the
                    // capture pipeline works on the frozen picture.
                    if (previewState != K_STATE_FROZEN)
                        mMat = myMat;

                }

            }
        }

 		// The view displays the returned RGBA frame, outlines included.
 		return dst;
 	}

    /**
     * Returns the cosine of the angle at pt0 between the rays to pt1 and pt2, as the dot product
     * over the product of lengths. For pt0 (0,0), pt1 (10,0) and pt2 (0,10) the dot product is 0
     * and so is the result, a right angle; the added 1e-10 keeps the division finite when a ray
     * has zero length.
     */
    private static double angle(Point pt1, Point pt2, Point pt0) {
        double dx1 = pt1.x - pt0.x;
        double dy1 = pt1.y - pt0.y;
        double dx2 = pt2.x - pt0.x;
        double dy2 = pt2.y - pt0.y;
        return (dx1 * dx2 + dy1 * dy2)
                / Math.sqrt((dx1 * dx1 + dy1 * dy1) * (dx2 * dx2 + dy2 * dy2)
                + 1e-10);
    }

    /**
     * Centers label in the contour's bounding box: for a 200-px-wide box at x 100 and text 80 px
     * wide, x = 100 + 60 = 160. putText puts the text's bottom-left at pt, so adding the text
     * height to the box height before halving moves the text down to the vertical center. Font
     * face 0 is FONT_HERSHEY_SIMPLEX.
     */
    private void setLabel(Mat im, String label, MatOfPoint contour) {
        int fontface = 0;
        double scale = 3d;
        int thickness = 3;
        int[] baseline = new int[1];

        Size text = Imgproc.getTextSize(label, fontface, scale, thickness, baseline);
        Rect r = Imgproc.boundingRect(contour);

        Point pt = new Point(r.x + ((r.width - text.width) / 2), r.y + ((r.height + text.height) / 2));
        Imgproc.putText(im, label, pt, fontface, scale, RGB_RED, thickness);
    }

	/**
	 * Posts the overlay update to the main looper, since a View must be changed on the main
	 * thread; null or empty text skips the update entirely.
	 */
	private void drawOnOverlay(String content, String ocr) {
  	    if (ocr !=null && !ocr.equalsIgnoreCase(""))
        {
            Handler refresh = new Handler(Looper.getMainLooper());
            refresh.post(new Runnable() {
                public void run()
                {
                    overlayView.changeCanvas (content,ocr );
                }
            });
        }

	}

	/**
	 * Removes repeated lines, keeping first occurrences in order: "A\nB\nA" becomes the set [A,
	 * B], whose toString "[A, B]" loses its brackets and has ", " turned back into line breaks,
	 * giving "A\nB". A line that itself contains ", " comes out split into two lines.
	 */
	public String deDup(String s) {
		return new LinkedHashSet<String>(Arrays.asList(s.split("\n"))).toString()
				.replaceAll("(^\\[|\\]$)", "").replace(", ", "\n");
	}

	/**
	 * Receives recognized text. For entry types "1" and "3" it extracts a CURP and two groups of
	 * lines, shows them on the overlay and stores them in the singleton; any other type shows the
	 * whole text under a "Placa:" heading and stores it unparsed as the plate number.
	 */
	@Override
	public void callbackOcr(String ocrResult) {
		
    	GlobalAreaSingleton globalArea= GlobalAreaSingleton.getInstance(); 		

		if (globalArea.getTipoEntrada().equalsIgnoreCase("1") || globalArea.getTipoEntrada().equalsIgnoreCase("3"))
		{
			String  curp = UtlMisc.getCurp(ocrResult);
 			// The two getInfo results are joined with a line break before deDup, so a line found
 			// in both appears once.
 			String nombre = UtlMisc.getInfo(ocrResult, 2, 4)+ "\n"+ UtlMisc.getInfo(ocrResult, 6, 8);
			nombre = deDup(nombre);
			
			String lecturaOcr = nombre+"\n\n"+curp;
			Log.i(TAG, "OCR Resultr:"+ocrResult);
			drawOnOverlay("rectangle", lecturaOcr);
            globalArea.setOcrCurp(curp);
			globalArea.setOcrNombre(nombre);
		}
		else
		{
			drawOnOverlay("rectangle", "Placa:\n"+ocrResult);
			globalArea.setNumPlaca(ocrResult);
		}
		 // Restarting the view brings the live preview back; previewState stays FROZEN, so mMat is
		 // not replaced until Reset.
		 mOpenCvCameraView.disableView();
         mOpenCvCameraView.enableView();
	}



	@Override
	public void onShutter() {
	    Log.d(TAG,"onShutter:" + mFileTmp);   
	}

    /**
     * Called once the camera view has saved the picture to mFileTmp. Entry type "2" shows a
     * 1440×1080 resize of it and starts the plate pipeline; any other type starts the document
     * pipeline in ocrProcess.
     */
    @Override
	public void callbackPicture() {
    	Log.d(TAG,"callbackPicture:" + mFileTmp);

        if (GlobalAreaSingleton.getInstance().getTipoEntrada().equalsIgnoreCase("2"))
        {
            Bitmap tmpBitmap=ImgSaiviExtras.obtieneBitMap(mFileTmp);
            tmpBitmap= ImgSaiviExtras.getResizedBitmap(tmpBitmap, 1440,  1080);
            updateImage(tmpBitmap);
            // urlFoto points at the raw picture for now; saveFiles later replaces it with the
            // plate crop's path.
            urlFoto = mFileTmp;
            ocrProcessPlate();
            // Cleared only after ocrProcessPlate, which reads the picture from mFileTmp.
            mFileTmp=null;
        }else
        ocrProcess();
		
	}

    /**
     * Logs where a touch ends and returns true for every event, so the activity consumes each
     * touch that reaches it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        if (action==MotionEvent.ACTION_UP)
            Log.i(TAG, "onTouchEvent: x,y:("+ev.getRawX() +","+ev.getRawY() +") relative: x,y:("+ev.getX() +","+ev.getY() +") event class: ("+action+")");
        return true;
    }

    /**
     * Starts the capture: names a new output file in mFileTmp, asks the camera view to save a
     * picture there and registers this activity for callbackPicture. Entry type "2" always
     * captures; other types capture only when anchor points exist, and otherwise the press ends
     * here with the screen already frozen.
     */
    private void ocrBase()
	{
		List<android.graphics.Point> anchorsPoints= GlobalAreaSingleton.getInstance().getAnchorPoints();

		if (GlobalAreaSingleton.getInstance().getTipoEntrada().equalsIgnoreCase("2"))
        {
            Log.i(TAG, "OCR Base. " + "Patio");
            mFileTmp = ImgSaiviExtras.getOutputMediaFile2(1).getAbsolutePath();
            mOpenCvCameraView.takePicture(mFileTmp,this,2);
            mOpenCvCameraView.setCameraLabCB(this);
            return;
        }
		Log.i(TAG, "OCR Base. "+"Recepcion.");
        if (anchorsPoints==null)
		{
			Log.i(TAG, "OCR Base. "+"Nada por hacer.");
			return;
		}
        mFileTmp = ImgSaiviExtras.getOutputMediaFile2(1).getAbsolutePath();
		mOpenCvCameraView.takePicture(mFileTmp,this,1);
		mOpenCvCameraView.setCameraLabCB(this);

	}
	
	/**
	 * Last step of the document pipeline, run after both perspective corrections. A worker thread
	 * writes mMat to a new file and prepares a gray copy and a clone; the UI thread then runs
	 * detectText, indexes the file and writes the sibling images.
	 */
	private void ocrProcessDoIt()
	{

        final File fileOcv=ImgSaiviExtras.getOutputMediaFile(1);
        mTread = new Thread(new Runnable() {

		        @Override
		        public void run() {
		        	
		        	
		        	final String file_ocv=fileOcv.getAbsolutePath();
		        	Log.i(TAG,"File ocv:"+file_ocv);
		        	Imgcodecs.imwrite(file_ocv, mMat);
                    // COLOR_BGR2GRAY expects mMat to be three-channel BGR, as imread with flag 1
                    // loads it; cvtColor resizes the gray Mat if needed.
                    Mat mGrayTextDetect =new Mat(mMat.height(),mMat.width(), CvType.CV_8UC1);
                    // Cloned so the OCR input shares no pixels with mMat.
                    final Mat warpMat= mMat.clone();
                    Imgproc.cvtColor(warpMat,mGrayTextDetect,Imgproc.COLOR_BGR2GRAY);
	        		
		        	runOnUiThread(new Runnable() {
                         public void run() {
                        	
                        	 final Button ocrButton = findViewById(R.id.cntl_si_ocr);
                        	 // Recognition runs only when the OCR button's label is "OCR",
                        	 // compared ignoring case; the save steps below run either way.
                        	 if (ocrButton.getText().toString().equalsIgnoreCase("OCR"))
                        	 {
                        		 detectText(mGrayTextDetect,warpMat);
                        	 }
                        	 
  	                         // saveFiles derives its paths from mOcrFile, so this assignment must
  	                         // come before it.
  	                         mOcrFile=file_ocv;
                             sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,Uri.fromFile(new File(fileOcv.getAbsolutePath()))));
                             saveFiles();
                         }
                     });
		        }
		});
        mTread.start();

	}

	/**
	 * Last plate step: fileOcv already holds the crop written by ocrProcessStepPlate. The thread
	 * only hops to the UI thread, which closes the dialog, runs detectTextPlate on mMat when the
	 * OCR button reads "OCR", and saves the images with the crop as mOcrFile.
	 */
	private void ocrProcessDoItPlate(final File fileOcv)
	{
        mTread = new Thread(new Runnable() {
		        @Override
		        public void run() {
		        	final String file_ocv=fileOcv.getAbsolutePath();
		        	Log.i(TAG,"File ocv(ocrProcessDoItPlate):"+file_ocv);
		        	runOnUiThread(new Runnable() {
                         public void run() {
                        	 mProgressDialog.dismiss();
                        	 final Button ocrButton = findViewById(R.id.cntl_si_ocr);
                        	 if (ocrButton.getText().toString().equalsIgnoreCase("OCR"))
                        	 {
                        		 detectTextPlate(mMat);
                        	 }
  	                         mOcrFile=file_ocv;
                             sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,Uri.fromFile(new File(fileOcv.getAbsolutePath()))));
                             saveFiles();
                         }
                     });
		        }
		});
        mTread.start();

	}

	//MyPrePlateCallback
	@Override
	public void callbackPrePlate(File fileOcv)
	{
		// Called on the worker thread of ocrProcessStepPlate; a null mMat ends the plate pipeline
		// here.
		Log.i(TAG,"CB Step 1 :-)");
		if (mMat==null)
			return ;
		ocrProcessDoItPlate(fileOcv);

	}

	//MyCorrPerspectiveCallback
	@Override
	public void callbackCorrPespective()
	{
		// Called on step 1's worker thread; step 2 shows a dialog, so it is posted to the UI
		// thread.
		Log.i(TAG,"CB Step 1 :-)");
		if (mMat==null)
			return ;

		// The handler's dismiss message was queued on the main looper before this runnable, so it
		// runs first; in the other order it would close step 2's freshly shown dialog.
		runOnUiThread(new Runnable() {
			public void run() {
				ocrProcessStep2();
			}
		});


	}

	//MyCorrPerspective2Callback
	@Override
	public void callbackCorr2Pespective()
	{
		// Called on step 2's worker thread; ocrProcessDoIt starts its own thread, so no hop to the
		// UI thread is needed.
		Log.i(TAG,"CB Step 2 :-)");
		if (mMat==null)
			return ;
		ocrProcessDoIt();
	}

	/**
	 * First document step: shows the progress dialog, then on a worker thread replaces mMat with
	 * OcvUtils.correctPerspective(mMat, true), closes the dialog through handler and continues
	 * through callbackCorrPespective.
	 */
	private void ocrProcessStep()
	{
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setTitle("Procesando");
			mProgressDialog.setMessage("Preparando Imagen Paso #1");
			mProgressDialog.setCancelable(false);

			// Cancel deletes the saved picture and the raw capture and clears mActualOcr; the
			// worker thread keeps running, so later steps still happen but detectText returns at
			// its mActualOcr check.
			mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mActualOcr=false;
					mProgressDialog.dismiss();
					if (urlFoto != null) {
						File f = new File(urlFoto);
						f.delete();
						urlFoto = null;
					}
					if (mFileTmp != null) {
						File f_tmp = new File(mFileTmp);
						f_tmp.delete();
						mFileTmp = null;
					}
				}
			});
		}

		mProgressDialog.show();

		mTread = new Thread(new Runnable() {
		    @Override
			public void run() {

				Log.i(TAG,"In Background step #1...");
		        // Both correction steps use correctPerspective, step 1 with true and step 2 with
		        // false, each working on the previous step's result.
		        mMat=OcvUtils.correctPerspective(mMat,true);
                handler.sendEmptyMessage(0);
				myCorrPerspectiveCallback.callbackCorrPespective();

		    }
			});
	        mTread.start();
	}

	/**
	 * Second document step: the same pattern as step 1, with correctPerspective(mMat, false),
	 * ending in callbackCorr2Pespective on the worker thread.
	 */
	private void ocrProcessStep2()
	{
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
		}

        mProgressDialog.setTitle("Procesando");
        mProgressDialog.setMessage("Preparando Imagen Paso #2");
        mProgressDialog.setCancelable(false);
        // This Cancel listener is set on every call, while step 1 sets its own only when it
        // creates the dialog; both do the same work.
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mActualOcr=false;
						mProgressDialog.dismiss();
						if (urlFoto != null) {
							File f = new File(urlFoto);
							f.delete();
							urlFoto = null;
						}
						if (mFileTmp != null) {
							File f_tmp = new File(mFileTmp);
							f_tmp.delete();
							mFileTmp = null;
						}
					}
				}
		);

		mProgressDialog.show();

		mTread = new Thread(new Runnable() {
			@Override
			public void run() {

				Log.i(TAG,"In Background step #2...");
				mMat=OcvUtils.correctPerspective(mMat,false);
				handler.sendEmptyMessage(0);
				myCorrPerspective2Callback.callbackCorr2Pespective();

			}
		});
		mTread.start();
	}

	/**
	 * Plate step on a worker thread: OcvUtils.matPrePlate replaces mMat and fills mCrop, and
	 * mMat2Host is read from OcvUtils right after. The crop is written to fileOcv before
	 * callbackPrePlate continues the pipeline.
	 */
	private void ocrProcessStepPlate(final File fileOcv)
	{
		final String file_ocv=fileOcv.getAbsolutePath();
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setTitle("Procesando");
			mProgressDialog.setMessage("Preparando Imagen Paso #1");
			mProgressDialog.setCancelable(false);

			mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mActualOcr=false;
					mProgressDialog.dismiss();
					if (urlFoto != null) {
						File f = new File(urlFoto);
						f.delete();
						urlFoto = null;
					}
					if (mFileTmp != null) {
						File f_tmp = new File(mFileTmp);
						f_tmp.delete();
						mFileTmp = null;
					}
				}
			});
		}

		mProgressDialog.show();

		mTread = new Thread(new Runnable() {
			@Override
			public void run() {

				Log.i(TAG,"In Background step #1...");
				Log.i(TAG,"File ocv:"+file_ocv);
				Mat mCrop= new Mat();
				mMat = OcvUtils.matPrePlate(mMat,true,mCrop);
				mMat2Host=OcvUtils.getMat2Host();
				// An empty crop or a null mMat stops here without a callback, leaving the screen
				// frozen until Reset.
				if (mCrop.empty() || (mMat == null))
				{
					mProgressDialog.dismiss();
					return;
				}
				// Only the crop goes to disk; mMat keeps the prepared image that detectTextPlate
				// later reads.
				Imgcodecs.imwrite(file_ocv, mCrop);
				handler.sendEmptyMessage(0);
				myPrePlateCallback.callbackPrePlate(fileOcv);
			}
		});
		mTread.start();

	}
	
	/**
	 * Loads the saved picture into mMat (flag 1: three-channel BGR) and starts step 1. imread
	 * returns an empty Mat rather than null for a missing or unreadable file, so the empty check
	 * is what ends the pipeline then.
	 */
	private void ocrProcess()
	{
		 mMat=Imgcodecs.imread(mFileTmp, 1);
		 if (mMat==null || mMat.empty())
			 return;
		 alertDialog = new AlertDialog.Builder(this).create();
		 alertDialog.setTitle("Información");
		 alertDialog.setMessage("Por favor vuelva a tomar la foto-2");
		 alertDialog.setCancelable(false);
		 alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
		 public void onClick(DialogInterface dialog, int which) {
			 	dialog.dismiss();
		                            }
	     });

		Log.i(TAG,"File input:"+mFileTmp+" type:"+mMat.type());
		ocrProcessStep();
		
	}

	/**
	 * Plate counterpart of ocrProcess: loads the saved picture into mMat and picks a new output
	 * file for the crop before starting ocrProcessStepPlate.
	 */
	private void ocrProcessPlate()
	{
		mMat=Imgcodecs.imread(mFileTmp, 1);
		Log.i(TAG,"File input:"+mFileTmp+" type:"+mMat.type());
		if (mMat==null || mMat.empty())
			return;
		final File fileOcv=ImgSaiviExtras.getOutputMediaFile(1);
		Log.i(TAG,"File input:"+mFileTmp+" type:"+mMat.type());

		ocrProcessStepPlate(fileOcv);
		
	}

	/**
	 * Takes the four approximated corners, reorders them so edges 0–1 and 2–3 are the longer pair,
	 * draws a line from each frame corner to one anchor, outlines the contour, and stores the
	 * bounding box, the drawn frame and the four anchors in GlobalAreaSingleton for ocrBase and
	 * the crop methods.
	 */
	private void setSaiviContour(Mat im,MatOfPoint contour, List<MatOfPoint> ListMatOfPoint,MatOfPoint approxCurva)
	{
        List<android.graphics.Point> anchorPoints;


		MatOfPoint2f approxCurve = new MatOfPoint2f();
		MatOfPoint2f contour2f = new MatOfPoint2f();
		contour2f.fromArray(contour.toArray());
		double approxDistance =Imgproc.arcLength(contour2f,true)*0.05;
		Point [] puntos=approxCurva.toArray();
		anchorPoints=new ArrayList<android.graphics.Point>((int)approxCurva.total());
		// d_l0 and d_l1 are the opposite edges 0–1 and 2–3; d_l2 and d_l3 are the edges 1–2 and
		// 0–3.
		double d_l0=Math.sqrt(Math.pow(puntos[1].x-puntos[0].x,2)+Math.pow(puntos[1].y-puntos[0].y,2));
        double d_l1=Math.sqrt(Math.pow(puntos[3].x-puntos[2].x,2)+Math.pow(puntos[3].y-puntos[2].y,2));
        double d_l2=Math.sqrt(Math.pow(puntos[2].x-puntos[1].x,2)+Math.pow(puntos[2].y-puntos[1].y,2));
        double d_l3=Math.sqrt(Math.pow(puntos[3].x-puntos[0].x,2)+Math.pow(puntos[3].y-puntos[0].y,2));
        int l_largo= (int) Math.max(d_l0, d_l1);
        int l_corto=(int) Math.max(d_l2,d_l3);

        // When the 0–1/2–3 pair is shorter, the points shift one place so old point 3 becomes
        // point 0. Corners (0,0), (0,100), (200,100), (200,0) give 100 against 200 and become
        // (200,0), (0,0), (0,100), (200,100), making edge 0–1 200 long.
        if (l_largo<l_corto)
            {
                Point puntoTmp1=puntos[2];
                Point puntoTmp2=puntos[1];
                Point puntoTmp3=puntos[0];
                puntos[0]=puntos[3];
                puntos[1]=puntoTmp3;
                puntos[2]=puntoTmp2;
                puntos[3]=puntoTmp1;
                }

        // Each line runs from one corner of the 640×480 frame to one anchor, in the colors named
        // below, so the preview shows which point is which.
        Imgproc.line(im, new Point(FRAME_SIZE_WIDTH,0), puntos[0], new Scalar(255,0,0,255),1);
        Imgproc.line(im, new Point(0,0), puntos[1], new Scalar(255,255,0,255),1);
        Imgproc.line(im, new Point(0,FRAME_SIZE_HEIGHT), puntos[2], new Scalar(0,0,255,255),1);
        Imgproc.line(im, new Point(FRAME_SIZE_WIDTH,FRAME_SIZE_HEIGHT), puntos[3], new Scalar(0,255,0,255) ,1);

       anchorPoints.add(new android.graphics.Point((int)puntos[0].x,(int)puntos[0].y)); //Rojo
       anchorPoints.add(new android.graphics.Point((int)puntos[1].x,(int)puntos[1].y)); //Amarillo
       anchorPoints.add(new android.graphics.Point((int)puntos[2].x,(int)puntos[2].y)); //Azul
       anchorPoints.add(new android.graphics.Point((int)puntos[3].x,(int)puntos[3].y)); //Verde

		Imgproc.approxPolyDP(contour2f,approxCurve,approxDistance, true);
		// Bounding box in frame pixels; the crop methods scale it from 640×480 to the picture's
		// size.
		Rect rect = Imgproc.boundingRect(ListMatOfPoint.get(0));
        Imgproc.polylines(im, ListMatOfPoint, true, new Scalar(255, 0, 0,255),1);
        //SAIVI, Colocamos informacion en Singleton...
        GlobalAreaSingleton.getInstance().setCropX(rect.x);
        GlobalAreaSingleton.getInstance().setCropY(rect.y);
        GlobalAreaSingleton.getInstance().setRectWidth(rect.width);
        GlobalAreaSingleton.getInstance().setRectHight(rect.height);
        // Stores the RGBA frame with the drawings on it; the second takePictureCrop crops from
        // this Mat.
        GlobalAreaSingleton.getInstance().setTmpMapCv(im);
        GlobalAreaSingleton.getInstance().setAnchorPoints(anchorPoints);

	}
	
	/**
	 * Copies a Mat into a new ARGB_8888 bitmap of the same size; Utils.matToBitmap accepts only
	 * 8-bit Mats with 1, 3 or 4 channels.
	 */
	private Bitmap saiviMat2Bitmap(Mat im)
	{
		Bitmap bitmap = Bitmap.createBitmap(im.cols(), im.rows(), Bitmap.Config.ARGB_8888);
		Utils.matToBitmap(im, bitmap); 
		return bitmap;
	}
	
	/**
	 * Runs on the UI thread after the last pipeline step. It records mOcrFile as urlFoto, then
	 * writes three JPEGs: CRP gets the saved image after OcvUtils.matPreContrastaBmp, GRY a
	 * grayscale copy of that, and BWH mMat2Host or, when that is null, mMat. A failure to open or
	 * write a file is only logged.
	 */
	private void saveFiles() {
		// replaceAll changes every occurrence of "IMG" in the path, not only the one in the file
		// name.
		File pictureFileCrop = new File(mOcrFile.replaceAll("IMG", "CRP"));
		File pictureFileOcrGray = new File(mOcrFile.replaceAll("IMG", "GRY"));
		File pictureFileOcrBW = new File(mOcrFile.replaceAll("IMG", "BWH"));
		
		urlFoto=mOcrFile;
		urlFotoCrop = pictureFileCrop.getAbsolutePath();
		GlobalAreaSingleton.getInstance().setUrlFotoAnverso(urlFoto);
		FileOutputStream fosCrop;
		FileOutputStream fosOcrGray;
		FileOutputStream fosOcrBw;
	    try {
	        		  	  
	        fosCrop = new FileOutputStream(pictureFileCrop);
	        fosOcrGray = new FileOutputStream(pictureFileOcrGray);
	        fosOcrBw = new FileOutputStream(pictureFileOcrBW);
			Bitmap imgBW;
	        Mat myMat  = new Mat();
			// The CRP and GRY images start from the file as saved on disk, not from mMat.
			Utils.bitmapToMat(ImgSaiviExtras.obtieneBitMap(mOcrFile), myMat);
			Bitmap transformed= OcvUtils.matPreContrastaBmp(myMat);
			updateImage(transformed);
            Bitmap.Config conf = Bitmap.Config.ARGB_8888;
            // mMat2Host is assigned only in ocrProcessStepPlate; while it is null, mMat goes to
            // the BWH file.
            if (mMat2Host != null) {
                imgBW = Bitmap.createBitmap(mMat2Host.cols(), mMat2Host.rows(), conf);
                Utils.matToBitmap(mMat2Host, imgBW);
            }else {
                imgBW = Bitmap.createBitmap(mMat.cols(), mMat.rows(), conf);
                Utils.matToBitmap(mMat, imgBW);
            }

	        ByteArrayOutputStream imageByteArray = new ByteArrayOutputStream();
			transformed.compress(Bitmap.CompressFormat.JPEG,COMPRESS_QUALITY,imageByteArray);
	        byte[] imageData = imageByteArray.toByteArray();
	        fosCrop.write(imageData);
	        fosCrop.flush();
	        fosCrop.close();  
	        
	        // reset() empties the buffer but keeps its capacity, so each JPEG starts from zero
	        // bytes.
	        imageByteArray.reset();
			ImgSaiviExtras.ColorToGrayscale(transformed).compress(Bitmap.CompressFormat.JPEG,COMPRESS_QUALITY,imageByteArray);
	        imageData = imageByteArray.toByteArray();
	        fosOcrGray.write(imageData);
	        fosOcrGray.flush();
	        fosOcrGray.close();  
	        
	        imageByteArray.reset();
			imgBW.compress(Bitmap.CompressFormat.JPEG,COMPRESS_QUALITY,imageByteArray);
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
	 * Builds document images from the camera bitmap in GlobalAreaSingleton: crops the stored
	 * bounding box scaled from 640×480 to the bitmap size, stretches the box spanned by the anchor
	 * points over the whole crop with ImgSaiviExtras.cornerPin, writes the result to the IMG and
	 * CRP files, a grayscale copy to GRY and an Otsu-thresholded copy to BWH, then asks the media
	 * scanner to index all four.
	 */
	private void takePictureCrop()
	{
    	Bitmap imagemCortada;
		if (GlobalAreaSingleton.getInstance().getBmpTmp2Crop() == null)
		{
			Log.e(TAG,"Error, not picture from camera.");
			return;
		}
			
		final File pictureFile=ImgSaiviExtras.getOutputMediaFile(1);
		File pictureFileCrop = new File(pictureFile.getAbsolutePath().replaceAll("IMG", "CRP"));
	  	File pictureFileOcrGray = new File(pictureFile.getAbsolutePath().replaceAll("IMG", "GRY"));
	  	File pictureFileOcrBW = new File(pictureFile.getAbsolutePath().replaceAll("IMG", "BWH"));
	  	
	  	if (pictureFile == null) {
	        Log.e(TAG, "Error creating media file, check storage permissions.");
	        return;
		  }
	  	if (pictureFile.exists()){
	  		 Log.i(TAG,"Exist, Removed:"+pictureFile.getAbsolutePath());
	  		 pictureFile.delete();
	  	}
	  	urlFoto=pictureFile.getAbsolutePath();
	  	urlFotoCrop=pictureFileCrop.getAbsolutePath();
	  	GlobalAreaSingleton.getInstance().setUrlFotoAnverso(urlFoto);
	  	FileOutputStream fos;
	     FileOutputStream fosCrop;
	     FileOutputStream fosOcrGray;
	     FileOutputStream fosOcrBw;
	     try {
	         fos = new FileOutputStream(pictureFile);
	         
	         fosCrop = new FileOutputStream(pictureFileCrop);
	         fosOcrGray = new FileOutputStream(pictureFileOcrGray);
	         fosOcrBw = new FileOutputStream(pictureFileOcrBW);
	         
	         
	         Bitmap.Config conf = Bitmap.Config.ARGB_8888;
	    	 // copy(conf, true) gives a mutable ARGB_8888 copy and leaves the singleton's bitmap
	    	 // untouched.
	    	 Bitmap realImage =  GlobalAreaSingleton.getInstance().getBmpTmp2Crop().copy(conf, true);
	    	
		     float koefX, koefY;
		     // Scale from frame to picture: a 1920×1440 picture gives 3.0 on both axes, so a box
		     // at (100, 50) sized 200×120 becomes (300, 150) sized 600×360.
		     koefX = realImage.getWidth() / (float) FRAME_SIZE_WIDTH;
		     koefY = realImage.getHeight() / (float) FRAME_SIZE_HEIGHT;

		     Log.i(TAG,"Image Area :("+GlobalAreaSingleton.getInstance().getRectWidth()+","+GlobalAreaSingleton.getInstance().getRectHight()+") ratio:("+koefX+","+koefY+")");

		     int x1 = GlobalAreaSingleton.getInstance().getCropX();
		     int y1 = GlobalAreaSingleton.getInstance().getCropY();
		     int x2 = GlobalAreaSingleton.getInstance().getRectWidth();
		     int y2 = GlobalAreaSingleton.getInstance().getRectHight();
		     Log.i(TAG,"Crop(rectangle)(x,y)("+x1+","+y1+")"+" width,heigth(x,y)("+x2+","+y2+")");
		     int cropStartX = Math.round(x1 * koefX);
		     int cropStartY = Math.round(y1 * koefY);
		     int cropWidthX = Math.round(x2 * koefX);
		    int cropHeightY = Math.round(y2 * koefY);
		     
		     // The crop is taken only when it ends inside the picture; otherwise imagemCortada
		     // stays null.
		     if (((cropStartX+cropWidthX) <= realImage.getWidth()) && ((cropStartY+cropHeightY) <= realImage.getHeight())) {
		             imagemCortada = Bitmap.createBitmap(realImage,
		                                                   cropStartX,
		                                                   cropStartY,
		                                                   cropWidthX, cropHeightY);	     

		         Log.i(TAG,"Crop Image:("+imagemCortada.getWidth()+","+imagemCortada.getHeight()+")");
		         Log.i(TAG,"Original Image:("+realImage.getWidth()+","+realImage.getHeight()+")");
		     }
           else {
			 imagemCortada =null;
		}

		     List<android.graphics.Point> anchorsPoints= GlobalAreaSingleton.getInstance().getAnchorPoints();
		     Log.i(TAG,"Puntos Crop:("+anchorsPoints.get(0).x+","+anchorsPoints.get(0).y+")"+"("+anchorsPoints.get(1).x+","+anchorsPoints.get(1).y+")"+
		                      "("+anchorsPoints.get(2).x+","+anchorsPoints.get(2).y+")"+"("+anchorsPoints.get(3).x+","+anchorsPoints.get(3).y+")");

		     // Anchors go through the same scale and then into crop coordinates by subtracting the
		     // crop origin: with factor 3 and origin (300, 150), an anchor at (110, 60) becomes
		     // (30, 30).
		     int x00=Math.round(anchorsPoints.get(0).x*koefX)-cropStartX;
		     int y00=Math.round(anchorsPoints.get(0).y*koefY)-cropStartY;
		     int x01=Math.round(anchorsPoints.get(1).x*koefX)-cropStartX;
		     int y01=Math.round(anchorsPoints.get(1).y*koefY)-cropStartY;
		     int x02=Math.round(anchorsPoints.get(2).x*koefX)-cropStartX;
		     int y02=Math.round(anchorsPoints.get(2).y*koefY)-cropStartY;
		     int x03=Math.round(anchorsPoints.get(3).x*koefX)-cropStartX;
		     int y03=Math.round(anchorsPoints.get(3).y*koefY)-cropStartY;	
		     
		     Log.i(TAG,"Puntos Crop Escalados:("+x00+","+y00+")"+"("+x01+","+y01+")"+
		                      "("+x02+","+y02+")"+"("+x03+","+y03+")");		     
	 		 int w=imagemCortada.getWidth();
	 		 int h=imagemCortada.getHeight();
	 		 //Anchor points, todo lo contrario pero.... aqui estaremos tomando como picos...
	 		 int a_y00=Math.min(y00, y01);
	 		 // The source box takes its top from the smaller y of anchors 0 and 1, its bottom from
	 		 // the larger y of anchors 2 and 3, its left from the smaller x of anchors 1 and 2 and
	 		 // its right from the larger x of anchors 2 and 3.
	 		 int a_y01=Math.max(y02, y03);
	 		 int a_x00=Math.min(x01, x02);
	 		 int a_x01=Math.max(x02, x03);
	 		 // src and dst list corners in the same order, top-left, bottom-left, bottom-right,
	 		 // top-right, so the box is stretched onto the full w×h crop.
	 		 float[] src = {a_x00,a_y00,a_x00,a_y01,a_x01,a_y01,a_x01,a_y00};
	 		 float[] dst = {0,0,0,h,w,h,w,0};
	  		 Bitmap transformed =ImgSaiviExtras.cornerPin(imagemCortada,src,dst);
	  		 Bitmap imgGray;
	         Bitmap imgBW;
	         imgGray= ImgSaiviExtras.ColorToGrayscale(transformed);
	         imgBW = ImgSaiviExtras.OtsuThreshold(imgGray).copy(Bitmap.Config.ARGB_8888, true);
	  		 updateImage(transformed); 
	         ByteArrayOutputStream imageByteArray = new ByteArrayOutputStream();
			 transformed.compress(Bitmap.CompressFormat.JPEG,COMPRESS_QUALITY,imageByteArray);
	         byte[] imageData = imageByteArray.toByteArray();
	         // The same JPEG bytes go to both the IMG and the CRP file.
	         fos.write(imageData);
	         fosCrop.write(imageData);
	         fos.flush();
	         fosCrop.flush();
	         fos.close();     
	         fosCrop.close();
	         
	         imageByteArray.reset();
			 imgGray.compress(Bitmap.CompressFormat.JPEG,COMPRESS_QUALITY,imageByteArray);
	         imageData = imageByteArray.toByteArray();
	         fosOcrGray.write(imageData);
	         fosOcrGray.flush();
	         fosOcrGray.close();  
	         
	         imageByteArray.reset();
			 imgBW.compress(Bitmap.CompressFormat.JPEG,COMPRESS_QUALITY,imageByteArray);
	         imageData = imageByteArray.toByteArray();
	         fosOcrBw.write(imageData);
	         fosOcrBw.flush();
	         fosOcrBw.close(); 
	         
	         
	     } catch (FileNotFoundException e) {
	         Log.e(TAG, "File not found: " + e.getMessage());
	     } catch (IOException e) {
	         Log.e(TAG, "Error accessing file: " + e.getMessage());
	     }
		
	  	sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,Uri.fromFile(new File(pictureFile.getAbsolutePath()))));   
	  	sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,Uri.fromFile(new File(pictureFileCrop.getAbsolutePath()))));   
	  	sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,Uri.fromFile(new File(pictureFileOcrGray.getAbsolutePath()))));   
	  	sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,Uri.fromFile(new File(pictureFileOcrBW.getAbsolutePath()))));  
		
	}
	
	/**
	 * Crops from the annotated preview frame stored by setSaiviContour instead of the camera
	 * bitmap, fits the crop to 640×480, rotates it 90°, scales it back to 640×480, shows it and
	 * saves it as a new IMG file with a 300 dpi setting. The parameter only selects this overload;
	 * its value is not read.
	 */
	private void takePictureCrop(Boolean p)
	{
		final File pictureFile=ImgSaiviExtras.getOutputMediaFile(1);		
	  	
	  	if (pictureFile == null) {
	        Log.e(TAG, "Error creating media file, check storage permissions.");
	        return;
		  }
	  	if (pictureFile.exists()){
	  		 Log.i(TAG,"Exist, Removed:"+pictureFile.getAbsolutePath());
	  		 pictureFile.delete();
	  	}
	  	urlFoto=pictureFile.getAbsolutePath();
	  	GlobalAreaSingleton.getInstance().setUrlFotoAnverso(urlFoto);
	  	FileOutputStream fos;
	     try {
	         fos = new FileOutputStream(pictureFile);
		     
    	 	Mat myMat = GlobalAreaSingleton.getInstance().getTmpMapCv();
    	 	Bitmap realImage = saiviMat2Bitmap(myMat);	
	    	
		     float koefX, koefY;	     
		     koefX = realImage.getWidth() / (float) FRAME_SIZE_WIDTH;
		     koefY = realImage.getHeight() / (float) FRAME_SIZE_HEIGHT;		     	

		     int x1 = GlobalAreaSingleton.getInstance().getCropX();
		     int y1 = GlobalAreaSingleton.getInstance().getCropY();
		     int x2 = GlobalAreaSingleton.getInstance().getRectWidth();
		     int y2 = GlobalAreaSingleton.getInstance().getRectHight();		     
		     int cropStartX = Math.round(x1 * koefX);
		     int cropStartY = Math.round(y1 * koefY);
		     int cropWidthX = Math.round(x2 * koefX);
		    int cropHeightY = Math.round(y2 * koefY);
		     
		    Bitmap imagemCortada;
		     if (((cropStartX+cropWidthX) <= realImage.getWidth()) && ((cropStartY+cropHeightY) <= realImage.getHeight())) {
		             Bitmap imagemCortadaOrig = Bitmap.createBitmap(realImage,
		                                                   cropStartX,
		                                                   cropStartY,
		                                                   cropWidthX, cropHeightY);	     

		         Log.i(TAG,"Crop Image:("+imagemCortadaOrig.getWidth()+","+imagemCortadaOrig.getHeight()+")");
		         imagemCortada=ImgSaiviExtras.bitmatResizer(imagemCortadaOrig, MY_PICTURE_SIZE_WIDTH_WEB, MY_PICTURE_SIZE_HEIGHT_WEB);
		     }
             else {
			   imagemCortada =null;
		   }

	         // If the rotation swaps the sides, a 640×480 crop comes back 480×640, and the scale
	         // below is 640/480 ≈ 1.33 across and 480/640 = 0.75 down, which restores 640×480.
	         imagemCortada=ImgSaiviExtras.rotate(imagemCortada,90);

	         int width = imagemCortada.getWidth();
	         int height = imagemCortada.getHeight();
	         int newWidth = MY_PICTURE_SIZE_WIDTH_WEB;
	         int newHeight = MY_PICTURE_SIZE_HEIGHT_WEB;

	         float scaleWidth = ((float) newWidth) / width;
	         float scaleHeight = ((float) newHeight) / height;

	         Matrix matrix = new Matrix();
	         matrix.postScale(scaleWidth, scaleHeight);

	         Bitmap resizedBitmap = Bitmap.createBitmap(imagemCortada, 0, 0, width, height, matrix, true);

	             runOnUiThread(new Runnable() {
	                 public void run() {
	                ImageView ma_foto = findViewById(R.id.ma2_foto);
                    ma_foto.setScaleType(ImageView.ScaleType.FIT_XY);
	                ma_foto.setImageBitmap(resizedBitmap);	                 }
	             });

	         ByteArrayOutputStream imageByteArray = new ByteArrayOutputStream();
	         resizedBitmap.compress(Bitmap.CompressFormat.JPEG,COMPRESS_QUALITY,imageByteArray);
	         byte[] imageData = imageByteArray.toByteArray();
	         ImgSaiviExtras.setDpi(imageData,300);
	         fos.write(imageData);
	         fos.flush();
	         fos.close();     
	         
	         
	     } catch (FileNotFoundException e) {
	         Log.e(getString(R.string.app_name), "File not found: " + e.getMessage());
	     } catch (IOException e) {
	         Log.e(getString(R.string.app_name), "Error accessing file: " + e.getMessage());
	     }
		
	  	sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,Uri.fromFile(new File(pictureFile.getAbsolutePath()))));   
	}
	
	/**
	 * Shows a bitmap in the preview ImageView, stretched to fill it with FIT_XY; posted to the UI
	 * thread so worker threads can call it too.
	 */
	private void updateImage(final Bitmap resizedBitmap)
	{
        runOnUiThread(new Runnable() {
			public void run() {
	           ImageView ma_foto = findViewById(R.id.ma2_foto);
               ma_foto.setScaleType(ImageView.ScaleType.FIT_XY);
	           ma_foto.setImageBitmap(resizedBitmap);			
			}
		});
	}

	/**
	 * Runs document OCR only while mActualOcr is set: prepares mRgba with OcvUtils.matPreOpt3 for
	 * the document type in the singleton, writes that image to a fixed path on external storage,
	 * converts it to a bitmap and hands it to a new Spanish OcrSingleton that gets this activity
	 * as its callbacks.
	 */
	private void detectText(Mat mGrey, Mat mRgba) {

		Log.d(TAG,"Inicia TextDetect. Tipo OCR:"+GlobalAreaSingleton.getInstance().getTipoOcr() +"TipoDoc:"+ GlobalAreaSingleton.getInstance().getTipoDoc() +" Paso previo:"+mActualOcr);
		if (!mActualOcr)
			return;
	    	Bitmap bmp = null;
			ocrSingleton = new OcrSingleton(this,this,this,"spa",true);
	        try {
                // Integer.valueOf throws on a non-numeric document type; the catch turns that,
                // like any other failure before bmp is assigned, into a log line, and with bmp
                // still null no OCR starts.
                Mat resizeImg=OcvUtils.matPreOpt3(mRgba,Integer.valueOf(GlobalAreaSingleton.getInstance().getTipoDoc()),true);
                Imgcodecs.imwrite("/storage/emulated/0/Pictures/cvsgei/ocr99_00.jpg", resizeImg);

	        	bmp = Bitmap.createBitmap(resizeImg.width(), resizeImg.height(), Bitmap.Config.ARGB_8888);
		        Utils.matToBitmap(resizeImg, bmp); 
	        } catch (Exception e) {
	            Log.d(TAG, "cropped part data error " + e.getMessage());
	        }
	        if (bmp != null)
	        ocrSingleton.doOCR(bmp);
	}

	/**
	 * Plate counterpart of detectText: no preprocessing, the Mat is written to the same fixed path
	 * and converted directly, and recognition uses a new English OcrSingletonEng.
	 */
	private void detectTextPlate(Mat mRgba) {

		Log.d(TAG,"Inicia TextDetect(Placa). Tipo OCR:"+GlobalAreaSingleton.getInstance().getTipoOcr() +"TipoDoc:"+ GlobalAreaSingleton.getInstance().getTipoDoc() +" Paso previo:"+mActualOcr);
		if (!mActualOcr)
			return;

	    	Bitmap bmp = null;
			ocrSingletonEng = new OcrSingletonEng(this,this,this,"eng",true);
	        try {

	        	Imgcodecs.imwrite("/storage/emulated/0/Pictures/cvsgei/ocr99_00.jpg", mRgba);

	        	bmp = Bitmap.createBitmap(mRgba.width(), mRgba.height(), Bitmap.Config.ARGB_8888);
		        Utils.matToBitmap(mRgba, bmp); 
	        } catch (Exception e) {
	            Log.d(TAG, "cropped part data error " + e.getMessage());
	        }
	        if (bmp != null)
	        	ocrSingletonEng.doOCR(bmp);
	}

}
