// Stand-in for androidx.lifecycle.ViewModelStoreOwner (lifecycle-viewmodel not available here).
package androidx.lifecycle;

public interface ViewModelStoreOwner {
    ViewModelStore getViewModelStore();
}
