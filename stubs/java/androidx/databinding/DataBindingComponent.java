// Stand-in for the generated androidx.databinding.DataBindingComponent (no data-binding compiler here): empty, as
// every binding adapter of the project is static.
package androidx.databinding;

public interface DataBindingComponent {
}
