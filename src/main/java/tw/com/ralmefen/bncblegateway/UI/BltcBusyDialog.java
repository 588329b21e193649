/*
 * Modal progress dialog with no title, styled BltcBusyDialog, that is not closed by a touch
 * outside it. increaseProgress adds a step and wraps at the bar's max, so repeated calls cycle the
 * bar round.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Window;
import android.widget.ProgressBar;

import tw.com.ralmefen.bncblegateway.R;

public class BltcBusyDialog extends Dialog {

    private ProgressBar mProgressBusy;
    private Context mContext;

    public BltcBusyDialog(@NonNull Context context) {
        super(context, R.style.BltcBusyDialog);
        init(context);
    }

    private void init(Context context){
        mContext = context;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_bltc_busy);
        mProgressBusy = (ProgressBar) this.findViewById(R.id.progress_busy);
        mProgressBusy.getMax();

        this.setCanceledOnTouchOutside(false);
    }

    public void setProgress(int progress){
        mProgressBusy.setProgress(progress);
    }

    public void increaseProgress(int progress){
        int increase = mProgressBusy.getProgress() + progress;
        // Wraps by subtracting max once: with max 100, progress 90 and a step of 20, 110 is stored
        // as 10.
        if (increase >= mProgressBusy.getMax()){
            increase -= mProgressBusy.getMax();
        }
        mProgressBusy.setProgress(increase);
    }
}
