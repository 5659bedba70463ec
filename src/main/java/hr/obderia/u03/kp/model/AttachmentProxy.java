/*
 * Extends Attachment with a path on disk, which the full constructor leaves null until
 * setPathOnDisk is called.
 */
package hr.obderia.u03.kp.model;

/**
 * An attachment proxy class.
 */
public class AttachmentProxy extends Attachment {

	private static final long serialVersionUID = 1L;

	private String pathOnDisk;

	public String getPathOnDisk() {
		return pathOnDisk;
	}

	public void setPathOnDisk(String pathOnDisk) {
		this.pathOnDisk = pathOnDisk;
	}

	public AttachmentProxy() {
	}

	/**
	 * Forwards every value to the Attachment constructor unchanged.
	 */
	public AttachmentProxy(int id, int sendersMessageId, String name, String path, String title, String description,
                           long versionNumber, long size) {
		super(id, sendersMessageId, name, path, title, description, versionNumber, size);
	}

}
