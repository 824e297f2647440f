/*
 * Lazily creates one shared instance that opens a camera through Camera.open() and releases
 * cameras handed back.
 */
package com.privanix.camera;

import android.hardware.Camera;

public class AppCamera {
	
	
	private static AppCamera mAppCamera = null;

	private AppCamera()
	{
		
	}
	
	public static AppCamera getInstance()
	{
		if(mAppCamera == null)
		{
			mAppCamera = new AppCamera();
		}
		return mAppCamera;
	}
	
	public Camera getCameraInstance()
	{
		Camera camera=null;
		
			// Any open failure is printed and yields null, which releaseCamera accepts without
			// acting.
			try {
				camera = Camera.open();
			} catch (Exception e) {
				System.out.print(e.getMessage());
			}
			
		return camera; 
	}
	
	public void releaseCamera(Camera camera)
	{
			if(camera!=null)
				camera.release();
		
	}
	
}
