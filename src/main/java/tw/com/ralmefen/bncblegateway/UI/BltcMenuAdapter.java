/*
 * Adapts a list of BltcMenuList entries to menu rows, inflating one of three layouts according to
 * each entry's Type. Every row fills text1 with the title and text2 with the content, and an
 * optional color set through setTextColor is applied to the title. notifyData copies only the
 * content strings from a new list, matched by index, and then refreshes the view.
 */
package tw.com.ralmefen.bncblegateway.UI;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.BltcMenuList;

public class BltcMenuAdapter extends ArrayAdapter {
    private Context mContext;
    private ArrayList<BltcMenuList> menuItems;
    private LayoutInflater inflater;
    private int textColor;

    public BltcMenuAdapter(@NonNull Context context, @NonNull List objects) {
        super(context, R.layout.item_text_bottom_border, objects);
        mContext = context;
        this.menuItems = new ArrayList<BltcMenuList>();
        // Holds the caller's list object itself rather than a copy; it must be an ArrayList, or
        // the cast throws ClassCastException.
        this.menuItems = (ArrayList<BltcMenuList>)objects;
        inflater = LayoutInflater.from(mContext);
        textColor = 0;
    }

    /**
     * 建立畫面上顯示的 View
     */
    @Override
    @NonNull
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // A recycled convertView keeps its layout. getItemViewType makes sure only views of the
        // same Type are handed back here.
        View itemView = convertView;
        if (itemView == null) {
            switch (menuItems.get(position).Type) {
                case BltcMenuList.ONE_LINE:
                    itemView = inflater.inflate(R.layout.item_text_bottom_border, null);
                    break;

                case BltcMenuList.TWO_LINE:  //上方文字, 下方文字
                    itemView = inflater.inflate(R.layout.item_text_two_line, null);
                    break;

                case BltcMenuList.LIGHT_DETAIL:  //燈號列表專用
                    itemView = inflater.inflate(R.layout.item_light_detail, null);
                    break;

                default:
                    itemView = inflater.inflate(R.layout.item_text_bottom_border, null);
                    break;
            }
        }

        // Every layout chosen above must contain text1 and text2, or these lookups return null.
        TextView textTitle = (TextView)itemView.findViewById(R.id.text1);
        textTitle.setText(menuItems.get(position).mTitle);

        TextView textContent = (TextView)itemView.findViewById(R.id.text2);
        textContent.setText(menuItems.get(position).mContent);

        // A color of 0 leaves the layout's own title color unchanged.
        if (textColor != 0)
            textTitle.setTextColor(textColor);

        return itemView;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    @Override
    public int getViewTypeCount() {
        // Matches the three values, 0 to 2, that getItemViewType returns.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        switch (menuItems.get(position).Type) {
            case BltcMenuList.TWO_LINE:
                return 1;
            case BltcMenuList.LIGHT_DETAIL:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * Only mContent is copied, by index, so the new list must have at least as many entries as the
     * current one; titles and types stay as they were.
     */
    public void notifyData(@NonNull List objects) {
        ArrayList<BltcMenuList> newMenuItems = (ArrayList<BltcMenuList>)objects;
        for (int i = 0; i < menuItems.size(); i++) {
            menuItems.get(i).mContent = newMenuItems.get(i).mContent;
        }

        super.notifyDataSetChanged();
    }
}
