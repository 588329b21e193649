// Stand-in for the data binding compiler's DataBindingComponent: the app binds no instance
// adapters, so the component has no members and is always null.
package android.databinding;

public interface DataBindingComponent {
}
