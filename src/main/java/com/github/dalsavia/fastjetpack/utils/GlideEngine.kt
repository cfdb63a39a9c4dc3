/*
 * Serves PictureSelector's ImageEngine calls from one shared instance. All four load methods
 * ignore which kind of image is asked for. Each hands the url to Coil's image loader for the
 * context, with the given ImageView as the target.
 */
package com.github.dalsavia.fastjetpack.utils

import android.content.Context
import android.widget.ImageView
import coil.Coil
import coil.request.ImageRequest
import com.luck.picture.lib.engine.ImageEngine

/**
 * The picker's image engine: thumbnails, folder covers and previews load through Coil.
 */
class GlideEngine private constructor() : ImageEngine {

    override fun loadImage(context: Context, url: String, imageView: ImageView) = load(context, url, imageView)

    override fun loadFolderImage(context: Context, url: String, imageView: ImageView) = load(context, url, imageView)

    override fun loadAsGifImage(context: Context, url: String, imageView: ImageView) = load(context, url, imageView)

    override fun loadGridImage(context: Context, url: String, imageView: ImageView) = load(context, url, imageView)

    private fun load(context: Context, url: String, imageView: ImageView) {
        // enqueue returns at once, and the image is set on the view later, when loading completes.
        Coil.imageLoader(context).enqueue(ImageRequest.Builder(context).data(url).target(imageView).build())
    }

    companion object {
        /**
         * Created on the first createGlideEngine call; Kotlin's lazy is synchronized by default,
         * so only one instance is built.
         */
        private val instance by lazy { GlideEngine() }

        @JvmStatic
        fun createGlideEngine(): GlideEngine = instance
    }
}
