// Stand-in for androidx.lifecycle.ViewModel (lifecycle-viewmodel not available here): its closeable tags (the
// viewModelScope) are closed when its store is cleared.
package androidx.lifecycle;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public abstract class ViewModel {
    private final Map<String, Object> mBagOfTags = new HashMap<>();

    /**
     * Unlike the library, no onCleared hook runs and the model is not marked cleared, so a tag
     * added afterwards is not closed at once.
     */
    final void clear() {
        synchronized (mBagOfTags) {
            for (Object value : mBagOfTags.values()) {
                if (value instanceof Closeable) {
                    try {
                        ((Closeable) value).close();
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    <T> T setTagIfAbsent(String key, T newValue) {
        synchronized (mBagOfTags) {
            Object previous = mBagOfTags.get(key);
            if (previous != null) return (T) previous;
            mBagOfTags.put(key, newValue);
            return newValue;
        }
    }

    @SuppressWarnings("unchecked")
    <T> T getTag(String key) {
        synchronized (mBagOfTags) {
            return (T) mBagOfTags.get(key);
        }
    }
}
