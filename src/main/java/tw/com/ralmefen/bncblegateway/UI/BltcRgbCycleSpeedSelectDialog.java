/*
 * Dialog with a seek bar that picks one of four RGB cycle speeds, each tied to a fixed bar
 * position and a duration in seconds. Moving the bar maps the raw progress to a speed, snaps the
 * bar to that speed's position and updates the duration text. The listener hears the choice only
 * when the user lets go. Callers can preset the speed with setSpeed, and timeToSpeed turns a
 * stored duration back into a speed.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import tw.com.ralmefen.bncblegateway.R;

public class BltcRgbCycleSpeedSelectDialog extends Dialog implements SeekBar.OnSeekBarChangeListener {
    public enum RgbCycleSpeed {
        FASTEST_SPEED,
        SLOW_SPEED,
        MIDDLE_SPEED,
        FAST_SPEED;
    }

    public final static int RGB_CYCLE_FASTEST_SECOND = 2;
    public final static int RGB_CYCLE_FAST_SECOND = 8;
    public final static int RGB_CYCLE_MIDDLE_SECOND = 15;
    public final static int RGB_CYCLE_SLOW_SECOND = 60;

    /**
     * Snap positions on the bar; progressToCycleSpeed splits the range at each position plus 15.
     */
    private static final int FASTEST_SPEED_PROGRESS = 4;
    private static final int FAST_SPEED_PROGRESS = 35;
    private static final int MIDDLE_SPEED_PROGRESS = 65;
    private static final int SLOW_SPEED_PROGRESS = 96;

    private SeekBar speedBar;
    private TextView textSpeedInfo;

    /**
     * Defaults to FAST_SPEED, which init applies, so a new dialog shows progress 35 and 8 seconds.
     */
    private RgbCycleSpeed currentRgbCycleSpeed = RgbCycleSpeed.FAST_SPEED;

    private Context mContext;

    public interface OnCycleSpeedChangedListener {
        void onSpeedChanged(RgbCycleSpeed RgbCycleSpeed);
    }

    private OnCycleSpeedChangedListener mListener;

    public BltcRgbCycleSpeedSelectDialog(@NonNull Context context) {
        super(context);
        init(context);
    }

    private void init(Context context)
    {
        mContext = context;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_bltc_rgb_cycle_speed_select);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        textSpeedInfo = findViewById(R.id.text_speed_info);

        speedBar = findViewById(R.id.seekBarSpeed);
        speedBar.setOnSeekBarChangeListener(this);

        // Must come after the findViewById calls, because setSpeed writes to the bar and the text.
        setSpeed(currentRgbCycleSpeed);
    }

    public int getSecond(RgbCycleSpeed rgbCycleSpeed)
    {
        int second = 0;

        switch (rgbCycleSpeed)
        {
            case FASTEST_SPEED:
                second = RGB_CYCLE_FASTEST_SECOND;
                break;
            case FAST_SPEED:
                second = RGB_CYCLE_FAST_SECOND;
                break;
            case MIDDLE_SPEED:
                second = RGB_CYCLE_MIDDLE_SECOND;
                break;
            case SLOW_SPEED:
                second = RGB_CYCLE_SLOW_SECOND;
                break;
        }

        return second;
    }

    private void updateSpeedInfo(int seconds)
    {
        String messageInfo = mContext.getResources().getString(R.string.rgb_label_rgb_cycle_duration, seconds);

        textSpeedInfo.setText(messageInfo);
    }

    public void setSpeed(RgbCycleSpeed rgbCycleSpeed)
    {
        currentRgbCycleSpeed = rgbCycleSpeed;

        //更新進度與訊息
        int progress = getProgressByCycleSpeed(currentRgbCycleSpeed);

        // When called from onProgressChanged, the snapped value maps back to the same speed. For
        // example, progress 40 gives FAST_SPEED, the bar moves to 35, and the nested call maps 35
        // to FAST_SPEED again, so nothing changes further.
        speedBar.setProgress(progress);
        updateSpeedInfo(getSecond(currentRgbCycleSpeed));
    }


    public RgbCycleSpeed timeToSpeed(int sec) {
        // Zero or negative durations fall back to FAST_SPEED; otherwise each band ends at its
        // speed's seconds. For example, 10 s is over 8 and at most 15, so it gives MIDDLE_SPEED.
        if (sec <= 0) {
            return RgbCycleSpeed.FAST_SPEED;
        } else if (sec <= RGB_CYCLE_FASTEST_SECOND) {
            return RgbCycleSpeed.FASTEST_SPEED;
        } else if (sec <= RGB_CYCLE_FAST_SECOND) {
            return RgbCycleSpeed.FAST_SPEED;
        } else if (sec <= RGB_CYCLE_MIDDLE_SECOND) {
            return RgbCycleSpeed.MIDDLE_SPEED;
        } else {
            return RgbCycleSpeed.SLOW_SPEED;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        currentRgbCycleSpeed = progressToCycleSpeed(progress);
        setSpeed(currentRgbCycleSpeed);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Because the listener is called only here, setSpeed calls and bar moves during a drag do
        // not reach it.
        if (mListener != null) mListener.onSpeedChanged(currentRgbCycleSpeed);
    }

    public int getProgressByCycleSpeed(RgbCycleSpeed cycleSpeed)
    {
        switch (cycleSpeed)
        {
            case FAST_SPEED:
                return FAST_SPEED_PROGRESS;
            case MIDDLE_SPEED:
                return MIDDLE_SPEED_PROGRESS;
            case SLOW_SPEED:
                return SLOW_SPEED_PROGRESS;
            default:
                // FASTEST_SPEED takes the default branch.
                return FASTEST_SPEED_PROGRESS;
        }
    }

    private RgbCycleSpeed progressToCycleSpeed(int progress)
    {
        // Boundaries: 0 to 19 is fastest, 20 to 49 fast, 50 to 79 middle, and 80 and up slow; each
        // snap position falls inside its own band, so snapping is stable.
        if (progress <= FASTEST_SPEED_PROGRESS + 15)
        {
            return RgbCycleSpeed.FASTEST_SPEED;
        }
        else if (progress < FAST_SPEED_PROGRESS + 15)
        {
            return RgbCycleSpeed.FAST_SPEED;
        }
        else if (progress < MIDDLE_SPEED_PROGRESS + 15)
        {
            return RgbCycleSpeed.MIDDLE_SPEED;
        }
        else
        {
            return RgbCycleSpeed.SLOW_SPEED;
        }
    }

    public void setOnCyccleSpeedChangedListener(OnCycleSpeedChangedListener listener)
    {
        mListener = listener;
    }
}
