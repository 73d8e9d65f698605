/*
 * Plain holder for a serial number, user name and time offset.
 */
package brabenix.globalRoutines;

public class SnapperInfo {
    public String serialNumber;
    public String userName;
    public int dayOffset;
    public int hourOffset;
    public int minuteOffset;
    public boolean gotValidOffset = false;
}
