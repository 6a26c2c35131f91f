/*
 * Draws one divider under each visible RecyclerView child, spanning the padded width. The divider
 * comes either from the theme's listDivider attribute or from a drawable resource id.
 */
package com.ixtevio.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

class DividerItemDecoration : RecyclerView.ItemDecoration {
    private var divider: Drawable? = null

    constructor(context: Context) : super() {
        // Resolves android.R.attr.listDivider from the context theme. The typed array is recycled
        // once the drawable is read.
        val styledAttributes = context.obtainStyledAttributes(ATTRS)
        divider = styledAttributes.getDrawable(0)
        styledAttributes.recycle()
    }

    constructor(context: Context, resId: Int) : super() {
        this.divider = ContextCompat.getDrawable(context, resId)
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val left = parent.paddingLeft
        val right = parent.width - parent.paddingRight

        val childCount = parent.childCount
        // Only currently attached children are visited, so only on-screen rows get dividers.
        for (i in 0 until childCount) {
            val child = parent.getChildAt(i)

            val params = child.layoutParams as RecyclerView.LayoutParams

            // Each divider starts just below the child's bottom margin and is as tall as the
            // drawable's intrinsic height. For example, bottom 200, margin 8 and height 2 give
            // bounds 208 to 210.
            val top = child.bottom + params.bottomMargin
            val bottom = top + this.divider!!.intrinsicHeight

            this.divider!!.setBounds(left, top, right, bottom)
            this.divider!!.draw(c)
        }
    }

    companion object {
        private val ATTRS = intArrayOf(android.R.attr.listDivider)
    }
}
