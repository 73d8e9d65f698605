/*
 * End-to-end tests for importing from a folder picked with ACTION_OPEN_DOCUMENT_TREE. pickTree
 * clicks a button, checks the intent it launched and feeds back a tree URI served by the
 * DocumentTreeProvider stub. The grid lists "All Dates" and then one entry per day, and clicking
 * an entry shows its photos after it. The tests cover listing counts, the checks the import button
 * makes, MTP sources, counting only the photos actually copied, and the dates used for videos and
 * for photos with unreadable EXIF.
 */
package brabenix.mergephotos2;

import static brabenix.mergephotos2.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import brabenix.stubs.DocumentTreeProvider;

@RunWith(RobolectricTestRunner.class)
public class FolderImportTest {
    private Application app;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        app = freshProcess();
        // The arguments are a snapper name, day, hour and minute offsets (1, 2, 3) and an empty
        // serial; for example, 2024-05-01 10:00:00 becomes 20240502_120300.
        AppPreferences.setUserSettings("Ann", 1, 2, 3, "");
    }

    /**
     * Item 1 is the first day; clicking it places its photo at item 2, and clicking that selects
     * it, which finishes asynchronously.
     */
    private void selectFirstPhotoOfFirstDay() throws InterruptedException {
        GridView grid = activity.findViewById(R.id.gridview);
        grid.performItemClick(null, 1, 0);
        grid.performItemClick(null, 2, 0);
        waitFor(() -> item(2).photoSelected());
    }

    /**
     * A single idle is enough because failed checks answer at once; a successful import still
     * needs waitFor.
     */
    private String importAnswer() throws InterruptedException {
        activity.findViewById(R.id.importButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return latestDialogMessage();
    }

    private void pickTree(int button, String authority, String documentId) {
        activity.findViewById(button).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, started.intent.getAction());
        Intent result = new Intent().setData(DocumentsContract.buildTreeDocumentUri(authority, documentId));
        // Delivers the tree URI as if the system picker had returned it.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
    }

    private PhotoObject item(int position) {
        return (PhotoObject) ((GridView) activity.findViewById(R.id.gridview)).getAdapter().getItem(position);
    }

    @Test
    public void picksSourceAndTargetThenImportsSelectedDay() throws Exception {
        allFilesAccess(app, true);
        File ann = storage("DCIM/Ann");
        File a = photo(ann, "a.jpg", "2024:05:01 10:00:00", 16);
        // The same second as a gives the same base name, so b's copy gets the _1 counter.
        File b = photo(ann, "b.jpg", "2024:05:01 10:00:00", 24);   // the same second as a
        photo(ann, "c.jpg", "2024:05:02 09:00:00", 32);
        // The text file is not counted as a photo.
        Files.writeString(new File(ann, "notes.txt").toPath(), "no photo");
        storage("Out");

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        pickTree(R.id.sourceButton, DocumentTreeProvider.EXTERNAL_STORAGE, "primary:DCIM/Ann");
        assertEquals("Snapper: Ann", ((TextView) activity.findViewById(R.id.snapperLabel)).getText().toString());
        GridView grid = activity.findViewById(R.id.gridview);
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals(3, item(0).photoCount);
        // The counts 1 then 2 show that the later day, holding only c, is listed first.
        assertEquals(1, item(1).photoCount);
        assertEquals(2, item(2).photoCount);

        pickTree(R.id.targetButton, DocumentTreeProvider.EXTERNAL_STORAGE, "primary:Out");
        // The target label shows the picked tree in prettified form.
        assertEquals("Target: Internal storage/Out", ((TextView) activity.findViewById(R.id.targetLabel)).getText().toString());

        grid.performItemClick(null, 2, 0);   // the day with two photos
        // Two photos now follow the three date entries.
        assertEquals(5, grid.getAdapter().getCount());
        // A long click on the day selects all its photos, items 3 and 4.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 2, 0);
        waitFor(() -> item(3).photoSelected() && item(4).photoSelected());

        activity.findViewById(R.id.importButton).performClick();
        waitFor(() -> latestDialogMessage().startsWith("2 photos imported"));
        assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(storage("Out/20240502").toPath().resolve("20240502_120300(Ann).jpg")));
        assertArrayEquals(Files.readAllBytes(b.toPath()), Files.readAllBytes(storage("Out/20240502").toPath().resolve("20240502_120300_1(Ann).jpg")));
    }

    @Test
    public void importChecksAnswerEachMissingPart() throws Exception {
        // All-files access starts off here, which one of the checks below depends on.
        photo(storage("DCIM/Trip"), "a.jpg", "2024:06:01 10:00:00", 16);
        storage("Out");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        pickTree(R.id.sourceButton, DocumentTreeProvider.EXTERNAL_STORAGE, "primary:DCIM/Trip");
        // A source is picked but nothing is selected yet.
        assertEquals("No photos selected to import", importAnswer());

        selectFirstPhotoOfFirstDay();
        // Now something is selected, but no target has been picked.
        assertEquals("Need to specify an output target", importAnswer());

        pickTree(R.id.targetButton, DocumentTreeProvider.EXTERNAL_STORAGE, "primary:Out");
        selectFirstPhotoOfFirstDay();
        // Without all-files access, the picked target is reported as missing.
        assertEquals("The output directory doesn't exist", importAnswer());

        allFilesAccess(app, true);
        // The selection made earlier still holds; storing Ann's settings alone does not make her
        // the snapper, so setUserName follows.
        assertEquals("Need to specify a snapper", importAnswer());

        AppPreferences.setUserName("Ann");
        // Picks the source tree again as the target to trigger the last check.
        pickTree(R.id.targetButton, DocumentTreeProvider.EXTERNAL_STORAGE, "primary:DCIM/Trip");
        selectFirstPhotoOfFirstDay();
        assertEquals("Source and target must be different", importAnswer());
    }

    @Test
    public void mtpDocumentsSourceIsListedAndImported() throws Exception {
        allFilesAccess(app, true);
        File device = Files.createTempDirectory("device").toFile();
        File folder = new File(device, "Ann");
        folder.mkdir();
        File photo = photo(folder, "IMG_1.jpg", "2020:01:01 00:00:00", 16);
        long taken = 1_700_000_000_000L;
        // The date used comes from the file's last-modified time as the MTP stub reports it, not
        // from EXIF.
        photo.setLastModified(taken);   // the MTP provider's date is the one used
        // Maps MTP volume "camera" to the temp folder.
        DocumentTreeProvider.volumes.put("camera", device);
        storage("Out");

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        pickTree(R.id.sourceButton, DocumentTreeProvider.MTP, "camera:Ann");
        pickTree(R.id.targetButton, DocumentTreeProvider.EXTERNAL_STORAGE, "primary:Out");
        assertEquals("Source: Attached Usb", ((TextView) activity.findViewById(R.id.sourceLabel)).getText().toString());
        // One All Dates entry plus one day entry.
        assertEquals(2, ((GridView) activity.findViewById(R.id.gridview)).getAdapter().getCount());

        selectFirstPhotoOfFirstDay();
        activity.findViewById(R.id.importButton).performClick();
        waitFor(() -> latestDialogMessage().startsWith("1 photos imported"));
        // 93,780,000 ms is 1 day + 2 h + 3 min (86,400,000 + 7,200,000 + 180,000), which is Ann's
        // offset.
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(taken + 93_780_000L));
        File copied = new File(storage("Out/" + name.substring(0, 8)), name + "(Ann).jpg");
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(copied.toPath()));
    }

    @Test
    public void importCountsOnlyThePhotosItCopied() throws Exception {
        allFilesAccess(app, true);
        File ann = storage("DCIM/Ann");
        File gone = photo(ann, "a.jpg", "2024:05:01 10:00:00", 16);
        photo(ann, "c.jpg", "2024:05:03 10:00:00", 24);
        // c shifts from 05-03 to 05-04, so its copy meets this file instead of a day folder and is
        // not copied.
        new File(storage("Out"), "20240504 notes.txt").createNewFile();   // a file where c's day folder goes

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        pickTree(R.id.sourceButton, DocumentTreeProvider.EXTERNAL_STORAGE, "primary:DCIM/Ann");
        pickTree(R.id.targetButton, DocumentTreeProvider.EXTERNAL_STORAGE, "primary:Out");
        GridView grid = activity.findViewById(R.id.gridview);
        grid.performItemClick(null, 0, 0);   // All Dates
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        waitFor(() -> item(2).photoSelected() && item(4).photoSelected());
        // With a gone and c blocked, nothing is copied, and the count must read 0.
        gone.delete();   // removed from the source after it was listed

        activity.findViewById(R.id.importButton).performClick();
        waitFor(() -> latestDialogMessage().startsWith("0 photos imported"));
    }

    @Test
    public void listingKeepsUnreadableAndLargeVideos() throws Exception {
        File trip = storage("DCIM/Trip");
        photo(trip, "a.jpg", "2024:06:01 10:00:00", 16);
        try (RandomAccessFile big = new RandomAccessFile(new File(trip, "b.mp4"), "rw")) {
            // 3 << 30 bytes is 3 GiB, larger than an int can hold.
            big.setLength(3L << 30);   // over 2 GB, sparse
        }
        Files.writeString(new File(trip, "c.mp4").toPath(), "no video");
        photo(trip, "d.jpg", "2024:06:01 11:00:00", 24);
        Uri tree = DocumentsContract.buildTreeDocumentUri(DocumentTreeProvider.EXTERNAL_STORAGE, "primary:DCIM/Trip");
        // Makes metadata reading fail for c.mp4, which holds text rather than video.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(app, DocumentsContract.buildDocumentUriUsingTree(tree, "primary:DCIM/Trip/c.mp4")), new IllegalArgumentException("unreadable"));

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        pickTree(R.id.sourceButton, DocumentTreeProvider.EXTERNAL_STORAGE, "primary:DCIM/Trip");
        // All Dates counts all four files; neither the oversized video nor the unreadable one is
        // dropped.
        assertEquals(4, item(0).photoCount);
    }

    @Test
    public void pathSourcePhotoWithAnUnreadableDateTakesTheFileTime() throws Exception {
        File old = storage("Old");
        File photo = photo(old, "a.jpg", "2024:05:01 10:00:00", 16);
        String bytes = new String(Files.readAllBytes(photo.toPath()), StandardCharsets.ISO_8859_1);
        // The ISO-8859-1 round trip keeps every byte, and the replacement has the same length, so
        // only the EXIF date text changes and becomes unparseable.
        Files.write(photo.toPath(), bytes.replace("2024:05:01 10:00:00", "yyyy:mm:dd hh:mm:ss").getBytes(StandardCharsets.ISO_8859_1));
        // The source is stored as a plain file path instead of a tree URI.
        AppPreferences.setSourcePath(old.getPath());   // a source saved as a path

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // One All Dates entry plus one day entry, dated from the file's modification time.
        assertEquals(2, ((GridView) activity.findViewById(R.id.gridview)).getAdapter().getCount());
        assertEquals(1, item(1).photoCount);
    }
}
