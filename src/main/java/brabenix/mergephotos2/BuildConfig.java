package brabenix.mergephotos2;

/**
 * The build's constants, as ACRA reads them from the class that BaseApplication hands it.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "brabenix.mergephotos2";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
}
