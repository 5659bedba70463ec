/*
 * Carries the fields a message list row needs and formats two of them for display. The sender is
 * shown with an optional short name, and the receive time as either a clock time or a date. Every
 * other member is a plain accessor, and toString comes from AbstractEntity.
 */
package hr.obderia.u03.kp.model;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A message to be displayed. Is a plain POJO to provide information displayed in the list of messages.
 */
public class MessagePresentation extends AbstractEntity {

	private static final long serialVersionUID = 1L;
	
	private int messageId;
	private String senderName;
	private String senderShortName;
	private String messageUuid;
	private String subject;
	private Date receiveTime;
	private String state;
	private String status;
	private boolean attachmentFlag;
	private int mapId;
	private boolean highlighted;
	/**
	 * Starts true; every other field keeps its Java default until a setter runs.
	 */
	private boolean showWithUsersSecurityLevel = true;
	private String securityLevel;
	
	/**
	 * Appends the short name in parentheses only when it is non-null and non-empty. So Sender with
	 * AB gives "Sender (AB)", and an empty short name gives just "Sender"; a null senderName is
	 * appended as the text null.
	 */
	public String getSenderWithShortName() {
		StringBuffer sb = new StringBuffer("");
		sb.append(senderName);
		if (senderShortName != null && !"".equals(senderShortName)) {
			sb.append(" (");
			sb.append(senderShortName);
			sb.append(")");
		}
		return sb.toString();
	}

	public int getMessageId() {
		return messageId;
	}

	public void setMessageId(int messageId) {
		this.messageId = messageId;
	}

	public String getSenderName() {
		return senderName;
	}

	public void setSenderName(String senderName) {
		this.senderName = senderName;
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

	public Date getReceiveTime() {
		return receiveTime;
	}

	/**
	 * Formats today and receiveTime with the same day pattern in the default time zone and
	 * compares the two strings. On a match only the time is shown, for example 09:30; otherwise
	 * the day is shown in dd.MM.yyyy. form with its trailing dot. receiveTime must not be null.
	 */
	public String getReceiveTimeAsString() {
		// Creating the formatters per call avoids sharing SimpleDateFormat, which is not
		// thread-safe.
		DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy.");
		DateFormat timeFormat = new SimpleDateFormat("HH:mm");
		String currentDateString = dateFormat.format(new Date());
		String receiveDateString = dateFormat.format(receiveTime);
		String result = receiveDateString;
		if (currentDateString.equals(receiveDateString)) {
			result = timeFormat.format(receiveTime.getTime());
		}
		return result;
	}

	public void setReceiveTime(Date receiveTime) {
		this.receiveTime = receiveTime;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public boolean isAttachmentFlag() {
		return attachmentFlag;
	}

	public void setAttachmentFlag(boolean attachmentFlag) {
		this.attachmentFlag = attachmentFlag;
	}

	public String getSenderShortName() {
		return senderShortName;
	}

	public void setSenderShortName(String senderShortName) {
		this.senderShortName = senderShortName;
	}

	public int getMapId() {
		return mapId;
	}

	public void setMapId(int mapId) {
		this.mapId = mapId;
	}

	public boolean isHighlighted() {
		return highlighted;
	}

	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}

	public boolean isShowWithUsersSecurityLevel() {
		return showWithUsersSecurityLevel;
	}

	public void setShowWithUsersSecurityLevel(boolean showWithUsersSecurityLevel) {
		this.showWithUsersSecurityLevel = showWithUsersSecurityLevel;
	}

	public String getSecurityLevel() {
		return securityLevel;
	}

	public void setSecurityLevel(String securityLevel) {
		this.securityLevel = securityLevel;
	}

}
