/*
 * Lets the user browse folders and pick either the shown folder or one file, returning the choice
 * to the calling activity. onCreate reads the options from the intent extras, settles on a start
 * folder and fills the list. Each tap on a folder moves m_sCurrentPath, after which FillListview
 * rebuilds the entries, setSelectButtonCode re-evaluates the select button and showCurrentPath
 * updates the label. file_names and the displayed names share one sorted order, so a tapped
 * position indexes straight into file_names. Back or toolbar home returns RESULT_OK with no data;
 * a pick returns RESULT_FIRST_USER with the path in the intent.
 */
package brabenix.globalRoutines;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import brabenix.mergephotos2.R;

/* If the variable allowDirectoryPick is false, the button to allow directory picking is disabled, allowing only file selection. The current folder and its files are shown in a list.
the variable allowFilePick allows the picking of a file when set to true. If both are true, the user can select and go to subfolder, or select a file.
if allowFilePick is used, the field selectableFileExtentions is used for file extensions that can be picked from the list. If this field is unassigned, all files can be picked.
If the variable showAllFiles is false, only files with possible extensions (field selectableFileExtensions) are displayed.
if it's true, other files will be displayed but can't be selected. They get grayed out.

When the form is left without a selection, the activity result is -1. After a selection the result is 1 and the intent holds the selected path or file.
*/

public class FileAndDirBrowser extends AppCompatActivity {

    /**
     * Entries behind the list, in display order; the click handler indexes this list by list
     * position.
     */
    private final ArrayList<FileListEntry>  file_names      = new ArrayList<>();
    /**
     * Coloured labels built from file_names in the same order and handed to the adapter, so both
     * lists must be rebuilt together.
     */
    private final ArrayList<SpannableString> names          = new ArrayList<>();
    private String                          m_sRootPath;
    private String                          m_sCurrentPath;
    /**
     * Folder shown before the last tap, restored when the new folder can't be filled or needs an
     * access request first.
     */
    private String                          m_sPrevPath     = null;
    /**
     * Parent of the root path plus '/', cut from the front of the path label by showCurrentPath;
     * stays empty when no root path was passed.
     */
    private String                          shortRoot       = "";

    private boolean                         requireWriteAccess;
    private boolean                         allowDirectoryPick;
    private boolean                         allowFilePick;
    private boolean                         showAllFiles;

    private ListView                        listView;
    private Button                          selectButton;
    private TextView                        textPath;
    private String                          buttonText;
    private String[]                        selectableFileExtensions;

    /**
     * Storage drives listed in place of a folder's contents when that folder can't be read.
     */
    ArrayList<FileUtilities.DiskDrive> externalDisks            = new ArrayList<>();

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.dir_selector);

        // enable toolbar:
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        textPath         = findViewById(R.id.textPath);

        // grab receive values:
        if (getIntent().getExtras() != null) {
            if (getIntent().hasExtra(Constants.filePicker_rootPath)) {
                m_sRootPath = getIntent().getExtras().getString(Constants.filePicker_rootPath);
                if (m_sRootPath != null && !m_sRootPath.isEmpty()) {
                    File f = new File(m_sRootPath);
                    shortRoot = f.getParent() + "/";
                }
            }
            if (getIntent().hasExtra(Constants.filePicker_currentPath)) {
                m_sCurrentPath = getIntent().getExtras().getString(Constants.filePicker_currentPath);
            }
            if (getIntent().hasExtra(Constants.filePicker_requireWriteAccess)) {
                requireWriteAccess = getIntent().getExtras().getBoolean(Constants.filePicker_requireWriteAccess);
            }

            if (getIntent().hasExtra(Constants.filePicker_title)) {
                setTitle(getIntent().getExtras().getString(Constants.filePicker_title));
            }
            if (getIntent().hasExtra(Constants.filePicker_buttonText)) {
                buttonText          = getIntent().getExtras().getString(Constants.filePicker_buttonText);
            }
            if (getIntent().hasExtra(Constants.filePicker_selectableFileExtensions)) {
                selectableFileExtensions = getIntent().getStringArrayExtra(Constants.filePicker_selectableFileExtensions);
            }
            if (getIntent().hasExtra(Constants.filePicker_showAllFiles)) {
                showAllFiles        = getIntent().getBooleanExtra(Constants.filePicker_showAllFiles, false);
            }
            if (getIntent().hasExtra(Constants.filePicker_allowDirectoryPick)) {
                allowDirectoryPick  = getIntent().getBooleanExtra(Constants.filePicker_allowDirectoryPick, false);
            }
            if (getIntent().hasExtra(Constants.filePicker_allowFilePick)) {
                allowFilePick       = getIntent().getBooleanExtra(Constants.filePicker_allowFilePick, false);
            }

        }

        // Back leaves without a choice; RESULT_OK is -1 in Android, the value the header gives for
        // no selection.
        OnBackPressedCallback callback = new OnBackPressedCallback(true /*enable by default */) {
            @Override
            public void handleOnBackPressed() {
                setResult(RESULT_OK);
                finish();
            }
        };

        // Fetched before the first FillListview, which falls back to these drives when a folder
        // can't be listed.
        externalDisks = FileUtilities.getExternalDisks(); // lists the available storage drives
        // A missing start folder falls back to the root path, and a missing root to '/'.
        File f = new File(m_sCurrentPath);
        if(!f.exists()) {
            m_sCurrentPath = m_sRootPath;
            f = new File(m_sCurrentPath);
            if(!f.exists()) {
                m_sCurrentPath = "/";
            }
        }
        // f is the last folder tested above; when write access is required and not granted there,
        // browsing starts at '/'.
        if(requireWriteAccess && !FileUtilities.gotWriteAccess(f)) {
            m_sCurrentPath = "/";
        }
        showCurrentPath();

        selectButton = findViewById(R.id.buttonSelect);
        // Needs selectButton assigned first; it is called again after every folder change.
        setSelectButtonCode();

        // FillListview has no return but true, so the handler is always attached; FillListview
        // also assigns listView, which must happen before the handler is set on it.
        if ( FillListview(m_sCurrentPath) ) {
            listView.setOnItemClickListener((adapterView, v, position, id) -> {

                FileListEntry item = file_names.get(position);
                if(item.isDirectory) { // is a directory, set new location, reset the displayed files
                    // Saved so the shown folder can be restored if the new one is refused.
                    m_sPrevPath  = m_sCurrentPath;
                    if(item.fileName.equals("[..]")) { // go one folder up
                        // Drops the trailing '/' and cuts at the last remaining one, e.g.
                        // /storage/emulated/0/DCIM/ becomes /storage/emulated/0/.
                        int k = m_sCurrentPath.substring(0, m_sCurrentPath.length() - 1).lastIndexOf('/');
                        m_sCurrentPath = m_sCurrentPath.substring(0, k) + "/";
                    }
                    else {
                        m_sCurrentPath = item.filePath;
                        // Folder and drive paths are stored without a trailing '/', so one is
                        // added to keep the form the '[..]' step expects.
                        if(m_sCurrentPath.charAt(m_sCurrentPath.length() - 1) != '/')
                            m_sCurrentPath = m_sCurrentPath + "/";
                    }
                    // Going up is never checked; a folder without file access triggers an access
                    // request instead of being listed, and the shown folder stays current.
                    if (item.fileName.equals("[..]") || FileUtilities.fileAccessType(new File(item.filePath)) != FileUtilities.noAllFilesAccess) {
                        setSelectButtonCode();
                        if ( FillListview(m_sCurrentPath)) {
                            showCurrentPath();
                        }
                        else
                            m_sCurrentPath = m_sPrevPath;
                    }
                    else {
                        m_sCurrentPath = m_sPrevPath;
                        FileUtilities.requestAllFilesAccess(this);
                    }
                }
                else if(item.isSelectable){ // is a file. If selectable it's a file with the correct extension
                    // The file path goes back under filePicker_selectedFile; gray, non-selectable
                    // files never reach this branch, so tapping them does nothing.
                    Intent lIntent = new Intent();
                    lIntent.putExtra(Constants.filePicker_selectedFile, item.filePath);
                    setResult(RESULT_FIRST_USER, lIntent);
                    finish();
                }
            });
        }
        // Registered with the activity as lifecycle owner, so the handler is removed together with
        // the activity.
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) { // triggered when the 'home' button is selected in the toolbar
            // Same exit as back: RESULT_OK with no selected path.
            setResult(RESULT_OK);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private boolean FillListview(String dir) {
        // Listed twice because files may be replaced by a filtered listing below, while allFiles
        // stays unfiltered for the gray entries; listFiles gives null when dir can't be read or
        // isn't a directory.
        File files[]    = new File(dir).listFiles();
        File allFiles[] = new File(dir).listFiles();

        file_names.clear();
        // An unreadable folder shows the storage drives instead; the primary one is labelled
        // Internal storage and each drive opens like a folder.
        if (files == null) {
            for ( FileUtilities.DiskDrive drive : externalDisks) {
                if (drive.primaryDrive)
                    file_names.add(new FileListEntry("Internal storage", drive.file.getAbsolutePath(), true, true, true, true));
                else
                    file_names.add(new FileListEntry(drive.file.getName(), drive.file.getAbsolutePath(), true, true, false, true));
            }
        }
        else {
            // No '[..]' entry at '/' or at the root path with or without trailing '/', so the list
            // offers no way above the root.
            if (dir.compareTo("/") != 0 && !dir.equals(m_sRootPath) && !dir.equals(m_sRootPath+"/"))
                file_names.add(new FileListEntry("[..]", dir, true, false, false, true));

            // Folder labels get square brackets for display only; the stored path is dir plus '/'
            // plus the plain name.
            for ( File f : files ) {
                if (f.isDirectory() && !f.isHidden()) {
                    String fName, fDisplay, DirPath;
                    fName   = f.getName();
                    fDisplay= f.getName();

                    DirPath = dir;
                    if ( !DirPath.endsWith("/")) DirPath += "/";
                    DirPath +=  fName;
                    file_names.add(new FileListEntry("[" + fDisplay + "]", DirPath, true, false, false, true));
                }
            }
            // Files appear only when file picking is allowed; otherwise only folders are listed.
            if (allowFilePick) {
                if (selectableFileExtensions != null && selectableFileExtensions.length > 0)
                    files = new File(dir).listFiles(new CustomFileFilter(selectableFileExtensions,true));
                else
                    files = new File(dir).listFiles();

                if (files != null && files.length > 0) {
                    for ( File f : files ) {
                        if (!f.isDirectory() && !f.isHidden()) {
                            String fName, fDisplay, DirPath;
                            fName   = f.getName();
                            fDisplay= f.getName();

                            DirPath = dir;
                            if (!DirPath.endsWith("/")) DirPath += "/";
                            DirPath += fName;
                            file_names.add(new FileListEntry(fDisplay, DirPath, false, false, false, true));
                        }
                    }
                }
                // Adds the files the extension filter rejected as non-selectable, so they show
                // gray; e.g. filter {.jpg} in a folder holding a.jpg and b.txt lists a.jpg
                // selectable and b.txt gray. A file whose name already matches an entry's label is
                // skipped, so filtered matches don't appear twice.
                if (showAllFiles && selectableFileExtensions != null && selectableFileExtensions.length > 0) {
                    if (allFiles != null && allFiles.length > 0) {
                        for ( File f : allFiles ) {
                            if (!f.isDirectory() && !f.isHidden()) {
                                String fName, fDisplay, DirPath;
                                boolean alreadyShow = false;
                                for ( FileListEntry e : file_names ) {
                                    if (f.getName().equals(e.fileName)) {
                                        alreadyShow = true;
                                        break;
                                    }
                                }
                                if (!alreadyShow) {
                                    fName = f.getName();
                                    fDisplay = f.getName();

                                    DirPath = dir;
                                    if (!DirPath.endsWith("/")) DirPath += "/";
                                    DirPath += fName;
                                    file_names.add(new FileListEntry(fDisplay, DirPath, false, false, false, false));
                                }
                            }
                        }
                    }
                }
            }
        }
        // Folders sort before files by lower-cased label; '[..]' usually comes first among folders
        // because '.' ranks below digits and letters.
        Collections.sort(file_names);
        listView = findViewById(R.id.ListViewDirs);

        // Rebuilt from the sorted file_names so each list position matches the same file_names
        // index.
        names.clear();
        for (FileListEntry listEntry : file_names) {
            names.add(setItemColour(listEntry.fileName, listEntry.isSelectable));
        }
        // A new adapter on each fill replaces the previous list contents.
        ArrayAdapter<SpannableString> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names);
        listView.setAdapter(arrayAdapter);
        return true;
    }

    /**
     * Selectable entries are drawn black, all others gray.
     */
    private SpannableString setItemColour(String filename, boolean isSelectable) {

        if(isSelectable)
            return GlobalRoutines.setTextColour(filename, 0, Color.BLACK);
        return GlobalRoutines.setTextColour(filename, 0, Color.GRAY);
    }

    private void setSelectButtonCode() { // checks if the folder that is shown can be selected and write to it.
        // Runs on each folder change because the outcome depends on m_sCurrentPath; the click
        // handler reads m_sCurrentPath when pressed, so it returns the folder shown at that
        // moment.
        File f = new File(m_sCurrentPath);
        boolean isWriteable = FileUtilities.gotWriteAccess(f);

        // Three outcomes: picking not allowed gives a blank disabled button, a non-writable folder
        // under requireWriteAccess shows directoryReadOnly, otherwise the button is enabled with
        // the caller's text or select_directory.
        if(!allowDirectoryPick) {
            selectButton.setEnabled(false);
            selectButton.setText("");
        }
        else if(!isWriteable && requireWriteAccess) {
            selectButton.setEnabled(false);
            selectButton.setText(R.string.directoryReadOnly);
        }
        else {
            selectButton.setEnabled(true);
            if (buttonText != null)
                selectButton.setText(buttonText);
            else
                selectButton.setText(R.string.select_directory);

            selectButton.setOnClickListener(v -> {
                Intent intent = new Intent();
                intent.putExtra(Constants.filePicker_selectedPath, m_sCurrentPath);
                setResult(RESULT_FIRST_USER, intent);
                finish();
            });
        }
    }

    private void showCurrentPath() { // shows the current pathname, only the part below the parent of the root path

        // Example: root /storage/emulated/0/Pictures gives shortRoot /storage/emulated/0/, so
        // /storage/emulated/0/Pictures/Trip/ loses its trailing '/' and that prefix and shows as
        // Pictures/Trip.
        String s = m_sCurrentPath;
        if (s.endsWith("/"))
            s = s.substring(0,s.length()-1);
        if (shortRoot != null && !shortRoot.isEmpty() && s.startsWith(shortRoot)) {
            s = s.substring(shortRoot.length());
        }
        textPath.setText(s);
    }
    /**
     * List entry for a file, directory or drive
     */
    public static class FileListEntry implements Comparable<FileListEntry> {
        /**
         * fileName is the shown label, bracketed for folders and '[..]' for going up, while
         * filePath holds the real path.
         */
        public final String fileName;
        public final boolean isDirectory;
        public final String filePath;
        public final boolean primaryDrive;
        public final boolean isDrive;
        public final boolean isSelectable;


        public FileListEntry(String fileName, String path, boolean isDirectory, boolean isDrive, boolean primary, boolean isSelectable) {
            this.fileName = fileName;
            this.isDirectory = isDirectory;
            this.filePath = path;
            this.primaryDrive = primary;
            this.isDrive = isDrive;
            this.isSelectable = isSelectable;
        }

        @Override
        public int compareTo(FileListEntry e) {
            // Folders and drives sort before files; within each group entries compare
            // case-insensitively by label.
            if (this.isDirectory == e.isDirectory)
                return this.fileName.toLowerCase().compareTo(e.fileName.toLowerCase());
            else if (!this.isDirectory)
                return 1;
            else {
                return -1;
            }
        }
    }
}
