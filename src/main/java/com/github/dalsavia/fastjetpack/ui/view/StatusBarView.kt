/*
 * View whose measured height always equals the status bar height, whatever height the layout
 * requests; width follows the parent's spec.
 */
package com.github.dalsavia.fastjetpack.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.blankj.utilcode.util.BarUtils

class StatusBarView(context: Context?, attrs: AttributeSet?) : View(context, attrs) {
    /**
     * Fetched on first measure and cached, so a later status bar height change isn't picked up.
     */
    private val statusBarHeight by lazy { BarUtils.getStatusBarHeight() }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(
            widthMeasureSpec,
            MeasureSpec.makeMeasureSpec(statusBarHeight, MeasureSpec.EXACTLY)
        )
    }
}
