/*
 * Shows a two-button confirmation dialog with a title and a message, built from a custom layout
 * with no system title bar. Callers set the texts and button labels, register an
 * OnButtonClickListener, then show it. The dialog handles both button clicks itself in onClick,
 * passes each one to the listener if one is set, and then dismisses.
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

public class BltcDialogConfirm extends Dialog implements View.OnClickListener
{
    private Context mContext;
    private Button mButtonPostive;
    private Button mButtonNegative;
    private TextView mTitle;
    private TextView mMessage;

    private Runnable mRunnablePositive = null;
    private Runnable mRunnableNegative = null;
    private OnButtonClickListener mListener = null;

    public BltcDialogConfirm(@NonNull Context context)
    {
        super(context);
        init(context);
    }

    private void init(Context context)
    {
        mContext = context;

        // The no-title feature must be requested before setContentView, because requesting it
        // afterwards throws at runtime.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_bltc_confirm);
        // A transparent window background lets the layout draw its own shape instead of the
        // default dialog frame.
        this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        mTitle = (TextView) findViewById(R.id.dialog_bltc_title);
        mMessage = (TextView)findViewById(R.id.dialog_bltc_message);

        mButtonPostive = (Button)findViewById(R.id.dialog_bltc_button_positive);
        mButtonNegative = (Button)findViewById(R.id.dialog_bltc_button_negative);
        mButtonPostive.setOnClickListener(this);
        mButtonNegative.setOnClickListener(this);

        // Touches outside the dialog do not close it. The back key still cancels it, and that path
        // never reaches the listener.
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

    public void setButtonName(String positiveName, String negativeName)
    {
        mButtonPostive.setText(positiveName);
        mButtonNegative.setText(negativeName);
    }

    public void setOnButtonClickListener(OnButtonClickListener listener)
    {
        mListener = listener;
    }

    @Override
    public void onClick(View view)
    {
        // The two buttons are told apart by view id. The listener runs before dismiss, so it sees
        // the dialog while it is still open.
        switch(view.getId())
        {
            case R.id.dialog_bltc_button_positive:
                if(mListener != null)
                {
                    mListener.onPositiveButtonClick(view);
                }
                dismiss();
                break;

            case R.id.dialog_bltc_button_negative:
                if(mListener != null)
                {
                    mListener.onNegativeButtonClick(view);
                }
                dismiss();
                break;

            default:
                break;
        }
    }

    public interface OnButtonClickListener
    {
        void onPositiveButtonClick(View view);
        void onNegativeButtonClick(View view);
    }
}
