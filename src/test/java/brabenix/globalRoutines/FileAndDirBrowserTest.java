/*
 * Robolectric tests for FileAndDirBrowser and its helpers. setUp builds a small folder tree under
 * the shadowed external storage. open launches the browser with the extras a caller passes, rows
 * reads the ListView entries back as strings, and tap clicks a row by its label. The tests cover
 * browsing into and out of folders, the folder and file pick results, greyed non-matching files,
 * leaving with back, the all-files-access prompt, entry sorting and CustomFileFilter rules, and
 * FileUtilities path prettifying.
 */
package brabenix.globalRoutines;

import static brabenix.mergephotos2.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import brabenix.mergephotos2.R;

@RunWith(RobolectricTestRunner.class)
public class FileAndDirBrowserTest {
    private Application app;
    private File tree;
    private FileAndDirBrowser browser;

    @Before
    public void setUp() throws Exception {
        // freshProcess resets the static preferences and leaves all-files access off; tests that
        // need to browse turn it on themselves.
        app = freshProcess();
        // Mixed-case names are used so the expected row order shows folders before files and files
        // ordered regardless of case (a.txt, B.JPG, z.jpg).
        tree = storage("Pictures");
        new File(tree, "b_dir").mkdir();
        new File(tree, "A_dir/inner").mkdirs();
        new File(tree, "z.jpg").createNewFile();
        new File(tree, "a.txt").createNewFile();
        new File(tree, "B.JPG").createNewFile();
    }

    /** Launched as the Target button's branch launches it, with file picking as given. */
    private void open(boolean allowFilePick, String[] extensions) {
        Intent i = new Intent(app, FileAndDirBrowser.class);
        // An empty root path is passed; the starting folder comes from filePicker_currentPath.
        i.putExtra(Constants.filePicker_rootPath, "");
        i.putExtra(Constants.filePicker_currentPath, tree.getPath());
        i.putExtra(Constants.filePicker_requireWriteAccess, false);
        i.putExtra(Constants.filePicker_title, "Select folder: Target");
        i.putExtra(Constants.filePicker_allowDirectoryPick, true);
        i.putExtra(Constants.filePicker_allowFilePick, allowFilePick);
        // When extensions are given, showAllFiles is also set, so non-matching files still appear
        // in the list but cannot be picked.
        if (extensions != null) {
            i.putExtra(Constants.filePicker_selectableFileExtensions, extensions);
            i.putExtra(Constants.filePicker_showAllFiles, true);
        }
        // setup() drives the activity through create, start and resume, so the list is filled
        // before any assertion.
        browser = Robolectric.buildActivity(FileAndDirBrowser.class, i).setup().get();
    }

    /**
     * Folders come back as "[name]", and the parent entry as "[..]"; rows compares against those
     * labels.
     */
    private List<String> rows() {
        ListView list = browser.findViewById(R.id.ListViewDirs);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(list.getAdapter().getItem(i).toString());
        return rows;
    }

    private void tap(String row) {
        ((ListView) browser.findViewById(R.id.ListViewDirs)).performItemClick(null, rows().indexOf(row), 0);
    }

    @Test
    public void browsesUpAndDownAndPicksAFolder() {
        allFilesAccess(app, true);
        open(true, null);
        // With file picking on and no extensions, every file is listed after the folders.
        assertEquals(Arrays.asList("[..]", "[A_dir]", "[b_dir]", "a.txt", "B.JPG", "z.jpg"), rows());
        tap("[A_dir]");
        assertEquals(Arrays.asList("[..]", "[inner]"), rows());
        // The path label shows the full path of the folder entered.
        assertEquals(tree.getPath() + "/A_dir", ((TextView) browser.findViewById(R.id.textPath)).getText().toString());
        tap("[..]");
        assertEquals("[A_dir]", rows().get(1));
        browser.findViewById(R.id.buttonSelect).performClick();
        // RESULT_FIRST_USER is the result code the browser sets for a selection.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(browser).getResultCode());
        // After moving down and back up, the selected path carries a trailing slash; compare this
        // with the last test, where the starting folder is returned without one.
        assertEquals(tree.getPath() + "/", shadowOf(browser).getResultIntent().getStringExtra(Constants.filePicker_selectedPath));
    }

    @Test
    public void picksOnlyFilesWithTheGivenExtension() {
        allFilesAccess(app, true);
        open(true, new String[]{".jpg"});
        // Listing is the same as without a filter; only the row styling and pickability change.
        assertEquals(Arrays.asList("[..]", "[A_dir]", "[b_dir]", "a.txt", "B.JPG", "z.jpg"), rows());
        Spanned txt = (Spanned) ((ListView) browser.findViewById(R.id.ListViewDirs)).getAdapter().getItem(3);
        // Row 3 is a.txt, which does not match ".jpg", so it is drawn grey through a
        // ForegroundColorSpan.
        assertEquals(Color.GRAY, txt.getSpans(0, txt.length(), ForegroundColorSpan.class)[0].getForegroundColor());
        tap("a.txt");
        // Tapping a greyed file neither returns nor finishes the activity.
        assertFalse(browser.isFinishing());
        tap("z.jpg");
        // The extension match ignores case, yet z.jpg is picked here; its full path comes back in
        // filePicker_selectedFile, not selectedPath.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(browser).getResultCode());
        assertEquals(tree.getPath() + "/z.jpg", shadowOf(browser).getResultIntent().getStringExtra(Constants.filePicker_selectedFile));
    }

    @Test
    public void backLeavesWithoutASelection() {
        allFilesAccess(app, true);
        open(false, null);
        // With file picking off, only folders and the parent entry are listed.
        assertEquals(Arrays.asList("[..]", "[A_dir]", "[b_dir]"), rows());
        browser.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(browser.isFinishing());
        // -1 is the value of Activity.RESULT_OK, which differs from the RESULT_FIRST_USER that a
        // pick returns.
        assertEquals(-1, shadowOf(browser).getResultCode());
    }

    @Test
    public void aFolderWithoutAllFilesAccessAsksForIt() {
        // Access stays off as freshProcess left it, so entering a folder must trigger the prompt.
        open(false, null);
        tap("[A_dir]");
        // Instead of entering A_dir, the browser shows the all-files-access dialog.
        assertEquals(app.getString(R.string.all_files_access), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The list has not moved; it still shows the starting folder.
        assertEquals("[A_dir]", rows().get(1));
        browser.findViewById(R.id.buttonSelect).performClick();   // the folder still shown
        assertEquals(tree.getPath(), shadowOf(browser).getResultIntent().getStringExtra(Constants.filePicker_selectedPath));
    }

    @Test
    public void listRulesSortFoldersFirstAndFilterFiles() throws Exception {
        // The entries whose third constructor argument is true, the bracketed folder rows, sort
        // ahead of the files, and "[..]" sorts first among them.
        List<FileAndDirBrowser.FileListEntry> entries = new ArrayList<>(Arrays.asList(
                new FileAndDirBrowser.FileListEntry("b.jpg", "/b.jpg", false, false, false, true),
                new FileAndDirBrowser.FileListEntry("[Zoo]", "/Zoo", true, false, false, true),
                new FileAndDirBrowser.FileListEntry("A.jpg", "/A.jpg", false, false, false, true),
                new FileAndDirBrowser.FileListEntry("[..]", "/", true, false, false, true)));
        Collections.sort(entries);
        assertEquals("[[..], [Zoo], A.jpg, b.jpg]", entries.stream().map(e -> e.fileName).toList().toString());

        File hidden = new File(tree, ".hidden.jpg");
        hidden.createNewFile();
        // With the extension list and true, the filter accepts B.JPG despite its case and rejects
        // other extensions, dot-prefixed hidden files and folders.
        CustomFileFilter jpgs = new CustomFileFilter(new String[]{".jpg"}, true);
        assertTrue(jpgs.accept(new File(tree, "B.JPG")));
        assertFalse(jpgs.accept(new File(tree, "a.txt")));
        assertFalse(jpgs.accept(hidden));
        assertFalse(jpgs.accept(new File(tree, "b_dir")));
        // With no extensions and false, the filter accepts only folders.
        assertTrue(new CustomFileFilter(null, false).accept(new File(tree, "b_dir")));
        assertFalse(new CustomFileFilter(null, false).accept(new File(tree, "z.jpg")));
    }

    @Test
    public void pathsArePrettified() {
        // The primary volume under /storage/emulated/0 becomes "Internal storage", and any other
        // volume id becomes "SD card".
        assertEquals("Internal storage/DCIM", FileUtilities.getFilePathPretty("/storage/emulated/0/DCIM"));
        assertEquals("SD card/DCIM/Trip", FileUtilities.getFilePathPretty("/storage/ABCD-1234/DCIM/Trip"));
        // The tree id "ABCD-1234%3ADCIM" decodes to "ABCD-1234:DCIM", which is volume then path;
        // an MTP tree shows as "Attached Usb" whatever its id.
        assertEquals("SD card/DCIM", FileUtilities.getFilePathPretty(Uri.parse("content://com.android.externalstorage.documents/tree/ABCD-1234%3ADCIM")));
        assertEquals("Attached Usb", FileUtilities.getFilePathPretty(Uri.parse("content://com.android.mtp.documents/tree/1")));
        // getFilePath maps the same tree URI to a real /storage/<volume>/<path> path.
        assertEquals("/storage/ABCD-1234/DCIM", FileUtilities.getFilePath(Uri.parse("content://com.android.externalstorage.documents/tree/ABCD-1234%3ADCIM")));
    }
}
