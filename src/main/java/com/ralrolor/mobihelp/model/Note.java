/*
 * Plain data holder for one note on a ticket. Every field is set and read only through its own
 * setter and getter, with no checks and no link between fields. Until a setter runs, each string
 * is null and each flag is false.
 */
package com.ralrolor.mobihelp.model;

/**
 * A note (message) on a ticket, as TicketStore keeps it.
 */
public class Note {

	/**
	 * id and noteId are two separate strings: nothing here copies one into the other or checks
	 * that they agree.
	 */
	private String id;
	private String noteId;
	private String ticketId;
	private String body;
	/**
	 * Kept as text exactly as it was set; nothing here parses or reformats it.
	 */
	private String createdAt;
	private boolean incoming;
	private boolean pending;
	private boolean unread;
	private String source;
	private boolean retry;
	/**
	 * Only the path string is kept; nothing checks that a file exists there.
	 */
	private String attachmentFilePath;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNoteId() {
		return noteId;
	}

	public void setNoteId(String noteId) {
		this.noteId = noteId;
	}

	public String getTicketId() {
		return ticketId;
	}

	public void setTicketId(String ticketId) {
		this.ticketId = ticketId;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}

	public boolean isIncoming() {
		return incoming;
	}

	public void setIncoming(boolean incoming) {
		this.incoming = incoming;
	}

	public boolean isPending() {
		return pending;
	}

	public void setPending(boolean pending) {
		this.pending = pending;
	}

	public boolean isUnread() {
		return unread;
	}

	public void setUnread(boolean unread) {
		this.unread = unread;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public boolean isRetry() {
		return retry;
	}

	public void setRetry(boolean retry) {
		this.retry = retry;
	}

	public String getAttachmentFilePath() {
		return attachmentFilePath;
	}

	public void setAttachmentFilePath(String attachmentFilePath) {
		this.attachmentFilePath = attachmentFilePath;
	}
}
