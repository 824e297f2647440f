/*
 * Plain mutable holder pairing an integer id with a name.
 */
package com.camera.model;

public class GroupModel {
	public int id;
	public String name;
 public GroupModel() {
 }
}
