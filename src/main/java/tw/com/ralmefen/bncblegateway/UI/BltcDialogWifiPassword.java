/*
 * Collects a new Wi-Fi password, typed twice, in a two-button dialog. Clicks are passed to a
 * listener whose type is the interface of another dialog class, and either button dismisses
 * afterwards. The listener or any caller checks the fields with wifiPasswordPositive, which
 * returns a numeric result code, and reads the text with getNewPassword.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.ShowMessenge;

public class BltcDialogWifiPassword extends Dialog implements View.OnClickListener
{
    private Context mContext;
    private Button mButtonPostive;
    private Button mButtonNegative;
    private EditText mNewPwn;
    private EditText mConfirmPwd;

    private Runnable mRunnablePositive = null;
    private Runnable mRunnableNegative = null;
    private BltcDialogChangePassword.OnButtonClickListener mListener = null;

    public BltcDialogWifiPassword(@NonNull Context context)
    {
        super(context);
        initial(context);
    }

    private void initial(Context context)
    {
        mContext = context;

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_bltc_wifi_password);
        this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        mNewPwn = (EditText)findViewById(R.id.new_password);
        mConfirmPwd = (EditText)findViewById(R.id.confirm_password);

        mButtonPostive = (Button)findViewById(R.id.dialog_bltc_button_positive);
        mButtonNegative = (Button)findViewById(R.id.dialog_bltc_button_negative);
        mButtonPostive.setOnClickListener(this);
        mButtonNegative.setOnClickListener(this);

        // Outside touches do not close the dialog. The back key still can, and it does not call
        // the listener.
        this.setCanceledOnTouchOutside(false);
    }

    public void setOnButtonClickListener(BltcDialogChangePassword.OnButtonClickListener listener)
    {
        mListener = listener;
    }

    @Override
    public void onClick(View view)
    {
        // The listener runs before dismiss, so the two fields are still on screen when it checks
        // them.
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


    /**
     * The checks run in order and the first failure wins: 1 if either field is empty, 2 if either
     * is shorter than eight characters, 3 if the two differ, and 4 if all checks pass. For
     * example, "abc12345" and "abc12346" are both eight characters long, so they pass the first
     * two checks and return 3.
     */
    public int wifiPasswordPositive()
    {
        String newPassword = mNewPwn.getText().toString();
        String confirmPassword = mConfirmPwd.getText().toString();

        char[] newPwd = newPassword.toCharArray();
        char[] comfirmPwd = confirmPassword.toCharArray();
        int newPwdLen = newPwd.length;
        int comfirmPwdLen = comfirmPwd.length;
        // Logs only the two lengths, never the password text.
        ShowMessenge.DbgLog(getClass().getSimpleName(), "New: " + newPwdLen + ", Confirm: " + comfirmPwdLen);

        if(newPassword.equals("") || confirmPassword.equals("")) //if either field is empty
            return 1;
        if(newPwdLen < 8 || comfirmPwdLen < 8)
            return 2;

        if(!newPassword.equals(confirmPassword))
            return 3;

        return 4;
    }

    public interface OnButtonClickListener
    {
        void onPositiveButtonClick(View view);
        void onNegativeButtonClick(View view);
    }

    /**
     * Returns the first field's text as typed. It does not compare it with the confirm field, so
     * check with wifiPasswordPositive first.
     */
    public String getNewPassword() {
        String str_newPwd = mNewPwn.getText().toString();
        return str_newPwd;
    }

}
