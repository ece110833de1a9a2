package com.weltafen.minimal

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView

/**
 * Calls onLoadMore once per growth of the adapter's item count, not once per scroll event.
 */
abstract class EndlessRecyclerOnScrollListener : RecyclerView.OnScrollListener() {
    private var mPreviousTotal = 0 // The total number of items in the dataset after the last load
    private var mLoading = true // True if we are still waiting for the last set of data to load.
    private val mVisibleThreshold = 2 // The minimum amount of items to have below your current scroll position before loading more.

    override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)

        // childCount counts only the attached rows, so it is the number currently on screen.
        val visibleItemCount = recyclerView!!.childCount
        val totalItemCount = recyclerView.layoutManager.itemCount
        // Casting throws unless the RecyclerView uses a LinearLayoutManager; GridLayoutManager is
        // a subclass, so it passes.
        val firstVisibleItem = (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()

        // A load counts as finished only when the item count rises above the total recorded at the
        // last load.
        if (mLoading) {
            if (totalItemCount > mPreviousTotal) {
                mLoading = false
                mPreviousTotal = totalItemCount
            }
        }
        // Example: 40 items, 6 visible and first visible at 33 gives 34 <= 35, so a load starts.
        if (!mLoading && totalItemCount - visibleItemCount <= firstVisibleItem + mVisibleThreshold) {
            // End has been reached
            onLoadMore()

            // Blocks further calls until the item count grows, even if the load adds nothing.
            mLoading = true
        }
    }

    abstract fun onLoadMore()
}
