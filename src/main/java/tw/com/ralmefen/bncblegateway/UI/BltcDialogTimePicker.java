/*
 * Lets the user pick an hour and a minute with two NumberPickers in a custom dialog. The
 * constructor builds the views and then sets the initial values. Confirm passes the current picker
 * values to the OnTimeSetListener and dismisses, while cancel only dismisses.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.shawnlin.numberpicker.NumberPicker;

import tw.com.ralmefen.bncblegateway.R;

public class BltcDialogTimePicker extends Dialog
{
    private Context mContext;

    private Button mButtonPostive;
    private Button mButtonNegative;
    private TextView mTitle;

    private NumberPicker mPickerHour;
    private NumberPicker mPickerMinute;

    public OnTimeSetListener mTimeSetListener;

    /**
     * hour must be 0–23 and minute 0–59, the ranges init gives the pickers. listener may be null,
     * in which case confirm only closes the dialog.
     */
    public BltcDialogTimePicker(@NonNull Context context, OnTimeSetListener listener, int hour, int minute)
    {
        super(context);
        // init must come before the setValue calls, because it looks up the pickers and sets their
        // ranges.
        init(context);
        mTimeSetListener = listener;

        mPickerHour.setValue(hour);
        mPickerMinute.setValue(minute);
    }

    private void init(Context context)
    {
        mContext = context;

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The no-title request must come before setContentView.
        this.setContentView(R.layout.dialog_bltc_time_picker_orange);
        this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        mButtonPostive = (Button)findViewById(R.id.dialog_bltc_button_positive);
        mButtonPostive.setOnClickListener(onClickListener);
        mButtonPostive.setText(mContext.getString(R.string.button_confirm));

        mButtonNegative = (Button)findViewById(R.id.dialog_bltc_button_negative);
        mButtonNegative.setOnClickListener(onClickListener);
        mButtonNegative.setText(mContext.getString(R.string.button_cancel));

        mPickerHour = (NumberPicker)findViewById(R.id.picker_hour);
        mPickerHour.setMinValue(0);
        mPickerHour.setMaxValue(23);

        mPickerMinute = (NumberPicker)findViewById(R.id.picker_minute);
        mPickerMinute.setMinValue(0);
        mPickerMinute.setMaxValue(59);

        // No title text is set here; setTitle fills it in.
        mTitle = (TextView) findViewById(R.id.dialog_bltc_title);
    }

    /**
     * One click handler serves both buttons, which it tells apart by view id.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            switch(view.getId())
            {
                case R.id.dialog_bltc_button_positive:
                    clickPositive();
                    break;

                case R.id.dialog_bltc_button_negative:
                    clickNegative();
                    break;

                default:
                    break;
            }
        }
    };

    private void clickPositive()
    {
        if(mTimeSetListener != null)
        {
            // The hour is on a 24-hour scale, so 2 PM arrives as 14.
            mTimeSetListener.onTimeSet(this, mPickerHour.getValue(),
                                             mPickerMinute.getValue());
        }
        dismiss();
    }

    private void clickNegative()
    {
        // Cancel passes nothing to the listener.
        dismiss();
    }

    public void setTitle(String title)
    {
        mTitle.setText(title);
    }

    /**
     * Called on confirm only, with the dialog itself as the first argument.
     */
    public interface OnTimeSetListener
    {
        void onTimeSet(BltcDialogTimePicker view, int hourOfDay, int minute);
    }
}
