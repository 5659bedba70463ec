/*
 * Holds a full message: identifiers, subject, content, sender, three timestamps, state and status
 * strings, two flags, a map id and the attachment list. The only logic is getReceiveTimeAsString,
 * which picks either a short time or a date from receiveTime for display.
 */
package hr.obderia.u03.kp.model;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A whole message with its content, sender and attachments, as shown in the details view.
 */
public class Message extends AbstractEntity {

	private static final long serialVersionUID = 1L;

	private int id;
	private String messageUuid;
	private String subject;
	private String content;
	private Sender sender;
	private Date receiveTime;
	private Date sendTime;
	private Date changeTime;
	private String state;
	private String status;
	private String securityLevel;
	private boolean attachmentFlag;
	private boolean highlighted;
	private int mapId;
	/**
	 * Starts as an empty list, so getAttachmentList is non-null unless setAttachmentList was given
	 * null; the getter hands out this same list object, so a caller that adds to it changes the
	 * message.
	 */
	private List<Attachment> attachmentList = new ArrayList<Attachment>();

	/**
	 * Same rule as MessagePresentation: "HH:mm" for today, "dd.MM.yyyy." otherwise.
	 */
	public String getReceiveTimeAsString() {
		// Fresh formatter instances on each call, since SimpleDateFormat keeps mutable state and
		// is not thread-safe; receiveTime must be set before this is called.
		DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy.");
		DateFormat timeFormat = new SimpleDateFormat("HH:mm");
		String receiveDateString = dateFormat.format(receiveTime);
		// Today is detected by comparing formatted day strings in the default time zone, not by
		// arithmetic on milliseconds: a message received earlier today at 14:05 returns "14:05",
		// while one from any other day returns day, month and four-digit year with a trailing dot.
		if (dateFormat.format(new Date()).equals(receiveDateString)) {
			return timeFormat.format(receiveTime);
		}
		return receiveDateString;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getMessageUuid() {
		return messageUuid;
	}

	public void setMessageUuid(String messageUuid) {
		this.messageUuid = messageUuid;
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

	public Sender getSender() {
		return sender;
	}

	public void setSender(Sender sender) {
		this.sender = sender;
	}

	public Date getReceiveTime() {
		return receiveTime;
	}

	public void setReceiveTime(Date receiveTime) {
		this.receiveTime = receiveTime;
	}

	public Date getSendTime() {
		return sendTime;
	}

	public void setSendTime(Date sendTime) {
		this.sendTime = sendTime;
	}

	public Date getChangeTime() {
		return changeTime;
	}

	public void setChangeTime(Date changeTime) {
		this.changeTime = changeTime;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getSecurityLevel() {
		return securityLevel;
	}

	public void setSecurityLevel(String securityLevel) {
		this.securityLevel = securityLevel;
	}

	public boolean isAttachmentFlag() {
		return attachmentFlag;
	}

	public void setAttachmentFlag(boolean attachmentFlag) {
		this.attachmentFlag = attachmentFlag;
	}

	public boolean isHighlighted() {
		return highlighted;
	}

	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}

	public int getMapId() {
		return mapId;
	}

	public void setMapId(int mapId) {
		this.mapId = mapId;
	}

	public List<Attachment> getAttachmentList() {
		return attachmentList;
	}

	public void setAttachmentList(List<Attachment> attachmentList) {
		this.attachmentList = attachmentList;
	}

}
