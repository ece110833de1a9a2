/*
 * Robolectric tests for Fresh, which lists wallpapers from the highest number down, and for
 * Hearts. launch starts Fresh through Served, so thumbnails come from the local server, and waits
 * for a bound first cell with refreshing over. The tests check the countdown paging, opening
 * ShowGlass from a cell, the recycled-cell thumbnail race, the toolbar's up arrow, and that Hearts
 * inflates its layout.
 */
package com.weltafen.minimal.Xtras

import android.widget.FrameLayout
import android.widget.ImageButton
import android.view.ViewGroup
import com.weltafen.minimal.MainActivity
import com.weltafen.minimal.R
import com.weltafen.minimal.Served
import com.weltafen.minimal.Served.waitFor
import com.weltafen.minimal.ShowGlass
import kotlinx.android.synthetic.main.fresh.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class XtrasTest {
    private fun launch() = Served.launch(Fresh::class.java).also { fresh ->
        waitFor { fresh.recyclerView.findViewHolderForAdapterPosition(0) != null && !fresh.swipes.isRefreshing }
    }

    @Test
    fun newestGridCountsDownLoadsMoreAndOpensACell() {
        val fresh = launch()
        assertEquals(fresh.getString(R.string.sortNew), fresh.toolbar.title)
        assertNotNull(fresh.toolbar.navigationIcon)
        // The first page counts down from 1330 in twenty steps, to 1311. After scrolling, count
        // reaches 1291 while the looper is not run, before list receives the second page (1310
        // down to 1291).
        assertEquals((1330 downTo 1311).map { "Minimal $it" }, fresh.list!!.map { it.name })
        fresh.recyclerView.scrollBy(0, 100000)
        waitFor(idle = false) { fresh.count == 1291 }
        assertEquals(20, fresh.list!!.size)
        waitFor { fresh.list!!.size == 40 && !fresh.swipes.isRefreshing }
        assertEquals((1330 downTo 1291).map { "Minimal $it" }, fresh.list!!.map { it.name })
        assertEquals(40, fresh.recyclerView.adapter.itemCount)
        // Scrolls back so that cell 0 is laid out again before it is tapped. Its extras must name
        // the newest entry.
        fresh.recyclerView.scrollToPosition(0)
        waitFor { fresh.recyclerView.findViewHolderForAdapterPosition(0) != null }
        fresh.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick()
        val started = shadowOf(fresh).nextStartedActivity
        assertEquals(ShowGlass::class.java.name, started.component!!.className)
        assertEquals(fresh.list!![0].link, started.getStringExtra("link"))
        assertEquals("Minimal 1330", started.getStringExtra("name"))
    }

    @Test
    fun aRecycledCellShowsOnlyItsNewThumbnail() {
        val fresh = launch()
        // This is the same race as in MainActivityTest, here with a FreshModel row. Only the path
        // matters, because Served's loader swaps any https host for the local server.
        fresh.list!![1] = FreshModel("https://cdn.example/thumbs/late.jpg", "Minimal late")
        Served.rebindWhileLoading(fresh.recyclerView, fresh.wallie!!::onBindViewHolder)
    }

    @Test
    fun upArrowStartsMainActivityAndFinishes() {
        val fresh = launch()
        val toolbar = fresh.toolbar as ViewGroup
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(fresh).nextStartedActivity.component!!.className)
        assertTrue(fresh.isFinishing)
    }

    @Test
    fun heartsShowsItsLayout() {
        // Hearts is only set up; the test checks that the content view's first child is a
        // FrameLayout.
        val hearts = Robolectric.buildActivity(Hearts::class.java).setup().get()
        val content = hearts.findViewById(android.R.id.content) as ViewGroup
        assertTrue(content.getChildAt(0) is FrameLayout)
    }
}
