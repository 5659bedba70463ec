/*
 * Describes one entry of a message folder list that can pass between Android components as a
 * Parcelable and be turned into a content URI under PretinacDatasource. An entry is either a
 * Folder value with an optional map id, or a named, possibly highlighted marker. getUri appends
 * path segments and a query parameter according to which fields are set. Equality and hashing look
 * only at folder and mapId, so name, icon and highlight flag never tell entries apart.
 */
package hr.obderia.u03.kp.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import hr.obderia.u03.kp.model.enumeration.Folder;
import hr.obderia.u03.kp.provider.PretinacDatasource;

/**
 * A folder, with content, to display.
 */
public class MessageListFolder implements Parcelable {

    public static final Creator<MessageListFolder> CREATOR = new Creator<MessageListFolder>() {
        @Override
        public MessageListFolder createFromParcel(Parcel in) {
            // Reads the fields in exactly the order writeToParcel writes them: name, folder,
            // mapId, highlight byte, icon. Changing one side without the other misreads every
            // later field.
            return new MessageListFolder(in.readString(), (Folder) in.readSerializable(),
                    in.readInt(), in.readByte() != 0, in.readInt());
        }

        @Override
        public MessageListFolder[] newArray(int size) {
            return new MessageListFolder[size];
        }
    };

    private String name;

    private Folder folder;

    /**
     * Only values above zero reach the URI; zero or less adds no query parameter.
     */
    private int mapId;

    private boolean highlighted;

    private int iconResource;

    /**
     * A constructor setting only the folder.
     *
     * @param folder the folder.
     */
    public MessageListFolder(final Folder folder) {
        this.folder = folder;
    }

    /**
     * A constructor for a folder with a name, map id and icon.
     */
    public MessageListFolder(final String name, final Folder folder, final int mapId,
                             final int iconResource) {
        this.name = name;
        this.folder = folder;
        this.mapId = mapId;
        this.iconResource = iconResource;
    }

    /**
     * Leaves folder null and mapId zero, so any two entries built this way are equal under equals.
     */
    public MessageListFolder(final String name, final boolean highlighted,
                             final int iconResource) {
        this.name = name;
        this.highlighted = highlighted;
        this.iconResource = iconResource;
    }

    private MessageListFolder(final String name, final Folder folder, final int mapId,
                              final boolean highlighted, final int iconResource) {
        this.name = name;
        this.folder = folder;
        this.mapId = mapId;
        this.highlighted = highlighted;
        this.iconResource = iconResource;
    }

    /**
     * Get the folder name.
     *
     * @return this folder's name.
     */
    public String getName() {
        return name;
    }

    /**
     * Get the folder status. One of the {@link Folder} values.
     *
     * @return this folder's status.
     */
    public Folder getFolder() {
        return folder;
    }

    /**
     * Get the folder map id.
     *
     * @return this folder's map id.
     */
    public int getMapId() {
        return mapId;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public int getIconResource() {
        return iconResource;
    }

    /**
     * For a null folder, highlighted true and mapId 5, this yields BASE_URI/highlighted?mapId=5;
     * when a folder is set, its status segment comes before the highlighted one.
     */
    public Uri getUri() {
        Uri.Builder uriBuilder = PretinacDatasource.BASE_URI.buildUpon();
        if (folder != null) {
            uriBuilder.appendPath(folder.getStatus());
        }
        if (highlighted) {
            uriBuilder.appendPath("highlighted");
        }
        if (mapId > 0) {
            uriBuilder.appendQueryParameter("mapId", Integer.toString(mapId));
        }
        return uriBuilder.build();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeSerializable(folder);
        dest.writeInt(mapId);
        // The flag travels as a single byte, 1 for true, which createFromParcel turns back into a
        // boolean with != 0.
        dest.writeByte((byte) (highlighted ? 1 : 0));
        dest.writeInt(iconResource);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MessageListFolder)) return false;

        MessageListFolder that = (MessageListFolder) o;

        // folder is compared with ==, so two null folders match; this must stay consistent with
        // hashCode below.
        return mapId == that.mapId && folder == that.folder;
    }

    @Override
    public int hashCode() {
        // folder is null for folders built from a name and highlight flag
        int result = folder != null ? folder.hashCode() : 0;
        result = 31 * result + mapId;
        return result;
    }

}
