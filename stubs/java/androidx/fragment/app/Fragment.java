// Stand-in for androidx.fragment.app.Fragment (fragment library not available here): a platform Fragment hosted by
// the activity's FragmentManager, with requireActivity/requireView, a view lifecycle owner following the view's
// callbacks, and its own ViewModelStore.
package androidx.fragment.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;

@SuppressWarnings("deprecation")
public class Fragment extends android.app.Fragment implements ViewModelStoreOwner {
    private final ViewModelStore mViewModelStore = new ViewModelStore();
    private ViewLifecycleOwner mViewLifecycleOwner;

    public final Activity requireActivity() {
        Activity activity = getActivity();
        if (activity == null) throw new IllegalStateException("Fragment " + this + " not attached to an activity.");
        return activity;
    }

    public final View requireView() {
        View view = getView();
        if (view == null) throw new IllegalStateException("Fragment " + this + " did not return a View from onCreateView() or this was called before onCreateView().");
        return view;
    }

    public LifecycleOwner getViewLifecycleOwner() {
        if (mViewLifecycleOwner == null) throw new IllegalStateException("Can't access the Fragment View's LifecycleOwner when getView() is null");
        return mViewLifecycleOwner;
    }

    @Override
    public ViewModelStore getViewModelStore() {
        return mViewModelStore;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The owner is created only when super.onViewCreated runs, so a subclass must call super
        // before getViewLifecycleOwner, and the call throws inside onCreateView; the library
        // creates the owner before onCreateView.
        mViewLifecycleOwner = new ViewLifecycleOwner();
        viewEvent(Lifecycle.Event.ON_CREATE);
    }

    @Override
    public void onStart() {
        super.onStart();
        viewEvent(Lifecycle.Event.ON_START);
    }

    @Override
    public void onResume() {
        super.onResume();
        viewEvent(Lifecycle.Event.ON_RESUME);
    }

    @Override
    public void onPause() {
        viewEvent(Lifecycle.Event.ON_PAUSE);
        super.onPause();
    }

    @Override
    public void onStop() {
        viewEvent(Lifecycle.Event.ON_STOP);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        viewEvent(Lifecycle.Event.ON_DESTROY);
        mViewLifecycleOwner = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Activity activity = getActivity();
        if (activity == null || !activity.isChangingConfigurations()) mViewModelStore.clear();
    }

    private void viewEvent(Lifecycle.Event event) {
        if (mViewLifecycleOwner != null) mViewLifecycleOwner.mRegistry.handleLifecycleEvent(event);
    }

    private static class ViewLifecycleOwner implements LifecycleOwner {
        final LifecycleRegistry mRegistry = new LifecycleRegistry(this);

        @Override
        public Lifecycle getLifecycle() {
            return mRegistry;
        }
    }
}
