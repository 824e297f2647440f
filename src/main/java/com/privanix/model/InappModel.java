/*
 * Plain mutable holder pairing a group id and an in-app name with two int states, locked and
 * available; the constructor sets all four fields at once.
 */
package com.privanix.model;

public class InappModel {
	private int groupId;
	private String inappName;
	private int locked; 
	private int available;
	
	public InappModel(int groupId, String inappName, int locked, int available) {
		this.groupId = groupId;
		this.inappName = inappName;
		this.locked = locked;
		this.available = available;
	}

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public String getInappName() {
		return inappName;
	}

	public void setInappName(String inappName) {
		this.inappName = inappName;
	}

	public int getLocked() {
		return locked;
	}

	public void setLocked(int locked) {
		this.locked = locked;
	}

	public int getAvailable() {
		return available;
	}

	public void setAvailable(int available) {
		this.available = available;
	}
	
}
