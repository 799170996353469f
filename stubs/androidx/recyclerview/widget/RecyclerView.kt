// Stand-in for androidx.recyclerview, which no registry here serves: hands on to the support library 28.0.0.
package androidx.recyclerview.widget

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View

open class RecyclerView(context: Context, attrs: AttributeSet?) : android.support.v7.widget.RecyclerView(context, attrs) {
    typealias Adapter<VH> = android.support.v7.widget.RecyclerView.Adapter<VH>
    typealias ViewHolder = android.support.v7.widget.RecyclerView.ViewHolder
    typealias State = android.support.v7.widget.RecyclerView.State

    abstract class ItemDecoration : android.support.v7.widget.RecyclerView.ItemDecoration() {
        /**
         * Abstract here, so each decoration must override it; in androidx it has a default that
         * gives zero offsets.
         */
        abstract fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: State)

        override fun getItemOffsets(outRect: Rect, view: View, parent: android.support.v7.widget.RecyclerView, state: State) =
            getItemOffsets(outRect, view, parent as RecyclerView, state)
    }
}
