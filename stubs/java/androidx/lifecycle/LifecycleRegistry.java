// Stand-in for androidx.lifecycle.LifecycleRegistry (lifecycle-runtime not available here): a Lifecycle moved by
// handleLifecycleEvent, bringing each observer step by step to the current state.
package androidx.lifecycle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class LifecycleRegistry extends Lifecycle {
    private final Map<LifecycleObserver, ObserverWithState> mObservers = new LinkedHashMap<>();
    /**
     * The owner is held strongly here, while the library keeps it in a weak reference.
     */
    private final LifecycleOwner mOwner;
    private State mState = State.INITIALIZED;

    public LifecycleRegistry(LifecycleOwner owner) {
        mOwner = owner;
    }

    @Override
    public void addObserver(LifecycleObserver observer) {
        if (mObservers.containsKey(observer)) return;
        ObserverWithState o = new ObserverWithState(observer, mState == State.DESTROYED ? State.DESTROYED : State.INITIALIZED);
        mObservers.put(observer, o);
        sync(o);
    }

    @Override
    public void removeObserver(LifecycleObserver observer) {
        mObservers.remove(observer);
    }

    @Override
    public State getCurrentState() {
        return mState;
    }

    public void handleLifecycleEvent(Event event) {
        // This stub has no main-thread check, unlike the library, which enforces one.
        mState = event.getTargetState();
        for (ObserverWithState o : new ArrayList<>(mObservers.values())) sync(o);
    }

    private void sync(ObserverWithState o) {
        while (o.mState.compareTo(mState) < 0 && mObservers.get(o.mObserver) == o) o.dispatch(Event.upFrom(o.mState));
        while (o.mState.compareTo(mState) > 0 && mObservers.get(o.mObserver) == o) o.dispatch(Event.downFrom(o.mState));
    }

    private class ObserverWithState {
        final LifecycleObserver mObserver;
        final LifecycleEventObserver mCallback;
        State mState;

        ObserverWithState(LifecycleObserver observer, State state) {
            mObserver = observer;
            mCallback = Lifecycling.lifecycleEventObserver(observer);
            mState = state;
        }

        void dispatch(Event event) {
            mState = event.getTargetState();
            mCallback.onStateChanged(mOwner, event);
        }
    }
}
