/*
 * Declares the typed binding for the item_bltc_new_light_all layout. It holds that layout's one
 * check box and the NodeItem shown in it, and the concrete subclass decides how the item reaches
 * the view. Callers get an instance from the static inflate or bind factories. Each factory ends
 * in ViewDataBinding.inflateInternal or bind with the same layout resource. The caller then hands
 * the binding a NodeItem through setLight.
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

import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.NodeItem;

public abstract class ItemBltcNewLightAllBinding extends ViewDataBinding {

    @NonNull
    public final CheckBox checkBoxNewLight;

    /**
     * Holds the item last passed to setLight and is written only by the subclass; getLight returns
     * it as is, so it is null until an item is set.
     */
    @Bindable
    protected NodeItem mLight;

    /**
     * _localFieldCount is the number of observable objects the subclass tracks; the check box
     * arrives already resolved from the inflated view tree.
     */
    protected ItemBltcNewLightAllBinding(Object _bindingComponent, View _root, int _localFieldCount, CheckBox checkBoxNewLight) {
        super(_bindingComponent, _root, _localFieldCount);
        this.checkBoxNewLight = checkBoxNewLight;
    }

    public abstract void setLight(@Nullable NodeItem light);

    @Nullable
    public NodeItem getLight() {
        return mLight;
    }

    @NonNull
    public static ItemBltcNewLightAllBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Supplies the default binding component, so callers only choose the parent and whether to
        // attach.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ItemBltcNewLightAllBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
        return (ItemBltcNewLightAllBinding) ViewDataBinding.inflateInternal(inflater, R.layout.item_bltc_new_light_all, root, attachToRoot, bindingComponent);
    }


    @NonNull
    public static ItemBltcNewLightAllBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ItemBltcNewLightAllBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object bindingComponent) {
        // With no parent, the root element's layout params are not applied and the view comes back
        // detached, so the caller must add it to a hierarchy.
        return (ItemBltcNewLightAllBinding) ViewDataBinding.inflateInternal(inflater, R.layout.item_bltc_new_light_all, null, false, bindingComponent);
    }

    public static ItemBltcNewLightAllBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ItemBltcNewLightAllBinding bind(@NonNull View view, @Nullable Object bindingComponent) {
        // The cast holds only when the view was inflated from item_bltc_new_light_all.
        return (ItemBltcNewLightAllBinding) bind(bindingComponent, view, R.layout.item_bltc_new_light_all);
    }

}
