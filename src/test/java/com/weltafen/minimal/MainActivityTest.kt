package com.weltafen.minimal

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.support.v7.graphics.Palette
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

    @Before
    fun firstLaunch() {
        AppRate.with(app).clearSettingsParam()
    }

    private fun launch() = Served.launch(MainActivity::class.java).also { main ->
        waitFor { main.recyclerView.adapter != null && !main.swipes.isRefreshing }
    }

    @Test
    fun randomGridShowsTwentyCellsTintedByTheirThumbnails() {
        val main = launch()
        assertEquals("Minimal Wallpapers", main.toolbar.title)
        assertEquals(2, (main.recyclerView.layoutManager as GridLayoutManager).spanCount)
        val numbers = main.list!!.map { it.name.removePrefix("Minimal ").toInt() }
        assertEquals(20, main.recyclerView.adapter.itemCount)
        assertEquals(20, numbers.toSet().size)
        assertTrue(numbers.all { it in 0..1130 })
        val thumb = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Served.THUMB) }
        val dominant = Palette.from(thumb).generate().dominantSwatch!!.rgb
        val cell = main.recyclerView.findViewHolderForAdapterPosition(0).itemView
        assertEquals(main.list!![0].name, cell.title.text.toString())
        waitFor { (cell.carbon.background as? ColorDrawable)?.color == dominant }
        assertEquals(40, (cell.cover.drawable as BitmapDrawable).bitmap.width)
    }
}
