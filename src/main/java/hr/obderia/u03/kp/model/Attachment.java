/*
 * Carries one attachment's ids, file name, storage path and byte size, plus title, description and
 * version number that only the full constructor fills. The no-argument constructor leaves every
 * field at its default, so extension and MIME type arrive only through their setters.
 */
package hr.obderia.u03.kp.model;

/**
 * A message attachment, as the server describes it and as the attachments table stores it.
 */
public class Attachment extends AbstractEntity {

	private static final long serialVersionUID = 1L;

	private int id;

	private int messageId;

	private String name;

	private String extension;

	private String mimeType;

	private String path;

	private long attachmentSize;

	private String title;

	private String description;

	private long versionNumber;

	public Attachment() {
	}

	/**
	 * The argument sendersMessageId becomes messageId and size becomes attachmentSize; path comes
	 * before title and size is last, so callers passing arguments by position must keep that
	 * order.
	 */
	public Attachment(int id, int sendersMessageId, String name, String path, String title, String description,
			long versionNumber, long size) {
		this.id = id;
		this.messageId = sendersMessageId;
		this.name = name;
		this.path = path;
		this.title = title;
		this.description = description;
		this.versionNumber = versionNumber;
		this.attachmentSize = size;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getMessageId() {
		return messageId;
	}

	public void setMessageId(int messageId) {
		this.messageId = messageId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * Kept as a long, so sizes past the int range fit.
	 */
	public long getAttachmentSize() {
		return attachmentSize;
	}

	public void setAttachmentSize(long attachmentSize) {
		this.attachmentSize = attachmentSize;
	}

}
