/*
 * Dialog with three password fields (original, new, confirm) and a positive and a negative button.
 * Either button first calls the registered listener and then dismisses the dialog, so the listener
 * must read the fields or call changePasswordPositive inside its callback. changePasswordPositive
 * returns a code for the first failed check. setClear empties the fields for another try.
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

public class BltcDialogChangePassword extends Dialog implements View.OnClickListener{

    /**
     * Each callback gets the clicked button, and the dialog dismisses itself right after the
     * callback returns.
     */
    public interface OnButtonClickListener{
        abstract void onPositiveButtonClick(View v);

        abstract void onNegativeButtonClick(View v);
    }

    private EditText mOriginalPwd;
    private EditText mNewPwn;
    private EditText mConfirmPwd;

    private Context mContext;
    private Runnable mRunnablePositive = null;
    private Runnable mRunnableNegative = null;
    private Button mButtonPostive, mButtonNegative;
    private OnButtonClickListener mListener = null;
    private EditText mDeviceNameEdt;


    public BltcDialogChangePassword(@NonNull Context context) {
        super(context);
        initial(context);
    }

    private void initial(Context context) {
        mContext = context;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_bltc_change_password);
        // A transparent window background leaves only the layout's own drawing visible.
        this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        mOriginalPwd = (EditText) this.findViewById(R.id.gateway_setting_change_password_original);
        mNewPwn = (EditText) this.findViewById(R.id.new_password);
        mConfirmPwd = (EditText) this.findViewById(R.id.confirm_password);
        mButtonPostive = (Button) this.findViewById(R.id.dialog_bltc_button_positive);
        mButtonNegative = (Button) this.findViewById(R.id.dialog_bltc_button_negative);
        mButtonPostive.setOnClickListener(this);
        mButtonNegative.setOnClickListener(this);

        // A touch outside does not close the dialog, so input is not lost by a stray tap.
        this.setCanceledOnTouchOutside(false);
    }


    public void setOnButtonClickListener(OnButtonClickListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.dialog_bltc_button_negative:
                // The listener is optional; the dialog is dismissed either way.
                if (mListener != null){
                    mListener.onNegativeButtonClick(v);
                }

                dismiss();
                break;
            case R.id.dialog_bltc_button_positive:
                if (mListener != null){
                    mListener.onPositiveButtonClick(v);
                }

                dismiss();
                break;
        }
    }

    /**
     * Codes: 1 a field is empty, 2 a field has fewer than 8 chars, 3 new equals original, 4 new
     * differs from confirm, 5 all checks passed. Checks run in that order and the first failure
     * wins: original "abcdefgh", new "abc" and confirm "abcd" give 2 although new and confirm also
     * differ.
     */
    public int changePasswordPositive()
    {
        String _original_str = mOriginalPwd.getText().toString();
        String _new_str = mNewPwn.getText().toString();
        String  _confirm_str = mConfirmPwd.getText().toString();

        char[] asciiPwdOriginal = _original_str.toCharArray();
        char[] asciiPwdNew      = _new_str.toCharArray();
        char[] asciiPwdConfirm  = _confirm_str.toCharArray();

        // Length is the count of Java chars in each field's text.
        int length_original = asciiPwdOriginal.length;
        int length_new = asciiPwdNew.length;
        int length_confirm = asciiPwdConfirm.length;

        // Only the lengths are logged, not the passwords.
        ShowMessenge.DbgLog(getClass().getSimpleName(), "Ori: " + length_original + ", New: "
                + length_new + ", Confirm: " + length_confirm);

        if (_original_str.equals("") || _new_str.equals("") || _confirm_str.equals(""))
        {
            //欄位內有空白
            return 1;
        }
        else if(length_original < 8 || length_new < 8 || length_confirm < 8)
        {
            //ASCII碼長度不足8，(ASCII碼一個字長度為1)
            return 2;
        }
        else if (_original_str.equals(_new_str))
        {
            //舊密碼與改變後的密碼相同
            return 3;
        }
        else if (!_new_str.equals(_confirm_str))
        {
            //新密碼與確認密碼不同
            return 4;
        }
        else
        {
            //欄位檢查通過
            return 5;
        }
    }
    public void setClear()
    {
        mNewPwn.setText("");
        mConfirmPwd.setText("");
        mOriginalPwd.setText("");
        // Makes the original field focusable again so the user can start the next try there.
        mOriginalPwd.setFocusableInTouchMode(true);
        mOriginalPwd.setFocusable(true);
    }
    public void setDeviceName(String name){
        mDeviceNameEdt.setText(name);
    }

    public String getDevieceName() {
        return mDeviceNameEdt.getText().toString();
    }

    /**
     * Returns the raw text with no checks; call changePasswordPositive first to validate it.
     */
    public String getOriginalPassword(){
        return mOriginalPwd.getText().toString();
    }

    public String getNewPassword(){
        return mNewPwn.getText().toString();
    }
}
