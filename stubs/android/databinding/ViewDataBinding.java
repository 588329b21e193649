// Stand-in for the data binding runtime's ViewDataBinding: finds the bound views of an inflated
// layout by their tags and ids, observes the bound objects, and runs the generated
// executeBindings later on the main looper when they change (or now, in executePendingBindings).
package android.databinding;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.graphics.drawable.Drawable;

import com.android.databinding.library.R;

import java.lang.ref.WeakReference;

public abstract class ViewDataBinding extends BaseObservable {
    private static final String BINDING_TAG_PREFIX = "binding_";

    // Layouts bound through <include>; none of the app's layouts has one, so it is always null.
    protected static class IncludedLayouts {
    }

    private final View mRoot;
    private final DataBindingComponent mBindingComponent;
    private final WeakPropertyListener[] mLocalFieldObservers;
    /**
     * This stub posts each rebind to a Handler on the main looper. The library, from API 16,
     * schedules it as a Choreographer frame callback, so its bindings run just before the next
     * frame.
     */
    private final Handler mUIThreadHandler = new Handler(Looper.getMainLooper());
    private boolean mPendingRebind;
    private boolean mIsExecutingPendingBindings;

    private final Runnable mRebindRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (ViewDataBinding.this) {
                mPendingRebind = false;
            }
            // A detached root (a recycled row, say) is bound once it is attached again.
            if (!mRoot.isAttachedToWindow()) {
                mRoot.removeOnAttachStateChangeListener(mReattachListener);
                mRoot.addOnAttachStateChangeListener(mReattachListener);
                return;
            }
            executePendingBindings();
        }
    };

    private final View.OnAttachStateChangeListener mReattachListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
            v.removeOnAttachStateChangeListener(this);
            mRebindRunnable.run();
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
        }
    };

    protected ViewDataBinding(Object bindingComponent, View root, int localFieldCount) {
        mBindingComponent = (DataBindingComponent) bindingComponent;
        mRoot = root;
        mLocalFieldObservers = new WeakPropertyListener[localFieldCount];
    }

    public abstract void invalidateAll();

    public abstract boolean hasPendingBindings();

    public abstract boolean setVariable(int variableId, Object value);

    protected abstract boolean onFieldChange(int localFieldId, Object object, int fieldId);

    protected abstract void executeBindings();

    public View getRoot() {
        return mRoot;
    }

    protected void setRootTag(View view) {
        view.setTag(R.id.dataBinding, this);
    }

    // Runs the pending bindings now, on the calling thread.
    public void executePendingBindings() {
        if (mIsExecutingPendingBindings) {
            requestRebind();
            return;
        }
        if (!hasPendingBindings()) {
            return;
        }
        // No OnRebindCallback is consulted here. In the library, a registered callback can observe
        // the rebind or cancel it.
        mIsExecutingPendingBindings = true;
        executeBindings();
        mIsExecutingPendingBindings = false;
    }

    // Schedules executePendingBindings on the main looper, once however often it is asked.
    protected void requestRebind() {
        synchronized (this) {
            if (mPendingRebind) {
                return;
            }
            mPendingRebind = true;
        }
        mUIThreadHandler.post(mRebindRunnable);
    }

    // Observes the object in slot localFieldId, dropping whatever that slot observed before.
    protected boolean updateRegistration(int localFieldId, Observable observable) {
        WeakPropertyListener listener = mLocalFieldObservers[localFieldId];
        if (listener != null && listener.target == observable) {
            return false;
        }
        if (listener != null) {
            listener.target.removeOnPropertyChangedCallback(listener);
            mLocalFieldObservers[localFieldId] = null;
        }
        if (observable == null) {
            return listener != null;
        }
        listener = new WeakPropertyListener(this, localFieldId, observable);
        mLocalFieldObservers[localFieldId] = listener;
        observable.addOnPropertyChangedCallback(listener);
        return true;
    }

    private void handleFieldChange(int localFieldId, Object object, int fieldId) {
        if (onFieldChange(localFieldId, object, fieldId)) {
            requestRebind();
        }
    }

    /**
     * Context.getColor exists only from API 23, yet this stub calls it on every version. The
     * library checks the version and falls back to Resources.getColor on older ones.
     */
    protected static int getColorFromResource(View view, int resourceId) {
        return view.getContext().getColor(resourceId);
    }

    /**
     * This stub likewise calls Context.getDrawable, which needs API 21, on every version. The
     * library uses Resources.getDrawable before API 21.
     */
    protected static Drawable getDrawableFromResource(View view, int resourceId) {
        return view.getContext().getDrawable(resourceId);
    }

    protected static <T extends ViewDataBinding> T inflateInternal(LayoutInflater inflater, int layoutId, ViewGroup parent, boolean attachToParent, Object bindingComponent) {
        return DataBindingUtil.inflate(inflater, layoutId, parent, attachToParent, (DataBindingComponent) bindingComponent);
    }

    protected static ViewDataBinding bind(Object bindingComponent, View view, int layoutId) {
        return DataBindingUtil.bind((DataBindingComponent) bindingComponent, view, layoutId);
    }

    /**
     * Fills slot N with the view tagged "binding_N", slot 0 with the root (tagged "layout/<name>_0")
     * and the slots of viewsWithIds with the views of those ids.
     */
    protected static Object[] mapBindings(DataBindingComponent bindingComponent, View root, int numBindings, IncludedLayouts includes, SparseIntArray viewsWithIds) {
        // The includes argument is ignored in this stub. The library uses it to put the roots of
        // included layouts into their slots.
        Object[] bindings = new Object[numBindings];
        mapBindings(root, bindings, viewsWithIds, true);
        return bindings;
    }

    private static void mapBindings(View view, Object[] bindings, SparseIntArray viewsWithIds, boolean isRoot) {
        Object tag = view.getTag();
        int index = -1;
        if (tag instanceof String) {
            String tagString = (String) tag;
            if (isRoot && tagString.startsWith("layout")) {
                index = Integer.parseInt(tagString.substring(tagString.lastIndexOf('_') + 1));
            } else if (tagString.startsWith(BINDING_TAG_PREFIX)) {
                index = Integer.parseInt(tagString.substring(BINDING_TAG_PREFIX.length()));
            }
        }
        if (index < 0 && viewsWithIds != null && view.getId() != View.NO_ID) {
            index = viewsWithIds.get(view.getId(), -1);
        }
        if (index >= 0 && bindings[index] == null) {
            bindings[index] = view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                mapBindings(group.getChildAt(i), bindings, viewsWithIds, false);
            }
        }
    }

    // Holds its binding weakly, so an observed item does not keep old rows alive.
    private static class WeakPropertyListener extends Observable.OnPropertyChangedCallback {
        private final WeakReference<ViewDataBinding> binding;
        private final int localFieldId;
        private final Observable target;

        WeakPropertyListener(ViewDataBinding binding, int localFieldId, Observable target) {
            this.binding = new WeakReference<>(binding);
            this.localFieldId = localFieldId;
            this.target = target;
        }

        @Override
        public void onPropertyChanged(Observable sender, int propertyId) {
            ViewDataBinding viewDataBinding = binding.get();
            if (viewDataBinding == null) {
                sender.removeOnPropertyChangedCallback(this);
                return;
            }
            viewDataBinding.handleFieldChange(localFieldId, sender, propertyId);
        }
    }
}
