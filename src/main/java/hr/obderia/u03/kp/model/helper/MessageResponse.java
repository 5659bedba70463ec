/*
 * Carries a single message together with the unread counters.
 */
package hr.obderia.u03.kp.model.helper;

import hr.obderia.u03.kp.model.AbstractEntity;
import hr.obderia.u03.kp.model.Message;

public class MessageResponse extends AbstractEntity {

	private static final long serialVersionUID = 1L;

	/**
	 * Unlike MessagePresentationResponse, neither field is initialised here, so both getters
	 * return null until set.
	 */
	private Message message;

	private UnreadMessages unreadMessages;

	public UnreadMessages getUnreadMessages() {
		return unreadMessages;
	}

	public void setUnreadMessages(UnreadMessages unreadMessages) {
		this.unreadMessages = unreadMessages;
	}

	public Message getMessage() {
		return message;
	}

	public void setMessage(Message message) {
		this.message = message;
	}
}
