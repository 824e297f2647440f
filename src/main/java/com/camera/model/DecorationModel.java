/*
 * Mutable holder for one placed decoration: two integer ids, position, size, scale, rotation in
 * degrees, raw image bytes, a Matrix and a Bitmap.
 */
package com.camera.model;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class DecorationModel {
    public int id;
    public int decorId;
    public float xPos;
	public float yPos;
	public float width;
	public float height;
	public float scale;
	public float rotationDegree;
	public byte[] imageBlob;
	public Matrix matrix;
	public Bitmap bmp;
    public DecorationModel()
    {    	
    }
}
