// Stand-in for the data binding runtime's DataBinderMapper: turns an inflated layout into its
// binding class; each module's generated mapper extends it.
package android.databinding;

import android.view.View;

import java.util.Collections;
import java.util.List;

public abstract class DataBinderMapper {
    public abstract ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId);

    public abstract ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId);

    public abstract int getLayoutId(String tag);

    public abstract String convertBrIdToString(int id);

    // Mappers of the libraries this module depends on.
    public List<DataBinderMapper> collectDependencies() {
        return Collections.emptyList();
    }
}
