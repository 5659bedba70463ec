/*
 * Serializable data holder for a welcome message: creation time, sender, sender's message id,
 * security level, subject, content, attachment flag and a numeric type, with toString from
 * AbstractEntity. No field is checked or derived; each getter returns what the matching setter
 * stored.
 */
package hr.obderia.u03.kp.model;

import java.util.Date;

/**
 * A welcome message.
 */
public class WelcomeMessage extends AbstractEntity {

	private static final long serialVersionUID = 1L;

	/**
	 * An int with no interpretation in this class; zero until set.
	 */
	private int messageType;

    private Date creationTime;

    /**
     * Starts as a new Sender, so getSender is non-null on a fresh instance.
     */
    private Sender sender = new Sender();

    /**
     * Held as a String, and its setter's parameter is named messageId.
     */
    private String sendersMessageId;

    private String securityLevel;

    private String subject;

    private String content;

    private boolean attachmentFlag;

    public Date getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(Date creationTime) {
        this.creationTime = creationTime;
    }

    public Sender getSender() {
        return sender;
    }

    public void setSender(Sender sender) {
        this.sender = sender;
    }

    public String getSendersMessageId() {
        return sendersMessageId;
    }

    public void setSendersMessageId(String messageId) {
        this.sendersMessageId = messageId;
    }

    public String getSecurityLevel() {
        return securityLevel;
    }

    public void setSecurityLevel(String security) {
        this.securityLevel = security;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
    
    public boolean isAttachmentFlag() {
        return attachmentFlag;
    }

    public void setAttachmentFlag(boolean attachmentFlag) {
        this.attachmentFlag = attachmentFlag;
    }
    
    public int getMessageType() {
		return messageType;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

}
