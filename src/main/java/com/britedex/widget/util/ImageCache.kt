/*
 * Loads images by URI into ImageViews through Universal Image Loader's global ImageLoader, which
 * is configured once when the shared ImageCache is first built. Companion functions reach the
 * loader through i(), which lazily creates the instance via Holder. Construction takes the loader
 * singleton and initializes it with memory and disk caches and default options, using the context
 * from FormUtil.getApplicationContext(). The nullable-URI overload shows a fallback drawable for a
 * missing URI or a failed load.
 */
package com.britedex.widget.util

import android.content.Context
import android.view.View
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import com.britedex.widget.R
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener

class ImageCache {
    companion object {
        /**
         * 1024 * 1024 * 10 = 10,485,760 bytes (10 MiB), used both as the LRU memory cache size and
         * as the disk cache limit.
         */
        private const val IMAGE_CACHE_SIZE = 1024 * 1024 * 10
        private const val IMAGE_CACHE_MEMORY_SIZE = 1024 * 1024

        private val instance by lazy { Holder.inst }

        private fun il(): ImageLoader {
            return i().imgLoader
        }

        @JvmStatic
        fun i(): ImageCache {
            return instance
        }

        @JvmStatic
        fun displayImage(uri: String, imageView: ImageView) {
            il().displayImage(uri, imageView)
            imageView.postInvalidate()
        }

        @JvmStatic
        fun displayImage(uri: String?, imageView: ImageView, @DrawableRes imgIdEmpty: Int?) {
            // A failed load is replaced by imgIdEmpty only if a context is available at that
            // moment; otherwise the view keeps whatever the loader left.
            if (uri != null && uri.isNotEmpty()) {
                if (imgIdEmpty != null)
                    il().displayImage(uri, imageView, object : SimpleImageLoadingListener() {
                        override fun onLoadingFailed(imageUri: String?, view: View?, failReason: FailReason?) {
                            i().getContext()?.let {
                                imageView.setImageDrawable(ContextCompat.getDrawable(it, imgIdEmpty))
                            }
                        }
                    })
                else il().displayImage(uri, imageView)
            } else {
                // A null or empty URI shows the fallback drawable, or clears the image when none
                // is given; with no context this returns early and skips postInvalidate.
                if (imgIdEmpty != null) {
                    val context = i().getContext() ?: return
                    imageView.setImageDrawable(ContextCompat.getDrawable(context, imgIdEmpty))
                } else
                    imageView.setImageDrawable(null)
            }
            imageView.postInvalidate()
        }
    }

    private fun getContext(): Context? {
        return FormUtil.getApplicationContext()
    }

    /**
     * Assigned in init before initImageLoader runs, because initImageLoader calls init on this
     * loader.
     */
    private val imgLoader: ImageLoader
    private fun initImageLoader() {
        val defaultOptions = DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageForEmptyUri(R.drawable.ic_profile_empty)
                .build()

        val config: ImageLoaderConfiguration
        val bld = ImageLoaderConfiguration.Builder(getContext())
        bld.memoryCache(LruMemoryCache(IMAGE_CACHE_SIZE))
        bld.memoryCacheSize(IMAGE_CACHE_MEMORY_SIZE)
        bld.diskCacheSize(IMAGE_CACHE_SIZE)
        // The disk cache holds at most 100 files, besides the byte limit above.
        bld.diskCacheFileCount(100)
        bld.defaultDisplayImageOptions(defaultOptions)
        config = bld.build()
        imgLoader.init(config)
    }

    init {
        imgLoader = ImageLoader.getInstance()
        initImageLoader()
    }

    private object Holder {
        val inst = ImageCache()
    }
}
