// Stand-in for androidx.databinding.ObservableField (databinding runtime not available here).
package androidx.databinding;

public class ObservableField<T> extends BaseObservable {
    private T mValue;

    public ObservableField(T value) {
        mValue = value;
    }

    public T get() {
        // Only the first child of an included layout is bound here. The library also takes the
        // following siblings that carry the same layout tag with a higher suffix, as a
        // merge-rooted include produces, and binds them as one.
        return mValue;
    }

    public void set(T value) {
        if (value != mValue) {
            mValue = value;
            notifyChange();
        }
    }
}
