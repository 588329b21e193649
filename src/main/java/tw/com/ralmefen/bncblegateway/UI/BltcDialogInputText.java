/*
 * Asks for a line of text in a dialog with a title, an edit field and two buttons. Callers may
 * prefill the field, set the labels and a listener, show the dialog, then read getInputText.
 * Clicks go only to the listener and neither button dismisses, so the listener decides when to
 * close the dialog, for example after checking the text.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import tw.com.ralmefen.bncblegateway.R;

public class BltcDialogInputText extends Dialog implements View.OnClickListener
{
    private Context mContext;
    private Button mButtonPostive;
    private Button mButtonNegative;
    private TextView mTitle;
    private EditText mInputText;

    private OnButtonClickListener mListener = null;

    public BltcDialogInputText(@NonNull Context context)
    {
        super(context);
        init(context);
    }

    private void init(Context context)
    {
        mContext = context;

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_bltc_input_text);
        this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        mTitle = (TextView) findViewById(R.id.dialog_bltc_title);
        mInputText = (EditText)findViewById(R.id.dialog_bltc_edit_text);

        mButtonPostive = (Button)findViewById(R.id.dialog_bltc_button_positive);
        mButtonNegative = (Button)findViewById(R.id.dialog_bltc_button_negative);
        mButtonPostive.setOnClickListener(this);
        mButtonNegative.setOnClickListener(this);

        // Outside touches do not close the dialog. The back key still can, and it does not call
        // the listener.
        this.setCanceledOnTouchOutside(false);
    }

    public void setTitle(String title)
    {
        mTitle.setText(title);
    }

    public void setInputText(String text)
    {
        mInputText.setText(text);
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
        // No dismiss follows either branch, so with no listener set both buttons do nothing.
        switch(view.getId())
        {
            case R.id.dialog_bltc_button_positive:
                if(mListener != null)
                {
                    mListener.onPositiveButtonClick(view);
                }
                break;

            case R.id.dialog_bltc_button_negative:
                if(mListener != null)
                {
                    mListener.onNegativeButtonClick(view);
                }
                break;

            default:
                break;
        }
    }

    public String getInputText()
    {
        // Returns the field's current text, or an empty string if nothing was typed. The text can
        // still be read inside the listener callbacks because the dialog stays open during them.
        return mInputText.getText().toString();
    }

    public interface OnButtonClickListener
    {
        void onPositiveButtonClick(View view);
        void onNegativeButtonClick(View view);
    }
}
