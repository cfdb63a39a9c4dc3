/*
 * Gives typed access to the camera and gallery rows of R.layout.popup_photo_select. The inflate
 * overloads load that layout, optionally into a parent, and bind wraps a view that is already
 * inflated. Overloads without a component pass DataBindingUtil's default component to the
 * explicit-component version, which does the work through ViewDataBinding. No variables are
 * declared, so the binding exposes only these two views.
 */
package com.github.dalsavia.fastjetpack.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.github.dalsavia.fastjetpack.R;

public abstract class PopupPhotoSelectBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout camera;

  @NonNull
  public final LinearLayout gallery;

  /**
   * Both rows arrive already located in the inflated view by the subclass, which also supplies the
   * observable slot count.
   */
  protected PopupPhotoSelectBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout camera, LinearLayout gallery) {
    super(_bindingComponent, _root, _localFieldCount);
    this.camera = camera;
    this.gallery = gallery;
  }

  @NonNull
  public static PopupPhotoSelectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.popup_photo_select, root, attachToRoot, component)
   */
  @NonNull
  @Deprecated
  public static PopupPhotoSelectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // attachToRoot only takes effect with a non-null root; with no root the returned binding's
    // root view stands alone.
    return ViewDataBinding.<PopupPhotoSelectBinding>inflateInternal(inflater, R.layout.popup_photo_select, root, attachToRoot, component);
  }

  @NonNull
  public static PopupPhotoSelectBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.popup_photo_select, null, false, component)
   */
  @NonNull
  @Deprecated
  public static PopupPhotoSelectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflated with no parent and not attached, so the caller must add the root view to a
    // hierarchy.
    return ViewDataBinding.<PopupPhotoSelectBinding>inflateInternal(inflater, R.layout.popup_photo_select, null, false, component);
  }

  public static PopupPhotoSelectBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.bind(view, component)
   */
  @Deprecated
  public static PopupPhotoSelectBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast assumes the view was inflated from R.layout.popup_photo_select.
    return (PopupPhotoSelectBinding)bind(component, view, R.layout.popup_photo_select);
  }
}
