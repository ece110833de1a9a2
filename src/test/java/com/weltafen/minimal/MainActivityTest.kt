/*
 * Robolectric tests of the main wallpaper grid. Each test starts MainActivity through Served,
 * whose local server supplies the thumbnails, and most wait until the first cell is bound and
 * refreshing has stopped. They cover the random first batch of twenty, paging on scroll, stopping
 * once every number is used, opening ShowGlass, the speed dial actions, the rate dialog and the
 * storage permission request.
 */
package com.weltafen.minimal

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.support.v7.widget.GridLayoutManager
import com.weltafen.minimal.Served.choose
import com.weltafen.minimal.Served.find
import com.weltafen.minimal.Served.waitFor
import com.weltafen.minimal.Xtras.Fresh
import hotchemi.android.rate.AppRate
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.android.synthetic.main.grid_layout.view.*
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Clears AppRate's stored settings before every test, so the third-launch rate dialog test
     * counts its launches from a clean start.
     */
    @Before
    fun firstLaunch() {
        AppRate.with(app).clearSettingsParam()
    }

    /**
     * Waits for a bound cell at position 0 as well as for refreshing to end, so assertions see a
     * laid-out first batch rather than an empty or loading grid.
     */
    private fun launch() = Served.launch(MainActivity::class.java).also { main ->
        waitFor { main.recyclerView.findViewHolderForAdapterPosition(0) != null && !main.swipes.isRefreshing }
    }

    @Test
    fun randomGridShowsTwentyCellsTintedByTheirThumbnails() {
        val main = launch()
        assertEquals("Minimal Wallpapers", main.toolbar.title)
        assertEquals(2, (main.recyclerView.layoutManager as GridLayoutManager).spanCount)
        // Names have the form "Minimal N". Stripping the prefix gives the numbers, which must be
        // twenty distinct values in 0..1130.
        val numbers = main.list!!.map { it.name.removePrefix("Minimal ").toInt() }
        assertEquals(20, main.recyclerView.adapter.itemCount)
        assertEquals(20, numbers.toSet().size)
        assertTrue(numbers.all { it in 0..1130 })
        // Every served thumbnail is one solid colour. So the first cell's carbon background must
        // turn to that colour's Palette dominant swatch, and its cover must hold the 40-pixel-wide
        // served bitmap.
        val dominant = Served.thumbDominant()
        val cell = main.recyclerView.findViewHolderForAdapterPosition(0).itemView
        assertEquals(main.list!![0].name, cell.title.text.toString())
        waitFor { (cell.carbon.background as? ColorDrawable)?.color == dominant }
        assertEquals(40, (cell.cover.drawable as BitmapDrawable).bitmap.width)
    }

    @Test
    fun aRecycledCellShowsOnlyItsNewThumbnail() {
        val main = launch()
        // Row 1 now points at a thumbnail the server holds back. rebindWhileLoading binds the
        // first cell to it and straight back to row 0, then checks that the late image and its
        // colour never land.
        main.list!![1] = WallModel("https://images.example/thumbs/late.jpg", "Minimal late")
        Served.rebindWhileLoading(main.recyclerView, main.wallie!!::onBindViewHolder)
    }

    @Test
    fun scrollingNearTheEndAppendsTwentyNewEntries() {
        val main = launch()
        // Scrolling far past the end reaches the end of the list and starts the next page.
        main.recyclerView.scrollBy(0, 100000)
        // The new rows reach the adapter's list on the main thread, not while they are drawn.
        waitFor(idle = false) { main.numero!!.size == 40 }
        // numero reaches 40 while the looper is not run, yet list still holds 20. The next wait
        // runs the looper, which delivers the new entries to list.
        assertEquals(20, main.list!!.size)
        waitFor { main.list!!.size == 40 && !main.swipes.isRefreshing }
        assertEquals(40, main.list!!.map { it.name }.toSet().size)
        assertEquals(40, main.recyclerView.adapter.itemCount)
    }

    @Test
    fun loadingStopsOnceEveryNumberIsShown() {
        val main = launch()
        // Adds every unused number in 0..1130 except the first 11, so numero holds 1120 and only
        // 11 remain. The next page therefore brings 11 entries (20 + 11 = 31), numero ends at
        // 1131, and a further scroll must not start refreshing.
        main.numero!!.addAll((0..1130).map { "$it" }.filter { it !in main.numero!! }.drop(11))
        main.recyclerView.scrollBy(0, 100000)
        waitFor { main.list!!.size == 31 && !main.swipes.isRefreshing }
        main.recyclerView.scrollBy(0, 100000)
        assertFalse(main.swipes.isRefreshing)
        assertEquals(1131, main.numero!!.size)
    }

    @Test
    fun tappingACellOpensShowGlass() {
        val main = launch()
        // Taps position 1 rather than 0 so that the extras are shown to come from the tapped row.
        main.recyclerView.findViewHolderForAdapterPosition(1).itemView.performClick()
        val started = shadowOf(main).nextStartedActivity
        assertEquals(ShowGlass::class.java.name, started.component!!.className)
        assertEquals(main.list!![1].link, started.getStringExtra("link"))
        assertEquals(main.list!![1].name, started.getStringExtra("name"))
    }

    @Test
    fun speedDialOpensFreshSharesAndRates() {
        val main = launch()
        // choose opens the dial and taps the mini button beside the label. The share action is
        // checked through the chooser, whose EXTRA_INTENT carries the plain-text send.
        choose(main.fabs, app.getString(R.string.fresh))
        assertEquals(Fresh::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        choose(main.fabs, app.getString(R.string.share))
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(app.getString(R.string.share_medium), chooser.getStringExtra(Intent.EXTRA_TITLE))
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("text/plain", share.type)
        assertEquals(app.getString(R.string.share_title), share.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals(app.getString(R.string.share_text), share.getStringExtra(Intent.EXTRA_TEXT))
        // No dialog exists before Rate is tapped, so the dialog checked afterwards comes from that
        // tap.
        assertNull(ShadowDialog.getLatestDialog())
        choose(main.fabs, app.getString(R.string.rate))
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun rateDialogShowsByItselfFromTheThirdLaunch() {
        // Launches one and two show no rate dialog; the third does. These launches skip launch()'s
        // wait, since only the dialog matters here.
        repeat(2) { Served.launch(MainActivity::class.java) }
        assertNull(ShadowDialog.getLatestDialog())
        Served.launch(MainActivity::class.java)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun storagePermissionIsAskedAndItsDialogShowsAfterADenial() {
        // denyStorage checks that launching asked for WRITE_EXTERNAL_STORAGE and denies it as
        // askable again. The dialog it returns must hold the permission title and message texts.
        val dialog = Served.denyStorage(launch())
        assertTrue(dialog.isShowing)
        assertNotNull(find(dialog.window!!.decorView, app.getString(R.string.permissionTitle)))
        assertNotNull(find(dialog.window!!.decorView, app.getString(R.string.permissionMessage)))
    }

    @Test
    fun randomizerNeverRepeatsANumber() {
        // The activity is only built, not set up, so no lifecycle step runs. With numero emptied,
        // 1131 calls to Randomizer must return each of 0..1130 exactly once.
        val main = Robolectric.buildActivity(MainActivity::class.java).get()
        main.numero = ArrayList()
        val drawn = (0..1130).map { main.Randomizer().toInt() }
        assertEquals((0..1130).toSet(), drawn.toSet())
    }
}
