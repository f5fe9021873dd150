// Stand-in for the data-binding runtime's DataBindingComponent (androidx.databinding), which is
// served only as an AAR. The bindings only pass it through; it carries no adapters here.
package androidx.databinding;

public interface DataBindingComponent {
}
