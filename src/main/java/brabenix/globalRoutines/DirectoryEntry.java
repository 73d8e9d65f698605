/*
 * Plain data holder for one found file or directory; every field is public and stays null until a
 * caller fills it.
 */
package brabenix.globalRoutines;

import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import java.util.Date;

/**
 * Used to store found files and directories
 */
public class DirectoryEntry {
    public String fileName;
    public String filePath;
    public String mimeType;
    public Date lastModified;
    public ExifInterface exifInterface;
    public Uri documentUri;
}
