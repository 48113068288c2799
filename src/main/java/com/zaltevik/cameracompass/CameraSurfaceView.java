package com.zaltevik.cameracompass;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class CameraSurfaceView extends SurfaceView
        implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private int screenWidth = 0;
	private SurfaceHolder mHolder;
    private Camera mCamera;
    private Context context;
    private YuvImage image;
    private int screenHeight = 0;
    private int counter = 0;
    private boolean update = true;
	private long updateTime = 0;
    @SuppressWarnings("unused")
	public CameraSurfaceView(Context c, AttributeSet attrs) {
    	super(c, attrs);
    }
    
    @SuppressWarnings("unused")
	public CameraSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
	}
	
	public CameraSurfaceView(Context c) {
    	super(c);
    	
	    // get screen size
	    context= c;
	    Display display = ((CameraCompassActivity) context).getWindowManager().getDefaultDisplay();
	    screenWidth = display.getWidth();
	    screenHeight = display.getHeight();
	    	
        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        mHolder = getHolder();
        mHolder.addCallback(this);
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }
	@Override
	public void onDraw(Canvas canvas) {
	    super.onDraw(canvas);		
	}
    public void surfaceCreated(SurfaceHolder holder) {
    	try {
 		   	// The Surface '*holder*' has been created, now we ready to tell where to draw the preview
	    	mCamera = Camera.open();	// attempt to get a Camera instance
	        mCamera.setPreviewDisplay(holder);	
	        mCamera.setPreviewCallback(this);
	        Camera.Parameters parameters = mCamera.getParameters();
	        // The fps range is only locked on SDK 9 and 10; the first supported range is used and
	        // its minimum becomes both bounds.
	        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
	            List<int[]> fps = parameters.getSupportedPreviewFpsRange();	// indicate the framerate range
	            int[] smallestFpsRange = fps.get(0);	// get the range with the smallest rate
	            int frameRate = smallestFpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX];	// the smallest minimum rate 
	            parameters.setPreviewFpsRange(frameRate, frameRate);	// lock the framerate to the smallest framerate range 	        	
	        }
	        // Portrait rotates the preview 90 degrees so the landscape sensor image appears
	        // upright; landscape needs no rotation.
	        if(getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE){
	            parameters.set("orientation", "portrait");
		        mCamera.setDisplayOrientation(90);
	        }
	        else{
	            parameters.set("orientation", "landscape");
		        mCamera.setDisplayOrientation(0);
	        }	
		    // choose the preview size only if none has been recorded yet
		    if(((CameraCompassActivity) context).previewSizeWidth == 0 || ((CameraCompassActivity) context).previewSizeHeight == 0){
		        ((CameraCompassActivity) context).previewSizeList = parameters.getSupportedPreviewSizes();
				 // get the store the best preview size
		    	Camera.Size previewSize = getBestPreviewSize();
		    	((CameraCompassActivity) context).previewSizeWidth = previewSize.width;
		    	((CameraCompassActivity) context).previewSizeHeight = previewSize.height;
		    	((CameraCompassActivity) context).recordUsedPreviewSize();
		    }
	        // The stored size is reused on later surface creations, so the best-size search runs
	        // only once per recorded value.
	        parameters.setPreviewSize(((CameraCompassActivity) context).previewSizeWidth,
	        							((CameraCompassActivity) context).previewSizeHeight);
	        mCamera.setParameters(parameters);
	        mCamera.startPreview();
        }catch (Exception e) {
            if (mCamera != null) {
                mCamera.release();
                mCamera = null;
                e.printStackTrace();
            }
            Toast.makeText(context, context.getString(R.string.fail_to_connect_camera_string), Toast.LENGTH_LONG).show();
            Toast.makeText(context, context.getString(R.string.fail_to_connect_camera_string), Toast.LENGTH_LONG).show();
            ((CameraCompassActivity) context).disableRatingPopupInFuture();
        }
    }
    
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Surface will be destroyed when we return, so stop the preview.
        if (mCamera != null) {
        	// The preview callback is cleared before stopping so no frame reaches onPreviewFrame
        	// after release.
        	mCamera.setPreviewCallback(null);
            // Call stopPreview() to stop updating the preview surface.
        	mCamera.stopPreview();
            // Release the camera for use by other applications.
            mCamera.release();

            mCamera = null;
        }
    }

    /**
     * Same teardown as surfaceDestroyed, callable by the activity; safe to call twice because
     * mCamera is nulled.
     */
    public void destroyCamera(){
    	if (mCamera != null) {
        	mCamera.setPreviewCallback(null);
            // Call stopPreview() to stop updating the preview surface.
        	mCamera.stopPreview();
            // Release the camera for use by other applications.
            mCamera.release();

            mCamera = null;
        }
    }
    /**
     * Converts the last captured frame to a JPEG, decodes it, rotates it 90 degrees and scales it
     * to the activity's screen size, then flags grabComplete. Requires onPreviewFrame to have
     * filled image first.
     */
    public void createGrabImage(){
    	if (mCamera != null) {
    		
	    	Camera.Parameters parameters = mCamera.getParameters();
	
			ByteArrayOutputStream out = new ByteArrayOutputStream(); 
			Camera.Size size = parameters.getPreviewSize(); 
			image.compressToJpeg(new Rect(0, 0, size.width, size.height), 100, out); 
	        byte[] imageBytes = out.toByteArray(); 
	        ((CameraCompassActivity) context).grabImage = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

	        
	        Matrix mat = new Matrix();
	        mat.postRotate(90);
	        ((CameraCompassActivity) context).grabImage = Bitmap.createBitmap(((CameraCompassActivity) context).grabImage, 
	        		0, 0, ((CameraCompassActivity) context).grabImage.getWidth(), ((CameraCompassActivity) context).grabImage.getHeight(), mat, true);
	        
			
	        ((CameraCompassActivity) context).grabImage = Bitmap.createScaledBitmap(((CameraCompassActivity) context).grabImage, 
        								((CameraCompassActivity) context).screenWidth, ((CameraCompassActivity) context).screenHeight, true);
								
	        ((CameraCompassActivity) context).grabComplete = true;
    	}
    }
		
	@Override
	public void onPreviewFrame(byte[] data, Camera cam) 
	{
		// keep the current frame as a YuvImage when a grab was requested
		if(((CameraCompassActivity) context).grabbing)
		{
	    	try
	    	{
				Camera.Parameters parameters = cam.getParameters();
				Camera.Size size = parameters.getPreviewSize(); 
				image = new YuvImage(data, parameters.getPreviewFormat(), size.width, size.height, null);	  	    
		    
			((CameraCompassActivity) context).grabbing = false;
	    	}
	    	catch(Exception e){
	    		((CameraCompassActivity) context).grabbing = false;
	    	}
		}
    }
    
    /**
     * Picks a preview size from the stored list: exact screen ratio at or above screen resolution
     * first, else closest ratio above 80% of screen pixels.
     */
    public Camera.Size getBestPreviewSize() {
    	List<Camera.Size> previewSizeList = ((CameraCompassActivity) context).previewSizeList;
        // The screen ratio is height over width while each preview ratio is width over height,
        // because the camera size is given in sensor (landscape) orientation; a 480x800 portrait
        // screen gives 800/480 = 1.667, matching an 800x480 preview.
        float screenRatio = this.screenHeight/(1.0f*this.screenWidth);
        float screenResolution = this.screenHeight*this.screenWidth;
        
        // initialize the arrays
        ArrayList<Float> ratioDifferenceList = new ArrayList<Float>(5);
        ArrayList<Float> resolutionList = new ArrayList<Float>(5);
        ArrayList<Integer> screenRatioPreviewSizeList = new ArrayList<Integer>(5);
        
        // choose the best size
        for(int i=0; i < previewSizeList.size(); ++i) {
        	int previewSizeWidth = previewSizeList.get(i).width;
        	int previewSizeHeight = previewSizeList.get(i).height;
        	float previewSizeRatio = previewSizeWidth/(1.0f*previewSizeHeight);
        	
        	// get the ratio difference, resolution, and screen ratio preview size index
            float ratioDifference = Math.abs(previewSizeRatio-screenRatio);
            ratioDifferenceList.add(ratioDifference);
            float resolution = previewSizeWidth*previewSizeHeight;
            resolutionList.add(resolution);
            // Exact ratio match tested by cross-multiplying integers, so no float rounding: screen
            // 480x800 with preview 800x480 gives 480*800 == 800*480. Only sizes at least as large
            // as the screen are kept.
            if(this.screenWidth*previewSizeWidth == this.screenHeight*previewSizeHeight
            	&& resolution >= screenResolution)
            	screenRatioPreviewSizeList.add(i);
        }
        
    	// Among exact-ratio candidates the smallest resolution wins, so the preview is no larger
    	// than needed to fill the screen.
    	if(screenRatioPreviewSizeList.size() > 0){	// some sizes match the screen ratio exactly
    		// find among the list the screen preview size that has the smallest resolution
			int smallestResolutionItem = screenRatioPreviewSizeList.get(0);
    		for(int i=1; i < screenRatioPreviewSizeList.size(); ++i){
    			if(resolutionList.get(screenRatioPreviewSizeList.get(i))
    					< resolutionList.get(smallestResolutionItem))
    				smallestResolutionItem = screenRatioPreviewSizeList.get(i);
    		}
        	
	        return previewSizeList.get(smallestResolutionItem);
        }
        else{	// find the size closest to screen ratio	
	        // Fallback starts at index 0 even if that size fails the 80% resolution test; later
	        // entries replace it only when over 80% of the screen's pixel count and closer in
	        // ratio. An empty list throws here.
	        int smallestRatioItem = 0;
	    	for(int i=1; i < previewSizeList.size(); ++i){
	    		if(resolutionList.get(i) > screenResolution*0.8f
	    				&& ratioDifferenceList.get(i)
	    				< ratioDifferenceList.get(smallestRatioItem))
	    			smallestRatioItem = i;
	    	}
	  
	        return previewSizeList.get(smallestRatioItem);
        }   	
    }

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}
}
