/*
 * Immutable value for one help article: its id, the folder it belongs to, title, description and
 * sort position, matching the columns of the articles table.
 */
package com.ralrolor.mobihelp.model;

/**
 * A help article (FAQ entry) in a folder.
 */
public class Article {

	private final String id;
	private final String folderId;
	private final String title;
	private final String description;
	private final int position;

	public Article(String id, String folderId, String title, String description, int position) {
		this.id = id;
		this.folderId = folderId;
		this.title = title;
		this.description = description;
		this.position = position;
	}

	public String getId() {
		return id;
	}

	public String getFolderId() {
		return folderId;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public int getPosition() {
		return position;
	}
}
