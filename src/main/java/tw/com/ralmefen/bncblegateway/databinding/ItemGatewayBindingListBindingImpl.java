/*
 * Binds one GatewayItem to a gateway list row, pushing its name, device id, listeners, icons and
 * visibility flags onto the child views of a RelativeLayout root. Changes are tracked in one long
 * bitmask shared under the instance lock. setGateway and onFieldChange OR bits into it, and
 * invalidateAll resets it to the full-refresh bit. executeBindings snapshots and clears the mask,
 * then rewrites only the views whose bits are set. The item is observed through local slot 0, so
 * property notifications from a bound GatewayItem reach onFieldChange and mark bits for the next
 * pass.
 */
package tw.com.ralmefen.bncblegateway.databinding;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import tw.com.ralmefen.bncblegateway.R;
import tw.com.ralmefen.bncblegateway.model.GatewayItem;

/**
 * Bit layout of mDirtyFlags: 0x1 means the gateway reference itself changed, 0x2 through 0x2000
 * each stand for one GatewayItem property, and 0x4000 forces every view to refresh. Each view
 * update tests a mask made of its own property bit plus 0x1 and 0x4000.
 */
public class ItemGatewayBindingListBindingImpl extends ItemGatewayBindingListBinding  {

    @Nullable
    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // layout_item and image_item_remove are registered here with fixed slots 10 and 11 of the
        // twelve-entry bindings array that mapBindings fills.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.layout_item, 10);
        sViewsWithIds.put(R.id.image_item_remove, 11);
    }
    @NonNull
    private final android.widget.RelativeLayout mboundView0;
    /**
     * Starts with every bit set so the binding counts as pending before the constructor's
     * invalidateAll narrows it to 0x4000.
     */
    private long mDirtyFlags = 0xffffffffffffffffL;

    public ItemGatewayBindingListBindingImpl(@Nullable android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks root and collects twelve views into an array indexed by slot, which
        // the private constructor then unpacks.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds));
    }
    private ItemGatewayBindingListBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 is the number of observable slots this binding uses, addressed as localFieldId 0
        // by setGateway and onFieldChange. The casts must follow the superclass constructor's
        // parameter order: slot 11 (image_item_remove) goes in as an ImageView and slot 10
        // (layout_item) as a RelativeLayout.
        super(bindingComponent, root, 1
            , (android.widget.TextView) bindings[3]
            , (android.widget.ImageView) bindings[8]
            , (android.widget.ImageView) bindings[1]
            , (android.widget.ImageView) bindings[11]
            , (android.widget.ImageView) bindings[4]
            , (android.widget.ImageView) bindings[6]
            , (android.widget.ImageView) bindings[5]
            , (android.widget.ImageView) bindings[7]
            , (android.widget.ImageView) bindings[2]
            , (android.widget.RelativeLayout) bindings[10]
            , (android.widget.RelativeLayout) bindings[9]
            );
        // Clearing these tags frees every bound view's tag, which executeBindings later fills with
        // the gateway's did.
        this.gatewayName.setTag(null);
        this.imageBT.setTag(null);
        this.imageGatewayView.setTag(null);
        this.imagePower.setTag(null);
        this.imageRecList.setTag(null);
        this.imageRecord.setTag(null);
        this.imageSetting.setTag(null);
        this.imageWifi.setTag(null);
        this.layoutItemRemove.setTag(null);
        // Slot 0 is the root itself; it is kept here rather than passed to the superclass.
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Queues the first full bind; until a gateway is set, mGateway is null and every view gets
        // the defaults described in executeBindings.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Overwrites rather than ORs, because 0x4000 alone already matches every mask
                // tested in executeBindings, so pending per-property bits would add nothing.
                mDirtyFlags = 0x4000L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // True from construction until executeBindings zeroes the mask; any later setGateway
            // or property change makes it true again.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // 26: gateway
        if (26 == variableId) {
            setGateway((GatewayItem) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setGateway(@Nullable GatewayItem Gateway) {
        // Registering the item on slot 0 ties its later property notifications to onFieldChange
        // with localFieldId 0.
        updateRegistration(0, Gateway);
        this.mGateway = Gateway;
        synchronized(this) {
            // Bit 0x1 is part of every mask in executeBindings, so replacing the item refreshes
            // all views.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(26);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeGateway((GatewayItem) object, fieldId);
        }
        return false;
    }
    private boolean onChangeGateway(GatewayItem Gateway, int fieldId) {
        // Field id 0 is treated like replacing the whole item (bit 0x1), so it rebinds every view.
        // Each recognised property id maps to a single bit, for example id 25 (did) to 0x2 and id
        // 11 (is_show_remove) to 0x2000. An unknown id returns false and marks nothing.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        // did
        else if (fieldId == 25) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        // onClickListener
        else if (fieldId == 19) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        // view
        else if (fieldId == 9) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        // wifi_resId
        else if (fieldId == 14) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        // onLongClickListener
        else if (fieldId == 2) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        // power_resId
        else if (fieldId == 3) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        // event
        else if (fieldId == 13) {
            synchronized(this) {
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        // event_visibility
        else if (fieldId == 6) {
            synchronized(this) {
                    mDirtyFlags |= 0x100L;
            }
            return true;
        }
        // rec_resId
        else if (fieldId == 5) {
            synchronized(this) {
                    mDirtyFlags |= 0x200L;
            }
            return true;
        }
        // rec_visibility
        else if (fieldId == 15) {
            synchronized(this) {
                    mDirtyFlags |= 0x400L;
            }
            return true;
        }
        // bt
        else if (fieldId == 10) {
            synchronized(this) {
                    mDirtyFlags |= 0x800L;
            }
            return true;
        }
        // bt_visibility
        else if (fieldId == 18) {
            synchronized(this) {
                    mDirtyFlags |= 0x1000L;
            }
            return true;
        }
        // is_show_remove
        else if (fieldId == 11) {
            synchronized(this) {
                    mDirtyFlags |= 0x2000L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Snapshot and clear happen in one locked step, so a change arriving while views are being
        // updated sets fresh bits for the next pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // All reads use this local copy. A null item leaves every value at its default: a null
        // name, a 0 resource id for the three integer setSrc icons, INVISIBLE for the four
        // flag-driven views, and the no-connect and not-pressed drawables.
        GatewayItem rootgateway = mGateway;
        int recordVisibility = 0;
        int removeVisibility = 0;
        int btVisibility = 0;
        int rootRecList = 0;
        int rootgatewayRecResId = 0;
        int rootgatewayPower_resId = 0;
        int rootgatewayWifi_resId = 0;
        boolean rootgatewayEvent_visibility = false;
        boolean rootgatewayIs_show_remove = false;
        boolean rootgatewayBt = false;
        boolean rootgatewayEvent = false;
        boolean rootgatewayBt_visibility = false;
        boolean rootgatewayRec_visibility = false;
        java.lang.String rootgatewayDid = null;
        java.lang.String rootgatewayName = null;
        android.graphics.Bitmap rootgatewayView = null;
        android.graphics.drawable.Drawable btConnectDrawable = null;
        android.graphics.drawable.Drawable recordDrawable = null;
        android.view.View.OnClickListener rootgatewayOnClickListener = null;
        android.view.View.OnLongClickListener rootgatewayOnLongClickListener = null;

        // 0x7fff covers the fifteen bits that onFieldChange, setGateway and invalidateAll can set,
        // so properties are read only when something is dirty.
        if ((dirtyFlags & 0x7fffL) != 0) {

                // Each block below pairs one property bit with 0x1 and 0x4000. Here 0x100
                // (event_visibility) gives 0x4101, so a change to only that property reads just
                // this field and later touches only imageRecord's visibility.
                if ((dirtyFlags & 0x4101L) != 0) {
                if (rootgateway != null) {
                    // read rootgateway.event_visibility
                    rootgatewayEvent_visibility = rootgateway.event_visibility;
                }
                // The branch bits ORed in here (0x8000 and above) go into the local snapshot only,
                // never back into mDirtyFlags.
                if((dirtyFlags & 0x4101L) != 0) {
                    if(rootgatewayEvent_visibility) {
                            dirtyFlags |= 0x4000000L;
                    }
                    else {
                            dirtyFlags |= 0x2000000L;
                    }
                }
                    // INVISIBLE rather than GONE, so a hidden record icon still keeps its space in
                    // the row.
                    recordVisibility = ((rootgatewayEvent_visibility) ? (android.view.View.VISIBLE) : (android.view.View.INVISIBLE));
                }
                if ((dirtyFlags & 0x6001L) != 0) {
                if (rootgateway != null) {
                    // read rootgateway.is_show_remove
                    rootgatewayIs_show_remove = rootgateway.is_show_remove;
                }
                if((dirtyFlags & 0x6001L) != 0) {
                    if(rootgatewayIs_show_remove) {
                            dirtyFlags |= 0x10000L;
                    }
                    else {
                            dirtyFlags |= 0x8000L;
                    }
                }
                    removeVisibility = ((rootgatewayIs_show_remove) ? (android.view.View.VISIBLE) : (android.view.View.INVISIBLE));
                }
                if ((dirtyFlags & 0x4009L) != 0) {
                if (rootgateway != null) {
                    // read rootgateway.view
                    rootgatewayView = rootgateway.view;
                }
                }
                if ((dirtyFlags & 0x4801L) != 0) {
                if (rootgateway != null) {
                    // read rootgateway.bt
                    rootgatewayBt = rootgateway.bt;
                }
                if((dirtyFlags & 0x4801L) != 0) {
                    if(rootgatewayBt) {
                            dirtyFlags |= 0x1000000L;
                    }
                    else {
                            dirtyFlags |= 0x800000L;
                    }
                }
                    // A connected gateway (bt true) shows cl_bt, and any other state, including a
                    // null item, shows cl_bt_no_connect.
                    btConnectDrawable = ((rootgatewayBt) ? (getDrawableFromResource(this.imageBT, R.drawable.cl_bt)) : (getDrawableFromResource(this.imageBT, R.drawable.cl_bt_no_connect)));
                }
                if ((dirtyFlags & 0x4201L) != 0) {
                if (rootgateway != null) {
                    // read rootgateway.rec_resId
                    rootgatewayRecResId = rootgateway.rec_resId;
                }
                }
                // The did is read when either the item or the did property (0x2) changes, giving
                // mask 0x4003, and it feeds only the view tags.
                if ((dirtyFlags & 0x4003L) != 0) {
                if (rootgateway != null) {
                    // read rootgateway.did
                    rootgatewayDid = rootgateway.did;
                }
                }
                if ((dirtyFlags & 0x4081L) != 0) {
                if (rootgateway != null) {
                    // read rootgateway.event
                    rootgatewayEvent = rootgateway.event;
                }
                if((dirtyFlags & 0x4081L) != 0) {
                    if(rootgatewayEvent) {
                            dirtyFlags |= 0x40000L;
                    }
                    else {
                            dirtyFlags |= 0x20000L;
                    }
                }
                    // event true gives cl_record and false gives cl_record_nopress; the record
                    // list icon is set separately from rec_resId.
                    recordDrawable = ((rootgatewayEvent) ? (getDrawableFromResource(this.imageRecord, R.drawable.cl_record)) : (getDrawableFromResource(this.imageRecord, R.drawable.cl_record_nopress)));
                }
                if ((dirtyFlags & 0x5001L) != 0) {
                if (rootgateway != null) {
                    // read rootgateway.bt_visibility
                    rootgatewayBt_visibility = rootgateway.bt_visibility;
                }
                if((dirtyFlags & 0x5001L) != 0) {
                    if(rootgatewayBt_visibility) {
                            dirtyFlags |= 0x400000L;
                    }
                    else {
                            dirtyFlags |= 0x200000L;
                    }
                }
                    btVisibility = ((rootgatewayBt_visibility) ? (android.view.View.VISIBLE) : (android.view.View.INVISIBLE));
                }
                if ((dirtyFlags & 0x4041L) != 0) {
                if (rootgateway != null) {
                    // read rootgateway.power_resId
                    rootgatewayPower_resId = rootgateway.power_resId;
                }
                }
                // Only imagePower receives the long-click listener, whereas the click listener
                // read under 0x4005 goes to nine views.
                if ((dirtyFlags & 0x4021L) != 0) {
                if (rootgateway != null) {
                    // read rootgateway.onLongClickListener
                    rootgatewayOnLongClickListener = rootgateway.onLongClickListener;
                }
                }
                if ((dirtyFlags & 0x4401L) != 0) {
                if (rootgateway != null) {
                    // read rootgateway.rec_visibility
                    rootgatewayRec_visibility = rootgateway.rec_visibility;
                }
                if((dirtyFlags & 0x4401L) != 0) {
                    if(rootgatewayRec_visibility) {
                            dirtyFlags |= 0x100000L;
                    }
                    else {
                            dirtyFlags |= 0x80000L;
                    }
                }
                    rootRecList = ((rootgatewayRec_visibility) ? (android.view.View.VISIBLE) : (android.view.View.INVISIBLE));
                }
                if ((dirtyFlags & 0x4011L) != 0) {
                if (rootgateway != null) {
                    // read rootgateway.wifi_resId
                    rootgatewayWifi_resId = rootgateway.wifi_resId;
                }
                }
                if ((dirtyFlags & 0x4001L) != 0) {
                if (rootgateway != null) {
                    // read rootgateway.name
                    rootgatewayName = rootgateway.name;
                }
                }
                if ((dirtyFlags & 0x4005L) != 0) {
                if (rootgateway != null) {
                    // read rootgateway.onClickListener
                    rootgatewayOnClickListener = rootgateway.onClickListener;
                }
                }
        }
        // From here the method writes views. Each test reuses the mask of the property read above,
        // so a view is touched only if its own property, the whole item or a full refresh is
        // pending.
        if ((dirtyFlags & 0x5001L) != 0) {
            this.imageBT.setVisibility(btVisibility);
        }
        if ((dirtyFlags & 0x4801L) != 0) {
            android.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.imageBT, btConnectDrawable);
        }
        if ((dirtyFlags & 0x4001L) != 0) {
            android.databinding.adapters.TextViewBindingAdapter.setText(this.gatewayName, rootgatewayName);
        }
        // All nine clickable views carry the item's did as their tag, so the shared click listener
        // can tell through View.getTag which gateway a view belongs to. This runs on a did change
        // (0x2) even when the listener itself is unchanged.
        if ((dirtyFlags & 0x4003L) != 0) {
            this.gatewayName.setTag(rootgatewayDid);
            this.imageBT.setTag(rootgatewayDid);
            this.imageGatewayView.setTag(rootgatewayDid);
            this.imagePower.setTag(rootgatewayDid);
            this.imageRecList.setTag(rootgatewayDid);
            this.imageRecord.setTag(rootgatewayDid);
            this.imageSetting.setTag(rootgatewayDid);
            this.imageWifi.setTag(rootgatewayDid);
            this.layoutItemRemove.setTag(rootgatewayDid);
        }
        // The same listener instance is set on nine views; a null listener, as from a null item,
        // leaves all of them without a click listener.
        if ((dirtyFlags & 0x4005L) != 0) {
            this.gatewayName.setOnClickListener(rootgatewayOnClickListener);
            this.imageBT.setOnClickListener(rootgatewayOnClickListener);
            this.imageGatewayView.setOnClickListener(rootgatewayOnClickListener);
            this.imagePower.setOnClickListener(rootgatewayOnClickListener);
            this.imageRecList.setOnClickListener(rootgatewayOnClickListener);
            this.imageRecord.setOnClickListener(rootgatewayOnClickListener);
            this.imageSetting.setOnClickListener(rootgatewayOnClickListener);
            this.imageWifi.setOnClickListener(rootgatewayOnClickListener);
            this.layoutItemRemove.setOnClickListener(rootgatewayOnClickListener);
        }
        if ((dirtyFlags & 0x4021L) != 0) {
            this.imagePower.setOnLongClickListener(rootgatewayOnLongClickListener);
        }
        // power_resId, rec_resId and wifi_resId are integers passed straight to
        // ImageViewArreAdapter.setSrc, while imageGatewayView under 0x4009 receives the Bitmap
        // read from view through the same adapter name.
        if ((dirtyFlags & 0x4041L) != 0) {
            tw.com.ralmefen.bncblegateway.ImageViewArreAdapter.setSrc(this.imagePower, rootgatewayPower_resId);
        }
        if ((dirtyFlags & 0x4201L) != 0) {
            tw.com.ralmefen.bncblegateway.ImageViewArreAdapter.setSrc(this.imageRecList, rootgatewayRecResId);
        }
        if ((dirtyFlags & 0x4401L) != 0) {
            this.imageRecList.setVisibility(rootRecList);
        }
        if ((dirtyFlags & 0x4081L) != 0) {
            android.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.imageRecord, recordDrawable);
        }
        if ((dirtyFlags & 0x4101L) != 0) {
            this.imageRecord.setVisibility(recordVisibility);
        }
        if ((dirtyFlags & 0x4011L) != 0) {
            tw.com.ralmefen.bncblegateway.ImageViewArreAdapter.setSrc(this.imageWifi, rootgatewayWifi_resId);
        }
        if ((dirtyFlags & 0x4009L) != 0) {
            tw.com.ralmefen.bncblegateway.ImageViewArreAdapter.setSrc(this.imageGatewayView, rootgatewayView);
        }
        // is_show_remove (0x2000) drives the remove layout, and 0x2000 | 0x4000 | 0x1 gives the
        // mask 0x6001 used here.
        if ((dirtyFlags & 0x6001L) != 0) {
            this.layoutItemRemove.setVisibility(removeVisibility);
        }
    }
}
