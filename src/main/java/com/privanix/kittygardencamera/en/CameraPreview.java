/*
 * SurfaceView that shows a Camera preview and configures the camera when its surface appears.
 * surfaceCreated attaches the surface, sets JPEG quality and any flash mode held by Settings, then
 * picks the largest picture size under 9,000,000 pixels that has a preview size of nearly the same
 * aspect ratio. It applies both sizes with a 90-degree rotation, starts the preview and reports
 * the picture size to the SurfaceListener. surfaceChanged restarts the preview in portrait, and
 * setParameter and setCameraDimension each stop the preview, change parameters and restart it, all
 * on mCamera, which setCamera can replace.
 */
package com.privanix.kittygardencamera.en;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.utility.camera.parameters.Settings;

import java.util.Iterator;
import java.util.List;

@SuppressWarnings("deprecation")
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	
    /**
     * JPEG quality for both picture and thumbnail, on the Camera API's 1 to 100 scale.
     */
    private static final int QUALITY_FINE = 50;

    private static final String TAG = "CameraPreview";
    
    /**
     * Aspect-ratio tolerance: a preview ratio within 0.05 of the picture ratio counts as the same
     * shape, e.g. 1.333 and 1.35 match but 1.333 and 1.778 do not.
     */
    private static final float FLOAT_DIFF_POS = 0.05f;
    private static final float FLOAT_DIFF_NEG = -0.05f;
    
    Camera.Size mPreviewSize;
    Camera.Size mPictureSize;
    
    Paint mPaint;
    
    List<Camera.Size> mSupportedPreviewSizes;
    
    // Keys
    private static final String KEY_ISO = "iso";
    
    SurfaceListener mSurfaceListener;
    
    public interface SurfaceListener {
        void onSurfaceCreated(int width, int height);
        void onSurfaceChanged(int width, int height);
    }
    
    private Camera mCamera;
    private SurfaceHolder mHolder;
    // Constructor that obtains context and camera
    @SuppressWarnings("deprecation")
	public CameraPreview(Context context, Camera camera, SurfaceListener surfaceListener) {
        super(context);
        this.mCamera = camera;
        this.mHolder = this.getHolder();
        this.mHolder.addCallback(this);
        this.mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mSurfaceListener = surfaceListener;
        mPaint = new Paint();
        mPaint.setColor(Color.RED);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {	
        	mCamera.setPreviewDisplay(holder);
            Camera.Parameters params = mCamera.getParameters();
            params.setJpegQuality(QUALITY_FINE);
            params.setJpegThumbnailQuality(QUALITY_FINE);
            Settings settings = Settings.getInstance();
            String flash = (String)settings.getParameter(Settings.KEY_FLASH_MODE);
            // A null value from Settings leaves the camera's flash mode as it was.
            if (flash != null) {
            	params.set(Settings.KEY_FLASH_MODE, flash);
            }
            List<Camera.Size> previewSizes = params.getSupportedPreviewSizes();
            List<Camera.Size> pictureSizes = params.getSupportedPictureSizes();
            
            // Let's find the biggest resolution with same aspect ratio between preview and picture sizes
            // Only pictures below 9000000 pixels are considered
            int maxResolution = 0;
            int curResolution = 0;
            // Pictures are visited in the camera's list order, and a larger one replaces the
            // current pick only if some preview size matches its ratio. E.g. 4000x3000 is
            // 12,000,000 pixels and is skipped; 3264x2448 gives 7,990,272 with ratio 1.333, so a
            // 1920x1080 preview (1.778, difference 0.444) is passed over and 1440x1080 (1.333) is
            // chosen.
            for (Iterator<Size> iter = pictureSizes.iterator(); iter.hasNext(); ) {
            	Size picSize = iter.next();
            	curResolution = picSize.width * picSize.height;
            	if (maxResolution < curResolution && curResolution < 9000000) {
            		float previewRatio, pictureRatio, diffRatio;
                	pictureRatio =  (float) (picSize.width) / (float)(picSize.height);
                	
                	// Let's find a preview size with same ratio
                	for (Iterator<Size> iterPreview = previewSizes.iterator(); iterPreview.hasNext(); ) {
                		Size previewSize = iterPreview.next();
                		previewRatio = (float)(previewSize.width) / (float)(previewSize.height);
                		diffRatio = previewRatio - pictureRatio;
                		if (diffRatio >= FLOAT_DIFF_NEG && diffRatio <= FLOAT_DIFF_POS ) {
                			maxResolution = picSize.width * picSize.height;
                			mPictureSize = picSize;
                			mPreviewSize = previewSize;
                			Log.i(TAG, "Preview size, width:" + String.valueOf(mPreviewSize.width) + " height:" + String.valueOf(mPreviewSize.height));
                    		Log.i(TAG, "Picture size, width:" + String.valueOf(mPictureSize.width) + " height:" + String.valueOf(mPictureSize.height));
                			// Stops at the first matching preview size in list order, which need
                			// not be the largest preview of that ratio.
                			break;
                		}
                	}
            	}
            	
            }
            
            // If no pair has matched, both fields stay null and the camera keeps its own sizes.
            if (mPictureSize != null) {
            	params.setPictureSize(mPictureSize.width, mPictureSize.height);
            }
            if (mPreviewSize != null) {
            	params.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
            }
            
            // Rotating picture to normal (portrait) form
        	params.setRotation(90);
        	
        	// Applies sizes, quality, flash and rotation in one call; setRotation(90) affects
        	// captured JPEGs only, while the on-screen preview is turned by setDisplayOrientation
        	// in surfaceChanged.
        	mCamera.setParameters(params);
        	mCamera.startPreview();
            if (mSurfaceListener != null) {
            	// The listener receives the picture size set on the camera (the chosen one, or the
            	// camera's own when no size matched), not the view size.
            	mSurfaceListener.onSurfaceCreated(params.getPictureSize().width, params.getPictureSize().height);
            }


        } catch (Exception e) {
            // Any failure, such as a null camera or rejected parameters, ends here, so the
            // listener is not notified and the preview may not be running.
            Log.e(TAG, "Error starting camera preview: " + e.getMessage());
        }
    }   

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // There is nothing to restart until the surface exists.
        if (mHolder.getSurface() == null){
            // Preview surface does not exist
          return;
        }

        // Stops, turns the display 90 degrees and restarts, so each surface change leaves the
        // preview in portrait.
        try {
            // Stop preview before making changes
            mCamera.stopPreview();
        	// Rotating preview to normal (portrait) form
        	mCamera.setDisplayOrientation(90);
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();

        } catch (Exception e){
            Log.d(TAG, "Error starting camera preview: " + e.getMessage());
        }
        
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
    }

	public void setCamera(Camera camera) {
		mCamera = camera;
	}
	
	/**
	 * Null until surfaceCreated has found a matching size.
	 */
	public Camera.Size getPictureSize() {
		return mPictureSize;
	}
	
	/**
	 * Sets any raw camera parameter by string key, with the preview stopped around setParameters
	 * and then restarted.
	 */
	public void setParameter(String key, String value) {
		mCamera.stopPreview();
		Parameters params = mCamera.getParameters();
		params.set(key, value);
		mCamera.setParameters(params);
		mCamera.startPreview();
	}
	
	/**
	 * Changes only the picture size, not the preview size; the listener receives the width and
	 * height passed in, and an unsupported size makes setParameters throw out of this method.
	 */
	public void setCameraDimension(int width, int height) {
		mCamera.stopPreview();
		Parameters params = mCamera.getParameters();
		params.setPictureSize(width, height);
		mCamera.setParameters(params);
		mCamera.startPreview();
		
		if (mSurfaceListener != null) {
            mSurfaceListener.onSurfaceChanged(width, height);
		}
	}

    
}
