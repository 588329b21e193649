/*
 * Offers a year, month and day picker made of three NumberPickers, plus a Calendar that tracks the
 * chosen year and month. The constructor builds the views, seeds the Calendar, sizes the day
 * picker to that month and centres the year range on the given year. A change of year or month
 * moves the Calendar and resizes the day picker; the day picker has no listener of its own.
 * Confirm passes the three picker values, with the month zero-based as in Calendar, to the
 * OnDateSetListener and then dismisses; cancel only dismisses.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.shawnlin.numberpicker.NumberPicker;

import java.util.Calendar;

import tw.com.ralmefen.bncblegateway.R;

public class BltcDialogDatePicker extends Dialog
{
    private String TAG = getClass().getSimpleName();
    private Context mContext;

    private Button mButtonPostive;
    private Button mButtonNegative;
    private TextView mTitle;

    private NumberPicker mPickerYear;
    private NumberPicker mPickerMonth;
    private NumberPicker mPickerDay;

    private Calendar mCalendar;
    private String[] displayMonth;

    public OnDateSetListener mDateSetListener;

    /**
     * month is zero-based, matching Calendar.MONTH and the 0–11 month picker. listener may be
     * null, in which case confirm only closes the dialog.
     */
    public BltcDialogDatePicker(@NonNull Context context, @Nullable OnDateSetListener listener, int year, int month, int dayOfMonth)
    {
        super(context);
        // init must run first, because setPickerDayRange and the setValue calls below use the
        // pickers it looks up.
        init(context);
        mDateSetListener = listener;

        mCalendar = Calendar.getInstance();
        mCalendar.set(year, month, dayOfMonth);
        setPickerDayRange();
        // The year range is centred on the start year with two years on each side, so 2020 gives
        // 2018–2022. This replaces the 2001–2005 range set in init, and the values are set after
        // the ranges so each one falls inside them.
        updateYearRange(year - 2, year + 2);
        mPickerYear.setWrapSelectorWheel(false);

        mPickerYear.setValue(year);
        mPickerMonth.setValue(month);
        mPickerDay.setValue(dayOfMonth);
    }

    // Limits the day picker to the days of the calendar's current month
    private void setPickerDayRange()
    {
        // Works on mCalendar directly, so it leaves the calendar's day at the month's last day;
        // the change listener resets the day to 1 before moving the month or year. February 2024
        // gives a range of 1–29, and April gives 1–30.
        Calendar cal = mCalendar;
        int first = cal.getActualMinimum(Calendar.DAY_OF_MONTH);
        cal.set(Calendar.DAY_OF_MONTH, first);
        first = cal.get(Calendar.DAY_OF_MONTH);
        mPickerDay.setMinValue(first);

        int last = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        cal.set(Calendar.DAY_OF_MONTH, last);
        last = cal.get(Calendar.DAY_OF_MONTH);
        mPickerDay.setMaxValue(last);
    }

    private void init(Context context)
    {
        mContext = context;

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_bltc_date_picker_orange);
        this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        mButtonPostive = (Button)findViewById(R.id.dialog_bltc_button_positive);
        mButtonPostive.setOnClickListener(onClickListener);
        mButtonPostive.setText(mContext.getString(R.string.button_confirm));

        mButtonNegative = (Button)findViewById(R.id.dialog_bltc_button_negative);
        mButtonNegative.setOnClickListener(onClickListener);
        mButtonNegative.setText(mContext.getString(R.string.button_cancel));

        mPickerYear = (NumberPicker)findViewById(R.id.picker_year);
        mPickerYear.setMinValue(2001);
        mPickerYear.setMaxValue(2005);

        // The month picker's range 0–11 maps index i to the i-th label in this array.
        displayMonth = mContext.getResources().getStringArray(R.array.array_month_simple);
        mPickerMonth = (NumberPicker)findViewById(R.id.picker_month);
        mPickerMonth.setMinValue(0);
        mPickerMonth.setMaxValue(11);
        mPickerMonth.setDisplayedValues(displayMonth);

        mPickerDay = (NumberPicker)findViewById(R.id.picker_day);
        mPickerDay.setMinValue(1);
        mPickerDay.setMaxValue(30);

        mTitle = (TextView) findViewById(R.id.dialog_bltc_title);
        // Only the year and month pickers are listened to, since only they change how many days
        // the day picker offers.
        mPickerYear.setOnValueChangedListener(mValueChangeListener);
        mPickerMonth.setOnValueChangedListener(mValueChangeListener);
    }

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
        if(mDateSetListener != null)
        {
            // The values are read straight from the pickers, not from mCalendar, so the day is
            // whatever the day picker shows.
            mDateSetListener.onDateSet(this, mPickerYear.getValue(),
                    mPickerMonth.getValue(), mPickerDay.getValue());
        }
        dismiss();
    }

    private void clickNegative()
    {
        dismiss();
    }

    public void setTitle(String title)
    {
        mTitle.setText(title);
    }

    private void updateYearRange(int min, int max)
    {
        mPickerYear.setMinValue(min);
        mPickerYear.setMaxValue(max);
    }

    private NumberPicker.OnValueChangeListener
            mValueChangeListener = new NumberPicker.OnValueChangeListener()
    {
        @Override
        public void onValueChange(NumberPicker numberPicker, int old, int current)
        {
            switch (numberPicker.getId())
            {
                case R.id.picker_month:
                    // Reset the day first so the month does not roll over into the next one
                    mCalendar.set(Calendar.DAY_OF_MONTH, 1);
                    mCalendar.set(Calendar.MONTH, mPickerMonth.getValue());
                    setPickerDayRange();
                    break;

                case R.id.picker_year:
                    int cur_year = mPickerYear.getValue();
                    // Resetting the day to 1 keeps a leap day from rolling over: without it, 29
                    // February 2024 with the year set to 2025 would become 1 March.
                    mCalendar.set(Calendar.DAY_OF_MONTH, 1);
                    mCalendar.set(Calendar.YEAR, cur_year);
                    // Re-centring the range, with wrap-around off, lets the user step past its
                    // edge: choosing 2022 within 2018–2022 moves the range to 2020–2024.
                    updateYearRange(cur_year - 2, cur_year + 2);
                    setPickerDayRange();
                    break;

                default:
                    break;
            }
        }
    };

    public interface OnDateSetListener
    {
        void onDateSet(BltcDialogDatePicker view, int year, int month, int dayOfMonth);
    }

    /**
     * Takes a View visibility constant. A hidden year picker keeps its value, and that value is
     * still passed to onDateSet.
     */
    public void setYearVisibilty(int visibility)
    {
        mPickerYear.setVisibility(visibility);
    }
}
