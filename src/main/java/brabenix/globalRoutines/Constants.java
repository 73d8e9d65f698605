package brabenix.globalRoutines;

/**
 * Intent extra keys shared by the caller and FileAndDirBrowser; both sides must use these exact
 * strings.
 */
public class Constants {
    /**
     * Top of navigation: no "[..]" entry is shown in this folder, so the list never leads above
     * it.
     */
    public static String filePicker_rootPath = "rootPath";

    // Defines start directory for file selector
    public static String filePicker_currentPath = "currentPath";

    // Defines whether the directory/file picker should be for reading or writing files
    public static String filePicker_requireWriteAccess = "requireWriteAccess";

    /**
     * Used as the activity title.
     */
    public static String filePicker_title = "title";

    // defines text to be used on button to select the directory
    public static String filePicker_buttonText = "buttonText";

    // defines whether a directory may be selected
    public static String filePicker_allowDirectoryPick = "allowDirectoryPick";

    // defines whether a file may be selected
    public static String filePicker_allowFilePick = "allowFilePick";

    // defines which file extensions may be selected
    public static String filePicker_selectableFileExtensions = "selectableFileExtensions";

    // defines whether other filetypes in the directory shall be shown also, but without the possibility to select them
    public static String filePicker_showAllFiles = "showAllFiles";

    // holds the selected directory path when the selection has been completed. This field must be retrieved in the calling function from the activity result
    public static String filePicker_selectedPath = "selectedPath";

    /**
     * Full path of the picked file, returned with result 1 (RESULT_FIRST_USER).
     */
    public static String filePicker_selectedFile = "selectedFile";


}
