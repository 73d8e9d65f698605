package brabenix.mergephotos2;

import static brabenix.mergephotos2.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

import brabenix.stubs.DocumentTreeProvider;

@RunWith(RobolectricTestRunner.class)
public class FolderImportTest {
    private Application app;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        app = freshProcess();
        grantAllFilesAccess(app);
        AppPreferences.setUserSettings("Ann", 1, 2, 3, "");
    }

    private void pickTree(int button, String authority, String documentId) {
        activity.findViewById(button).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, started.intent.getAction());
        Intent result = new Intent().setData(DocumentsContract.buildTreeDocumentUri(authority, documentId));
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
    }

    private PhotoObject item(int position) {
        return (PhotoObject) ((GridView) activity.findViewById(R.id.gridview)).getAdapter().getItem(position);
    }

    @Test
    public void picksSourceAndTargetThenImportsSelectedDay() throws Exception {
        File ann = storage("DCIM/Ann");
        File a = photo(ann, "a.jpg", "2024:05:01 10:00:00", 16);
        File b = photo(ann, "b.jpg", "2024:05:01 11:00:00", 24);
        photo(ann, "c.jpg", "2024:05:02 09:00:00", 32);
        Files.writeString(new File(ann, "notes.txt").toPath(), "no photo");
        storage("Out");

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        pickTree(R.id.sourceButton, DocumentTreeProvider.EXTERNAL_STORAGE, "primary:DCIM/Ann");
        assertEquals("Snapper: Ann", ((TextView) activity.findViewById(R.id.snapperLabel)).getText().toString());
        GridView grid = activity.findViewById(R.id.gridview);
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals(3, item(0).photoCount);
        assertEquals(1, item(1).photoCount);
        assertEquals(2, item(2).photoCount);

        pickTree(R.id.targetButton, DocumentTreeProvider.EXTERNAL_STORAGE, "primary:Out");
        assertEquals("Target: Internal storage/Out", ((TextView) activity.findViewById(R.id.targetLabel)).getText().toString());

        grid.performItemClick(null, 2, 0);   // the day with two photos
        assertEquals(5, grid.getAdapter().getCount());
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 2, 0);
        waitFor(() -> item(3).photoSelected() && item(4).photoSelected());

        activity.findViewById(R.id.importButton).performClick();
        waitFor(() -> latestDialogMessage().startsWith("2 photos imported"));
        assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(storage("Out/20240502").toPath().resolve("20240502_120300(Ann).jpg")));
        assertArrayEquals(Files.readAllBytes(b.toPath()), Files.readAllBytes(storage("Out/20240502").toPath().resolve("20240502_130300(Ann).jpg")));
    }
}
