/*
 * Progress dialog with no title and a message line, not closed by a touch outside it. setMessage
 * looks up the message view on each call, so the text can be set or changed at any time after
 * construction. increaseProgress wraps at the bar's max.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import tw.com.ralmefen.bncblegateway.R;

public class BltcBusyMessageDialog extends Dialog {

    private ProgressBar mProgressBusy;
    private Context mContext;
    private TextView message;

    public BltcBusyMessageDialog(@NonNull Context context) {
        super(context, R.style.BltcBusyDialog);
        init(context);
    }

    private void init(Context context){
        mContext = context;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_bltc_busy_message_dialog);
        mProgressBusy = (ProgressBar) this.findViewById(R.id.progress_busy);
        mProgressBusy.getMax();

        this.setCanceledOnTouchOutside(false);
    }

    public void setMessage(String string){
        message = findViewById(R.id.busy_message);
        // Later calls replace the text shown rather than add to it.
        message.setText(string);
    }

    public void setProgress(int progress){
        mProgressBusy.setProgress(progress);
    }

    public void increaseProgress(int progress){
        int increase = mProgressBusy.getProgress() + progress;
        // Example: max 100, progress 95 and a step of 10 give 105, stored as 5.
        if (increase >= mProgressBusy.getMax()){
            increase -= mProgressBusy.getMax();
        }
        mProgressBusy.setProgress(increase);
    }
}
