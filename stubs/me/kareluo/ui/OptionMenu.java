// Stand-in for PopupMenuView's OptionMenu: one item of the menu resource (id, title, checked state).
package me.kareluo.ui;

import android.view.MenuItem;

public class OptionMenu {
    private final int id;
    private final CharSequence title;
    private boolean checked;

    OptionMenu(MenuItem item) {
        id = item.getItemId();
        title = item.getTitle();
        checked = item.isChecked();
    }

    public int getId() {
        return id;
    }

    CharSequence getTitle() {
        return title;
    }

    boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
