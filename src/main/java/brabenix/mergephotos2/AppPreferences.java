/*
 * Persists the app's settings in one private SharedPreferences file. It caches the two URI
 * strings, the two path strings and the user name in static fields, so each is read from storage
 * at most once per process. Every access goes first through setSharedPreferences, which opens the
 * file lazily from the application context, so BaseApplication must already be created before any
 * call. Lists are flattened into one |-separated string. Per-user settings live under a
 * "settings_" + name key, while a separate "users" key holds the list of names. Stored empty
 * strings are handed to callers as null.
 */
package brabenix.mergephotos2;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;

import brabenix.globalRoutines.SnapperInfo;

public class AppPreferences
{
    private static final String APP_SHARED_PREFS = "brabenix.mergePhotos2_preferences"; // name of the file to save to
    /**
     * Opened on first use and then shared by all methods; the single editor below is reused for
     * every write.
     */
    private static SharedPreferences appSharedPrefs; // stored preferences
    private static SharedPreferences.Editor prefsEditor; // editor for the stored preferences

    /**
     * Cached copies of stored values: null means not yet loaded, while an empty string means
     * loaded but unset.
     */
    private static String sourceUri = null;
    private static String sourcePath = null;
    private static String targetUri = null;
    private static String targetPath = null;
    private static String userName = null;

    /**
     * Returns "" rather than null for a missing key, which the getters rely on when they call
     * isEmpty.
     */
    private static String getAppPreference(String key)
    {
        setSharedPreferences();
        return appSharedPrefs.getString(key, "");
    }

    /*
     * Set a string saved preference. If value is blank don't set it unless key exists
     */
    private static void setAppPreference(String key, String value)
    {
        setSharedPreferences();
        // Writing a blank value to a key that already exists is how a stored value gets cleared;
        // commit writes synchronously before returning.
        if ((value != null && !value.isEmpty()) || appSharedPrefs.contains(key))
        {
            prefsEditor.putString(key, value);
            prefsEditor.commit();
        }
    }

    // Save an array to the preferences. Lines are stored as one long string with
    // a | between each line. A null string is stored as "". If the array is
    // null an empty string is stored
    private static void setPrefArray(String key, String[] values)
    {
        setSharedPreferences();
        StringBuilder value;
        value = new StringBuilder();
        if (values != null)
        {
            for (int i = 0; i < values.length; i++)
            {    // for each preference
                String oneValue = values[i];

                if (oneValue != null)
                {
                    value.append(oneValue);
                }

                // Example: {"a", null, "c"} becomes "a||c". A value that itself contains | would
                // be read back as extra entries.
                if (i != (values.length - 1)) value.append("|");    // if not the last one add a divider
            }
        }

        setAppPreference(key, value.toString());
    }

    private static String[] getPrefArray(String key)
    {
        setSharedPreferences();
        String prefValue;

        prefValue = getAppPreference(key);
        // A missing key or an empty stored string gives an empty array, never null.
        if (prefValue.isEmpty())
        {
            return new String[]{};
        }

        // The escaped pattern matches a literal |, and TextUtils.split keeps empty pieces, so
        // "a||c" gives three entries with an empty middle one.
        return TextUtils.split(prefValue, "\\|");
    }

    // Save an Arraylist of strings to the preferences. Lines are stored as one long string with
    // a | between each line. A null string is stored as ""
    private static void setPrefArrayList(String key, ArrayList<String> values)
    {
        setSharedPreferences();
        StringBuilder value;
        value = new StringBuilder();
        if (values!= null)
        {
            for (int i = 0; i < values.size(); i++)
            {    // for each preference
                String oneValue = values.get(i);

                if (oneValue != null)
                {
                    value.append(oneValue);
                }
                if (i != (values.size() - 1)) value.append("|");    // if not the last one add a divider
            }
        }

        setAppPreference(key, value.toString());
    }

    private static void setSharedPreferences()
    {
        if (appSharedPrefs == null)
        {
            // Uses the static application context, which stays null until BaseApplication.onCreate
            // has run.
            appSharedPrefs = BaseApplication.getAppContext().getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
            prefsEditor = appSharedPrefs.edit();
        }
    }

    // app.sourceUri
    public static void setSourceUri(String sourceUri)
    {
        setAppPreference("sourceUri", sourceUri);
        AppPreferences.sourceUri = sourceUri;
    }

    // app.targetUri
    public static void setTargetUri(String targetUri)
    {
        setAppPreference("targetUri", targetUri);
        AppPreferences.targetUri = targetUri;
    }

    public static String sourceUri()
    {
        if (sourceUri == null)
        {
            // Loads the stored value and passes it through the setter, which caches it; the
            // write-back only happens if the value is non-empty or the key already exists.
            setSourceUri(getAppPreference("sourceUri"));
        }
        // Unset is reported as null, e.g. a stored "" or a missing key both return null.
        if (sourceUri.isEmpty())
        {
            return null;
        }
        return sourceUri;
    }

    public static String targetUri()
    {
        if (targetUri == null)
        {
            // Same lazy load and write-back as sourceUri.
            setTargetUri(getAppPreference("targetUri"));
        }
        if (targetUri.isEmpty())
        {
            return null;
        }
        return targetUri;
    }
    // app.targetPath
    public static void setTargetPath(String targetPath)
    {
        setAppPreference("targetPath", targetPath);
        AppPreferences.targetPath = targetPath;
    }

    public static String targetPath()
    {
        if (targetPath == null)
        {
            // Same lazy load and write-back as sourceUri.
            setTargetPath(getAppPreference("targetPath"));
        }
        if (targetPath.isEmpty())
        {
            return null;
        }
        return targetPath;
    }

    // app.sourcePath
    public static void setSourcePath(String sourcePath)
    {
        setAppPreference("sourcePath", sourcePath);
        AppPreferences.sourcePath = sourcePath;
    }

    public static String sourcePath()
    {
        if (sourcePath == null)
        {
            setSourcePath(getAppPreference("sourcePath"));
        }
        if (sourcePath.isEmpty())
        {
            return null;
        }
        return sourcePath;
    }

    /**
     * Rebuilds the whole list and rewrites it, keeping the existing order and appending the name
     * only when it is absent, so a repeated save adds no duplicate.
     */
    private static void addToUserList(String userName)
    {
        String [] users = getUserList();
        if (users == null)
        {
            ArrayList<String> valueslist = new ArrayList<>();
            valueslist.add(userName);
            AppPreferences.setPrefArrayList("users", valueslist);
        }
        else
        {
            boolean userFound = false;
            ArrayList<String> valueslist = new ArrayList<>();
            for (String user : users)
            {
                valueslist.add(user);
                if (user.equals(userName))
                {
                    userFound = true;
                }
            }
            if (!userFound)
            {
                valueslist.add(userName);
            }
            AppPreferences.setPrefArrayList("users", valueslist);
        }
    }

    private static void removeFromUserList(String userName)
    {
        String [] users = getUserList();
        if (users != null)
        {
            boolean userFound = false;
            ArrayList<String> valueslist = new ArrayList<>();
            for (String user : users)
            {
                valueslist.add(user);
                if (user.equals(userName))
                {
                    userFound = true;
                }
            }
            if (userFound)
            {
                // remove(Object) drops only the first matching entry; the list is rewritten even
                // when the name was not present.
                valueslist.remove(userName);
            }
            AppPreferences.setPrefArrayList("users", valueslist);
        }
    }

    public static String[] getUserList()
    {
        return getPrefArray("users");
    }
    public static void setUserSettings(String user, int day, int hour, int minute, String serial )
    {
        String [] values = new String[5];
        values[0] = user;
        values[1] = Integer.toString(day);
        values[2] = Integer.toString(hour);
        values[3] = Integer.toString(minute);
        values[4] = serial;
        // Example: ("ann", 1, 2, 30, "X1") stores "ann|1|2|30|X1" under settings_ann. The field
        // order here is the index order getSnapperInfo reads.
        setPrefArray("settings_"+user, values);
        addToUserList(user);
    }
    public static void deleteUserSettings(String user)
    {
        // Seven blanks are stored as "||||||", so the key keeps a non-empty value. Reading it back
        // gives seven empty fields, which getSnapperInfo turns into zero offsets.
        String [] values = new String[7];
        values[0] = "";
        values[1] = "";
        values[2] = "";
        values[3] = "";
        values[4] = "";
        values[5] = "";
        values[6] = "";
        setPrefArray("settings_"+user, values);
        removeFromUserList(user);
    }
    public static void setUserName(String userName)
    {
        setAppPreference("userName", userName);
        AppPreferences.userName = userName;
    }

    public static String getUserName()
    {
        if (userName == null)
        {
            // Unlike the path and URI getters, this caches the loaded value without writing it
            // back.
            userName = getAppPreference("userName");
        }
        if (userName.isEmpty())
        {
            return null;
        }
        return userName;
    }
    public static SnapperInfo getSnapperInfo(String user)
    {
        SnapperInfo snapperInfo = new SnapperInfo();
        // Fields are indexed as in setUserSettings. A missing or empty field falls back to 0 or
        // "", and a non-numeric offset makes Integer.parseInt throw NumberFormatException.
        String [] values = getPrefArray("settings_"+user);

        snapperInfo.userName = user;
        if (values != null && values.length >=2 && ! values[1].isEmpty())
        {
            snapperInfo.dayOffset = Integer.parseInt(values[1]);
        }
        else
        {
            snapperInfo.dayOffset = 0;
        }
        if (values != null && values.length >=3 && ! values[2].isEmpty())
        {
            snapperInfo.hourOffset = Integer.parseInt(values[2]);
        }
        else
        {
            snapperInfo.hourOffset = 0;
        }
        if (values != null && values.length >=4 && ! values[3].isEmpty())
        {
            snapperInfo.minuteOffset = Integer.parseInt(values[3]);
        }
        else
        {
            snapperInfo.minuteOffset = 0;
        }
        if (values != null && values.length >=5 && ! values[4].isEmpty())
        {
            snapperInfo.serialNumber = values[4];
        }
        else
        {
            snapperInfo.serialNumber = "";
        }
        // Only all-zero offsets count as invalid: "ann|0|0|5|" gives minuteOffset 5 and
        // gotValidOffset true, while a serial number alone leaves it false.
        if (snapperInfo.dayOffset == 0 && snapperInfo.hourOffset == 0 && snapperInfo.minuteOffset == 0)
        {
            snapperInfo.gotValidOffset = false;
        }
        else
        {
            snapperInfo.gotValidOffset = true;
        }
        return snapperInfo;
    }

    public static boolean userExists(String userName)
    {
        String [] settings = AppPreferences.getPrefArray("settings_"+userName);
        // Never saved gives no fields; deleteUserSettings leaves the name field blank.
        if (settings.length == 0 || settings[0].isEmpty())
        {
            return false;
        }
        else
        {
            return true;
        }
    }

}
