/*
 * Holds one schedule that turns a target on, off or to a scene at a start time and again at a stop
 * time. In week mode the start and stop fire on the selected weekdays. In date mode they fire on a
 * given month and day. The two conver methods turn the start or stop fields into a Calendar. clone
 * gives each copy its own weekday arrays, and compareTo orders sets by their start alarm id.
 */
package tw.com.ralmefen.bncblegateway.model;

import java.io.Serializable;
import java.util.Calendar;

import tw.com.ralmefen.bncblegateway.Util.BltcUtil;

public class BltcScheduleSet implements Serializable, Cloneable, Comparable<BltcScheduleSet> {

    /**
     * Action codes for what a schedule does when it fires.
     */
    public static final int ACTION_OFF = 0x00;
    public static final int ACTION_ON = 0x01;
    public static final int ACTION_SCENE = 0x02;

    public boolean enable = true;

    /**
     * When true, toString reports the weekday selections; when false, it reports the month and
     * day.
     */
    public boolean isWeekMode;
    public String name;

    public int startHour;
    public int startMinute;
    public int startDay;
    public int startMonth;

    public int stopHour;
    public int stopMinute;
    public int stopDay;
    public int stopMonth;

    /**
     * Each day constant is the index of that day in weekSelectStart and weekSelectStop, so SUNDAY
     * is element 0.
     */
    public static final int SUNDAY      = 0;
    public static final int MONDAY      = 1;
    public static final int TUESDAY     = 2;
    public static final int WEDNESDAT   = 3;
    public static final int THURSDAY    = 4;
    public static final int FRIDAY      = 5;
    public static final int SATURDAY    = 6;

    /**
     * Seven entries, one per weekday, all unselected at first.
     */
    public boolean[] weekSelectStart = {false, false, false, false, false, false, false};
    public boolean[] weekSelectStop = {false, false, false, false, false, false, false};

    public int alarmIdStart;
    public int alarmIdStop;
    public int sceneId;

    /**
     * Starts from the current time, so the year stays the current one. The month goes straight
     * into Calendar.MONTH, which counts from 0, so startMonth must be 0 for January. Milliseconds
     * keep their current value.
     */
    public Calendar converStartToCalendar(){
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MONTH, startMonth);
        calendar.set(Calendar.DATE, startDay);
        calendar.set(Calendar.HOUR_OF_DAY, startHour);
        calendar.set(Calendar.MINUTE, startMinute);
        calendar.set(Calendar.SECOND, 0);
        return calendar;
    }

    /**
     * Builds the stop time the same way as the start time, with the same 0-based month rule.
     */
    public Calendar converStopToCalendar(){
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MONTH, stopMonth);
        calendar.set(Calendar.DATE, stopDay);
        calendar.set(Calendar.HOUR_OF_DAY, stopHour);
        calendar.set(Calendar.MINUTE, stopMinute);
        calendar.set(Calendar.SECOND, 0);
        return calendar;
    }

    @Override
    public Object clone() throws CloneNotSupportedException{
        // super.clone copies the array references, so each array is cloned again. Without that,
        // editing a copy's weekdays would change the original too.
        BltcScheduleSet obj = (BltcScheduleSet) super.clone();
        if (weekSelectStart != null) obj.weekSelectStart = weekSelectStart.clone();
        if (weekSelectStop != null) obj.weekSelectStop = weekSelectStop.clone();
        return obj;
    }

    @Override
    public int compareTo(BltcScheduleSet o) {
        // Sets sort in ascending order of alarmIdStart: 3 against 5 gives -2, so 3 comes first.
        return this.alarmIdStart - o.alarmIdStart;
    }

    @Override
    public String toString() {
        StringBuilder strBuild = new StringBuilder();
        // Starts with Object's class-name-and-hash string, which tells instances apart in logs.
        strBuild.append(super.toString()+",");
        if(isWeekMode){
            strBuild.append(name + ",WeekMode");
            if(enable){
                strBuild.append(",enable");
            }else{
                strBuild.append(",disable");
            }
            strBuild.append("\nStart,alarmId=" + alarmIdStart);
            strBuild.append(",weekSelect="+ BltcUtil.booleanArrayToString(weekSelectStart));
            strBuild.append(",time="+startHour + ":" + startMinute);

            strBuild.append("\nStop,alarmId=" + alarmIdStop);
            strBuild.append(",weekSelect="+ BltcUtil.booleanArrayToString(weekSelectStop));
            strBuild.append(",time="+stopHour + ":" + stopMinute);

        }else{
            strBuild.append(name + ",DateMode");
            if(enable){
                strBuild.append(",enable");
            }else{
                strBuild.append(",disable");
            }
            strBuild.append("\nStart,alarmId=" + alarmIdStart);
            strBuild.append(",date,month="+startMonth + ",day="+startDay);
            strBuild.append(",time="+startHour + ":" + startMinute);

            strBuild.append("\nStop,alarmId=" + alarmIdStop);
            strBuild.append(",date,month="+stopMonth + ",day="+stopDay);
            strBuild.append(",time="+stopHour + ":" + stopMinute);
        }
        return strBuild.toString();
    }
}
