// Stand-in for me.kareluo.ui's PopupMenuView: the items of a menu resource (inflated into the given Menu), in its
// order; show(anchor) opens a PopupWindow below the anchor with one tappable CheckedTextView per item (the item's
// id and title, checked as the item is); a tap calls onMenuClick(position, item).
package me.kareluo.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

public class PopupMenuView {
    private final Context context;
    private final List<OptionMenu> menuItems = new ArrayList<>();
    private OnMenuClickListener listener;
    private int orientation = LinearLayout.HORIZONTAL;
    private PopupWindow popupWindow;

    public PopupMenuView(Context context, int menuRes, Menu menu) {
        this.context = context;
        new MenuInflater(context).inflate(menuRes, menu);
        for (int i = 0; i < menu.size(); i++) {
            menuItems.add(new OptionMenu(menu.getItem(i)));
        }
    }

    public void setOnMenuClickListener(OnMenuClickListener listener) {
        this.listener = listener;
    }

    public List<OptionMenu> getMenuItems() {
        return menuItems;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void show(View anchor) {
        dismiss();
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(orientation);
        content.setBackgroundColor(Color.WHITE);
        TypedArray checkMark = context.obtainStyledAttributes(new int[]{android.R.attr.listChoiceIndicatorSingle});
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        for (int i = 0; i < menuItems.size(); i++) {
            OptionMenu item = menuItems.get(i);
            int position = i;
            CheckedTextView view = new CheckedTextView(context);
            view.setId(item.getId());
            view.setText(item.getTitle());
            view.setTextColor(Color.BLACK);
            view.setCheckMarkDrawable(checkMark.getDrawable(0));
            view.setChecked(item.isChecked());
            view.setPadding(padding, padding, padding, padding);
            view.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onMenuClick(position, item);
                }
            });
            content.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        checkMark.recycle();
        popupWindow = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAsDropDown(anchor);
    }

    public void dismiss() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    public interface OnMenuClickListener {
        boolean onMenuClick(int position, OptionMenu menu);
    }
}
