/*
 * Implements the all-lights check box row. A NodeItem passed to setLight, or a change that item
 * reports later, sets bits in mDirtyFlags and requests a rebind. executeBindings then copies the
 * item's nodeName, selected flag and mac onto the check box text, its checked state and the root
 * layout's tag. Each bit stands for one source of change, and each view update is guarded by a
 * mask of the bits that feed it, so a change refreshes only the views that read the changed value.
 * mDirtyFlags is shared by the setter, the change callbacks and the binding pass, and each of them
 * touches it inside synchronized(this).
 */
package tw.com.ralmefen.bncblegateway.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.CompoundButtonBindingAdapter;
import android.databinding.adapters.TextViewBindingAdapter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.RelativeLayout;

public class ItemBltcNewLightAllBindingImpl extends ItemBltcNewLightAllBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = null;
    // views
    @NonNull
    private final RelativeLayout rootLayout;
    /**
     * Starts with every bit set; the constructor's invalidateAll then replaces it with 0x10, a bit
     * that every mask in executeBindings includes.
     */
    private long mDirtyFlags = -1L;

    public ItemBltcNewLightAllBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings fills a two-slot array from the inflated tree: slot 0 is the root
        // RelativeLayout and slot 1 the check box.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }

    private ItemBltcNewLightAllBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 1
            , (android.widget.CheckBox) bindings[1]
        );
        // Tags are cleared once the views are mapped; the root's tag is later reused to hold the
        // item's mac.
        this.checkBoxNewLight.setTag(null);
        this.rootLayout = (android.widget.RelativeLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x10 lies in 0x13, 0x19 and 0x15 alike, so the next pass rewrites the text, the
                // checked state and the tag.
                mDirtyFlags = 0x10L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only variable id 22 is accepted and routed to setLight; any other id returns false and
        // leaves the binding unchanged.
        if (22 == variableId) {
            setLight((tw.com.ralmefen.bncblegateway.model.NodeItem) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setLight(@Nullable tw.com.ralmefen.bncblegateway.model.NodeItem Light) {
        // Observes the new item as local field 0, replacing any earlier registration, so its later
        // property changes reach onFieldChange with localFieldId 0.
        updateRegistration(0, Light);
        this.mLight = Light;
        synchronized(this) {
            // Bit 0x1 is in every mask, so a new item, or null, refreshes all three views.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(22);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeLight((tw.com.ralmefen.bncblegateway.model.NodeItem) object, fieldId);
        }
        return false;
    }
    /**
     * Maps each reported fieldId to its own dirty bit; fieldId 0 marks the whole item, and an
     * unknown id returns false, so no rebind is requested.
     */
    private boolean onChangeLight(tw.com.ralmefen.bncblegateway.model.NodeItem Light, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == 8) {
            synchronized(this) {
                    // fieldId 8 sets 0x2, which only 0x13 contains, so just the root tag is
                    // rewritten from mac.
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        else if (fieldId == 1) {
            synchronized(this) {
                    // fieldId 1 sets 0x4, found only in 0x15, so only the check box text is
                    // refreshed; likewise fieldId 16 sets 0x8, found only in 0x19, refreshing only
                    // the checked state.
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        else if (fieldId == 16) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Snapshot and clear under the lock, so changes that arrive while views are being
            // updated set fresh bits and get their own pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String lightMac = null;
        java.lang.String lightNodeName = null;
        boolean lightSelected = false;
        // The item is read once; if it is null the defaults stand, giving an empty label, an
        // unchecked box and a null tag.
        tw.com.ralmefen.bncblegateway.model.NodeItem light = mLight;

        if ((dirtyFlags & 0x13L) != 0) {
                if (light != null) {
                    // read light.mac
                    lightMac = light.mac;
                }
        }
        if ((dirtyFlags & 0x19L) != 0) {
                if (light != null) {
                    // read light.selected
                    lightSelected = light.selected;
                }
        }
        if ((dirtyFlags & 0x15L) != 0) {
                if (light != null) {
                    // read light.nodeName
                    lightNodeName = light.nodeName;
                }
        }
        if ((dirtyFlags & 0x15L) != 0) {
            TextViewBindingAdapter.setText(checkBoxNewLight, lightNodeName);
        }
        if ((dirtyFlags & 0x19L) != 0) {
            CompoundButtonBindingAdapter.setChecked(checkBoxNewLight, lightSelected);
        }
        if ((dirtyFlags & 0x13L) != 0) {
            // mac is stored as the root view's tag rather than being displayed.
            rootLayout.setTag(lightMac);
        }
    }
}
