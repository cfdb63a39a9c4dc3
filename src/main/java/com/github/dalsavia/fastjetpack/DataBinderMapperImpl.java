/*
 * Connects this library's three binding layouts to their binding classes. getDataBinder turns a
 * layout resource id into a small local constant through INTERNAL_LAYOUT_ID_LOOKUP, checks the
 * root view's tag, and builds the matching binding. getLayoutId goes the other way, from a tag
 * string to a resource id. Layouts missing from the tables give null or 0 rather than an error.
 */
package com.github.dalsavia.fastjetpack;

import android.util.SparseIntArray;
import android.view.View;
import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import com.github.dalsavia.fastjetpack.databinding.ActionBarBindingImpl;
import com.github.dalsavia.fastjetpack.databinding.DividerBindingImpl;
import com.github.dalsavia.fastjetpack.databinding.PopupPhotoSelectBindingImpl;
import java.lang.IllegalArgumentException;
import java.lang.Integer;
import java.lang.Object;
import java.lang.Override;
import java.lang.RuntimeException;
import java.lang.String;
import java.util.HashMap;

public class DataBinderMapperImpl extends DataBinderMapper {
  private static final int LAYOUT_ACTIONBAR = 1;

  private static final int LAYOUT_DIVIDER = 2;

  private static final int LAYOUT_POPUPPHOTOSELECT = 3;

  /**
   * SparseIntArray.get returns 0 for a missing key, which is why the local constants start at 1.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(3);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.github.dalsavia.fastjetpack.R.layout.action_bar, LAYOUT_ACTIONBAR);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.github.dalsavia.fastjetpack.R.layout.divider, LAYOUT_DIVIDER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.github.dalsavia.fastjetpack.R.layout.popup_photo_select, LAYOUT_POPUPPHOTOSELECT);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // A layoutId outside this library's table yields 0 and falls through to the null return.
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // For a known layout, a root without a tag is an error rather than a reason to return null.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIONBAR: {
          // The tag must match exactly. A root tagged "layout/action_bar_0" gives
          // ActionBarBindingImpl; any other non-null tag throws.
          if ("layout/action_bar_0".equals(tag)) {
            return new ActionBarBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for action_bar is invalid. Received: " + tag);
        }
        case  LAYOUT_DIVIDER: {
          if ("layout/divider_0".equals(tag)) {
            return new DividerBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for divider is invalid. Received: " + tag);
        }
        case  LAYOUT_POPUPPHOTOSELECT: {
          if ("layout/popup_photo_select_0".equals(tag)) {
            return new PopupPhotoSelectBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for popup_photo_select is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // InnerLayoutIdLookup is initialised on its first use here, so the tag table is built only
    // once a tag lookup actually happens.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(3);

    static {
      sKeys.put("layout/action_bar_0", com.github.dalsavia.fastjetpack.R.layout.action_bar);
      sKeys.put("layout/divider_0", com.github.dalsavia.fastjetpack.R.layout.divider);
      sKeys.put("layout/popup_photo_select_0", com.github.dalsavia.fastjetpack.R.layout.popup_photo_select);
    }
  }
}
