/*
 * Holds one downloadable image pack as listed by the server: title, in-app name, preview and full
 * zip URLs, the full zip's md5 and several int values. NetworkHandler fills it with a Jackson
 * ObjectMapper through the public no-argument constructor and the setters, so JSON field names
 * must match the setter names, such as inapp_name. It is Parcelable so arrays can pass through
 * Bundles between NetworkService and its callers.
 */
package com.privanix.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ImagePack implements Parcelable{
	
	String title, inapp_name, zip_url_preview, zipurl, md5;
	int groupNo, available, free, preview_downloaded, downloaded;
	
	
	public String getMd5() {
		return md5;
	}
	public void setMd5(String md5) {
		this.md5 = md5;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getInapp_name() {
		return inapp_name;
	}
	public void setInapp_name(String inapp_name) {
		this.inapp_name = inapp_name;
	}
	public int getGroupNo() {
		return groupNo;
	}
	public void setGroupNo(int groupNo) {
		this.groupNo = groupNo;
	}
	public void setAvailable(int available) {
		this.available = available;
	}
	public int getAvailable() {
		return available;
	}
	public int getFree() {
		return free;
	}
	public void setFree(int free) {
		this.free = free;
	}
	public int getPreview_downloaded() {
		return preview_downloaded;
	}
	public void setPreview_downloaded(int preview_downloaded) {
		this.preview_downloaded = preview_downloaded;
	}
	public int getDownloaded() {
		return downloaded;
	}
	public void setDownloaded(int downloaded) {
		this.downloaded = downloaded;
	}
	public String getZip_url_preview() {
		return zip_url_preview;
	}
	public void setZip_url_preview(String zip_preview_url) {
		this.zip_url_preview = zip_preview_url;
	}
	public String getZipurl() {
		return zipurl;
	}
	public void setZipurl(String zipurl) {
		this.zipurl = zipurl;
	}
	@Override
	public int describeContents() {return 0;}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order written is two strings, five ints, then three strings; the Parcel constructor must
		// read in this exact order or values land in the wrong fields.
		dest.writeString(title);
		dest.writeString(inapp_name);
		dest.writeInt(groupNo);
		dest.writeInt(available);
		dest.writeInt(free);
		dest.writeInt(preview_downloaded);
		dest.writeInt(downloaded);
		dest.writeString(zip_url_preview);
		dest.writeString(zipurl);
		dest.writeString(md5);
	}
	
	/**
	 * Mirrors writeToParcel field for field; changing one without the other mixes up fields.
	 */
	private ImagePack(Parcel in) {
		title = in.readString();
		inapp_name = in.readString();
		groupNo = in.readInt();
		available =  in.readInt();
		free = in.readInt();
		preview_downloaded = in.readInt();
		downloaded = in.readInt();	
		zip_url_preview = in.readString();
		zipurl = in.readString();
		md5 = in.readString();	
	}
	
	/**
	 * Jackson's readValue creates each instance through this constructor before calling the
	 * setters.
	 */
	public ImagePack(){}
	
	/**
	 * Android uses CREATOR to rebuild instances, for example when NetworkService reads a
	 * Parcelable array from its extras.
	 */
	public static final Parcelable.Creator<ImagePack> CREATOR
	= new Parcelable.Creator<ImagePack>() {
		public ImagePack[] newArray(int size) {
			return new ImagePack[size];
		}
		
		public ImagePack createFromParcel(Parcel in) {
			return new ImagePack(in);
		}
	};
	
}
