/*
 * Extends the OpenCV camera view with torch toggling, exposure compensation and still capture to a
 * JPEG file. takePicture stores the target file name and hands one of two picture callbacks to the
 * camera. When the picture arrives, the callback decodes it, re-encodes it at quality 100 into the
 * file, asks the media scanner to index it and then notifies the registered MyCameraLabCallback.
 * The anchored callback also scales the shared anchor points from a 640x480 frame to the picture
 * size and hands the decoded bitmap to GlobalAreaSingleton. mPictureFileName and urlFoto are
 * shared between the call and the callbacks that run later.
 */
package com.fenvotia.camera;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.hardware.Camera;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;

import com.fenvotia.utl.GlobalAreaSingleton;
import com.fenvotia.utl.ImgSaiviExtras;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.opencv.android.JavaCameraView;

public class JavaCameraLab extends JavaCameraView implements SurfaceHolder.Callback {
	  private static final String TAG = JavaCameraLab.class.getName();
	  /**
	   * Targets in exposure-value units; setBestExposure converts them to whole camera steps.
	   */
	  private static final float MAX_EXPOSURE_COMPENSATION = 1.5f;
	  private static final float MIN_EXPOSURE_COMPENSATION = 0.0f;
	  private static final int COMPRESS_QUALITY = 100;
	  
	  /**
	   * Set by takePicture and read when a picture callback runs; null lets ImgSaiviExtras choose
	   * the file.
	   */
	  private String mPictureFileName;
	  Camera.Parameters params;
	  /**
	   * Absolute path of the last file a picture callback wrote to.
	   */
	  private String urlFoto;
	  
	  private Context mContext;
	  
	  /**
	   * Toggles between torch and off. Any mode other than "torch" switches the torch on. A camera
	   * without a flash has no flash mode and is left as it is.
	   */
	  public void setFlash(){
		  
			if (mCamera != null) {
				Camera.Parameters params = mCamera.getParameters();
				if (params.getFlashMode() == null)
					return;
			
				if(!params.getFlashMode().equalsIgnoreCase("torch")){
					params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				
				}
				else
					params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			
				mCamera.setParameters(params);
			} 
		  }
	  
	  /**
	     * Sets the exposure compensation depending on whether the light is on.
	     *
	     * @param lightOn whether light is on
	     */
	    public void setBestExposure(boolean lightOn) {
	    	
	        // mCamera, inherited from JavaCameraView, is used without a null check, so the camera
	        // must be open.
	        Camera.Parameters parameters = mCamera.getParameters();
	        
	        int minExposure = parameters.getMinExposureCompensation();
	        int maxExposure = parameters.getMaxExposureCompensation();
	        float step = parameters.getExposureCompensationStep();
	        // A range of 0..0 or a zero step means the camera offers no compensation.
	        if ((minExposure != 0 || maxExposure != 0) && step > 0.0f) {
	            float targetCompensation = lightOn ? MIN_EXPOSURE_COMPENSATION : MAX_EXPOSURE_COMPENSATION;
	            // Converts the target to whole steps. With step 0.5 and the light off, 1.5/0.5
	            // gives 3 steps; if the camera's maximum is 2, the clamp below lowers it to 2.
	            // With the light on, the target 0 gives 0 steps.
	            int compensationSteps = Math.round(targetCompensation / step);
	            float actualCompensation = step * compensationSteps;
	            // Clamp value:
	            compensationSteps = Math.max(Math.min(compensationSteps, maxExposure), minExposure);
	            // setParameters is skipped when the camera already holds that value.
	            if (parameters.getExposureCompensation() == compensationSteps) {
	                Log.i(TAG,"Exposure compensation already set to " + compensationSteps + " / " + actualCompensation);
	            } else {
	                Log.i(TAG,"Setting exposure compensation to " + compensationSteps + " / " + actualCompensation);
	                parameters.setExposureCompensation(compensationSteps);
	                mCamera.setParameters(parameters);
	            }
	        } else {
	        	 Log.i(TAG,"Camera does not support exposure compensation");
	        }
	    } 
	  
		public void setCameraLabCB(MyCameraLabCallback cb){
			this.mCallbackTakePicture = cb;
		}
		
		// Notified after a picture has been saved
		private MyCameraLabCallback mCallbackTakePicture;
		
		public JavaCameraLab(Context context, int cameraId) {
		    super(context, cameraId);
		    
			mContext = context;
		}
		
		public JavaCameraLab(Context context, AttributeSet attrs) {
		    super(context, attrs);
		    
			mContext = context;
		}
	  

	// Picture-taking
	 public void takePicture(String fileName, Camera.ShutterCallback shutterCallback, int tipoEntrada) {
	    Log.i(TAG, "Taking picture:"+fileName);
	    // Stored for the callback, which runs later; a second call before then replaces the name.
	    this.mPictureFileName = fileName;
	    if (mCamera==null){  
			Log.i(TAG, "Camera is null!!!");
			return;
		}
	    // The preview is started first because a still capture needs a running preview, and the
	    // frame callback is removed so no preview frames arrive during capture.
	    mCamera.startPreview();
	    mCamera.setPreviewCallback(null);
	    // Input type 1 uses the callback that scales anchor points; any other value saves the
	    // picture as is.
	    if (tipoEntrada==1)
	    	mCamera.takePicture(shutterCallback,  null, mPicture);
	    else
	    	mCamera.takePicture(shutterCallback,  null, mPictureAuto);
	    Log.i(TAG, "Taking picture end.");
	  }
	 
	 	
	  public Camera.Size getResolution(){
			return mCamera.getParameters().getPreviewSize();
		}

	  private Camera.PictureCallback mPicture = new Camera.PictureCallback() {
	    public void onPictureTaken(byte[] data, Camera camera) {

	    	// Needs at least four anchor points, indices 0 to 3, given in 640x480 frame
	    	// coordinates.
	    	List<Point> anchorsPoints= GlobalAreaSingleton.getInstance().getAnchorPoints();
	    	
	      Log.i(TAG, "PictureCallBackSaving a bitmap to file:" + mPictureFileName);

	      File pictureFile;
	      if (mPictureFileName == null) {
	        pictureFile = ImgSaiviExtras.getOutputMediaFile2(1);
	      }
	      else {
	    	pictureFile = new File(mPictureFileName); 
	      }

	      if (pictureFile == null){
	        Log.e(TAG, "Error creating media file, check storage permissions.");
	        return;
	      }else if(pictureFile.exists()){
	    	Log.i(TAG,"Exist, Removed:"+pictureFile.getAbsolutePath());  
	    	// An existing file is deleted so the new picture replaces it.
	    	pictureFile.delete();
	      }
	      
	      urlFoto=pictureFile.getAbsolutePath();

	      try {
	        FileOutputStream fos = new FileOutputStream(pictureFile);

	        
	        Bitmap realImage = BitmapFactory.decodeByteArray(data, 0, data.length);
            
            // A mutable ARGB_8888 copy, which is the bitmap handed to GlobalAreaSingleton below.
            realImage = realImage.copy(Bitmap.Config.ARGB_8888, true); 
            
            // Scale factors from the 640x480 frame to the picture. For a 3264x2448 picture both
            // are 5.1, so an anchor at x=100 maps to 510.
            float koefX = realImage.getWidth()/640.0f;
            float koefY = realImage.getHeight()/480.0f;
            
            int TLx = Math.round(anchorsPoints.get(0).x * koefX);
            int TLy = Math.round(anchorsPoints.get(0).y * koefY);
            
            int TRx = Math.round(anchorsPoints.get(1).x * koefX);
            int TRy = Math.round(anchorsPoints.get(1).y * koefY);
         
            int BLx = Math.round(anchorsPoints.get(2).x * koefX);
            int BLy = Math.round(anchorsPoints.get(2).y * koefY);
            
            int BRx = Math.round(anchorsPoints.get(3).x * koefX);
            int BRy = Math.round(anchorsPoints.get(3).y * koefY);
           
            
           // Edge lengths are measured on the unscaled 640x480 points: 0 to 1, 2 to 3, 1 to 2 and
           // 3 to 0.
           double d_l0=Math.sqrt(Math.pow(anchorsPoints.get(1).x-anchorsPoints.get(0).x,2)+Math.pow(anchorsPoints.get(1).y-anchorsPoints.get(0).y,2));
           double d_l1=Math.sqrt(Math.pow(anchorsPoints.get(3).x-anchorsPoints.get(2).x,2)+Math.pow(anchorsPoints.get(3).y-anchorsPoints.get(2).y,2));
           
           double d_l2=Math.sqrt(Math.pow(anchorsPoints.get(2).x-anchorsPoints.get(1).x,2)+Math.pow(anchorsPoints.get(2).y-anchorsPoints.get(1).y,2));
           double d_l3=Math.sqrt(Math.pow(anchorsPoints.get(3).x-anchorsPoints.get(0).x,2)+Math.pow(anchorsPoints.get(3).y-anchorsPoints.get(0).y,2));
          
           Log.i(TAG,"Distance 0 a 1 :"+d_l0+" Distance 2 a 3:"+d_l1);
           Log.i(TAG,"Distance 1 a 2 :"+d_l2+" Distance 3 a 0:"+d_l3);
            
	        GlobalAreaSingleton.getInstance().setBmpTmp2Crop(realImage);
	        ByteArrayOutputStream imageByteArray = new ByteArrayOutputStream();
	        // The picture is decoded and encoded again as JPEG at quality 100, so the file holds
	        // the re-encoded image, not the camera's own bytes.
	        realImage.compress(Bitmap.CompressFormat.JPEG, COMPRESS_QUALITY, imageByteArray);
	        byte[] imageData = imageByteArray.toByteArray();
	        fos.write(imageData);
	        fos.flush();
	        fos.close();
	        
	      } catch (FileNotFoundException e) {
	        Log.e(TAG, "File not found: " + e.getMessage());
	      } catch (IOException e) {
	        Log.e(TAG, "Error accessing file: " + e.getMessage());
	      }

	      // Runs after the try block even when a write error was logged, so the scanner and the
	      // callback are told about the path either way; only a null file skips both.
	      mContext.sendBroadcast(new Intent(
	          Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(pictureFile.getAbsolutePath()))));
	      if (mCallbackTakePicture!=null)
	    	  mCallbackTakePicture.callbackPicture();
	    }
	  };

	  
	  // Auto mode: saves the picture without the anchor point processing.
	  private Camera.PictureCallback mPictureAuto = new Camera.PictureCallback() {
		    // Same file handling as the anchored callback, but with no anchor scaling and no
		    // bitmap handed to GlobalAreaSingleton.
		    public void onPictureTaken(byte[] data, Camera camera) {

		      Log.i(TAG, "PictureCallBackSaving(Auto) a bitmap to file:" + mPictureFileName);

		      File pictureFile;
		      if (mPictureFileName == null) {
		        pictureFile = ImgSaiviExtras.getOutputMediaFile2(1);
		      }
		      else {
		    	pictureFile = new File(mPictureFileName); 
		      }

		      if (pictureFile == null){
		        Log.e(TAG, "Error creating media file, check storage permissions.");
		        return;
		      }else if(pictureFile.exists()){
		    	Log.i(TAG,"Exist, Removed:"+pictureFile.getAbsolutePath());  
		    	pictureFile.delete();
		      }
		      
		      urlFoto=pictureFile.getAbsolutePath();

		      try {
		        FileOutputStream fos = new FileOutputStream(pictureFile);
		       
		        Bitmap realImage = BitmapFactory.decodeByteArray(data, 0, data.length);        	
	            realImage = realImage.copy(Bitmap.Config.ARGB_8888, true); 
	        
	            ByteArrayOutputStream imageByteArray = new ByteArrayOutputStream();
		        realImage.compress(Bitmap.CompressFormat.JPEG, COMPRESS_QUALITY, imageByteArray);
		        byte[] imageData = imageByteArray.toByteArray();

		        fos.write(imageData);
		        fos.flush();
		        fos.close();
		        
		      } catch (FileNotFoundException e) {
		        Log.e(TAG, "File not found: " + e.getMessage());
		      } catch (IOException e) {
		        Log.e(TAG, "Error accessing file: " + e.getMessage());
		      }

		      mContext.sendBroadcast(new Intent(
		          Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(pictureFile.getAbsolutePath()))));
		      if (mCallbackTakePicture!=null)
		    	  mCallbackTakePicture.callbackPicture();
		    }
		  };
}
