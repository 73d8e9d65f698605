/*
 * Describes one grid entry: a camera object read over MTP, a file or document entry, or, when both
 * are null, a date divider. The constructor sets the PhotoType flags once: exactly one of camera,
 * MTP file, local file or date, plus a video flag taken from the entry's MIME type or from the
 * camera object's name ending. The selection state is the only field that can change after
 * construction, apart from the public photoCount and photoType.
 */
package brabenix.mergephotos2;

import android.mtp.MtpObjectInfo;

import java.util.Date;

import brabenix.globalRoutines.DirectoryEntry;
import brabenix.globalRoutines.UriRoutines;

public class PhotoObject {
    private final MtpObjectInfo mtpObjectInfo;
    private final DirectoryEntry directoryEntry;
    private final Date dateDigitised;
    private Boolean photoSelected;
    private final long objectSize;
    /**
     * Stays -1 unless the caller sets it; the adapter shows this number under a date divider's
     * label.
     */
    public int photoCount = -1;
    public PhotoType photoType;

    public PhotoObject(MtpObjectInfo mtpObjectInfo_, DirectoryEntry directoryEntry_, Date dateDigitised_, Boolean photoSelected_, long objectSize_) {
        mtpObjectInfo = mtpObjectInfo_;
        directoryEntry = directoryEntry_;
        dateDigitised = dateDigitised_;
        photoSelected = photoSelected_;
        objectSize = objectSize_;
        photoType = new PhotoType();
        if (mtpObjectInfo != null) photoType.isCameraFile = true;
        else if (directoryEntry_ != null) {
            if (directoryEntry_.documentUri != null) {
                // A document Uri counts as an MTP file only when UriRoutines.isMtp accepts it; any
                // other Uri, or a plain file path, counts as a local file.
                if (UriRoutines.isMtp(directoryEntry_.documentUri))
                    photoType.isMtpFile = true;
                else
                    photoType.isLocalFile = true;
            } else photoType.isLocalFile = true;
        } else photoType.isDate = true;  // neither actual value set so must be a date divider

        if (
                directoryEntry() != null) {
            if (directoryEntry().mimeType != null) {
                photoType.isVideo = isVideo(directoryEntry().mimeType);
            }
        }
        if (mtpObjectInfo != null) {
            // Camera objects have no MIME type here, so the name ending decides, ignoring case:
            // for example, "CLIP.mp4" counts as a video.
            if (mtpObjectInfo.getName().toUpperCase().endsWith(".WAV") || mtpObjectInfo.getName().toUpperCase().endsWith(".MP4")) {
                photoType.isVideo = true;
            }
        }

    }

    public MtpObjectInfo mtpObjectInfo() {
        return mtpObjectInfo;
    }

    public DirectoryEntry directoryEntry() {
        return directoryEntry;
    }

    public Date dateDigitised() {
        return dateDigitised;
    }

    public Boolean photoSelected() {
        return photoSelected;
    }

    public long objectSize() {
        return objectSize;
    }

    public void setPhotoSelected(Boolean photoSelected_) {
        photoSelected = photoSelected_;
    }

    /**
     * Unlike the adapter's check, this one is case-sensitive and does not accept ".mp4".
     */
    private static boolean isVideo(String mimeType) {
        return mimeType.equals("video/wav")
                | mimeType.equals("video/mp4");
    }

    public static class PhotoType {
        Boolean isDate = false;
        Boolean isLocalFile = false;
        Boolean isCameraFile = false;
        Boolean isMtpFile = false;
        Boolean isVideo = false;
    }

}
