/*
 * Declares the typed binding for the item_bltc_new_light_update layout. It exposes that layout's
 * check box, text container, progress bar and version label, and it keeps the NodeItem that the
 * row shows. The concrete subclass implements setLight and moves the item's values onto these
 * views. This class only stores the views and the item and supplies the static factories. Each
 * factory resolves to ViewDataBinding.inflateInternal or bind with the same layout resource, and
 * uses the default binding component when none is given.
 */
package tw.com.ralmefen.bncblegateway.databinding;

import android.databinding.Bindable;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.NodeItem;

public abstract class ItemBltcNewLightUpdateBinding extends ViewDataBinding {

    @NonNull
    public final CheckBox checkBoxNewLight;

    @NonNull
    public final LinearLayout layoutText;

    @NonNull
    public final ProgressBar lightUpdateProgress;

    @NonNull
    public final TextView versionTxv;

    /**
     * Holds the item last passed to setLight and is written only by the subclass; getLight returns
     * it as is, so it is null until an item is set.
     */
    @Bindable
    protected NodeItem mLight;

    /**
     * Each view is stored as given; the subclass takes them from the array produced when the
     * layout's views are mapped.
     */
    protected ItemBltcNewLightUpdateBinding(Object _bindingComponent, View _root, int _localFieldCount, CheckBox checkBoxNewLight, LinearLayout layoutText, ProgressBar lightUpdateProgress, TextView versionTxv) {
        super(_bindingComponent, _root, _localFieldCount);
        this.checkBoxNewLight = checkBoxNewLight;
        this.layoutText = layoutText;
        this.lightUpdateProgress = lightUpdateProgress;
        this.versionTxv = versionTxv;
    }

    public abstract void setLight(@Nullable NodeItem light);

    @Nullable
    public NodeItem getLight() {
        return mLight;
    }

    @NonNull
    public static ItemBltcNewLightUpdateBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Uses the default binding component; the caller chooses the parent and whether to attach.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ItemBltcNewLightUpdateBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
        return (ItemBltcNewLightUpdateBinding) ViewDataBinding.inflateInternal(inflater, R.layout.item_bltc_new_light_update, root, attachToRoot, bindingComponent);
    }


    @NonNull
    public static ItemBltcNewLightUpdateBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ItemBltcNewLightUpdateBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object bindingComponent) {
        // Inflates with no parent and without attaching, so the caller must add the returned root
        // view to its hierarchy.
        return (ItemBltcNewLightUpdateBinding) ViewDataBinding.inflateInternal(inflater, R.layout.item_bltc_new_light_update, null, false, bindingComponent);
    }

    public static ItemBltcNewLightUpdateBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ItemBltcNewLightUpdateBinding bind(@NonNull View view, @Nullable Object bindingComponent) {
        // The cast holds only when the view came from item_bltc_new_light_update.
        return (ItemBltcNewLightUpdateBinding) bind(bindingComponent, view, R.layout.item_bltc_new_light_update);
    }

}
