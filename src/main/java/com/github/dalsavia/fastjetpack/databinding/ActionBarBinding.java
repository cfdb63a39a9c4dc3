/*
 * Holds typed references to the image and text views of R.layout.action_bar, plus the bound
 * BaseAppViewModel. It offers static factories that inflate that layout or bind an existing view.
 * Each short overload fills in DataBindingUtil's default component and delegates to the overload
 * that takes an explicit component. That overload calls ViewDataBinding's inflateInternal or bind
 * with the layout id. A concrete subclass supplies setVm and keeps the views updated.
 */
package com.github.dalsavia.fastjetpack.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.github.dalsavia.fastjetpack.R;
import com.github.dalsavia.fastjetpack.app.base.BaseAppViewModel;

public abstract class ActionBarBinding extends ViewDataBinding {
  @NonNull
  public final ImageView actionView;

  @NonNull
  public final ImageView back;

  @NonNull
  public final TextView titleView;

  @Bindable
  protected BaseAppViewModel mVm;

  /**
   * The views arrive already located by the subclass; _localFieldCount is how many observable
   * slots the subclass will watch.
   */
  protected ActionBarBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView actionView, ImageView back, TextView titleView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.actionView = actionView;
    this.back = back;
    this.titleView = titleView;
  }

  /**
   * Implementations store the model in mVm and schedule a rebind, so getVm returns null until this
   * has been called.
   */
  public abstract void setVm(@Nullable BaseAppViewModel vm);

  @Nullable
  public BaseAppViewModel getVm() {
    return mVm;
  }

  @NonNull
  public static ActionBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.action_bar, root, attachToRoot, component)
   */
  @NonNull
  @Deprecated
  public static ActionBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With a null root, attachToRoot has no effect and the returned root view is left unattached.
    return ViewDataBinding.<ActionBarBinding>inflateInternal(inflater, R.layout.action_bar, root, attachToRoot, component);
  }

  @NonNull
  public static ActionBarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.action_bar, null, false, component)
   */
  @NonNull
  @Deprecated
  public static ActionBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflated with no parent and not attached, so the caller must add the root view to a
    // hierarchy itself.
    return ViewDataBinding.<ActionBarBinding>inflateInternal(inflater, R.layout.action_bar, null, false, component);
  }

  public static ActionBarBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.bind(view, component)
   */
  @Deprecated
  public static ActionBarBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast assumes the view was inflated from R.layout.action_bar.
    return (ActionBarBinding)bind(component, view, R.layout.action_bar);
  }
}
