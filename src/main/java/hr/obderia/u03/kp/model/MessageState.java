/*
 * Pairs each message state with a one-letter code and an action word, and maps each state to its
 * opposite.
 */
package hr.obderia.u03.kp.model;

/**
 * Message states with their codes and actions.
 */
public enum MessageState {

	READ("P", "read"),
	/**
	 * UNREAD and UNHIGHLIGHTED share the code N, so a code alone cannot identify a state.
	 */
	UNREAD("N", "unread"),
	HIGHLIGHTED("D", "highlight"),
	UNHIGHLIGHTED("N", "unhighlight");

	private final String code;

	private final String action;

	MessageState(String code, String action) {
		this.code = code;
		this.action = action;
	}

	public static MessageState getOppositeMessageState(MessageState messageState) {
		switch (messageState) {
			case READ:
				return UNREAD;
			case UNREAD:
				return READ;
			case HIGHLIGHTED:
				return UNHIGHLIGHTED;
			case UNHIGHLIGHTED:
				return HIGHLIGHTED;
		}
		return null;
	}

	public String getCode() {
		return code;
	}

	public String getAction() {
		return action;
	}
}
