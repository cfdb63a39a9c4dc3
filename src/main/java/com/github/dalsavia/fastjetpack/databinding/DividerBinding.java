/*
 * Binding for R.layout.divider, which declares no views or variables of its own and so adds no
 * fields to ViewDataBinding. Static factories either inflate that layout or bind an already
 * inflated view. Each short overload passes DataBindingUtil's default component to the overload
 * that takes an explicit component.
 */
package com.github.dalsavia.fastjetpack.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.github.dalsavia.fastjetpack.R;

public abstract class DividerBinding extends ViewDataBinding {
  /**
   * Only forwards to the base; the slot count comes from the concrete subclass.
   */
  protected DividerBinding(Object _bindingComponent, View _root, int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }

  @NonNull
  public static DividerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.divider, root, attachToRoot, component)
   */
  @NonNull
  @Deprecated
  public static DividerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable Object component) {
    // With a null root, attachToRoot has no effect and the new root view is left unattached.
    return ViewDataBinding.<DividerBinding>inflateInternal(inflater, R.layout.divider, root, attachToRoot, component);
  }

  @NonNull
  public static DividerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.divider, null, false, component)
   */
  @NonNull
  @Deprecated
  public static DividerBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    // Inflated with no parent and not attached; the caller places the returned root view itself.
    return ViewDataBinding.<DividerBinding>inflateInternal(inflater, R.layout.divider, null, false, component);
  }

  public static DividerBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.bind(view, component)
   */
  @Deprecated
  public static DividerBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast assumes the view was inflated from R.layout.divider.
    return (DividerBinding)bind(component, view, R.layout.divider);
  }
}
