/*
 * Shows a camera preview surface where a tap sets the focus and metering point, and picks preview
 * and picture sizes for the camera it is given. onMeasure picks a 4:3 picture size first and then
 * a preview size of the same shape. surfaceChanged later writes both sizes into the params
 * snapshot taken in the constructor, so measuring must come before the surface changes. A tap ends
 * in touchOnFocus, which draws a yellow square on the transparent surface, converts the tap square
 * to the camera's -1000..1000 area space and starts autofocus; onAutoFocus clears the square a
 * second later on success. When the surface is destroyed, the view releases the camera it was
 * handed.
 */
package com.fenvotia.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.util.Log;
import android.util.Size;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class CameraPreviewFoto extends SurfaceView implements SurfaceHolder.Callback, 
									Camera.AutoFocusCallback {
	
	private static final String TAG = "CameraPreviewFoto";
	/**
	 * Holder of this view's own surface; the constructor makes it transparent, and DrawFocusRect
	 * and clearMyCanvas lock it to draw or wipe the focus marker.
	 */
	private SurfaceHolder mHolderTransparent;
	
	
	/**
	 * Parameters read once in the constructor; surfaceChanged edits and applies this copy, while
	 * touchOnFocus reads fresh parameters from the camera on each tap.
	 */
	Camera.Parameters params;
	
	/**
	 * Grows or shrinks the rectangle in place about its centre. For a box 100 wide and scale 1.5,
	 * widthDiff is 50, so left moves out by 25 and right by 25; a scale below 1 shrinks it
	 * instead.
	 */
	private void scale(RectF in, float scale){
	    float widthDiff = (in.right-in.left)*(scale-1);
	    float heightDiff = (in.bottom-in.top)*(scale-1);
	   
	    in.top -= heightDiff/2;
	    in.bottom += heightDiff/2;
	    in.left -= widthDiff/2;
	    in.right += widthDiff/2;
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent event) {
	 
		// Only the release of a touch starts focusing, and only while the camera has not been
		// released in surfaceDestroyed.
		if (event.getAction() == MotionEvent.ACTION_UP)
		{	 
			if (mCamera!=null){
				Log.i(TAG, "Resolution x,y:("+getResolution().width+","+getResolution().height+")");
				Log.i(TAG, "view w,h:("+getWidth()+","+getHeight()+")");
				Log.i(TAG, "onTouchEvent: x,y:("+event.getRawX()+","+event.getRawY()+")");
				Log.i(TAG, "onTouchEvent Relative: x,y:("+event.getX()+","+event.getY()+")");
				Log.i(TAG, "onTouchEvent class: ("+event.getAction()+")");
				Log.i(TAG, "onTouchEven:"+params.getMaxNumFocusAreas());
				Log.i(TAG, "onTouchEven mete:"+params.getMaxNumMeteringAreas());
				touchOnFocus(event);
			}
		}
        // Returning true for every action, ACTION_DOWN included, claims the gesture so the later
        // ACTION_UP is delivered here.
        return true;
    }
	
	/**
	 * Builds a focus square of 200 view pixels and a metering square of 300 around the tap,
	 * converts both to camera area coordinates with full weight 1000, and applies them before
	 * requesting autofocus with this view as callback. Without FOCUS_MODE_AUTO support it falls
	 * back to fixed focus, clears the focus areas and passes no callback, so onAutoFocus is not
	 * reached and does not clear the marker.
	 */
	private void touchOnFocus(MotionEvent event) {

	    List<Camera.Area> focusList = new ArrayList<Camera.Area>();
	    List<Camera.Area> meteringList = new ArrayList<Camera.Area>();
	 
	    if (mCamera != null) {
	        // Stops any focus run still in progress so the new areas start a fresh one.
	        mCamera.cancelAutoFocus();
	 
	        Rect focusRect = calculateTapArea(event.getX(), event.getY(), 1f);
	        // The marker is drawn in view pixels, before the square is converted to camera
	        // coordinates.
	        DrawFocusRect(1f*focusRect.left, 1f*focusRect.top, 1f*focusRect.right, 1f*focusRect.bottom, Color.YELLOW);
	        focusRect = calculateFocusArea(focusRect);
	        Rect meteringRect = calculateTapArea(event.getX(), event.getY(), 1.5f);
	        meteringRect = calculateFocusArea(meteringRect);
	 
	        Camera.Parameters parameters = mCamera.getParameters();
	        Log.d(TAG, "Focus mode supported:"+parameters.getSupportedFocusModes());
	        if (parameters.getSupportedFocusModes().contains(
	                Camera.Parameters.FOCUS_MODE_AUTO)) {
	            Log.d(TAG, "Focus Mode Auto!");
	            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
	            focusList.add(new Camera.Area(focusRect, 1000));
	            meteringList.add(new Camera.Area(meteringRect,1000));
	            parameters.setFocusAreas(focusList);
	 
	            // Metering areas are set only when the camera reports support for at least one.
	            if (parameters.getMaxNumMeteringAreas() > 0) {
	                Log.d(TAG, "Metering supported!("+getWidth()+","+getHeight()+")");
	                parameters.setMeteringAreas(meteringList);
	            }
	            mCamera.setParameters(parameters);
	            mCamera.autoFocus(this);
	        } else {
	            Log.d(TAG, "Focus Mode Fixed!");
	            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
	            parameters.setFocusAreas(null);
	            mCamera.setParameters(parameters);
	            mCamera.autoFocus(null);
	        }
	        // Parameters are applied before autoFocus is requested. Preview is then started again.
	        Log.d(TAG, "Parameters applied!("+getWidth()+","+getHeight()+")");
	        mCamera.startPreview();
	    }
	}
	
	// Maps a view rectangle to the camera area coordinate space (-1000..1000)
	private Rect calculateFocusArea(Rect tfocusRect)
	{
		// Integer arithmetic truncates each edge. In a 1000x800 view, left 400 gives
		// 400*2000/1000-1000 = -200 and top 300 gives 300*2000/800-1000 = -250; the view's right
		// or bottom edge maps to 1000.
		Rect targetFocusRect = new Rect(
		    	(tfocusRect.left * 2000 / this.getWidth()) - 1000,
		        (tfocusRect.top * 2000 / this.getHeight()) - 1000,
		        (tfocusRect.right  * 2000 / this.getWidth()) - 1000,
		        (tfocusRect.bottom  * 2000 / this.getHeight()) - 1000);
		
		Log.d(TAG, String.format("calculateFocusArea rect calc left=%s, top:%s, right:%s, bottom:%s", 
				targetFocusRect.left*1f, targetFocusRect.top*1f, targetFocusRect.right*1f, targetFocusRect.bottom*1f));
		
		return targetFocusRect;
	
	}

	/**
	 * Returns a square of 200*coefficient view pixels centred on the tap and shifted so it stays
	 * inside the view. A tap at x=50 with coefficient 1 gives 50-100 = -50, which is clamped to 0,
	 * so the square spans 0..200.
	 */
	private Rect calculateTapArea(float x, float y, float coefficient) {
	    float focusAreaSize=200;
	    int areaSize = Float.valueOf(focusAreaSize * coefficient).intValue();
	    
	    int left = clamp((int) x - areaSize / 2, 0, this.getWidth() - areaSize);
	    int top = clamp((int) y - areaSize / 2, 0, this.getHeight() - areaSize);
	    
	    RectF rectF = new RectF(left, top, left + areaSize, top + areaSize);
	    Matrix matrix = new Matrix();
	    matrix.mapRect(rectF);
	    Log.d(TAG, String.format("Preview:%s,%s", this.getWidth(),this.getHeight()));
	    Log.d(TAG, String.format("calculateTapArea rect calc left=%s, top:%s, right:%s, bottom:%s", 
	    		rectF.left*1f, rectF.top*1f, rectF.right*1f, rectF.bottom*1f));
	    return new Rect(Math.round(rectF.left), Math.round(rectF.top), Math.round(rectF.right), Math.round(rectF.bottom));
	}
	 
	/**
	 * Checks max before min, so when the view is narrower than the square and max is negative, max
	 * is returned.
	 */
	private int clamp(int x, int min, int max) {
	    if (x > max) {
	        return max;
	    }
	    if (x < min) {
	        return min;
	    }
	    return x;
	}
	
	/**
	 * Asks the camera on every call, so the result is the preview size last applied to it.
	 */
	public Camera.Size getResolution(){
		return mCamera.getParameters().getPreviewSize();
	}

	
    @Override
    public void onAutoFocus(boolean success, Camera camera) {
    	
    	 Log.d(TAG, String.format("Auto focus success=%s. Focus mode: '%s'. Focused on: %s",
         		success, camera.getParameters().getFocusMode(), camera.getParameters().getFocusAreas().get(0).rect.toString()));
    	 
    	 // On failure nothing is scheduled, so the yellow square stays until the next tap clears
    	 // and redraws the surface.
    	 if(success){
	         Log.d(TAG, String.format("Auto focus rect  left=%s, top:%s, right:%s, bottom:%s", 
	 	    		camera.getParameters().getFocusAreas().get(0).rect.left*1f, camera.getParameters().getFocusAreas().get(0).rect.top*1f, 
	 	    		camera.getParameters().getFocusAreas().get(0).rect.right*1f, camera.getParameters().getFocusAreas().get(0).rect.bottom*1f));
	    	 
	    	 // Keeps the yellow marker visible for one second before the overlay is cleared,
	    	 // without holding up the thread that delivers this callback.
	    	 postDelayed(new Runnable() {
	    		 public void run() { clearMyCanvas(); }
	    	 }, 1000);
         } 
    }

	
	
	
	private Camera mCamera;
	
	Camera.Size mPreviewSize;
	Size l_size;
	Camera.Size l_imageSize;
	/**
	 * The supported preview, focus and picture size lists are read once here; onMeasure and
	 * surfaceChanged choose from them.
	 */
	public CameraPreviewFoto(Context context, Camera camera) {
		super(context);
		
		this.mCamera = camera;
		
	    params = camera.getParameters();
		
		mHolderTransparent = getHolder();
		// Transparent pixel format, so the pixels that DrawFocusRect and clearMyCanvas clear stay
		// see-through.
		mHolderTransparent.setFormat(PixelFormat.TRANSPARENT);
		mHolderTransparent.addCallback(this);
		
        mHolderTransparent.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        
        setFocusable(true);
        setFocusableInTouchMode(true);
        
        localSizes=mCamera.getParameters().getSupportedPreviewSizes();
        focusModes=mCamera.getParameters().getSupportedFocusModes();
        imageSizes=mCamera.getParameters().getSupportedPictureSizes();
	}

	public void surfaceCreated(SurfaceHolder holder) {
		Log.i(TAG, "En surfaceCreated...");
		
	}

	
	List<Camera.Size> localSizes;
	List<String> focusModes;
	List<Camera.Size> imageSizes;
	/**
	 * Applies the sizes chosen in onMeasure, auto focus when supported, and JPEG quality 100;
	 * mPreviewSize and l_imageSize must already be set by then.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		Log.i(TAG, "surfaceChanged...Format:"+format+ "(w:h)("+w+","+h+")");
        if (mHolderTransparent.getSurface() == null) {
          // preview surface does not exist
          return;
        }

        // apply the preview and picture settings
        if (mCamera != null) {
			
        	params.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
			
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            params.setPictureSize(l_imageSize.width,l_imageSize.height);
            params.setJpegQuality(100);
             
            
            mCamera.setParameters(params);
			
        }		
	}

	/**
	 * Releases the camera passed to the constructor and nulls the field, which the null checks in
	 * onTouchEvent, touchOnFocus and surfaceChanged depend on.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i(TAG, "surfaceDestroyed...");
	    if (mCamera != null) {
	        mCamera.release();  
	        mCamera = null;
	    }
	
	}
	
	/**
	 * Takes the size the parent allows, then picks the widest 4:3 picture size and the preview
	 * size closest to it.
	 */
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
	
		Log.v(TAG, "Measured width:"+View.MeasureSpec.toString(widthMeasureSpec)+" Measured height:"+View.MeasureSpec.toString(heightMeasureSpec));
		
		int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
				
		setMeasuredDimension( width, height );
		
		
		if(imageSizes!=null)
			l_imageSize=getOptimalPictureSize(imageSizes,4,3);
		
			
		
		// The preview target is the chosen picture size, so the preview keeps the picture's shape.
		if (localSizes!=null)
			mPreviewSize=getOptimalPreviewSize(localSizes,l_imageSize.width, l_imageSize.height);
			
		
		Log.v(TAG, "Resolver width:"+width);
		Log.v(TAG, "Resolver height:"+height);
		
		Log.v(TAG, "Optimal Preview width:"+mPreviewSize.width);
		Log.v(TAG, "Optimal Preview height:"+mPreviewSize.height);
		
		Log.v(TAG, "Optimal pic width:"+l_imageSize.width);
		Log.v(TAG, "Optimal pic height:"+l_imageSize.height);
		
	}

	/**
	 * Keeps sizes whose width/height ratio is within 0.1 of w/h and picks the one whose height is
	 * nearest h. For a 4000x3000 target (1.33), 1280x960 (1.33) qualifies and 1920x1080 (1.78) is
	 * skipped.
	 */
	private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h)
	{
		final double ASPECT_TOLERANCE = 0.1;
		double targetRatio = (double) w / h;
		if (sizes == null) return null;

		Camera.Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;

		int targetHeight = h;
		for (Camera.Size size : sizes)
		 {double ratio = (double) size.width / size.height;
		
		 if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
		 
		 if(Math.abs(size.height - targetHeight) < minDiff) 
		 {   optimalSize = size;
		     minDiff = Math.abs(size.height - targetHeight);
		 }
		
		}

		// When no size matched the ratio, a second pass ignores it and picks the nearest height
		// alone.
		if (optimalSize == null)
		{ minDiff = Double.MAX_VALUE;
		  for (Camera.Size size : sizes) 
		  {   if (Math.abs(size.height - targetHeight) < minDiff)
		    { optimalSize = size;  
		      minDiff = Math.abs(size.height - targetHeight);
		} }
		}
	return optimalSize;
	}
	
	
	/**
	 * Keeps sizes within 0.1 of the model ratio and returns the widest of them; on equal widths
	 * the earlier one stays. The first match seeds the search, so at least one size must fit the
	 * ratio.
	 */
	public static Camera.Size getOptimalPictureSize(List<Camera.Size> sizes, int modelWidth, int modelHeight)
	{	final double ASPECT_TOLERANCE = 0.1;
		double targetRatio = (double) modelWidth / modelHeight;
		List<Camera.Size> mySizes = new ArrayList<Camera.Size>();
		if (sizes == null) return null;

		for (Camera.Size size : sizes)
		 {double ratio = (double) size.width / size.height;
		
			 if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
			 mySizes.add(size);
		}
		
		Camera.Size optimalSize = mySizes.get(0);;
		for (int i =0;i<mySizes.size();i++){
			 if(mySizes.get(i).width > optimalSize.width)
				 optimalSize = mySizes.get(i);
		}

		Log.i(TAG, "getOptimalPictureSize... ("+optimalSize.width+","+optimalSize.height+")");
	
		return optimalSize;
	}
	
	
	/**
	 * Wipes the whole surface before drawing, so only the newest marker shows; the rectangle is
	 * drawn as an outline 3 pixels wide.
	 */
	private void DrawFocusRect(float RectLeft, float RectTop, float RectRight, float RectBottom, int color)
	{
		
	    Canvas canvas = mHolderTransparent.lockCanvas();
	    canvas.drawColor(0, PorterDuff.Mode.CLEAR); 
	    
	    Paint paint = new Paint();
	    paint.setStyle(Paint.Style.STROKE);
	    paint.setColor(color);
	    paint.setStrokeWidth(3f);
	    
	    canvas.drawRect(RectLeft, RectTop, RectRight, RectBottom, paint);
	    mHolderTransparent.unlockCanvasAndPost(canvas);
	}
	
	public void clearMyCanvas()
	{
		   Canvas canvas2 = mHolderTransparent.lockCanvas();
		   canvas2.drawColor(0, PorterDuff.Mode.CLEAR); 
		   mHolderTransparent.unlockCanvasAndPost(canvas2);
	}

}
