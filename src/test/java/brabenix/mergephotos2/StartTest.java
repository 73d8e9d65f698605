/*
 * Two Robolectric start-up checks. In the first, MainActivity is built over a saved source, target
 * and snapper; it must open on the photo fragment with labels naming them. In the second, an
 * exception handed to ACRA's error reporter must start its crash dialog activity. The dialog's
 * window must show the app's crash text, which texts finds by walking the view tree.
 */
package brabenix.mergephotos2;

import static brabenix.mergephotos2.AppTestSupport.freshProcess;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.acra.ACRA;
import org.acra.dialog.CrashReportDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import brabenix.stubs.DocumentTreeProvider;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsOnPhotoScreenWithSavedSettings() throws Exception {
        freshProcess();
        AppPreferences.setUserSettings("Ann", 0, 0, 0, "");
        AppPreferences.setUserName("Ann");
        // Tree URIs use the external storage authority with document ids like "primary:DCIM",
        // which the labels render as "Internal storage/DCIM".
        AppPreferences.setSourceUri(DocumentsContract.buildTreeDocumentUri(DocumentTreeProvider.EXTERNAL_STORAGE, "primary:DCIM").toString());
        AppPreferences.setTargetUri(DocumentsContract.buildTreeDocumentUri(DocumentTreeProvider.EXTERNAL_STORAGE, "primary:Photos").toString());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Source: Internal storage/DCIM", ((TextView) activity.findViewById(R.id.sourceLabel)).getText().toString());
        assertEquals("Target: Internal storage/Photos", ((TextView) activity.findViewById(R.id.targetLabel)).getText().toString());
        assertEquals("Snapper: Ann", ((TextView) activity.findViewById(R.id.snapperLabel)).getText().toString());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("photo").isVisible());
    }

    /**
     * Collects the text of every TextView in the subtree, depth first with parents before
     * children; the instanceof test in the loop condition keeps a plain view from being cast.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView)
            texts.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    @Test
    public void reportedExceptionOpensTheCrashDialog() {
        Application app = (Application) BaseApplication.getAppContext();
        ACRA.getErrorReporter().handleException(new IllegalStateException("test crash"));
        // The report starts the crash dialog as an activity, so it is read from the application's
        // started intents and then built with that same intent so that its dialog shows.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(CrashReportDialog.class.getName(), started.getComponent().getClassName());
        Robolectric.buildActivity(CrashReportDialog.class, started).setup();
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(app.getString(R.string.crash_dialog_text)));
    }
}
