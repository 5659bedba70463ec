package hr.obderia.u03.kp.web.model;

import hr.obderia.u03.kp.model.AbstractEntity;
import hr.obderia.u03.kp.model.helper.UnreadMessages;

/**
 * The server's answer to a mark or move call: an HTTP-like code, a text for the user and the new
 * unread counts.
 */
public class ResponseMessage extends AbstractEntity {

	private static final long serialVersionUID = 1L;

	private int code;

	private String text;

	private UnreadMessages unreadMessages;

	public int getCode() {
		return code;
	}

	public String getText() {
		return text;
	}

	public UnreadMessages getUnreadMessages() {
		return unreadMessages;
	}

}
