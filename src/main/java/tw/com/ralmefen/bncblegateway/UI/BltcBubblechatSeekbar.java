/*
 * Wraps the BubbleChatSeekBar found in the given LinearLayout, with its bubble always shown and no
 * thumb offset. Progress, range and bubble text calls go straight to that bar. Every progress
 * change, from the user or from setProgress, is passed to the OnChangeListener if one is set;
 * touch start and stop are ignored.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import tw.com.ralmefen.bncblegateway.R;

public class BltcBubblechatSeekbar {

    private OnChangeListener onChangeListener;
    private Context context;
    private View subLayout;
    private BubbleChatSeekBar bubbleChatSeekBar;

    public void setOnChangeListener(OnChangeListener onChangeListener) {
        this.onChangeListener = onChangeListener;
    }

    public interface OnChangeListener {
        void OnChangeListener(int value);
    }

    public BltcBubblechatSeekbar(LinearLayout linearLayout) {
        subLayout = linearLayout;
        context = linearLayout.getContext();
        // The layout must hold a view with id bubblechat_seekbaar for the calls below to work.
        bubbleChatSeekBar = linearLayout.findViewById(R.id.bubblechat_seekbaar);
        bubbleChatSeekBar.setOnSeekBarChangeListener(barChangeListener);
        bubbleChatSeekBar.setDisplayMode(BubbleChatSeekBar.BubbleChatDisplayMode.AlwaysOn);
        bubbleChatSeekBar.setThumbOffset(0);
    }

    public void setProgress(int value) {
        bubbleChatSeekBar.setProgress(value);
    }

    public void setMax(int value) {
        bubbleChatSeekBar.setMax(value);
    }

    @SuppressLint("NewApi")
    public void setMin(int value) {
        bubbleChatSeekBar.setMin(value);
    }

    public void setText(String value) {
        bubbleChatSeekBar.setBubbleText(value);
    }

    private SeekBar.OnSeekBarChangeListener barChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The listener is optional, and fromUser is not checked, so changes made from code are
            // reported as well.
            if (onChangeListener != null) {
                onChangeListener.OnChangeListener(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };
}
