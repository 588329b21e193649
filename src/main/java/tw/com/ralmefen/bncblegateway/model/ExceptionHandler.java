/*
 * Handles uncaught exceptions for the app. It logs the error and sets an alarm to reopen the home
 * activity one second later. It then finishes the given activity and ends the process with exit
 * code 2. Once installed for a thread, it makes a crash restart the app.
 */
package tw.com.ralmefen.bncblegateway.model;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import tw.com.ralmefen.bncblegateway.UI.BltcHomeActivity;
import tw.com.ralmefen.bncblegateway.eBEEApplication;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler defaultUEH;

    /**
     * The activity used to build the restart intent and finished before the process exits.
     */
    Activity activity;

    public ExceptionHandler(Activity a) {
        activity = a;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {

        try {
            ShowMessenge.DbgLogWarm(getClass().getSimpleName(),"ex: " + e.getMessage());
            e.printStackTrace();
            ShowMessenge.DbgLogWarm(getClass().getSimpleName(),"app crash");
            // Schedule a restart of the home activity one second after the process exits
            Intent restartIntent = new Intent(activity, BltcHomeActivity.class);
            // NEW_TASK and CLEAR_TASK start the home activity in a new task with none of the old
            // back stack.
            restartIntent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TOP|
                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Request code 0 with the home-activity intent. FLAG_IMMUTABLE stops the receiver from
            // changing the intent.
            PendingIntent pendingIntent = PendingIntent.getActivity(eBEEApplication.getApp().getBaseContext(), 0,
                    restartIntent, PendingIntent.FLAG_IMMUTABLE);
            AlarmManager mgr = (AlarmManager) eBEEApplication.getApp().getBaseContext().getSystemService(Context.ALARM_SERVICE);
            // RTC uses wall-clock time and does not wake the device, so the restart may wait until
            // the device is awake.
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pendingIntent);
            activity.finish();
            // The process has to end for the alarm to bring the app back in a new process. Exit
            // code 2 marks an abnormal end.
            System.exit(2);
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }
}
