/*
 * Implements the light update row. It keeps one dirty bit per source of change and, in
 * executeBindings, copies the current NodeItem's name, version, selection, progress, progress
 * visibility and mac onto the row's views, along with a computed text color. setLight and the
 * observed item's property callbacks only set bits and request a rebind. The binding pass
 * snapshots and clears the bits under the lock and tests each view update against a mask of the
 * bits that feed it. The check box color depends on two flags: an item not found by scan shows the
 * hide color, and a found item shows the normal color only when updating is enabled.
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

import tw.com.ralmefen.bncblegateway.R;

public class ItemBltcNewLightUpdateBindingImpl extends ItemBltcNewLightUpdateBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        // layout_text has no expression of its own, so it is located by view id and stored in slot
        // 4, and its tag is never cleared in the constructor.
        sViewsWithIds.put(R.id.layout_text, 4);
    }
    // views
    @NonNull
    private final RelativeLayout rootLayout;
    /**
     * Starts fully set; the constructor's invalidateAll narrows it to 0x200, which every mask in
     * executeBindings contains.
     */
    private long mDirtyFlags = -1L;

    public ItemBltcNewLightUpdateBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Five slots: 0 is the root, 1 the check box, 2 the version label, 3 the progress bar and
        // 4 the text container.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }

    private ItemBltcNewLightUpdateBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 1
            , (android.widget.CheckBox) bindings[1]
            , (android.widget.LinearLayout) bindings[4]
            , (android.widget.ProgressBar) bindings[3]
            , (android.widget.TextView) bindings[2]
        );
        // Tags of the bound views are cleared after mapping; the root's tag later holds the mac.
        this.checkBoxNewLight.setTag(null);
        this.lightUpdateProgress.setTag(null);
        this.rootLayout = (android.widget.RelativeLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.versionTxv.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x200 appears in all seven masks (0x241, 0x205, 0x219, 0x281, 0x203, 0x301,
                // 0x221), so one full pass follows.
                mDirtyFlags = 0x200L;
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
        // Only variable id 22 is accepted and routed to setLight; any other id returns false.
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
        // Observes the item as local field 0, replacing any earlier registration, so its property
        // changes arrive with localFieldId 0.
        updateRegistration(0, Light);
        this.mLight = Light;
        synchronized(this) {
            // 0x1 is also in all seven masks, so swapping items rewrites every view.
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
     * Gives each known fieldId its own bit from 0x2 to 0x100; an unknown id returns false and
     * triggers no rebind.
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
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        else if (fieldId == 1) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        else if (fieldId == 21) {
            synchronized(this) {
                    // fieldIds 21 and 12 set 0x8 and 0x10, which only 0x219 contains, so either
                    // one recomputes the check box text color and nothing else.
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        else if (fieldId == 12) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        else if (fieldId == 16) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        else if (fieldId == 20) {
            synchronized(this) {
                    // fieldId 20 sets 0x40, found only in 0x241, so only the version label is
                    // rewritten.
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        else if (fieldId == 24) {
            synchronized(this) {
                    // fieldId 24 sets 0x80, found only in 0x281, so only the progress value is
                    // pushed to the bar.
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        else if (fieldId == 4) {
            synchronized(this) {
                    // fieldId 4 sets 0x100, which only 0x301 contains, so it updates just the
                    // progress bar's visibility.
                    mDirtyFlags |= 0x100L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Snapshot and clear under the lock; changes arriving while views are updated set
            // fresh bits and get their own pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // If the item is null these defaults stand: empty texts, an unchecked box, progress 0, a
        // null root tag, an invisible progress bar and the hide text color.
        int lightUpdateProgressAndroidVisibilityVisibleInvisible = 0;
        java.lang.String lightVersion = null;
        java.lang.String lightNodeName = null;
        boolean lightUpdateEnable = false;
        tw.com.ralmefen.bncblegateway.model.NodeItem light = mLight;
        java.lang.String lightMac = null;
        boolean lightShowProgress = false;
        boolean scanExist = false;
        int lightProgress = 0;
        int lightUpdateEnableTextColor = 0;
        int scanExistTextColor = 0;
        boolean lightSelected = false;

        if ((dirtyFlags & 0x241L) != 0) {


                if (light != null) {
                    // read light.version
                    lightVersion = light.version;
                }
        }
        if ((dirtyFlags & 0x205L) != 0) {


                if (light != null) {
                    // read light.nodeName
                    lightNodeName = light.nodeName;
                }
        }
        if ((dirtyFlags & 0x219L) != 0) {


                if (light != null) {
                    // read light.scanExist
                    scanExist = light.scanExist;
                }
            // The extra bits go only into the local copy; 0x8000 marks a found item so that the
            // updateEnable block below runs.
            if((dirtyFlags & 0x219L) != 0) {
                if(scanExist) {
                        dirtyFlags |= 0x8000L;
                }
                else {
                        dirtyFlags |= 0x4000L;
                }
            }
        }
        if ((dirtyFlags & 0x281L) != 0) {


                if (light != null) {
                    // read light.progress
                    lightProgress = light.progress;
                }
        }
        if ((dirtyFlags & 0x203L) != 0) {


                if (light != null) {
                    // read light.mac
                    lightMac = light.mac;
                }
        }
        if ((dirtyFlags & 0x301L) != 0) {


                if (light != null) {
                    // read light.showProgress
                    lightShowProgress = light.showProgress;
                }
            if((dirtyFlags & 0x301L) != 0) {
                if(lightShowProgress) {
                        dirtyFlags |= 0x2000L;
                }
                else {
                        dirtyFlags |= 0x1000L;
                }
            }

                // read showProgress ? View.VISIBLE : View.INVISIBLE
                lightUpdateProgressAndroidVisibilityVisibleInvisible = lightShowProgress ? android.view.View.VISIBLE : android.view.View.INVISIBLE;
        }
        if ((dirtyFlags & 0x221L) != 0) {


                if (light != null) {
                    // read light.selected
                    lightSelected = light.selected;
                }
        }
        // Runs only when scanExist was read as true in this pass, so updateEnable is read only for
        // items found by scan.
        if ((dirtyFlags & 0x8000L) != 0) {


                if (light != null) {
                    // read light.updateEnable
                    lightUpdateEnable = light.updateEnable;
                }
            if((dirtyFlags & 0x8000L) != 0) {
                if(lightUpdateEnable) {
                        dirtyFlags |= 0x800L;
                }
                else {
                        dirtyFlags |= 0x400L;
                }
            }

                // read updateEnable ? @color/bltc_text_normal : @color/hide
                lightUpdateEnableTextColor = lightUpdateEnable ? getColorFromResource(checkBoxNewLight, R.color.bltc_text_normal) : getColorFromResource(checkBoxNewLight, R.color.hide);
        }
        if ((dirtyFlags & 0x219L) != 0) {

                // read scanExist ? (updateEnable color) : @color/hide
                scanExistTextColor = !scanExist ? getColorFromResource(checkBoxNewLight, R.color.hide) : lightUpdateEnableTextColor;
        }
        if ((dirtyFlags & 0x205L) != 0) {
            TextViewBindingAdapter.setText(checkBoxNewLight, lightNodeName);
        }
        if ((dirtyFlags & 0x219L) != 0) {
            // The resolved int color is set on the check box directly, not through an adapter.
            checkBoxNewLight.setTextColor(scanExistTextColor);
        }
        if ((dirtyFlags & 0x221L) != 0) {
            CompoundButtonBindingAdapter.setChecked(checkBoxNewLight, lightSelected);
        }
        if ((dirtyFlags & 0x281L) != 0) {
            // The value goes straight to the bar, which clamps it to its own range.
            lightUpdateProgress.setProgress(lightProgress);
        }
        if ((dirtyFlags & 0x301L) != 0) {
            lightUpdateProgress.setVisibility(lightUpdateProgressAndroidVisibilityVisibleInvisible);
        }
        if ((dirtyFlags & 0x203L) != 0) {
            // mac is stored as the root view's tag rather than being displayed.
            rootLayout.setTag(lightMac);
        }
        if ((dirtyFlags & 0x241L) != 0) {
            // The version label is refreshed only when the item changes (0x1), its version field
            // changes (0x40) or everything is invalidated (0x200).
            TextViewBindingAdapter.setText(versionTxv, lightVersion);
        }
    }
}
