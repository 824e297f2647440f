/*
 * Mutable holder for one image: id, name, raw bytes, locked flag and Bitmap.
 */
package com.camera.model;

import android.graphics.Bitmap;

public class ImageModel {
	public int id;
	public String name;
	public byte[] imageBlob;
	public boolean locked;
	public Bitmap bmp;
 public ImageModel() {
 }
}
