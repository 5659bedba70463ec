/*
 * Bundles the unread counters with a list of message presentations in one response object.
 */
package hr.obderia.u03.kp.model.helper;

import hr.obderia.u03.kp.model.AbstractEntity;
import hr.obderia.u03.kp.model.MessagePresentation;

import java.util.ArrayList;
import java.util.List;

public class MessagePresentationResponse extends AbstractEntity {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Both fields start as empty objects, so a new instance returns non-null values until a setter
	 * replaces them.
	 */
	private UnreadMessages unreadMessages = new UnreadMessages();
	private List<MessagePresentation> listMessagePresentation = new ArrayList<MessagePresentation>();
	
	public MessagePresentationResponse() {
		super();
	}
	
	public UnreadMessages getUnreadMessages() {
		return unreadMessages;
	}
	public void setUnreadMessages(UnreadMessages unreadMessages) {
		this.unreadMessages = unreadMessages;
	}
	/**
	 * Returns the held list itself, so a caller that adds to it changes this response.
	 */
	public List<MessagePresentation> getListMessagePresentation() {
		return listMessagePresentation;
	}
	public void setListMessagePresentation(
			List<MessagePresentation> listMessagePresentation) {
		this.listMessagePresentation = listMessagePresentation;
	}
}
