/*
 * Lets the user pick a source (a document tree, a local path or a camera attached over USB), a
 * target folder and a snapper, then lists the photos and videos found, grouped under one label
 * tile per day, and copies the selected ones to the target. Control runs from onViewCreated to
 * gotVisibility, which either reads the camera through MtpClient on a worker thread or walks the
 * chosen tree. Either way the result goes through addDateLabels, a newest-first sort and
 * displayPhotoDates to fill the grid adapter. The photoObjects list, the photosCopied counter and
 * the killImport and importError flags are shared between worker threads and main-thread posts
 * made through progressHandler. Each worker ends by posting a finish handler that closes the
 * progress dialog and reports a count and the elapsed seconds.
 */
package brabenix.mergephotos2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;

import java.io.Closeable;
import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import brabenix.globalRoutines.Constants;
import brabenix.globalRoutines.DirectoryEntry;
import brabenix.globalRoutines.FileAndDirBrowser;
import brabenix.globalRoutines.FileUtilities;
import brabenix.globalRoutines.MtpClient;
import brabenix.globalRoutines.SnapperInfo;
import brabenix.globalRoutines.UriRoutines;

/**
 * The host activity must implement OnPhotoFragmentListener, which onAttach enforces. Request codes
 * 2 (snapper button) and 4 (camera serial not recognised) are passed to it.
 */
public class PhotoFragment extends Fragment {

    /**
     * Assigned in onAttach, so it is non-null from that point for the button handlers and for
     * matchUser.
     */
    private OnPhotoFragmentListener mListener;
    /**
     * The progress dialog opened by ShowPopupDialog; the finish handlers dismiss it and reset it
     * to null.
     */
    private AlertDialog alertDialog;

    private ImageAdapter imageAdapter;
    private UriRoutines uriRoutines;
    /**
     * Handles returned by MtpClient for the attached camera; their count is the denominator of the
     * read-progress percentage.
     */
    private int[] objectHandles;
    /**
     * Holds file tiles and date-label tiles together. It is set to null when a new source or
     * target is picked so gotVisibility rebuilds it, and it is replaced from the worker thread in
     * ReadPhotosFromCamera.
     */
    private List<PhotoObject> photoObjects = new ArrayList<>();
    private String sourcePath;
    private String targetPath;
    private TextView sourceLabel;
    private TextView targetLabel;
    private TextView snapperLabel;
    /**
     * Tree URIs from the document picker; when set they take precedence over the plain paths for
     * labels, traversal and output.
     */
    private Uri targetUri = null;
    private Uri sourceUri = null;
    private MtpClient mtpClient;
    /**
     * Written by worker threads and read in main-thread posts. During a camera read it counts
     * handles processed; during an import it counts files written.
     */
    private int photosCopied = 0;
    /**
     * Total handles in the current camera read, used as the "of N" part of the progress text.
     */
    private int photoCount = 0;
    /**
     * Workers post every view update here, because views may only be touched on the main looper.
     */
    private final Handler progressHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile so a worker loop sees a cancel from the dialog, or a stop set by a failed camera
     * copy, on its next iteration.
     */
    private volatile boolean killImport = false;
    /**
     * Set by outputFileFromCamera on a failed copy; the finish handlers show the message and then
     * reset both fields.
     */
    private boolean importError = false;
    private String importErrorMessage = "";
    private GridView gridview;
    /**
     * Start time of the current read or import; the final alert reports whole seconds elapsed
     * since then.
     */
    private Date startDate= new Date();
    /**
     * True while the camera-read worker runs, so gotVisibility does not start a second read.
     */
    private boolean readingCamera = false;
    /**
     * Stops matchUser(false) from prompting more than once per fragment instance.
     */
    private boolean triedToMatch = false;

    /**
     * Set by ShowPopupDialog, so they stay null until the first progress dialog is built; later
     * finish handlers write into whichever dialog was built last.
     */
    private TextView popupText;
    private ProgressBar popupProgressBar;
    private TextView progressPercent;
    private TextView progressDisplay;
    private TextView filenameText;

    /**
     * The Date of the currently expanded day label. It is compared by reference to decide whether
     * a tap should collapse that day.
     */
    private Date selectedDate;
    /**
     * Kept from onCreateView so ShowPopupDialog can inflate the progress layout later.
     */
    private LayoutInflater layoutInflater;
    /**
     * True after the far-future "all dates" tile is tapped; it also switches long-press into
     * select-all mode.
     */
    boolean showAllDates = false;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            mListener = (OnPhotoFragmentListener) context;
        } catch (ClassCastException e) {
            // The failed cast is rethrown with a message that names the context which lacks the
            // interface.
            throw new ClassCastException(context + " must implement OnPhotoFragmentListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layoutInflater = inflater;
        return inflater.inflate(R.layout.fragment_photo, container, false);
    }

    /**
     * Labels are looked up before getSettings and showSettings fill them. The adapter, mtpClient
     * and uriRoutines are created before gotVisibility, which depends on all three.
     */
    @Override
    public void onViewCreated(@NonNull View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        sourceLabel = rootView.findViewById(R.id.sourceLabel);
        targetLabel = rootView.findViewById(R.id.targetLabel);
        snapperLabel = rootView.findViewById(R.id.snapperLabel);
        getSettings();

        imageAdapter = new ImageAdapter(requireContext());
        // The MtpClient belongs to the application object, so the same client and its device
        // outlive this fragment.
        mtpClient = ((BaseApplication) requireActivity().getApplication()).getMtpClient();
        uriRoutines = new UriRoutines();
        gridview = rootView.findViewById(R.id.gridview);
        Button importButton = rootView.findViewById(R.id.importButton);
        importButton.setOnClickListener(v -> importPhotos());
        Button sourceButton = rootView.findViewById(R.id.sourceButton);
        Button targetButton = rootView.findViewById(R.id.targetButton);
        Button snapperButton = rootView.findViewById(R.id.snapperButton);
        sourceButton.setOnClickListener(view -> {
            boolean useSAF = true;

            if (!useSAF) {
                final Intent i = new Intent(requireActivity(), FileAndDirBrowser.class);
                i.putExtra(Constants.filePicker_rootPath, "");
                String thisSourcePath = AppPreferences.sourcePath();
                if (thisSourcePath == null) thisSourcePath = "/";
                i.putExtra(Constants.filePicker_currentPath, thisSourcePath);
                i.putExtra(Constants.filePicker_requireWriteAccess, false);
                i.putExtra(Constants.filePicker_title, getString(R.string.DirListActivity_select_dir) + " Source");
                i.putExtra(Constants.filePicker_allowDirectoryPick, true);
                i.putExtra(Constants.filePicker_allowFilePick, false);
                requestSourceDirectoryResultLauncher.launch(i);
            } else {
                // The source and target buttons share one picker launcher; this flag tells its
                // callback which setting the chosen tree updates.
                requestSource = true;
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                // Read, write, persistable and prefix grants are requested so the callback can
                // take a persistable grant on the whole picked tree.
                int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION;
                takeFlags |= Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                takeFlags |= Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION;
                takeFlags |= Intent.FLAG_GRANT_PREFIX_URI_PERMISSION;
                intent.addFlags(takeFlags);
                ACTIVITY_OPEN_DIRECTORY_Launcher.launch(intent);
            }
        });
        targetButton.setOnClickListener(view -> {
            boolean useSAF = true;

            if (!useSAF) {
                Intent i = new Intent(getActivity(), FileAndDirBrowser.class);
                i.putExtra(Constants.filePicker_rootPath,"");
                String thisTargetPath = AppPreferences.targetPath();
                if (thisTargetPath == null) thisTargetPath = "/";
                i.putExtra(Constants.filePicker_currentPath,thisTargetPath);
                i.putExtra(Constants.filePicker_requireWriteAccess,true);
                i.putExtra(Constants.filePicker_title,getString(R.string.DirListActivity_select_dir)+ " Target");
                i.putExtra(Constants.filePicker_allowDirectoryPick,true);
                i.putExtra(Constants.filePicker_allowFilePick,false);
                requestTargetDirectoryResultLauncher.launch(i);
            } else {
                // False routes the shared launcher's result to the target settings.
                requestSource = false;
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION;
                takeFlags |= Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                takeFlags |= Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION;
                takeFlags |= Intent.FLAG_GRANT_PREFIX_URI_PERMISSION;
                intent.addFlags(takeFlags);
                ACTIVITY_OPEN_DIRECTORY_Launcher.launch(intent);
            }
        });
        snapperButton.setOnClickListener(view -> {
            // Preselects the current snapper before asking the host, with request code 2, to show
            // its snapper screen.
            MainActivity.setSelectedSnapper(MainActivity.currentSnapper);
            mListener.onPhotoFragmentRequest(2);
         });

        showSettings();
        gotVisibility();
    }

    /**
     * Called at view creation and after each picker result. When the activity was launched by a
     * USB-attach intent and no photos are loaded, it starts a camera read. It then reloads
     * settings and chooses a listing. An MTP tree URI is relisted on every call; a local path or
     * URI is listed only while the list is null or empty.
     */
    public void gotVisibility() {
        Intent an_intent = requireActivity().getIntent();

        // The readingCamera check stops a second read while the camera worker is still filling the
        // list.
        if (an_intent != null && an_intent.getAction() != null && an_intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED) && !readingCamera) {
            // Only need to do this once
            if (mtpClient != null && (photoObjects == null || photoObjects.isEmpty())) {
                mtpClient.setupListener();
                startDate = new Date();
                // With firstTime true the triedToMatch guard is skipped and an unknown serial
                // never prompts the user.
                matchUser(true); // Looks at USB device an tries to match up
                ReadPhotosFromCamera();
            }
        }
        getSettings();
        showSettings();

        // The MTP check comes first, so an MTP tree is rebuilt even when photos are already
        // loaded.
        if (sourceUri != null && UriRoutines.isMtp(sourceUri)) {
            displayMtpPhotos();
        } else if (sourcePath != null && (photoObjects == null || photoObjects.isEmpty())) {
            displayLocalPhotos();
        } else if (sourceUri != null && (photoObjects == null || photoObjects.isEmpty())) {
            displayLocalPhotos();
        }
    }

    /**
     * Finds the attached device's serial number and makes the saved user whose SnapperInfo has
     * that serial the current snapper. Only a call with firstTime false can prompt, and at most
     * once per instance.
     */
    private void matchUser(boolean firstTime) {

        // The guard applies only to the later call from finishedReadPhotosFromCamera; the first
        // call from gotVisibility always runs.
        if (!firstTime) {
            if (triedToMatch) return;
            triedToMatch = true;
        }
        UsbManager usbManager = (UsbManager) requireContext().getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> usbDevices = usbManager.getDeviceList();
        String serialNumber = "";
        Iterator<UsbDevice> iterator = usbDevices.values().iterator();
        // serialNumber ends up as the value read from the last device in iteration order whose
        // getSerialNumber call did not throw. A call that throws leaves the earlier value in
        // place.
        while (iterator.hasNext()) {
            UsbDevice usbDevice = iterator.next();
            try {
                serialNumber = usbDevice.getSerialNumber();
            } catch (Exception ignored) {}
        }
        // A null or empty serial matches nothing and produces no prompt.
        if (serialNumber != null && !serialNumber.isEmpty())
        {
            String[] arrayUserList = AppPreferences.getUserList();
            if (arrayUserList != null && arrayUserList.length > 0) {
                // Linear search; the first saved user whose serial equals the device's becomes
                // both the stored user name and the current snapper.
                for (int j = 0; j <= arrayUserList.length - 1; j++) {
                    SnapperInfo snapperInfo = AppPreferences.getSnapperInfo(arrayUserList[j]);
                    if (serialNumber.equals(snapperInfo.serialNumber))
                    {
                        AppPreferences.setUserName(arrayUserList[j]);
                        MainActivity.setCurrentSnapper(arrayUserList[j]);
                        return;
                    }
                }
                // Reached only when no user matched. The serial is handed to the host with request
                // code 4, presumably so it can be assigned to a snapper. An empty user list skips
                // this prompt as well.
                if (!firstTime) {
                    showAlert("Serial number not found");
                    MainActivity.setPassedValue(serialNumber);
                    mListener.onPhotoFragmentRequest(4);
                }
            }
        }
    }

    /**
     * Shows only the date-label tiles to begin with and wires the grid's click handlers. Tapping a
     * file tile toggles its selection. Tapping a day label expands that day to the labels plus
     * that day's files, and tapping the same label again collapses it. The far-future label shows
     * every item.
     */
    private void displayPhotoDates() {

        List<PhotoObject> shortPhotoObjects = new ArrayList<>();
        for (PhotoObject p : photoObjects) {
            // isDate marks the label tiles that addDateLabels created; they carry a date and a
            // count but no source.
            if (p.photoType.isDate) shortPhotoObjects.add(p);
        }
        selectedDate = null;
        imageAdapter.setPhotoObjects(shortPhotoObjects);
        imageAdapter.setMtpClient(mtpClient);
        gridview.setAdapter(imageAdapter);

        gridview.setOnItemClickListener((parent, v, position, id) -> {
            PhotoObject photoObject = imageAdapter.getItem(position);
            // A tile backed by a directory entry or an MTP object is a file, so a tap only toggles
            // its selection.
            if (photoObject.directoryEntry() != null || photoObject.mtpObjectInfo() != null) {
                imageAdapter.toggleItem(position);
                return;
            }
            // Any label tap clears every selection in the full list, so a selection never carries
            // across days.
            unselectAllPhotos(photoObjects);
            Calendar cal = Calendar.getInstance();
            Date requestedDate = photoObject.dateDigitised();
            cal.setTime(requestedDate);
            Calendar maxCalendar = Calendar.getInstance();
            // The all-dates label is dated 2200-01-01 23:59:59, which is after this midnight
            // threshold, so only that tile passes the test.
            maxCalendar.set(2200, Calendar.JANUARY, 1, 0, 0, 0);

            // Are we trying to select all dates?
            if (cal.after(maxCalendar) && !showAllDates) {
                showAllDates = true;
                selectedDate = null;
                imageAdapter.setPhotoObjects(photoObjects);
                return;
            }
            showAllDates = false;
            List<PhotoObject> shownPhotoObjects = new ArrayList<>();
            // == compares references. It is true only when the tapped label yields the same Date
            // object that was stored at the last expansion, which collapses the view back to
            // labels.
            if (selectedDate != null && requestedDate == selectedDate) {
                // If currently showing, just show the dates again.
                for (PhotoObject p : photoObjects) {
                    if (p.photoType.isDate) shownPhotoObjects.add(p);
                }
                selectedDate = null;
            } else {
                // Label tiles are always kept so the row of days stays visible around the expanded
                // day.
                for (PhotoObject p : photoObjects) {
                    if (p.photoType.isDate) {
                        cal.setTime(p.dateDigitised());
                        cal.set(Calendar.HOUR_OF_DAY, 23);
                        cal.set(Calendar.MINUTE, 59);
                        cal.set(Calendar.SECOND, 59);
                        shownPhotoObjects.add(p);
                    } else {
                        // Each file's time is moved to 23:59:59 of its own day, then compared to
                        // the label by calendar day. For example, a file taken at 14:05:10 matches
                        // the label for that same day.
                        cal.setTime(p.dateDigitised());
                        cal.set(Calendar.HOUR_OF_DAY, 23);
                        cal.set(Calendar.MINUTE, 59);
                        cal.set(Calendar.SECOND, 59);
                        final Date photoDayend = cal.getTime();
                        if (datesAreEqual(requestedDate, photoDayend)) {
                            shownPhotoObjects.add(p);
                        }
                    }
                }
                selectedDate = requestedDate;
            }
            imageAdapter.setPhotoObjects(shownPhotoObjects);
        });
        // In all-dates mode a long press flips every selection to the opposite of item 0's state;
        // after the descending sort, item 0 is the all-dates label. Otherwise only the expanded
        // day's own label responds.
        gridview.setOnItemLongClickListener((adapterView, v, position, l) -> {
            if (showAllDates)
                imageAdapter.selectAllDates(!imageAdapter.getItem(0).photoSelected());
            else {
                PhotoObject photoObject = imageAdapter.getItem(position);
                if (photoObject.photoType.isDate) {
                    Date requestedDate = photoObject.dateDigitised();
                    if (selectedDate != null && selectedDate == requestedDate) {
                        imageAdapter.toggleItem(position);
                    }
                }
            }
            // Returning true consumes the long press so no click is delivered after it.
            return true;
        });
    }

    private void unselectAllPhotos(List<PhotoObject> photoObjects) {
        // A null list is accepted and nothing happens.
        if (photoObjects != null) {
            for (PhotoObject photoObject : photoObjects) {
                photoObject.setPhotoSelected(false);
            }
        }
    }

    /**
     * Appends one label per distinct day, each holding its file count, plus a final all-days label
     * holding the grand total. The labels are appended at the end, so the caller must sort
     * afterwards; finishedReadPhotosFromCamera relies on the total label being last before that
     * sort.
     */
    private void addDateLabels() {
        int totalPhotos = 0;
        Calendar cal = Calendar.getInstance();
        Set<Date> dateSet = getDistinctDates();
        for (Date photoDate : dateSet) {
            // A label has no MTP object and no directory entry, is unselected and has size 0,
            // which is how the tap handler tells it apart from a file.
            PhotoObject dateLabel = new PhotoObject(null, null, photoDate, false, 0L);
            int photoCount = 0;
            for (PhotoObject p : photoObjects) {
                // Label tiles are skipped so they are never counted as photos.
                if (!p.photoType.isDate) {
                    try {
                        cal.setTime(p.dateDigitised());
                        cal.set(Calendar.HOUR_OF_DAY, 23);
                        cal.set(Calendar.MINUTE, 59);
                        cal.set(Calendar.SECOND, 59);
                        final Date photoDayend = cal.getTime();
                        // For example, files at 08:00, 12:30 and 21:15 on one day all map to that
                        // day's 23:59:59, giving that label a count of 3. A file with no date
                        // throws here and is left out of every count.
                        if (datesAreEqual(photoDate, photoDayend)) photoCount++;
                    } catch (Exception e) {
                        // Ignore for now
                    }
                }
            }
            totalPhotos += photoCount;
            dateLabel.photoCount = photoCount;
            photoObjects.add(dateLabel);
        }
        // The same Calendar is reused; setting every field except milliseconds gives 2200-01-01
        // 23:59:59 local time. The label therefore sorts first in descending order.
        cal.set(2200, Calendar.JANUARY, 1, 23, 59, 59);
        PhotoObject dateLabel = new PhotoObject(null, null, cal.getTime(), false, 0L);
        dateLabel.photoCount = totalPhotos;
        photoObjects.add(dateLabel);
    }

    /**
     * Returns one Date per calendar day, each set to 23:59:59. Calendar.set leaves the
     * milliseconds untouched, so two day-end values for the same day can still differ. That is why
     * duplicates are found with the yyyyMMdd comparison rather than by Date equality.
     */
    private Set<Date> getDistinctDates() {
        Calendar cal = Calendar.getInstance();
        List<Date> datesList = new ArrayList<>();
        for (PhotoObject obj : photoObjects) {
            try {
                cal.setTime(obj.dateDigitised());
                cal.set(Calendar.HOUR_OF_DAY, 23);
                cal.set(Calendar.MINUTE, 59);
                cal.set(Calendar.SECOND, 59);
                final Date photoDayend = cal.getTime();
                boolean dateAlready = false;
                for (Date date : datesList)
                    if (datesAreEqual(date, photoDayend)) {
                        dateAlready = true;
                        break;
                    }
                if (!dateAlready) datesList.add(photoDayend);
            } catch (Exception ignored) {
                // Just ignore any exception
            }
        }
        // Set iteration order is unspecified, so labels are appended in no particular order and
        // the caller's sort orders them.
        return new HashSet<>(datesList);
    }

    /**
     * Two dates are equal when they fall on the same calendar day in the default time zone, for
     * example 00:00:01 and 23:59:59 of one day. The time of day is ignored.
     */
    private boolean datesAreEqual(Date date1, Date date2) {
        // A fresh formatter on each call means no SimpleDateFormat instance is shared between
        // threads.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
        return sdf.format(date1).equals(sdf.format(date2));
    }

    /**
     * Receives the path picked in FileAndDirBrowser and stores it as the target; the labels are
     * refreshed even when no path extra came back.
     */
    ActivityResultLauncher<Intent> requestTargetDirectoryResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {

                    Intent data = result.getData();

                    if (data != null) {
                        if (data.getExtras() != null) {
                            targetPath = data.getStringExtra(Constants.filePicker_selectedPath);
                            AppPreferences.setTargetPath(targetPath);
                        }
                        showSettings();
                    }
                }
            });

    /**
     * Like the target callback, but it also clears the list so gotVisibility rebuilds the listing
     * from the new source.
     */
    ActivityResultLauncher<Intent> requestSourceDirectoryResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {

                    Intent data = result.getData();

                    if (data != null) {
                        if (data.getExtras() != null) {
                            sourcePath = data.getStringExtra(Constants.filePicker_selectedPath);
                            AppPreferences.setSourcePath(sourcePath);
                        }
                        photoObjects = null;
                        gotVisibility();
                    }
                }
            });

    /**
     * Set by the source or target button just before the shared picker launches.
     */
    boolean requestSource = true;
    /**
     * Handles the tree chosen in the system document picker for both source and target, as set by
     * requestSource.
     */
    ActivityResultLauncher<Intent> ACTIVITY_OPEN_DIRECTORY_Launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent resultData = result.getData();
                        if (resultData != null) {
                            Uri uri = resultData.getData();
                            if (uri != null) {
                                try {
                                    // Taking a persistable grant lets the stored URI string keep
                                    // working after a restart. A failure is ignored so the choice
                                    // is still saved.
                                    requireActivity().grantUriPermission(requireActivity().getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                    BaseApplication.contentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                } catch (Exception ignored) {
                                }
                                if (requestSource) {
                                    AppPreferences.setSourceUri(uri.toString());
                                    // The filesystem path derived from the URI is what
                                    // importPhotos uses for its same-folder check and what the
                                    // user matching below scans.
                                    sourcePath = FileUtilities.getFilePath(uri);
                                    AppPreferences.setSourcePath(sourcePath);
                                    sourceUri = uri;
                                    if (sourcePath != null && !sourcePath.isEmpty()) {
                                        // Each path segment is compared, ignoring case, with every
                                        // saved user name. break leaves only the inner loop, so
                                        // when several segments match, the last matching segment
                                        // sets the snapper.
                                        String[] destPath = sourcePath.split("/");
                                        String[] arrayUserList = AppPreferences.getUserList();
                                        if (arrayUserList != null && arrayUserList.length > 0) {
                                            for (String pathSegment : destPath) {
                                                for (String user : arrayUserList) {
                                                    if (pathSegment.equalsIgnoreCase(user)) {
                                                        AppPreferences.setUserName(user);
                                                        MainActivity.setCurrentSnapper(user);
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    AppPreferences.setTargetUri(uri.toString());
                                    targetPath = FileUtilities.getFilePath(uri);
                                    AppPreferences.setTargetPath(targetPath);
                                    targetUri = uri;
                                }
                                // Clearing the list forces gotVisibility to list the new source
                                // again.
                                photoObjects = null;
                                gotVisibility();
                            }
                        }
                    }
                }
            });

    /**
     * Runs the checks in order and stops at the first failure with an alert: a selection exists,
     * the target path is set and writable, a snapper is set, and source differs from target. Only
     * then does it start the copy.
     */
    private void importPhotos() {
        if (imageAdapter.getSelectedCount() == 0) {
            showAlert("No photos selected to import");
            return;
        }
        if (targetPath == null || targetPath.isEmpty()) {
            showAlert("Need to specify an output target");
            return;
        }
        // Write access is tested on the target path even when a target URI is stored, so a URI
        // whose path cannot be derived fails here.
        File dir = new File(targetPath);
        if (!FileUtilities.gotWriteAccess(dir)) {
            showAlert("The output directory doesn't exist");
            return;
        }
        if (MainActivity.currentSnapper == null || MainActivity.currentSnapper.isEmpty()) {
            showAlert("Need to specify a snapper");
            return;
        }
        // The comparison ignores case and is skipped when there is no source path, as with a
        // camera read.
        if (sourcePath != null && !sourcePath.isEmpty() && sourcePath.equalsIgnoreCase(targetPath)) {
            showAlert("Source and target must be different");
            return;
        }
        uploadFiles();
    }

    /**
     * Posted to the main thread after the camera-read loop ends. isAdded guards against using
     * views and requireActivity after the fragment has left.
     */
    private void finishedReadPhotosFromCamera() {
        readingCamera = false;
        if (!isAdded()) return;   // the screen was closed while the camera was read
        // On a recorded error the dialog is closed, the message is shown if there is one, and both
        // fields are reset for the next run.
        if (importError) {
            if (alertDialog != null) {
                alertDialog.dismiss();
                alertDialog = null;
            }
            if (!importErrorMessage.isEmpty())
                showAlert(importErrorMessage);
            importError = false;
            importErrorMessage = "";
            return;
        }
        // Shows a completed state before the dialog is dismissed a few lines further on.
        popupText.setText(R.string.AllTransfered);
        progressPercent.setText(getString(R.string.PercentCompleted, 100));
        progressDisplay.setText(getString(R.string.ProgressDisplay, imageAdapter.getSelectedCount(), imageAdapter.getSelectedCount()));
        filenameText.setText("");
        popupProgressBar.setMax(100);
        popupProgressBar.setProgress(100);
        popupProgressBar.setIndeterminate(false);

        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
        // The list is null when the read was cancelled, so no labels or summary are built.
        if (photoObjects != null) {
            addDateLabels();
            // The last element is the all-days label that addDateLabels appended, so its count is
            // the number of files read. It must be read before the sort moves that label to the
            // front.
            int photoCount = photoObjects.get(photoObjects.size() - 1 ).photoCount;
            // Sorts newest first by epoch milliseconds; comparingDouble widens each long to a
            // double.
            photoObjects.sort(Collections.reverseOrder(Comparator.comparingDouble(o -> o.dateDigitised().getTime())));
            displayPhotoDates();
            Date endDate = new Date();
            long diffInMs = endDate.getTime() - startDate.getTime();
            long diffInSec = TimeUnit.MILLISECONDS.toSeconds(diffInMs);
            showAlert(photoCount + " photos read in " + diffInSec + " seconds");
        }
        // After the first read, a serial that matches no saved user causes a prompt.
        if (!triedToMatch) matchUser(false);
    }

    /**
     * Posted to the main thread after the copy loop ends, including after a cancel. It reports
     * photosCopied rather than the selected count and then clears the selection so the next import
     * starts empty.
     */
    private void finishedImport() {
        if (!isAdded()) return;   // the screen was closed during the import
        if (importError) {
            if (alertDialog != null) {
                alertDialog.dismiss();
                alertDialog = null;
            }
            if (!importErrorMessage.isEmpty())
                showAlert(importErrorMessage);
            importError = false;
            importErrorMessage = "";
            return;
        }
        popupText.setText(R.string.AllTransfered);
        progressPercent.setText(getString(R.string.PercentCompleted, 100));
        progressDisplay.setText(getString(R.string.ProgressDisplay, imageAdapter.getSelectedCount(), imageAdapter.getSelectedCount()));
        filenameText.setText("");
        popupProgressBar.setMax(100);
        popupProgressBar.setProgress(100);
        popupProgressBar.setIndeterminate(false);

        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
        Date endDate = new Date();
        long diffInMs = endDate.getTime() - startDate.getTime();
        long diffInSec = TimeUnit.MILLISECONDS.toSeconds(diffInMs);
        showAlert(photosCopied + " photos imported in " + diffInSec + " seconds");
        imageAdapter.unselectAllPhotos(); // ready for next copy
    }

    /**
     * The dialog is built on the main thread before the worker starts, because the posted updates
     * write into its views. The worker walks photoObjects in list order, copies each selected
     * file, and posts one progress update per copied item.
     */
    private void uploadFiles() {
        killImport = false;
        photosCopied = 0;
        ShowPopupDialog();
        popupText.setText(R.string.TransferingPhotos);
        progressPercent.setText(getString(R.string.PercentCompleted, 0));
        progressDisplay.setText(getString(R.string.ProgressDisplay, 0, imageAdapter.getSelectedCount()));
        popupProgressBar.setMax(imageAdapter.getSelectedCount());
        filenameText.setText("");
        new Thread(() -> {
            // Per-import state in uriRoutines is reset so nothing carries over from the previous
            // run.
            uriRoutines.previousDate = null;
            uriRoutines.previousDateLoop = 0;
            startDate = new Date();
            // killImport is checked before each item, so a cancel takes effect after the current
            // copy finishes.
            for (int i = 0; (i < photoObjects.size() && !killImport); ++i) {
                PhotoObject thisPhoto = photoObjects.get(i);
                if (thisPhoto.photoSelected()) {
                    // Camera objects are copied through the MTP device; local and MTP-tree files
                    // are copied as documents.
                    if (thisPhoto.photoType.isCameraFile) {
                        String copiedFileName = outputFileFromCamera(targetPath, thisPhoto);
                        progressHandler.post(() -> {
                            if (!isAdded()) return;
                            // Each post shows its own photo's name, not the worker's latest.
                            String targetFileName = copiedFileName;
                            popupProgressBar.setIndeterminate(false);
                            // The counter is read when the post runs on the main thread. For
                            // example, with 2 copied and 5 selected, it shows item 3 of 5 at 40
                            // percent.
                            final int incrementRate = 1;
                            int currentPhoto = photosCopied + incrementRate;
                            int selectedCount = imageAdapter.getSelectedCount();
                            // Guards the percentage division if the selection has been cleared
                            // while the copy runs.
                            if (selectedCount != 0) {
                                progressDisplay.setText(getString(R.string.ProgressDisplay, currentPhoto, imageAdapter.getSelectedCount()));
                                progressPercent.setText(getString(R.string.PercentCompleted, photosCopied * 100 / imageAdapter.getSelectedCount()));
                                String sourceFileName = thisPhoto.mtpObjectInfo().getName();
                                // lastIndexOf returns -1 when there is no slash, so the whole name
                                // is kept.
                                sourceFileName = sourceFileName.substring(sourceFileName.lastIndexOf("/") + 1);
                                // A null name means createOutputFile produced no file for this
                                // photo, which is shown as "Already exists".
                                if (targetFileName == null) {
                                    targetFileName = "Already exists";
                                } else {
                                    targetFileName = targetFileName.substring(targetFileName.lastIndexOf("/") + 1);
                                }
                                filenameText.setText(getString(R.string.FileNameText, sourceFileName, targetFileName));
                                popupProgressBar.setProgress(photosCopied);
                            }
                        });
                    } else if (thisPhoto.photoType.isLocalFile || thisPhoto.photoType.isMtpFile) {
                        // Copies the entry's document URI to an output document resolved against
                        // targetUri, using the photo's date and size.
                        Uri targetFile = outputLocalFile(
                                targetPath, thisPhoto.directoryEntry().fileName, thisPhoto.directoryEntry().documentUri,
                                thisPhoto.dateDigitised(), thisPhoto.objectSize(),
                                thisPhoto.photoType.isVideo);
                        String copiedFileName = targetFile == null ? null : targetFile.getPath();
                        progressHandler.post(() -> {
                            if (!isAdded()) return;
                            String targetFileName = copiedFileName;
                            // This branch leaves the bar indeterminate and never sets its progress
                            // value, unlike the camera branch.
                            popupProgressBar.setIndeterminate(true);
                            final int incrementRate = 1;
                            int currentPhoto = photosCopied + incrementRate;
                            int selectedCount = imageAdapter.getSelectedCount();
                            if (selectedCount != 0) {
                                progressDisplay.setText(getString(R.string.ProgressDisplay, currentPhoto, imageAdapter.getSelectedCount()));
                                progressPercent.setText(getString(R.string.PercentCompleted, photosCopied * 100 / imageAdapter.getSelectedCount()));
                                String sourceFileName = thisPhoto.directoryEntry().filePath;
                                // When filePath is null, both names are shown without being
                                // shortened.
                                if (sourceFileName != null) {
                                    sourceFileName = sourceFileName.substring(sourceFileName.lastIndexOf("/") + 1);
                                    if (targetFileName == null) {
                                        targetFileName = "Already exists";
                                    } else {
                                        targetFileName = targetFileName.substring(targetFileName.lastIndexOf("/") + 1);
                                    }
                                }
                                filenameText.setText(getString(R.string.FileNameText, sourceFileName, targetFileName));
                            }
                        });
                    }
                }
            }
            // Posted after the loop whether it finished, was cancelled or stopped on an error.
            progressHandler.post(this::finishedImport);
        }).start();
    }

    /**
     * Runs on the worker thread. After importing through the MTP device, the copy is checked by
     * comparing the written file's length with the object's size. A mismatch deletes the file,
     * sets the error and stops the loop.
     */
    private String outputFileFromCamera(String targetPath, PhotoObject thisPhoto) {
        File targetFile = uriRoutines.createOutputFile(targetPath, thisPhoto.mtpObjectInfo().getName(), thisPhoto.dateDigitised(),
                thisPhoto.mtpObjectInfo().getCompressedSize(), MainActivity.currentSnapperInfo, thisPhoto.photoType.isVideo);
        if (targetFile != null) {
            try {
                // An exception from the import is ignored; the size check that follows still
                // detects a copy that failed or is short.
                mtpClient.mtpDevice.importFile(thisPhoto.mtpObjectInfo().getObjectHandle(), targetFile.getPath());
            } catch (Exception ignored) {}
            if (targetFile.length() != thisPhoto.mtpObjectInfo().getCompressedSizeLong()) {
                importErrorMessage = "We don't have enough free disk space to copy all of these photos, so we will give up (3)";
                targetFile.delete();
                // The loop in uploadFiles stops before the next photo, and finishedImport then
                // shows the message.
                killImport = true;
                importError = true;
            }
            photosCopied++;
            return targetFile.getPath();
        }
        return null;
    }

    /**
     * Creates the output document and copies into it, returning the output URI even when the copy
     * fails. The caller shows a null result as "Already exists".
     */
    private Uri outputLocalFile(String targetPath, String fileName, Uri sourceUri, Date dateCreated, long dataLength, boolean isVideo) {
        Uri outputUri = uriRoutines.createOutputFile(targetUri, targetPath, fileName, dateCreated,
                dataLength, MainActivity.currentSnapperInfo, isVideo);
        boolean copied = false;
        if (outputUri != null) {
            try {
                copied = uriRoutines.copyDocument(sourceUri, outputUri);
            } catch (Exception en) {
                // A failed copy leaves copied false, so the photo is not counted.
                en.getMessage();
            }
        }
        // Counted only when the copy went through.
        if (copied) photosCopied++;
        return outputUri;
    }

    /**
     * On the main thread it fetches the camera's handles, caps them if maxPhotos is set and opens
     * the dialog. The worker then builds a new list with one getPhotoObject call per handle and
     * posts progress after each. Cancel from the dialog sets the same killImport flag and stops
     * the read.
     */
    private void ReadPhotosFromCamera() {
        readingCamera = true;
        killImport = false;
        photosCopied = 0;
        objectHandles = mtpClient.getObjectHandles(requireActivity().getIntent(), 0);
        // With a cap set, maxPhotos handles are copied starting at index 1000, which requires at
        // least 1000 + maxPhotos handles or arraycopy throws.
        if (MainActivity.maxPhotos > 0) {
            int[] destArray = new int[MainActivity.maxPhotos];
            System.arraycopy(objectHandles, 1000, destArray, 0, MainActivity.maxPhotos);
            objectHandles = destArray;
        }
        // With no handles nothing is shown and the flag is cleared, so a later gotVisibility call
        // can try again.
        if (objectHandles == null || objectHandles.length == 0) {
            readingCamera = false;
            return;
        }
        ShowPopupDialog();
        if (MainActivity.currentSnapper != null) {
            popupText.setText(getString(R.string.LoadingPhotos, "for", MainActivity.currentSnapper));
        } else {
            popupText.setText(getString(R.string.LoadingPhotos, "...", ""));
        }
        progressPercent.setText(getString(R.string.PercentCompleted, 0));
        photoCount = objectHandles.length;
        progressDisplay.setText(getString(R.string.ProgressDisplay, 0, photoCount));
        filenameText.setText("");
        popupProgressBar.setMax(photoCount);
        new Thread(() -> {
            // The list is replaced from the worker; main-thread code sees the new object once it
            // is assigned.
            photoObjects = new ArrayList<>();
            photosCopied = 0;
            for (int objectHandle : objectHandles) { // loops through all elements
                if (killImport) {
                    // A cancelled read discards the partial list; the finish handler then skips
                    // labels and the summary.
                    photoObjects = null;
                    break;
                }
                PhotoObject photo = mtpClient.getPhotoObject(objectHandle);
                // A handle that yields no photo is skipped but still counts toward progress.
                if (photo != null) photoObjects.add(photo);
                photosCopied++;
                progressHandler.post(() -> {
                    if (!isAdded()) return;
                    popupProgressBar.setIndeterminate(false);
                    // For example, 50 of 200 handles processed shows 25 percent.
                    progressPercent.setText(getString(R.string.PercentCompleted, photosCopied * 100 / objectHandles.length));
                    progressDisplay.setText(getString(R.string.ProgressDisplay, photosCopied, photoCount));
                    popupProgressBar.setProgress(photosCopied);
                });
            }
            progressHandler.post(this::finishedReadPhotosFromCamera);
        }
        ).start();
    }

    /**
     * The message can only be dismissed with OK, because the dialog is not cancelable.
     */
    private void showAlert(String mess) {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(requireActivity());
        alertDialogBuilder.setTitle(R.string.app_name);
        alertDialogBuilder.setMessage(mess)
                .setCancelable(false)
                .setPositiveButton("OK", (dialog, id) -> {});
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    /**
     * Builds the progress dialog and stores its views in fields so worker posts and finish
     * handlers can update it. Any failure is swallowed and leaves the earlier field values in
     * place.
     */
    private void ShowPopupDialog() {
        try {
            View layout = layoutInflater.inflate(R.layout.progress_window, null);
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(requireActivity());
            popupText = layout.findViewById(R.id.popupText);
            popupProgressBar = layout.findViewById(R.id.popupProgressBar);
            progressPercent = layout.findViewById(R.id.progressPercent);
            progressDisplay = layout.findViewById(R.id.progressDisplay);
            filenameText = layout.findViewById(R.id.filenameText);
            alertDialogBuilder.setView(layout);
            // OK closes only the dialog and the worker keeps running; Cancel also sets killImport.
            alertDialogBuilder.setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.cancel());
            alertDialogBuilder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                cancelImport();
                dialog.cancel();
            });
            alertDialog = alertDialogBuilder.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Walks every file under a local path and builds one unselected tile per file. No MIME filter
     * is applied here. The date comes from EXIF for images and from the media date for videos,
     * falling back to the file's modification time.
     */
    private List<PhotoObject> traverseDirectoryEntries(String filePath) {

        List<PhotoObject> directoryEntries = new ArrayList<>();
        Collection<File> photos = FileUtilities.listFileTree(new File(filePath));
        for (File photo : photos) {
            DirectoryEntry entry = new DirectoryEntry();
            entry.filePath = photo.getPath();
            entry.fileName = photo.getName();
            // The MIME type from the extension, e.g. "video/mp4" for "CLIP.mp4".
            entry.mimeType = uriRoutines.getMimeType(photo.getName());
            try {
                // Built for videos as well; if it cannot read the file, the outer catch falls back
                // to the modification time.
                ExifInterface exifInterface = new ExifInterface(entry.filePath);
                @SuppressLint("SimpleDateFormat") SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
                entry.exifInterface = exifInterface;
                if (!isVideo(entry.mimeType)) {
                    // EXIF tags are tried in the order DateTimeDigitized, DateTimeOriginal,
                    // DateTime; an empty value moves on to the next tag.
                    String dateDigitized = exifInterface.getAttribute("DateTimeDigitized");
                    if (dateDigitized == null || dateDigitized.isEmpty()) {
                        dateDigitized = exifInterface.getAttribute("DateTimeOriginal");
                    }
                    if (dateDigitized == null || dateDigitized.isEmpty()) {
                        dateDigitized = exifInterface.getAttribute("DateTime");
                    }
                    // If every tag is empty, the empty string reaches parse, which throws, and the
                    // outer catch uses the modification time.
                    if (dateDigitized != null) {
                        entry.lastModified = format.parse(dateDigitized);
                    } else {
                        entry.lastModified = new Date(photo.lastModified());
                    }
                } else {
                    try {
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        try {
                            retriever.setDataSource(entry.filePath);
                            String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
                            Date createdDate = UriRoutines.readMediaDate(date);
                            // A null result from readMediaDate falls back to the file's
                            // modification time.
                            entry.lastModified = Objects.requireNonNullElseGet(createdDate, () -> new Date(photo.lastModified()));
                        } finally {
                            retriever.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        entry.lastModified = new Date(photo.lastModified());
                    }
                }
            } catch (Exception ignored) {
                // An unreadable or unparseable date falls back to the file's time too.
                entry.lastModified = new Date(photo.lastModified());
            }

            // The size comes from File.length; the date is whatever was settled above.
            PhotoObject onePhoto = new PhotoObject(null, entry, entry.lastModified, false, photo.length());
            directoryEntries.add(onePhoto);
        }
        return directoryEntries;
    }

    /**
     * Lists photos and videos under a document tree, recursing into subfolders through tree
     * document URIs, and reads the five columns by index 0 to 4. The provider's modification time
     * is the default date. For images it is replaced by EXIF DateTimeOriginal or else
     * DateTimeDigitized; for videos by the media date.
     */
    private List<PhotoObject> traverseDirectoryEntries(Uri rootUri, Uri searchUri) {

        List<PhotoObject> directoryEntries = new ArrayList<>();
        // A null search URI means the scan starts at the tree root.
        if (searchUri == null) searchUri = rootUri;
        Cursor childCursor;
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(rootUri,
                DocumentsContract.getTreeDocumentId(searchUri));
        try {
            childCursor = BaseApplication.contentResolver().query(childrenUri,
                    new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                            DocumentsContract.Document.COLUMN_LAST_MODIFIED,
                            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                            DocumentsContract.Document.COLUMN_MIME_TYPE,
                            DocumentsContract.Document.COLUMN_SIZE}, null, null, null);
            // A null cursor or a failed query yields an empty list for this folder only; the
            // parent keeps its other results.
            if (childCursor == null) return directoryEntries;
        } catch (Exception ignored) {
            return directoryEntries;
        }
        try {
            while (childCursor.moveToNext()) {
                String documentId = childCursor.getString(0);
                String fileName = childCursor.getString(2);
                String mimeType = childCursor.getString(3);
                // isDirectory tolerates a null type, but isPhoto and isVideo call equals on it and
                // need a non-null type.
                if (isDirectory(mimeType)) {
                    Uri thisDocUri = DocumentsContract.buildTreeDocumentUri(rootUri.getAuthority(), documentId);
                    directoryEntries.addAll(traverseDirectoryEntries(rootUri, thisDocUri));
                } else if (isPhoto(mimeType) || isVideo(mimeType)) {
                    DirectoryEntry entry = new DirectoryEntry();
                    entry.documentUri = DocumentsContract.buildDocumentUriUsingTree(
                            rootUri, documentId);
                    // A filesystem path is derived as well, so the import progress text can show
                    // the source file name.
                    entry.filePath = FileUtilities.getFilePath(DocumentsContract.buildTreeDocumentUri(rootUri.getAuthority(), documentId));
                    // parseLong throws on a null time column; the catch below then ends this
                    // folder's scan.
                    entry.lastModified = new Date(Long.parseLong(childCursor.getString(1)));
                    entry.fileName = fileName;
                    entry.mimeType = mimeType;
                    if (isPhoto(entry.mimeType)) {
                        try {
                            @SuppressLint("SimpleDateFormat") SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
                            try (InputStream in = BaseApplication.contentResolver().openInputStream(entry.documentUri)) {
                                if (in != null) {
                                    ExifInterface exifInterface = new ExifInterface(in);
                                    entry.exifInterface = exifInterface;
                                    // Try alternatives if DateTimeOriginal is null
                                    String dateDigitized = exifInterface.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
                                    // Only null moves on to the next tag. An empty value makes
                                    // parse throw, and the provider's time is kept.
                                    if (dateDigitized == null) {
                                        dateDigitized = exifInterface.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED);
                                    }
                                    if (dateDigitized != null) {
                                        entry.lastModified = format.parse(dateDigitized);
                                    }
                                }
                            }
                        } catch (Exception ignored) {}
                    } else {
                        try {
                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                            try {
                                retriever.setDataSource(requireContext(), entry.documentUri);
                                String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
                                Date createdDate = UriRoutines.readMediaDate(date);
                                if (createdDate != null) {
                                    entry.lastModified = createdDate;
                                }
                            } finally {
                                retriever.close();
                            }
                        } catch (Exception e) {
                            // An unreadable video keeps the provider's time.
                            e.printStackTrace();
                        }
                    }
                    // The size column, index 4, is parsed the same way; a null size also ends the
                    // scan through the catch below.
                    PhotoObject onePhoto = new PhotoObject(null, entry, entry.lastModified, false, Long.parseLong(childCursor.getString(4)));
                    directoryEntries.add(onePhoto);
                }
            }
        } catch (Exception ignored) {
            closeQuietly(childCursor);
            return directoryEntries;
        }
        closeQuietly(childCursor);
        return directoryEntries;
    }

    /**
     * Has the same shape as the document-tree walk but reads no EXIF and sets no file path. Images
     * keep the provider's modification time, and only videos are redated from their media
     * metadata.
     */
    private List<PhotoObject> traverseMtpEntries(Uri rootUri, Uri searchUri) {

        List<PhotoObject> directoryEntries = new ArrayList<>();
        if (searchUri == null) searchUri = rootUri;
        Cursor childCursor;
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(rootUri,
                DocumentsContract.getTreeDocumentId(searchUri));
        try {
            childCursor = BaseApplication.contentResolver().query(childrenUri,
                    new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                            DocumentsContract.Document.COLUMN_LAST_MODIFIED,
                            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                            DocumentsContract.Document.COLUMN_MIME_TYPE,
                            DocumentsContract.Document.COLUMN_SIZE}, null, null, null);
            if (childCursor == null) return directoryEntries;
        } catch (Exception ignored) {
            return directoryEntries;
        }
        try {
            while (childCursor.moveToNext()) {
                if (isDirectory(childCursor.getString(3))) {
                    String documentId = childCursor.getString(0);
                    Uri thisDocUri = DocumentsContract.buildTreeDocumentUri(rootUri.getAuthority(), documentId);
                    directoryEntries.addAll(traverseMtpEntries(rootUri, thisDocUri));
                } else if (isPhoto(childCursor.getString(3)) | isVideo(childCursor.getString(3))) {
                    String documentId = childCursor.getString(0);
                    DirectoryEntry entry = new DirectoryEntry();
                    entry.documentUri = DocumentsContract.buildDocumentUriUsingTree(
                            rootUri, documentId);
                    entry.lastModified = new Date(Long.parseLong(childCursor.getString(1)));
                    entry.fileName = childCursor.getString(2);
                    entry.mimeType = childCursor.getString(3);
                    // Only videos reach the media metadata read, since images are filtered out
                    // here.
                    if (!isPhoto(childCursor.getString(3))) {
                        try {
                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                            try {
                                retriever.setDataSource(requireContext(), entry.documentUri);
                                String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
                                Date createdDate = UriRoutines.readMediaDate(date);
                                if (createdDate != null) {
                                    entry.lastModified = createdDate;
                                }
                            } finally {
                                retriever.close();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    PhotoObject onePhoto = new PhotoObject(null, entry, entry.lastModified, false, Long.parseLong(childCursor.getString(4)));
                    directoryEntries.add(onePhoto);
                }
            }
        } catch (Exception ignored) {
            closeQuietly(childCursor);
            return directoryEntries;
        }
        closeQuietly(childCursor);
        return directoryEntries;
    }

    /**
     * Calling equals on the constant makes a null type simply return false.
     */
    private static boolean isDirectory(String mimeType) {
        return DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType);
    }

    /**
     * Matches only these exact lowercase strings, so a type such as "image/heic" is not treated as
     * a photo.
     */
    private static boolean isPhoto(String mimeType) {
        return mimeType.equals("image/jpg") |
                mimeType.equals("image/jpeg")|
                mimeType.equals("image/png");
    }

    /**
     * Only these two types count as video; "video/quicktime", for example, is excluded.
     */
    private static boolean isVideo(String mimeType) { return mimeType.equals("video/wav") | mimeType.equals("video/mp4"); }

    /**
     * Unchecked exceptions still propagate; only checked exceptions from close are swallowed.
     */
    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (RuntimeException rethrown) {
            throw rethrown;
        } catch (Exception ignored) {
        }
    }

    /**
     * Lists from the tree URI when one is set, otherwise from the path, on the calling thread. It
     * then adds labels, sorts newest first and shows the day labels.
     */
    private void displayLocalPhotos() {
        if (sourceUri == null) {
            photoObjects = traverseDirectoryEntries(sourcePath);
        } else {
            photoObjects = traverseDirectoryEntries(sourceUri,null);
        }
        addDateLabels();

        photoObjects.sort(Collections.reverseOrder((o1, o2) -> {
            try {
                // A missing date compares as equal to anything, so such items keep no defined
                // position in the order.
                if (o1.dateDigitised() == null || o2.dateDigitised() == null) return 0;
                return Long.compare(o1.dateDigitised().getTime(), o2.dateDigitised().getTime());
            } catch (Exception ignored) { return 0;}
        }));
        displayPhotoDates();
    }

    /**
     * Same flow as the local listing, but always from the MTP document tree at sourceUri.
     */
    private void displayMtpPhotos() {
        photoObjects = traverseMtpEntries(sourceUri,null);
        addDateLabels();
        photoObjects.sort(Collections.reverseOrder((o1, o2) -> {
            try {
                if (o1.dateDigitised() == null || o2.dateDigitised() == null) return 0;
                return Long.compare(o1.dateDigitised().getTime(), o2.dateDigitised().getTime());
            } catch (Exception ignored) { return 0; }
        }));
        displayPhotoDates();
    }

    /**
     * Only raises the flag; each worker checks it between items, so the current item still
     * completes.
     */
    private void cancelImport() {
        killImport = true;
    }

    /**
     * Loads paths, URIs and the user name from preferences. A null URI string leaves the current
     * field unchanged rather than clearing it.
     */
    private void getSettings()  {
        targetPath = AppPreferences.targetPath();
        String uri_string = AppPreferences.targetUri();
        if (uri_string != null) {
            targetUri = Uri.parse(uri_string);
        }
        uri_string = AppPreferences.sourceUri();
        if (uri_string != null) {
            sourceUri = Uri.parse(uri_string);
        }
        sourcePath = AppPreferences.sourcePath();
        // The stored user name becomes the current snapper on every call, replacing any match made
        // earlier.
        MainActivity.setCurrentSnapper(AppPreferences.getUserName());
    }

    /**
     * Each label may be null before the view is created and is then skipped. A URI is preferred
     * over a path, and with neither the label shows empty.
     */
    private void showSettings() {
        if (sourceLabel != null) {
            if (sourceUri != null) {
                sourceLabel.setText(getString(R.string.Source,FileUtilities.getFilePathPretty(sourceUri)));
            } else if (sourcePath != null) {
                sourceLabel.setText(getString(R.string.Source, FileUtilities.getFilePathPretty(sourcePath)));
            } else {
                sourceLabel.setText(getString(R.string.Source, ""));
            }
        }
        if (targetLabel != null) {
            if (targetUri != null) {
                targetLabel.setText(getString(R.string.Target,FileUtilities.getFilePathPretty(targetUri)));
            } else if (targetPath != null) {
                targetLabel.setText(getString(R.string.Target,FileUtilities.getFilePathPretty(targetPath)));
            } else {
                targetLabel.setText(getString(R.string.Target,""));
            }
        }
        if (snapperLabel != null) {
            if (MainActivity.currentSnapper != null && !MainActivity.currentSnapper.isEmpty()) {
                snapperLabel.setText(getString(R.string.Snapper,MainActivity.currentSnapper));
            } else {
                snapperLabel.setText(getString(R.string.Snapper,""));
            }
        }
    }

    /**
     * Request codes seen here are 2, to pick a snapper, and 4, for an unrecognised camera serial.
     */
    public interface OnPhotoFragmentListener {
        void onPhotoFragmentRequest(int request);
    }
}
