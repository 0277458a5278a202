/*
 * Mutable holder for one ticket. Every field has a setter, but createdAt is the only one that can
 * be read back through a getter.
 */
package com.ralrolor.mobihelp.model;

/**
 * A ticket as TicketStore keeps it.
 */
public class TicketDetail {

	/**
	 * A long, whereas Note keeps its ticket id as a String.
	 */
	private long id;
	private String description;
	private String subject;
	private String status;
	private String createdAt;
	private String attachmentFilePath;

	public void setId(long id) {
		this.id = id;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public void setAttachmentFilePath(String attachmentFilePath) {
		this.attachmentFilePath = attachmentFilePath;
	}
}
