package tw.com.ralmefen.bncblegateway.UI;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.widget.LinearLayout;
import android.widget.TextView;

import tw.com.ralmefen.bncblegateway.R;

/**
 * Seven day circles (the TextViews Sun..Sat inside the layout passed to initView, index 0 = Sunday) that the user
 * toggles. A selected day is drawn as a filled circle with white text, an unselected one as plain text; while
 * disabled both use the greyed colour. initView must run before any other call.
 */
public class WeekSelectCircleIncludeLayout {
    private static final int DAYS = 7;

    private LinearLayout layout;
    private Context context;
    private final TextView[] days = new TextView[DAYS];
    private final boolean[] selected = new boolean[DAYS];
    private boolean enabled = true;
    private boolean touchEnable = true;

    public void initView(LinearLayout mLayout) {
        layout = mLayout;
        context = layout.getContext();
        for (int i = 0; i < DAYS; i++) {
            final int index = i;
            days[i] = (TextView) layout.getChildAt(i);
            days[i].setOnClickListener(v -> {
                if (touchEnable) {
                    selected[index] = !selected[index];
                    updateDay(index);
                }
            });
            updateDay(i);
        }
    }

    public void setSelected(boolean[] select) {
        for (int i = 0; i < DAYS; i++) {
            selected[i] = select[i];
            updateDay(i);
        }
    }

    public boolean isSelected(int index) {
        return selected[index];
    }

    public void setEnabled(boolean enable) {
        enabled = enable;
        for (int i = 0; i < DAYS; i++) {
            days[i].setEnabled(enable);
            updateDay(i);
        }
    }

    public void setVisibility(int visibility) {
        layout.setVisibility(visibility);
    }

    /**
     * With touch off (list rows) the days ignore taps and leave them to the row.
     */
    public void setTouchEnable(boolean enable) {
        touchEnable = enable;
        for (TextView day : days) {
            day.setClickable(enable);
        }
    }

    private void updateDay(int index) {
        TextView day = days[index];
        day.setSelected(selected[index]);
        if (selected[index]) {
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(context.getResources().getColor(enabled ? R.color.bltc_text_bright : R.color.hide));
            day.setBackground(circle);
            day.setTextColor(context.getResources().getColor(R.color.white));
        } else {
            day.setBackground(null);
            day.setTextColor(context.getResources().getColor(enabled ? R.color.bltc_text_normal : R.color.hide));
        }
    }
}
