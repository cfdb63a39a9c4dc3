/*
 * Loads images into an ImageView from data-binding attributes through Coil. Every adapter builds
 * an ImageRequest that targets the view and enqueues it on the context's shared image loader.
 * Loading therefore happens asynchronously, and the drawable reaches the view later. Radius values
 * are read as dp and converted to pixels for a rounded-corners transformation, and the URL adapter
 * can add an error drawable.
 */
package com.github.dalsavia.fastjetpack.binding

import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.databinding.BindingAdapter
import coil.Coil
import coil.request.ImageRequest
import coil.transform.CircleCropTransformation
import coil.transform.RoundedCornersTransformation
import com.blankj.utilcode.util.ConvertUtils

/**
 * @param src 本地图片资源
 */
@BindingAdapter(
    value = ["src"],
    requireAll = false
)

fun ImageView.bindImage(
    @DrawableRes src: Int
) {
    val preLoader = Coil.imageLoader(context)
    val request = ImageRequest.Builder(context)
        .data(src)
        .target(this)
        .build()
    // enqueue returns at once, and Coil sets the loaded drawable on the target view when the
    // request finishes.
    preLoader.enqueue(request)
}

/**
 * 绑定本地图片资源
 * @param src 本地图片资源
 * @param radius 圆角信息
 */
@BindingAdapter(
    value = ["android:src", "radius"],
    requireAll = false
)

fun ImageView.bindImage(
    @DrawableRes src: Int,
    radius: Int?
) {
    val preLoader = Coil.imageLoader(context)
    val request = ImageRequest.Builder(context)
        .data(src)
        .target(this)
        .apply {
            // A null radius adds no transformation, while a radius of 8 on a density-3 screen
            // becomes 24 px corners.
            radius?.also {
                transformations(RoundedCornersTransformation(ConvertUtils.dp2px(radius.toFloat()).toFloat()))
            }
        }
        .build()
    preLoader.enqueue(request)
}

/**
 * 加载网络图片
 * @param url 图片地址
 * @param radius 圆角信息
 * @param default 加载失败时展示的图片
 */
@BindingAdapter(
    value = ["url", "radius", "default"],
    requireAll = false
)
fun ImageView.bindImage(
    url: String?,
    radius: Int?,
    @DrawableRes default: Int?
) {
    val preLoader = Coil.imageLoader(context)
    val request = ImageRequest.Builder(context)
        .data(url)
        .target(this)
        .apply {
            radius?.also {
                transformations(RoundedCornersTransformation(ConvertUtils.dp2px(radius.toFloat()).toFloat()))
            }
            default?.also {
                // The default drawable is shown only when loading fails.
                error(default)
            }
        }
        .build()
    preLoader.enqueue(request)
}

/**
 * 绑定URL图片，并裁剪为圆形
 * @param url 图片地址
 */
@BindingAdapter("urlAndCircle")
fun ImageView.bindImage(
    url: String?
) {
    // A null url sends no request, so the view keeps its previous image.
    url?.also {
        val preLoader = Coil.imageLoader(context)
        val request = ImageRequest.Builder(context)
            .data(url)
            .target(this)
            .apply {
                transformations(CircleCropTransformation())
            }
            .build()
        preLoader.enqueue(request)
    }
}
