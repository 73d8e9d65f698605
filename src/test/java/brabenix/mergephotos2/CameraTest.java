/*
 * End-to-end Robolectric tests of importing from an attached camera. ShadowMtpDevice.plugIn turns
 * a temp folder into the camera's storage with a given serial number and returns the launch
 * intent. MainActivity is started with that intent, and each test waits for either the
 * read-finished dialog or the serial-not-found dialog. Snapper Bob is stored with serial SN123, so
 * that serial imports under Bob's name, while an unknown serial opens the serial-number screen for
 * the user to assign.
 */
package brabenix.mergephotos2;

import static brabenix.mergephotos2.AppTestSupport.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;
import android.provider.DocumentsContract;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import brabenix.stubs.DocumentTreeProvider;
import brabenix.stubs.ShadowMtpDevice;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    private Application app;
    private File camera;
    private File first;
    private File second;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        app = freshProcess();
        allFilesAccess(app, true);
        // Bob has zero offsets, so output names equal the EXIF capture times.
        AppPreferences.setUserSettings("Bob", 0, 0, 0, "SN123");
        camera = Files.createTempDirectory("camera").toFile();
        // The two widths give the photos different sizes and days.
        first = photo(camera, "DSC_0001.JPG", "2023:07:14 08:30:00", 16);
        second = photo(camera, "DSC_0002.JPG", "2023:07:15 18:45:10", 24);
        // what the camera lists but the app skips: a folder, an empty photo, a file of another kind
        new File(camera, "MISC").mkdir();
        // A zero-length JPEG, listed by the camera but skipped.
        new File(camera, "DSC_0003.JPG").createNewFile();
        Files.writeString(new File(camera, "INFO.TXT").toPath(), "settings");
    }

    private void attach(String serialNumber) throws InterruptedException {
        Intent attached = ShadowMtpDevice.plugIn(app, camera, serialNumber);
        activity = Robolectric.buildActivity(MainActivity.class, attached).setup().get();
        // The pattern accepts either outcome; the count is 2 because the folder, the empty photo
        // and the text file are not counted.
        waitFor(() -> latestDialogMessage().matches("2 photos read in \\d+ seconds|Serial number not found"));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void knownCameraIsReadAndImported() throws Exception {
        storage("Out");
        AppPreferences.setTargetUri(DocumentsContract.buildTreeDocumentUri(DocumentTreeProvider.EXTERNAL_STORAGE, "primary:Out").toString());
        AppPreferences.setTargetPath(storage("Out").getPath());
        attach("SN123");
        assertTrue(latestDialogMessage().startsWith("2 photos read in"));
        assertEquals("Snapper: Bob", text(R.id.snapperLabel));
        GridView grid = activity.findViewById(R.id.gridview);
        // One "All Dates" entry plus one entry for each of the two days.
        assertEquals(3, grid.getAdapter().getCount());

        // Clicking All Dates lists its photos after the day entries; a long click then selects all
        // of them.
        grid.performItemClick(null, 0, 0);   // All Dates
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        // Selection completes off the main thread, so the test waits until the last grid item, a
        // photo, is selected.
        waitFor(() -> ((PhotoObject) grid.getAdapter().getItem(grid.getAdapter().getCount() - 1)).photoSelected());
        activity.findViewById(R.id.importButton).performClick();
        waitFor(() -> latestDialogMessage().startsWith("2 photos imported"));
        // Each copy goes into a yyyyMMdd day folder named from DateTimeOriginal and keeps the
        // camera's upper-case .JPG extension.
        assertArrayEquals(Files.readAllBytes(first.toPath()), Files.readAllBytes(storage("Out/20230714").toPath().resolve("20230714_083000(Bob).JPG")));
        assertArrayEquals(Files.readAllBytes(second.toPath()), Files.readAllBytes(storage("Out/20230715").toPath().resolve("20230715_184510(Bob).JPG")));
    }

    @Test
    public void unknownCameraSerialIsStoredForThePickedSnapper() throws Exception {
        attach("XYZ-9");
        assertEquals("Serial number not found", latestDialogMessage());
        // The serial-number screen (request 4) is the visible fragment, showing the serial just
        // read.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("serialNoList").isVisible());
        assertEquals("XYZ-9", text(R.id.serialno));

        ListView list = activity.findViewById(R.id.serialnoList);
        // The first row is Bob, the only stored snapper.
        list.performItemClick(null, 0, 0);
        activity.findViewById(R.id.setButton).performClick();
        assertEquals("XYZ-9", AppPreferences.getSnapperInfo("Bob").serialNumber);
        // After the serial is set, the photo screen returns, now showing Bob as the snapper.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("photo").isVisible());
        assertEquals("Snapper: Bob", text(R.id.snapperLabel));
    }

    @Test
    public void cancelOnTheSerialNumberScreenStoresNothing() throws Exception {
        attach("XYZ-9");
        activity.findViewById(R.id.cancelButton).performClick();
        // Cancel leaves Bob's stored serial number unchanged.
        assertEquals("SN123", AppPreferences.getSnapperInfo("Bob").serialNumber);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("photo").isVisible());
    }
}
