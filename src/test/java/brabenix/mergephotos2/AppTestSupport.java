package brabenix.mergephotos2;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import brabenix.stubs.DocumentTreeProvider;

/** Sets up what a phone has before the app starts, and waits for the app's worker threads. */
public class AppTestSupport {

    /** Robolectric keeps static fields between tests: clear what a new process would not have. */
    public static Application freshProcess() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (String name : new String[]{"appSharedPrefs", "prefsEditor", "sourceUri", "sourcePath", "targetUri", "targetPath", "userName"})
            setStatic(AppPreferences.class, name, null);
        setStatic(Class.forName("brabenix.globalRoutines.UriRoutines"), "contentResolver", app.getContentResolver());
        // One external storage folder, as a phone has it: the one FileUtilities.getFilePath derives
        String[] bits = app.getExternalFilesDir(null).getPath().split("/");
        File storage = new File("/" + bits[1] + "/" + bits[2] + "/" + bits[3]);
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        allFilesAccess(app, false);
        DocumentTreeProvider.volumes.clear();
        DocumentTreeProvider.register(DocumentTreeProvider.EXTERNAL_STORAGE);
        DocumentTreeProvider.register(DocumentTreeProvider.MTP);
        return app;
    }

    /** What the Settings screen does when the user allows all-files access (or what a phone has before). */
    public static void allFilesAccess(Application app, boolean allowed) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_DEFAULT);
    }

    public static File storage(String path) {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.mkdirs();
        return file;
    }

    /** A small JPEG with the given EXIF DateTimeOriginal ("yyyy:MM:dd HH:mm:ss"). */
    public static File photo(File dir, String name, String dateTimeOriginal, int width) throws Exception {
        File file = new File(dir, name);
        ImageIO.write(new BufferedImage(width, 8, BufferedImage.TYPE_INT_RGB), "jpg", file);
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, dateTimeOriginal);
        exif.saveAttributes();
        return file;
    }

    /** Runs the main looper until the condition holds, while worker threads go on. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!condition.getAsBoolean())
            throw new AssertionError("timed out");
    }

    /** The message of the latest dialog shown, or "" */
    public static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing())
            return "";
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
