/*
 * Binds a brightness bar and a colour temperature bar found in a given layout, and reports the
 * user's changes to one OnChangedListener and each press or release of either bar to one
 * OnTouchEventListener. Brightness arrives already mapped from the BrightnessBar's own listener
 * and is forwarded as it is. Temperature is tracked here: while the bar is dragged, a Timer
 * resends the latest progress every 500 ms, and the final value is sent once more when the drag
 * ends. initView must run first, since the methods that read or change the bars use the references
 * it looks up.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import java.util.Timer;
import java.util.TimerTask;

import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BrightnessAndColorTemperature implements View.OnTouchListener {
    /**
     * Receives both brightness and temperature values; while null, changes are only stored in the
     * fields below.
     */
    private OnChangedListener mListener = null;
    /**
     * While null, onTouch still logs but reports no TouchEvent.
     */
    private OnTouchEventListener mEventListener = null;
    private View subLayout = null;
    private BrightnessBar seekBarBrightness = null;
    private BubbleChatSeekBar seekBarTemperature = null;
    private Context context;
    private int brightness;
    private int temperature;

    int brightnessMini = 0;
    int brightnessMax = 0;
    private int brightnessProgress = 0;
    /**
     * Non-null only between onStartTrackingTouch and onStopTrackingTouch of the temperature bar.
     */
    private Timer senderTimer = null;
    /**
     * Latest temperature progress from a user drag; written on the UI thread by the bar listener
     * and read by the timer thread on each tick.
     */
    private int temperatureProgress = 0;
    private Timer brSenderTimer = null;

    /**
     * Reported by onTouch: a DOWN value on ACTION_DOWN, and an UP value on ACTION_UP or
     * ACTION_CANCEL; the vertical variant reuses this enum.
     */
    public enum TouchEvent {
        BRIGHTNESS_BAR_UP,
        BRIGHTNESS_BAR_DOWN,
        TEMPERATURE_BAR_UP,
        TEMPERATURE_BAR_DOWN,
    }

    /**
     * Must be called before setBrightness, setTemperature and the getters, which dereference the
     * bars found here; the layout must hold both ids with these view types or the casts throw.
     */
    public void initView(LinearLayout mSubLayout) {
        subLayout = mSubLayout;
        context = subLayout.getContext();

        seekBarBrightness = (BrightnessBar) subLayout.findViewById(R.id.seek_bar_brightness);
        seekBarBrightness.setOnBrightnessChangedListener(onBrightnessChangedListener);
        seekBarBrightness.setThumbOffset(0);
        // This class also watches raw touches; onTouch returns false, so the bar still handles the
        // drag itself.
        seekBarBrightness.setOnTouchListener(this);

        seekBarTemperature = (BubbleChatSeekBar) subLayout.findViewById(R.id.seek_bar_color_temperature);
        seekBarTemperature.setOnSeekBarChangeListener(barChangeListener);
        seekBarTemperature.setDisplayMode(BubbleChatSeekBar.BubbleChatDisplayMode.AlwaysOff);
        seekBarTemperature.setThumbOffset(0);
        seekBarTemperature.setOnTouchListener(this);
    }

    private SeekBar.OnSeekBarChangeListener barChangeListener= new SeekBar.OnSeekBarChangeListener() {
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user moves are stored; setTemperature calls setProgress from code, which
            // arrives with fromUser false and so is not sent back to the listener.
            if(fromUser)
            {
                onValueChange(seekBar, seekBar.getProgress(), true);
            }
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
            // Drops any leftover sender so only one Timer resends at a time.
            if(senderTimer!=null)
            {
                senderTimer.cancel();
                senderTimer = null;
            }

            // Seeding from the bar makes the first tick, which runs with no delay, send the value
            // at the start of the drag.
            temperatureProgress = seekBar.getProgress();

            // resend the current temperature every 500 ms while dragging
            senderTimer = new Timer();
            senderTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's own thread, so the listener is called off the UI thread.
                    temperatureChanged(temperatureProgress);
                }
            },0,500);
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
            if(senderTimer!=null)
            {
                senderTimer.cancel();
                senderTimer = null;
            }

            // Sends once more after cancelling, so a value reached between ticks is not lost: with
            // ticks at 0 and 500 ms, a move to 60 at 700 ms and a release at 800 ms, only this
            // call delivers 60.
            temperatureChanged(temperatureProgress);
        }

        // Only records the progress; the showBubble argument is not read.
        private void onValueChange(SeekBar seekBar, int progress, boolean showBubble)
        {
            temperatureProgress = progress;
        }
    };

	/**
	 * BrightnessBar already maps progress to brightness and runs its own resend timer, so its
	 * value is just forwarded.
	 */
	private BrightnessBar.OnBrightnessChangedListener onBrightnessChangedListener = new BrightnessBar.OnBrightnessChangedListener() {
		@Override
		public void onBrightnessChanged(int brightness) {
			brightnessChanged(brightness);
		}
	};

    public void setOnChangedListener(OnChangedListener listener){
        mListener = listener;
    }


    /**
     * Called from the brightness bar's listener path, which runs on that bar's timer thread during
     * a drag.
     */
    private void brightnessChanged(int brightness) {
        this.brightness = brightness;
        if(mListener != null){
            mListener.brightnessChanged(brightness);
        }
    }

    private void temperatureChanged(int temperature){
        this.temperature = temperature;
        if(mListener != null){
            mListener.temperatureChanged(temperature);
        }
    }

    /**
     * Takes a brightness value, not a progress; the bar maps it to progress and applies it on its
     * handler thread, and the listener is not called.
     */
    public void setBrightness(int brightness){
        this.brightness = brightness;
        seekBarBrightness.setBrightness(brightness);
    }

    /**
     * Clamps to 0..100 (130 becomes 100, -5 becomes 0) and uses the result directly as progress;
     * the listener is not notified.
     */
    public void setTemperature(int itemp){
        if(itemp>100)itemp=100;
        if(itemp<0)itemp=0;
        temperature = itemp;
        seekBarTemperature.setProgress(temperature);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motion) {

        switch (motion.getAction()) {
            case MotionEvent.ACTION_DOWN:
                ShowMessenge.DbgLog(this.getClass().getSimpleName(), "Down");
                switch (view.getId()) {
                    case R.id.seek_bar_brightness:
                        if(mEventListener!=null){
                            mEventListener.Event(TouchEvent.BRIGHTNESS_BAR_DOWN);
                        }
                        break;

                    case R.id.seek_bar_color_temperature:
                        if(mEventListener!=null){
                            mEventListener.Event(TouchEvent.TEMPERATURE_BAR_DOWN);
                        }
                        break;

                }
                break;

            // Moves are ignored here; progress during a drag is tracked by the seek bar listener.
            case MotionEvent.ACTION_MOVE:
                break;

            // CANCEL is treated like UP, so each reported DOWN is followed by an UP.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                ShowMessenge.DbgLog(this.getClass().getSimpleName(), "Up");
                switch (view.getId()) {
                    case R.id.seek_bar_brightness:
                        if(mEventListener!=null){
                            mEventListener.Event(TouchEvent.BRIGHTNESS_BAR_UP);
                        }
                        break;

                    case R.id.seek_bar_color_temperature:
                        if(mEventListener!=null){
                            mEventListener.Event(TouchEvent.TEMPERATURE_BAR_UP);
                        }
                        break;

                }
                break;

        }
        // Returning false lets the event continue to the bar's own touch handling; true would stop
        // the bar from tracking the finger.
        return false;
    }

    public void setOnTouchEventListener(OnTouchEventListener listener){
        mEventListener = listener;
    }

    public interface OnChangedListener {
        public void brightnessChanged(int brightness);
        public void temperatureChanged(int temperature);
    }

    public interface OnTouchEventListener{
        public void Event(TouchEvent e);
    }

    public void setEditable(boolean motion) {

        seekBarBrightness.setEnabled(motion);
        seekBarTemperature.setEnabled(motion);
    }

    /**
     * Hides or shows the layout and both bars together.
     */
    public void setVisibility(int visibility) {
        subLayout.setVisibility(visibility);
        seekBarBrightness.setVisibility(visibility);
        seekBarTemperature.setVisibility(visibility);
    }

    /**
     * Changes only the temperature bar and leaves the brightness bar as it is.
     */
    public void setCtVisibility(int visibility) {
        seekBarTemperature.setVisibility(visibility);
    }

    /**
     * Returns the bar's raw progress in [0, getMax()], not the brightness value that setBrightness
     * takes and maps.
     */
    public int getBrightness() {
        return seekBarBrightness.getProgress();
    }

    /**
     * Uses the same scale as setTemperature, since that value is set directly as progress.
     */
    public int getCT() {
       return seekBarTemperature.getProgress();
    }

    /**
     * Switches off the brightness bar's bubble, which BrightnessBar turns on when it is created.
     */
    public void setBrightnessBubbleOff() {
        seekBarBrightness.setDisplayMode(BubbleChatSeekBar.BubbleChatDisplayMode.AlwaysOff);
    }
}
