/*
 * Shows a series of messages one after another in a single dialog. offer appends a title, message
 * and button label to a first-in, first-out queue. show displays the first entry, and each button
 * press replaces the texts with the next entry; once the queue is empty, the next press dismisses
 * the dialog. For example, after offering A and B, show displays A, one press shows B, and the
 * next press closes the dialog.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.Queue;

import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.Util.BltcUtil;

public class BltcDialogQueueMessage extends Dialog implements View.OnClickListener
{
    /**
     * One queued entry. All three of its fields are copied into the views when it is polled.
     */
    private class DataSet
    {
        String title;
        String message;
        String buttonName;
    }

    private Context mContext;
    private Button mButtonPostive;
    private TextView mTitle;
    private TextView mMessage;

    private BltcDialogMessage.OnButtonClickListener mListener = null;
    private Queue<DataSet> mQueueDataSet = new LinkedList<>();

    public BltcDialogQueueMessage(@NonNull Context context)
    {
        super(context);
        init(context);
    }

    private void init(Context context)
    {
        mContext = context;

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_bltc_message);
        this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        mTitle = (TextView) findViewById(R.id.dialog_bltc_title);
        mMessage = (TextView)findViewById(R.id.dialog_bltc_message);

        mButtonPostive = (Button)findViewById(R.id.dialog_bltc_button_positive);
        mButtonPostive.setOnClickListener(this);

        this.setCanceledOnTouchOutside(false);

        // This default label stays only until the first polled entry replaces it with its own
        // button name.
        mButtonPostive.setText(BltcUtil.getStringResource(R.string.button_confirm));
    }

    @Override
    public void onClick(View view)
    {
        switch(view.getId())
        {
            case R.id.dialog_bltc_button_positive:
                // Show the next queued message, or close when none are left
                if(mQueueDataSet.isEmpty() == true)
                {
                    dismiss();
                }
                else
                {
                    poll();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Entries may be added while the dialog is showing; they appear on later button presses.
     */
    public void offer(String title, String msg, String button)
    {
        DataSet data = new DataSet();
        data.title = title;
        data.message = msg;
        data.buttonName = button;

        mQueueDataSet.offer(data);
    }

    private void poll()
    {
        // On an empty queue the views keep whatever they last showed.
        if(mQueueDataSet.isEmpty() == true)
        {
            return;
        }
        DataSet data = mQueueDataSet.poll();

        mTitle.setText(data.title);
        mMessage.setText(data.message);
        mButtonPostive.setText(data.buttonName);
    }

    @Override
    public void show()
    {
        // The showing check stops a repeated show call from taking the next entry off the queue
        // before the current one has been seen.
        if(isShowing() == false)
        {
            poll();
            super.show();
        }
    }
}
