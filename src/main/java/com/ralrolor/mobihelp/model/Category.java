/*
 * Immutable category record whose position is held as text, unlike Article's int.
 */
package com.ralrolor.mobihelp.model;

/**
 * A category of help-article folders.
 */
public class Category {

	private final String id;
	private final String name;
	private final String position;

	public Category(String id, String name, String position) {
		this.id = id;
		this.name = name;
		this.position = position;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getPosition() {
		return position;
	}
}
