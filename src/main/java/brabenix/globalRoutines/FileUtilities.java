/*
 * Helpers for the app's storage handling: they list the app's external storage roots as drives,
 * check all-files access and send the user to the system settings page that grants it, and turn
 * document URIs and absolute paths into real or display paths. They also collect .jpg and .mp4
 * files under a folder tree. FileListEntry sorts folders before files for a listing, and the
 * access-level constants are what fileAccessType returns.
 */
package brabenix.globalRoutines;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import brabenix.mergephotos2.BaseApplication;
import brabenix.mergephotos2.R;

public class FileUtilities {
    /**
     * A storage root found by getExternalDisks, flagged as primary when its folder is named "0".
     */
    public static class DiskDrive
    {
        public final File file;
        public final boolean primaryDrive;

        public DiskDrive(File file, boolean primaryDrive) {
            this.file = file;
            this.primaryDrive = primaryDrive;
        }

    }

    /**
     * One row of a file or drive listing, with flags for a folder, a drive root and the primary
     * drive.
     */
    public static class FileListEntry implements Comparable<FileListEntry> {
        public final String m_sName;
        public final boolean m_bDirectory;
        public final String m_sPath;
        public final boolean primaryDrive;
        public final boolean isDrive;

        public FileListEntry(String sName, String sPath, boolean bDirectory, boolean isDrive, boolean primaryDrive) {
            m_sName = sName;
            m_bDirectory = bDirectory;
            m_sPath = sPath;
            this.primaryDrive = primaryDrive;
            this.isDrive = isDrive;
        }

        public int compareTo(FileListEntry e) {
            // Folders sort before files, and each group sorts by name ignoring case. For example,
            // the folder "b" sorts before the file "A.jpg", and "a.jpg" sorts before "B.jpg".
            if (m_bDirectory == e.m_bDirectory)
               return m_sName.toLowerCase().compareTo(e.m_sName.toLowerCase());
            else if (m_bDirectory && !e.m_bDirectory)
                return -1;
            else
                return 1;
    }

        public String toString() {
            return m_sName;
        }

    }
    /**
     * Return codes of fileAccessType, ordered from no all-files access up to write access.
     */
    public static int noAllFilesAccess = -1;
    public static int noAccess = 0;
    public static int readAccess = 1;
    public static int writeAccess = 2;

    /**
     * Uses the app-specific external folders, one per mounted volume, and trims each one at
     * "Android" to get the volume root. For example, /storage/emulated/0/Android/data/pkg/files
     * gives /storage/emulated/0, whose name "0" marks it as primary. Volumes that are unavailable
     * come back as null entries and are skipped.
     */
    public static ArrayList<DiskDrive> getExternalDisks() {
        ArrayList<DiskDrive> disks = new ArrayList<DiskDrive>();

        File[] storages = ContextCompat.getExternalFilesDirs(BaseApplication.getAppContext(), null);
        for (int i = 0; i < storages.length; i++)
        {
            if (storages[i] != null) {
                String[] fileBits = storages[i].getAbsolutePath().split("Android");
                File file = new File(fileBits[0]);
                boolean isPrimary = (file.getName().equals("0"));
                DiskDrive drive = new DiskDrive(file, isPrimary);
                disks.add(drive);
            }
        }

        return disks;
    }


    public static boolean gotWriteAccess(File f)
    {
        boolean writeAccess;
        // An empty path is treated as having no access. Otherwise the answer comes from the
        // all-files-access state for the volume holding f.
        if (f.getPath().isEmpty())
            writeAccess = false;
        else
        {
            writeAccess = Environment.isExternalStorageManager(f);
        }
        return writeAccess;
    }

    public static boolean gotReadAccess(File f)
    {
        boolean readAccess;
        if (f.getPath().isEmpty())
            readAccess = false;
        else
        {
            readAccess = Environment.isExternalStorageManager(f);
        }
        return readAccess;
    }

    /**
     * The dialog cannot be dismissed except through OK, which opens the system page where the user
     * can grant all-files access to this package. The result is not reported back, so callers must
     * check access again afterwards.
     */
    public static void requestAllFilesAccess(Context context)
    {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(R.string.app_name);
        alertDialog.setMessage(R.string.all_files_access);
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton(R.string.ok, (dialog, which) -> {
            Intent intent = new Intent();
            String packageName = context.getPackageName();

            intent.setAction(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);

            Uri uri = Uri.parse("package:" + packageName);
            intent.setData(uri);

            context.startActivity(intent);
        });
        AlertDialog dlg = alertDialog.create();
        dlg.show();
    }

    /**
     * Checks write access, then read access, then all-files access, and returns the first constant
     * that applies.
     */
    public static int fileAccessType(File f)
    {
        if (FileUtilities.gotWriteAccess(f))
            return FileUtilities.writeAccess;
        else if (FileUtilities.gotReadAccess(f))
            return FileUtilities.readAccess;
        else if (!Environment.isExternalStorageManager(f))
            return FileUtilities.noAllFilesAccess;
        else
            return FileUtilities.noAccess;
    }

    public static String getFilePath(Uri uri)
    { // Should be /storage/emulated/0 or /storage/card id e.g. FD89-4F04
        String uriFileName = "";

        if (uri == null)
            return null;
        // Path segment 1 holds "volume:relative path". For example, "primary:DCIM/Camera" builds
        // its prefix from the first three parts of the app's files folder (/storage/emulated/0)
        // and gives /storage/emulated/0/DCIM/Camera, while "FD89-4F04:DCIM" gives
        // /storage/FD89-4F04/DCIM. A segment with no colon gives an empty string.
        String[] pathBits = uri.getPathSegments().get(1).split(":");
        if (pathBits.length >1) {
            if (pathBits[0].equalsIgnoreCase("primary")) {
                File f = BaseApplication.getAppContext().getExternalFilesDir(null);
                String[] filesDirBits = f.getPath().split("/");
                uriFileName = "/" + filesDirBits[1] + "/" + filesDirBits[2] + "/" + filesDirBits[3] + "/" + pathBits[1];
            } else
                uriFileName = "/" + "storage"+ "/" +  pathBits[0] + "/" + pathBits[1];
        }
            return uriFileName;

    }


    public static String getFilePathPretty(Uri uri)
    {
        String uriFileName = "";

        if (uri == null)
            return "";

        String uriPath = uri.toString();
        // URIs from the MTP documents provider are shown only as an attached USB device, because
        // they carry no readable path.
        if (uriPath.startsWith("content://com.android.mtp.documents"))
            return "Attached Usb";

        List<String> pathSegments = uri.getPathSegments();
        if (pathSegments.size() >1) {
            String[] pathBits = pathSegments.get(1).split(":");
            if (pathBits.length > 1) {
                if (pathBits[0].equalsIgnoreCase("primary"))
                    uriFileName = "Internal storage/" + pathBits[1];
                else
                    uriFileName = "SD card/" + pathBits[1];
            }
        }

        return uriFileName;
    }


    /**
     * Maps /storage/emulated/0 to "Internal storage". Any other path has its leading
     * "/storage/<volume>" replaced by "SD card". For example, /storage/FD89-4F04/DCIM splits into
     * ["", "storage", "FD89-4F04", "DCIM"] and gives "SD card/DCIM". Index 1 is removed before
     * index 0 so that the second removal still targets the right element.
     */
    public static String getFilePathPretty(String filePath)
    {
        if (filePath == null || filePath.isEmpty())
            return "";

        String prettyPath = filePath;
        if (filePath.startsWith("/storage/emulated/0"))
            prettyPath = filePath.replace("/storage/emulated/0", "Internal storage");
        else
        {
            File f = new File(filePath);
            ArrayList<String> pathBits = new ArrayList<String>(Arrays.asList(f.getPath().split("/")));
            if (pathBits.size() > 2) {
                pathBits.set(2, "SD card");
                pathBits.remove(1);
                pathBits.remove(0);
                prettyPath = TextUtils.join("/", pathBits);
            }
        }
        return  prettyPath;
    }


    /**
     * Walks the tree depth-first and collects files ending in .jpg or .mp4 in any letter case. A
     * null folder, or one that cannot be listed, gives an empty set. The HashSet keeps each File
     * only once.
     */
    public static Collection<File> listFileTree(File dir) {
        Set<File> fileTree = new HashSet<File>();
        if(dir==null||dir.listFiles()==null){
            return fileTree;
        }
        for (File entry : dir.listFiles()) {
            if (entry.isFile()) {
                if (entry.getName().toLowerCase().endsWith(".jpg") || entry.getName().toLowerCase().endsWith(".mp4"))
                    fileTree.add(entry);
            }
            else {
                fileTree.addAll(listFileTree(entry));
            }
        }
        return fileTree;
    }

}
