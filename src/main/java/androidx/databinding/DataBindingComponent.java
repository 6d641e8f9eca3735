package androidx.databinding;

/**
 * Written by hand in place of the one the data binding compiler generates; the app has no binding adapters.
 */
public interface DataBindingComponent {
}
