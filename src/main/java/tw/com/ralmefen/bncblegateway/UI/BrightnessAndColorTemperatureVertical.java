/*
 * Binds two VerticalSeekBars for brightness and colour temperature from a layout, and reports
 * their values to one OnChangedListener and their presses and releases to one
 * OnTouchEventListener. Sending is driven by raw touches: ACTION_DOWN on a bar starts a Timer that
 * resends that bar's latest progress every 500 ms, and ACTION_UP or ACTION_CANCEL stops it and
 * sends the value once more. The seek bar listeners only clamp negative progress to 0 and store it
 * in the field the timer reads. Both values are sent as raw progress, and initView must run before
 * any method that uses the bars.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Timer;
import java.util.TimerTask;

import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;
import tw.com.ralmefen.bncblegateway.model.VerticalSeekBar;

public class BrightnessAndColorTemperatureVertical implements View.OnTouchListener {
    private OnChangedListener mListener = null;
    private OnTouchEventListener mEventListener = null;
    private View subLayout = null;
    private VerticalSeekBar seekBarBrightness = null;
    private VerticalSeekBar seekBarTemperature = null;
    private Context context;
    private int brightness;
    private int temperature;

    int brightnessMini = 0;
    int brightnessMax = 0;
    /**
     * Latest brightness progress; written on the UI thread by the listener and onTouch, and read
     * by the brightness timer thread.
     */
    private int brightnessProgress = 0;
    /**
     * Resends temperature; non-null from ACTION_DOWN on the temperature bar until ACTION_UP or
     * ACTION_CANCEL.
     */
    private Timer senderTimer = null;
    private int temperatureProgress = 0;
    /**
     * Plays the same role for the brightness bar.
     */
    private Timer brSenderTimer = null;

    /**
     * Must run before the setters and getters, which dereference the bars looked up here; both ids
     * must resolve to VerticalSeekBar or the casts throw.
     */
    public void initView(LinearLayout mSubLayout) {
        subLayout = mSubLayout;
        context = subLayout.getContext();

        seekBarBrightness = (VerticalSeekBar) subLayout.findViewById(R.id.seek_bar_brightness);
        // This listener only records progress; the sending is done from onTouch.
        seekBarBrightness.setOnSeekBarChangeListener(brBarChangeListener);
        seekBarBrightness.setThumbOffset(0);
        // onTouch returns false, so the bar still processes the touch after this class sees it.
        seekBarBrightness.setOnTouchListener(this);

        seekBarTemperature = (VerticalSeekBar) subLayout.findViewById(R.id.seek_bar_color_temperature);
        seekBarTemperature.setOnSeekBarChangeListener(ctBarChangeListener);
        seekBarTemperature.setThumbOffset(0);
        seekBarTemperature.setOnTouchListener(this);
    }

    private VerticalSeekBar.OnSeekBarChangeListener ctBarChangeListener = new VerticalSeekBar.OnSeekBarChangeListener(){
        @Override
        public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser) {
            // Only user-driven changes are stored.
            if(fromUser)
            {
                onValueChange(seekBar, seekBar.getProgress(), true);
            }
        }
        @Override
        public void onStartTrackingTouch(VerticalSeekBar seekBar) {
            // A negative progress is stored as 0, so -3 becomes 0 and the timer sends 0.
            if(seekBar.getProgress()<0)
                temperatureProgress = 0;
            else temperatureProgress = seekBar.getProgress();
        }
        @Override
        public void onStopTrackingTouch(VerticalSeekBar seekBar) {
            // Stores the final clamped value; the last send itself happens in onTouch on ACTION_UP
            // or ACTION_CANCEL.
            int ct = seekBar.getProgress();
            if (ct < 0) ct = 0;
            temperatureProgress = ct;
        }
        // Clamps and stores only; showBubble is not read.
        private void onValueChange(VerticalSeekBar seekBar, int progress, boolean showBubble)
        {
            int ct = progress;
            if (ct < 0) ct = 0;
            temperatureProgress = ct;
        }
    };
    /**
     * Mirrors the temperature listener for brightness; the progress is stored as the brightness
     * value with no mapping to another range.
     */
    private VerticalSeekBar.OnSeekBarChangeListener brBarChangeListener = new VerticalSeekBar.OnSeekBarChangeListener(){
        @Override
        public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser) {
            if(fromUser)
            {
                onValueChange(seekBar, seekBar.getProgress(), true);
            }
        }
        @Override
        public void onStartTrackingTouch(VerticalSeekBar seekBar) {
            int br = seekBar.getProgress();
            if (br < 0) br = 0;
            brightnessProgress = br;

        }
        @Override
        public void onStopTrackingTouch(VerticalSeekBar seekBar) {
            int br = seekBar.getProgress();
            if (br < 0) br = 0;
            brightnessProgress = br;
        }

        private void onValueChange(VerticalSeekBar seekBar, int progress, boolean showBubble)
        {
            int br = progress;
            if (br < 0) br = 0;

            brightnessProgress = br;
        }

    };


    public void setOnChangedListener(OnChangedListener listener){
        mListener = listener;
    }


    /**
     * Called both from the brightness Timer thread and from onTouch on the UI thread, so the
     * listener receives calls on either thread.
     */
    private void brightnessChanged(int brightness) {
        this.brightness = brightness;
        if(mListener != null){
            mListener.brightnessChanged(brightness);
        }
    }


    /**
     * Like brightnessChanged, this is called from the temperature timer thread and from onTouch.
     */
    private void temperatureChanged(int temperature){
        this.temperature = temperature;
        if(mListener != null){
            mListener.temperatureChanged(temperature);
        }
    }

    /**
     * The value is set directly as progress and is not clamped; the listener is not called.
     */
    public void setBrightness(int brightness){
        this.brightness = brightness;
        seekBarBrightness.setProgressAndThumb(brightness);
    }




    /**
     * Clamps to 0..100 (150 becomes 100) before setting the bar; the listener is not called.
     */
    public void setTemperature(int itemp){
        if(itemp>100)itemp=100;
        if(itemp<0)itemp=0;
        temperature = itemp;
        seekBarTemperature.setProgressAndThumb(temperature);
    }


    @Override
    public boolean onTouch(View view, MotionEvent motion) {

        switch (motion.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Each bar owns its own timer field, so both bars can be held at the same time
                // without cancelling each other.
                switch (view.getId()) {
                    case R.id.seek_bar_brightness:
                        // Cancels a leftover sender so at most one brightness timer runs.
                        if(brSenderTimer!=null)
                        {
                            brSenderTimer.cancel();
                            brSenderTimer = null;
                        }

                        // Seeded from the bar without the negative clamp that the listeners apply;
                        // later listener calls overwrite it.
                        brightnessProgress = seekBarBrightness.getProgress();

                        // resend the current brightness every 500 ms while the bar is held
                        brSenderTimer = new Timer();
                        // run() executes on the Timer's background thread, so the listener is
                        // called off the UI thread. The first tick fires immediately and sends
                        // the bar's progress at the press. After that it repeats every 500 ms.
                        brSenderTimer.scheduleAtFixedRate(new TimerTask() {
                            @Override
                            public void run() {
                                brightnessChanged(brightnessProgress);
                            }
                        },0,500);
                        if(mEventListener!=null){
                            mEventListener.Event(BrightnessAndColorTemperature.TouchEvent.BRIGHTNESS_BAR_DOWN);
                        }
                        break;

                    case R.id.seek_bar_color_temperature:
                        // Follows the same sequence as the brightness case: cancel any old timer,
                        // seed from the bar, then resend every 500 ms, starting at once on the
                        // timer thread.
                        if (senderTimer != null) {
                            senderTimer.cancel();
                            senderTimer = null;
                        }

                        temperatureProgress = seekBarTemperature.getProgress();

                        senderTimer = new Timer();
                        senderTimer.scheduleAtFixedRate(new TimerTask() {
                            @Override
                            public void run() {
                                temperatureChanged(temperatureProgress);
                            }
                        }, 0, 500);

                        if(mEventListener!=null){
                            mEventListener.Event(BrightnessAndColorTemperature.TouchEvent.TEMPERATURE_BAR_DOWN);
                        }
                        break;

                }
                break;

            case MotionEvent.ACTION_MOVE:
                break;

            // UP and CANCEL both end the hold the same way, so every DOWN that started a timer
            // also stops it.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                switch (view.getId()) {
                    case R.id.seek_bar_brightness:
                        // Cancelling before the final send stops further ticks after it, though
                        // cancel does not interrupt a tick already running.
                        if(brSenderTimer!=null)
                        {
                            brSenderTimer.cancel();
                            brSenderTimer = null;
                        }

                        ShowMessenge.DbgLog(this.getClass().getSimpleName(), "br stopTracking brightness: " + brightnessProgress);
                        // Makes the final send with the value the listener last stored, followed
                        // by the UP event.
                        brightnessChanged(brightnessProgress);
                        if(mEventListener!=null){
                            mEventListener.Event(BrightnessAndColorTemperature.TouchEvent.BRIGHTNESS_BAR_UP);
                        }
                        break;

                    case R.id.seek_bar_color_temperature:
                        if(senderTimer!=null)
                        {
                            senderTimer.cancel();
                            senderTimer = null;
                        }

                        // The log shows the temperature field, which holds the value sent before
                        // this call.
                        ShowMessenge.DbgLog(this.getClass().getSimpleName(), "ct stopTracking temperature: " + temperature);
                        temperatureChanged(temperatureProgress);
                        if(mEventListener!=null){
                            mEventListener.Event(BrightnessAndColorTemperature.TouchEvent.TEMPERATURE_BAR_UP);
                        }
                        break;

                }
                break;

        }
        // Returning false leaves the touch to the bar's own handling.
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
        /**
         * Uses the horizontal class's TouchEvent enum, so both variants report the same event
         * values.
         */
        public void Event(BrightnessAndColorTemperature.TouchEvent e);
    }

    public void setEditable(boolean motion) {

        seekBarBrightness.setEnabled(motion);
        seekBarTemperature.setEnabled(motion);
    }

    public void setVisibility(int visibility) {
        subLayout.setVisibility(visibility);
        seekBarBrightness.setVisibility(visibility);
        seekBarTemperature.setVisibility(visibility);
    }

    public void setCtVisibility(int visibility) {
        seekBarTemperature.setVisibility(visibility);
    }

    /**
     * Uses the same progress scale as setBrightness, since that value is set as progress directly.
     */
    public int getBrightness() {
        return seekBarBrightness.getProgress();
    }

    public int getCT() {
        return seekBarTemperature.getProgress();
    }

    /**
     * Its body is empty, so calling it changes nothing for these bars.
     */
    public void setBrightnessBubbleOff() {
    }
}
