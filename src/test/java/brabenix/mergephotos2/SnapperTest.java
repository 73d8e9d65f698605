/*
 * Robolectric tests of the snapper settings screens and of the snapper data kept in
 * AppPreferences. setUp resets the process state, saves two snappers with Ann as the current one,
 * starts MainActivity and opens the snapper list. Each test then drives the screens by clicking
 * view ids, clicking list items and setting number pickers. It checks which fragment is visible
 * and what AppPreferences now holds. The removal tests create files in a dated target folder,
 * confirm or cancel the dialog, and step the main looper by hand. waitFor then awaits the
 * removal's result.
 */
package brabenix.mergephotos2;

import static brabenix.mergephotos2.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

import brabenix.globalRoutines.SnapperInfo;

@RunWith(RobolectricTestRunner.class)
public class SnapperTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        freshProcess();
        // Cid is saved before Ann, so the stored user list holds Cid then Ann, the order the
        // preferences test asserts.
        AppPreferences.setUserSettings("Cid", 0, 0, 0, "");
        // Ann's hour offset of 5 is what the change screen later shows as 29 on the hour picker.
        AppPreferences.setUserSettings("Ann", 0, 5, 0, "SN1");
        AppPreferences.setUserName("Ann");   // the current snapper
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Settings are saved before the activity is built so that its start-up reads them; this
        // click opens the list fragment tagged "settingsList".
        activity.findViewById(R.id.snapperButton).performClick();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private ListView list() {
        return activity.findViewById(R.id.existingList);
    }

    /**
     * Clicks every adapter item equal to the name, by position; a name that is not listed clicks
     * nothing.
     */
    private void pick(String name) {
        ListView list = list();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i).equals(name))
                list.performItemClick(null, i, 0);
    }

    /**
     * NumberPicker.setValue does not notify its listener, so the listener registered on the picker
     * is called by hand with the old and new values, as a user's scroll would.
     */
    private void turn(int picker, int value) {
        NumberPicker numberPicker = activity.findViewById(picker);
        int old = numberPicker.getValue();
        numberPicker.setValue(value);
        shadowOf(numberPicker).getOnValueChangeListener().onValueChange(numberPicker, old, value);
    }

    private boolean visible(String tag) {
        // A tag with no fragment throws NullPointerException here rather than returning false.
        return activity.getSupportFragmentManager().findFragmentByTag(tag).isVisible();
    }

    @Test
    public void addChangeDeleteAndUseSnappers() {
        assertTrue(visible("settingsList"));
        assertEquals("Ann", list().getAdapter().getItem(0));
        assertEquals("Cid", list().getAdapter().getItem(1));

        click(R.id.addButton);
        assertTrue(visible("settingsDetail"));
        assertEquals("XXXX", ((EditText) activity.findViewById(R.id.userName)).getText().toString());
        // A new snapper starts with a placeholder name and a day picker of 500, which stands for a
        // day offset of zero.
        assertEquals(500, ((NumberPicker) activity.findViewById(R.id.dayPicker)).getValue());
        ((EditText) activity.findViewById(R.id.userName)).setText("Dan");
        // Each picker holds the offset plus a bias: day 498 − 500 = −2, hour 27 − 24 = 3, minute
        // 45 − 60 = −15, which are the values asserted for Dan below.
        turn(R.id.dayPicker, 498);
        turn(R.id.hourPicker, 27);
        turn(R.id.minutePicker, 45);
        ((EditText) activity.findViewById(R.id.serialNumber)).setText("SN9");
        click(R.id.updateButton);
        assertTrue(visible("settingsList"));
        SnapperInfo dan = AppPreferences.getSnapperInfo("Dan");
        assertEquals(Arrays.asList(-2, 3, -15, "SN9"), Arrays.asList(dan.dayOffset, dan.hourOffset, dan.minuteOffset, dan.serialNumber));
        // The stored list's order is not part of this check, so both sides are compared sorted.
        assertEquals(Arrays.asList("Ann", "Cid", "Dan"), Arrays.asList(AppPreferences.getUserList()).stream().sorted().toList());

        pick("Ann");
        click(R.id.changeButton);
        assertEquals(29, ((NumberPicker) activity.findViewById(R.id.hourPicker)).getValue());
        assertEquals("SN1", ((EditText) activity.findViewById(R.id.serialNumber)).getText().toString());
        ((EditText) activity.findViewById(R.id.userName)).setText("Anna");
        click(R.id.updateButton);
        assertEquals("Anna", list().getAdapter().getItem(0));
        assertFalse(Arrays.asList(AppPreferences.getUserList()).contains("Ann"));
        assertEquals(5, AppPreferences.getSnapperInfo("Anna").hourOffset);
        assertEquals(Arrays.asList("Anna", "Anna"), Arrays.asList(MainActivity.currentSnapper, AppPreferences.getUserName()));

        pick("Cid");
        click(R.id.changeButton);
        // The delete button is on the change screen, so Cid is picked and opened first.
        click(R.id.deleteButton);
        assertEquals(Arrays.asList("Anna", "Dan"), Arrays.asList(AppPreferences.getUserList()).stream().sorted().toList());

        pick("Dan");
        click(R.id.useButton);
        assertTrue(visible("photo"));
        assertEquals("Snapper: Dan", ((TextView) activity.findViewById(R.id.snapperLabel)).getText().toString());
    }

    /**
     * Creates three empty files in Out/20240501: two of Ann's (one named with lowercase "ann", and
     * an .mp4) and one of Cid's. The positive test expects both of Ann's files to go, and that the
     * match ignores case and covers video as well as photos.
     */
    private File[] removeAfter(int button) throws Exception {
        File day = storage("Out/20240501");
        File[] files = {new File(day, "20240501_100000(Ann).jpg"), new File(day, "20240501_100001(ann).mp4"), new File(day, "20240501_100000(Cid).jpg")};
        for (File file : files)
            file.createNewFile();
        AppPreferences.setTargetPath(storage("Out").getPath());
        pick("Ann");
        click(R.id.changeButton);
        click(R.id.removeButton);
        AlertDialog confirmation = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Remove all photos for Ann", ((TextView) confirmation.findViewById(android.R.id.message)).getText().toString());
        // Pending main-looper work runs before the click, so that the single task run after it is
        // the click's own and any later posts from the removal stay queued.
        shadowOf(Looper.getMainLooper()).idle();
        confirmation.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).runOneTask();   // the button's click alone
        return files;
    }

    @Test
    public void removeDeletesOnlyThatSnappersFilesAfterOk() throws Exception {
        File[] files = removeAfter(DialogInterface.BUTTON_POSITIVE);
        // The result dialog counts the two files of Ann's that were removed.
        waitFor(() -> latestDialogMessage().equals("Removed 2 photos."));
        assertFalse(files[0].exists());
        assertFalse(files[1].exists());
        assertTrue(files[2].exists());
    }

    @Test
    public void closingTheAppWhileRemovingEndsQuietly() throws Exception {
        File[] files = removeAfter(DialogInterface.BUTTON_POSITIVE);
        // The activity is destroyed while the removal is still running; the test passes if
        // finishing the removal raises nothing.
        controller.pause().stop().destroy();
        waitFor(() -> !files[0].exists() && !files[1].exists());
        Thread.sleep(100);   // the removal's last post
        // Running the removal's final post after destroy checks that it tolerates a destroyed
        // activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void removeCancelledDeletesNothing() throws Exception {
        // Cancelling starts nothing, so the files are checked at once, without waiting.
        File[] files = removeAfter(DialogInterface.BUTTON_NEGATIVE);
        for (File file : files)
            assertTrue(file.exists());
    }

    @Test
    public void preferencesKeepTheUserListAndSettings() {
        AppPreferences.setUserSettings("Ann", 1, -2, 30, "X");   // saved again: no second entry
        // Saving an existing name updates it in place; the list keeps its order.
        assertEquals(Arrays.asList("Cid", "Ann"), Arrays.asList(AppPreferences.getUserList()));
        SnapperInfo ann = AppPreferences.getSnapperInfo("Ann");
        assertEquals(Arrays.asList(1, -2, 30, "X", true), Arrays.asList(ann.dayOffset, ann.hourOffset, ann.minuteOffset, ann.serialNumber, ann.gotValidOffset));
        // Cid, saved with all offsets zero, reads back as not having a valid offset.
        assertFalse(AppPreferences.getSnapperInfo("Cid").gotValidOffset);
        assertEquals(Arrays.asList(true, false), Arrays.asList(AppPreferences.userExists("Cid"), AppPreferences.userExists("Zed")));

        AppPreferences.deleteUserSettings("Ann");
        assertEquals(Arrays.asList("Cid"), Arrays.asList(AppPreferences.getUserList()));
        assertFalse(AppPreferences.userExists("Ann"));
        ann = AppPreferences.getSnapperInfo("Ann");
        // A deleted name reads back as zero offsets and an empty serial rather than null.
        assertEquals(Arrays.asList(0, 0, 0, ""), Arrays.asList(ann.dayOffset, ann.hourOffset, ann.minuteOffset, ann.serialNumber));

        AppPreferences.setSourcePath("");   // a blank value creates no setting
        assertNull(AppPreferences.sourcePath());
        AppPreferences.setSourcePath("/storage/emulated/0/DCIM");
        AppPreferences.setSourcePath("");   // but clears one that exists
        assertNull(AppPreferences.sourcePath());
    }
}
