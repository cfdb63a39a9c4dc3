// Stand-in for com.kunminx.architecture.ui.callback.UnPeekLiveData (library not available here): a LiveData with a
// public setValue whose fragment observers get only values set after they were added.
package com.kunminx.architecture.ui.callback;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

public class UnPeekLiveData<T> extends LiveData<T> {
    private int mVersion;

    @Override
    public void setValue(T value) {
        mVersion++;
        super.setValue(value);
    }

    public void observeInFragment(Fragment fragment, Observer<? super T> observer) {
        final int startVersion = mVersion;
        observe(fragment.getViewLifecycleOwner(), new Observer<T>() {
            private int mSeenVersion = startVersion;

            @Override
            public void onChanged(T t) {
                if (mVersion > mSeenVersion) {
                    mSeenVersion = mVersion;
                    observer.onChanged(t);
                }
            }
        });
    }
}
