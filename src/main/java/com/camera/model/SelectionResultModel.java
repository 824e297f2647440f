/*
 * Parcelable pair of a group id and a list of child ids, so a selection can travel between Android
 * components. writeToParcel writes the group id and then the list, and the Parcel constructor,
 * reached through CREATOR, reads them back in that same order; changing one order without the
 * other breaks the result.
 */
package com.camera.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class SelectionResultModel implements Parcelable{
	private String groupId;
	private List<String> childItems;
	public SelectionResultModel(String grpId, List<String> childItemIds) {
		this.groupId = grpId;
		this.childItems = childItemIds;
	}
	
	public String getGroupId(){
		return groupId;
	}
	
	public List<String> getChildIds(){
		return childItems;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/** save object in parcel */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(groupId);
		out.writeStringList(childItems);
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		@Override
		public SelectionResultModel createFromParcel(Parcel in) {
			return new SelectionResultModel(in);
		}

		@Override
		public SelectionResultModel[] newArray(int size) {
			return new SelectionResultModel[size];
		}
	};

	public SelectionResultModel(Parcel in) {
		groupId = in.readString();
		// A fresh list is needed because readStringList fills the list it is given rather than
		// returning a new one.
		childItems = new ArrayList<String>();
		in.readStringList(childItems);
	}

}
