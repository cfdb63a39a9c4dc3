// Stand-in for androidx.lifecycle.ViewModelProvider (lifecycle-viewmodel not available here): one instance per class
// in the owner's store, made through the no-arg constructor.
package androidx.lifecycle;

public class ViewModelProvider {
    private final ViewModelStore mStore;

    public ViewModelProvider(ViewModelStoreOwner owner) {
        mStore = owner.getViewModelStore();
    }

    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T get(Class<T> modelClass) {
        // A null canonical name is not rejected here, unlike the library.
        String key = "androidx.lifecycle.ViewModelProvider.DefaultKey:" + modelClass.getCanonicalName();
        ViewModel viewModel = mStore.get(key);
        if (modelClass.isInstance(viewModel)) return (T) viewModel;
        try {
            T created = modelClass.getDeclaredConstructor().newInstance();
            mStore.put(key, created);
            return created;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Cannot create an instance of " + modelClass, e);
        }
    }
}
