package tw.com.ralmefen.bncblegateway.UI;

import android.app.Activity;
import android.databinding.DataBindingUtil;
import android.databinding.ObservableArrayList;
import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import tw.com.ralmefen.bncblegateway.databinding.ItemBltcNewLightAllBinding;
import tw.com.ralmefen.bncblegateway.databinding.ItemBltcNewLightUpdateBinding;
import tw.com.ralmefen.bncblegateway.model.NodeItem;

/**
 * Rows of the light update list. Row 0 is the "select all" row and uses item_bltc_new_light_all;
 * the others are lights and use item_bltc_new_light_update. A click on a row's check box goes to
 * the item's onClickListener.
 */
public class BltcUpdateLightAdapter extends BaseAdapter {
    private ObservableArrayList<NodeItem> lights;
    private Activity mActivity;

    public BltcUpdateLightAdapter(ObservableArrayList<NodeItem> lights, Activity activity) {
        this.lights = lights;
        mActivity = activity;
    }

    public void setUpdateLights(ObservableArrayList<NodeItem> lights) {
        this.lights = lights;
    }

    /**
     * Counts the selected lights; the "select all" row is not counted.
     */
    public int getSelectedCount() {
        int count = 0;
        for (int i = 1; i < lights.size(); i++) {
            if (lights.get(i).selected)
                count++;
        }
        return count;
    }

    @Override
    public int getCount() {
        return lights.size();
    }

    @Override
    public NodeItem getItem(int position) {
        return lights.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NodeItem light = lights.get(position);
        // A recycled view is reused only when it holds the binding this row needs.
        ViewDataBinding binding = convertView == null ? null : DataBindingUtil.getBinding(convertView);
        LayoutInflater inflater = LayoutInflater.from(mActivity);

        if (position == 0) {
            ItemBltcNewLightAllBinding allBinding;
            if (binding instanceof ItemBltcNewLightAllBinding) {
                allBinding = (ItemBltcNewLightAllBinding) binding;
            } else {
                allBinding = ItemBltcNewLightAllBinding.inflate(inflater, parent, false);
            }
            allBinding.setLight(light);
            allBinding.checkBoxNewLight.setOnClickListener(light.onClickListener);
            allBinding.executePendingBindings();
            return allBinding.getRoot();
        }

        ItemBltcNewLightUpdateBinding updateBinding;
        if (binding instanceof ItemBltcNewLightUpdateBinding) {
            updateBinding = (ItemBltcNewLightUpdateBinding) binding;
        } else {
            updateBinding = ItemBltcNewLightUpdateBinding.inflate(inflater, parent, false);
        }
        updateBinding.setLight(light);
        updateBinding.checkBoxNewLight.setOnClickListener(light.onClickListener);
        updateBinding.executePendingBindings();
        return updateBinding.getRoot();
    }
}
