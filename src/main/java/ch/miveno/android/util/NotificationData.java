/*
 * Plain holder pairing a notification's message text with its message code.
 */
package ch.miveno.android.util;

import ch.miveno.entities.Notification;

public class NotificationData {

	/**
	 * message
	 */
	public String message;
	/**
	 * message code
	 */
	public Notification.MessageCode code;
}
