/*
 * Extends BubbleChatSeekBar to show and report a brightness value instead of raw progress.
 * Progress in [0, getMax()] is mapped linearly onto a brightness range read from integer
 * resources, and the bubble shows the value followed by a % sign. While the user drags, a Timer
 * resends the current brightness to one OnBrightnessChangedListener every 500 ms, and the last
 * value is sent again on release. View updates from setBrightness or from the timer are posted
 * through a Handler so they run on the thread that created the bar.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.SeekBar;

import java.util.Timer;
import java.util.TimerTask;

import tw.com.ralmefen.bncblegateway.R;

public class BrightnessBar extends BubbleChatSeekBar {
	/**
	 * While null, brightnessChanged neither notifies anyone nor updates the bubble text.
	 */
	private OnBrightnessChangedListener mOnBrightnessChangedListener = null;
	private int brightnessMini = 0;
	private int brightnessMax = 0;
    /**
     * Current brightness in the mapped range; written on the UI thread by drags and setBrightness,
     * and read by the timer thread.
     */
    private int brightness;
    /**
     * Created with the constructing thread's Looper, so posted Runnables run on that thread.
     */
    private Handler handler = new Handler();

    public BrightnessBar(Context context) {
		super(context);
		// Range bounds are loaded before init so the mapping methods can use them.
		brightnessMini = getResources().getInteger(R.integer.brightness_mini_value);
		brightnessMax = getResources().getInteger(R.integer.brightness_max_value);
		init(context);
	}

	public BrightnessBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		brightnessMini = getResources().getInteger(R.integer.brightness_mini_value);
		brightnessMax = getResources().getInteger(R.integer.brightness_max_value);
		init(context);
	}

	public BrightnessBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		brightnessMini = getResources().getInteger(R.integer.brightness_mini_value);
		brightnessMax = getResources().getInteger(R.integer.brightness_max_value);
		init(context);
	}

	public void setOnBrightnessChangedListener(OnBrightnessChangedListener listener) {
		mOnBrightnessChangedListener = listener;
	}

	private void init(Context context)
	{
		setDisplayMode(BubbleChatDisplayMode.AlwaysOn);
		// Installs this bar's own listener, which maps and sends values; outside code gets them
		// through setOnBrightnessChangedListener.
		super.setOnSeekBarChangeListener(onSeekBarChangeListener);
	}

	/**
	 * Converts on the caller's thread and applies on the handler thread; setProgress from code
	 * does not reach onValueChange, so the listener is not called.
	 */
	public void setBrightness(final int brightness){
        final int progress = brightnessToProgress(brightness);
        handler.post(new Runnable() {
            @Override
            public void run() {
                BrightnessBar.this.brightness = brightness;
                setProgress(progress);
                setBubbleText(Integer.toString(brightness) + "%");
            }
        });
    }

    // maps brightness in [brightnessMini, brightnessMax] linearly onto [0, getMax()]
    private int brightnessToProgress(int brightness) {
	    if(brightness < brightnessMini) brightness = brightnessMini;
	    if(brightness > brightnessMax) brightness = brightnessMax;
        // With a range of 10 to 100 and getMax() of 255, brightness 55 gives 45 / 90 * 255 =
        // 127.5, truncated to 127.
        return (int) ((double)(brightness - brightnessMini) / (double)(brightnessMax - brightnessMini) * (double)(getMax()));
    }

	/**
	 * Works as the inverse of brightnessToProgress, rounded by adding 0.5 before the cast:
	 * progress 127 with the same range gives 127 / 255 * 90 + 10 + 0.5 = 55.32, so 55, the value
	 * that produced it.
	 */
	private int progressToBrightness(int progress) {
		int max=getMax();
		if(progress<0)progress=0;
		if(progress>max)progress=max;

        // These locals shadow the fields but read the same resources, so the bounds match.
        int brightnessMini = getResources().getInteger(R.integer.brightness_mini_value);
        int brightnessMax = getResources().getInteger(R.integer.brightness_max_value);
		double factor = (double) progress / (double) max;
		double brightness = factor * (double)(brightnessMax - brightnessMini) + (double)brightnessMini + 0.5;

		return (int)brightness;
	}

    private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if(fromUser)
            {
                onValueChange(seekBar, seekBar.getProgress(), true);
            }
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
            if(senderTimer!=null)
            {
                senderTimer.cancel();
                senderTimer = null;
            }

            // resend the current brightness every 500 ms while dragging
            senderTimer = new Timer();
            // The first tick runs at once and sends the brightness as it stood when the drag
            // began, since the field is not recomputed from progress here.
            senderTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the timer thread; the bubble text update inside brightnessChanged is
                    // posted back through the handler.
                    brightnessChanged(brightness);
                }
            },0,500);
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
			if(senderTimer!=null)
            {
                senderTimer.cancel();
                senderTimer = null;
            }

            // Sends the final value after cancelling, so a change made between ticks still reaches
            // the listener.
            brightnessChanged(brightness);
        }

		private void onValueChange(SeekBar seekBar, int progress, boolean showBubble)
		{
			// Only stores the mapped value; sending is left to the timer and onStopTrackingTouch.
			brightness = progressToBrightness(progress);
		}
	};

	private void brightnessChanged(int brightness) {
		if(mOnBrightnessChangedListener != null){
			mOnBrightnessChangedListener.onBrightnessChanged(brightness);
			setBrightnessBubbleChatText(brightness);
		}
	}

    /**
     * Posted because brightnessChanged is called from the timer thread, while the text must be set
     * on the handler's thread.
     */
    private void setBrightnessBubbleChatText(final int brightness) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                setBubbleText(Integer.toString(brightness) + "%");
            }
        });

    }

	public interface OnBrightnessChangedListener{
		void onBrightnessChanged(int brightness);
	}



    /**
     * Non-null only while a drag is being tracked; used by the listener above.
     */
    private Timer senderTimer = null;
}
