// Stands in for the data-binding runtime (androidx.databinding:databinding-runtime), which no registry here serves.
package androidx.databinding;

/** Supplies instance binding adapters; this app's adapters are all static, so it has none. */
public interface DataBindingComponent {
}
