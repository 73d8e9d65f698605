/*
 * Lets the user edit one stored snapper entry: a name, a day, hour and minute offset and a serial
 * number, and remove that snapper's photos. gotVisibilty loads the entry chosen in MainActivity
 * into the views and remembers its name. updateClick and deleteClick then change the stored
 * settings under that remembered name and hand control back to the host. removeClick asks for
 * confirmation, then removeFiles deletes the snapper's files on a worker thread. That thread
 * reports progress to a popup through a main-looper Handler and checks a flag that the popup's
 * Cancel button sets.
 */
package brabenix.mergephotos2;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.List;

import brabenix.globalRoutines.UriRoutines;

import static java.lang.String.format;
import static java.util.Locale.getDefault;
import static brabenix.mergephotos2.AppPreferences.deleteUserSettings;
import static brabenix.mergephotos2.AppPreferences.setUserSettings;
import static brabenix.mergephotos2.AppPreferences.targetPath;
import static brabenix.mergephotos2.MainActivity.currentSnapper;
import static brabenix.mergephotos2.MainActivity.selectedSnapper;
import static brabenix.mergephotos2.MainActivity.selectedSnapperInfo;
import static brabenix.mergephotos2.MainActivity.setCurrentSnapper;

public class SettingsDetailFragment extends Fragment
{
    OnSettingsDetailFragmentListener mListener;
    public interface OnSettingsDetailFragmentListener {
        void onSettingsDetailFragmentRequest(int fragmenttorequest);
    }

    /**
     * Each array holds the labels one picker shows; picker position p stands for offset p-500,
     * p-24 or p-60. So 1001 days covers 500 negative values, zero and 500 positive values.
     */
    String[] dayNumbers = new String[1001];
    String[] hourNumbers = new String[49];
    String[] minuteNumbers = new String[121];
    /**
     * These hold the parsed picker offsets. The pickers' listeners and gotVisibilty write them,
     * and updateClick saves them.
     */
    int dayNumber = 0;
    int hourNumber = 0;
    int minuteNumber = 0;

    private EditText userName;
    private EditText serialNumber;
    private NumberPicker dayPicker;
    private NumberPicker hourPicker;
    private NumberPicker minutePicker;
    private UriRoutines uriRoutines;
    /**
     * This is the name the entry had when gotVisibilty loaded it. Update and delete find the
     * stored entry by this name, so gotVisibilty must run before either button is used.
     */
    private String originalUserName;
    private LayoutInflater layoutInflater;

    private ProgressBar popupProgressBar;
    private TextView popupText;
    private TextView progressPercent;
    private TextView progressDisplay;
    private TextView filenameText;

    private AlertDialog alertDialog;

    /**
     * The flag is volatile because the main thread sets it through cancelRemove while the worker
     * thread in removeFiles reads it.
     */
    private volatile boolean killRemove = false;
    /**
     * Only runnables posted to the main looper change this count.
     */
    private int photosDeleted = 0;
    private int photosCount = 0;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            mListener = (OnSettingsDetailFragmentListener) context;
        } catch (ClassCastException cce) {
            throw new ClassCastException(context + " must implement OnSettingsDetailFragmentListener");
        }
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layoutInflater = inflater;
        View v = inflater.inflate(R.layout.settingsdetail, container, false);
        dayPicker = v.findViewById(R.id.dayPicker);
        if (dayPicker != null) {
            // Negative labels go first, counting toward zero, so position equals offset plus 500.
            // For example, i = -3 fills index 497 with "-003".
            for (int i = -500; i < 0; i++) {
                dayNumbers[i + 500] = format(getDefault(), "-%03d", (-i));
            }
            dayNumbers[500] = "000";
            for (int i = 1; i <= 500; i++) {
                dayNumbers[i + 500] = format(getDefault(), "+%03d", (i));
            }
            dayPicker.setDisplayedValues(dayNumbers);
            dayPicker.setMinValue(0);
            dayPicker.setMaxValue(dayNumbers.length - 1);
            dayPicker.setValue(500);
            dayPicker.setWrapSelectorWheel(false);
            // Integer.parseInt accepts a leading plus or minus, so "-003" becomes -3 and "+003"
            // becomes 3.
            dayPicker.setOnValueChangedListener((picker, oldVal, newVal) -> dayNumber = Integer.parseInt(dayNumbers[newVal].replace(" ", "")));
        }
        hourPicker = v.findViewById(R.id.hourPicker);
        if (hourPicker != null) {
            for (int i = -24; i < 0; i++) {
                hourNumbers[i + 24] = format(getDefault(), "-%02d", (-i));
            }
            // The centre label starts with a space, unlike the day centre "000". The picker
            // listener strips spaces before parsing, because parseInt rejects them.
            hourNumbers[24] = " 00";
            for (int i = 1; i <= 24; i++) {
                hourNumbers[i + 24] = format(getDefault(), "+%02d", i);
            }
            hourPicker.setDisplayedValues(hourNumbers);
            hourPicker.setMinValue(0);
            hourPicker.setMaxValue(hourNumbers.length - 1);
            hourPicker.setValue(24);
            hourPicker.setWrapSelectorWheel(false);
            hourPicker.setOnValueChangedListener((picker, oldVal, newVal) -> hourNumber = Integer.parseInt(hourNumbers[newVal].replace(" ", "")));
        }
        minutePicker = v.findViewById(R.id.minutePicker);
        if (minutePicker != null) {
            for (int i = -60; i < 0; i++) {
                minuteNumbers[i + 60] = format(getDefault(), "-%02d", (-i));
            }
            minuteNumbers[60] = " 00";
            for (int i = 1; i <= 60; i++) {
                minuteNumbers[i + 60] = format(getDefault(), "+%02d", i);
            }
            minutePicker.setDisplayedValues(minuteNumbers);
            minutePicker.setMinValue(0);
            minutePicker.setMaxValue(minuteNumbers.length - 1);
            minutePicker.setValue(60);
            minutePicker.setWrapSelectorWheel(false);
            minutePicker.setOnValueChangedListener((picker, oldVal, newVal) -> minuteNumber = Integer.parseInt(minuteNumbers[newVal].replace(" ", "")));
        }
        return v;
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        userName = rootView.findViewById(R.id.userName);
        serialNumber = rootView.findViewById(R.id.serialNumber);

        uriRoutines = new UriRoutines();

        Button updateButton = rootView.findViewById(R.id.updateButton);
        updateButton.setOnClickListener(v -> updateClick());

        Button deleteButton = rootView.findViewById(R.id.deleteButton);
        deleteButton.setOnClickListener(v -> deleteClick());

        Button removeButton = rootView.findViewById(R.id.removeButton);
        removeButton.setOnClickListener(v -> removeClick());
    }

    public void gotVisibilty()
    {
        userName.setText(selectedSnapper);
        originalUserName = selectedSnapper;

        // NumberPicker.setValue does not call the change listener, so each offset field is
        // assigned here as well as the picker. For example, an hourOffset of -2 selects position
        // 22, which shows "-02".
        dayNumber = selectedSnapperInfo.dayOffset;
        dayPicker.setValue(dayNumber + 500);
        hourNumber = selectedSnapperInfo.hourOffset;
        hourPicker.setValue(hourNumber + 24);
        minuteNumber = selectedSnapperInfo.minuteOffset;
        minutePicker.setValue(minuteNumber + 60);
        serialNumber.setText(selectedSnapperInfo.serialNumber);
    }

    public void onResume() {
        super.onResume();
    }

    public void updateClick()
    {
        String thisSnapper = userName.getText().toString();
        // On a rename, the entry under the old name is deleted so that only the typed name
        // remains; with the same name, setUserSettings overwrites the entry in place.
        if (!thisSnapper.equals(originalUserName)) {
            deleteUserSettings(originalUserName);
        }
        setUserSettings(thisSnapper, dayNumber, hourNumber, minuteNumber, serialNumber.getText().toString());
        MainActivity.setSelectedSnapper(thisSnapper);
        // This clears the "XXXX" entry that the list's Add button creates, once its values have
        // been stored under the typed name.
        deleteUserSettings("XXXX");
        // The current snapper follows its entry, renamed or not, and is saved as the photo
        // screen reloads it from there.
        if (originalUserName.equals(currentSnapper)) {
            setCurrentSnapper(thisSnapper);
            AppPreferences.setUserName(thisSnapper);
        }
        mListener.onSettingsDetailFragmentRequest(2);
    }

    public void deleteClick()
    {
        // Deletes the entry that was loaded, whatever name has been typed since.
        deleteUserSettings(originalUserName);
        mListener.onSettingsDetailFragmentRequest(2);
    }

    public void removeClick()
    {
        // The confirmation uses the name as it is typed now, and removeFiles reads the same field.
        showRemoveAlert("","Remove all photos for " + userName.getText().toString());
    }

    /**
     * Ok closes the confirmation before removeFiles opens the progress popup; Cancel only closes
     * it.
     */
    private void showRemoveAlert(String Title, String Mess) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(requireContext());
        dialog.setTitle(Title)
                .setIcon(R.drawable.merge)
                .setMessage(Mess)
                .setNegativeButton("Cancel", (dialoginterface, i) -> dialoginterface.cancel())
                .setPositiveButton("Ok",
                        (dialoginterface, i) -> {
                            dialoginterface.cancel();
                            removeFiles();
                        }).show();
    }

    private void showFinishAlert(String Title, String Mess) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(requireContext());
        dialog.setTitle(Title)
                .setIcon(R.drawable.merge)
                .setMessage(Mess)
                .setPositiveButton("Ok",
                        (dialoginterface, i) -> dialoginterface.cancel()).show();
    }

    private void ShowPopupDialog() {
        try {
            // The view is inflated without a parent because the dialog supplies its own.
            View prompt = layoutInflater.inflate(R.layout.progress_window, null);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(requireContext());

            popupText = prompt.findViewById(R.id.popupText);
            popupProgressBar = prompt.findViewById(R.id.popupProgressBar);
            progressPercent = prompt.findViewById(R.id.progressPercent);
            progressDisplay = prompt.findViewById(R.id.progressDisplay);
            filenameText = prompt.findViewById(R.id.filenameText);

            alertDialogBuilder.setView(prompt);
            // OK only hides the popup and the removal keeps running; Cancel also sets killRemove,
            // so the worker stops before its next file.
            alertDialogBuilder.setPositiveButton(android.R.string.ok,
                    (dialog, which) -> dialog.cancel());
            alertDialogBuilder.setNegativeButton(android.R.string.cancel,
                    (dialog, which) -> {
                        cancelRemove();
                        dialog.cancel();
                    });
            alertDialog = alertDialogBuilder.show();
        } catch (Exception ex) {
        }
    }

    private void cancelRemove() {
        killRemove = true;
    }

    private final Handler progressHandler = new Handler(Looper.getMainLooper());

    /**
     * The counters are reset and the popup is shown on the main thread before the worker starts,
     * so the worker's posted updates find the popup views set.
     */
    private void removeFiles() {
        killRemove = false;
        photosDeleted = 0;
        ShowPopupDialog();
        popupText.setText("Removing photos");
        progressPercent.setText("0% completed");
        progressDisplay.setText("0/0");
        filenameText.setText("");

        // The worker thread lists and deletes the files away from the main thread. It touches the
        // views only through progressHandler posts.
        Thread thread = new Thread(() -> {
            photosCount = 0;
            String targetPath = targetPath();
            List<File> results = uriRoutines.getSnapperFiles(targetPath, userName.getText().toString());
            if (results != null) {
                photosCount = results.size();
                for (File currentItem : results ) {
                    // The flag is checked once per file, before that file is reported and deleted,
                    // so after Cancel no further file is deleted.
                    if (killRemove) {
                        break;
                    }
                    String fileToDelete = currentItem.getName();
                    // The update is posted before the delete, and these runnables run in order on
                    // the main looper. photosCount is above zero here because the loop runs only
                    // over a non-empty list. For example, 3 of 8 gives 300/8 = 37 percent.
                    progressHandler.post(() ->
                    {
                        popupProgressBar.setIndeterminate(true);
                        // Each file reached is counted, whether or not its delete succeeds or the
                        // file still exists.
                        photosDeleted++;
                        progressDisplay.setText(photosDeleted + "/" + photosCount);
                        int percentDone = (photosDeleted * 100) / photosCount;
                        progressPercent.setText(percentDone + "% completed");
                        filenameText.setText(fileToDelete);
                    });
                    if (currentItem.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        currentItem.delete();
                    }
                }
            }
            // This runnable is queued after every progress update on the same handler, so the
            // final message includes them all. A null file list reports 0 photos.
            progressHandler.post(() -> {
                // The screen may have been closed while the files were removed.
                if (!isAdded()) return;
                alertDialog.dismiss();
                showFinishAlert("Remove Photos", "Removed "+photosDeleted+" photos.");
            });
        });
        thread.start();
    }

}
