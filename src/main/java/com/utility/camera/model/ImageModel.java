/*
 * Holds a name together with a bitmap thumbnail as one mutable pair: the constructor sets both
 * fields, and the setters can replace either one later.
 */
package com.utility.camera.model;

import android.graphics.Bitmap;

/**
 * 
 * This class contains the image model
 *
 */
public class ImageModel {
	private String mName;
	private Bitmap mThumbnail;

	//getter setter
	public String getName() {
		return mName;
	}
	public void setName(String name) {
		this.mName = name;
	}
	public Bitmap getThumbnail() {
		return mThumbnail;
	}
	public void setThumbnail(Bitmap thumbnail) {
		this.mThumbnail = thumbnail;
	}
	//constructor
	public ImageModel(String name, Bitmap thumbnail) {
		super();
		this.mName = name;
		this.mThumbnail = thumbnail;
	}

}
