/*
 * Declares the typed binding for the item_gateway_binding_list layout. It holds the row's gateway
 * name label, its icon image views and its two container layouts, plus the GatewayItem that the
 * row displays. The concrete subclass implements setGateway and writes the item's values to these
 * views, while this class stores the views and the item and offers the static factories. Each
 * inflate or bind factory passes the same layout resource to ViewDataBinding.inflateInternal or
 * bind. Each one supplies the default binding component when the caller gives none, and casts the
 * result to this type.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.GatewayItem;

/**
 * Exposes the mapped views as public final fields, so callers can reach them directly without
 * looking them up.
 */
public abstract class ItemGatewayBindingListBinding extends ViewDataBinding {

    @NonNull
    public final TextView gatewayName;

    @NonNull
    public final ImageView imageBT;

    @NonNull
    public final ImageView imageGatewayView;

    @NonNull
    public final ImageView imageItemRemove;

    @NonNull
    public final ImageView imagePower;

    @NonNull
    public final ImageView imageRecList;

    @NonNull
    public final ImageView imageRecord;

    @NonNull
    public final ImageView imageSetting;

    @NonNull
    public final ImageView imageWifi;

    @NonNull
    public final RelativeLayout layoutItem;

    @NonNull
    public final RelativeLayout layoutItemRemove;

    /**
     * Holds the item last passed to setGateway; getGateway returns it as is, so it is null before
     * any item is set.
     */
    @Bindable
    protected GatewayItem mGateway;

    /**
     * The eleven views arrive already resolved from the inflated tree and are only assigned here,
     * in parameter order.
     */
    protected ItemGatewayBindingListBinding(Object _bindingComponent, View _root, int _localFieldCount, TextView gatewayName, ImageView imageBT, ImageView imageGatewayView, ImageView imageItemRemove, ImageView imagePower, ImageView imageRecList, ImageView imageRecord, ImageView imageSetting, ImageView imageWifi, RelativeLayout layoutItem, RelativeLayout layoutItemRemove) {
        super(_bindingComponent, _root, _localFieldCount);
        this.gatewayName = gatewayName;
        this.imageBT = imageBT;
        this.imageGatewayView = imageGatewayView;
        this.imageItemRemove = imageItemRemove;
        this.imagePower = imagePower;
        this.imageRecList = imageRecList;
        this.imageRecord = imageRecord;
        this.imageSetting = imageSetting;
        this.imageWifi = imageWifi;
        this.layoutItem = layoutItem;
        this.layoutItemRemove = layoutItemRemove;
    }

    public abstract void setGateway(@Nullable GatewayItem gateway);

    @Nullable
    public GatewayItem getGateway() {
        return mGateway;
    }

    @NonNull
    public static ItemGatewayBindingListBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Uses the default binding component; the caller chooses the parent and whether to attach.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ItemGatewayBindingListBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
        // When attachToRoot is false the parent only supplies layout params, and the row view
        // comes back unattached.
        return (ItemGatewayBindingListBinding) ViewDataBinding.inflateInternal(inflater, R.layout.item_gateway_binding_list, root, attachToRoot, bindingComponent);
    }


    @NonNull
    public static ItemGatewayBindingListBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ItemGatewayBindingListBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object bindingComponent) {
        // With no parent, the root element's layout params are not applied and the view stays
        // detached, so the caller must add it to a hierarchy.
        return (ItemGatewayBindingListBinding) ViewDataBinding.inflateInternal(inflater, R.layout.item_gateway_binding_list, null, false, bindingComponent);
    }

    public static ItemGatewayBindingListBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ItemGatewayBindingListBinding bind(@NonNull View view, @Nullable Object bindingComponent) {
        // The cast holds only for views inflated from item_gateway_binding_list.
        return (ItemGatewayBindingListBinding) bind(bindingComponent, view, R.layout.item_gateway_binding_list);
    }

}
