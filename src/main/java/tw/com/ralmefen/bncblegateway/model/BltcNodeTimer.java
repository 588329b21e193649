/*
 * Describes a node or group timer with a start event and an end event. Each event carries an
 * operation, an alarm id, a weekday bitmask, a Unix time and a text date-time. Week mode is on
 * when either bitmask is non-zero. weekSelectStart and weekSelectEnd unpack the masks into seven
 * flags each. getStartTime and getEndTime split the text into month, day, hour and minute, and
 * toString prints those fields too.
 */
package tw.com.ralmefen.bncblegateway.model;

public class BltcNodeTimer {
    /**
     * These are operation codes for mStartOp and mEndOp: opEmpty and opDel are negative, and the
     * other three run from 0 to 2.
     */
    public static final int opEmpty = -1;
    public static final int opDel = -2;
    public static final int opLoadScene = 2;
    public static final int opPowerOff = 0;
    public static final int opPowerOn = 1;
    /**
     * These are weekday bits, from Sunday in bit 0 up to Saturday in bit 6, so a mask of 0x41
     * selects Sunday and Saturday.
     */
    public static final byte Sun = (byte) (1 << 0);
    public static final byte Mon = (byte) (1 << 1);
    public static final byte Tur = (byte) (1 << 2);
    public static final byte Wed = (byte) (1 << 3);
    public static final byte Thr = (byte) (1 << 4);
    public static final byte Fri = (byte) (1 << 5);
    public static final byte Sat = (byte) (1 << 6);
    /**
     * These are indexes into the four-element arrays returned by getStartTime and getEndTime.
     */
    public static final int STR_MONTH = 0;
    public static final int STR_DAY = 1;
    public static final int STR_HOUR = 2;
    public static final int STR_MINUTE = 3;
    public static final int MAX_TIMER = 4;
    public static final int TIMER_COUNT_MAX = 8;
    /**
     * mStartTime and mEndTime start empty, so the time getters return empty fields until a time is
     * set.
     */
    public String mTimerName = "";
    public int mTimerId;
    public boolean mEnable;
    public boolean mIsGroup;
    public int mMeshId = 0;
    public byte mStartW;
    public String mStartWeek;
    public int mStartAlarmId;
    public long mStartUnixtime;
    public String mStartTime = "";
    public String mEndTime = "";
    public int mStartOp;
    public byte mEndW;
    public String mEndWeek;
    public long mEndUnixtime;
    public int mEndAlarmId;
    public int mEndOp;
    public int mSceId;

    @Override
    public String toString() {
        // Calls getStartTime and getEndTime once per printed field, so both time strings must be
        // empty or in the form those getters parse.
        String ret = "NodeTimer:\n";
        ret += "mTimerId: " + mTimerId + "\n";
        ret += "mTimerName: " + mTimerName + "\n";
        ret += "mEnable: " + mEnable + "\n";
        ret += "mIsGroup: " + mIsGroup + "\n";
        ret += "mMeshId: " + mMeshId + "\n";
        ret += "WeekMode: " + isWeekMode() + "\n";
        ret += "mStartAlarmId: " + mStartAlarmId + "\n";
        ret += "mStartOp: " + mStartOp + "\n";
        ret += "mStartW: " + mStartW + "\n";
        ret += "mStartWeek: " + mStartWeek + "\n";
        ret += "mStartUnixtime: " + mStartUnixtime + "\n";
        ret += "mStartTime: " + mStartTime + "\n";
        ret += "mStartMonth: " + getStartTime()[0] + "\n";
        ret += "mStartDay: " + getStartTime()[1] + "\n";
        ret += "mStartHour: " + getStartTime()[2] + "\n";
        ret += "mStartMinute: " + getStartTime()[3] + "\n";
        ret += "mEndAlarmId: " + mEndAlarmId + "\n";
        ret += "mEndOp: " + mEndOp + "\n";
        ret += "mEndW: " + mEndW + "\n";
        ret += "mEndWeek: " +  mEndWeek + "\n";
        ret += "mEndUnixtime: " + mEndUnixtime + "\n";
        ret += "mEndTime: " +  mEndTime + "\n";
        ret += "mEndMonth: " + getEndTime()[0] + "\n";
        ret += "mEndDay: " + getEndTime()[1] + "\n";
        ret += "mEndHour: " + getEndTime()[2] + "\n";
        ret += "mEndMinute: " + getEndTime()[3] + "\n";
        ret += "mSceId: " + mSceId + "\n";
        return ret;
    }

    public  boolean isWeekMode() {
        // This is false only when both masks are zero; one day set in either mask turns week mode
        // on.
        return !((mStartW == 0) && (mEndW == 0));
    }

    public boolean[] weekSelectStart() {
        // Entry i is true when bit i of mStartW is set. For mStartW = 0x06, entries 1 and 2 (Mon
        // and Tur) are true and the rest stay false.
        boolean[] selected = {false, false, false, false, false, false, false};
        byte week = mStartW;
        for (byte i = 0; i < 7; i++) {
            switch (i) {
                case 0:
                    if ((week & Sun) != 0)
                        selected[0] = true;
                    break;
                case 1:
                    if ((week & Mon) != 0)
                        selected[1] = true;
                    break;
                case 2:
                    if ((week & Tur) != 0)
                        selected[2] = true;
                    break;
                case 3:
                    if ((week & Wed) != 0)
                        selected[3] = true;
                    break;
                case 4:
                    if ((week & Thr) != 0)
                        selected[4] = true;
                    break;
                case 5:
                    if ((week & Fri) != 0)
                        selected[5] = true;
                    break;
                case 6:
                    if ((week & Sat) != 0)
                        selected[6] = true;
                    break;
                default:
                    break;
            }
        }
        return  selected;
    }

    public boolean[] weekSelectEnd() {
        // Unpacks mEndW the same way weekSelectStart unpacks mStartW.
        boolean[] selected = {false, false, false, false, false, false, false};
        byte week = mEndW;
        for (byte i = 0; i < 7; i++) {
            switch (i) {
                case 0:
                    if ((week & Sun) != 0)
                        selected[0] = true;
                    break;
                case 1:
                    if ((week & Mon) != 0)
                        selected[1] = true;
                    break;
                case 2:
                    if ((week & Tur) != 0)
                        selected[2] = true;
                    break;
                case 3:
                    if ((week & Wed) != 0)
                        selected[3] = true;
                    break;
                case 4:
                    if ((week & Thr) != 0)
                        selected[4] = true;
                    break;
                case 5:
                    if ((week & Fri) != 0)
                        selected[5] = true;
                    break;
                case 6:
                    if ((week & Sat) != 0)
                        selected[6] = true;
                    break;
                default:
                    break;
            }
        }
        return  selected;
    }

    public String[] getStartTime() {
        String[] str = {"", "", "", "" };
        // An empty mStartTime leaves all four fields empty. Any other value must be a date and a
        // time separated by a space. The date splits on slashes, with month and day in its second
        // and third parts, and the time splits on colons into hour and minute. For yyyy/03/15
        // 08:30 the result is 03, 15, 08, 30.
        if (!mStartTime.equals("")) {
            String date = mStartTime.split(" ")[0];
            String time = mStartTime.split(" ")[1];
            str[STR_MONTH] = date.split("/")[1];
            str[STR_DAY] = date.split("/")[2];
            str[STR_HOUR] = time.split(":")[0];
            str[STR_MINUTE] = time.split(":")[1];
        }
        return str;
    }



    public String[] getEndTime() {
        String[] str = {"", "", "", "" };
        // Parses mEndTime into month, day, hour and minute in the same way getStartTime parses
        // mStartTime.
        if (!mEndTime.equals("")) {
            String date = mEndTime.split(" ")[0];
            String time = mEndTime.split(" ")[1];
            str[STR_MONTH] = date.split("/")[1];
            str[STR_DAY] = date.split("/")[2];
            str[STR_HOUR] = time.split(":")[0];
            str[STR_MINUTE] = time.split(":")[1];
        }
        return str;
    }

    public boolean isTimerNameLegal(String name) {
        // Rejects null, empty and names that start with a space; spaces later in the name are
        // allowed.
        if (name == null) {
            return false;
        }
        if (name.isEmpty()) {
            return false;
        }
        return (name.charAt(0) != ' ');
    }
}
