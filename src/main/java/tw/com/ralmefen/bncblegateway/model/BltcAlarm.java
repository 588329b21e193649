/*
 * Holds one alarm: a day-mode date or a week-mode set of weekdays, a time of day, an on or off
 * action and an enable flag. Helpers turn the month and day into display text taken from the app
 * resources.
 */
package tw.com.ralmefen.bncblegateway.model;

import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.Util.BltcUtil;

public class BltcAlarm {
    public static final int DAY_MODE = 0;
    public static final int WEEK_MODE = 1;
    public static final int ACTION_OFF = 0;
    public static final int ACTION_ON = 1;

    public int id;
    public int mode;
    public int action;
    public boolean enable;
    public int month;
    public int day;
    /**
     * Holds one flag per weekday, seven in all, and is read when mode is WEEK_MODE.
     */
    public boolean[] weekSelected = new boolean[7];
    public int hour;
    public int minute;
    public int second;

    public String getMonthString() {
        String[] months = BltcUtil.getStringArray(R.array.array_month);
        // month is 1-based, so month 1 reads months[0], while 0 or any value past the end of the
        // array gives an empty string.
        if ((month - 1 < 0) || ((month - 1) >= months.length))
            return "";
        return months[month - 1];
    }

    public String getDayString() {
        // For day 5 this gives "5" followed by the localized suffix.
        return day + BltcUtil.getStringResource(R.string.timer_day_suffix);
    }

    /**
     * The copy gets its own weekSelected array, so changing one object's days does not change the
     * other's.
     */
    @Override
    protected BltcAlarm clone() {
        BltcAlarm obj = new BltcAlarm();
        obj.id = this.id;
        obj.mode = this.mode;
        obj.action = this.action;
        obj.enable = this.enable;
        obj.month = this.month;
        obj.day = this.day;
        obj.weekSelected = this.weekSelected.clone();
        obj.hour = this.hour;
        obj.minute = this.minute;
        obj.second = this.second;
        return obj;
    }
}
