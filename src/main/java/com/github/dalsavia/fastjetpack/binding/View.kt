/*
 * Binding adapters that switch a view's visibility from a string's emptiness or from a boolean,
 * and that set its background from a colour resource.
 */
package com.github.dalsavia.fastjetpack.binding

import android.text.TextUtils
import android.view.View
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.databinding.BindingAdapter

@BindingAdapter(value = ["goneIfEmpty"])
fun View.goneIfEmpty(text:String?){
    // TextUtils.isEmpty counts both null and "" as empty, but a string of spaces is not empty, so
    // the view stays visible.
    visibility = if (TextUtils.isEmpty(text)) View.GONE else View.VISIBLE
}

@BindingAdapter(value = ["goneIfNotEmpty"])
fun View.goneIfNotEmpty(text:String?){
    visibility = if (TextUtils.isEmpty(text)) View.VISIBLE else View.GONE
}

@BindingAdapter(value = ["invisibleIfEmpty"])
fun View.invisibleIfEmpty(text:String?){
    visibility = if (TextUtils.isEmpty(text)) View.INVISIBLE else View.VISIBLE
}

@BindingAdapter(value = ["invisibleIfNotEmpty"])
fun View.invisibleIfNotEmpty(text:String?){
    visibility = if (TextUtils.isEmpty(text)) View.VISIBLE else View.INVISIBLE
}

/**
 * GONE frees the view's layout space, whereas INVISIBLE in the other adapters keeps it.
 */
@BindingAdapter(value = ["gone"])
fun View.gone(gone:Boolean){
    visibility = if (gone) View.GONE else View.VISIBLE
}

@BindingAdapter(value = ["invisible"])
fun View.invisible(invisible:Boolean){
    visibility = if (invisible) View.INVISIBLE else View.VISIBLE
}

@BindingAdapter("bg")
fun View.bg(@ColorRes colorId:Int?){
    // A null colour id leaves the current background untouched.
    colorId?.let {
        setBackgroundColor(ContextCompat.getColor(context,it))
    }
}
