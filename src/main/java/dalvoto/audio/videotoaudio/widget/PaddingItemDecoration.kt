/*
 * Adds spacing around RecyclerView items. Each item gets paddingPx, and in the horizontal and
 * vertical modes the first and last positions also get paddingEdgesPx on their outer side. The
 * mode comes from the orientation field, not from the layout manager. Offsets are mirrored when
 * the LinearLayoutManager is reversed, and any other layout manager makes getItemOffsets throw
 * IllegalStateException.
 */
package dalvoto.audio.videotoaudio.widget

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class PaddingItemDecoration(
    private val paddingPx: Int,
    private val paddingEdgesPx: Int,
    var orientation: Int = VERTICAL
) : RecyclerView.ItemDecoration() {

    companion object {
        const val VERTICAL = 0
        const val HORIZONTAL = 1
        const val GRID = 2
    }

    private var bound: Rect? = null

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)

        var left = 0
        var top = 0
        var right = 0
        var bottom = 0

        val itemPosition = parent.getChildAdapterPosition(view)
        // Views without an adapter position keep the zero offsets that super set.
        if (itemPosition == RecyclerView.NO_POSITION) {
            return
        }

        // Only validates the layout manager; the configured orientation is used as is
        getOrientation(parent)

        val itemCount = state.itemCount

        // Example with paddingPx 8 and paddingEdgesPx 16: the first item gets left 24 and right 8,
        // the last gets left 8 and right 24, and the others get 8 on both sides. A lone item takes
        // the first branch, so its right side gets no edge padding.
        if (orientation == HORIZONTAL) {
            left = paddingPx

            if (itemPosition == 0) {
                right = left
                left += paddingEdgesPx
            } else if (itemCount > 0 && itemPosition == itemCount - 1) {
                right = left + paddingEdgesPx
            } else {
                right = left
            }
        } else if (orientation == VERTICAL) {
            bottom = paddingPx
            top = paddingPx

            if (itemPosition == 0) {
                top += paddingEdgesPx
            } else if (itemCount > 0 && itemPosition == itemCount - 1) {
                bottom += paddingEdgesPx
            }
        } else {
            // Any value other than HORIZONTAL or VERTICAL, GRID included, lands here. The bottom
            // always carries the edge amount, and only the last position gets it on the right.
            left = paddingPx
            right = if (itemCount > 0 && itemPosition == itemCount - 1) paddingPx + paddingEdgesPx else paddingPx
            bottom = paddingPx + paddingEdgesPx
        }

        if (!isReverseLayout(parent)) {
            outRect.set(left, top, right, bottom)
        } else {
            // Reversed layouts place position 0 at the far end, so swapping sides keeps its edge
            // padding on the outer side.
            outRect.set(right, bottom, left, top)
        }

        bound = outRect
    }

    private fun isReverseLayout(parent: RecyclerView): Boolean {
        if (parent.layoutManager is LinearLayoutManager) {
            return (parent.layoutManager as LinearLayoutManager).reverseLayout
        } else {
            throw IllegalStateException(
                "PaddingItemDecoration can only be used with a LinearLayoutManager."
            )
        }
    }

    private fun getOrientation(parent: RecyclerView): Int {
        if (parent.layoutManager is LinearLayoutManager) {
            return (parent.layoutManager as LinearLayoutManager).orientation
        } else {
            throw IllegalStateException(
                "PaddingItemDecoration can only be used with a LinearLayoutManager."
            )
        }
    }
}
