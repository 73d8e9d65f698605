/*
 * Keeps a current and a selected snapper name, each paired with the SnapperInfo looked up from
 * AppPreferences when the name is set, plus one string value to pass along. setAppPrefs must run
 * before either snapper setter gets a non-empty name, since the lookup reads appPrefs.
 */
package brabenix.mergephotos2;

import androidx.lifecycle.ViewModel;

import brabenix.globalRoutines.SnapperInfo;

public class MyViewModel extends ViewModel {
    private String currentSnapper = "";
    private String selectedSnapper = "";

    private String passedValue;

    private AppPreferences appPrefs;

    private SnapperInfo currentSnapperInfo;
    private SnapperInfo selectedSnapperInfo;
    public void setAppPrefs(AppPreferences appPrefs) {
        this.appPrefs = appPrefs;
    }

    /**
     * A null or empty name stores null info without a lookup, and the name is kept as given, so
     * currentSnapper() can return null.
     */
    public void setCurrentSnapper(String snapperName) {
        currentSnapper = snapperName;
        if (snapperName != null && snapperName.length() > 0)
            currentSnapperInfo = appPrefs.getSnapperInfo(snapperName);
        else
            currentSnapperInfo = null;
    }

    public  String currentSnapper() {
        return currentSnapper;
    }

    public SnapperInfo currentSnapperInfo() {
        return currentSnapperInfo;
    }


    /**
     * Follows the same null-or-empty rule as setCurrentSnapper.
     */
    public void setSelectedSnapper(String snapperName) {
        selectedSnapper = snapperName;
        if (snapperName != null && snapperName.length() > 0)
            selectedSnapperInfo = appPrefs.getSnapperInfo(snapperName);
        else
            selectedSnapperInfo = null;
    }

    public  String selectedSnapper() {
        return selectedSnapper;
    }

    public SnapperInfo selectedSnapperInfo() {
        return selectedSnapperInfo;
    }


    public void setPassedValue(String value) {
        this.passedValue = value;
    }

    public String getPassedValue() {
        return passedValue;
    }





}
