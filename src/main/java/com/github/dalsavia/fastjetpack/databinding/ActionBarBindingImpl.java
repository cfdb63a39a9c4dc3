/*
 * Keeps the action bar views in step with a BaseAppViewModel by watching the model's title,
 * canBack and action observables. Each change sets a bit in mDirtyFlags. executeBindings then
 * reads only the values behind the set bits and pushes them into the views. setVm and
 * invalidateAll set bits and request a rebind, while observable changes arrive through
 * onFieldChange, which maps slots 0 to 2 to the title, canBack and action bits. Clicks on the
 * three views reach _internalCallbackOnClick through numbered listeners and are forwarded to the
 * model. The included divider binding is invalidated, rebound and given the lifecycle owner
 * together with this one.
 */
package com.github.dalsavia.fastjetpack.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.github.dalsavia.fastjetpack.BR;

public class ActionBarBindingImpl extends ActionBarBinding implements com.github.dalsavia.fastjetpack.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Five binding slots, as the constructor unpacks them: root layout 0, back 1, title 2,
        // action view 3, and the included divider binding at 4, placed under the root at index 0.
        sIncludes = new ViewDataBinding.IncludedLayouts(5);
        sIncludes.setIncludes(0, 
            new String[] {"divider"},
            new int[] {4},
            new int[] {com.github.dalsavia.fastjetpack.R.layout.divider});
        // No views are mapped by id alone, so the bindings array holds only the tagged views and
        // the include.
        sViewsWithIds = null;
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;
    /**
     * Child binding for the included divider; it is refreshed whenever this binding is invalidated
     * or executed.
     */
    @Nullable
    private final com.github.dalsavia.fastjetpack.databinding.DividerBinding mboundView01;
    // listeners
    private final android.view.View.OnClickListener mCallback3;
    /**
     * Callbacks 1, 2 and 3 carry the source id that _internalCallbackOnClick switches on, and are
     * attached to back, title and action view respectively.
     */
    private final android.view.View.OnClickListener mCallback1;
    private final android.view.View.OnClickListener mCallback2;

    public ActionBarBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the root's view tree and fills the five-slot array that the private
        // constructor unpacks.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private ActionBarBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Three observable slots: title, canBack and action, matching the onFieldChange cases 0, 1
        // and 2.
        super(bindingComponent, root, 3
            , (android.widget.ImageView) bindings[3]
            , (android.widget.ImageView) bindings[1]
            , (android.widget.TextView) bindings[2]
            );
        // Once the views are mapped their binding tags are cleared; setRootTag then ties the root
        // view to this binding.
        this.actionView.setTag(null);
        this.back.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView01 = (com.github.dalsavia.fastjetpack.databinding.DividerBinding) bindings[4];
        setContainedBinding(this.mboundView01);
        this.titleView.setTag(null);
        setRootTag(root);
        // listeners
        mCallback3 = new com.github.dalsavia.fastjetpack.generated.callback.OnClickListener(this, 3);
        mCallback1 = new com.github.dalsavia.fastjetpack.generated.callback.OnClickListener(this, 1);
        mCallback2 = new com.github.dalsavia.fastjetpack.generated.callback.OnClickListener(this, 2);
        // The first binding pass is scheduled here, before any model is set, so every view starts
        // from null, false or 0 values.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Setting only 0x10 is enough for a full refresh, because every group mask in
                // executeBindings (0x19, 0x1a, 0x1c) includes it. For example, 0x10 & 0x19 = 0x10,
                // so title, canBack and action are all reread and the click listeners are
                // attached.
                mDirtyFlags = 0x10L;
        }
        mboundView01.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Pending work in either this binding or the divider counts; the lock guards
            // mDirtyFlags against concurrent setters.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (mboundView01.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only BR.vm is accepted and any other id returns false with nothing changed. A non-null
        // value of another type makes the cast throw ClassCastException.
        if (BR.vm == variableId) {
            setVm((com.github.dalsavia.fastjetpack.app.base.BaseAppViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setVm(@Nullable com.github.dalsavia.fastjetpack.app.base.BaseAppViewModel Vm) {
        this.mVm = Vm;
        synchronized(this) {
            // Bit 0x8 lies in all three group masks, so a new model causes title, canBack and
            // action to be reread and their observables to be registered anew.
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(BR.vm);
        super.requestRebind();
    }

    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        mboundView01.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Slot numbers are those passed to updateRegistration in executeBindings; an unknown slot
        // reports no change.
        switch (localFieldId) {
            case 0 :
                return onChangeVmTitle((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 1 :
                return onChangeVmCanBack((androidx.databinding.ObservableBoolean) object, fieldId);
            case 2 :
                return onChangeVmAction((androidx.databinding.ObservableInt) object, fieldId);
        }
        return false;
    }
    private boolean onChangeVmTitle(androidx.databinding.ObservableField<java.lang.String> VmTitle, int fieldId) {
        // Only a whole-object change (BR._all) marks the title dirty and returns true, which leads
        // to a rebind; other field ids are ignored.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeVmCanBack(androidx.databinding.ObservableBoolean VmCanBack, int fieldId) {
        // Same rule as for the title, marking bit 0x2 for canBack.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeVmAction(androidx.databinding.ObservableInt VmAction, int fieldId) {
        // Same rule again, marking bit 0x4 for action.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Flags are copied and cleared under the lock, so changes that arrive during this pass set
        // fresh bits for the next pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String vmTitleGet = null;
        androidx.databinding.ObservableField<java.lang.String> vmTitle = null;
        boolean vmCanBackGet = false;
        boolean VmCanBack1 = false;
        androidx.databinding.ObservableBoolean vmCanBack = null;
        int vmActionGet = 0;
        boolean vmActionInt0 = false;
        androidx.databinding.ObservableInt vmAction = null;
        // mVm is read once so the whole pass works against a single model even if setVm runs
        // meanwhile.
        com.github.dalsavia.fastjetpack.app.base.BaseAppViewModel vm = mVm;

        // 0x1f covers all five flag bits; when none is set no model value is read.
        if ((dirtyFlags & 0x1fL) != 0) {

                // 0x19 means title (0x1), model (0x8) or full refresh (0x10). A null model leaves
                // vmTitle null, so updateRegistration(0, null) drops the old watch and the title
                // becomes null.
                if ((dirtyFlags & 0x19L) != 0) {
                        if (vm != null) {
                                // read vm.getTitle()
                                vmTitle = vm.getTitle();
                        }
                        updateRegistration(0, vmTitle);

                        if (vmTitle != null) {
                                // read vm.getTitle().get()
                                vmTitleGet = vmTitle.get();
                        }
                }
                // 0x1a means canBack, model or full refresh. A missing model or observable reads
                // as false, which makes VmCanBack1 true.
                if ((dirtyFlags & 0x1aL) != 0) {
                        if (vm != null) {
                                // read vm.canBack
                                vmCanBack = vm.getCanBack();
                        }
                        updateRegistration(1, vmCanBack);

                        if (vmCanBack != null) {
                                // read vm.getCanBack().get()
                                vmCanBackGet = vmCanBack.get();
                        }
                    // read !vm.getCanBack().get()
                    VmCanBack1 = !vmCanBackGet;
                }
                // 0x1c means action, model or full refresh. A missing value defaults to 0, and 0
                // sets vmActionInt0 to true, so with action 0 the view receives invisible(true)
                // and bindImage(0).
                if ((dirtyFlags & 0x1cL) != 0) {
                        if (vm != null) {
                                // read vm.action
                                vmAction = vm.getAction();
                        }
                        updateRegistration(2, vmAction);

                        if (vmAction != null) {
                                // read vm.getAction().get()
                                vmActionGet = vmAction.get();
                        }

                        // read vm.getAction().get() == 0
                        vmActionInt0 = (vmActionGet) == (0);
                }
        }
        // batch finished
        if ((dirtyFlags & 0x10L) != 0) {

            // Listeners are attached only on a full refresh; they read mVm at click time, so
            // changing the model does not require attaching them again.
            this.actionView.setOnClickListener(mCallback3);
            this.back.setOnClickListener(mCallback1);
            this.titleView.setOnClickListener(mCallback2);
        }
        if ((dirtyFlags & 0x1cL) != 0) {

            com.github.dalsavia.fastjetpack.binding.ViewKt.invisible(this.actionView, vmActionInt0);
            com.github.dalsavia.fastjetpack.binding.ImageViewKt.bindImage(this.actionView, vmActionGet);
        }
        if ((dirtyFlags & 0x1aL) != 0) {

            // back's flag is the negation of canBack, so canBack false passes true.
            com.github.dalsavia.fastjetpack.binding.ViewKt.invisible(this.back, VmCanBack1);
        }
        if ((dirtyFlags & 0x19L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.titleView, vmTitleGet);
        }
        // The divider is rebound in the same pass, after this binding's own views.
        executeBindingsOn(mboundView01);
    }
    // Listener Stub Implementations
    // callback impls
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // sourceId is the number each listener was built with; the clicked view is not used, and a
        // null model turns the click into a no-op.
        switch(sourceId) {
            case 1: {
                // localize variables for thread safety
                com.github.dalsavia.fastjetpack.app.base.BaseAppViewModel vm = mVm;
                // vm != null
                boolean vmJavaLangObjectNull = false;

                vmJavaLangObjectNull = (vm) != (null);
                if (vmJavaLangObjectNull) {

                    vm.onBackClick();
                }
                break;
            }
            case 2: {
                // localize variables for thread safety
                com.github.dalsavia.fastjetpack.app.base.BaseAppViewModel vm = mVm;
                // vm != null
                boolean vmJavaLangObjectNull = false;

                vmJavaLangObjectNull = (vm) != (null);
                if (vmJavaLangObjectNull) {

                    vm.onTitleClick();
                }
                break;
            }
            case 3: {
                // localize variables for thread safety
                com.github.dalsavia.fastjetpack.app.base.BaseAppViewModel vm = mVm;
                // vm != null
                boolean vmJavaLangObjectNull = false;

                vmJavaLangObjectNull = (vm) != (null);
                if (vmJavaLangObjectNull) {

                    vm.onActionClick();
                }
                break;
            }
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): vm.title
        flag 1 (0x2L): vm.canBack
        flag 2 (0x4L): vm.action
        flag 3 (0x8L): vm
        flag 4 (0x10L): null
      flag mapping end*/
}
