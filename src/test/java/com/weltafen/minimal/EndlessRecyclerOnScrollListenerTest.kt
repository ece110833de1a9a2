/*
 * Checks that EndlessRecyclerOnScrollListener calls onLoadMore once each time the list grows, not
 * once for every scroll event. The test lays out a real RecyclerView under Robolectric and then
 * hands the listener scroll callbacks directly.
 */
package com.weltafen.minimal

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EndlessRecyclerOnScrollListenerTest {
    /**
     * Rows is an adapter whose item count the test changes by hand. Each holder wraps a blank
     * 10x10 view, so with 3 or 5 rows (30 or 50 px) a 100-pixel list shows its last row.
     */
    private class Rows(var count: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = count
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {}
        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int) =
                object : RecyclerView.ViewHolder(View(parent!!.context).apply { layoutParams = RecyclerView.LayoutParams(10, 10) }) {}
    }

    @Test
    fun loadsOncePerGrowthOfTheList() {
        val rows = Rows(3)
        val view = RecyclerView(RuntimeEnvironment.getApplication())
        view.layoutManager = LinearLayoutManager(view.context)
        view.adapter = rows
        var loads = 0
        val listener = object : EndlessRecyclerOnScrollListener() {
            override fun onLoadMore() {
                loads++
            }
        }
        // Measures and lays out the view at 100x100 before each call, so the layout manager knows
        // which rows are visible, then reports a 10-pixel downward scroll. The listener is never
        // attached to the view, so only these calls reach it.
        fun scroll() {
            view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY))
            view.layout(0, 0, 100, 100)
            listener.onScrolled(view, 0, 10)
        }
        scroll()
        // A second scroll over the same three rows must not load again.
        scroll()
        assertEquals(1, loads)
        // Five rows still fit, so growing the list is what lets the next scroll load once more.
        rows.count = 5
        rows.notifyDataSetChanged()
        scroll()
        scroll()
        assertEquals(2, loads)
    }
}
