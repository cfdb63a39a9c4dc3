// Stand-in for androidx.lifecycle.Observer (lifecycle-livedata not available here).
package androidx.lifecycle;

public interface Observer<T> {
    void onChanged(T t);
}
