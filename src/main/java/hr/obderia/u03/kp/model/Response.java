/*
 * Bundles an UnreadMessages value, a personalization and a text message into one result that
 * cannot change after construction. Each constructor fills only its own arguments and leaves the
 * rest null, and there are no setters.
 */
package hr.obderia.u03.kp.model;

import hr.obderia.u03.kp.model.helper.UnreadMessages;

public class Response {

    private UnreadMessages unreadMessages;

    private Personalization personalization;

    private String message;

    /**
     * Every field stays null, so callers must check each getter's result for null.
     */
    public Response() {
    }

    public Response(UnreadMessages unreadMessages, Personalization personalization) {
        this.unreadMessages = unreadMessages;
        this.personalization = personalization;
    }

    /**
     * The personalization stays null here.
     */
    public Response(UnreadMessages unreadMessages, String message) {
        this.unreadMessages = unreadMessages;
        this.message = message;
    }

    public Response(UnreadMessages unreadMessages, Personalization personalization, String message) {
        this.unreadMessages = unreadMessages;
        this.personalization = personalization;
        this.message = message;
    }

    public UnreadMessages getUnreadMessages() {
        return unreadMessages;
    }

    public String getMessage() {
        return message;
    }

    public Personalization getPersonalization() {
        return personalization;
    }
}
