/*
 * Holds an immutable sticker group. Only its id and name have getters.
 */
package com.privanix.model;

/**
 * A sticker group: its id, name and Chinese name.
 */
public class ImageGroupModel {
	private int groupId;
	private String name;
	private String chineseName;

	public ImageGroupModel(int groupId, String name, String chineseName) {
		this.groupId = groupId;
		this.name = name;
		this.chineseName = chineseName;
	}

	public int getGroupId() {
		return groupId;
	}

	public String getName() {
		return name;
	}
}
