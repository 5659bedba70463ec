/*
 * Maps each mailbox folder to a lowercase folder name and a one-letter status code, and finds a
 * constant from either form. Both lookups ignore case and return null for unknown or null input.
 */
package hr.obderia.u03.kp.model.enumeration;

public enum Folder {

    INBOX("inbox", "P"), ARCHIVE("archive", "A"), TRASH("trash", "I"), EMPTY("empty", "Z"), MAP("map", "M");

    private String folder;
    private String status;

    private Folder(String folder, String status) {
        this.folder = folder;
        this.status = status;
    }

    /**
     * Compares against the constant names, not the stored folder field, so "Inbox" or "inbox"
     * gives INBOX while "bin" or null gives null.
     */
    public static Folder getByFolder(String folder) {

        if ("INBOX".equalsIgnoreCase(folder)) {
            return Folder.INBOX;
        } else if ("ARCHIVE".equalsIgnoreCase(folder)) {
            return Folder.ARCHIVE;
        } else if ("TRASH".equalsIgnoreCase(folder)) {
            return Folder.TRASH;
        } else if ("EMPTY".equalsIgnoreCase(folder)) {
            return Folder.EMPTY;
        } else if ("MAP".equalsIgnoreCase(folder)) {
            return Folder.MAP;
        }

        return null;
    }

    /**
     * Reverse lookup of the status codes: "a" or "A" gives ARCHIVE. GcmBroadcastReceiver stores
     * new messages with status "P", which maps to INBOX here.
     */
    public static Folder getByStatus(String mailbox) {

        if ("P".equalsIgnoreCase(mailbox)) {
            return Folder.INBOX;
        } else if ("A".equalsIgnoreCase(mailbox)) {
            return Folder.ARCHIVE;
        } else if ("I".equalsIgnoreCase(mailbox)) {
            return Folder.TRASH;
        } else if ("Z".equalsIgnoreCase(mailbox)) {
            return Folder.EMPTY;
        } else if ("M".equalsIgnoreCase(mailbox)) {
            return Folder.MAP;
        }

        return null;
    }

    public String getFolder() {
        return folder;
    }

    /**
     * Changes the constant for the whole process, while getByFolder still matches the constant
     * names.
     */
    public void setFolder(String folder) {
        this.folder = folder;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
