/*
 * Shows a title and a message with a single confirm button, built from a custom layout with no
 * title bar. Pressing the button calls the listener's one method, if a listener is set, and then
 * dismisses the dialog.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import tw.com.ralmefen.bncblegateway.R;

public class BltcDialogMessage extends Dialog implements View.OnClickListener
{
    public enum BltcDialogMode
    {
        SHOW_CONFIRM,
        SHOW_MESSAGE,
        INPUT_TEXT
    }

    private Context mContext;
    private Button mButtonPostive;
    private TextView mTitle;
    private TextView mMessage;

    private OnButtonClickListener mListener = null;

    public BltcDialogMessage(@NonNull Context context)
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

        // Outside touches do not close the dialog, which leaves the button and the back key as the
        // ways out. The back key skips the listener.
        this.setCanceledOnTouchOutside(false);
    }

    public void setTitle(String title)
    {
        mTitle.setText(title);
    }

    public void setMessage(String msg)
    {
        mMessage.setText(msg);
    }

    @Override
    public void onClick(View view)
    {
        // The listener runs before dismiss, so it can still act on the dialog while it is shown.
        switch(view.getId())
        {
            case R.id.dialog_bltc_button_positive:
                if(mListener != null)
                {
                    mListener.onPositiveButtonClick(view);
                }
                dismiss();
                break;
            default:
                break;
        }
    }

    public void setOnButtonClickListener(OnButtonClickListener listener)
    {
        mListener = listener;
    }

    /**
     * Sets the label of the single button only, unlike the two-label versions in the two-button
     * dialogs.
     */
    public void setButtonName(String positiveName)
    {
        mButtonPostive.setText(positiveName);
    }
    /**
     * The queued message dialog also uses this type for its listener field.
     */
    public interface OnButtonClickListener
    {
        void onPositiveButtonClick(View view);
    }
}
