/*
 * Robolectric tests for the globalRoutines helpers, run against the DocumentTreeProvider stub,
 * which serves real folders under test storage. One test walks UriRoutines through a document
 * tree: create, find, copy, scan, search by date and size, and delete. Another checks how
 * createOutputFile names files from offset dates, counters and the snapper name, and how it
 * replaces duplicates. The last checks that the toast, text and alert helpers work when called
 * from a worker thread. Each test starts from freshProcess, so static preferences and the shared
 * content resolver are reset.
 */
package brabenix.globalRoutines;

import static brabenix.mergephotos2.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.text.SpannableString;
import android.widget.TextView;
import android.widget.Toast;

import androidx.exifinterface.media.ExifInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

import brabenix.mergephotos2.MainActivity;
import brabenix.mergephotos2.R;
import brabenix.stubs.DocumentTreeProvider;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    private final UriRoutines uriRoutines = new UriRoutines();
    /**
     * Parses the same "yyyy:MM:dd HH:mm:ss" form that the photos carry in EXIF, turning test dates
     * into Date values; Locale.US keeps the digits fixed.
     */
    private final SimpleDateFormat exifDate = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);

    @Before
    public void setUp() throws Exception {
        freshProcess();
    }

    /**
     * Writes DateTimeDigitized equal to DateTimeOriginal, so both EXIF dates agree; the files
     * searched by deepFindDocument and by the duplicate check are made this way.
     */
    private File photoDigitized(File dir, String name, String date) throws Exception {
        File file = photo(dir, name, date, 16);
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_DATETIME_DIGITIZED, date);
        exif.saveAttributes();
        return file;
    }

    @Test
    public void documentTreeHelpersWorkOnTheProvider() throws Exception {
        File lib = storage("Lib");
        File source = photoDigitized(storage("Lib/In"), "source.jpg", "2024:05:01 10:00:00");
        // A tree on document id "primary:Lib", which the stub maps to the Lib folder in external
        // storage.
        Uri root = DocumentsContract.buildTreeDocumentUri(DocumentTreeProvider.EXTERNAL_STORAGE, "primary:Lib");

        // One call creates both path levels, 2024 and May.
        Uri may = uriRoutines.createDirectory(root, "2024/May");
        assertTrue(new File(lib, "2024/May").isDirectory());
        assertEquals(may, uriRoutines.findDirectory(root, "2024/May", false));
        // With the last argument true, the name prefix "2024/Ma" also finds May; with false, only
        // an exact path matches.
        assertEquals(may, uriRoutines.findDirectory(root, "2024/Ma", true));
        assertNull(uriRoutines.findDirectory(root, "2024/June", false));

        assertNotNull(uriRoutines.createDocument(root, may, "image/jpeg", "copy.jpg"));
        Uri copy = uriRoutines.findDocument(root, may, "copy.jpg");
        // Document ids here are the tree's id followed by the relative path.
        assertEquals("primary:Lib/2024/May/copy.jpg", DocumentsContract.getDocumentId(copy));
        Uri sourceUri = uriRoutines.findDocument(root, uriRoutines.findDirectory(root, "In", false), "source.jpg");
        assertTrue(uriRoutines.copyDocument(sourceUri, copy));
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(new File(lib, "2024/May/copy.jpg").toPath()));
        // A source that does not exist yields false rather than an exception.
        assertFalse(uriRoutines.copyDocument(DocumentsContract.buildDocumentUriUsingTree(root, "primary:Lib/In/gone.jpg"), copy));
        UriRoutines.scanFile(root, lib.getPath(), new File(lib, "2024/May/copy.jpg"));
        // The media scanner receives exactly one path: the copied file's real path, derived from
        // the tree and the base path.
        assertEquals(Set.of(new File(lib, "2024/May/copy.jpg").getPath()), ShadowMediaScannerConnection.getSavedPaths());
        // Two media documents exist at this point, source.jpg and copy.jpg; top.jpg is created
        // later.
        assertEquals(2, uriRoutines.findMediaDocuments(root, null).size());
        assertEquals(copy, UriRoutines.findFile(root, "2024/May", "copy.jpg"));

        // source and copy share date and size, so either may be returned; only the .jpg suffix is
        // checked.
        Uri found = uriRoutines.deepFindDocument(root, exifDate.parse("2024:05:01 10:00:00"), source.length(), false);
        assertTrue(DocumentsContract.getDocumentId(found).endsWith(".jpg"));
        // A date one second later matches nothing and gives null.
        assertNull(uriRoutines.deepFindDocument(root, exifDate.parse("2024:05:01 10:00:01"), source.length(), false));
        File top = photoDigitized(lib, "top.jpg", "2024:05:03 10:00:00");   // straight in the root folder
        // The search also covers files that sit directly in the tree's root folder, not only those
        // in subfolders.
        assertEquals("primary:Lib/top.jpg", DocumentsContract.getDocumentId(uriRoutines.deepFindDocument(root, exifDate.parse("2024:05:03 10:00:00"), top.length(), false)));

        assertTrue(uriRoutines.deleteDocument(copy));
        assertFalse(new File(lib, "2024/May/copy.jpg").exists());
        // A primary tree maps to the external storage path, and any other volume maps to
        // /storage/<volume>/<path>.
        assertEquals(lib.getPath(), uriRoutines.getUriFileName(root));
        assertEquals("/storage/ABCD-1234/Photos", uriRoutines.getUriFileName(DocumentsContract.buildTreeDocumentUri(DocumentTreeProvider.EXTERNAL_STORAGE, "ABCD-1234:Photos")));
        assertEquals("video/mp4", uriRoutines.getMimeType("clip.mp4"));
    }

    @Test
    public void outputFilesAreNamedByOffsetDateCounterAndSnapper() throws Exception {
        // The target is a temp folder outside the stub's storage, so createOutputFile works here
        // on plain file paths.
        File target = Files.createTempDirectory("target").toFile();
        // An existing folder whose name starts with a day string is reused for that day; see the
        // video case below.
        new File(target, "20240503 Trip").mkdir();
        SnapperInfo ann = new SnapperInfo();
        ann.userName = "Ann";
        // With gotValidOffset true, the offsets apply: 2024-05-01 10:00:00 plus 1 day minus 2
        // hours gives 2024-05-02 08:00:00.
        ann.dayOffset = 1;
        ann.hourOffset = -2;
        ann.gotValidOffset = true;
        Date taken = exifDate.parse("2024:05:01 10:00:00");

        // Output is <day>/<yyyyMMdd_HHmmss>(<snapper>)<ext>, with the day folder created as
        // needed.
        assertEquals(target + "/20240502/20240502_080000(Ann).jpg", uriRoutines.createOutputFile(target.getPath(), "IMG_1.jpg", taken, 10, ann, false).getPath());
        // The same name already exists, so a counter _1 is placed before the snapper name.
        assertEquals(target + "/20240502/20240502_080000_1(Ann).jpg", uriRoutines.createOutputFile(target.getPath(), "IMG_2.jpg", taken, 10, ann, false).getPath());
        // The double extension .MP.jpg is kept whole after the snapper name, and the counter moves
        // on to _2.
        assertEquals(target + "/20240502/20240502_080000_2(Ann).MP.jpg", uriRoutines.createOutputFile(target.getPath(), "IMG_3.MP.jpg", taken, 10, ann, false).getPath());
        // 2024-05-02 10:00 shifts to 05-03 08:00, and the file goes into the existing "20240503
        // Trip" folder instead of a new 20240503 folder.
        assertEquals(target + "/20240503 Trip/20240503_080000(Ann).mp4", uriRoutines.createOutputFile(target.getPath(), "CLIP.mp4", exifDate.parse("2024:05:02 10:00:00"), 10, ann, true).getPath());
        ann.gotValidOffset = false;
        // Without a valid offset, the EXIF time is used unchanged.
        assertEquals(target + "/20240501/20240501_100000(Ann).jpg", uriRoutines.createOutputFile(target.getPath(), "IMG_4.jpg", taken, 10, ann, false).getPath());

        // a copy of the same photo (same size and date) elsewhere in the target is replaced
        File old = new File(target, "old");
        old.mkdir();
        File copy = photoDigitized(old, "copy.jpg", "2024:05:01 10:00:00");
        // The size passed matches copy.jpg's length and the date matches its EXIF date, which is
        // what makes it count as the same photo.
        uriRoutines.createOutputFile(target.getPath(), "IMG_5.jpg", taken, copy.length(), ann, false);
        assertFalse(copy.exists());
    }

    @Test
    public void toastsAndTextsComeFromAnyThread() throws Exception {
        // The helpers post their work to the activity's views, so a real activity with its layout
        // is needed.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ToastHandler toastHandler = new ToastHandler(activity);
        IoRoutines ioRoutines = new IoRoutines(activity);
        // All calls come from a worker thread; the helpers must hand them to the main thread.
        Thread worker = new Thread(() -> {
            toastHandler.showToast(R.string.AllTransfered, Toast.LENGTH_SHORT);
            ioRoutines.setObjectText("plain", R.id.sourceLabel);
            ioRoutines.setObjectText(new SpannableString("spanned"), R.id.targetLabel);
        });
        worker.start();
        worker.join();
        // waitFor idles the main looper until the posted toast shows up.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.AllTransfered), ShadowToast.getTextOfLatestToast());
        assertEquals("plain", ((TextView) activity.findViewById(R.id.sourceLabel)).getText().toString());
        assertEquals("spanned", ((TextView) activity.findViewById(R.id.targetLabel)).getText().toString());

        worker = new Thread(() -> {
            toastHandler.showToast("by text", Toast.LENGTH_SHORT);
            ioRoutines.showAlert("an alert", 101);
        });
        worker.start();
        worker.join();
        waitFor(() -> "by text".equals(ShadowToast.getTextOfLatestToast()));
        // One more idle lets the posted alert dialog appear before its message is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("an alert", latestDialogMessage());
    }
}
