/*
 * Mutable record for one list entry; the sort, selection and rename code read and change its
 * public fields.
 */
package app.files;

public class FileItem {
    public boolean isDirectory;
    public String name;
    public String path;
    public long    size;
    public long    modified;
    public boolean selected;
    public long duration;
}
