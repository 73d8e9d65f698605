package brabenix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import brabenix.mergephotos2.MainActivity;

/**
 * The phone's launcher, the host's part and no more: starts MainActivity under Robolectric as the
 * launcher does, or as the system does when a camera is plugged in, and prints what the screen shows.
 * Settings (-D): storage = the folder the phone's storage is (primary volume); source, target = paths in
 * it that the folder picker answers with; camera = a folder the plugged-in camera serves, serial = its
 * serial number.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() throws Exception {
        String storage = System.getProperty("storage");
        if (storage != null) {
            DocumentTreeProvider.volumes.put("primary", new File(storage));
            ShadowEnvironment.setExternalStorageDirectory(new File(storage).toPath());
        }
        DocumentTreeProvider.register(DocumentTreeProvider.EXTERNAL_STORAGE);
        DocumentTreeProvider.register(DocumentTreeProvider.MTP);

        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        String camera = System.getProperty("camera");
        if (camera != null)
            intent = ShadowMtpDevice.plugIn(RuntimeEnvironment.getApplication(), new File(camera), System.getProperty("serial", ""));
        Activity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        pick(activity, "source", brabenix.mergephotos2.R.id.sourceButton);
        pick(activity, "target", brabenix.mergephotos2.R.id.targetButton);
        for (int i = 0; i < 100; i++) {   // let the camera's read finish
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
        print(activity.getWindow().getDecorView(), "");
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing())
                print(dialog.getWindow().getDecorView(), "dialog: ");
    }

    /** The system's folder picker: answers with the tree of a path in the phone's storage. */
    private static void pick(Activity activity, String setting, int button) {
        String path = System.getProperty(setting);
        if (path == null)
            return;
        activity.findViewById(button).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Intent result = new Intent().setData(DocumentsContract.buildTreeDocumentUri(DocumentTreeProvider.EXTERNAL_STORAGE, "primary:" + path));
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
    }

    private static void print(View view, String prefix) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(prefix + (view instanceof Button ? "[" + ((TextView) view).getText() + "]" : ((TextView) view).getText()));
        else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null)
            System.out.println(prefix + "(picture)");
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
                print(list.getAdapter().getView(i, null, list), prefix + "  ");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), prefix);
        }
    }
}
